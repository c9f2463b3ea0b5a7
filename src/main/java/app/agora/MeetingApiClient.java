/*
 * Sends meeting REST requests. Each method builds a JSON body with JsonBuilder, starting from the
 * token and a channel or meeting id, then posts it through HttpsUtil to a path under baseUrl and
 * hands the response to the caller's ResponseCallback. baseUrl must be set before any call, or the
 * URL begins with "null".
 */
package app.agora;

import com.google.gson.JsonObject;

import app.net.HttpsUtil;

/**
 * MeetingApiClient — handles meeting REST API calls.
 */
public final class MeetingApiClient {

    public static MeetingApiClient instance;
    public String baseUrl;

    public static synchronized MeetingApiClient getInstance() {
        if (instance == null) {
            instance = new MeetingApiClient();
        }
        return instance;
    }

    public void joinMeeting(String token, String channelId, boolean microphone, boolean camera, String password, String nickname, boolean rejoin, boolean force, ResponseCallback callback) {
        JsonObject params = JsonBuilder.buildJson("token", token, "channelId", channelId);
        params.addProperty("microphone", microphone);
        params.addProperty("camera", camera);
        params.addProperty("password", password);
        params.addProperty("nickname", nickname);
        params.addProperty("rejoin", rejoin);
        params.addProperty("force", force);
        HttpsUtil.post(baseUrl + "/meeting/join", params, callback);
    }

    public void deleteMeeting(String token, String meetingId, ResponseCallback callback) {
        JsonObject params = JsonBuilder.buildJson("token", token, "meetingId", meetingId);
        HttpsUtil.post(baseUrl + "/meeting/delete", params, callback);
    }

    /**
     * The Agora uid is sent under the key "userid".
     */
    public void fetchAgoraToken(String token, String channelId, int uid, ResponseCallback callback) {
        JsonObject params = JsonBuilder.buildJson("token", token, "channelId", channelId);
        params.addProperty("userid", uid);
        HttpsUtil.post(baseUrl + "/user/getAgoraToken", params, callback);
    }
}
