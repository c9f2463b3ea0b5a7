/*
 * Callback contract that RtcEventDispatcher calls, with one method per forwarded engine event.
 * Several methods take no arguments because the dispatcher drops the engine's data for those
 * events, so an implementation gets no details for them.
 */
package selmedor;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

public interface RtcEventListener {

    void onJoinChannel(String channel, int uid);

    void onFirstVideoDecoded();

    void onUserJoined(int uid);

    void onUserOffline(int uid);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    /**
     * The dispatcher calls this only with uid 0.
     */
    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onRemoteVideoStats();

    void onRemoteAudioStats();

    void onLastmileQuality();

    void onLastmileProbeResult();

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers);

    void onError(int err);

    void onAudioRouteChanged(int routing);

    /**
     * status and error here carry the engine's state and reason values from
     * onLocalVideoStateChanged.
     */
    void onLocalVideoStateChanged(Constants.VideoSourceType source, int status, int error);

    void onRemoteVideoStateChanged(int uid, int status, int reason);

    void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState);

    void onLocalAudioStateChanged(int status, int error);

    void onRemoteAudioStateChanged(int uid, int status, int reason);

}
