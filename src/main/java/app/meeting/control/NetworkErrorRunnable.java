/*
 * Runs on the main thread to report code 404 after the socket connection for a join has failed.
 * AppConfig's meeting state is reset before this runnable is posted.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public final class NetworkErrorRunnable implements Runnable {
    public final JoinConnectCallback connectCallback;
    public NetworkErrorRunnable(JoinConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        AgoraMeetingDefine.ActionCallback callback = connectCallback.resultHandler.callback;
        if (null != callback) callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, "网络错误");
    }

}
