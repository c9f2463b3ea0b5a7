/*
 * Implements the in-meeting video controls on top of the RTC engine held by AgoraApiClient and the
 * flags in AppConfig. openCamera checks meeting and OS camera permission, toggles local video on
 * the engine and, on success, records the new state in AppConfig and reports it to MeetingClient.
 * The other methods map meeting user ids to RTC uids for mute and stream-type requests, apply
 * encoder settings, and bind views. VideoStateDispatcher reads the observers registered here.
 */
package app.meeting.control;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingVideoController;

import app.agora.AgoraApiClient;
import app.agora.MeetingClient;
import app.config.AppConfig;
import app.meeting.user.RemoteUserManager;
import app.meeting.user.RemoteUserState;
import app.util.ObserverList;
import app.util.PermissionChecker;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import logger.FileLogger;

public final class VideoController implements InMeetingVideoController {
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public ObserverList observers = new ObserverList();

    public VideoController() {
    }

    @Override
    public void addObserver(InMeetingVideoControllerObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(InMeetingVideoControllerObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public boolean isOpenCamera() {
        return AppConfig.getInstance().videoEnabled;
    }

    /**
     * Returns 0 at once when the requested state equals the current one, and -11 when
     * cameraReady is false. Opening also needs host status or isAllowCamera, otherwise -3, and
     * then the OS camera permission, otherwise -7; closing skips both checks. For example,
     * open=true, byHost=false, not host and camera not allowed gives -3 before the OS permission
     * is checked.
     */
    @Override
    public int openCamera(boolean open, boolean byHost, String reason) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "openCamera", "open=" + open + " fromHost=" + byHost + " reason=" + reason);
        // the state is equal, return hander
        if (open == AppConfig.getInstance().videoEnabled) {
            return 0;
        }
        if (!AppConfig.getInstance().cameraReady) {
            // forbidden close and open
            return AgoraMeetingError.AGORA_MEETING_ERROR_CAMERA_STARTING;
        }
        int errorCode = 0;
        if (open) {
            // request open, check permission
            boolean isHost = byHost || MeetingClient.getInstance().isHost(AppConfig.getInstance().localUserId);
            if (!isHost) {
                //check allow camera
                boolean allowCamera = AgoraMeetingEngine.getInstance().getInMeetingService().isAllowCamera();
                if (!allowCamera) {
                    //don't have permission.
                    return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
                }
            }
            // Only -7 aborts here. Any other value from the permission check is overwritten by the
            // engine result below.
            errorCode = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA);
            if (errorCode == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
                return errorCode;
            }
        }
        AppConfig.getInstance().cameraReady = false;
        RtcEngine rtcEngine = AgoraApiClient.getInstance().rtcEngine;
        if (rtcEngine == null) {
            errorCode = -1;
        } else {
            errorCode = AgoraApiClient.toErrorCode(0, rtcEngine.enableLocalVideo(open));
        }
        // The flag and MeetingClient are updated only when the engine accepted the change. A
        // missing engine (-1) leaves both untouched.
        if (errorCode == 0) {
            AppConfig.getInstance().videoEnabled = open;
            MeetingClient.getInstance().setCameraState(open, reason);
        }
        return errorCode;
    }

    @Override
    public int switchCamera() {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "switchCamera", "");

        // Unlike openCamera, this check applies to hosts too, since no host exemption is made
        // here.
        boolean allowCamera = AgoraMeetingEngine.getInstance().getInMeetingService().isAllowCamera();
        if (!allowCamera) {
            //don't have permission.
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }
        int errorCode = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA);
        if (errorCode == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return errorCode;
        }
        return AgoraApiClient.getInstance().switchCamera();
    }

    @Override
    public int switchOpenCamera() {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "switchOpenCamera", "");
        // Toggles with byHost false and reason "myself", so the same permission rules as a
        // non-host request apply.
        return openCamera(!isOpenCamera(), false, "myself");
    }

    @Override
    public void muteRemoteVideoStream(String id, boolean mute) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "muteRemoteVideoStream", "userId=" + id + " mute=" + mute);
        // videoMuteRequest stores the wanted state as 1 (mute) or 0. The engine is called only
        // when that wish changes and the remote user is enabled. For example, mute=true while the
        // request is 0 sets it to 1, and mutes on the engine only if enabled. An unknown meeting
        // id does nothing.
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserById(id);
        if (userInfo != null) {
            int rtcUid = userInfo.getAgoraUserId();
            RemoteUserState rtcInfo = RemoteUserManager.getInstance().getUser(rtcUid);
            // change mute when has changed setting
            if (!(mute && rtcInfo.videoMuteRequest == 1)
                    && !( !mute && rtcInfo.videoMuteRequest == 0) ) {
                rtcInfo.videoMuteRequest = mute?1:0;
                if (rtcInfo.enabled) {
                    RtcEngine rtcEngine = AgoraApiClient.getInstance().rtcEngine;
                    if (rtcEngine != null) {
                        AgoraApiClient.toErrorCode(0, rtcEngine.muteRemoteVideoStream(rtcUid, mute));
                    }
                }
            }
        }
    }

    @Override
    public void setRemoteVideoStreamType(String id, int type) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "setRemoteVideoStreamType", "userId=" + id + " streamType=" + type);
        InMeetingUserInfo userInfo = MeetingClient.getInstance().getUserById(id);
        if (userInfo != null) {
            // The stream type is stored through RemoteUserManager, keyed by the user's RTC uid
            // rather than the meeting id.
            RemoteUserManager.getInstance().setRemoteStreamType(userInfo.getAgoraUserId(), type);
        }
    }

    @Override
    public void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions videoDimension, VideoEncoderConfiguration.FRAME_RATE frameRate) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "setVideoEncoderConfiguration", "videoDimension=" + videoDimension.toString() + " frameRate=" + frameRate);
        AgoraApiClient apiClient = AgoraApiClient.getInstance();
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(videoDimension, frameRate, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        // The configuration is stored on AgoraApiClient even when no engine exists yet. It is
        // applied to the engine immediately only when one is present.
        apiClient.encoderConfig = configuration;
        RtcEngine rtcEngine = apiClient.rtcEngine;
        if (rtcEngine != null) {
            rtcEngine.setVideoEncoderConfiguration(configuration);
        }
    }

    @Override
    public boolean isFrontCamera() {
        return AppConfig.getInstance().frontCamera;
    }

    @Override
    public boolean prepareRtcVideo(SurfaceView sv, String id) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "prepareRtcVideo", "uid=" + id);
        // Uses the same fixed mode and mirror values as the one-view share overload, but passes
        // false where the share path passes true.
        return AgoraApiClient.getInstance().setupVideo(id, sv, false, Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    @Override
    public boolean prepareRtcVideo(SurfaceView sv, String id, int mode, int mirror) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "prepareRtcVideo", "uid=" + id);
        return AgoraApiClient.getInstance().setupVideo(id, sv, false, mode, mirror);
    }

    @Override
    public void removeRtcVideo(SurfaceView sv, String id) {
        FileLogger.getInstance().logEvent("IInMeetingVideoController", "removeRtcVideo", "uid=" + id);
        AgoraApiClient.getInstance().releaseVideoView(sv, id);
    }
}
