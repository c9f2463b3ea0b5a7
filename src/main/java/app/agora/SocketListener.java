/*
 * Receives OkHttp's callbacks for the manager's socket and turns them into state changes on
 * WebSocketManager and Heartbeat. Text frames are handed to the manager's single-thread executor
 * as MessageTask runs, so parsing happens off the socket thread and frames are handled in order. A
 * close leads to disconnect and then connect, which reconnects automatically, while a failure only
 * disconnects. On open the listener logs in when a user id is known and reports the reconnect to
 * the meeting service. It rejoins the saved room unless the heartbeat's lostTimeoutReported flag is
 * set, and finally sends the queued messages.
 */
package app.agora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;

import app.config.AppConfig;
import app.meeting.control.JoinTimeoutGuard;
import app.meeting.control.MeetingServiceImpl;
import app.meeting.control.UserInfoResponseHandler;
import logger.FileLogger;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class SocketListener extends WebSocketListener {

    public final WebSocketManager manager;

    public SocketListener(WebSocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
        super.onClosed(webSocket, code, reason);
        FileLogger.getInstance().logEvent("WebSocketManager","onClosed","");
        manager.connected = false;
        // disconnect must clear the socket before connect runs, because connect does nothing while
        // a socket is still set.
        manager.reconnecting = false;
        manager.disconnect();
        manager.connect();
    }

    @Override
    public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
        super.onClosing(webSocket, code, reason);
        // The socket field stays set, so from here on send queues messages instead of writing
        // them, until the disconnect in onClosed clears the queue. Answering the peer's close is
        // what makes onClosed run.
        manager.connected = false;
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        FileLogger.getInstance().logEvent("WebSocketManager","onFailure","");
        FileLogger.getInstance().logException(t.getMessage(), "WebSocketManager");
        manager.connected = false;
        manager.reconnecting = false;
        // Unlike onClosed, this starts no new connection; clearing the socket only allows a later
        // connect call to open one.
        manager.disconnect();
    }

    @Override
    public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
        super.onMessage(webSocket, text);
        manager.executor.execute(new MessageTask(this,text));
    }

    @Override
    public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
        // Binary frames are not processed.
        super.onMessage(webSocket, bytes);
    }

    @Override
    public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
        super.onOpen(webSocket, response);
        FileLogger.getInstance().logEvent("WebSocketManager","onOpen","");
        manager.connected = true;
        manager.reconnecting = false;
        Heartbeat heartbeat = Heartbeat.getInstance();
        // The login is sent before the queued messages that are flushed at the end of this method.
        if (AppConfig.getInstance().localUserId != null && AppConfig.getInstance().localUserId.length() > 0) {
            MeetingClient.getInstance().sendLogin();
        }
        // A join that waits for the socket goes on now.
        JoinTimeoutGuard joinGuard = MeetingClient.getInstance().joinTimeoutGuard;
        if (joinGuard != null) {
            MeetingClient.getInstance().joinTimeoutGuard = null;
            joinGuard.onSocketConnected(true);
        }
        Heartbeat.ClientListener stateListener = heartbeat.client;
        if (stateListener != null) {
            // The flag is read once here and decides below whether the room is rejoined.
            boolean isTimeout60 = heartbeat.lostTimeoutReported;
            MeetingServiceImpl service = (MeetingServiceImpl) stateListener;
            FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketConnectSuccess", "isTimeout60=" + isTimeout60);
            service.postEvent("EVENT_ON_RECONNECT");
            // still inside a room: rejoin it after the reconnect
            if (!isTimeout60 && AppConfig.getInstance().channelId != null && AppConfig.getInstance().channelId.length() > 0) {
                InMeetingUserInfo info = MeetingClient.getInstance().getUserById(AppConfig.getInstance().localUserId);
                // Without user info for the current user the room cannot be rejoined, so the
                // service receives a leave event with code -1.
                if (info == null) {
                    FileLogger.getInstance().logException(
                            "onWebSocketConnectSuccess onWebSocketConnectSuccess is null " + AppConfig.getInstance().localUserId,
                            "IInMeetingService");
                    service.postEvent("EVENT_LEAVE_BY_NETWORK", "", "-1", "");
                } else {
                    String token = "";
                    String channelId = "";
                    boolean audioEnabled = false;
                    boolean videoEnabled = false;
                    String password = "";
                    String nickname = "";
                    boolean failed = false;
                    try {
                        token = AppConfig.getInstance().token;
                        channelId = AppConfig.getInstance().channelId;
                        audioEnabled = AppConfig.getInstance().audioEnabled;
                        videoEnabled = AppConfig.getInstance().videoEnabled;
                        password = AppConfig.getInstance().password;
                        nickname = AppConfig.getInstance().nickname;
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.getInstance().logException(e.getMessage(), "IInMeetingService");
                        failed = true;
                    }
                    if (failed) {
                        service.postEvent("EVENT_LEAVE_BY_NETWORK", "", "-1", "");
                    } else {
                        // Session state is cleared before the rejoin, which uses the saved
                        // token, channel, media flags, password and nickname.
                        heartbeat.reset();
                        MeetingApiClient.getInstance().joinMeeting(token, channelId, audioEnabled, videoEnabled,
                                password, nickname, true, false, new UserInfoResponseHandler(service, info));
                    }
                }
            }
        }
        // Now becomes the last pong time before the heartbeat is told that the socket is
        // connected.
        heartbeat.lastActiveTime = System.currentTimeMillis();
        heartbeat.setConnected();
        // Messages queued while the socket was opening are sent in order, and the list is then
        // cleared so that none of them is sent twice. The manager's monitor keeps send and
        // disconnect from changing the list meanwhile.
        synchronized (manager) {
            for(String msg: manager.pendingMessages){
                manager.socket.send(msg);
            }
            manager.pendingMessages.clear();
        }
    }
}
