/*
 * Holds the state of one remote media stream, keyed by its numeric uid, and reacts when the stream
 * becomes enabled. setEnabled finds the meeting user behind the uid, using the camera lookup or
 * the share lookup that kind selects, and runs handleUserJoin. It then replays any queued video
 * mute on the RtcEngine. handleUserJoin sends a share stream to the share controller and a camera
 * stream to the event listener, reaching both through the RemoteUserManager held in source. It
 * clears source at the end, so each join is delivered at most once.
 */
package app.meeting.user;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;

import app.agora.AgoraApiClient;
import app.agora.MeetingClient;
import app.meeting.control.ServiceSubscriber;
import app.meeting.control.ShareScreenCallback;
import app.meeting.control.ShareScreenController;

import io.agora.rtc2.RtcEngine;

import logger.FileLogger;

public final class RemoteUserState {
    public int uid;
    public UserSource source;
    public boolean enabled;
    public int videoStatus;
    /**
     * -1 means no stream type has been applied yet, so the first setRemoteStreamType call with any
     * type differs from it.
     */
    public int remoteStreamType = -1;
    // 0: the user's camera stream, 1: the user's screen share stream
    public int kind = -1;
    /**
     * -1 means no pending request. A value of 1 mutes the remote video when enabled, and any other
     * value unmutes it.
     */
    public int videoMuteRequest = -1;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        AMMeetingUserInfo info;
        // For kind 0 the uid is looked up as a camera uid, for kind 1 as a share uid. An unknown
        // uid gives null and skips the join.
        if (enabled && kind != -1) {
            // active视频处理
            info = null;
            if (kind == 0)
                info = MeetingClient.getInstance().getUserByAgoraId(uid);
            if (kind == 1)
                info = MeetingClient.getInstance().getUserByShareId(uid);

            if (info != null) {
                handleUserJoin(info.getUserid());
            }
        }
        // The request is not cleared after use, so it is replayed on every enable until the stream
        // is disabled. Without an engine it simply stays pending.
        if (enabled && videoMuteRequest != -1) {
            AgoraApiClient client = AgoraApiClient.getInstance();
            RtcEngine engine;
            if ((engine = client.rtcEngine) != null) {
                AgoraApiClient.toErrorCode(0, engine.muteRemoteVideoStream(uid, videoMuteRequest == 1));
            }
        }

        // Clearing the cached type means a re-enabled stream makes setRemoteStreamType call the
        // engine again for any type.
        if (!this.enabled) {
            remoteStreamType = -1;
            videoMuteRequest = -1;
        }
    }

    /**
     * Returns early until both kind and source are set. The String parameter is a meeting user id,
     * not the numeric uid field.
     */
    public void handleUserJoin(String userId) {
        if (kind == -1 || source == null)
            return;

        if (kind == 1) {
            // The casts require source to be a ManagerRef and the share listener to be a
            // ShareScreenCallback; any other implementation throws ClassCastException.
            RemoteVideoCallback videoCallback = ((ManagerRef) source).manager.shareListener;
            if (videoCallback != null) {
                ShareScreenController controller = ((ShareScreenCallback) videoCallback).controller;
                FileLogger.getInstance().logEvent("InMeetingShareController", "onReceiveJoin", "");
                InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserById(userId);
                if (userInfo != null) {
                    // Asks for stream type 0 on the user's share uid. That reaches the engine only
                    // if that state's videoStatus is 3 and its cached type differs.
                    RemoteUserManager.getInstance().setRemoteStreamType(userInfo.getAgoraShareUserId(), 0);
                }
                AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
                // If the active share belongs to this user, pending data is handed over or an
                // event is raised. Otherwise the id is only recorded on the controller for later.
                if (shareInfo != null && shareInfo.getUserid().equalsIgnoreCase(userId)) {
                    String pendingData = controller.pendingData;
                    if (pendingData != null) {
                        controller.onShareJoin(userId, pendingData);
                    } else {
                        controller.sendMessage("onShareScreenJoinByOther");
                    }
                } else {
                    controller.pendingJoinByOtherUid = userId;
                }
            }
        }

        if (kind == 0) {
            SubscribeListener listener = ((ManagerRef) source).manager.eventListener;
            if (listener != null)
                ((ServiceSubscriber) listener).owner.postEvent("EVENT_USER_JOIN", userId);
        }
        // Cleared even when no listener was found, so every later call returns at the guard above.
        source = null;
    }
}
