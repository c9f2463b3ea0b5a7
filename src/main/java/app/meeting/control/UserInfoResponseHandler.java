/*
 * Handles the server reply to a user info request. On code 0 it rebuilds the meeting session by
 * leaving, reconnecting and registering the local user again; on any other code it reports
 * EVENT_LEAVE_BY_NETWORK with the code and message. Before leaving, it takes snapshots of the
 * session JSON and the share info. After the reconnect it compares them with the fresh state,
 * either replaying user changes to the remote user listener or joining every user again, and it
 * brings the screen share controller's sharing ids into line with the new state. The new local
 * user record is built from the reply body, the userInfo passed in, AppConfig and the current
 * microphone and camera state.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.agora.rtc2.RtcEngine;


import app.agora.AgoraApiClient;
import app.agora.JsonBuilder;
import app.agora.MeetingClient;
import app.agora.ResponseCallback;
import app.agora.ScreenShareManager;
import app.config.AppConfig;
import app.meeting.user.RemoteUserManager;
import app.meeting.user.SubscribeListener;
import logger.FileLogger;

public final class UserInfoResponseHandler implements ResponseCallback {
    /**
     * This is the caller's user info; only its reason, nickname and reserved fields are reused in
     * the new local record.
     */
    public final InMeetingUserInfo userInfo;
    public final MeetingServiceImpl owner;

    public UserInfoResponseHandler(MeetingServiceImpl owner, InMeetingUserInfo userInfo) {
        this.owner = owner;
        this.userInfo = userInfo;
    }

    @Override
    public final void onReceive(int code, String msg, final JsonObject data) {
        if (code == 0) {
            // Both snapshots are taken before leaveMeeting, so the old users and share state can
            // be compared with what the new connection reports.
            final String sessionJson = MeetingClient.getInstance().getSessionJson();
            final AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
            MeetingClient.getInstance().leaveMeeting();
            MeetingClient.getInstance().connect(new MeetingClient.ConnectCallback() {
                @Override
                public final void onConnectResult(boolean connected) {
                    // If the connect fails, or the meeting "status" is "finished" in any letter
                    // case, the result is EVENT_LEAVE_BY_NETWORK with code "-1", and none of the
                    // local state below is updated.
                    if (!connected || "finished".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("status"))) {
                        UserInfoResponseHandler.this.owner.postEvent("EVENT_LEAVE_BY_NETWORK", "", "-1", "");
                        return;
                    }
                    // The reply body is the base of the local record; the setters below overwrite
                    // userid, raisehand, nickname, reason and the device fields.
                    InMeetingUserInfo userInfo = new Gson().fromJson(data.toString(), InMeetingUserInfo.class);
                    userInfo.setUserid(AppConfig.getInstance().localUserId);
                    userInfo.setRaisehand("off");
                    // Both role fields must be present in the reply, because get is called on them
                    // without a has check.
                    String microphoneRole = data.get("microphoneRole").getAsString();
                    String cameraRole = data.get("cameraRole").getAsString();
                    // The caller's reason is the starting point, or an empty one when it has none;
                    // only the roles that are "off" change it.
                    InMeetingUserInfoReason reason = UserInfoResponseHandler.this.userInfo.getReason();
                    if (reason == null) {
                        reason = new InMeetingUserInfoReason();
                    }
                    // When the microphone role is off, audio is recorded as disabled and a reason
                    // is chosen: "allow_muted" when muted_default is "on", otherwise
                    // "microphone_allow" when microphone_allow is not "on". For example,
                    // muted_default "off" with microphone_allow "off" gives "microphone_allow";
                    // when both are "off" and "on" the earlier reason is kept.
                    if (microphoneRole.equalsIgnoreCase("off")) {
                        AppConfig.getInstance().audioEnabled = false;
                        AgoraApiClient.getInstance().muteLocalAudio(false);
                        boolean microphoneAllowed = "on".equals(MeetingClient.getInstance().getMeetingInfo("microphone_allow"));
                        if ("on".equals(MeetingClient.getInstance().getMeetingInfo("muted_default"))) {
                            reason.setMicrophoneReason("allow_muted");
                        } else if (!microphoneAllowed) {
                            reason.setMicrophoneReason("microphone_allow");
                        }
                    }
                    // When the camera role is off, video is recorded as disabled, local video is
                    // turned off only if an RTC engine exists, and the camera reason is always
                    // "allow_muted".
                    if (cameraRole.equalsIgnoreCase("off")) {
                        AppConfig.getInstance().videoEnabled = false;
                        AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
                        RtcEngine rtcEngine = agoraApiClient.rtcEngine;
                        if (rtcEngine != null) {
                            AgoraApiClient.toErrorCode(0, rtcEngine.enableLocalVideo(false));
                        }
                        reason.setCameraReason("allow_muted");
                    }
                    userInfo.setNickname(UserInfoResponseHandler.this.userInfo.getNickname());
                    userInfo.setReason(reason);
                    userInfo.setAgoraUserId(AppConfig.getInstance().agoraUserId);
                    userInfo.setAgoraShareUserId(AppConfig.getInstance().agoraShareUserId);
                    userInfo.setReserved(UserInfoResponseHandler.this.userInfo.getReserved());
                    userInfo.setAvatar(AppConfig.getInstance().getAvatar());
                    // These flags are read after the role checks above, so an "off" role always
                    // shows as "off" here.
                    userInfo.setMicrophone(AppConfig.getInstance().audioEnabled ? "on" : "off");
                    userInfo.setCamera(AppConfig.getInstance().videoEnabled ? "on" : "off");
                    // The user is saved first, so newSessionJson, taken next, already includes the
                    // local user.
                    MeetingClient.getInstance().saveUser(userInfo.getUserid(), userInfo);
                    String newSessionJson = MeetingClient.getInstance().getSessionJson();
                    UserInfoResponseHandler.this.owner.postEvent("EVENT_ON_RELOAD_DATA");
                    final RemoteUserManager instance = RemoteUserManager.getInstance();
                    // When needLostEvent is set, the old and new user sets are compared;
                    // otherwise every current user is simply passed to handleJoin again.
                    if (instance.needLostEvent) {
                        // Replay the differences between the old and the new user snapshot
                        Gson gson = new Gson();
                        // Both snapshots must contain a meeting_user.data object, or
                        // getAsJsonObject fails.
                        JsonObject oldSession = gson.fromJson(sessionJson, JsonObject.class);
                        JsonObject newUsers = gson.fromJson(newSessionJson, JsonObject.class).getAsJsonObject("meeting_user").getAsJsonObject("data");
                        JsonObject oldUsers = oldSession.getAsJsonObject("meeting_user").getAsJsonObject("data");
                        // Each old key produces an op. A key missing from the new set gets "del"
                        // with null as the previous value, and a key present in both gets "put"
                        // with the new "v" and the old entry, even when nothing changed. For
                        // example, old {a,b} and new {b,c} give del a and put b here, and then put
                        // c in the second loop.
                        for (String userKey : oldUsers.keySet()) {
                            JsonObject buildJson;
                            SubscribeListener listener;
                            if (!newUsers.has(userKey)) {
                                buildJson = JsonBuilder.buildJson("op", "del", "g", "meeting_user");
                                buildJson.addProperty("k", userKey);
                                // The listener is cast to ServiceSubscriber and its owner
                                // receives the op; when there is no listener the op is skipped.
                                if ((listener = instance.eventListener) != null) {
                                    ((ServiceSubscriber) listener).owner.handleDataChange(buildJson, null);
                                }
                            } else {
                                buildJson = JsonBuilder.buildJson("op", "put", "g", "meeting_user");
                                buildJson.addProperty("k", userKey);
                                buildJson.add("v", newUsers.getAsJsonObject(userKey).get("v"));
                                if ((listener = instance.eventListener) != null) {
                                    ((ServiceSubscriber) listener).owner.handleDataChange(buildJson, oldUsers.getAsJsonObject(userKey));
                                }
                            }
                        }
                        // The second pass adds only the users who appear just in the new set, with
                        // null as the previous value.
                        for (String userKey : newUsers.keySet()) {
                            if (!oldUsers.has(userKey)) {
                                JsonObject buildJson2 = JsonBuilder.buildJson("op", "put", "g", "meeting_user");
                                buildJson2.addProperty("k", userKey);
                                buildJson2.add("v", newUsers.getAsJsonObject(userKey).get("v"));
                                SubscribeListener listener = instance.eventListener;
                                if (listener != null) {
                                    ((ServiceSubscriber) listener).owner.handleDataChange(buildJson2, null);
                                }
                            }
                        }
                    } else {
                        for (String userId : MeetingClient.getInstance().getUserIds()) {
                            instance.handleJoin(userId, true);
                        }
                    }
                    AMShareInfo newShareInfo = MeetingClient.getInstance().getShareInfo();
                    ShareScreenController screenShareController = UserInfoResponseHandler.this.owner.shareController;
                    if (screenShareController != null) {
                        FileLogger.getInstance().logEvent("InMeetingShareController", "onWebSocketConnectSuccess", "");
                        // When there was no share before and there is one now, the last sharer is
                        // cleared and the new sharer recorded; if that sharer matches the pending
                        // notification id in any letter case, onShareScreenJoinByOther fires and
                        // the pending id is cleared.
                        if (shareInfo == null && newShareInfo != null) {
                            screenShareController.previousShareUserId = null;
                            String userid = newShareInfo.getUserid();
                            screenShareController.currentShareUserId = userid;
                            String pendingUserid = screenShareController.pendingJoinByOtherUid;
                            if (pendingUserid != null && pendingUserid.equalsIgnoreCase(userid)) {
                                screenShareController.sendMessage("onShareScreenJoinByOther");
                                screenShareController.pendingJoinByOtherUid = null;
                            }
                        }
                        // When a share existed before the reconnect and localUserId was the
                        // sharer, that id is kept as the last sharer, and sharing is stopped if
                        // the share channel is joined.
                        if (shareInfo != null) {
                            String sharingUserId = screenShareController.currentShareUserId;
                            if (sharingUserId != null && sharingUserId.equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
                                screenShareController.previousShareUserId = screenShareController.currentShareUserId;
                                if (ScreenShareManager.getInstance().channelJoined) {
                                    screenShareController.stopShareScreen();
                                }
                            }
                            // When the share is gone after the reconnect, an end event with code 0
                            // and the old sharer's id is sent, but only if a sharer was still
                            // recorded.
                            if (newShareInfo == null) {
                                if (screenShareController.currentShareUserId != null) {
                                    screenShareController.sendMessage("OnShareScreenEnd", 0, shareInfo.getUserid());
                                    screenShareController.currentShareUserId = null;
                                }
                            } else if (!newShareInfo.getUserid().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
                                // Only a share owned by another user is handled here. The pending
                                // id is cleared whether or not it matched; a share now owned by
                                // localUserId leaves the ids as set above.
                                String userid = newShareInfo.getUserid();
                                screenShareController.currentShareUserId = userid;
                                String pendingUserid = screenShareController.pendingJoinByOtherUid;
                                if (pendingUserid != null && pendingUserid.equalsIgnoreCase(userid)) {
                                    screenShareController.sendMessageByShareScreenChange(screenShareController.currentShareUserId, screenShareController.previousShareUserId);
                                }
                                screenShareController.pendingJoinByOtherUid = null;
                            }
                        }
                    }
                }
            });
            return;
        }
        // The numeric code is sent as a string, so 401 becomes "401", together with the server
        // message.
        this.owner.postEvent("EVENT_LEAVE_BY_NETWORK", "", code + "", msg);
    }
}
