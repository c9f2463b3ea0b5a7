/*
 * Tests the engine's session life cycle against the stub meeting server: login before initialize,
 * refusal when the user is logged in elsewhere and force login, token login, observer events for
 * messages, token expiry and a forced login elsewhere, the difference between logout and release,
 * local user info carried into a join, per-user settings and the version strings.
 * publishUntilReceived is the shared step that proves the engine's socket is logged in before a
 * test goes on.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.HashMap;

import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

public class SessionTest extends EngineTestBase {

    private AgoraMeetingLoginParams login(String userid, boolean force) {
        // With force true, login succeeds even while another session of the user holds a socket,
        // and that session is sent sys/logout.
        AgoraMeetingLoginParams params = new AgoraMeetingLoginParams();
        params.ticket = "ticket-" + userid;
        params.userid = userid;
        params.force = force;
        return params;
    }

    /** Publishes until the message arrives, which needs the engine's socket login on the server. */
    private void publishUntilReceived(String userid, Recorder observer) {
        await(() -> {
            // Each try publishes again, since a message sent before the socket login does not
            // reach the observer.
            server.publish(userid, "hello");
            return observer.events.contains("onReceiveMessage:hello");
        });
    }

    @Test
    public void loginRefusalsAndForceLogin() {
        // Before initialize, both login forms return the not-initialized code.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, code(cb -> engine.login(login("bob", false), cb)));
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, code(cb -> engine.loginByToken("t", "bob", "", cb)));
        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));

        // Another bob session with an open socket makes a plain login fail with the server's code
        // and message, and the engine stays logged out.
        ProtocolMember other = new ProtocolMember(server, "bob");
        other.login();
        assertNotNull(other.openSocket());
        assertArrayEquals(new Object[]{MeetingServer.ERR_ALREADY_LOGIN, "user is already logged in"},
                result(cb -> engine.login(login("bob", false), cb)));
        assertFalse(engine.isLogin());

        // A forced login succeeds and the server tells the other session to log out.
        assertEquals(0, code(cb -> engine.login(login("bob", true), cb)));
        assertTrue(engine.isLogin());
        assertNotNull(other.awaitEnvelope(ProtocolMember.on("sys/logout", "userid", "bob"), 5000));
        // Once logged in, a login as another user is refused with the library's own already-login
        // code rather than a server code.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, code(cb -> engine.login(login("carol", false), cb)));
        other.close();
    }

    @Test
    public void loginByTokenRefreshesTheSameUserOnly() {
        ProtocolMember member = new ProtocolMember(server, "alice");
        member.login();
        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));
        // The token comes from a separate alice member's HTTP login, and the engine takes that
        // session over.
        assertEquals(0, code(cb -> engine.loginByToken(member.token, "alice", "pic", cb)));
        assertTrue(engine.isLogin());
        Recorder observer = new Recorder();
        engine.addObserver(observer.as(AgoraMeetingEngine.AgoraMeetingObserver.class));
        publishUntilReceived("alice", observer);

        // ALICE is accepted as the same user, bob is refused with the already-login code, and an
        // unknown token gets the server's token error; the engine stays logged in through all
        // three.
        assertEquals(0, code(cb -> engine.loginByToken(member.token, "ALICE", "pic", cb)));
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, code(cb -> engine.loginByToken(member.token, "bob", "", cb)));
        assertEquals(MeetingServer.ERR_TOKEN, code(cb -> engine.loginByToken("unknown", "alice", "", cb)));
        assertTrue(engine.isLogin());
        create("ch1");
        member.close();
    }

    @Test
    public void observersHearMessageTokenTimeoutAndLogout() {
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        engine.addObserver(observer.as(AgoraMeetingEngine.AgoraMeetingObserver.class));
        publishUntilReceived("alice", observer);

        // With the token expired, dropping the socket ends in onTokenTimeout and the engine loses
        // its login.
        server.expireTokens("alice");
        server.dropSockets("alice");
        observer.await("onTokenTimeout:");
        await(() -> !engine.isLogin());

        assertEquals(0, code(cb -> engine.login(login("alice", false), cb)));
        // The observer is registered again and its events cleared, so the hello check below cannot
        // match the earlier message.
        engine.addObserver(observer.as(AgoraMeetingEngine.AgoraMeetingObserver.class));
        observer.events.clear();
        publishUntilReceived("alice", observer);
        ProtocolMember member = new ProtocolMember(server, "alice");
        // A forced HTTP login by another alice session makes the engine hear onLogout and drop its
        // login while staying initialized.
        assertEquals(0, member.post("/user/forcelogin", loginBody("alice")).get("errcode").getAsInt());
        observer.await("onLogout:");
        await(() -> !engine.isLogin());
        assertTrue(engine.isInitialized());
        member.close();
    }

    private static JsonObject loginBody(String userid) {
        JsonObject body = new JsonObject();
        body.addProperty("ticket", "ticket-" + userid);
        body.addProperty("userid", userid);
        return body;
    }

    @Test
    public void logoutKeepsInitializationReleaseDoesNot() {
        initializeAndLogin("alice");
        // logout ends the login but keeps initialization and clears the meeting service, so
        // another user can log in at once.
        engine.logout();
        assertFalse(engine.isLogin());
        assertTrue(engine.isInitialized());
        assertNull(engine.getMeetingService());
        assertEquals(0, code(cb -> engine.login(login("bob", false), cb)));

        // release also drops initialization, so login fails until initialize runs again.
        engine.release();
        assertFalse(engine.isInitialized());
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, code(cb -> engine.login(login("carol", false), cb)));
        initializeAndLogin("carol");
        assertTrue(engine.isLogin());
    }

    @Test
    public void localUserInfoReachesTheJoinedMember() {
        assertEquals(0, code(cb -> engine.initialize(initParams(), cb)));
        // There is no local user info before login.
        assertNull(engine.getLocalUserInfo());
        assertEquals(0, code(cb -> engine.login(login("alice", false), cb)));
        engine.setLocalUserInfo("Nick", "pic");
        assertEquals("Nick", engine.getLocalUserInfo().getNickname());
        assertEquals("pic", engine.getLocalUserInfo().getAvatar());

        create("ch1");
        AgoraMeetingJoinMeetingParams params = joinParams("ch1");
        // With no nickname in the join parameters, the join takes the nickname and avatar set on
        // the engine.
        params.nickname = null;
        assertEquals(0, code(cb -> engine.getMeetingService().join(params, cb)));
        InMeetingUserInfo me = engine.getInMeetingService().getCurrentUserInfo();
        assertEquals("Nick", me.getNickname());
        assertEquals("pic", me.getAvatar());
    }

    @Test
    public void settingsArePerUser() {
        initializeAndLogin("alice");
        MeetingSettingsHelper settings = engine.getMeetingSettingsHelper();
        // alice's choices are stored under her id; bob has none yet, so after his login all three
        // switches read on.
        settings.setOpenMicrophone(false);
        settings.setOpenCamera(false);
        settings.setOpenSpeaker(true);
        assertFalse(settings.isOpenMicrophone());
        assertFalse(settings.isOpenCamera());
        assertTrue(settings.isOpenSpeaker());
        settings.setOpenSpeaker(false);
        assertFalse(settings.isOpenSpeaker());

        engine.logout();
        assertEquals(0, code(cb -> engine.login(login("bob", false), cb)));
        assertTrue(settings.isOpenMicrophone());
        assertTrue(settings.isOpenCamera());
        assertTrue(settings.isOpenSpeaker());
    }

    @Test
    public void versionInfo() {
        // Both the version and the version-info entries are fixed strings.
        assertEquals("1.0", engine.version());
        HashMap<?, ?> info = engine.getVersionInfo();
        assertEquals("android_sdk_ver", info.get("ver"));
        assertEquals("android_sdk_commit", info.get("commit"));
    }
}
