// Test helper: a meeting member that speaks the meeting server's protocol directly.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static stubs.server.MeetingServer.obj;
import static stubs.server.MeetingServer.str;

/**
 * Test-side meeting member that speaks the server's protocol directly with okhttp: HTTP calls
 * carry its token, and every envelope its socket receives is kept, Data parsed into an object.
 */
public final class ProtocolMember {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final MeetingServer server;
    public final String userid;
    public String token, appid, meetingId;
    public int agoraUserId, agoraShareUserId;
    /** Received envelopes in arrival order; lock the list itself to read it. */
    public final List<JsonObject> received = new ArrayList<>();
    private final OkHttpClient http = new OkHttpClient();
    private WebSocket socket;
    private boolean open;

    public ProtocolMember(MeetingServer server, String userid) {
        this.server = server;
        this.userid = userid;
    }

    /** /user/login; on success keeps token, appid and the agora ids. Returns the reply. */
    public JsonObject login() {
        JsonObject reply = post("/user/login", obj("ticket", "ticket-" + userid, "userid", userid, "plat", 4));
        if (reply.get("errcode").getAsInt() == 0) {
            token = reply.get("token").getAsString();
            appid = reply.get("appid").getAsString();
            agoraUserId = reply.get("agoraUserId").getAsInt();
            agoraShareUserId = reply.get("agoraShareUserId").getAsInt();
        }
        return reply;
    }

    /** Synchronous POST of body plus token and did; returns the reply object. */
    public JsonObject post(String path, JsonObject body) {
        JsonObject b = body.deepCopy();
        if (token != null && !b.has("token")) b.addProperty("token", token);
        b.addProperty("did", "did-" + userid);
        Request request = new Request.Builder().url(server.httpUrl() + path).post(RequestBody.create(b.toString(), JSON)).build();
        try (Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens a socket and sends sys/login; returns the sys/loginResp envelope, or null if none came within 5 s. */
    public JsonObject openSocket() {
        synchronized (received) {
            received.removeIf(on("sys/loginResp"));
            open = true;
        }
        socket = http.newWebSocket(new Request.Builder().url(server.wsUrl()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
                JsonElement data = envelope.get("Data");
                if (data != null && data.isJsonPrimitive()) envelope.add("Data", JsonParser.parseString(data.getAsString()));
                synchronized (received) {
                    received.add(envelope);
                    received.notifyAll();
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                ended();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                ended();
            }
        });
        send("sys/login", obj("Appid", appid, "Token", token));
        return awaitEnvelope(on("sys/loginResp"), 5000);
    }

    private void ended() {
        synchronized (received) {
            open = false;
            received.notifyAll();
        }
    }

    public JsonObject join(String channelId) {
        return join(channelId, "");
    }

    /** /meeting/join with microphone and camera on; remembers meetingId on success. */
    public JsonObject join(String channelId, String password) {
        JsonObject reply = post("/meeting/join", obj("channelId", channelId, "microphone", true, "camera", true,
                "password", password, "nickname", userid, "rejoin", false, "force", false));
        if (reply.get("errcode").getAsInt() == 0) meetingId = reply.get("meetingId").getAsString();
        return reply;
    }

    /** ot/data init; the reply arrives as an ot/data envelope with Data.op "init". */
    public void init() {
        send("ot/data", op("init"));
    }

    public void put(String g, String k, JsonElement v) {
        JsonObject d = op("put");
        d.addProperty("g", g);
        d.addProperty("k", k);
        d.add("v", v);
        send("ot/data", d);
    }

    public void del(String g, String k) {
        JsonObject d = op("del");
        d.addProperty("g", g);
        d.addProperty("k", k);
        send("ot/data", d);
    }

    /** meeting/control with meetingId, appid and by filled in before the given fields. */
    public void control(JsonObject fields) {
        JsonObject d = obj("meetingId", meetingId, "appid", appid, "by", userid);
        fields.entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        send("meeting/control", d);
    }

    /** Sends one envelope; data goes out as a JSON string. */
    public void send(String channel, JsonObject data) {
        socket.send(obj("Channel", channel, "From", "client." + userid, "To", "", "At", System.currentTimeMillis(),
                "PAt", 0, "Data", data.toString()).toString());
    }

    /**
     * The first received envelope (earlier ones included) that matches, waiting up to timeoutMs;
     * null on timeout, or at once when the socket has ended and nothing matches.
     */
    public JsonObject awaitEnvelope(Predicate<JsonObject> p, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (JsonObject envelope : received) if (p.test(envelope)) return envelope;
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !open) return null;
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Matches envelopes on channel whose Data has each of the given field, value string pairs. */
    public static Predicate<JsonObject> on(String channel, String... dataFieldValues) {
        return envelope -> {
            if (!channel.equals(str(envelope, "Channel"))) return false;
            JsonElement data = envelope.get("Data");
            for (int i = 0; i < dataFieldValues.length; i += 2) {
                if (data == null || !data.isJsonObject() || !dataFieldValues[i + 1].equals(str(data.getAsJsonObject(), dataFieldValues[i]))) return false;
            }
            return true;
        };
    }

    public void close() {
        if (socket != null) socket.close(1000, "bye");
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }

    private JsonObject op(String op) {
        return obj("op", op, "meetingId", meetingId, "appid", appid, "by", userid, "PAt", 0);
    }
}
