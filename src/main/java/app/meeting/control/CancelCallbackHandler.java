/*
 * Forwards the cancel result code and message unchanged. Response data is ignored, and nothing is
 * reported when the callback is null.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 取消会议回调处理
public final class CancelCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.ActionCallback callback;  // 取消会议回调

    public CancelCallbackHandler(AgoraMeetingDefine.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message);
    }
}
