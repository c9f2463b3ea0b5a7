/*
 * Forwards the leave result code and message to the caller unchanged. The response data is
 * ignored, and the result is dropped if the callback is null.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 离开会议回调处理类
public final class LeaveCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.ActionCallback callback;  // 离开会议回调

    public LeaveCallbackHandler(AgoraMeetingDefine.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message);
    }
}
