/*
 * Handles one text frame from the meeting socket on the manager's executor thread. The frame is
 * parsed as JSON, its "Data" string is parsed again into an object, and the "Channel" field picks
 * the handler: ot data, meeting control, logout, login response, pong, or custom pub/sub. Each
 * handler is read from the MeetingClient that serves as the manager's listener, and it is skipped
 * when it is null. Any exception is logged together with the raw frame, so one bad frame does not
 * stop the executor from handling the next.
 */
package app.agora;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.config.AppConfig;
import app.meeting.control.LoginController;
import app.meeting.control.MeetingServiceImpl;
import logger.FileLogger;

final public class MessageTask implements Runnable{
    public final SocketListener owner;
    public final String message;

    public MessageTask(SocketListener parent, String message){
        this.owner = parent;
        this.message = message;
    }

    @Override
    public void run() {
        MeetingApi listener = owner.manager.listener;
        // Without a listener the frame is dropped unparsed; the cast below expects the listener to
        // be a MeetingClient.
        if(listener != null){
            MeetingClient client = (MeetingClient) listener;
            try {
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(message, JsonObject.class);
                FileLogger.getInstance().logWebSocketMessage(json, false);
                // Frames without "Data" are logged and otherwise ignored.
                if (json != null && json.has("Data")) {
                    // "Data" arrives as a JSON string and is replaced by the parsed object
                    JsonObject data = gson.fromJson(json.get("Data").getAsString(), JsonObject.class);
                    json.remove("Data");
                    json.add("Data", data);
                    // A frame that has no "Channel" throws here and ends up in the catch below.
                    String channel = json.get("Channel").getAsString();
                    if (channel.equals("ot/data")) {
                        MeetingDataChannel otHandler = client.webSocket;
                        if (otHandler != null) {
                            otHandler.handleIncoming(json);
                        }
                    } else if (channel.equals("meeting/control")) {
                        // A control message whose group is meeting_debug is answered with the ot
                        // handler's debug info while the client's lock is held (released even when
                        // sending fails), and it is not passed on to the meeting service.
                        if (data != null && (data.has("group")
                                && data.get("group").getAsString().equalsIgnoreCase("meeting_debug"))) {
                            client.lock.lock();
                            try {
                                MeetingDataChannel otHandler = client.webSocket;
                                if (otHandler != null) {
                                    JsonObject debugInfo = otHandler.dataStore;
                                    if (debugInfo != null && debugInfo.isJsonObject()) {
                                        client.putGroupData("meeting_debug", "ot", client.webSocket.dataStore);
                                    }
                                }
                            } finally {
                                client.lock.unlock();
                            }
                            return;
                        }
                        // ignore control messages addressed to another meeting
                        if (data.has("meetingId")
                                && !data.get("meetingId").getAsString().equalsIgnoreCase(AppConfig.getInstance().meetingId)) {
                            return;
                        }
                        MeetingServiceImpl service = client.listener;
                        if (service != null) {
                            service.handleGroupUpdate(data);
                        }
                    } else if (channel.equals("sys/logout")) {
                        MeetingClient.LogoutCallback logoutCallback = client.logoutCallback;
                        if (logoutCallback != null) {
                            logoutCallback.onCallback();
                        }
                    } else if (channel.equals("sys/loginResp")) {
                        // The login callback fires with true on any login response and is then
                        // cleared so that it runs once; a nonzero errmcode also fires the failed
                        // callback. For example, errmcode 3 calls onLoginResult(true) and then
                        // loginFailedCallback.
                        LoginController.LoginResultCallback loginCallback = client.loginCallback;
                        if (loginCallback != null) {
                            loginCallback.onLoginResult(true);
                            client.loginCallback = null;
                        }
                        if (data.has("errmcode") && data.get("errmcode").getAsInt() != 0) {
                            MeetingClient.LoginFailedCallback loginFailedCallback = client.loginFailedCallback;
                            if (loginFailedCallback != null) {
                                loginFailedCallback.onCallback();
                            }
                        }
                    } else if (channel.equals("sys/pong")) {
                        // Recording the pong time and clearing pingPending undoes the
                        // pingPending = true that disconnect sets.
                        Heartbeat heartbeat = Heartbeat.getInstance();
                        heartbeat.lastActiveTime = System.currentTimeMillis();
                        heartbeat.pingPending = false;
                    } else if (channel.equals("customize/pubsub")
                            && (data.has("msg") && client.messageCallback != null)) {
                        String msg;
                        // An object msg is passed on as its JSON text and anything else as its
                        // string value, so the callback always receives a string.
                        if (data.get("msg").isJsonObject()) {
                            msg = data.get("msg").getAsJsonObject().toString();
                        } else {
                            msg = data.get("msg").getAsString();
                        }
                        client.messageCallback.onReceiveMessageCallback(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.getInstance().logException(e.getMessage() + " " + message, "AMWSApiClient");
            }
        }
    }
}
