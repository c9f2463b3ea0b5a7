/*
 * Forwards the search response unchanged, including the raw data object. Unlike the info and list
 * handlers, it passes the data even when the code is nonzero.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.google.gson.JsonObject;

import app.agora.ResponseCallback;

public final class UserSearchCallbackHandler implements ResponseCallback {
    public final AgoraMeetingDefine.UserSearchCallback callback;  // 查询用户信息回调

    public UserSearchCallbackHandler(AgoraMeetingDefine.UserSearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        if (null != callback) callback.onReceive(code, message, data);
    }
}
