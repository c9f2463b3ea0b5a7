// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler implements IAgoraEventHandler {
    public void onError(int err) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onAudioRouteChanged(int routing) {}
    public void onRtcStats(RtcStats stats) {}
    public void onLastmileQuality(int quality) {}
    public void onLastmileProbeResult(LastmileProbeResult result) {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onRemoteAudioStats(RemoteAudioStats stats) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onLocalAudioStateChanged(int state, int error) {}
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {}

    public static class RtcStats {
        public int txKBitRate;
        public int rxKBitRate;
        public int rxAudioKBitRate;
        public int rxVideoKBitRate;
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    /**
     * Empty in this stub, unlike the Agora SDK, whose RemoteVideoStats, RemoteAudioStats and
     * LastmileProbeResult carry public measurement fields; here no field can be read from them.
     */
    public static class RemoteVideoStats {
    }

    public static class RemoteAudioStats {
    }

    public static class LastmileProbeResult {
    }
}
