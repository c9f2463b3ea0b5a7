/*
 * Delivers a successful join on the main thread with the code and message kept in JoinLoginCheck.
 * The code is always 0, because JoinLoginCheck is only created after a zero result.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;

public final class JoinSuccessRunnable implements Runnable {
    public final JoinLoginCheck loginCheck;

    public JoinSuccessRunnable(JoinLoginCheck loginCheck) {
        this.loginCheck = loginCheck;
    }

    @Override
    public void run() {
        AgoraMeetingDefine.ActionCallback callback = loginCheck.resultHandler.callback;
        if (null != callback) callback.onReceive(loginCheck.code, loginCheck.message);
    }
}
