package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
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
import java.util.function.BooleanSupplier;

import app.agora.AgoraApiClient;
import app.agora.Heartbeat;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.ScreenShareManager;
import app.config.AppConfig;
import app.meeting.user.RemoteUserManager;
import stubs.server.MeetingServer;

/** Starts each test on a new meeting server and new library singletons, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected MeetingServer server;
    protected AgoraMeetingEngine engine;
    protected Application app;

    @Before
    public void startServerAndLibrary() throws Exception {
        if (Heartbeat.instance != null) Heartbeat.instance.timer.cancel();
        Heartbeat.instance = null;
        AppConfig.instance = null;
        MeetingClient.instance = null;
        RemoteUserManager.instance = null;
        AgoraApiClient.instance = null;
        MeetingApiClient.instance = null;
        ScreenShareManager.instance = null;
        Field field = AgoraMeetingEngine.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        server = new MeetingServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        engine = AgoraMeetingEngine.getInstance();
    }

    @After
    public void stopServerAndLibrary() throws Exception {
        engine.release();
        server.shutdown();
    }

    protected AgoraMeetingInitParams initParams() {
        AgoraMeetingInitParams params = new AgoraMeetingInitParams();
        params.setContext(app);
        params.setServerUrl(server.httpUrl());
        params.setWebSocketUrl(server.wsUrl());
        return params;
    }

    /** Idles the main looper, where the library reports, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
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

    /** Calls an action that reports one code, waits for it and returns it with its message. */
    protected static Object[] result(java.util.function.Consumer<AgoraMeetingDefine.ActionCallback> action) {
        Object[] result = new Object[2];
        action.accept((code, msg) -> {
            result[0] = code;
            result[1] = msg;
        });
        await(() -> result[0] != null);
        return result;
    }

    protected static int code(java.util.function.Consumer<AgoraMeetingDefine.ActionCallback> action) {
        return (Integer) result(action)[0];
    }

    protected void initializeAndLogin(String userid) {
        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket-" + userid;
        login.userid = userid;
        login.avatar = "avatar-" + userid;
        assertEquals(0, code(cb -> engine.login(login, cb)));
    }
}
