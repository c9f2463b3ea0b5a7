// Stand-in for the meeting server (the real one cannot be had here), written from what the client sends and reads; all state is kept in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The meeting server on one loopback port: JSON POST routes answered with {errcode, errmsg, ...}
 * and a WebSocket at /ws carrying {Channel, From, To, At, Data} envelopes whose Data is a JSON
 * string. Every piece of state is guarded by this object's monitor.
 */
public final class MeetingServer {
    public static final int ERR_PARAM = 400, ERR_TOKEN = 401, ERR_ROUTE = 404, ERR_HOST = -4,
            ERR_ALREADY_LOGIN = 10005, ERR_EXISTS = 3008, ERR_LOCKED = 3026, ERR_FINISHED = 20007,
            ERR_NOT_FOUND = 20001, ERR_PASSWORD = 20002, ERR_RECORDING = 20003;
    public static final String APP_ID = "stub-appid";
    static final String SERVER = "server", INFO = "meeting_info", EXTATTR = "meeting_extattr_info";
    /** Held so that the quieter level sticks: MockWebServer logs every request at INFO. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        MOCK_LOG.setLevel(Level.WARNING);
    }

    private final MockWebServer web = new MockWebServer();
    private final Random random = new Random();
    private final Map<String, Session> tokens = new HashMap<>();
    /** userid -> {agoraUserId, agoraShareUserId}, in first-login order. */
    private final Map<String, int[]> users = new LinkedHashMap<>();
    private final Map<WebSocket, Session> bound = new LinkedHashMap<>();
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private int seq;
    private volatile boolean refuse;

    private static final class Session {
        final String token, userid;
        boolean valid = true;

        Session(String token, String userid) {
            this.token = token;
            this.userid = userid;
        }
    }

    private static final class Meeting {
        final String id, channelId, creator;
        String title = "", password = "";
        boolean needPassword, isScheduled;
        int type, chatSeq;
        long startTime, endTime;
        /** group -> {"data": {key: {"v": value, "by": operator}}, "opt": []} */
        final JsonObject store = new JsonObject();
        final Set<String> members = new LinkedHashSet<>(), joined = new HashSet<>();

        Meeting(String id, String channelId, String creator) {
            this.id = id;
            this.channelId = channelId;
            this.creator = creator;
        }
    }

    /** Ends a request with this errcode and errmsg. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- lifecycle and test controls

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + web.getPort() + "/ws";
    }

    public void shutdown() throws IOException {
        synchronized (this) {
            bound.clear();
        }
        web.shutdown();
    }

    /** Sends a customize/pubsub envelope with Data {"msg": msg} to the user's bound sockets. */
    public synchronized void publish(String userid, String msg) {
        toUser(userid, "customize/pubsub", obj("msg", msg));
    }

    /**
     * Unbinds the user's sockets and closes them with code 1000. The connection ends once the peer
     * answers the close (an okhttp client does so by calling close in onClosing).
     */
    public void dropSockets(String userid) {
        List<WebSocket> sockets;
        synchronized (this) {
            sockets = socketsOf(userid);
            sockets.forEach(bound::remove);
        }
        sockets.forEach(ws -> ws.close(1000, "dropped by server"));
    }

    /** While true, WebSocket upgrades are answered with HTTP 503. */
    public void refuseSockets(boolean refuse) {
        this.refuse = refuse;
    }

    /** Every token issued to the user so far stops being valid. */
    public synchronized void expireTokens(String userid) {
        tokens.values().stream().filter(s -> s.userid.equals(userid)).forEach(s -> s.valid = false);
    }

    // ---------------------------------------------------------------- HTTP

    private MockResponse handle(RecordedRequest req) {
        if ("websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
            return refuse ? new MockResponse().setResponseCode(503) : new MockResponse().withWebSocketUpgrade(new Socket());
        }
        String path = req.getPath() == null ? "" : req.getPath().replaceFirst("\\?.*", "");
        JsonObject reply = obj("errcode", 0, "errmsg", "ok");
        try {
            JsonElement body = JsonParser.parseString(req.getBody().readUtf8());
            JsonObject fields;
            synchronized (this) {
                fields = route(path, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            }
            fields.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        } catch (Fail f) {
            reply.addProperty("errcode", f.code);
            reply.addProperty("errmsg", f.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("errcode", ERR_PARAM);
            reply.addProperty("errmsg", "bad request: " + e);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
    }

    private JsonObject route(String path, JsonObject b) {
        if (path.equals("/user/login") || path.equals("/user/forcelogin")) return login(b, path.equals("/user/forcelogin"));
        if (path.equals("/user/check/token")) return checkToken(b);
        Session s = tokens.get(str(b, "token"));
        if (s == null || !s.valid) throw new Fail(ERR_TOKEN, "invalid or expired token");
        String u = s.userid;
        return switch (path) {
            case "/meeting/create" -> create(u, b);
            case "/meeting/update" -> update(u, b);
            case "/meeting/delete" -> delete(u, b);
            case "/meeting/info" -> obj("data", describe(byChannel(str(b, "channelId"))));
            case "/meeting/list" -> list(u, b);
            case "/user/search" -> search(b);
            case "/meeting/join" -> join(u, b);
            case "/meeting/leave" -> removeMember(byId(str(b, "meetingId")), u);
            case "/meeting/endmeeting" -> end(u, b);
            case "/user/getAgoraToken" -> obj("data",
                    "stub." + str(b, "channelId") + "." + str(b, "userid") + "." + Long.toHexString(random.nextLong()));
            case "/meeting/recording/start" -> recording(u, b, true);
            case "/meeting/recording/stop" -> recording(u, b, false);
            default -> throw new Fail(ERR_ROUTE, "no route " + path);
        };
    }

    private JsonObject login(JsonObject b, boolean force) {
        String userid = str(b, "userid");
        if (str(b, "ticket").isEmpty() || userid.isEmpty()) throw new Fail(ERR_PARAM, "ticket and userid are required");
        List<WebSocket> live = socketsOf(userid);
        if (!force && !live.isEmpty()) throw new Fail(ERR_ALREADY_LOGIN, "user is already logged in");
        if (force) {
            for (WebSocket ws : live) {
                send(ws, "sys/logout", obj("userid", userid, "reason", "forcelogin"));
                bound.remove(ws);
            }
            expireTokens(userid);
        }
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), userid);
        tokens.put(s.token, s);
        return account(s);
    }

    private JsonObject checkToken(JsonObject b) {
        Session s = tokens.get(str(b, "token"));
        if (s == null || !s.valid || !s.userid.equalsIgnoreCase(str(b, "userid"))) throw new Fail(ERR_TOKEN, "invalid token");
        return account(s);
    }

    /** Login reply fields; the user's agora ids are allocated on first sight and never change. */
    private JsonObject account(Session s) {
        int[] ids = users.computeIfAbsent(s.userid, k -> new int[] {10001 + 2 * users.size(), 10002 + 2 * users.size()});
        return obj("token", s.token, "appid", APP_ID, "agoraUserId", ids[0], "agoraShareUserId", ids[1]);
    }

    private JsonObject create(String u, JsonObject b) {
        String channel = str(b, "channelId");
        if (channel.isEmpty()) {
            channel = String.valueOf(600000000L + ++seq);
        } else {
            for (Meeting m : meetings.values()) {
                if (m.channelId.equals(channel) && !"finished".equals(info(m, "status"))) throw new Fail(ERR_EXISTS, "channel in use");
            }
        }
        Meeting m = new Meeting("mt" + ++seq, channel, u);
        meetings.put(m.id, m);
        b.addProperty("title", str(b, "title"));
        b.addProperty("mutedDefault", bool(b, "mutedDefault"));
        b.addProperty("isCanVideo", bool(b, "isCanVideo"));
        apply(m, b);
        for (String k : new String[] {"microphone_allow", "raisehand_allow", "changename_allow"}) serverPut(m, INFO, k, prim("on"), null);
        serverPut(m, INFO, "locked", prim("off"), null);
        serverPut(m, INFO, "status", prim("unstarted"), null);
        serverPut(m, INFO, "origin-host", prim(u), null);
        serverPut(m, INFO, "acting-host", prim(u), null);
        serverPut(m, INFO, "co-host", new JsonArray(), null);
        return obj("meetingId", m.id, "channelId", m.channelId);
    }

    /** Takes over the create/update fields that are present. */
    private void apply(Meeting m, JsonObject b) {
        if (b.has("title")) {
            m.title = str(b, "title");
            serverPut(m, INFO, "meeting_title", prim(m.title), null);
        }
        if (b.has("mutedDefault")) serverPut(m, INFO, "muted_default", prim(bool(b, "mutedDefault") ? "on" : "off"), null);
        if (b.has("isCanVideo")) serverPut(m, INFO, "camera_allow", prim(bool(b, "isCanVideo") ? "on" : "off"), null);
        if (b.has("password")) m.password = str(b, "password");
        if (b.has("needPassword")) m.needPassword = bool(b, "needPassword");
        if (b.has("isScheduled")) m.isScheduled = bool(b, "isScheduled");
        if (b.has("type")) m.type = (int) num(b, "type");
        if (b.has("startTime")) m.startTime = num(b, "startTime");
        if (b.has("endTime")) m.endTime = num(b, "endTime");
    }

    private JsonObject update(String u, JsonObject b) {
        Meeting m = byId(str(b, "meetingId"));
        if (!u.equals(info(m, "origin-host"))) throw new Fail(ERR_HOST, "only the origin host may update");
        apply(m, b);
        return new JsonObject();
    }

    private JsonObject delete(String u, JsonObject b) {
        Meeting m = byId(str(b, "meetingId"));
        if (!u.equals(m.creator)) throw new Fail(ERR_HOST, "only the creator may delete");
        meetings.remove(m.id);
        return new JsonObject();
    }

    private JsonObject describe(Meeting m) {
        return obj("meetingId", m.id, "channelId", m.channelId, "title", m.title, "status", info(m, "status"),
                "type", m.type, "startTime", m.startTime, "endTime", m.endTime, "isScheduled", m.isScheduled,
                "needPassword", m.needPassword, "locked", info(m, "locked"), "creator", m.creator);
    }

    private JsonObject list(String u, JsonObject b) {
        String who = str(b, "userid").isEmpty() ? u : str(b, "userid");
        String status = str(b, "status"), type = str(b, "type");
        long from = num(b, "startDate"), to = num(b, "endDate");
        List<JsonObject> hits = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if (!m.creator.equals(who) && !m.joined.contains(who)) continue;
            if (!status.isEmpty() && !status.equalsIgnoreCase(info(m, "status"))) continue;
            if (!type.isEmpty() && !type.equals(String.valueOf(m.type))) continue;
            if (bool(b, "isScheduled") && !m.isScheduled) continue;
            if ((from > 0 && m.startTime < from) || (to > 0 && m.startTime > to)) continue;
            hits.add(describe(m));
        }
        return page("meetings", hits, b);
    }

    private JsonObject search(JsonObject b) {
        String text = str(b, "searchText").toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (String id : users.keySet()) {
            if (id.toLowerCase(Locale.ROOT).contains(text)) hits.add(obj("userid", id));
        }
        return page("users", hits, b);
    }

    /** pageNum counts from 1; pageSize <= 0 means everything. */
    private static JsonObject page(String name, List<JsonObject> all, JsonObject b) {
        int size = (int) num(b, "pageSize"), first = size <= 0 ? 0 : (Math.max(1, (int) num(b, "pageNum")) - 1) * size;
        JsonArray items = new JsonArray();
        for (int i = first; i < all.size() && (size <= 0 || i < first + size); i++) items.add(all.get(i));
        return obj(name, items, "total", all.size());
    }

    private JsonObject join(String u, JsonObject b) {
        Meeting m = byChannel(str(b, "channelId"));
        if ("finished".equals(info(m, "status"))) throw new Fail(ERR_FINISHED, "meeting finished");
        boolean known = isHost(m, u) || m.members.contains(u);
        if (!known && (m.needPassword || !m.password.isEmpty()) && !m.password.equals(str(b, "password"))) {
            throw new Fail(ERR_PASSWORD, "wrong password");
        }
        if (!known && "on".equals(info(m, "locked"))) throw new Fail(ERR_LOCKED, "meeting locked");
        if (!"started".equals(info(m, "status"))) serverPut(m, INFO, "status", prim("started"), null);
        m.members.add(u);
        m.joined.add(u);
        boolean host = isHost(m, u);
        boolean micOff = !host && ("on".equals(info(m, "muted_default")) || "off".equals(info(m, "microphone_allow")));
        boolean camOff = !host && "off".equals(info(m, "camera_allow"));
        int[] ids = users.get(u);
        return obj("meetingId", m.id, "channelId", m.channelId, "microphoneRole", micOff ? "off" : "free",
                "cameraRole", camOff ? "off" : "free", "userid", u,
                "nickname", str(b, "nickname").isEmpty() ? u : str(b, "nickname"),
                "agoraUserId", ids[0], "agoraShareUserId", ids[1]);
    }

    /** Drops the member and its user and share entries, telling the remaining members. */
    private JsonObject removeMember(Meeting m, String u) {
        m.members.remove(u);
        serverDel(m, "meeting_user", u);
        serverDel(m, "meeting_share", u);
        return new JsonObject();
    }

    private JsonObject end(String u, JsonObject b) {
        Meeting m = byId(str(b, "meetingId"));
        if (!u.equals(info(m, "origin-host")) && !u.equals(info(m, "acting-host"))) throw new Fail(ERR_HOST, "only the host may end");
        serverPut(m, INFO, "status", prim("finished"), null);
        toMembers(m, "meeting/control", obj("meetingId", m.id, "group", INFO, "datakey", "status", "datavalue", "finished"), null);
        return new JsonObject();
    }

    private JsonObject recording(String u, JsonObject b, boolean start) {
        Meeting m = byId(str(b, "meetingId"));
        if (start == data(m, INFO).has("recording")) throw new Fail(ERR_RECORDING, start ? "already recording" : "not recording");
        if (start) serverPut(m, INFO, "recording", obj("userid", u, "startTime", System.currentTimeMillis()), null);
        else serverDel(m, INFO, "recording");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- WebSocket

    private final class Socket extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                synchronized (MeetingServer.this) {
                    onEnvelope(ws, JsonParser.parseString(text).getAsJsonObject());
                }
            } catch (RuntimeException e) {
                System.err.println("MeetingServer: ignored frame " + text + ": " + e);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            unbind(ws);
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            unbind(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            unbind(ws);
        }
    }

    private synchronized void unbind(WebSocket ws) {
        bound.remove(ws);
    }

    private void onEnvelope(WebSocket ws, JsonObject env) {
        JsonElement raw = env.get("Data");
        if (raw != null && raw.isJsonPrimitive()) raw = JsonParser.parseString(raw.getAsString());
        JsonObject d = raw != null && raw.isJsonObject() ? raw.getAsJsonObject() : new JsonObject();
        String channel = str(env, "Channel");
        switch (channel) {
            case "sys/ping" -> send(ws, "sys/pong", new JsonObject());
            case "sys/login" -> {
                Session s = session(d);
                if (s != null) bound.put(ws, s);
                send(ws, "sys/loginResp", s == null ? obj("errmcode", ERR_TOKEN, "errmsg", "invalid token") : obj("errmcode", 0, "userid", s.userid));
            }
            case "sys/logout" -> {
                Session s = bound.remove(ws);
                if (s != null) s.valid = false;
                s = session(d);
                if (s != null) s.valid = false;
            }
            default -> {
                Session s = bound.get(ws);
                Meeting m = meetings.get(str(d, "meetingId"));
                if (s == null || m == null || !m.members.contains(s.userid)) return; // unbound socket or not a member
                switch (channel) {
                    case "ot/data" -> otData(ws, m, s.userid, d);
                    case "meeting/control" -> control(m, s.userid, d);
                    case "meeting/chat" -> serverPut(m, "meeting_chat_info", m.id + "-chat-" + ++m.chatSeq,
                            obj("localId", str(d, "localId"), "userid", s.userid, "nickname", str(d, "nickname"),
                                    "avatar", str(d, "avatar"), "type", "text", "content", str(d, "datavalue"),
                                    "cts", System.currentTimeMillis()), null);
                    default -> { }
                }
            }
        }
    }

    /** The valid session named by Data's Token or, failing that, its Appid. */
    private Session session(JsonObject d) {
        for (String field : new String[] {"Token", "Appid"}) {
            Session s = tokens.get(str(d, field));
            if (s != null && s.valid) return s;
        }
        return null;
    }

    private void otData(WebSocket ws, Meeting m, String u, JsonObject d) {
        String g = str(d, "g"), k = str(d, "k");
        switch (str(d, "op")) {
            case "init" -> send(ws, "ot/data", obj("op", "init", "meetingId", m.id, "data", m.store));
            case "put" -> {
                if (g.isEmpty() || k.isEmpty() || !d.has("v")) return;
                data(m, g).add(k, obj("v", d.get("v"), "by", d.has("by") ? str(d, "by") : u));
                toMembers(m, "ot/data", d, u);
            }
            case "del" -> {
                JsonElement old = data(m, g).remove(k);
                if (old == null) return;
                d.add("v", old);
                toMembers(m, "ot/data", d, u);
            }
            default -> { }
        }
    }

    private void control(Meeting m, String u, JsonObject d) {
        String group = str(d, "group"), datakey = str(d, "datakey");
        switch (group) {
            case "meeting_user" -> {
                String target = str(d, "userid");
                boolean kick = "kick".equals(datakey);
                if (target.isEmpty() || (kick && !isHost(m, u))) return;
                toUser(target, "meeting/control", d);
                if (kick && m.members.contains(target)) removeMember(m, target);
                if ((datakey.equals("nickname") || datakey.equals("raisehand")) && isHost(m, u)) setMemberField(m, target, datakey, str(d, "datavalue"));
            }
            case "meeting_user_all" -> {
                JsonObject all = d.deepCopy();
                all.addProperty("group", "meeting_user");
                all.addProperty("toAll", true);
                toMembers(m, "meeting/control", all, u);
            }
            case "meeting_share" -> {
                JsonElement v = d.get("datavalue");
                JsonObject share = v != null && v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
                String sharer = share.has("userid") ? str(share, "userid") : u;
                JsonObject shares = data(m, "meeting_share");
                boolean free = shares.size() == 0 || (shares.size() == 1 && shares.has(sharer));
                if ("join".equals(datakey) && free) serverPut(m, "meeting_share", sharer, share, null);
                if ("leave".equals(datakey)) serverDel(m, "meeting_share", sharer);
            }
            case INFO, EXTATTR -> {
                if (d.has("key") && isHost(m, u)) setValue(m, u, group, str(d, "key"), str(d, "value"));
            }
            default -> { } // meeting_debug and unknown groups
        }
    }

    /** Key/value writes from a host; role keys also carry "r": {by, op}. */
    private void setValue(Meeting m, String u, String group, String key, String value) {
        JsonObject r = obj("by", u, "op", key);
        if (group.equals(EXTATTR)) {
            serverPut(m, group, key, prim(value), null);
        } else if (key.equals("co-host") || key.equals("un-co-host")) {
            JsonArray hosts = coHosts(m).deepCopy();
            hosts.remove(prim(value));
            if (key.equals("co-host")) hosts.add(value);
            serverPut(m, INFO, "co-host", hosts, r);
        } else if (key.equals("acting-host") || key.equals("un-acting-host")) {
            serverPut(m, INFO, "acting-host", prim(key.equals("acting-host") ? value : info(m, "origin-host")), r);
        } else {
            serverPut(m, INFO, key, prim(value), null);
        }
    }

    /** A host's nickname or raisehand write goes into the member's record, put to every member. */
    private void setMemberField(Meeting m, String target, String key, String value) {
        JsonObject entry = data(m, "meeting_user").getAsJsonObject(target);
        if (entry == null || !entry.get("v").isJsonObject()) return;
        JsonObject record = entry.getAsJsonObject("v").deepCopy();
        record.addProperty(key, value);
        if (key.equals("nickname")) {
            JsonObject reason = record.has("reason") && record.get("reason").isJsonObject() ? record.getAsJsonObject("reason") : new JsonObject();
            reason.addProperty("nicknameReason", "host_to_me");
            record.add("reason", reason);
        }
        serverPut(m, "meeting_user", target, record, null);
    }

    // ---------------------------------------------------------------- store and delivery

    private Meeting byId(String id) {
        Meeting m = meetings.get(id);
        if (m == null) throw new Fail(ERR_NOT_FOUND, "no meeting " + id);
        return m;
    }

    /** The latest meeting created on that channel. */
    private Meeting byChannel(String channelId) {
        Meeting hit = null;
        for (Meeting m : meetings.values()) if (m.channelId.equals(channelId)) hit = m;
        if (hit == null) throw new Fail(ERR_NOT_FOUND, "no meeting on channel " + channelId);
        return hit;
    }

    private static JsonObject data(Meeting m, String group) {
        if (!m.store.has(group)) m.store.add(group, obj("data", new JsonObject(), "opt", new JsonArray()));
        return m.store.getAsJsonObject(group).getAsJsonObject("data");
    }

    private static String info(Meeting m, String key) {
        JsonObject entry = data(m, INFO).getAsJsonObject(key);
        return entry != null && entry.get("v").isJsonPrimitive() ? entry.get("v").getAsString() : "";
    }

    private static JsonArray coHosts(Meeting m) {
        JsonObject entry = data(m, INFO).getAsJsonObject("co-host");
        return entry != null && entry.get("v").isJsonArray() ? entry.getAsJsonArray("v") : new JsonArray();
    }

    private static boolean isHost(Meeting m, String u) {
        return u.equals(info(m, "origin-host")) || u.equals(info(m, "acting-host")) || coHosts(m).contains(prim(u));
    }

    /** Stores a value written by the server and sends the put to every member. */
    private void serverPut(Meeting m, String group, String key, JsonElement v, JsonObject r) {
        data(m, group).add(key, obj("v", v, "by", SERVER));
        JsonObject d = obj("op", "put", "meetingId", m.id, "appid", APP_ID, "by", SERVER, "g", group, "k", key, "v", v);
        if (r != null) d.add("r", r);
        toMembers(m, "ot/data", d, null);
    }

    /** Removes an entry and sends the del, with the removed entry as "v", to every member. */
    private void serverDel(Meeting m, String group, String key) {
        JsonElement old = data(m, group).remove(key);
        if (old != null) toMembers(m, "ot/data", obj("op", "del", "meetingId", m.id, "appid", APP_ID, "by", SERVER, "g", group, "k", key, "v", old), null);
    }

    private void toMembers(Meeting m, String channel, JsonObject d, String exceptUser) {
        for (String u : m.members) if (!u.equals(exceptUser)) toUser(u, channel, d);
    }

    private void toUser(String userid, String channel, JsonObject d) {
        for (WebSocket ws : socketsOf(userid)) send(ws, channel, d);
    }

    private List<WebSocket> socketsOf(String userid) {
        List<WebSocket> out = new ArrayList<>();
        bound.forEach((ws, s) -> { if (s.userid.equals(userid)) out.add(ws); });
        return out;
    }

    private static void send(WebSocket ws, String channel, JsonObject d) {
        ws.send(obj("Channel", channel, "From", SERVER, "To", "", "At", System.currentTimeMillis(), "Data", d.toString()).toString());
    }

    // ---------------------------------------------------------------- JSON helpers

    /** Builds an object from key, value pairs; values may be JSON elements, numbers, booleans or strings. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean f ? new JsonPrimitive(f) : prim(v.toString()));
        }
        return o;
    }

    private static JsonPrimitive prim(String s) {
        return new JsonPrimitive(s);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() || str(o, key).isEmpty() ? 0 : e.getAsLong();
    }
}
