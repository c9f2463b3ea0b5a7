/*
 * Stops screen sharing by ending the SDK screen capture and leaving the extra channel connection
 * held in rtcConnection, using the engine from AgoraApiClient.
 */
package app.agora;

import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;

/**
 * ScreenShareManager — singleton screen sharing manager.
 */
public final class ScreenShareManager {

    public static ScreenShareManager instance;

    public static synchronized ScreenShareManager getInstance() {
        if (instance == null) {
            instance = new ScreenShareManager();
        }
        return instance;
    }

    public RtcConnection rtcConnection = new RtcConnection();
    /**
     * Lets stopScreenShare act only while a join is recorded; it is set back to false after
     * leaving.
     */
    public boolean channelJoined = false;

    public void stopScreenShare() {
        if (AgoraApiClient.getInstance().getEngine() != null && channelJoined) {
            AgoraApiClient.getInstance().getEngine().stopScreenCapture();
            ((RtcEngineEx) AgoraApiClient.getInstance().getEngine()).leaveChannelEx(rtcConnection);
            channelJoined = false;
        }
    }
}
