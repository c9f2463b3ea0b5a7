/*
 * Extracts meetingId and channelId from a successful create response and passes them on with the
 * code and message. Both are null when the code is nonzero, and on code 0 both members must be
 * present.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

// 创建会议回调处理类
public final class CreateCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.CreateCallback callback;  // 创建会议回调

    public CreateCallbackHandler(AgoraMeetingDefine.CreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        String meetingId = null, channelId = null;
        if (0 == code) {
            meetingId = data.get("meetingId").getAsString();
            channelId = data.get("channelId").getAsString();
        }
        if (null != callback) callback.onReceive(code, message, meetingId, channelId);
    }
}
