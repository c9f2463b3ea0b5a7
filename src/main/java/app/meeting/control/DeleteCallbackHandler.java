/*
 * Forwards the delete result code and message unchanged. It matches CancelCallbackHandler because
 * both come from the same deleteMeeting call.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 删除会议回调处理
public final class DeleteCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.ActionCallback callback;  // 删除会议回调

    public DeleteCallbackHandler(AgoraMeetingDefine.ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message);
    }
}
