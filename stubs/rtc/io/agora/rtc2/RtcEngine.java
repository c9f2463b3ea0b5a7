// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

import io.agora.rtc2.proxy.LocalAccessPointConfiguration;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public abstract class RtcEngine {
    private static Impl instance;

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null) return null;
        if (instance == null) instance = new Impl();
        if (config.mEventHandler instanceof IRtcEngineEventHandler) instance.addHandler((IRtcEngineEventHandler) config.mEventHandler);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.executor.shutdown();
            instance = null;
        }
    }

    public void addHandler(IRtcEngineEventHandler handler) {
    }

    public abstract int setChannelProfile(int profile);
    public abstract int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options);
    public abstract int leaveChannel();
    public abstract int enableAudio();
    public abstract int setAudioProfile(int profile);
    public abstract int setAudioScenario(int scenario);
    public abstract int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad);
    public abstract int enableLocalAudio(boolean enabled);
    public abstract int muteLocalAudioStream(boolean muted);
    public abstract int muteRemoteAudioStream(int uid, boolean muted);
    public abstract int enableVideo();
    public abstract int setVideoEncoderConfiguration(VideoEncoderConfiguration config);
    public abstract int setupLocalVideo(VideoCanvas local);
    public abstract int setupRemoteVideo(VideoCanvas remote);
    public abstract int setLocalRenderMode(int renderMode, int mirrorMode);
    public abstract int startPreview();
    public abstract int stopPreview();
    public abstract int enableLocalVideo(boolean enabled);
    public abstract int muteRemoteVideoStream(int uid, boolean muted);
    public abstract int setBeautyEffectOptions(boolean enabled, BeautyOptions options);
    public abstract int enableVirtualBackground(boolean enabled, VirtualBackgroundSource backgroundSource, SegmentationProperty segproperty);
    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);
    public abstract int setEnableSpeakerphone(boolean enabled);
    public abstract int setRemoteSubscribeFallbackOption(int option);
    public abstract int enableDualStreamMode(boolean enabled, SimulcastStreamConfig streamConfig);
    public abstract int setRemoteVideoStreamType(int uid, int streamType);
    public abstract int setRemoteDefaultVideoStreamType(int streamType);
    public abstract int switchCamera();
    public abstract int setLogFilter(int filter);
    public abstract int setLogFileSize(long fileSizeInKBytes);
    public abstract int setParameters(String parameters);
    public abstract int startScreenCapture(ScreenCaptureParameters screenCaptureParameters);
    public abstract int stopScreenCapture();
    public abstract int updateScreenCaptureParameters(ScreenCaptureParameters screenCaptureParameters);
    public abstract int setLocalAccessPoint(LocalAccessPointConfiguration config);

    private static final class Impl extends RtcEngineEx {
        final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "rtc-engine");
            t.setDaemon(true);
            return t;
        });
        final Set<IRtcEngineEventHandler> handlers = new CopyOnWriteArraySet<>();

        private void fire(Consumer<IRtcEngineEventHandler> event) {
            if (!executor.isShutdown()) executor.execute(() -> handlers.forEach(event));
        }

        @Override public void addHandler(IRtcEngineEventHandler handler) { if (handler != null) handlers.add(handler); }

        /**
         * Reports success at once with the uid as passed and ignores the token and options. The
         * real engine connects first and, when given uid 0, reports the uid it assigns.
         */
        @Override public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
            fire(h -> h.onJoinChannelSuccess(channelId, uid, 0));
            return 0;
        }

        /**
         * Only the handler passed in hears the join, and it gets the same uid as passed, like
         * joinChannel.
         */
        @Override public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
            String channelId = connection.channelId;
            int uid = connection.localUid;
            if (eventHandler != null && !executor.isShutdown()) executor.execute(() -> eventHandler.onJoinChannelSuccess(channelId, uid, 0));
            return 0;
        }

        /**
         * Always reports the camera source with error 0, whether or not a camera or permission
         * exists. The real engine reports capture failures with an error code.
         */
        @Override public int enableLocalVideo(boolean enabled) {
            fire(h -> h.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, enabled ? 2 : 0, 0));
            return 0;
        }

        /**
         * Ignores the parameters and reports capture as started at once, whereas on the real
         * engine the user must first grant screen capture.
         */
        @Override public int startScreenCapture(ScreenCaptureParameters screenCaptureParameters) {
            fire(h -> h.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, 2, 0));
            return 0;
        }

        /**
         * The route reported here follows the flag alone. The real engine reports the route
         * actually in use, such as a headset.
         */
        @Override public int setEnableSpeakerphone(boolean enabled) {
            fire(h -> h.onAudioRouteChanged(enabled ? 3 : 1));
            return 0;
        }

        /**
         * These return 0 and do nothing. The real engine applies each setting and can return
         * negative error codes.
         */
        @Override public int setChannelProfile(int profile) { return 0; }
        @Override public int leaveChannel() { return 0; }
        @Override public int enableAudio() { return 0; }
        @Override public int setAudioProfile(int profile) { return 0; }
        @Override public int setAudioScenario(int scenario) { return 0; }
        @Override public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) { return 0; }
        @Override public int enableLocalAudio(boolean enabled) { return 0; }
        @Override public int muteLocalAudioStream(boolean muted) { return 0; }
        @Override public int muteRemoteAudioStream(int uid, boolean muted) { return 0; }
        @Override public int enableVideo() { return 0; }
        @Override public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return 0; }
        @Override public int setupLocalVideo(VideoCanvas local) { return 0; }
        @Override public int setupRemoteVideo(VideoCanvas remote) { return 0; }
        @Override public int setLocalRenderMode(int renderMode, int mirrorMode) { return 0; }
        @Override public int startPreview() { return 0; }
        @Override public int stopPreview() { return 0; }
        @Override public int muteRemoteVideoStream(int uid, boolean muted) { return 0; }
        @Override public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) { return 0; }
        @Override public int enableVirtualBackground(boolean enabled, VirtualBackgroundSource backgroundSource, SegmentationProperty segproperty) { return 0; }
        @Override public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) { return 0; }
        @Override public int setRemoteSubscribeFallbackOption(int option) { return 0; }
        @Override public int enableDualStreamMode(boolean enabled, SimulcastStreamConfig streamConfig) { return 0; }
        @Override public int setRemoteVideoStreamType(int uid, int streamType) { return 0; }
        @Override public int setRemoteDefaultVideoStreamType(int streamType) { return 0; }
        @Override public int switchCamera() { return 0; }
        @Override public int setLogFilter(int filter) { return 0; }
        @Override public int setLogFileSize(long fileSizeInKBytes) { return 0; }
        @Override public int setParameters(String parameters) { return 0; }
        @Override public int stopScreenCapture() { return 0; }
        @Override public int updateScreenCaptureParameters(ScreenCaptureParameters screenCaptureParameters) { return 0; }
        @Override public int setLocalAccessPoint(LocalAccessPointConfiguration config) { return 0; }
        @Override public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) { return 0; }
        @Override public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) { return 0; }
        @Override public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) { return 0; }
        @Override public int leaveChannelEx(RtcConnection connection) { return 0; }
        @Override public int enableDualStreamModeEx(boolean enabled, SimulcastStreamConfig streamConfig, RtcConnection connection) { return 0; }
    }
}
