/*
 * Passes the update result code and message straight to the caller. Any response data is
 * discarded, and a null callback makes the call fire-and-forget.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 修改设置的回调处理类
public final class UpdateCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.ActionCallback callback;  // 修改设置的回调

    public UpdateCallbackHandler(AgoraMeetingDefine.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message);
    }
}
