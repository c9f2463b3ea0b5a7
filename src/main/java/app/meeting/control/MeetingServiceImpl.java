/*
 * Connects the meeting library's InMeetingService API to the signalling client (MeetingClient) and
 * to the RTC engine (AgoraApiClient). Outgoing calls write meeting flags and member data through
 * MeetingClient. connect() fetches a token and joins the RTC channel. Incoming signalling changes
 * arrive in handleGroupUpdate and handleDataChange, and RTC callbacks arrive through
 * RtcEventListener. Every notification meant for observers goes through postEvent, which turns a
 * string tag plus uid, value and reason strings into one observer callback on the main thread.
 * Sub-controllers are created lazily by their getters, and clearMeeting tears down the channel,
 * signalling, listeners and observers when the meeting ends.
 */
package app.meeting.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.InMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingService;
import com.evdedex.meeting.agroameetinglibrary.InMeetingServiceObserver;
import com.evdedex.meeting.agroameetinglibrary.InMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.InMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.agora.AgoraApiClient;
import app.agora.Heartbeat;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.ResponseCallback;
import app.agora.ScreenShareManager;
import app.config.AppConfig;
import app.meeting.user.ManagerRef;
import app.meeting.user.RemoteUserManager;
import app.meeting.user.RemoteUserState;
import app.util.DisplayUtil;
import app.util.EventObserver;
import app.util.ObserverList;
import app.util.PermissionChecker;
import logger.FileLogger;
import selmedor.RtcEventDispatcher;
import selmedor.RtcEventListener;

/**
 * Implements both the public service and the RTC listener interface, so connect() registers one
 * instance with RtcEventDispatcher and clearMeeting removes it; the same instance also serves as
 * Heartbeat's client listener.
 */
public final class MeetingServiceImpl implements InMeetingService, RtcEventListener, Heartbeat.ClientListener {

    /**
     * Receivers of postEvent. clearMeeting empties this list, so observers must be added again
     * after a meeting has ended.
     */
    public ObserverList observers;
    /**
     * Main-looper handler used by postEvent and onRtcStats, so observer callbacks run on the UI
     * thread whichever thread the signalling or RTC callback came from.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each controller field stays null until its getter is first called. Every incoming-event path
     * checks for null, so events for a controller that was never requested are dropped, not
     * queued.
     */
    public VideoController videoController;
    public AudioControllerImpl audioController;
    public OtDataControllerImpl otDataController;
    public ShareScreenController shareController;
    public ChatControllerImpl chatController;
    public RecordingController recordingController;

    /**
     * Join watchdog. connect() schedules message 0 ten seconds ahead just before joinChannel and
     * drops it if that call fails; the local-join callback and clearMeeting remove it too. If it
     * fires first, observers get onJoinChannelTimeout.
     */
    public Handler joinTimeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            postEvent("EVENT_JOIN_CHANNEL_TIMEOUT");
            return false;
        }
    });

    /**
     * Wires this instance into three singletons: the RemoteUserManager subscribe listener, the
     * Heartbeat listener and MeetingClient.listener. Building a second instance overwrites
     * MeetingClient.listener with the newer one.
     */
    public MeetingServiceImpl() {
        observers = new ObserverList();
        RemoteUserManager.getInstance().setEventListener(new ServiceSubscriber(this) {
            @Override
            public void onUserLoadData(String uid) {
                postEvent("EVENT_USER_LOAD_DATA", uid);
            }

            @Override
            public void onUserRemoveData(String uid) {
                postEvent("EVENT_USER_REMOVE_DATA", uid);
            }

            @Override
            public void onLocalUserJoinRtc(String uid) {
                // The local RTC join confirms the connect() attempt, so the pending timeout is
                // cancelled before the join event is posted; otherwise a timeout could still be
                // delivered after a successful join.
                joinTimeoutHandler.removeMessages(0);
                postEvent("EVENT_MY_SELF_JOIN", uid);
            }

            @Override
            public void onRemoteUserLeaveRtc(String uid) {
                postEvent("EVENT_OTHER_USER_LEAVE", uid);
            }
        });
        Heartbeat.getInstance().setClient(this);
        MeetingClient.getInstance().listener = this;
    }

    @Override
    public void addObserver(InMeetingServiceObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingServiceObserver observer) {
        observers.removeObserver(observer);
    }

    /**
     * These overloads pad the missing fields with empty strings, so the dispatcher never sees
     * null. Tags whose handler parses value as an integer must use the four-argument form with a
     * numeric value.
     */
    public void postEvent(final String tag){
        postEvent(tag,"","","");
    }

    public void postEvent(final String tag,final String uid){
        postEvent(tag,uid,"","");
    }

    /**
     * Logs on the calling thread, then posts the dispatch to the main handler, so events reach
     * observers in the order they were posted. The value and reason strings carry a payload
     * specific to each tag, which the switch unpacks.
     */
    public void postEvent(final String tag,final String uid,final String value,final String reason){
        FileLogger.getInstance().logEvent("IInMeetingService","sendMessage","tag=" + tag + " uid=" + uid + " value=" + value + " reason=" + reason);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventObserver[] observerList = observers.getObservers();
                // Every observer gets the event before the terminal-tag check after the loop runs,
                // so teardown never comes before delivery.
                for(int i=0;i<observers.getObserverCount();i++){
                    InMeetingServiceObserver singleObserver = (InMeetingServiceObserver)observerList[i];
                    switch (tag){
                        case "EVENT_CONNECT_SUCCESS":
                                singleObserver.onConnectSuccess();
                            break;
                        case "EVENT_CONNECT_FAILURE":
                            // value holds the numeric code as text, such as the joinChannel result
                            // or the fetchAgoraToken res. Integer.valueOf throws on an empty
                            // string, so this tag must always carry a number.
                            singleObserver.onConnectFailure(Integer.valueOf(value));
                            break;
                        case "EVENT_MEETING_END":
                                singleObserver.onMeetingEnd();
                            break;
                        case "EVENT_MEETING_MUTE_ALL":
                            singleObserver.onMuteAll();
                            break;
                        case "EVENT_MEETING_UNMUTE_ALL":
                            singleObserver.onUnMuteAll();
                            break;
                        case "EVENT_MEETING_PERMISSION_LOCK_CHANGE":
                            singleObserver.onPermissionLockMeetingChange( value);
                            break;
                        case "EVENT_MEETING_PERMISSION_CAMERA_CHANGE":
                            singleObserver.onPermissionCameraChange(value);
                            break;
                        // handleDataChange posts this tag for the muted_default key, so here it
                        // delivers the mute-on-entry setting to
                        // onPermissionMuteAttendeesUponEntryChange.
                        case "EVENT_MEETING_PERMISSION_SHARE_CHANGE":
                            singleObserver.onPermissionMuteAttendeesUponEntryChange(value);
                            break;
                        case "EVENT_MEETING_PERMISSION_MICROPHONE_CHANGE":
                            singleObserver.onPermissionMicrophoneChange( value);
                            break;
                        case "EVENT_MEETING_PERMISSION_RAISEHAND_CHANGE":
                            singleObserver.onPermissionRaiseHandChange( value);
                            break;
                        case "EVENT_MEETING_PERMISSION_CHANGENAME_CHANGE":
                            singleObserver.onPermissionNicknameChange( value);
                            break;
                        // connect() posts these three after it switches off a device whose runtime
                        // permission is missing; only the combined one fires when both permissions
                        // are missing.
                        case "EVENT_MEETING_PERMISSION_OPEN_MICROPHONE":
                            singleObserver.onAskPermissionOpenMicrophone();
                            break;
                        case "EVENT_MEETING_PERMISSION_OPEN_CAMERA":
                            singleObserver.onAskPermissionOpenCamera();
                            break;
                        case "EVENT_MEETING_PERMISSION_OPEN_MICROPHONE_AND_CAMERA":
                            singleObserver.onAskPermissionOpenMicrophoneAndCamera();
                            break;
                        case "EVENT_MEETING_NETWORK_QUALITY":
                                // value packs two integers joined by '-', so "2-4" gives 2 and 4.
                                // A value without a dash throws when index 1 is read.
                                singleObserver.onNetworkQuality(uid, Integer.valueOf(value.split("-")[0]), Integer.valueOf(value.split("-")[1]));
                            break;
                        case "EVENT_MEETING_ACTING_HOST_CHANGE":
                                // uid is the previous acting host, value the new one, and reason
                                // the JSON text of the change's r object, as built by
                                // handleDataChange.
                                singleObserver.onActingHostChange(uid, value, reason);
                            break;
                        case "EVENT_MEETING_ADD_CO_HOST":
                                // For each signalling update, only the first id of the computed
                                // difference reaches these callbacks; reason again holds the r
                                // JSON.
                                singleObserver.onAddCoHost(uid, reason);
                            break;
                        case "EVENT_MEETING_REMOVE_CO_HOST":
                            singleObserver.onRemoveCoHost(uid, reason);
                            break;
                        case "EVENT_MEETING_EXTATTR_PERMISSION_CHANGE":
                                // value is "old-new" from handleDataChange, so index 0 is the old
                                // state and index 1 the new one. Here uid is the attribute key,
                                // not a user.
                                singleObserver.onCustomValueChange(uid, value.split("-")[0], value.split("-")[1] );
                            break;
                        case "EVENT_ON_RECONNECT":
                            singleObserver.onNetworkReConnected();
                            break;
                        case "EVENT_ON_LOST_CONNECT":
                            singleObserver.onNetworkLost();
                            break;
                        // EVENT_OTHER_USER_LEAVE and EVENT_MY_SELF_JOIN come from the
                        // RemoteUserManager listener set in the constructor, which the RTC
                        // callbacks at the end of this class call.
                        case "EVENT_OTHER_USER_LEAVE":
                            singleObserver.onRemoteUserLeaveRtc(uid);
                            break;
                        case "EVENT_USER_JOIN":
                            singleObserver.onRemoteUserJoinRtc(uid);
                            break;
                        case "EVENT_USER_AVATAR_CHANGE":
                                singleObserver.onUserAvatarChange(uid, value, reason);
                            break;
                        case "EVENT_USER_NICKNAME_CHANGE":
                                singleObserver.onUserNicknameChange(uid, value, reason);
                            break;
                        case "EVENT_USER_VIDEO_CHANGE":
                                singleObserver.onUserCameraChange(uid, value, reason);
                            break;
                        case "EVENT_USER_AUDIO_CHANGE":
                            singleObserver.onUserMicrophoneChange(uid, value, reason);
                            break;
                        case "EVENT_USER_RAISEHAND_CHANGE":
                            singleObserver.onUserRaiseHandChange(uid, value);
                            break;
                        case "EVENT_USER_RESERVED_CHANGE":
                            singleObserver.onUserReservedChange(uid, value);
                            break;
                        // The LOAD_DATA and REMOVE_DATA tags track the signalling member list and
                        // map to onUserJoin and onUserLeave; the Rtc variants track presence in
                        // the media channel.
                        case "EVENT_USER_REMOVE_DATA":
                            singleObserver.onUserLeave(uid);
                            break;
                        case "EVENT_USER_LOAD_DATA":
                                singleObserver.onUserJoin(uid);
                            break;
                        case "EVENT_ON_RELOAD_DATA":
                            singleObserver.onReLoadData();
                            break;
                        case "EVENT_CAMERA_REQUEST_ADD":
                                singleObserver.onAddCameraRequest(uid);
                            break;
                        case "EVENT_MICROPHONE_REQUEST_ADD":
                                singleObserver.onAddMicrophoneRequest(uid);
                            break;
                        case "EVENT_CAMERA_REQUEST_DEL":
                            singleObserver.onDeleteCameraRequest(uid);
                            break;
                        case "EVENT_MICROPHONE_REQUEST_DEL":
                            singleObserver.onDeleteMicrophoneRequest(uid);
                            break;
                        case "EVENT_ON_ERROR":
                            // parseInt on the RTC error code that onError formats into value.
                            singleObserver.onRTCDidOccurError(Integer.parseInt(value));
                            break;
                        // Force leave, like meeting end and leave-by-network, also triggers the
                        // teardown check after the loop.
                        case "EVENT_FORCE_LEAVE":
                            singleObserver.onForceLeave();
                            break;
                        case "EVENT_APPLY_OPEN_CAMERA":
                                singleObserver.onApplyOpenCameraResult(value);
                            break;
                        case "EVENT_ASK_OPEN_CAMERA":
                            singleObserver.onAskOpenCamera();
                            break;
                        case "EVENT_APPLY_OPEN_MICROPHONE":
                                singleObserver.onApplyOpenMicrophoneResult(value);
                            break;
                        case "EVENT_ASK_OPEN_MICROPHONE":
                            singleObserver.onAskOpenMicrophone();
                            break;
                        case "EVENT_MY_SELF_JOIN":
                                singleObserver.onLocalUserJoinRtc(uid);
                            break;
                        case "EVENT_ON_FIRST_VIDEO_DECIDE":
                            singleObserver.onFirstVideoDecoded(uid);
                            break;
                        case "EVENT_LEAVE_BY_NETWORK":
                            // The rejoin parameters are read from AppConfig inside the loop. The
                            // loop runs before clearMeeting, at the end of this runnable, resets
                            // the meeting state through AppConfig.resetMeeting. Each observer gets
                            // its own params object.
                            AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
                            params.channelId = AppConfig.getInstance().channelId;
                            params.microphone = AppConfig.getInstance().audioEnabled;
                            params.camera = AppConfig.getInstance().videoEnabled;
                            params.speaker = AppConfig.getInstance().speaker;
                            params.password = AppConfig.getInstance().password;
                            params.nickname = AppConfig.getInstance().nickname;
                            params.avatar = AppConfig.getInstance().getAvatar();
                                singleObserver.onLeaveByNetwork(Integer.valueOf(value),params);
                            break;
                        case "EVENT_VIDEO_SUBSCRIBE_STATE_CHANGE":
                                // value and reason carry the old and new subscribe states as
                                // decimal strings from onVideoSubscribeStateChanged.
                                singleObserver.onVideoSubscribeStateChanged(uid, Integer.parseInt(value), Integer.parseInt(reason));
                            break;
                        case "EVENT_JOIN_CHANNEL_TIMEOUT":
                                singleObserver.onJoinChannelTimeout();
                            break;
                            // Unknown tags are logged by postEvent but reach no observer.
                            default:
                                break;
                    }
                }
                // Terminal events tear the meeting down only after every observer has been told.
                // clearMeeting also empties the observer list, so no later event is delivered
                // until observers register again.
                if(tag.equalsIgnoreCase("EVENT_LEAVE_BY_NETWORK")
                        || tag.equalsIgnoreCase("EVENT_FORCE_LEAVE")
                        || tag.equalsIgnoreCase("EVENT_MEETING_END")
                ){
                    clearMeeting();
                }
            }

        });
    }

    /**
     * Created on first request and kept afterwards: clearMeeting clears this controller's
     * observers but keeps the object. The other controller getters follow the same pattern.
     */
    @Override
    public InMeetingAudioController getInMeetingAudioController() {
        if(audioController == null){
            audioController = new AudioControllerImpl();
        }
        return audioController;
    }

    @Override
    public InMeetingVideoController getInMeetingVideoController() {
        if(videoController == null){
            videoController = new VideoController();
        }
        return videoController;
    }

    @Override
    public InMeetingOTDataController getInMeetingOTDataController() {
        if(otDataController == null){
            otDataController = new OtDataControllerImpl();
        }
        return otDataController;
    }

    @Override
    public InMeetingShareController getInMeetingShareController() {
        if(shareController == null){
            shareController = new ShareScreenController();
        }
        return shareController;
    }

    @Override
    public InMeetingChatController getInMeetingChatController() {
        if(chatController == null){
            chatController = new ChatControllerImpl();
        }
        return chatController;
    }

    @Override
    public InMeetingRecordingController getInMeetingRecordingController() {
        if(recordingController == null){
            recordingController = new RecordingController();
        }
        return recordingController;
    }

    /**
     * Connects in two phases. First it fetches an RTC token from the meeting API. Then, in the
     * callback, it reconciles device permissions, registers for RTC events, rebuilds the
     * remote-user list and joins the channel. Success here only means joinChannel accepted the
     * request; onJoinChannel confirms the join later, and the ten-second watchdog covers the time
     * in between.
     */
    @Override
    public void connect() {
        FileLogger.getInstance().logEvent("IInMeetingService","connect","");
        // The request is keyed by token, channelId and agoraUserId from AppConfig; the same ids
        // are later used as the channel id and the local RTC uid.
        MeetingApiClient.getInstance().fetchAgoraToken(AppConfig.getInstance().token, AppConfig.getInstance().channelId,
                AppConfig.getInstance().agoraUserId, new ResponseCallback() {
                    @Override
                    public void onReceive(int res, String msg, JsonObject data) {
                        if (res == 0) {
                            // The token is the string under data; an empty one becomes null before
                            // joining.
                            String token = data.get("data").getAsString();
                            boolean requestCamera = false;
                            boolean requestMicrophone = false;
                            // A device the user wants on but whose runtime permission is missing
                            // is switched off in AppConfig and in the signalling state, with
                            // reason "system". The join below then starts with that device off.
                            if(AppConfig.getInstance().audioEnabled){
                                int result = PermissionChecker.checkPermission(AppConfig.getInstance().context,android.Manifest.permission.RECORD_AUDIO);
                                if(result  != PackageManager.PERMISSION_GRANTED){
                                    AppConfig.getInstance().audioEnabled = false;
                                    MeetingClient.getInstance().setMicrophoneState(false,"system");
                                    requestMicrophone = true;
                                }
                            }
                            if(AppConfig.getInstance().videoEnabled){
                                int result = PermissionChecker.checkPermission(AppConfig.getInstance().context,android.Manifest.permission.CAMERA);
                                if(result  != PackageManager.PERMISSION_GRANTED){
                                    MeetingClient.getInstance().setCameraState(false,"system");
                                    AppConfig.getInstance().videoEnabled = false;
                                    requestCamera = true;
                                }

                            }
                            // At most one permission prompt event is posted: the combined one when
                            // both devices were switched off, otherwise the single one, and none
                            // when neither was.
                            if(requestCamera && requestMicrophone){
                                postEvent("EVENT_MEETING_PERMISSION_OPEN_MICROPHONE_AND_CAMERA");
                            }else if(requestCamera){
                                postEvent("EVENT_MEETING_PERMISSION_OPEN_CAMERA");
                            }else if(requestMicrophone){
                                postEvent("EVENT_MEETING_PERMISSION_OPEN_MICROPHONE");
                            }
                            RtcEventDispatcher eventHandler = AgoraApiClient.getInstance().getEventHandler();
                            // The dispatcher's listener list is guarded by its own lock;
                            // clearMeeting removes this instance under the same lock.
                            eventHandler.lock.lock();
                            eventHandler.listeners.add(MeetingServiceImpl.this);
                            eventHandler.lock.unlock();

                            // The remote-user table is cleared and rebuilt from MeetingClient's
                            // current member ids with false as the second argument;
                            // handleDataChange passes true when a member appears later. The share
                            // listener is then told that the users were reloaded.
                            RemoteUserManager userManager = RemoteUserManager.getInstance();
                            userManager.users.clear();
                            List<String> uidList = MeetingClient.getInstance().getUserIds();
                            for (String uid : uidList) {
                                userManager.handleJoin(uid,false);
                            }

                            if(userManager.shareListener != null){
                                userManager.shareListener.onUsersReloaded();
                            }

                            // create the RTC engine and join the channel
                            AgoraApiClient client = AgoraApiClient.getInstance();
                            Context context = AppConfig.getInstance().context;
                            String channelId = AppConfig.getInstance().channelId;
                            int localUid = AppConfig.getInstance().agoraUserId;
                            boolean audioEnabled = AppConfig.getInstance().audioEnabled;
                            boolean videoEnabled = AppConfig.getInstance().videoEnabled;
                            // A failing createEngine is printed and reported as a connect
                            // failure with code -1, and the setup stops there.
                            try {
                                client.createEngine(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                                postEvent("EVENT_CONNECT_FAILURE", "", "-1", "");
                                return;
                            }
                            client.applyLocalAccessPoint();
                            RtcEngine engine = client.rtcEngine;
                            if(engine != null){
                                engine.setVideoEncoderConfiguration(client.encoderConfig);
                                client.rtcEngine.enableVideo();
                                client.rtcEngine.enableAudio();
                            }
                            client.rtcEngine.setRemoteSubscribeFallbackOption(0);
                            // TextUtils.isEmpty covers both null and "", so the engine gets null
                            // rather than an empty token.
                            if(TextUtils.isEmpty(token)){
                                token = null;
                            }
                            // Local audio capture follows the runtime permission, which is checked
                            // again here and cached in localAudioEnabled.
                            // muteLocalAudioStream below follows the user's audioEnabled choice,
                            // so a user with permission but audio off captures but does not
                            // publish.
                            if(PermissionChecker.checkPermission(AppConfig.getInstance().context,android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                                AppConfig.getInstance().localAudioEnabled = true;
                                client.rtcEngine.enableLocalAudio(true);
                            }else{
                                client.rtcEngine.enableLocalAudio(false);
                                AppConfig.getInstance().localAudioEnabled = false;
                            }
                            // videoEnabled and audioEnabled were read after the permission checks
                            // above, so a device switched off there stays off here.
                            client.rtcEngine.enableLocalVideo(videoEnabled);
                            client.rtcEngine.muteLocalAudioStream(!audioEnabled);
                            // The default speakerphone route comes from speaker.
                            client.rtcEngine.setDefaultAudioRoutetoSpeakerphone(AppConfig.getInstance().speaker);
                            // On join, the client publishes the camera track, the microphone track
                            // and screen-capture audio, but not screen-capture video.
                            ChannelMediaOptions options = new ChannelMediaOptions();
                            options.clientRoleType = 1;
                            options.publishCameraTrack = true;
                            options.publishMicrophoneTrack = true;
                            options.publishScreenCaptureVideo = false;
                            options.publishScreenCaptureAudio = true;
                            // Extra settings, video effect and virtual background are applied
                            // right after the join call in both cases. The watchdog starts before
                            // the call, since the engine may report the join at once. A non-zero
                            // result stops it again, is logged and reported as a connect failure
                            // with that code; zero reports success.
                            joinTimeoutHandler.sendEmptyMessageDelayed(0, 10 * 1000);
                            int joinResult = client.rtcEngine.joinChannel(token, channelId, localUid, options);
                            client.applyNoiseSuppression(AppConfig.getInstance().aiNsLevel);
                            AgoraApiClient.getInstance().setBeautyEffect(AgoraApiClient.getInstance().beautyEnabled, AgoraApiClient.getInstance().beautyOptions);
                            AgoraApiClient.getInstance().setVirtualBackground(AgoraApiClient.getInstance().virtualBackgroundEnabled,
                                    AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
                            if(joinResult != 0){
                                joinTimeoutHandler.removeMessages(0);
                                FileLogger.getInstance().logException("connect res=" + joinResult, "IInMeetingService");
                                postEvent("EVENT_CONNECT_FAILURE", "", joinResult + "", "");
                            }else{
                                postEvent("EVENT_CONNECT_SUCCESS");
                            }
                        } else {
                            // A non-zero API result skips the whole RTC setup and is reported with
                            // res as the failure code.
                            postEvent("EVENT_CONNECT_FAILURE", "", res + "", "");
                        }
                    }
                });
    }

    /**
     * Host-only: a non-host gets -4 and nothing is written. Otherwise it writes member data for
     * "meeting_user_all" with microphone "off"; unMuteAll writes "on" the same way.
     */
    @Override
    public int muteAll() {
        FileLogger.getInstance().logEvent("IInMeetingService","muteAll","");
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().putMemberData("meeting_user_all", null, "microphone", "off",true,false);
        return 0;
    }

    @Override
    public int unMuteAll() {
        FileLogger.getInstance().logEvent("IInMeetingService","unMuteAll","");
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().putMemberData("meeting_user_all", null, "microphone", "on",true,false);
        return 0;
    }

    /**
     * Never returns null. An unknown uid yields a new InMeetingUserInfo that carries only that
     * uid, so a non-null result does not prove membership.
     */
    @Override
    public InMeetingUserInfo getUserInfoById(String uid) {
        InMeetingUserInfo data = MeetingClient.getInstance().getUserById(uid);
        if(data == null){
            data = new InMeetingUserInfo();
            data.setUserid(uid);
        }
        return data;
    }

    /**
     * RTC uid 0 means the local user, as in the RTC callbacks below, so it maps to the local
     * localUserId through getUserInfoById. Other ids are looked up directly without the empty-object
     * fallback.
     */
    @Override
    public InMeetingUserInfo getUserInfoByAgoraUserId(long agoraId) {
        if(agoraId == 0){
            return getUserInfoById(AppConfig.getInstance().localUserId);
        }
        return MeetingClient.getInstance().getUserByAgoraId(agoraId);
    }

    /**
     * Counts the ids MeetingClient holds, the same list that getUserList returns.
     */
    @Override
    public long getUserCount() {
        return MeetingClient.getInstance().getUserIds().size();
    }

    @Override
    public List<String> getUserList() {
        return MeetingClient.getInstance().getUserIds();
    }

    /**
     * Host-only (-4 otherwise). The kick is written as member data with reason "blacklist" or
     * "undefined"; handleGroupUpdate posts EVENT_FORCE_LEAVE for the kick key whatever its value.
     */
    @Override
    public int kickOutUser(String uid,boolean blackList) {
        FileLogger.getInstance().logEvent("IInMeetingService","forceLeaveUser","uid" + uid + " isBlack=" + blackList);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        String reason = "undefined";
        if(blackList){
            reason = "blacklist";
        }
        MeetingClient.getInstance().putMemberData("meeting_user", uid, "kick", reason,false,false);
        return 0;
    }

    @Override
    public String getMeetingId() {
        return AppConfig.getInstance().meetingId;
    }

    /**
     * The channel id is AppConfig.channelId, the same value connect() joins with.
     */
    @Override
    public String getChannelId() {
        return AppConfig.getInstance().channelId;
    }

    /**
     * The local user id is AppConfig.localUserId; every "is this me" check in this class compares
     * against it.
     */
    @Override
    public String getLocalUserId() {
        return AppConfig.getInstance().localUserId;
    }

    /**
     * Meeting-wide flags are stored as "on"/"off" strings. Anything other than "on" in any letter
     * case, including a missing value, reads as false.
     */
    @Override
    public boolean isAllowChangeName() {
        return "on".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("changename_allow"));
    }

    /**
     * No host check here; the return code comes straight from MeetingClient.setMeetingInfo, as in
     * the other flag setters.
     */
    @Override
    public int setAllowChangeNameByHost(boolean allow) {
        FileLogger.getInstance().logEvent("IInMeetingService","setAllowChangeName","allow =" + allow);
        return MeetingClient.getInstance().setMeetingInfo("changename_allow", allow ? "on" : "off");
    }

    @Override
    public boolean isLockMeeting() {
        return "on".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("locked"));
    }

    @Override
    public int setLockMeetingByHost(boolean enable) {
        FileLogger.getInstance().logEvent("IInMeetingService","setLockMeeting","locked =" + enable);
        return MeetingClient.getInstance().setMeetingInfo("locked", enable ? "on" : "off");
    }

    @Override
    public boolean isAllowRaiseHand() {
        return "on".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("raisehand_allow"));
    }

    @Override
    public int setAllowRaiseHandByHost(boolean enable) {
        FileLogger.getInstance().logEvent("IInMeetingService","setAllowRaiseHand","allow =" + enable);
        return MeetingClient.getInstance().setMeetingInfo("raisehand_allow", enable ? "on" : "off");
    }

    @Override
    public boolean isAllowCamera() {
        return "on".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("camera_allow"));
    }

    @Override
    public boolean isMuteAttendeesUponEntry() {
        return "on".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("muted_default"));
    }

    @Override
    public int setMuteAttendeesUponEntry(boolean muteAttendeesUponEntry) {
        FileLogger.getInstance().logEvent("IInMeetingService","setMuteAttendeesUponEntry","mute =" + muteAttendeesUponEntry);
        return MeetingClient.getInstance().setMeetingInfo("muted_default", muteAttendeesUponEntry ? "on" : "off");
    }

    @Override
    public int setAllowCamera(boolean enable) {
        FileLogger.getInstance().logEvent("IInMeetingService","setAllowCamera","allow =" + enable);
        return MeetingClient.getInstance().setMeetingInfo("camera_allow", enable ? "on" : "off");
    }

    /**
     * This reader uses equals instead of equalsIgnoreCase, so only the exact lower-case "on" reads
     * as true.
     */
    @Override
    public boolean allowMicrophone() {
        return "on".equals(MeetingClient.getInstance().getMeetingInfo("microphone_allow"));
    }

    @Override
    public int setAllowMicrophone(boolean enable) {
        FileLogger.getInstance().logEvent("IInMeetingService","setAllowMicrophone","allow =" + enable);
        return MeetingClient.getInstance().setMeetingInfo("microphone_allow", enable ? "on" : "off");
    }

    @Override
    public String getMeetingTitle() {
        return MeetingClient.getInstance().getMeetingInfo("meeting_title");
    }

    @Override
    public List<String> getInMeetingCoHostList() {
        return MeetingClient.getInstance().getCoHosts();
    }

    /**
     * Requests are entries in the camera_request or microphone_request group, keyed by user id.
     * Apply adds one through sendPendingState, recall deletes the local user's key, and the
     * isApply checks look for localUserId among the keys.
     */
    @Override
    public void applyOpenCamera() {
        FileLogger.getInstance().logEvent("IInMeetingService","applyOpenCamera","");
        MeetingClient.getInstance().sendPendingState("camera_request");
    }

    @Override
    public void applyOpenMicrophone() {
        FileLogger.getInstance().logEvent("IInMeetingService","applyOpenMicrophone","");
        MeetingClient.getInstance().sendPendingState("microphone_request");
    }

    @Override
    public void recallOpenCamera() {
        FileLogger.getInstance().logEvent("IInMeetingService","recallOpenCamera","");
        MeetingClient.getInstance().removeData("camera_request", AppConfig.getInstance().localUserId);
    }

    @Override
    public void recallOpenMicrophone() {
        FileLogger.getInstance().logEvent("IInMeetingService","recallOpenMicrophone","");
        MeetingClient.getInstance().removeData("microphone_request", AppConfig.getInstance().localUserId);
    }

    @Override
    public boolean isApplyOpenCamera() {
        List<String> uidList = MeetingClient.getInstance().getDataKeys("camera_request");
        return uidList.contains(AppConfig.getInstance().localUserId);
    }

    @Override
    public boolean isApplyOpenMicrophone() {
        List<String> uidList = MeetingClient.getInstance().getDataKeys("microphone_request");
        return uidList.contains(AppConfig.getInstance().localUserId);
    }

    /**
     * The full list of pending requester ids, which the host goes through with the agree and
     * refuse methods.
     */
    @Override
    public List<String> getApplyOpenMicrophoneList() {
        return MeetingClient.getInstance().getDataKeys("microphone_request");
    }

    @Override
    public List<String> getApplyOpenCameraList() {
        return MeetingClient.getInstance().getDataKeys("camera_request");
    }

    /**
     * Sets the requester's camera on, with true as the third argument. Only when that returns 0
     * and the local user is host is the request entry deleted; a non-zero code is returned as is
     * and the request stays.
     */
    @Override
    public int agreeApplyOpenCamera(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","agreeApplyOpenCamera","uid=" + uid);
        int ret = MeetingClient.getInstance().setCameraOn(uid, true,true);
        if(ret == 0){
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeData("camera_request", uid);
        }
        return ret;
    }

    /**
     * Same flow as agreeApplyOpenCamera, for the microphone request group.
     */
    @Override
    public int agreeApplyOpenMicrophone(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","agreeApplyOpenMicrophone","uid=" + uid);
        int ret = MeetingClient.getInstance().setMicrophoneOn(uid, true,true);
        if(ret == 0){
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeData("microphone_request", uid);
        }
        return ret;
    }

    /**
     * A refusal works like an agreement but sets the device state to false; the request entry is
     * deleted the same way.
     */
    @Override
    public int refuseApplyOpenMicrophone(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","refuseApplyOpenMicrophone","uid=" + uid);
        int ret = MeetingClient.getInstance().setMicrophoneOn(uid, false,true);
        if(ret == 0){
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeData("microphone_request", uid);
        }
        return ret;
    }

    /**
     * Camera counterpart of refuseApplyOpenMicrophone.
     */
    @Override
    public int refuseApplyOpenCamera(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","refuseApplyOpenCamera","uid=" + uid);
        int ret = MeetingClient.getInstance().setCameraOn(uid, false,true);
        if(ret == 0){
            if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
            }
            MeetingClient.getInstance().removeData("camera_request", uid);
        }
        return ret;
    }

    /**
     * Goes through getUserInfoById, so it returns a placeholder carrying localUserId when the local
     * record is missing.
     */
    @Override
    public InMeetingUserInfo getCurrentUserInfo() {
        return getUserInfoById(AppConfig.getInstance().localUserId);
    }

    /**
     * Lowering a hand is always allowed. Raising one needs host rights or the raisehand_allow
     * flag, else -3. The flag is saved into the local member record, and 0 is returned even when
     * that record is missing and nothing was saved.
     */
    @Override
    public int raiseHand(boolean isRaise) {
        FileLogger.getInstance().logEvent("IInMeetingService","raiseHand","isRaise=" + isRaise);
        if(isRaise){
            if(!isHost() && !isAllowRaiseHand()){
                return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
            }
        }
        InMeetingUserInfo info = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
        if(info != null){
            info.setRaisehand( isRaise ? "on" : "off");
            MeetingClient.getInstance().saveUser(AppConfig.getInstance().localUserId,info);
        }
        return 0;
    }

    @Override
    public void changeReserved(String reserved) {
        FileLogger.getInstance().logEvent("IInMeetingService","changeReserved","reserved=" + reserved);
        InMeetingUserInfo info = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
        if(info != null){
            info.setReserved(reserved);
            MeetingClient.getInstance().saveUser(AppConfig.getInstance().localUserId,info);
        }
    }

    /**
     * Same permission rule as raising a hand, using changename_allow. The reason object is created
     * when absent and set to "myself"; handleDataChange passes that on as the reason of
     * EVENT_USER_NICKNAME_CHANGE.
     */
    @Override
    public int changeNickName(String name) {
        FileLogger.getInstance().logEvent("IInMeetingService","changeNickName","nickName=" + name);
        if(!isHost() && !isAllowChangeName()){
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }
        InMeetingUserInfo info = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
        if(info != null){
            info.setNickname(name);
            InMeetingUserInfoReason reason = info.getReason();
            if(reason == null){
                reason = new InMeetingUserInfoReason();
                info.setReason(reason);
            }
            reason.setNicknameReason("myself");
            MeetingClient.getInstance().saveUser(AppConfig.getInstance().localUserId,info);

        }
        return 0;
    }

    /**
     * Has no permission check, unlike nickname changes; the avatar reason is set to "myself" the
     * same way.
     */
    @Override
    public int changeAvatar(String avatar) {
        FileLogger.getInstance().logEvent("IInMeetingService","changeAvatar","avatar=" + avatar);
        InMeetingUserInfo info = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
        if(info != null){
            info.setAvatar(avatar);
            InMeetingUserInfoReason reason = info.getReason();
            if(reason == null){
                reason = new InMeetingUserInfoReason();
                info.setReason(reason);
            }
            reason.setAvatarReason("myself");
            MeetingClient.getInstance().saveUser(AppConfig.getInstance().localUserId,info);

        }
        return 0;
    }

    /**
     * Host-only (-4 otherwise): writes the target member's nickname as member data.
     */
    @Override
    public int changeNicknameByHost(String uid, String name) {
        FileLogger.getInstance().logEvent("IInMeetingService","changeNickNameByHost","nickName=" + name + " uid" + uid);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().putMemberData("meeting_user", uid, "nickname", name,false,false);
        return 0;
    }

    /**
     * Host-only: writes raisehand "off" into the target member's data; the change is seen as
     * EVENT_USER_RAISEHAND_CHANGE when it comes back through handleDataChange.
     */
    @Override
    public int offRaiseHandByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","offRaiseHandByHost","uid=" + uid);
        if (!MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        MeetingClient.getInstance().putMemberData("meeting_user", uid, "raisehand", "off",false,false);
        return 0;
    }

    /**
     * No host check in this method: MeetingClient.setMicrophoneOn decides. The third argument is
     * false here, while the agree and refuse paths pass true.
     */
    @Override
    public int setOpenMicrophoneByHost(boolean isOpen, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","setOpenMicrophoneByHost","isOpen=" + isOpen + " uid=" + uid);
        int ret = MeetingClient.getInstance().setMicrophoneOn(uid, isOpen,false);
        return ret;
    }

    @Override
    public int setOpenCameraByHost(boolean isOpen, String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","setOpenCameraByHost","isOpen=" + isOpen + " uid=" + uid);
        return MeetingClient.getInstance().setCameraOn(uid, isOpen,false);
    }

    /**
     * Only the current acting host may hand the role over (-4 otherwise). The write goes to the
     * acting-host key of meeting_info, and handleDataChange turns changes of that key into
     * EVENT_MEETING_ACTING_HOST_CHANGE.
     */
    @Override
    public int setActingHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","setActingHostByHost","uid=" + uid);
        MeetingClient client = MeetingClient.getInstance();
        if (!client.getActingHost().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        client.putGroupValue("meeting_info", "acting-host", uid);
        return 0;
    }

    /**
     * Revoking acting host is checked against the origin host, so only the original host can take
     * the role back.
     */
    @Override
    public int unActingHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","unActingHostByHost","uid=" + uid);
        MeetingClient client = MeetingClient.getInstance();
        if (!client.getOriginHost().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        client.putGroupValue("meeting_info", "un-acting-host", uid);
        return 0;
    }

    /**
     * Co-host grants and removals are allowed only for the current acting host; handleDataChange
     * reports them as the difference between the old and new co-host arrays.
     */
    @Override
    public int setCoHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","setCoHostByHost","uid=" + uid);
        MeetingClient client = MeetingClient.getInstance();
        if (!client.getActingHost().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        client.putGroupValue("meeting_info", "co-host", uid);
        return 0;
    }

    @Override
    public int unCoHostByHost(String uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","unCoHostByHost","uid=" + uid);
        MeetingClient client = MeetingClient.getInstance();
        if (!client.getActingHost().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        client.putGroupValue("meeting_info", "un-co-host", uid);
        return 0;
    }

    /**
     * Host rights mean being co-host or acting host; being the origin host alone does not count
     * once the role has been handed over.
     */
    @Override
    public boolean isHost() {
        return isCoHost() || isActingHost();
    }

    @Override
    public boolean isActingHost() {
        return AppConfig.getInstance().localUserId.equalsIgnoreCase(MeetingClient.getInstance().getActingHost());
    }

    @Override
    public boolean isCoHost() {
        return MeetingClient.getInstance().isCoHost(AppConfig.getInstance().localUserId);
    }

    @Override
    public boolean isOriginHost() {
        return AppConfig.getInstance().localUserId.equalsIgnoreCase(MeetingClient.getInstance().getOriginHost());
    }

    /**
     * Delegates to the same teardown that the terminal events use.
     */
    @Override
    public void release() {
        clearMeeting();
    }

    /**
     * Reads meeting_extattr_info directly from the websocket's group cache while holding
     * MeetingClient's lock. A missing socket, data block or key leaves the default "off", and only
     * "on" in any letter case returns true.
     */
    @Override
    public boolean getCustomValue(String key) {
        String value = "off";
        MeetingClient client = MeetingClient.getInstance();
        client.lock.lock();
        if(client.webSocket != null){
            JsonObject groupObj = client.webSocket.getGroup("meeting_extattr_info");
            if (groupObj.has("data")) {
                JsonObject data = groupObj.getAsJsonObject("data");
                JsonObject dataValue = null;
                if (data.has(key)) {
                    dataValue = data.getAsJsonObject(key);
                    value = dataValue.get("v").getAsString();
                }
            }
        }
        client.lock.unlock();
        return "on".equalsIgnoreCase(value);
    }

    /**
     * Host-only; the boolean is stored as "on"/"off", so getCustomValue can read it back.
     */
    @Override
    public int setCustomValueByHost(String key, boolean value) {
        FileLogger.getInstance().logEvent("IInMeetingService","setMeetingExtattrInfoValue","key=" + key + " value=" + value);
        MeetingClient client = MeetingClient.getInstance();
        String state = value ? "on" : "off";
        if (!client.isHost(AppConfig.getInstance().localUserId)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        client.putGroupValue("meeting_extattr_info",key,state);
        return 0;
    }

    /**
     * Stats are handed to RtcStatsDispatcher on the main handler, not handled on the callback's
     * thread.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        handler.post(new RtcStatsDispatcher(this,stats));
    }

    /**
     * The new route is stored in AppConfig.audioRoute before the audio controller computes its output
     * routing, and the result is delivered on the audio controller's own handler. Nothing is
     * dispatched if no audio controller was requested.
     */
    @Override
    public void onAudioRouteChanged(int routing) {
        AppConfig.getInstance().audioRoute = routing;
        if(audioController != null){
            FileLogger.getInstance().logEvent("IInMeetingAudioController","onAudioRouteChanged","routing=" + routing);
            int audioOutputRouting = audioController.getAudioOutputRouting();
            audioController.handler.post(new AudioRouteNotifier(audioController, audioOutputRouting));
        }


    }

    /**
     * Handles signalling commands aimed at members: microphone, camera and kick in the
     * meeting_user group, plus the meeting_info status "finished". isApply marks an answer to this
     * user's own request and toAll a command for every member; both default to false when absent.
     */
    public void handleGroupUpdate(JsonObject object){
        if (object.has("group")) {
            String group = object.get("group").getAsString();
            if (group.equalsIgnoreCase("meeting_user")) {
                String key = object.get("datakey").getAsString();
                String value = object.get("datavalue").getAsString();
                boolean isApply = false;
                if(object.has("isApply")){
                    isApply = object.get("isApply").getAsBoolean();
                }
                boolean toAll = false;
                if(object.has("toAll")){
                    toAll = object.get("toAll").getAsBoolean();
                }
                // A forced close is applied directly through openMicrophone with reason
                // host_to_all or host_to_me. A forced open is never applied: the user is only
                // asked, through EVENT_ASK_OPEN_MICROPHONE, when audio is currently off. Answers
                // to requests become EVENT_APPLY_OPEN_MICROPHONE with "on" or "off".
                if (key.equalsIgnoreCase("microphone")) {
                    if (value.equalsIgnoreCase("off")) {
                        if (!isApply) {
                            if (toAll) {
                                ((AudioControllerImpl) getInMeetingAudioController()).openMicrophone(false, false, "host_to_all");
                                postEvent("EVENT_MEETING_MUTE_ALL");
                            } else {
                                ((AudioControllerImpl) getInMeetingAudioController()).openMicrophone(false, false, "host_to_me");
                            }
                        } else {
                            postEvent("EVENT_APPLY_OPEN_MICROPHONE", "", "off", "");
                        }
                    } else {
                        if (!isApply) {
                            // Unmute-all is announced first, and the ask event follows only if the
                            // local microphone is off, so a microphone that is already open gets
                            // just the announcement.
                            if (toAll) {
                                postEvent("EVENT_MEETING_UNMUTE_ALL");
                            }
                            if (!AppConfig.getInstance().audioEnabled) {
                                postEvent("EVENT_ASK_OPEN_MICROPHONE");
                            }
                        } else {
                            postEvent("EVENT_APPLY_OPEN_MICROPHONE", "", "on", "");
                        }
                    }
                } else if (key.equalsIgnoreCase("camera")) {
                    // The camera follows the same rules as the microphone but has no to-all
                    // variant.
                    if (value.equalsIgnoreCase("off")) {

                        if (!isApply) {
                             ((VideoController) getInMeetingVideoController()).openCamera(false, false, "host_to_me");
                        }else{
                            postEvent("EVENT_APPLY_OPEN_CAMERA", "", "off", "");
                        }
                    } else {
                        if (!isApply) {
                            if (!AppConfig.getInstance().videoEnabled) {
                                postEvent("EVENT_ASK_OPEN_CAMERA");
                            }
                        } else {
                            postEvent("EVENT_APPLY_OPEN_CAMERA", "", "on", "");
                        }
                    }
                }else if(key.equalsIgnoreCase("kick")){
                    // Any kick value forces a leave, and that event runs clearMeeting after
                    // observers are notified.
                    postEvent("EVENT_FORCE_LEAVE");
                }
            }else if(group.equalsIgnoreCase("meeting_info")
                    && object.get("datakey").getAsString().equalsIgnoreCase("status")
                    && object.get("datavalue").getAsString().equalsIgnoreCase("finished")){
                // Only the meeting_info status "finished" ends the meeting here; other
                // meeting_info commands are ignored.
                postEvent("EVENT_MEETING_END");
            }
        }
    }

    /**
     * Applies one signalling data change. op "put" writes key k with value v in group g, and "del"
     * removes the key; preObject is the stored entry before the change and is used to work out
     * what changed. Each group goes to member diffs, meeting flags, host roles, request queues,
     * share, chat or the OT data controller, and any other group goes to the OT controller.
     */
    public void handleDataChange(JsonObject object,JsonObject preObject){
        String op;
        if (object.has("op")) {
            op = object.get("op").getAsString();
            if (op.equalsIgnoreCase("put")) {
                String group = object.get("g").getAsString();
                if (group.equals("meeting_user")) {
                    Gson gson = new Gson();
                    // The new member record; k is the member's user id.
                    InMeetingUserInfo userInfo = gson.fromJson(object.getAsJsonObject("v"), InMeetingUserInfo.class);
                    String uid = object.get("k").getAsString();
                    // With a previous record, each field is compared case-insensitively, and each
                    // changed field posts one event with the new value and the matching reason
                    // where one is kept. For example, camera going from "off" to "on" posts
                    // EVENT_USER_VIDEO_CHANGE with value "on" and the camera reason.
                    if(preObject != null && preObject.has("v")){
                        InMeetingUserInfo oldUser = gson.fromJson(preObject.getAsJsonObject("v"), InMeetingUserInfo.class);
                        if(!oldUser.getCamera().equalsIgnoreCase(userInfo.getCamera())){
                            postEvent("EVENT_USER_VIDEO_CHANGE",uid,userInfo.getCamera(),userInfo.getReason().getCameraReason());
                        }

                        if(!oldUser.getMicrophone().equalsIgnoreCase(userInfo.getMicrophone())){
                            postEvent("EVENT_USER_AUDIO_CHANGE",uid,userInfo.getMicrophone(),userInfo.getReason().getMicrophoneReason());
                        }

                        if(!oldUser.getRaisehand().equalsIgnoreCase(userInfo.getRaisehand())){
                            postEvent("EVENT_USER_RAISEHAND_CHANGE",uid,userInfo.getRaisehand(),"");
                        }

                        if(!oldUser.getNickname().equalsIgnoreCase(userInfo.getNickname())){
                            // For the local user, a nickname change stores the new nickname in
                            // AppConfig.nickname, and the avatar branch below stores the new avatar
                            // in AppConfig.avatar.
                            if(uid.equalsIgnoreCase(AppConfig.getInstance().localUserId)){
                                AppConfig.getInstance().nickname = userInfo.getNickname();
                            }
                            postEvent("EVENT_USER_NICKNAME_CHANGE",uid,userInfo.getNickname(),userInfo.getReason().getNicknameReason());
                        }

                        if(!oldUser.getAvatar().equalsIgnoreCase(userInfo.getAvatar())){
                            if(uid.equalsIgnoreCase(AppConfig.getInstance().localUserId)){
                                AppConfig.getInstance().avatar = userInfo.getAvatar();
                            }
                            postEvent("EVENT_USER_AVATAR_CHANGE",uid,userInfo.getAvatar(),userInfo.getReason().getAvatarReason());
                        }
                        if(!oldUser.getReserved().equalsIgnoreCase(userInfo.getReserved())){
                            postEvent("EVENT_USER_RESERVED_CHANGE",uid,userInfo.getReserved(),"");
                        }
                    }else{
                        // No previous record means the member has just appeared. Remote members
                        // trigger onUserLoadData, which the constructor's listener turns into
                        // EVENT_USER_LOAD_DATA, and every member, the local one included, is added
                        // to RemoteUserManager.
                        RemoteUserManager userManager = RemoteUserManager.getInstance();
                        if(!uid.equalsIgnoreCase(AppConfig.getInstance().localUserId) && userManager.eventListener != null){
                            userManager.eventListener.onUserLoadData(uid);
                        }
                        userManager.handleJoin(uid,true);
                    }


                }
                else if (group.equalsIgnoreCase("meeting_extattr_info")){
                    // Posts "old-new" with the attribute key as uid. A missing previous value
                    // (preObject is null after this client's own first put) counts as "off", so a
                    // first put of "on" gives "off-on".
                    String key = object.get("k").getAsString();
                    String value = object.get("v").getAsString();
                    String oldValue = "off";
                    if(preObject != null && preObject.has("v")) {
                        oldValue = preObject.get("v").getAsString();
                    }
                    postEvent("EVENT_MEETING_EXTATTR_PERMISSION_CHANGE",key,oldValue+"-"+value,"");
                } else if (group.equalsIgnoreCase("meeting_info")){
                    String key = object.get("k").getAsString();
                    // Flag values are scalars. Array or object values, such as the co-host list,
                    // leave value null and are read from the raw JSON below.
                    String value = null;
                    if(!object.get("v").isJsonArray() && !object.get("v").isJsonObject()){
                        value = object.get("v").getAsString();
                    }
                    if(key.equalsIgnoreCase("camera_allow")){
                        postEvent("EVENT_MEETING_PERMISSION_CAMERA_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("microphone_allow")){
                        postEvent("EVENT_MEETING_PERMISSION_MICROPHONE_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("raisehand_allow")){
                        postEvent("EVENT_MEETING_PERMISSION_RAISEHAND_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("changename_allow")){
                        postEvent("EVENT_MEETING_PERMISSION_CHANGENAME_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("muted_default")){
                        postEvent("EVENT_MEETING_PERMISSION_SHARE_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("locked")){
                        postEvent("EVENT_MEETING_PERMISSION_LOCK_CHANGE","",value,"");
                    }else if(key.equalsIgnoreCase("recording")){
                        // Recording state changes are handed to the recording controller as the
                        // raw change object.
                        if(recordingController != null){
                            recordingController.dispatchRecordingOp(object);
                        }

                    }
                    // This chain is separate from the flag-key chain above. An acting-host event
                    // fires only when a previous holder existed and differs from the new one, with
                    // the previous holder's id as uid.
                    if(key.equalsIgnoreCase("acting-host")){
                        JsonObject reason = object.getAsJsonObject("r");
                        if(preObject != null && preObject.has("v") && !value.equalsIgnoreCase(preObject.get("v").getAsString())){
                            postEvent("EVENT_MEETING_ACTING_HOST_CHANGE",preObject.get("v").getAsString(),value,reason.toString());
                        }
                    }else if(key.equalsIgnoreCase("co-host")){
                        JsonObject reason = object.getAsJsonObject("r");
                        // Co-hosts are a JSON array: removed ids are old minus new and added ids
                        // are new minus old. For old [a, b] and new [b, c] the code posts remove
                        // a, then add c. If several ids change in one update, only the first of
                        // each difference is reported.
                        JsonArray newIds = object.getAsJsonArray("v");
                        List<String> oldCoHosts = new ArrayList<>();
                        if(preObject != null && preObject.has("v")){
                            JsonArray oldIds = preObject.getAsJsonArray("v");
                            for (JsonElement jsonElement:oldIds) {
                                oldCoHosts.add(jsonElement.getAsString());
                            }
                        }
                        List<String> newCoHosts = new ArrayList<>();
                        for (JsonElement jsonElement:newIds) {
                            newCoHosts.add(jsonElement.getAsString());
                        }
                        List<String> removed = new ArrayList<>();
                        removed.addAll(oldCoHosts);
                        removed.removeAll(newCoHosts);
                        if(removed.size() > 0){//remove
                            postEvent("EVENT_MEETING_REMOVE_CO_HOST",removed.get(0),"",reason.toString());
                        }
                        List<String> added = new ArrayList<>();
                        added.addAll(newCoHosts);
                        added.removeAll(oldCoHosts);
                        if(added.size() > 0) {//add
                            postEvent("EVENT_MEETING_ADD_CO_HOST", added.get(0), "", reason.toString());
                        }
                    }

                }else if(group.equalsIgnoreCase("camera_request")){
                    // A put in a request queue announces the requester's id; the matching deletes
                    // are handled in the del branch.
                    postEvent("EVENT_CAMERA_REQUEST_ADD",object.get("k").getAsString());
                }else if(group.equalsIgnoreCase("microphone_request")){
                    postEvent("EVENT_MICROPHONE_REQUEST_ADD",object.get("k").getAsString());
                }else if(group.equalsIgnoreCase("meeting_share")){
                    // Share puts and deletes both go to the share controller as the raw change.
                    if(shareController != null){
                        shareController.handleShareSignal(object);
                    }
                }else if(group.equalsIgnoreCase("meeting_chat_info")){
                    if(chatController != null){
                        // Incoming chat messages are matched by localId against
                        // chatController.messages. A match is dispatched as EVENT_CHAT_UPDATE and
                        // dropped from the list; anything else is dispatched as EVENT_CHAT_ADD.
                        // The loop breaks right after the removal, so the list is not iterated
                        // again once it has been changed.
                        JsonObject infoObject = object.getAsJsonObject("v");
                        Gson gson = new Gson();
                        AMChatMessageInfo chatMessageInfo = gson.fromJson(infoObject,AMChatMessageInfo.class);
                        boolean found = false;
                        for (AMChatMessageInfo info:chatController.messages) {
                            if(info.getLocalId().equalsIgnoreCase(chatMessageInfo.getLocalId())){
                                found = true;
                                chatController.dispatchChatEvent("EVENT_CHAT_UPDATE",chatMessageInfo);
                                chatController.messages.remove(info);
                                break;
                            }
                        }
                        if(!found){
                            chatController.dispatchChatEvent("EVENT_CHAT_ADD",chatMessageInfo);
                        }
                    }
                }else{
                    // Groups not named above are forwarded to the OT data controller on its own
                    // handler.
                    if(otDataController != null){
                        FileLogger.getInstance().logEvent("IInMeetingOTDataController","sendMessage","onReceiveMessage=");
                        otDataController.handler.post(new OtDataReceiveNotifier(otDataController, object));
                    }
                }
            } else if (op.equalsIgnoreCase("del")) {
                // Deletes carry only a group and a key. Removing a remote member calls
                // onUserRemoveData, which becomes EVENT_USER_REMOVE_DATA; removal of the local
                // member is not reported.
                String group = object.get("g").getAsString();
                String key = object.get("k").getAsString();
                if (group.equalsIgnoreCase("meeting_user")) {
                    RemoteUserManager userManager = RemoteUserManager.getInstance();
                    if(!key.equalsIgnoreCase(AppConfig.getInstance().localUserId) && userManager.eventListener != null){
                        userManager.eventListener.onUserRemoveData(key);
                    }
                } else if (group.equalsIgnoreCase("meeting_info")) {
                    // Every meeting_info deletion, whatever the key, is handed to the recording
                    // controller.
                    if(recordingController != null){
                        recordingController.dispatchRecordingOp(object);
                    }
                }else if(group.equalsIgnoreCase("camera_request")){
                    postEvent("EVENT_CAMERA_REQUEST_DEL",key);
                }else if(group.equalsIgnoreCase("microphone_request")){
                    postEvent("EVENT_MICROPHONE_REQUEST_DEL",key);
                }else if(group.equalsIgnoreCase("meeting_share")){
                    if(shareController != null){
                        shareController.handleShareSignal(object);
                    }
                }
                else{
                    if(otDataController != null){
                        FileLogger.getInstance().logEvent("IInMeetingOTDataController","sendMessage","onReceiveMessage=");
                        otDataController.handler.post(new OtDataReceiveNotifier(otDataController, object));
                    }
                }
            }
        }
    }

    /**
     * Teardown used by release() and by the terminal events in postEvent. It cancels the join
     * watchdog, stops screen capture, and leaves the RTC channel and the signalling meeting. It
     * then stops receiving RTC callbacks before AppConfig is reset. Observers of this service and
     * of the requested controllers are emptied and pending chat messages dropped, while the
     * controller objects are kept.
     */
    public void clearMeeting(){
        FileLogger.getInstance().logEvent("IInMeetingService","meetingClear","");
        joinTimeoutHandler.removeMessages(0);
        ScreenShareManager.getInstance().stopScreenShare();
        AgoraApiClient.getInstance().leaveChannel();
        MeetingClient.getInstance().leaveMeeting();
        RtcEventDispatcher eventHandler = AgoraApiClient.getInstance().getEventHandler();
        // Unregistered under the dispatcher's lock, matching the registration in connect().
        eventHandler.lock.lock();
        eventHandler.listeners.remove(this);
        eventHandler.lock.unlock();
        AppConfig.getInstance().resetMeeting();
        observers.clear();
        if(shareController!=null) {
            shareController.stopShareScreen();
            shareController.observers.clear();
        }
        if(otDataController!=null) {
            otDataController.observers.clear();
        }
        if(chatController !=null) {
            chatController.messages.clear();
        }
        if(recordingController!=null) {
            recordingController.observers.clear();
        }
        if(audioController!=null) {
            audioController.observers.clear();
        }
    }

    @Override
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
        FileLogger.getInstance().logEvent("IInMeetingService","onLocalVideoStateChanged","source=" + source + " state=" + state + " error=" + error);
        // Camera states always go to the video controller first. State 1 stops there. State 2 also
        // posts a first-video event for the local user. Every state other than 1 sets
        // cameraReady.
        if (source.equals(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY)) {
            if(videoController != null){
                videoController.mainHandler.post(new VideoStateDispatcher(videoController, "onLocalVideoStateChanged", state, error, ""));
            }

            if (state == 1) {
                return;
            }
            if (state == 2) {
                postEvent("EVENT_ON_FIRST_VIDEO_DECIDE", AppConfig.getInstance().localUserId);
            }
            AppConfig.getInstance().cameraReady = true;
        }else if(source.equals(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY)){
            // A capture error stops the share and reports the engine's error code. At state 2 the
            // meeting's share slot is checked. Another user's share stops ours with code 3015. An
            // empty slot is claimed by writing a screen AMShareInfo, sized to the display, under
            // meeting_share join. A slot already holding our own share is left as it is.
            if(error != 0){
                ScreenShareManager.getInstance().stopScreenShare();
                if(shareController != null){
                    shareController.onReceiveShareScreenFailure(error);
                }
            }else if(state == 2){
                if (MeetingClient.getInstance().getShareInfo() != null) {
                    if(!MeetingClient.getInstance().getShareInfo().getUserid().equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
                        // another user is already sharing
                        ScreenShareManager.getInstance().stopScreenShare();
                        if(shareController != null){
                            shareController.onReceiveShareScreenFailure(AgoraMeetingError.AGORA_MEETING_ERROR_SCREEN_SHARING);
                        }
                    }
                }else if(shareController != null){
                    FileLogger.getInstance().logEvent("InMeetingShareController","realShareScreenContent","");
                    AMShareInfo shareInfo = new AMShareInfo();
                    DisplayMetrics metrics = DisplayUtil.getRealDisplayMetrics();
                    shareInfo.setHeight(metrics.heightPixels);
                    shareInfo.setWidth(metrics.widthPixels);
                    shareInfo.setName("");
                    shareInfo.setUserid(AppConfig.getInstance().localUserId);
                    shareInfo.setType("screen");
                    shareInfo.setWindowid("0");
                    MeetingClient client = MeetingClient.getInstance();
                    Gson gson = new Gson();
                    // The info goes through Gson twice to produce the JsonObject that
                    // putGroupData takes.
                    client.putGroupData("meeting_share", "join", gson.fromJson(gson.toJson(shareInfo), JsonObject.class));
                }
            }
        }

    }

    @Override
    public void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {
        FileLogger.getInstance().logEvent("IInMeetingService","onVideoSubscribeStateChanged","channel=" + channel + " uid=" + uid + " oldState=" + oldState + " newState=" + newState + " elapseSinceLastState=" + elapseSinceLastState);
        // Records the new subscribe state on the remote user. At state 3 the user's chosen remote
        // stream type is applied again, unless it is -1. Observers hear of the change only for RTC
        // uids that map to a meeting user id.
        RemoteUserState userState = RemoteUserManager.getInstance().getUser(uid);
        userState.videoStatus = newState;
        if(newState == 3){
            if(userState.remoteStreamType != -1){
                AgoraApiClient client = AgoraApiClient.getInstance();
                int streamUid = userState.uid;
                int streamType = userState.remoteStreamType;
                RtcEngine engine = client.rtcEngine;
                if(engine != null){
                    engine.setRemoteVideoStreamType(streamUid, streamType);
                }
            }
        }
        String id = MeetingClient.getInstance().getUserIdByAgoraId(uid);
        if(id != null){
            postEvent("EVENT_VIDEO_SUBSCRIBE_STATE_CHANGE",id,oldState+"",newState + "");
        }
    }

    @Override
    public void onLocalAudioStateChanged(int state, int error) {
        if(audioController != null){
            audioController.handler.post(new AudioStateNotifier(audioController, "onLocalAudioStateChanged", state, error, ""));
        }
    }

    @Override
    public void onFirstVideoDecoded() {
    }

    @Override
    public void onJoinChannel(String channel, int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","onJoinChannelSuccess","channel=" + channel + " uid=" + uid);
        RemoteUserManager userManager = RemoteUserManager.getInstance();
        // The RTC uid of the local join is mapped to its meeting user id, or, while that member
        // record is not there yet, the local user's id. A non-empty id goes through the subscribe
        // listener, which cancels the join watchdog and posts EVENT_MY_SELF_JOIN.
        AMMeetingUserInfo info = MeetingClient.getInstance().getUserByAgoraId(uid);
        String userid = info != null ? info.getUserid() : AppConfig.getInstance().localUserId;
        if(!TextUtils.isEmpty(userid) && userManager.eventListener != null){
            userManager.eventListener.onLocalUserJoinRtc(userid);
        }
    }

    @Override
    public void onUserOffline(int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","onUserOffline"," uid=" + uid);
        RemoteUserManager userManager = RemoteUserManager.getInstance();
        // The user state is marked as not joined in every case. The uid is then checked against
        // share streams: a sharer's stream going away is reported to the share listener under the
        // sharer's user id, and only otherwise is it treated as a member leaving the media
        // channel.
        userManager.getUser(uid).setEnabled(false);
        long agoraId = uid;
        AMMeetingUserInfo shareUser = MeetingClient.getInstance().getUserByShareId(agoraId);
        if(shareUser != null){
            if(userManager.shareListener != null){
                userManager.shareListener.onShareUserOffline(shareUser.getUserid());
            }
        }else{
            AMMeetingUserInfo info = MeetingClient.getInstance().getUserByAgoraId(agoraId);
            if(info != null && !TextUtils.isEmpty(info.getUserid()) && userManager.eventListener != null){
                userManager.eventListener.onRemoteUserLeaveRtc(info.getUserid());
            }
        }

    }

    @Override
    public void onUserJoined(int uid) {
        FileLogger.getInstance().logEvent("IInMeetingService","onUserJoined"," uid=" + uid);
        RemoteUserManager userManager = RemoteUserManager.getInstance();
        // the local screen share stream is not tracked as a remote user
        if(uid != AppConfig.getInstance().agoraShareUserId){
            RemoteUserState userState = userManager.getUser(uid);
            userState.source = new ManagerRef(userManager);
            userState.setEnabled(true);
        }
    }


    @Override
    public void onError(int err) {
        FileLogger.getInstance().logEvent("IInMeetingService","onError","err=" + err);
        // The code travels as text in value and is parsed back with parseInt in the dispatcher.
        postEvent("EVENT_ON_ERROR","",err+"","");
    }

    @Override
    public void onLastmileQuality() {

    }

    @Override
    public void onLastmileProbeResult() {

    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        // uid 0 is the local user; the qualities travel as "tx-rx" in value.
        String userId;
        if(uid == 0){
            userId = AppConfig.getInstance().localUserId;
        }else{
            userId = MeetingClient.getInstance().getUserIdByAgoraId(uid);
        }
        postEvent("EVENT_MEETING_NETWORK_QUALITY", userId, txQuality + "-" + rxQuality, "");
    }

    @Override
    public void onRemoteVideoStats() {

    }

    @Override
    public void onRemoteAudioStats() {

    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] audioVolumeInfo) {
        if(audioController !=null){
            // Builds one user-id-to-volume map per report. Uid 0 is the local user and maps to
            // localUserId. Entries with volume 0, and remote uids without a meeting user id, are
            // skipped. For [uid 0 at 30, uid 7 at 0] only localUserId → 30 is sent. The map is posted
            // even when it is empty.
            HashMap<String,Integer> volumeInfo = new HashMap<>();
            for (IRtcEngineEventHandler.AudioVolumeInfo info:audioVolumeInfo) {
                if(info.uid == 0){
                    if(info.volume > 0){
                        volumeInfo.put(AppConfig.getInstance().localUserId,info.volume);
                    }
                }else{
                    if(info.volume > 0){
                        String userId = MeetingClient.getInstance().getUserIdByAgoraId(info.uid);
                        if(!TextUtils.isEmpty(userId)){
                            volumeInfo.put(userId,info.volume);
                        }
                    }
                }
            }
            audioController.handler.post(new VolumeChangeNotifier(audioController, volumeInfo));
        }

    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int error) {
        String id = MeetingClient.getInstance().getUserIdByAgoraId(uid);
        if(id != null){
            if(videoController != null){
                // Remote states go to the video controller under the meeting user id. Remote state
                // 1 posts the first-video event, whereas the local camera uses state 2.
                videoController.mainHandler.post(new VideoStateDispatcher(videoController, "onRemoteVideoStateChanged", state, error, id));
            }

            if(state == 1){
                postEvent("EVENT_ON_FIRST_VIDEO_DECIDE", id);
            }
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason) {
        String id = MeetingClient.getInstance().getUserIdByAgoraId(uid);
        if(id != null){
            if(audioController != null){
                // Forwarded to the audio controller only for uids that map to a meeting user, and
                // only if an audio controller was requested.
                audioController.handler.post(new AudioStateNotifier(audioController, "onRemoteAudioStateChanged", state, reason, id));
            }
        }
    }
}
