/*
 * Runs on the main thread to report code 20007 when the socket connected but the meeting status
 * was already "finished"; a null callback is skipped.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;

public final class MeetingEndedRunnable implements Runnable {
    public final JoinConnectCallback connectCallback;

    public MeetingEndedRunnable(JoinConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        AgoraMeetingDefine.ActionCallback callback = connectCallback.resultHandler.callback;
        if (null != callback) callback.onReceive(20007, "会议已结束");
    }
}
