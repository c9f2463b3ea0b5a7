/*
 * Wraps one lazily created Agora RtcEngine for the meeting screen and holds the video-effect
 * settings that go with it. createEngine (or getEngine, which calls it with the AppConfig context)
 * builds the engine once, wires it to a shared RtcEventDispatcher and applies the audio,
 * dual-stream and channel settings. Every other method checks rtcEngine first and, while it is
 * null, does nothing or returns -1 or false. Beauty and virtual-background choices are saved in
 * SharedPreferences named per room by getClientTag; the setters write them and loadSettings reads
 * them back. setupVideo and releaseVideoView work together through the SurfaceView tag, which records
 * the uid a view is bound to.
 */
package app.agora;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitAgoraParams;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.google.gson.Gson;

import app.config.AppConfig;
import logger.FileLogger;
import selmedor.RtcEventDispatcher;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.proxy.LocalAccessPointConfiguration;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import java.io.File;

/**
 * AgoraApiClient — singleton Agora RTC engine manager for meeting sessions.
 */
public final class AgoraApiClient {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    public static AgoraApiClient instance;

    /**
     * Synchronized so that concurrent first calls still create only one client.
     */
    public static synchronized AgoraApiClient getInstance() {
        if (instance == null) {
            instance = new AgoraApiClient();
        }
        return instance;
    }

    /**
     * Null until createEngine succeeds; most methods test it before calling the SDK.
     */
    public RtcEngine rtcEngine;
    public RtcEventDispatcher eventHandler;
    /**
     * Must be set before createEngine for the force-local parameter to be applied;
     * applyLocalAccessPoint checks it again later.
     */
    public boolean forceLocalAccess = false;
    /**
     * applyLocalAccessPoint reads this whenever forceLocalAccess is true, so it must be non-null
     * then.
     */
    public AgoraMeetingInitAgoraParams accessPointParams;
    /**
     * Passed to setAudioProfile and setAudioScenario only while the engine is being built, so
     * changing them afterwards does not affect an existing engine.
     */
    public int audioProfile = 0;
    public int audioScenario = 8;
    /**
     * Built in the constructor at 640x480, 15 fps, with adaptive orientation.
     */
    public VideoEncoderConfiguration encoderConfig;
    /**
     * The current beauty state, filled by loadSettings or setBeautyEffect; the two
     * virtual-background fields below work the same way with setVirtualBackground.
     */
    public boolean beautyEnabled;
    public BeautyOptions beautyOptions;
    public boolean virtualBackgroundEnabled;
    public VirtualBackgroundSource virtualBackgroundSource;

    public AgoraApiClient() {
        encoderConfig = new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x480, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
    }

    // Maps a negative SDK result to a module-specific error code; non-negative results map to 0.
    public static int toErrorCode(int type, int code) {
        // For example, type 1 with code -7 gives 1*10000 + 1000000 + 7 = 1010007, and type 2 with
        // code -3 gives 1020003. Any code of 0 or above gives 0, so callers can treat 0 as
        // success.
        if (code < 0) {
            return (type * 10000 + 1000000) + Math.abs(code);
        }
        return 0;
    }

    /**
     * Adds the room id as a suffix, so each room keeps its own preferences file of video-effect
     * settings.
     */
    public String getClientTag() {
        return "AgoraApiClient-" + AppConfig.getInstance().localUserId;
    }

    /**
     * Only a call made while rtcEngine is null builds anything; later calls return the existing
     * engine and ignore the given context.
     */
    public RtcEngine createEngine(Context mContext) throws Exception {
        if (rtcEngine == null) {
            RtcEngineConfig config = new RtcEngineConfig();
            // AppConfig's appId is the SDK app id.
            config.mAppId = AppConfig.getInstance().appId;
            config.mContext = mContext;
            config.mEventHandler = getEventHandler();
            config.mLogConfig = new RtcEngineConfig.LogConfig();
            File externalCacheDir = mContext.getExternalCacheDir();
            // SDK logs go to an AMLogs folder under the app's external cache directory; the
            // trailing slash marks the value as a directory path.
            String folder = new File(externalCacheDir, "AMLogs").getAbsolutePath() + "/";
            config.mLogConfig.filePath = folder;
            config.mLogConfig.fileSizeInKB = 1024;
            // The noise-suppression extension is declared in the config, before RtcEngine.create
            // builds the engine.
            config.addExtension("agora_ai_noise_suppression_extension");
            rtcEngine = RtcEngine.create(config);
            rtcEngine.setLogFileSize(5120);
            rtcEngine.setLogFilter(2063);
            if (rtcEngine != null) {
                rtcEngine.setAudioProfile(audioProfile);
            }
            if (rtcEngine != null) {
                rtcEngine.setAudioScenario(audioScenario);
            }
            // Turns on dual-stream publishing with the simulcast config from the AppConfig video
            // params, and sets which of a remote user's streams is received by default.
            rtcEngine.enableDualStreamMode(true, AppConfig.getInstance().getVideoParams().getSimulcastStreamConfig());
            rtcEngine.setRemoteDefaultVideoStreamType(AppConfig.getInstance().getVideoParams().getDefaultVideoStreamType());
            // Applied only if forceLocalAccess was already true when the engine was built;
            // applyLocalAccessPoint supplies the addresses afterwards.
            if (forceLocalAccess) {
                rtcEngine.setParameters("{\"rtc.force_local\":true}");
            }
            rtcEngine.setParameters("{\"che.audio.force_bluetooth_a2dp\":true}");
            rtcEngine.setChannelProfile(1);
            // The same dispatcher from getEventHandler was given as mEventHandler above and is
            // added again here as a handler.
            rtcEngine.addHandler(getEventHandler());
        }
        return rtcEngine;
    }

    /**
     * Restores the effect settings from preferences without touching the engine. Any key that was
     * never saved falls back to the AppConfig video-params default. On/off flags are stored as
     * "on"/"off" strings and options as Gson JSON.
     */
    public void loadSettings() {
        final SharedPreferences pref = AppConfig.getInstance().context.getSharedPreferences(getClientTag(), Context.MODE_PRIVATE);
        String virtualBackgroundKey = "enableVirtualBackground";
        String virtualBackground = pref.getString(virtualBackgroundKey, (AppConfig.getInstance().getVideoParams().isDefaultEnableVirtualBackground() ? "on" : "off"));
        virtualBackgroundEnabled = virtualBackground.equalsIgnoreCase("on");
        String defaultVirtualBackgroundSourceStr = "{}";
        // When no default is configured, the fallback is "{}", so Gson builds an options object
        // with no fields set.
        if (AppConfig.getInstance().getVideoParams().getDefaultVirtualBackgroundSource() != null) {
            defaultVirtualBackgroundSourceStr = new Gson().toJson(AppConfig.getInstance().getVideoParams().getDefaultVirtualBackgroundSource());
        }
        String virtualBackgroundSourceKey = "AgoraVirtualBackgroundSource";
        String virtualBackgroundSourceStr = pref.getString(virtualBackgroundSourceKey, defaultVirtualBackgroundSourceStr);
        virtualBackgroundSource = new Gson().fromJson(virtualBackgroundSourceStr, VirtualBackgroundSource.class);
        String beautyEffectKey = "enableBeautyEffect";
        String beautyEffect = pref.getString(beautyEffectKey, (AppConfig.getInstance().getVideoParams().isDefaultEnableBeautyEffect() ? "on" : "off"));
        beautyEnabled = beautyEffect.equalsIgnoreCase("on");
        String defaultBeautyOptionsStr = "{}";
        if (AppConfig.getInstance().getVideoParams().getDefaultBeautyOptions() != null) {
            defaultBeautyOptionsStr = new Gson().toJson(AppConfig.getInstance().getVideoParams().getDefaultBeautyOptions());
        }
        String beautyOptionsKey = "beautyOptions";
        String beautyOptionsStr = pref.getString(beautyOptionsKey, defaultBeautyOptionsStr);
        beautyOptions = new Gson().fromJson(beautyOptionsStr, BeautyOptions.class);
    }

    /**
     * Creates the engine lazily with the AppConfig context. A failure is printed and swallowed, so
     * callers must still handle a null return.
     */
    public RtcEngine getEngine() {
        if (rtcEngine == null) {
            try {
                createEngine(AppConfig.getInstance().context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rtcEngine;
    }

    /**
     * Saves the choice first, so loadSettings sees it even when no engine exists yet, then applies
     * it to the engine. Returns 0 on success, a 101xxxx code from toErrorCode on an SDK error, or
     * -1 when there is no engine.
     */
    public int setBeautyEffect(boolean beautyEnabled, BeautyOptions beautyOptions) {
        final SharedPreferences pref = AppConfig.getInstance().context.getSharedPreferences(getClientTag(), Context.MODE_PRIVATE);
        String beautyEffectKey = "enableBeautyEffect";
        // apply() writes asynchronously, and the two keys are saved in separate edits.
        pref.edit().putString(beautyEffectKey, (beautyEnabled ? "on" : "off")).apply();
        String beautyOptionsKey = "beautyOptions";
        String beautyOptionsStr = new Gson().toJson(beautyOptions);
        pref.edit().putString(beautyOptionsKey, beautyOptionsStr).apply();
        this.beautyEnabled = beautyEnabled;
        this.beautyOptions = beautyOptions;
        if (rtcEngine != null) {
            int ret = rtcEngine.setBeautyEffectOptions(beautyEnabled, beautyOptions);
            return toErrorCode(1, ret);
        }
        return -1;
    }

    /**
     * Follows the same flow as setBeautyEffect, with type 2 error codes (102xxxx) and a default
     * SegmentationProperty on each call.
     */
    public int setVirtualBackground(boolean virtualBackgroundEnabled, VirtualBackgroundSource virtualBackgroundSource) {
        final SharedPreferences pref = AppConfig.getInstance().context.getSharedPreferences(getClientTag(), Context.MODE_PRIVATE);
        String virtualBackgroundKey = "enableVirtualBackground";
        pref.edit().putString(virtualBackgroundKey, (virtualBackgroundEnabled ? "on" : "off")).apply();
        String virtualBackgroundSourceKey = "AgoraVirtualBackgroundSource";
        String sourceStr = new Gson().toJson(virtualBackgroundSource);
        pref.edit().putString(virtualBackgroundSourceKey, sourceStr).apply();
        this.virtualBackgroundEnabled = virtualBackgroundEnabled;
        this.virtualBackgroundSource = virtualBackgroundSource;
        if (rtcEngine != null) {
            int ret = rtcEngine.enableVirtualBackground(virtualBackgroundEnabled, virtualBackgroundSource, new SegmentationProperty());
            return toErrorCode(2, ret);
        }
        return -1;
    }

    /**
     * Created once and reused, so createEngine and every later caller get the same dispatcher.
     */
    public RtcEventDispatcher getEventHandler() {
        if (eventHandler == null) {
            eventHandler = new RtcEventDispatcher();
        }
        return eventHandler;
    }

    /**
     * Returns the SDK result, or -1 with no engine. On a result of 0 it flips the shared
     * AppConfig.frontCamera flag, keeping that flag in step with each successful switch.
     */
    public int switchCamera() {
        if (rtcEngine != null) {
            int result = rtcEngine.switchCamera();
            if (result == 0) {
                AppConfig.getInstance().frontCamera = !AppConfig.getInstance().frontCamera;
            }
            return result;
        }
        return -1;
    }

    /**
     * Passing true unmutes the local stream and false mutes it, hence the negation below. The
     * first call made while AppConfig.localAudioEnabled is false sets that flag and enables local audio
     * capture, so later calls only change the mute state.
     */
    public int muteLocalAudio(boolean enabled) {
        if (rtcEngine == null) return -1;
        if (!AppConfig.getInstance().localAudioEnabled) {
            AppConfig.getInstance().localAudioEnabled = true;
            rtcEngine.enableLocalAudio(true);
        }
        return rtcEngine.muteLocalAudioStream(!enabled);
    }

    /**
     * Does nothing unless forceLocalAccess is set and the engine exists. Null or empty IP and
     * domain lists are left out of the configuration. The final configuration is logged as JSON.
     */
    public void applyLocalAccessPoint() {
        if (forceLocalAccess && rtcEngine != null) {
            LocalAccessPointConfiguration localAccessPointConfig = new LocalAccessPointConfiguration();
            if (accessPointParams.getIpList() != null && accessPointParams.getIpList().size() > 0) {
                localAccessPointConfig.ipList = accessPointParams.getIpList();
            }
            if (accessPointParams.getDomainList() != null && accessPointParams.getDomainList().size() > 0) {
                localAccessPointConfig.domainList = accessPointParams.getDomainList();
            }
            localAccessPointConfig.mode = accessPointParams.getMode();
            localAccessPointConfig.verifyDomainName = accessPointParams.getVerifyDomainName();
            rtcEngine.setLocalAccessPoint(localAccessPointConfig);
            Gson gson = new Gson();
            FileLogger.getInstance().logEvent("AgoraApiClient", "setLocalAccessPoint", gson.toJson(localAccessPointConfig));
        }
    }

    /**
     * Binds a SurfaceView to a user's video. The local user, whose id equals AppConfig localUserId,
     * gets uid 0; a remote user gets their Agora uid, or their share uid when isSharing is true.
     * renderMode is passed as the canvas's render-mode argument. Returns false with no engine, for a
     * view that is already bound, or on any exception.
     */
    public boolean setupVideo(String userid, SurfaceView view, boolean isSharing, int renderMode, int mirrorMode) {
        if (rtcEngine == null) return false;
        // A non-null tag means the view is still bound and has not yet been released by
        // releaseVideoView, so the call is refused and logged.
        if (view.getTag() != null) {
            FileLogger.getInstance().logEvent("AgoraApiClient", "prepareRtcVideo error", view.getTag() + "");
            return false;
        }
        Exception error;
        if (userid.equals(AppConfig.getInstance().localUserId)) {
            try {
                // The tag records the bound uid (0 for local), and releaseVideoView reads it back.
                view.setTag(0);
                VideoCanvas local = new VideoCanvas(view, renderMode, 0);
                local.setupMode = 1;
                local.mirrorMode = mirrorMode;
                FileLogger.getInstance().logEvent("AgoraApiClient", "setupLocalVideo", "");
                rtcEngine.setupLocalVideo(local);
                return true;
            } catch (Exception e) {
                error = e;
            }
        } else {
            try {
                // The meeting user id is resolved through MeetingClient to the Agora ids that
                // become the canvas uid.
                InMeetingUserInfo connUser = MeetingClient.getInstance().getUserById(userid);
                if (isSharing) {
                    view.setTag(connUser.getAgoraShareUserId());
                    VideoCanvas remote = new VideoCanvas(view, renderMode, connUser.getAgoraShareUserId());
                    remote.setupMode = 1;
                    remote.mirrorMode = mirrorMode;
                    rtcEngine.setupRemoteVideo(remote);
                } else {
                    view.setTag(connUser.getAgoraUserId());
                    VideoCanvas remote = new VideoCanvas(view, renderMode, connUser.getAgoraUserId());
                    remote.setupMode = 1;
                    remote.mirrorMode = mirrorMode;
                    rtcEngine.setupRemoteVideo(remote);
                }
                return true;
            } catch (Exception e) {
                error = e;
            }
        }
        // Reached only after a caught exception; the message is logged and false is returned.
        FileLogger.getInstance().logException(error.getMessage(), "AgoraApiClient");
        return false;
    }

    /**
     * Releases a view bound by setupVideo. It reads the uid from the view's tag and sends a canvas
     * with setupMode 2 for that uid through the local or remote setup call. It then clears the tag
     * so setupVideo can bind the view again. Views with no tag are ignored, and the tag must hold
     * an Integer for the cast to work.
     */
    public void releaseVideoView(SurfaceView view, String userid) {
        if (view != null && view.getTag() != null) {
            int uid = (int) view.getTag();
            VideoCanvas videoCanvas = new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid);
            videoCanvas.setupMode = 2;
            boolean isLocal = userid.equals(AppConfig.getInstance().localUserId);
            if (rtcEngine != null) {
                if (isLocal) {
                    rtcEngine.setupLocalVideo(videoCanvas);
                } else {
                    rtcEngine.setupRemoteVideo(videoCanvas);
                }
                // The tag is cleared only when the engine exists; otherwise the view stays marked
                // as bound.
                view.setTag(null);
            }
        }
    }

    /**
     * The order is: stop the local preview, detach the local canvas by passing null, then leave
     * the channel.
     */
    public void leaveChannel() {
        if (rtcEngine != null) {
            rtcEngine.stopPreview();
            rtcEngine.setupLocalVideo(null);
            rtcEngine.leaveChannel();
        }
    }

    /**
     * Maps levels 0 to 3 to fixed sets of SDK audio parameters; any other level, or a null engine,
     * changes nothing.
     */
    public void applyNoiseSuppression(int level) {
        if (rtcEngine != null) {
            switch (level) {
                // Level 0 only disables noise suppression and leaves the other parameters as they
                // were.
                case 0:
                    rtcEngine.setParameters("{\"che.audio.ans.enable\":false}");
                    break;
                // Levels 1 and 2 use the same thresholds and differ only in ains_mode, 0 versus 2.
                case 1:
                    rtcEngine.setParameters("{\"che.audio.ans.enable\":true}");
                    rtcEngine.setParameters("{\"che.audio.ains_mode\":0}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerBound\":80}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerMask\":50}");
                    rtcEngine.setParameters("{\"che.audio.nsng.statisticalbound\":5}");
                    rtcEngine.setParameters("{\"che.audio.nsng.finallowermask\":30}");
                    rtcEngine.setParameters("{\"che.audio.nsng.enhfactorstastical\":200}");
                    break;
                case 2:
                    rtcEngine.setParameters("{\"che.audio.ans.enable\":true}");
                    rtcEngine.setParameters("{\"che.audio.ains_mode\":2}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerBound\":80}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerMask\":50}");
                    rtcEngine.setParameters("{\"che.audio.nsng.statisticalbound\":5}");
                    rtcEngine.setParameters("{\"che.audio.nsng.finallowermask\":30}");
                    rtcEngine.setParameters("{\"che.audio.nsng.enhfactorstastical\":200}");
                    break;
                // Level 3 keeps ains_mode 2 but lowers the bound and mask thresholds and sets
                // statisticalbound to 0.
                case 3:
                    rtcEngine.setParameters("{\"che.audio.ans.enable\":true}");
                    rtcEngine.setParameters("{\"che.audio.ains_mode\":2}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerBound\":10}");
                    rtcEngine.setParameters("{\"che.audio.nsng.lowerMask\":10}");
                    rtcEngine.setParameters("{\"che.audio.nsng.statisticalbound\":0}");
                    rtcEngine.setParameters("{\"che.audio.nsng.finallowermask\":8}");
                    rtcEngine.setParameters("{\"che.audio.nsng.enhfactorstastical\":200}");
                    break;
                default:
                    break;
            }
        }
    }
}
