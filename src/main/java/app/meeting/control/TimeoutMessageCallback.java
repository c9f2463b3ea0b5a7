/*
 * Handles the join timeout message. If a JoinTimeoutGuard is still waiting, it is told the socket
 * did not connect, which reports code 10, and it is then cleared. Returning false lets Handler's
 * own handleMessage run as well.
 */
package app.meeting.control;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import app.agora.MeetingClient;

public final class TimeoutMessageCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        MeetingClient client = MeetingClient.getInstance();
        // socket连接超时，移除回调
        JoinTimeoutGuard joinTimeoutGuard = client.joinTimeoutGuard;
        if (null != joinTimeoutGuard) {
            joinTimeoutGuard.onSocketConnected(false);
            // 移除回调
            client.joinTimeoutGuard = null;
        }
        return false;
    }
}
