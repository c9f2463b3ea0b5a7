/*
 * Forwards the end-meeting code and message unchanged. The response data is not used, and a null
 * callback means nobody learns the outcome.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 结束会议回调处理类
public final class EndCallbackHandler implements ResponseCallback {

    public final AgoraMeetingDefine.ActionCallback callback;  // 结束会议回调

    public EndCallbackHandler(AgoraMeetingDefine.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message); // 返回执行结果
    }
}
