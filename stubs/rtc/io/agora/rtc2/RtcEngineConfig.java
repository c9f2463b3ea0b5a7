// Stand-in for the Agora RTC engine (the real SDK is an AAR of Android-native libraries that cannot load on this JVM); only the members the library calls.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IAgoraEventHandler mEventHandler;
    public LogConfig mLogConfig;

    public void addExtension(String providerName) {
    }

    public static class LogConfig {
        public String filePath;
        public int fileSizeInKB;
    }
}
