/*
 * Owns one OkHttp WebSocket for the meeting client and queues outgoing JSON while a socket exists
 * but is not yet open. connect builds the socket with a SocketListener, which sets connected and
 * reconnecting as the socket opens, closes or fails, and flushes pendingMessages on open.
 * disconnect reports the lost connection once through the Heartbeat's state listener, then drops
 * the queue and the socket so that a later connect can build a new one. The constructor registers
 * the manager as the Heartbeat's connection listener. connect, disconnect, send and
 * closeIfConnected hold the manager's monitor, so a callback of a new socket that reaches them (a
 * fast failure, or the login sent on open) waits until connect has stored that socket, and a close
 * answered by the server cannot drop the socket between closeIfConnected's check and its close.
 */
package app.agora;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.meeting.control.MeetingServiceImpl;
import logger.FileLogger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public final class WebSocketManager implements Heartbeat.ConnectionListener{

    public String url;
    public boolean reconnecting = false;
    public MeetingApi listener;
    public OkHttpClient client;
    public WebSocket socket;
    public ArrayList<String> pendingMessages;
    public boolean connected = false;
    public ThreadPoolExecutor executor;

    public WebSocketManager(MeetingApi listener) {
        this.listener = listener;
        this.pendingMessages = new ArrayList<>();
        this.client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
        Heartbeat.getInstance().setListener(this);
        // A single worker with an unbounded queue runs the incoming-message tasks one at a time,
        // in arrival order.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public synchronized void closeIfConnected() {
        // disconnect may already have dropped the socket before its close callback clears
        // connected.
        if(connected && socket != null){
            FileLogger.getInstance().logEvent("WebSocketManager","ask Closed","");
            // Close code 1000 is a normal closure; the listener's onClosed then runs disconnect
            // and connect.
            socket.close(1000, "close");
        }
    }
    public synchronized void disconnect() {
        Heartbeat heartbeat = Heartbeat.getInstance();
        heartbeat.pingPending = true;
        // the lost-connection event is reported only once until the heartbeat is reset
        if (!heartbeat.lostReported) {
            heartbeat.lostReported = true;
            Heartbeat.ClientListener stateListener = heartbeat.client;
            if (stateListener != null) {
                MeetingServiceImpl service = (MeetingServiceImpl) stateListener;
                FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketLost", "");
                service.postEvent("EVENT_ON_LOST_CONNECT");
            }
        }
        if(socket != null){
            // Queued messages are discarded, not carried over to the next socket.
            this.pendingMessages.clear();
            socket.close(1000, "close");
            // Clearing the field is what lets connect open a new socket.
            socket = null;
        }
    }
    public synchronized void connect() {
        // Does nothing while a socket still exists or when no url is set, so two sockets are never
        // opened at once.
        if (this.url != null && !this.url.isEmpty() && socket == null) {
            reconnecting = true;
            socket = client.newWebSocket(new Request.Builder().url(url).get().build(), new SocketListener(this));
        }
    }

    public synchronized void send(JsonObject message) {
        FileLogger.getInstance().logWebSocketMessage(message, true);
        // With no socket at all the message is only logged; it is queued only while a socket
        // exists but is not open.
        if (this.socket != null) {
            if (this.connected) {
                this.socket.send(message.toString());
            }else {
                this.pendingMessages.add(message.toString());
            }
        }
    }
}
