/*
 * On code 0, passes the response's "data" object to the caller, re-parsed from its string form
 * into a new JsonObject. On any other code the caller gets null data. Code 0 requires a "data"
 * member.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 查询会议信息回调处理
public final class InfoCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.InfoCallback callback;  // 查询会议信息回调

    public InfoCallbackHandler(AgoraMeetingDefine.InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        JsonObject tempData = null;
        if (0 == code) {
            tempData = new Gson().fromJson(data.getAsJsonObject("data").toString(), JsonObject.class);
        }
        if (null != callback) callback.onReceive(code, message, tempData);
    }
}
