/*
 * Receives the share stream changes that RemoteUserManager hands on.
 */
package app.meeting.user;

public interface RemoteVideoCallback {
    void onUsersReloaded();

    void onShareUserOffline(String userid);
}
