/*
 * The RemoteVideoCallback of a ShareScreenController, which it reaches through controller.
 */
package app.meeting.control;

import app.meeting.user.RemoteVideoCallback;

public class ShareScreenCallback implements RemoteVideoCallback {
    public final ShareScreenController controller;

    public ShareScreenCallback(ShareScreenController controller) {
        this.controller = controller;
    }

    @Override
    public void onUsersReloaded() {
    }

    @Override
    public void onShareUserOffline(String userid) {
    }
}
