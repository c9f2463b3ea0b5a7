// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean publishScreenCaptureVideo;
    public Boolean publishScreenCaptureAudio;
    public Integer clientRoleType;
    public Integer channelProfile;
}
