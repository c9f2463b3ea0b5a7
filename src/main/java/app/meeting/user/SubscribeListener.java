/*
 * Receives the member and RTC presence changes that RemoteUserManager hands on.
 */
package app.meeting.user;

public interface SubscribeListener {
    void onUserLoadData(String uid);

    void onUserRemoveData(String uid);

    void onLocalUserJoinRtc(String uid);

    void onRemoteUserLeaveRtc(String uid);
}
