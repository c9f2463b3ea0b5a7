/*
 * Adapts the meeting library's RTC service interface onto the shared AgoraApiClient singleton and
 * AppConfig state, covering local camera preview, binding and unbinding the local video view,
 * render mode, camera switching, virtual background, beauty effects and an audio debug dump. The
 * class keeps no fields, so every setting it reads or changes lives on the client, and all
 * instances see the same values. Each method reads the engine from the client at call time, and a
 * null engine turns the engine calls into no-ops or makes them return -1 or false. Only
 * startPreview and setAudioApmDump create the engine when it is missing. A non-empty meetingId and
 * the videoEnabled flag decide whether starting and stopping the preview touches the engine.
 */
package app.meeting.control;

import android.content.Context;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.RTCService;

import app.agora.AgoraApiClient;
import app.config.AppConfig;
import app.util.PermissionChecker;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VirtualBackgroundSource;
import logger.FileLogger;

public final class RtcServiceImpl implements RTCService {

    @Override
    public final RtcEngine getRtcEngine() {
        return AgoraApiClient.getInstance().getEngine();
    }

    @Override
    public final int startPreview() {
        FileLogger.getInstance().logEvent("IRTCService", "startPreview", "");
        int err = PermissionChecker.checkPermission(AppConfig.getInstance().context, android.Manifest.permission.CAMERA);
        // Only a -7 result from the camera check stops the call, and it is returned unchanged; any
        // other result falls through.
        if (err == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return err;
        }
        // In a meeting with video already on, this returns 0 without touching the engine. The
        // preview starts in every other case, for example when meetingId is empty or video is off.
        if (AppConfig.getInstance().meetingId != null && AppConfig.getInstance().meetingId.length() > 0
                && AppConfig.getInstance().videoEnabled) {
            return 0;
        }
        AgoraApiClient client = AgoraApiClient.getInstance();
        Context context = AppConfig.getInstance().context;
        if (client.rtcEngine == null) {
            // An init failure is printed and returned as -1, the code for a missing engine.
            try {
                client.createEngine(context);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        RtcEngine rtcEngine = client.rtcEngine;
        if (rtcEngine != null) {
            rtcEngine.startPreview();
        }
        // The stored beauty and background settings are reapplied on every start. The background
        // source is fetched through the library's registered RTC service rather than read from the
        // client directly.
        AgoraApiClient.getInstance().setBeautyEffect(AgoraApiClient.getInstance().beautyEnabled, AgoraApiClient.getInstance().beautyOptions);
        AgoraApiClient.getInstance().setVirtualBackground(AgoraApiClient.getInstance().virtualBackgroundEnabled,
                AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
        return 0;
    }

    @Override
    public final boolean prepareRtcVideo(SurfaceView surfaceView) {
        FileLogger.getInstance().logEvent("IRTCService", "bindPreview", "");
        // Defaults to hidden render mode and automatic mirroring.
        return prepareRtcVideo(surfaceView, Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    @Override
    public final boolean prepareRtcVideo(SurfaceView surfaceView, int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("IRTCService", "bindPreview",
                "renderMode=" + renderMode
                        + " mirrorMode=" + mirrorMode);
        AgoraApiClient client = AgoraApiClient.getInstance();
        if (surfaceView != null) {
            // Uid 0 marks the local user's view.
            VideoCanvas canvas = new VideoCanvas(surfaceView, renderMode, 0);
            // setup mode 1 adds the view
            canvas.setupMode = 1;
            canvas.mirrorMode = mirrorMode;
            RtcEngine rtcEngine = client.rtcEngine;
            if (rtcEngine != null) {
                rtcEngine.setupLocalVideo(canvas);
                // True only when a view was given and an engine exists; the engine's own return
                // value is ignored.
                return true;
            }
        }
        return false;
    }

    @Override
    public final int setLocalRenderMode(int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("IRTCService", "setLocalRenderMode",
                "renderMode=" + renderMode
                        + " mirrorMode=" + mirrorMode);
        AgoraApiClient client = AgoraApiClient.getInstance();
        // Stays -1 when there is no engine; otherwise the engine's result passes through
        // toErrorCode with 0.
        int result = -1;
        RtcEngine rtcEngine = client.rtcEngine;
        if (rtcEngine != null) {
            result = AgoraApiClient.toErrorCode(0, rtcEngine.setLocalRenderMode(renderMode, mirrorMode));
        }
        return result;
    }


    @Override
    public final void removeRtcVideo(SurfaceView surfaceView) {
        FileLogger.getInstance().logEvent("IRTCService", "removePreview", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        // Render mode 1 here only fills the canvas, since removing the view does not render
        // anything.
        VideoCanvas canvas = new VideoCanvas(surfaceView, Constants.RENDER_MODE_HIDDEN, 0);
        // setup mode 2 removes the view
        canvas.setupMode = 2;
        RtcEngine rtcEngine = client.rtcEngine;
        if (rtcEngine != null) {
            rtcEngine.setupLocalVideo(canvas);
        }
    }

    @Override
    public final void stopPreview() {
        FileLogger.getInstance().logEvent("IRTCService", "stopPreview", "");
        // Inside a meeting, the preview stops only when video is off, and the channel is kept.
        // Outside a meeting, the preview stops and the channel is left.
        if (AppConfig.getInstance().meetingId != null && AppConfig.getInstance().meetingId.length() > 0) {
            if (!AppConfig.getInstance().videoEnabled) {
                RtcEngine rtcEngine = AgoraApiClient.getInstance().rtcEngine;
                if (rtcEngine != null) {
                    rtcEngine.stopPreview();
                }
            }
        } else {
            RtcEngine rtcEngine = AgoraApiClient.getInstance().rtcEngine;
            if (rtcEngine != null) {
                rtcEngine.stopPreview();
            }
            // Runs even when the engine is null.
            AgoraApiClient.getInstance().leaveChannel();
        }

    }


    @Override
    public final int switchCamera() {
        FileLogger.getInstance().logEvent("IRTCService", "switchCamera", "");
        int err = PermissionChecker.checkPermission(AppConfig.getInstance().context, android.Manifest.permission.CAMERA);
        if (err == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return err;
        }
        return AgoraApiClient.getInstance().switchCamera();
    }

    @Override
    public final void enableVirtualBackground(boolean enabled) {
        FileLogger.getInstance().logEvent("IRTCService", "enableVirtualBackground",
                "enable=" + enabled);
        // Only the flag changes; the client's currently stored source is reused.
        AgoraApiClient.getInstance().setVirtualBackground(enabled, AgoraApiClient.getInstance().virtualBackgroundSource);
    }

    @Override
    public final boolean enableVirtualBackground() {
        return AgoraApiClient.getInstance().virtualBackgroundEnabled;
    }

    @Override
    public final void enableVirtualBackground(boolean enabled, VirtualBackgroundSource backgroundSource) {
        AgoraApiClient.getInstance().setVirtualBackground(enabled, backgroundSource);
    }

    @Override
    public final VirtualBackgroundSource getVirtualBackgroundSource() {
        return AgoraApiClient.getInstance().virtualBackgroundSource;
    }

    @Override
    public final void enableBeautyEffect(boolean enabled) {
        // Toggles beauty while keeping the stored options.
        AgoraApiClient.getInstance().setBeautyEffect(enabled, AgoraApiClient.getInstance().beautyOptions);
    }

    @Override
    public final boolean enableBeautyEffect() {
        return AgoraApiClient.getInstance().beautyEnabled;
    }

    @Override
    public final void setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        AgoraApiClient.getInstance().setBeautyEffect(enabled, options);
    }

    @Override
    public final BeautyOptions getBeautyEffectOptions() {
        return AgoraApiClient.getInstance().beautyOptions;
    }

    @Override
    public final int setAudioApmDump(boolean enabled) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        // Uses the same lazy init as startPreview, so this can be the first call that creates the
        // engine.
        if (client.rtcEngine == null) {
            try {
                client.createEngine(AppConfig.getInstance().context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RtcEngine rtcEngine = client.rtcEngine;
        if (rtcEngine != null) {
            // Both parameters receive the same flag; enabled=true sends {"rtc.debug.enable":true}
            // and then {"che.audio.apm_dump":true}. Returns 0 without checking either result.
            rtcEngine.setParameters("{\"rtc.debug.enable\":" + (enabled ? "true" : "false") + "}");
            client.rtcEngine.setParameters("{\"che.audio.apm_dump\":" + (enabled ? "true" : "false") + "}");
            return 0;
        } else {
            return -1;
        }
    }
}
