/*
 * Singleton entry point that drives the meeting library in a fixed order. First, initialize
 * validates the settings, pushes them into AppConfig, MeetingApiClient and MeetingClient, and
 * opens the web socket. Then login or loginByToken posts to the HTTP server and, on code 0, stores
 * the returned token and ids in AppConfig before sending the socket login. Socket callbacks become
 * tagged events that sendMessage relays to registered AgoraMeetingObserver instances on the main
 * thread. Most service getters work only after login; logout drops session state but keeps
 * initialization, while release tears everything down so initialize must run again.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.os.Handler;
import android.os.Looper;

import app.agora.AgoraApiClient;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.ResponseCallback;
import app.config.AppConfig;
import app.meeting.control.MeetingServiceImpl;
import app.meeting.control.MeetingApiServiceImpl;
import app.meeting.control.MeetingSettingsHelperImpl;
import app.meeting.control.RtcServiceImpl;
import app.meeting.user.RemoteUserManager;
import app.net.HttpsUtil;
import app.util.EventObserver;
import app.util.ObserverList;

import com.google.gson.JsonObject;

import io.agora.rtc2.RtcEngine;

import java.util.HashMap;

import logger.FileLogger;

public class AgoraMeetingEngine {
    private static final String TAG = "AgoraMeetingEngine";
    /**
     * Tags passed from the socket callbacks to sendMessage, which switches on them to choose the
     * observer method to call.
     */
    private static final String EVENT_RECEIVE_MESSAGE = "EVENT_RECEIVE_MESSAGE";
    private static final String EVENT_TOKEN_TIMEOUT = "EVENT_TOKEN_TIMEOUT";
    private static final String EVENT_LOGOUT = "EVENT_LOGOUT";

    /**
     * Created lazily by getInstance; because that accessor is synchronized, two threads cannot
     * create two engines.
     */
    private static AgoraMeetingEngine instance;
    /**
     * Set only after every initialize check passes, and cleared only by release; the login flag is
     * cleared by both logout and release.
     */
    private boolean initialized = false;
    private boolean login = false;

    /**
     * Emptied by both logout and release, so callers must register their observers again after a
     * new session starts.
     */
    private ObserverList mListenerList = new ObserverList();

    public static synchronized AgoraMeetingEngine getInstance() {
        if (instance == null) {
            instance = new AgoraMeetingEngine();
        }
        return instance;
    }

    public interface AgoraMeetingObserver extends EventObserver {
        void onTokenTimeout();

        void onReceiveMessage(String message);

        void onLogout();
    }

    public void addObserver(AgoraMeetingObserver observer) {
        mListenerList.addObserver(observer);
    }

    public void removeObserver(AgoraMeetingObserver observer) {
        mListenerList.removeObserver(observer);
    }

    /**
     * Bound to the main looper, so sendMessage always runs observer callbacks on the main thread,
     * whatever thread the socket event arrived on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLogin() {
        return login;
    }

    /**
     * Returns a fixed string that does not depend on getVersionInfo.
     */
    public String version() {
        return "1.0";
    }

    /**
     * Checks run in order, and the first failure reports its message and returns before any state
     * changes. For example, with webSocketUrl set but serverUrl empty, the callback gets
     * PARAM_EMPTY with "serverUrl is not set". Only after every check passes is the engine marked
     * initialized and the callback sent code 0.
     */
    public void initialize(AgoraMeetingInitParams params, AgoraMeetingDefine.ActionCallback callback) {
        if (isInitialized()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_INIT, "ALREADY_INIT");
            }
            return;
        }

        if (params.getWebSocketUrl().isEmpty()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "webSocketUrl is not set");
            }
            return;
        }
        if (params.getServerUrl().isEmpty()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "serverUrl is not set");
            }
            return;
        }
        if (params.getContext() == null) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "context is not set");
            }
            return;
        }
        // Agora access-point settings are required only in private mode; when isPrivateAgora is
        // false, agoraParams is never read.
        if (params.isPrivateAgora()) {
            if (params.getAgoraParams() == null) {
                if (callback != null) {
                    callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "Agora Param is not set");
                }
                return;
            }
            if (params.getAgoraParams().getVerifyDomainName().isEmpty()) {
                if (callback != null) {
                    callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, "Agora Param verifyDomainName is not set");
                }
                return;
            }
        }

        // Marked before the configuration steps below, so a second initialize call from then on
        // gets ALREADY_INIT.
        initialized = true;

        AppConfig.getInstance().videoParams = params.getVideoParams();

        AppConfig.getInstance().context = params.getContext();
        AppConfig.getInstance().webSocketTimeoutSeconds = params.getWebSocketTimeout();
        AppConfig.getInstance().connectTimeoutSeconds = params.getHttpConnectTimeout();
        AppConfig.getInstance().readTimeoutSeconds = params.getHttpReadTimeout();
        AppConfig.getInstance().writeTimeoutSeconds = params.getHttpWriteTimeout();

        // This base URL is what postLogin and loginByToken prefix to their endpoint paths.
        MeetingApiClient.getInstance().baseUrl = params.getServerUrl();

        MeetingClient.getInstance().connector.url = params.getWebSocketUrl();
        // Connects the web socket right away, before any login; the socket login message is sent
        // later by the login paths.
        MeetingClient.getInstance().connector.connect();

        RemoteUserManager.getInstance().needLostEvent = params.isNeedLostEvent();

        FileLogger.getInstance().logEvent(TAG, "initialize", "");

        if(params.isPrivateAgora()) {
            AgoraApiClient.getInstance().forceLocalAccess = params.isPrivateAgora();
            AgoraApiClient.getInstance().accessPointParams = params.getAgoraParams();
        }

        // Both socket callbacks queue an event and then end the session with logout(true), which
        // empties the observer list after sendMessage has read it.
        // logoutCallback queues EVENT_LOGOUT, and loginFailedCallback queues EVENT_TOKEN_TIMEOUT.
        MeetingClient.getInstance().logoutCallback = new MeetingClient.LogoutCallback() {
            @Override
            public void onCallback() {
                sendMessage(EVENT_LOGOUT, "");
                AgoraMeetingEngine.this.logout(true);
            }
        };
        MeetingClient.getInstance().loginFailedCallback = new MeetingClient.LoginFailedCallback() {
            @Override
            public void onCallback() {
                sendMessage(EVENT_TOKEN_TIMEOUT, "");
                AgoraMeetingEngine.this.logout(true);
            }
        };
        FileLogger.enabled = params.isShowLog();
        // Every incoming socket message is forwarded unchanged as EVENT_RECEIVE_MESSAGE.
        MeetingClient.getInstance().messageCallback = new MeetingClient.MessageCallback() {
            @Override
            public void onReceiveMessageCallback(String message) {
                sendMessage(EVENT_RECEIVE_MESSAGE, message);
            }
        };

        if(callback != null) {
            callback.onReceive(0, "sdk is initialize success");
        }
    }


    /**
     * The observer list is read when sendMessage is called, so the socket callbacks' logout, which
     * empties it, does not drop the event they queue. A tag other than the three constants calls no
     * observer method.
     */
    public void sendMessage(String tag, String message) {
        EventObserver[] observers = mListenerList.getObservers();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < observers.length; i++) {
                    AgoraMeetingObserver observer = (AgoraMeetingObserver) observers[i];
                    switch (tag) {
                        case EVENT_TOKEN_TIMEOUT:
                            observer.onTokenTimeout();
                            break;
                        case EVENT_RECEIVE_MESSAGE:
                            observer.onReceiveMessage(message);
                            break;
                        case EVENT_LOGOUT:
                            observer.onLogout();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Requires a prior initialize and no active session; otherwise it reports NONE_INIT or
     * ALREADY_LOGIN without making a network call. The HTTP code and message go straight to the
     * callback, and session state is written only when the code is 0.
     */
    private void doLogin(boolean isForceLogin, AgoraMeetingLoginParams params,  AgoraMeetingDefine.ActionCallback callback) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, "NONE_INIT");
            }
            return;
        }
        if (isLogin()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, "already login");
            }
            return;
        }

        postLogin(isForceLogin, params.ticket, params.userid, new ResponseCallback() {
            @Override
            public void onReceive(int code, String msg, JsonObject data) {
                // The response data must hold token, appid, agoraUserId and agoraShareUserId.
                // These replace the values in AppConfig, along with the caller's userid and
                // avatar.
                if (code == 0) {
                    AppConfig.getInstance().localUserId = params.userid;
                    AppConfig.getInstance().token = data.get("token").getAsString();
                    AppConfig.getInstance().appId = data.get("appid").getAsString();
                    AppConfig.getInstance().agoraUserId = data.get("agoraUserId").getAsInt();
                    AppConfig.getInstance().agoraShareUserId = data.get("agoraShareUserId").getAsInt();
                    AppConfig.getInstance().avatar = params.avatar;

                    // Sends the socket login only once AppConfig already holds the new token and
                    // ids.
                    MeetingClient.getInstance().sendLogin();

                    login = true;

                    // The Agora engine and its settings are prepared only after the session is
                    // marked logged in.
                    AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
                    agoraApiClient.getEngine();
                    agoraApiClient.loadSettings();
                }

                if (callback != null) {
                    callback.onReceive(code, msg);
                }
            }
        });
    }

    /**
     * The flag picks the endpoint: true posts to /user/forcelogin and false to /user/login. Both
     * send ticket, userid and plat 4 as JSON to the base URL set during initialize.
     */
    private void postLogin(boolean isForceLogin, String ticket, String userid, ResponseCallback callback) {
        String url = "/user/login";
        if (isForceLogin) {
            url = "/user/forcelogin";
        }
        MeetingApiClient meetingApiClient = MeetingApiClient.getInstance();
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        body.addProperty("userid", userid);
        body.addProperty("plat", 4);
        HttpsUtil.post(meetingApiClient.baseUrl + url, body, callback);
    }

    /**
     * Validates an existing token against /user/check/token instead of a ticket. Unlike login,
     * this call is allowed while a session is active if userid matches the stored one, ignoring
     * case, so the session can take a new token. For example, with "u1" logged in, "U1" passes the
     * check while "u2" gets ALREADY_LOGIN.
     */
    public void loginByToken(String token, String userid, String avatar, AgoraMeetingDefine.ActionCallback callback) {
        if (!isInitialized()) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, "NONE_INIT");
            }
            return;
        }
        if (isLogin() && !userid.equalsIgnoreCase(AppConfig.getInstance().localUserId)) {
            if (callback != null) {
                callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, "already login");
            }
            return;
        }

        MeetingApiClient meetingApiClient = MeetingApiClient.getInstance();
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onReceive(int code, String msg, JsonObject data) {
                if (code == 0) {
                    AppConfig.getInstance().localUserId = userid;
                    AppConfig.getInstance().token = data.get("token").getAsString();
                    AppConfig.getInstance().appId = data.get("appid").getAsString();
                    AppConfig.getInstance().agoraUserId = data.get("agoraUserId").getAsInt();
                    AppConfig.getInstance().agoraShareUserId = data.get("agoraShareUserId").getAsInt();
                    AppConfig.getInstance().avatar = avatar;

                    // On such a refresh the socket login is skipped because the socket session
                    // already exists, although AppConfig still receives the new token and ids.
                    if (!isLogin()) {
                        MeetingClient.getInstance().sendLogin();
                    }

                    login = true;

                    AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
                    agoraApiClient.getEngine();
                    agoraApiClient.loadSettings();
                }

                if (callback != null) {
                    callback.onReceive(code, msg);
                }
            }
        };
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("userid", userid);
        body.addProperty("plat", 4);
        HttpsUtil.post(meetingApiClient.baseUrl + "/user/check/token", body, responseCallback);
    }

    /**
     * Delegates to doLogin, with params.force choosing the endpoint.
     */
    public void login(AgoraMeetingLoginParams params, AgoraMeetingDefine.ActionCallback callback) {
        doLogin(params.force, params, callback);
    }

    /**
     * Ignored when no session is active; the values go into AppConfig, which both logout and
     * release reset.
     */
    public void setLocalUserInfo(String nickname, String avatar) {
        if (!isLogin()) {
            return;
        }
        AppConfig.getInstance().nickname = nickname;
        AppConfig.getInstance().avatar = avatar;
    }

    /**
     * Returns null when no session is active; otherwise it builds a new object from AppConfig on
     * every call.
     */
    public InMeetingUserInfo getLocalUserInfo() {
        if (!isLogin()) {
            return null;
        }
        InMeetingUserInfo localUserInfo = new InMeetingUserInfo();
        localUserInfo.setAvatar(AppConfig.getInstance().getAvatar());
        localUserInfo.setNickname(AppConfig.getInstance().nickname);
        return localUserInfo;
    }

    /**
     * Public logout passes false to MeetingClient.destroy, while the socket callbacks pass true.
     * The engine stays initialized in both cases, so login can follow without another initialize.
     */
    public void logout() {
        logout(false);
    }

    /**
     * Full teardown: it leaves the channel, clears the socket URL, resets the socket wrapper,
     * destroys MeetingClient and the RtcEngine, resets AppConfig and clears both flags. Afterwards
     * initialize must be called again before any login.
     */
    public void release() {
        FileLogger.getInstance().logEvent(TAG, "logout", "");

        AgoraApiClient.getInstance().leaveChannel();
        MeetingClient.getInstance().connector.url = null;
        MeetingClient.getInstance().connector.closeIfConnected();
        MeetingClient.getInstance().destroy(true);
        AppConfig.getInstance().reset();

        if (mInMeetingService != null) {
            mInMeetingService.release();
            mInMeetingService = null;
        }
        RtcEngine.destroy();
        AgoraApiClient.getInstance().rtcEngine = null;

        mListenerList.clear();
        login = false;
        initialized = false;
    }
    /**
     * Ends the session without touching the socket URL or the RtcEngine, and isReset is only
     * forwarded to MeetingClient.destroy. The in-meeting service is released and dropped, so the
     * next getInMeetingService builds a new one, while the cached MeetingService and RTCService
     * objects are kept.
     */
    private void logout(boolean isReset) {
        FileLogger.getInstance().logEvent(TAG, "logout", "");

        AgoraApiClient.getInstance().leaveChannel();
        MeetingClient.getInstance().destroy(isReset);
        AppConfig.getInstance().reset();
        if (mInMeetingService != null) {
            mInMeetingService.release();
            mInMeetingService = null;
        }

        mListenerList.clear();
        login = false;
    }

    /**
     * Services are created lazily and cached on the engine; only mInMeetingService is released and
     * cleared by logout and release.
     */
    private MeetingService mMeetingService;
    private RTCService mRtcService;
    private MeetingSettingsHelper mMeetingSettingsHelper;
    private InMeetingService mInMeetingService;

    /**
     * Unlike the other service getters, this one works before login.
     */
    public MeetingSettingsHelper getMeetingSettingsHelper() {
        if (mMeetingSettingsHelper == null) {
            mMeetingSettingsHelper = new MeetingSettingsHelperImpl();
        }
        return mMeetingSettingsHelper;
    }

    /**
     * Returns null until login succeeds. After that, the same MeetingApiServiceImpl instance is
     * returned on every call, even across a later logout and login.
     */
    public MeetingService getMeetingService() {
        if (!isLogin()) {
            return null;
        }
        if (mMeetingService == null) {
            mMeetingService = new MeetingApiServiceImpl();
        }
        return mMeetingService;
    }

    /**
     * Obtain the RTC service interface
     */
    public RTCService getRTCService() {
        // The RtcServiceImpl is created once and reused for every later session.
        if (!isLogin()) {
            return null;
        }
        if (mRtcService == null) {
            mRtcService = new RtcServiceImpl();
        }
        return mRtcService;
    }

    /**
     * Get the service interface in the meeting
     */
    public InMeetingService getInMeetingService() {
        if (!isLogin()) {
            return null;
        }
        // A new MeetingServiceImpl is created after each logout or release, because both of them
        // release this field and set it to null.
        if (mInMeetingService == null) {
            mInMeetingService = new MeetingServiceImpl();
        }

        return mInMeetingService;
    }

    public HashMap getVersionInfo() {
        // Builds a new map on every call, with the keys ver and commit holding fixed strings.
        HashMap<String, Object> ver = new HashMap<>();
        ver.put("ver", "android_sdk_ver");
        ver.put("commit", "android_sdk_commit");
        return ver;
    }
}
