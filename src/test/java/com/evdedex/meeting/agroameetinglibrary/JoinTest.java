/*
 * Exercises the path from join to leave between the library and members that speak the protocol
 * directly. One test connects, sees bob's record appear, maps his media user id back to his
 * userid, and sees him leave. Others cover a join that times out while the server refuses sockets
 * and then succeeds, devices switched off when permissions are denied, a wrong password refused
 * with the server's own code, and an ended meeting reaching bob and refusing later joins.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.ProtocolMember.on;

import android.Manifest;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import app.agora.AgoraApiClient;
import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

public class JoinTest extends EngineTestBase {

    @Test
    public void joinConnectSeeMembersAndLeave() {
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        InMeetingService service = createJoinAndConnect("ch1", observer);
        // The connect-success event has already been recorded by the time the local media join is
        // reported.
        assertTrue(observer.events.contains("onConnectSuccess:"));
        assertEquals("alice", service.getLocalUserId());
        assertEquals("ch1", service.getChannelId());

        ProtocolMember bob = joinOther("bob", "ch1");
        observer.await("onUserJoin:bob");
        assertEquals(2, service.getUserCount());
        assertTrue(service.getUserList().containsAll(Arrays.asList("alice", "bob")));
        assertEquals("nick-bob", service.getUserInfoById("bob").getNickname());
        assertEquals("bob", service.getUserInfoByAgoraUserId(bob.agoraUserId).getUserid());
        assertEquals("nick", service.getCurrentUserInfo().getNickname());
        // The media event handler is called directly, as the media SDK would call it, and the
        // library maps that media user id to bob.
        AgoraApiClient.getInstance().getEventHandler().onUserJoined(bob.agoraUserId, 0);
        observer.await("onRemoteUserJoinRtc:bob");

        JsonObject leave = new JsonObject();
        leave.addProperty("meetingId", bob.meetingId);
        // Bob leaves over HTTP instead of the socket, and the library still reports his departure.
        bob.post("/meeting/leave", leave);
        observer.await("onUserLeave:bob");
        assertEquals(1, service.getUserCount());
    }

    @Test
    public void joinWaitsForTheOpeningSocketOrTimesOut() {
        server.refuseSockets(true);
        AgoraMeetingInitParams params = initParams();
        // A WebSocket timeout of 1 expires within the single second of looper time idled below.
        params.setWebSocketTimeout(1);
        assertEquals(0, code(cb -> engine.initialize(params, cb)));
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket-alice";
        login.userid = "alice";
        assertEquals(0, code(cb -> engine.login(login, cb)));
        create("ch1");
        Object[] timedOut = new Object[1];
        engine.getMeetingService().join(joinParams("ch1"), (code, msg) -> timedOut[0] = code);
        // idleFor advances the looper's clock by a second instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT, timedOut[0]);

        // Once sockets are accepted again the same join succeeds, so the timed-out attempt left
        // nothing that blocks a retry.
        server.refuseSockets(false);
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams("ch1"), cb)));
        assertEquals("nick", engine.getInMeetingService().getCurrentUserInfo().getNickname());
    }

    @Test
    public void connectSwitchesOffDeniedDevicesAndTheJoinStopsTheWatchdog() {
        // This reverses the grant made in setup and must come before initialize.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        InMeetingService service = createJoinAndConnect("ch1", observer);
        observer.await("onConnectSuccess:");
        assertTrue(observer.events.contains("onAskPermissionOpenMicrophoneAndCamera:"));
        InMeetingUserInfo me = service.getCurrentUserInfo();
        assertEquals("off", me.getMicrophone());
        assertEquals("off", me.getCamera());
        // The reason "system" marks devices switched off because permission was denied.
        assertEquals("system", me.getReason().getMicrophoneReason());
        assertEquals("system", me.getReason().getCameraReason());

        // Ten simulated seconds pass with no join timeout, as the completed join stopped the
        // watchdog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(observer.events.contains("onJoinChannelTimeout:"));
    }

    @Test
    public void refusedJoinGivesTheServerCodeAndLeaveReachesTheOthers() {
        // Bob creates a password-protected meeting himself, so alice joins a meeting she did not
        // create.
        ProtocolMember bob = new ProtocolMember(server, "bob");
        bob.login();
        JsonObject meeting = new JsonObject();
        meeting.addProperty("channelId", "ch1");
        meeting.addProperty("password", "secret");
        assertEquals(0, bob.post("/meeting/create", meeting).get("errcode").getAsInt());
        assertNotNull(bob.openSocket());
        assertEquals(0, bob.join("ch1").get("errcode").getAsInt());

        initializeAndLogin("alice");
        AgoraMeetingJoinMeetingParams params = joinParams("ch1");
        params.password = "guess";
        // The server's password error code reaches the callback unchanged.
        assertEquals(MeetingServer.ERR_PASSWORD, code(cb -> engine.getMeetingService().join(params, cb)));
        params.password = "secret";
        assertEquals(0, code(cb -> engine.getMeetingService().join(params, cb)));
        // A library join is seen by bob as a put of alice's meeting_user entry, and leaving as a
        // del of it.
        assertNotNull(bob.awaitEnvelope(on("ot/data", "op", "put", "g", "meeting_user", "k", "alice"), 5000));
        assertEquals(0, code(cb -> engine.getMeetingService().leave(cb)));
        assertNotNull(bob.awaitEnvelope(on("ot/data", "op", "del", "g", "meeting_user", "k", "alice"), 5000));
        bob.close();
    }

    @Test
    public void endReachesEveryMemberAndTheFinishedMeetingRefusesJoin() {
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        createJoinAndConnect("ch1", observer);
        ProtocolMember bob = joinOther("bob", "ch1");
        assertEquals(0, code(cb -> engine.getMeetingService().end(cb)));
        observer.await("onMeetingEnd:");
        // Ending the meeting sends bob a status control with datavalue finished.
        assertNotNull(bob.awaitEnvelope(on("meeting/control", "group", "meeting_info", "datakey", "status", "datavalue", "finished"), 5000));
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_MEETING_FINISHED,
                code(cb -> engine.getMeetingService().join(joinParams("ch1"), cb)));
        bob.close();
    }
}
