/*
 * A single registry of RemoteUserState objects keyed by numeric uid, each created on first lookup,
 * plus the listeners that those states reach through their source. handleJoin maps a meeting user
 * id to its camera uid and share uid and tags each state's kind, then fires the join when asked
 * to. setRemoteStreamType applies a stream type through RtcEngine and caches it on the state.
 */
package app.meeting.user;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;

import app.agora.AgoraApiClient;
import app.agora.MeetingClient;

import io.agora.rtc2.RtcEngine;

import java.util.HashMap;

public final class RemoteUserManager {
    public SubscribeListener eventListener;
    public RemoteVideoCallback shareListener;
    public boolean needLostEvent;
    /**
     * Created lazily in getInstance, which is synchronized, so concurrent first calls get one
     * shared instance.
     */
    public static RemoteUserManager instance = null;
    public HashMap<Integer, RemoteUserState> users = new HashMap<>();

    public synchronized static RemoteUserManager getInstance() {
        if (instance == null) {
            instance = new RemoteUserManager();
        }
        return instance;
    }

    public void setEventListener(SubscribeListener listener) {
        this.eventListener = listener;
    }

    public void setShareListener(RemoteVideoCallback callback) {
        this.shareListener = callback;
    }

    /**
     * Never returns null. A missing uid gets a fresh state with kind -1 and no source, stored
     * before it is returned.
     */
    public RemoteUserState getUser(int uid) {
        var user = users.get(uid);
        if (user == null) {
            user = new RemoteUserState();
            user.uid = uid;
            users.put(uid, user);
        }
        return user;
    }

    public int setRemoteStreamType(int uid, int streamType){
        RemoteUserState state = getUser(uid);
        int errCode = 0;
        // The engine is called only when videoStatus is 3 and the type changes. Otherwise errCode
        // stays 0 and the type is just cached; for example, videoStatus 0 records type 1 without
        // any engine call.
        if (state.videoStatus == 3
                && state.remoteStreamType != streamType){
            AgoraApiClient client = AgoraApiClient.getInstance();
            // -1 is returned when no engine exists, and the cached type then stays as it was.
            errCode = -1;
            RtcEngine engine;
            if ((engine = client.rtcEngine) != null) {
                errCode = AgoraApiClient.toErrorCode(0, engine.setRemoteVideoStreamType(uid, streamType));
            }
        }
        if (errCode == 0){
            state.remoteStreamType = streamType;
        }
        return errCode;
    }

    public void handleJoin(String userid, boolean active) {
        InMeetingUserInfo user = MeetingClient.getInstance().getUserById(userid);
        if (user == null)
            return;

        RemoteUserState shareUser = getUser(user.getAgoraShareUserId());
        shareUser.kind = 1;

        RemoteUserState agoraUser = getUser(user.getAgoraUserId());
        agoraUser.kind = 0;

        // With active false only the kinds are tagged, so a later setEnabled(true) on either state
        // can still run the join.
        if (active) {
            shareUser.handleUserJoin(userid);
            agoraUser.handleUserJoin(userid);
        }
    }
}
