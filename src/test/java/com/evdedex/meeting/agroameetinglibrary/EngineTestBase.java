/*
 * Gives each Robolectric test a new meeting server on a free port and a library whose static
 * singletons have been cleared, then offers helpers that run the library's callback-based API as
 * plain blocking steps. Setup clears the singletons before getInstance, and teardown releases the
 * engine and shuts the server down. result and code capture a callback's values in an array and
 * wait through await, which idles the main looper so posted callbacks can run. The helpers build
 * on each other: initializeAndLogin, then create, then createJoinAndConnect, then joinOther, and
 * meetingWithBob chains them. Recorder turns an observer interface into text events that tests
 * wait on.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import app.agora.AgoraApiClient;
import app.agora.Heartbeat;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.ScreenShareManager;
import app.config.AppConfig;
import app.meeting.user.RemoteUserManager;
import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

import com.google.gson.JsonObject;

/** Starts each test on a new meeting server and new library singletons, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected MeetingServer server;
    protected AgoraMeetingEngine engine;
    protected Application app;

    @Before
    public void startServerAndLibrary() throws Exception {
        // The heartbeat timer is cancelled before its instance is dropped; otherwise its thread
        // would keep firing into the next test.
        if (Heartbeat.instance != null) Heartbeat.instance.timer.cancel();
        // Nulling these instances makes the next getInstance on each build a new object, so no
        // state from the previous test carries over.
        Heartbeat.instance = null;
        AppConfig.instance = null;
        MeetingClient.instance = null;
        RemoteUserManager.instance = null;
        AgoraApiClient.instance = null;
        MeetingApiClient.instance = null;
        ScreenShareManager.instance = null;
        // The engine's instance field is cleared through reflection; passing null as the target
        // works because the field is static.
        Field field = AgoraMeetingEngine.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        server = new MeetingServer();
        // Port 0 lets the server choose a free port, and initParams reads httpUrl and wsUrl after
        // this point so the URLs match it.
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        // Both permissions start granted; a test that wants them denied overrides this before it
        // initializes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        engine = AgoraMeetingEngine.getInstance();
    }

    @After
    public void stopServerAndLibrary() throws Exception {
        // Release is skipped when assertLockFree found the meeting lock held, because release
        // would block on that lock; the server is still shut down.
        if (!lockHeld) engine.release();
        server.shutdown();
    }

    protected AgoraMeetingInitParams initParams() {
        // Each call builds a new params object, so a test can blank one field without affecting
        // later calls.
        AgoraMeetingInitParams params = new AgoraMeetingInitParams();
        params.setContext(app);
        params.setServerUrl(server.httpUrl());
        params.setWebSocketUrl(server.wsUrl());
        return params;
    }

    /** Idles the main looper, where the library reports, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time; each round idles the looper first, so
        // callbacks posted there have run before the condition is checked, then sleeps 10 ms so
        // socket and HTTP threads can progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Whether the call throws. */
    protected static boolean fails(Runnable call) {
        // Only a RuntimeException counts as failing; an Error such as an AssertionError is not
        // caught and ends the test.
        try {
            call.run();
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Set when assertLockFree fails: release would then wait for that lock forever. */
    private boolean lockHeld;

    /** Fails when another thread keeps the meeting lock, as one that threw while holding it would. */
    protected void assertLockFree() throws InterruptedException {
        ReentrantLock lock = MeetingClient.getInstance().lock;
        // tryLock waits up to five seconds; the outcome is saved before the assertion so teardown
        // still knows about it if the assertion fails.
        lockHeld = !lock.tryLock(5, TimeUnit.SECONDS);
        assertFalse("lock left held", lockHeld);
        // The hold taken by tryLock is given back so the library can use the lock again.
        lock.unlock();
    }

    /** Calls an action that reports one code, waits for it and returns it with its message. */
    protected static Object[] result(java.util.function.Consumer<AgoraMeetingDefine.ActionCallback> action) {
        // Slot 0 holds the code and slot 1 the message; waiting ends once a code is stored, and
        // the message may still be null.
        Object[] result = new Object[2];
        action.accept((code, msg) -> {
            result[0] = code;
            result[1] = msg;
        });
        await(() -> result[0] != null);
        return result;
    }

    protected static int code(java.util.function.Consumer<AgoraMeetingDefine.ActionCallback> action) {
        // The code is unboxed from the result array, so the action's callback must have supplied
        // an Integer.
        return (Integer) result(action)[0];
    }

    protected void initializeAndLogin(String userid) {
        // Login needs a successful initialize first; ticket and avatar are derived from the
        // userid, so "alice" gives "ticket-alice" and "avatar-alice".
        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket-" + userid;
        login.userid = userid;
        login.avatar = "avatar-" + userid;
        assertEquals(0, code(cb -> engine.login(login, cb)));
    }

    /** Creates a meeting on channelId as the logged-in user; returns its meeting id. */
    protected String create(String channelId) {
        AgoraMeetingCreateMeetingParams params = new AgoraMeetingCreateMeetingParams();
        params.setTitle("title-" + channelId);
        params.channelId = channelId;
        String[] created = new String[2];
        // This assertion runs on the main looper while await idles it, so a nonzero code fails the
        // test with the server message as its text.
        engine.getMeetingService().create(params, (code, msg, meetingId, channel) -> {
            assertEquals(msg, 0, code);
            created[0] = meetingId;
            created[1] = channel;
        });
        await(() -> created[0] != null);
        // The channel reported back must equal the one requested.
        assertEquals(channelId, created[1]);
        return created[0];
    }

    protected AgoraMeetingJoinMeetingParams joinParams(String channelId) {
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = channelId;
        // Joining with microphone, camera and the nickname "nick" gives tests known values to read
        // back from getCurrentUserInfo.
        params.microphone = true;
        params.camera = true;
        params.nickname = "nick";
        return params;
    }

    /** Creates and joins a meeting and connects to its media channel; returns the service. */
    protected InMeetingService createJoinAndConnect(String channelId, Recorder observer) {
        create(channelId);
        InMeetingService service = engine.getInMeetingService();
        // The observer is added before join so the join and connect events are recorded.
        service.addObserver(observer.as(InMeetingServiceObserver.class));
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams(channelId), cb)));
        service.connect();
        // The awaited event is named after the local user id, as Recorder formats "name:args".
        observer.await("onLocalUserJoinRtc:" + service.getLocalUserId());
        return service;
    }

    /** A second member, speaking the protocol, in the meeting on channelId with its member record. */
    protected ProtocolMember joinOther(String userid, String channelId) {
        // The member logs in, opens its socket, joins with errcode 0 and sends init, then writes
        // its own record into the meeting_user group under its userid.
        ProtocolMember other = new ProtocolMember(server, userid);
        other.login();
        assertNotNull(other.openSocket());
        assertEquals(0, other.join(channelId).get("errcode").getAsInt());
        other.init();
        JsonObject record = new JsonObject();
        record.addProperty("userid", userid);
        record.addProperty("nickname", "nick-" + userid);
        record.addProperty("avatar", "avatar-" + userid);
        // The record carries both media ids the member received, so the library can map media
        // users back to this userid.
        record.addProperty("agoraUserId", other.agoraUserId);
        record.addProperty("agoraShareUserId", other.agoraShareUserId);
        record.addProperty("microphone", "on");
        record.addProperty("camera", "on");
        other.put("meeting_user", userid, record);
        return other;
    }

    /** bob, set by meetingWithBob: the other member of alice's meeting. */
    protected ProtocolMember bob;

    /** alice's meeting on channelId, connected, with bob seen joining it. */
    protected InMeetingService meetingWithBob(String channelId, Recorder observer) {
        // This sets the bob field as a side effect for tests that use it afterwards.
        initializeAndLogin("alice");
        InMeetingService service = createJoinAndConnect(channelId, observer);
        bob = joinOther("bob", channelId);
        observer.await("onUserJoin:bob");
        return service;
    }

    /** An observer of any interface that records each call as "name:arg,arg". */
    protected static final class Recorder implements InvocationHandler {
        /**
         * events keeps the text form for waiting, calls keeps the raw arguments for last;
         * copy-on-write lists let callback threads append while the test thread reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<Object[]> calls = new CopyOnWriteArrayList<>();

        public <T> T as(Class<T> type) {
            // The proxy implements only the single requested interface and routes each call to
            // invoke.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods are answered by identity and not recorded, so the proxy can be stored
            // and removed from observer collections.
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "Recorder";
            }
            // Arrays.toString gives "[bob]", and the brackets are cut, so onUserJoin("bob")
            // becomes "onUserJoin:bob" and a call with no arguments becomes "onMuteAll:".
            String text = Arrays.toString(args == null ? new Object[0] : args);
            // The ", " replacement also applies inside argument text, such as the JSON in
            // acting-host reasons; returning null means observer methods that return primitives
            // would fail on unboxing.
            events.add(method.getName() + ":" + text.substring(1, text.length() - 1).replace(", ", ","));
            calls.add(new Object[]{method.getName(), args});
            return null;
        }

        public void await(String event) {
            // The event must match exactly, arguments included.
            EngineTestBase.await(() -> events.contains(event));
        }

        /** The arguments of the last call of that name. */
        public Object[] last(String name) {
            // The scan runs from the newest call; null means no call of that name was recorded.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) return (Object[]) calls.get(i)[1];
            }
            return null;
        }
    }
}
