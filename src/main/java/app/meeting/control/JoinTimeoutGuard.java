/*
 * Waits for the socket on behalf of a deferred join. When onSocketConnected is called, it removes
 * the pending timeout message and then either runs doJoin with the saved params or reports code
 * 10. On the timeout path, the guard is afterwards cleared from MeetingClient.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;

public final class JoinTimeoutGuard {

    public final AgoraMeetingJoinMeetingParams params; // 加入会议参数
    public final AgoraMeetingDefine.ActionCallback callback;  // 加入会议回调
    public final MeetingApiServiceImpl service;

    public JoinTimeoutGuard(MeetingApiServiceImpl service, AgoraMeetingJoinMeetingParams params, AgoraMeetingDefine.ActionCallback callback) {
        this.service = service;
        this.params = params;
        this.callback = callback;

    }

    public void onSocketConnected(boolean connected) {
        // 移除超时Handler
        service.timeoutHandler.removeMessages(0);
        if (connected) {
            service.doJoin(params, callback);
        } else {
            if (null != callback) callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT, "SOCKET未连接");
        }
    }
}
