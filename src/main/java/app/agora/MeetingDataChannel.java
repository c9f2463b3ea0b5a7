/*
 * Keeps a local copy of a grouped key-value store shared by a meeting and exchanges changes with
 * the server as JSON envelopes on the "ot/data" channel, plus control messages on
 * "meeting/control". The constructor sends an "init" request; the init reply, handled in
 * handleIncoming, replaces dataStore, reloads users and fires the pending connect callback once.
 * putData and deleteData send a change, apply it to dataStore under MeetingClient's lock, then
 * pass it to the listener's handleMessage with the previous entry. Incoming put and del operations
 * from other operators take the same path. The listener is cast to MeetingClient, so it must be
 * one.
 */
package app.agora;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.config.AppConfig;

/**
 * MeetingDataChannel — shared data channel operations for meeting actions.
 */
public final class MeetingDataChannel {

    public MeetingEventListener listener;
    public String meetingId;
    public String appId;
    public String operatorId;
    /**
     * Maps each group name to {"data": {key: {"v": value, "by": operator}}, "opt": []}. getGroup
     * creates missing groups in that shape, and an init reply replaces the whole map. It is read
     * and written under MeetingClient's lock.
     */
    public JsonObject dataStore;

    /**
     * Sends the init request immediately, so the listener must already be able to send when the
     * constructor runs; a null listener skips the send.
     */
    public MeetingDataChannel(MeetingEventListener listener, String meetingId, String appId, String operatorId) {
        this.listener = listener;
        this.meetingId = meetingId;
        this.appId = appId;
        this.operatorId = operatorId;
        this.dataStore = new JsonObject();
        JsonObject initMsg = new JsonObject();
        // Every envelope carries Channel, From ("client." plus the device id), an empty To, At as
        // the current time in milliseconds, and PAt 0. The operation itself goes in Data as a JSON
        // string, not a nested object.
        initMsg.addProperty("Channel", "ot/data");
        initMsg.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
        initMsg.addProperty("To", "");
        initMsg.addProperty("At", System.currentTimeMillis());
        initMsg.addProperty("PAt", 0);
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("op", "init");
        dataObj.addProperty("meetingId", this.meetingId);
        dataObj.addProperty("appid", appId);
        dataObj.addProperty("by", this.operatorId);
        dataObj.addProperty("PAt", 0);
        initMsg.addProperty("Data", dataObj.toString());
        if (listener != null) {
            // The init reply can arrive before this constructor returns, so the client must
            // already hold this channel to hand it the reply.
            ((MeetingClient) listener).webSocket = this;
            ((MeetingClient) listener).sendMessage(initMsg);
        }
    }

    /**
     * Copies only the recognised fields (userid, datakey, datavalue, group, isApply, key and
     * value) from the payload and drops all others. Each is converted to a string, except an
     * object datavalue, which is nested as it is. Nothing is stored locally.
     */
    public void sendControl(JsonObject payload) {
        JsonObject message = new JsonObject();
        message.addProperty("Channel", "meeting/control");
        message.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        message.addProperty("PAt", 0);
        JsonObject msg = new JsonObject();
        msg.addProperty("meetingId", meetingId);
        msg.addProperty("appid", appId);
        msg.addProperty("by", operatorId);
        if (payload.has("userid")) {
            msg.addProperty("userid", payload.get("userid").getAsString());
        }
        if (payload.has("datakey")) {
            msg.addProperty("datakey", payload.get("datakey").getAsString());
        }
        if (payload.has("datavalue")) {
            if (payload.get("datavalue").isJsonObject()) {
                msg.add("datavalue", payload.get("datavalue").getAsJsonObject());
            } else {
                msg.addProperty("datavalue", payload.get("datavalue").getAsString());
            }
        }
        if (payload.has("group")) {
            msg.addProperty("group", payload.get("group").getAsString());
        }
        if (payload.has("isApply")) {
            msg.addProperty("isApply", payload.get("isApply").getAsString());
        }
        if (payload.has("key")) {
            msg.addProperty("key", payload.get("key").getAsString());
        }
        if (payload.has("value")) {
            msg.addProperty("value", payload.get("value").getAsString());
        }
        message.addProperty("Data", msg.toString());
        if (listener != null) {
            MeetingClient client = (MeetingClient) listener;
            client.connector.send(message);
        }
    }

    /**
     * Requires g, k and v; a payload missing any of them is ignored. Object and array values are
     * kept as JSON, and any other value is stored as its JSON text from toString; for example, the
     * number 5 becomes "5".
     */
    public void putData(JsonObject payload) {
        if (payload.has("g") && payload.has("k") && payload.has("v")) {
            String g = payload.get("g").getAsString();
            String k = payload.get("k").getAsString();
            JsonObject message = new JsonObject();
            message.addProperty("Channel", "ot/data");
            message.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
            message.addProperty("To", "");
            message.addProperty("At", System.currentTimeMillis());
            message.addProperty("PAt", 0);
            JsonObject dataObj = new JsonObject();
            dataObj.addProperty("op", "put");
            dataObj.addProperty("g", g);
            dataObj.addProperty("k", k);
            if (payload.get("v").isJsonObject()) {
                dataObj.add("v", payload.getAsJsonObject("v"));
            } else if (payload.get("v").isJsonArray()) {
                dataObj.add("v", payload.getAsJsonArray("v"));
            } else {
                dataObj.addProperty("v", payload.get("v").toString());
            }
            dataObj.addProperty("meetingId", meetingId);
            dataObj.addProperty("appid", appId);
            dataObj.addProperty("by", operatorId);
            dataObj.addProperty("PAt", 0);
            message.addProperty("Data", dataObj.toString());
            // The change is sent before the local copy is updated, and the listener is notified
            // only after the lock is released.
            if (listener != null) {
                MeetingClient client = (MeetingClient) listener;
                client.connector.send(message);
            }
            // The lock is held while dataStore is read and written. previousEntry is the entry the
            // key had before, or null if the key is new.
            MeetingClient.getInstance().lock.lock();
            JsonObject group = getGroup(g);
            JsonObject entry = new JsonObject();
            if (payload.get("v").isJsonObject()) {
                entry.add("v", payload.getAsJsonObject("v"));
            } else if (payload.get("v").isJsonArray()) {
                entry.add("v", payload.getAsJsonArray("v"));
            } else {
                entry.addProperty("v", payload.get("v").toString());
            }
            entry.addProperty("by", operatorId);
            JsonObject previousEntry = null;
            if (group.get("data").getAsJsonObject().has(k)) {
                previousEntry = group.get("data").getAsJsonObject().getAsJsonObject(k);
            }
            // Replaces any previous entry for k with the new value, with this operator as "by".
            group.get("data").getAsJsonObject().add(k, entry);
            MeetingClient.getInstance().lock.unlock();
            if (listener != null) {
                MeetingClient client = (MeetingClient) listener;
                client.handleMessage(dataObj, previousEntry);
            }
        }
    }

    /**
     * Requires g and k. The local delete happens only after sending, and handleMessage receives
     * null as the previous entry.
     */
    public void deleteData(JsonObject payload) {
        if (payload.has("g") && payload.has("k")) {
            String g = payload.get("g").getAsString();
            String k = payload.get("k").getAsString();
            JsonObject message = new JsonObject();
            message.addProperty("Channel", "ot/data");
            message.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
            message.addProperty("To", "");
            message.addProperty("At", System.currentTimeMillis());
            message.addProperty("PAt", 0);
            JsonObject dataObj = new JsonObject();
            dataObj.addProperty("op", "del");
            dataObj.addProperty("g", g);
            dataObj.addProperty("k", k);
            dataObj.addProperty("meetingId", meetingId);
            dataObj.addProperty("appid", appId);
            dataObj.addProperty("by", operatorId);
            dataObj.addProperty("PAt", 0);
            message.addProperty("Data", dataObj.toString());
            if (listener != null) {
                MeetingClient client = (MeetingClient) listener;
                client.connector.send(message);
            }
            MeetingClient.getInstance().lock.lock();
            // Asking for a missing group creates it empty, so deleting from an unknown group
            // leaves an empty group behind.
            JsonObject groupData = getGroup(g).get("data").getAsJsonObject();
            if (groupData.has(k)) {
                groupData.remove(k);
            }
            MeetingClient.getInstance().lock.unlock();
            if (listener != null) {
                MeetingClient client = (MeetingClient) listener;
                client.handleMessage(dataObj, null);
            }
        }
    }

    /**
     * Returns the group object for g, first inserting an empty {"data":{}, "opt":[]} group if it
     * is absent. Callers hold MeetingClient's lock because this may change dataStore.
     */
    public JsonObject getGroup(String g) {
        if (!this.dataStore.has(g)) {
            JsonObject groupObj = new JsonObject();
            JsonObject dataObj = new JsonObject();
            JsonArray optArray = new JsonArray();
            groupObj.add("data", dataObj);
            groupObj.add("opt", optArray);
            this.dataStore.add(g, groupObj);
        }
        return this.dataStore.getAsJsonObject(g);
    }

    /**
     * Data must be a JSON object here, unlike the string form used when sending. An "init" op
     * replaces the whole store; any other op needs a "g" field and is applied to that group.
     */
    public void handleIncoming(JsonObject payload) {
        if (payload.has("Data")) {
            JsonObject data = payload.getAsJsonObject("Data");
            if (data.has("op") && data.get("op").getAsString().equals("init")) {
                MeetingClient.getInstance().lock.lock();
                this.dataStore = data.getAsJsonObject("data");
                MeetingClient.getInstance().lock.unlock();
                if (listener != null) {
                    MeetingClient client = (MeetingClient) listener;
                    try {
                        client.reloadUsers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The connect callback fires once and is then cleared, so a later init reply
                    // reloads users without calling it again.
                    if (client.connectCallback != null) {
                        client.connectCallback.onConnectResult(true);
                        client.connectCallback = null;
                    }
                }
            } else {
                MeetingClient.getInstance().lock.lock();
                // previousEntry ends up as the key's previous entry, or an empty object when there was
                // none or the op was neither put nor del.
                JsonObject previousEntry = new JsonObject();
                // The finally releases the lock on every way out, a message that fails to parse
                // included, and before handleMessage runs, so the listener can take it again.
                try {
                    JsonObject group = getGroup(data.get("g").getAsString());
                    if (data.has("op") && data.get("op").getAsString().equals("put")) {
                        String by = data.get("by").getAsString();
                        // This operator's own changes were already applied locally by putData or
                        // deleteData, so the echo is dropped.
                        if (by.equals(this.operatorId)) {
                            return;
                        }
                        String k = data.get("k").getAsString();
                        JsonObject entry = new JsonObject();
                        if (data.get("v").isJsonObject()) {
                            entry.add("v", data.getAsJsonObject("v"));
                        } else if (data.get("v").isJsonArray()) {
                            entry.add("v", data.getAsJsonArray("v"));
                        } else {
                            // Incoming primitive values are stored as their string value.
                            entry.addProperty("v", data.get("v").getAsString());
                        }
                        entry.addProperty("by", by);
                        if (group.getAsJsonObject("data").has(k)) {
                            previousEntry = group.getAsJsonObject("data").getAsJsonObject(k);
                        }
                        group.getAsJsonObject("data").add(k, entry);
                    } else if (data.has("op") && data.get("op").getAsString().equals("del")) {
                        String by = data.get("by").getAsString();
                        if (by.equals(this.operatorId)) {
                            return;
                        }
                        String k = data.get("k").getAsString();
                        if (group.getAsJsonObject("data").has(k)) {
                            previousEntry = group.getAsJsonObject("data").getAsJsonObject(k);
                            group.getAsJsonObject("data").remove(k);
                        }
                    }
                } finally {
                    MeetingClient.getInstance().lock.unlock();
                }
                if (listener != null) {
                    MeetingClient client = (MeetingClient) listener;
                    client.handleMessage(data, previousEntry);
                }
            }
        }
    }
}
