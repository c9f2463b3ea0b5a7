// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

public abstract class RtcEngineEx extends RtcEngine {
    public abstract int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection);
    public abstract int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection);
    public abstract int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection);
    public abstract int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler);
    public abstract int leaveChannelEx(RtcConnection connection);
    public abstract int enableDualStreamModeEx(boolean enabled, SimulcastStreamConfig streamConfig, RtcConnection connection);
}
