// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

public class Constants {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int VIDEO_MIRROR_MODE_AUTO = 0;

    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY,
        VIDEO_SOURCE_SCREEN_PRIMARY
    }
}
