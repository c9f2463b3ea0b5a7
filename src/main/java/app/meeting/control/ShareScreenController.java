/*
 * Handles local screen sharing and relays share state changes to registered observers.
 * startShareScreenContent starts capture on the RTC engine, then asynchronously fetches a token
 * and joins the second connection held by ScreenShareManager, which only publishes the captured
 * screen. This controller is passed as that connection's event handler, so onJoinChannelSuccess
 * fires here. That callback and handleShareSignal, which receives meeting share signals, share the
 * pending and current uid fields to decide when to announce a self start, a change or an end; both
 * hold the controller's monitor, since they run on different threads.
 * Every observer notification is posted to the main thread through sendMessage or
 * sendMessageByShareScreenChange.
 */
package app.meeting.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.InMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.JsonObject;

import app.agora.AgoraApiClient;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.ResponseCallback;
import app.agora.ScreenShareManager;
import app.config.AppConfig;
import app.meeting.user.RemoteUserManager;
import app.meeting.user.RemoteVideoCallback;
import app.util.EventObserver;
import app.util.ObserverList;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.ScreenCaptureParameters;
import logger.FileLogger;

public final class ShareScreenController extends IRtcEngineEventHandler implements
        InMeetingShareController {

    /**
     * When a put signal names this uid, handleShareSignal notifies observers of a join by another
     * user and then clears the field, so each pending value is announced once.
     */
    public String pendingJoinByOtherUid = null;
    /**
     * Set by onJoinChannelSuccess when the share connection joins before the meeting share info
     * names the local room id. A later put signal naming that id then sends the self-start
     * notification once and clears the field.
     */
    public String pendingMySelfStartUid = null;
    /**
     * Taken from the share info on every put signal. handleShareSignal emits a share end only
     * while this is non-null and then nulls it, so a del signal with no put before it is ignored.
     */
    public String currentShareUserId = null;
    /**
     * When non-null at join time, onJoinChannelSuccess reports a change away from this uid instead
     * of a fresh start. Every put signal resets it to null.
     */
    public String previousShareUserId = null;
    /**
     * Handed to onShareJoin when the sharer's stream arrives; the announcement then comes from
     * there instead of from sendMessage.
     */
    public String pendingData = null;
    /**
     * Engine and signalling callbacks can arrive on any thread; posting through this handler runs
     * observer callbacks on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ObserverList observers = new ObserverList();

    public ShareScreenController() {
        RemoteUserManager.getInstance().setShareListener(new ShareScreenCallback(this));
    }

    @Override
    public void addObserver(InMeetingShareControllerObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingShareControllerObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public boolean prepareShareScreenVideo(SurfaceView sv) {
        // This overload logs, and the overload it delegates to logs again, so one call writes two
        // log entries.
        FileLogger.getInstance().logEvent("InMeetingShareController", "prepareShareScreenVideo", "");
        return prepareShareScreenVideo(sv, Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    /**
     * Binds the view to whoever the meeting share info names as sharer, which may be a remote
     * user. It returns false, without touching the view, when nobody is sharing.
     */
    @Override
    public boolean prepareShareScreenVideo(SurfaceView sv, int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "prepareShareScreenVideo", "");
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if(shareInfo != null) {
            return AgoraApiClient.getInstance().setupVideo(shareInfo.getUserid(), sv, true, renderMode, mirrorMode);
        }
        return false;
    }

    @Override
    public void removeShareScreenVideo(SurfaceView sv) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "removeShareScreenVideo", "");
        AgoraApiClient.getInstance().releaseVideoView(sv, "");
    }

    /**
     * config and mediaOptions must be non-null here, because both are logged with toString before
     * any check. The method returns -8 when the share info already names the local room id.
     * Otherwise it starts capture and requests a token. Its 0 result only means the request was
     * issued: the join happens later in the callback, and a failed token request stops the share
     * and reaches observers as a share failure with the request's code.
     */
    @Override
    public int startShareScreenContent(Context context, ScreenCaptureParameters config, ChannelMediaOptions mediaOptions) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "startShareScreenContent", config.toString()+" "+mediaOptions.toString());
        AMShareInfo amShareInfo = MeetingClient.getInstance().getShareInfo();
        // Only the case where the local user is already recorded as sharer is rejected. Both
        // "nobody shares" and "someone else shares" fall through to starting a local share.
        if(amShareInfo == null) {
            // have nobody shared content, then share local screen.
        }
        else {
            if (amShareInfo.getUserid().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_EXIST;
            }
        }
        ScreenShareManager screenShareManager = ScreenShareManager.getInstance();
        // channelJoined is set as soon as capture starts, before the connection has joined.
        // isLocalSharing and the update methods therefore treat sharing as active from here on. A
        // second call skips startScreenCapture but still requests another token.
        if (AgoraApiClient.getInstance().getEngine() != null && !screenShareManager.channelJoined) {
            AgoraApiClient.getInstance().getEngine().startScreenCapture(config);
            screenShareManager.channelJoined = true;
        }
        MeetingApiClient.getInstance().fetchAgoraToken(AppConfig.getInstance().token, AppConfig.getInstance().channelId, AppConfig.getInstance().agoraShareUserId, new ResponseCallback() {
            @Override
            public void onReceive(int resultCode, String msg, JsonObject data) {
                // A non-zero result code stops the capture started above and is reported as a
                // failure.
                if (resultCode != 0) {
                    ScreenShareManager.getInstance().stopScreenShare();
                    onReceiveShareScreenFailure(resultCode);
                } else {
                    // The token is the string under the response's "data" member.
                    String token = data.get("data").getAsString();
                    ScreenShareManager shareManager = ScreenShareManager.getInstance();
                    String channelId = AppConfig.getInstance().channelId;
                    int localUid = AppConfig.getInstance().agoraShareUserId;
                    if (AgoraApiClient.getInstance().getEngine() != null) {
                        // join a separate connection that only publishes the captured screen
                        RtcConnection connection = shareManager.rtcConnection;
                        // The connection instance owned by ScreenShareManager is filled in place,
                        // so updateChannelMediaOptions later targets the same channel and uid.
                        connection.channelId = channelId;
                        connection.localUid = localUid;
                        // The caller's options object is changed in place so the share connection
                        // publishes screen video but not screen audio. When it is null, it is
                        // passed to the join unchanged.
                        if (mediaOptions != null) {
                            mediaOptions.channelProfile = 1;
                            mediaOptions.publishScreenCaptureVideo = Boolean.TRUE;
                            mediaOptions.publishScreenCaptureAudio = Boolean.FALSE;
                        }
                        ((RtcEngineEx) AgoraApiClient.getInstance().getEngine()).joinChannelEx(token, shareManager.rtcConnection, mediaOptions, ShareScreenController.this);
                        ((RtcEngineEx) AgoraApiClient.getInstance().getEngine())
                                .enableDualStreamModeEx(true, AppConfig.getInstance().getVideoParams().getSimulcastStreamConfig(), shareManager.rtcConnection);
                        // the main connection must not receive the screen-share uid's own streams
                        AgoraApiClient.getInstance().getEngine().muteRemoteAudioStream(localUid, true);
                        AgoraApiClient.getInstance().getEngine().muteRemoteVideoStream(localUid, true);
                        ((RtcEngineEx) AgoraApiClient.getInstance().getEngine()).muteAllRemoteAudioStreamsEx(true, shareManager.rtcConnection);
                        ((RtcEngineEx) AgoraApiClient.getInstance().getEngine()).muteAllRemoteVideoStreamsEx(true, shareManager.rtcConnection);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Capture parameters can be changed only while channelJoined is set. The method returns true
     * once the engine call is issued, whatever the engine's own result.
     */
    @Override
    public boolean updateShareScreenContent(ScreenCaptureParameters config) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "updateShareScreenContent", config.toString());
        ScreenShareManager screenShareManager = ScreenShareManager.getInstance();
        boolean updated;
        if (AgoraApiClient.getInstance().getEngine() != null && screenShareManager.channelJoined) {
            AgoraApiClient.getInstance().getEngine().updateScreenCaptureParameters(config);
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }

    /**
     * Applies the options to the screen-share connection, not the main one. Like the capture
     * update, it returns false unless channelJoined is set and the engine exists.
     */
    @Override
    public boolean updateChannelMediaOptions(ChannelMediaOptions mediaOptions) {
        ScreenShareManager screenShareManager = ScreenShareManager.getInstance();
        boolean updated;
        if (AgoraApiClient.getInstance().getEngine() != null && screenShareManager.channelJoined) {
            ((RtcEngineEx) AgoraApiClient.getInstance().getEngine()).updateChannelMediaOptionsEx(mediaOptions, screenShareManager.rtcConnection);
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }

    @Override
    public int startShareWhiteBoardContent(Context context) {
        return 0;
    }

    @Override
    public AMShareInfo getShareInfo() {
        return MeetingClient.getInstance().getShareInfo();
    }

    @Override
    public boolean isShareWhiteBoard() {
        AMShareInfo amShareInfo = MeetingClient.getInstance().getShareInfo();
        return amShareInfo != null && amShareInfo.getType().equalsIgnoreCase("whiteboard");
    }

    /**
     * Reflects the local capture flag rather than the share info. It is therefore true from the
     * start of startShareScreenContent, even before the join succeeds.
     */
    @Override
    public boolean isLocalSharing() {
        return ScreenShareManager.getInstance().channelJoined;
    }

    /**
     * Returns -9 when nobody shares and -10 when the share info names a user other than the local
     * room id. Only when the local room id is the sharer does it post a leave entry and stop the
     * share manager. For example, if the share info names another user, errorCode becomes -10 and
     * nothing is stopped locally.
     */
    @Override
    public int stopShareScreen() {
        FileLogger.getInstance().logEvent("InMeetingShareController", "stopShareScreen", "");
        //check permission, check in shareing state
        int errorCode = 0;
        MeetingClient client = MeetingClient.getInstance();
        AMShareInfo amShareInfo = client.getShareInfo();
        if(amShareInfo==null) {
            errorCode = AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_NOT_EXIST;
        }
        else {
            if(!AppConfig.getInstance().localUserId.equalsIgnoreCase(amShareInfo.getUserid())) {
                errorCode = AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_USER_PERMISSION;
            }
            else {
                // The leave entry tells the meeting group, under "meeting_share", which user ended
                // the share. It is sent before local capture is stopped.
                JsonObject v = new JsonObject();
                v.addProperty("userid",AppConfig.getInstance().localUserId);
                client.putGroupData("meeting_share","leave",v);
            }
        }
        if (errorCode == 0) {
            ScreenShareManager.getInstance().stopScreenShare();
        }
        return errorCode;
    }

    @Override
    public int stopShareWhiteBoard() {
        return 0;
    }

    /**
     * Called when the screen-share connection has joined its channel.
     *
     * @param channel Channel name.
     * @param uid     User ID of the user joining the channel.
     * @param elapsed Time elapsed (ms) until this callback is triggered.
     */
    public synchronized void onJoinChannelSuccess(final String channel, int uid, int elapsed) {
        // If the share info already names the local room id, the start is reported at once, as a
        // change when an earlier sharer is remembered. Otherwise the report waits for
        // handleShareSignal through pendingMySelfStartUid.
        FileLogger.getInstance().logEvent("InMeetingShareController", "onJoinChannelSuccess", "");
        // check current share info.
        AMShareInfo shareInfo = MeetingClient.getInstance().getShareInfo();
        if(shareInfo != null && shareInfo.getUserid().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            if (previousShareUserId != null) {
                sendMessageByShareScreenChange(AppConfig.getInstance().localUserId,previousShareUserId);
            } else {
                sendMessage("onShareScreenMySelfStart");
            }
        }
        else {
            pendingMySelfStartUid = AppConfig.getInstance().localUserId;
        }
    }

    /**
     * The sharer's stream has arrived while pendingData waited for it: the join by another user
     * is announced once and pendingData is cleared.
     */
    public void onShareJoin(String uid, String data) {
        pendingData = null;
        sendMessage("onShareScreenJoinByOther");
    }

    public void onUserJoined(int uid, int elapsed) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "onUserJoined", "");
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        super.onAudioRouteChanged(routing);
    }

    /**
     * Signals without "op" are ignored. A "put" reads the share info, which must be non-null at
     * that point, because getUserid is called on it directly. A "del" carries the ending uid
     * nested as {"op":"del","v":{"v":{"userid":…}}}.
     */
    public synchronized void handleShareSignal(JsonObject signal) {
        if(signal.has("op")) {
            String op = signal.get("op").getAsString();
            if(op.equalsIgnoreCase("put")) {
                previousShareUserId = null;
                currentShareUserId = MeetingClient.getInstance().getShareInfo().getUserid();
                if(pendingMySelfStartUid !=null && pendingMySelfStartUid.equalsIgnoreCase(currentShareUserId)) {
                    sendMessage("onShareScreenMySelfStart");
                    pendingMySelfStartUid = null;
                }
                if(pendingJoinByOtherUid != null && pendingJoinByOtherUid.equalsIgnoreCase(currentShareUserId)) {
                    sendMessage("onShareScreenJoinByOther");
                    pendingJoinByOtherUid = null;
                }
            }
            if(op.equalsIgnoreCase("del")) {
                // If either nested "v" level or the "userid" is missing, the signal is dropped
                // without notifying anyone.
                JsonObject v = signal.has("v")?signal.getAsJsonObject("v"):null;
                if(v != null) {
                    v = v.has("v")?v.getAsJsonObject("v"):null;
                    if(v != null && v.has("userid")) {
                        String endUid = v.get("userid").getAsString();
                        if (currentShareUserId != null) {
                            // Local capture is stopped only when both the recorded sharer and the
                            // ended uid are the local room id. The channelJoined check skips the
                            // stop when no local capture is marked active.
                            if(AppConfig.getInstance().localUserId.equalsIgnoreCase(currentShareUserId)
                            && AppConfig.getInstance().localUserId.equalsIgnoreCase(endUid)
                            ) {
                                if(ScreenShareManager.getInstance().channelJoined) {
                                    ScreenShareManager.getInstance().stopScreenShare();
                                }
                            }
                            // The end event carries endUid as received, even when it differs from
                            // currentShareUserId.
                            sendMessage("OnShareScreenEnd",0,endUid);
                            currentShareUserId = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the engine's error code to observers with an empty uid.
     */
    public void onReceiveShareScreenFailure(int error) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "onReceiveShareScreenFailure", "error=" + error);
        sendMessage("OnShareScreenFailure", error, "");
    }

    /****************************** Send Message*********************************************/
    public void sendMessage(String key) {
        sendMessage(key, 0, "");
    }

    /**
     * Tags are matched case-sensitively inside the posted runnable, so callers must use the exact
     * spelling, for example "OnShareScreenEnd" with a capital O. Unknown tags and the whiteboard
     * tags reach no observer method. The observer array is read when the runnable runs on the main
     * thread, not when the message is sent.
     */
    public void sendMessage(final String tag, final int value, final String uid) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "sendMessage", "tag=" + tag + " value=" + value);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventObserver[] observerArray = observers.getObservers();
                for (int i = 0; i < observers.getObserverCount(); i++) {
                    InMeetingShareControllerObserver observer = (InMeetingShareControllerObserver) observerArray[i];
                    switch (tag) {
                        case "onShareScreenMySelfStart":
                            observer.onShareScreenStartByMySelf();
                            break;
                        case "onShareScreenJoinByOther":
                            observer.onShareScreenJoinByUser();
                            break;
                        case "onShareWhiteBoardStartByMySelf":
                            //Don't care
                            break;
                        case "onShareWhiteBoardStartByOther":
                            //Don't care
                            break;
                        case "onShareWhiteBoardEnd":
                            //Don't care
                            break;
                        case "OnShareScreenEnd":
                            observer.onShareScreenEnd(uid);
                            break;
                        case "OnShareScreenFailure":
                            observer.onShareScreenFailure(value);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reports to every observer, on the main thread, that sharing moved from beforeUid to uid. In
     * this class it is called only from onJoinChannelSuccess.
     */
    public void sendMessageByShareScreenChange(final String uid, final String beforeUid) {
        FileLogger.getInstance().logEvent("InMeetingShareController", "sendMessageByShareScreenChange", "uid=" + uid + " beforeUid=" + beforeUid);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventObserver[] observerArray = observers.getObservers();
                for (int i = 0; i < observers.getObserverCount(); i++) {
                    InMeetingShareControllerObserver observer = (InMeetingShareControllerObserver) observerArray[i];
                    observer.onShareScreenChange(uid,beforeUid);
                }
            }
        });
    }
}
