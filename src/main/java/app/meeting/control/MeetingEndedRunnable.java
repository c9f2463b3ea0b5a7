/*
 * Runs on the main thread to report code 20007 when the socket connected but the meeting status
 * was already "finished"; a null callback is skipped.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public final class MeetingEndedRunnable implements Runnable {
    public final JoinConnectCallback connectCallback;

    public MeetingEndedRunnable(JoinConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        AgoraMeetingDefine.ActionCallback callback = connectCallback.resultHandler.callback;
        if (null != callback) callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_MEETING_FINISHED, "会议已结束");
    }
}
