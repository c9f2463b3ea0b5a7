/*
 * Delivers a successful join on the main thread with the code and message kept in JoinConnectCallback.
 * The code is always 0, because JoinConnectCallback is only created after a zero result.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;

public final class JoinSuccessRunnable implements Runnable {
    public final JoinConnectCallback connectCallback;

    public JoinSuccessRunnable(JoinConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void run() {
        AgoraMeetingDefine.ActionCallback callback = connectCallback.resultHandler.callback;
        if (null != callback) callback.onReceive(connectCallback.code, connectCallback.message);
    }
}
