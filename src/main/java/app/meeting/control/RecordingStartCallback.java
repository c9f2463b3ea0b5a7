/*
 * Hands the server reply to a recording start request to the caller's ActionCallback, passing on
 * only the status code and message. The JSON body is dropped, and when no callback was given the
 * reply is ignored.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

public final class RecordingStartCallback implements ResponseCallback {
    public final AgoraMeetingDefine.ActionCallback callback;

    public RecordingStartCallback(AgoraMeetingDefine.ActionCallback actionCallback) {
        this.callback = actionCallback;
    }

    @Override
    public final void onReceive(int code, String message, JsonObject data) {
        if (callback != null) {
            callback.onReceive(code, message);
        }
    }
}
