/*
 * Tests how the engine recovers when its meeting socket is lost. Each test joins a meeting, then
 * uses awayWhile to have the stub server drop and refuse alice's socket, changes server state
 * through another protocol member during that gap, and lets sockets in again. The first test
 * expects a reconnect, a data reload and the nickname change that was missed while away. The
 * second expects the rejoin to be refused because the meeting ended, reported through
 * onLeaveByNetwork with the server's code and the earlier join parameters.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import app.agora.AgoraApiClient;
import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

public class NetworkTest extends EngineTestBase {

    /** The server closes alice's socket and refuses new ones until the action has run. */
    private void awayWhile(Recorder observer, Runnable action) {
        // Sockets are refused before the drop so the engine cannot reconnect straight away, which
        // would let it see the change live instead of after the gap.
        server.refuseSockets(true);
        server.dropSockets("alice");
        // Waiting for the loss event makes sure the engine noticed the drop before the action
        // changes anything on the server.
        observer.await("onNetworkLost:");
        action.run();
        server.refuseSockets(false);
    }

    @Test
    public void droppedSocketReconnectsRejoinsAndReportsMissedChanges() {
        AgoraMeetingInitParams params = initParams();
        // Asks for lost-network events, which awayWhile waits on as onNetworkLost.
        params.setNeedLostEvent(true);
        assertEquals(0, code(cb -> engine.initialize(params, cb)));
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.ticket = "ticket-alice";
        login.userid = "alice";
        assertEquals(0, code(cb -> engine.login(login, cb)));
        Recorder observer = new Recorder();
        InMeetingService service = createJoinAndConnect("ch1", observer);
        ProtocolMember bob = joinOther("bob", "ch1");
        observer.await("onUserJoin:bob");

        awayWhile(observer, () -> {
            // bob rewrites his own meeting_user record with a new nickname while alice is away;
            // waiting until bob sees an envelope containing bobby means the server holds the
            // change before alice comes back, so she can only learn it from the reload.
            JsonObject record = new JsonObject();
            record.addProperty("userid", "bob");
            record.addProperty("nickname", "bobby");
            record.addProperty("agoraUserId", bob.agoraUserId);
            record.addProperty("microphone", "on");
            record.addProperty("camera", "on");
            bob.put("meeting_user", "bob", record);
            bob.init();
            assertNotNull(bob.awaitEnvelope(e -> e.toString().contains("bobby"), 5000));
        });
        observer.await("onNetworkReConnected:");
        observer.await("onReLoadData:");
        // The record bob wrote has no reason object, and the event's last field is null.
        observer.await("onUserNicknameChange:bob,bobby,null");
        // Still two users after the reload, so bob was not counted twice.
        assertEquals(2, service.getUserCount());
        assertEquals("bobby", service.getUserInfoById("bob").getNickname());

        // Calls the handler as the RTC engine would; uid 0 is reported under the local user's id,
        // alice, with the two quality values passed through.
        AgoraApiClient.getInstance().getEventHandler().onNetworkQuality(0, 2, 4);
        observer.await("onNetworkQuality:alice,2,4");
    }

    @Test
    public void rejoinRefusedByServerLeavesByNetworkWithItsCode() {
        initializeAndLogin("alice");
        ProtocolMember bob = new ProtocolMember(server, "bob");
        bob.login();
        JsonObject meeting = new JsonObject();
        meeting.addProperty("channelId", "ch2");
        String meetingId = bob.post("/meeting/create", meeting).get("meetingId").getAsString();
        Recorder observer = new Recorder();
        engine.getInMeetingService().addObserver(observer.as(InMeetingServiceObserver.class));
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams("ch2"), cb)));

        // Ending the meeting while alice is away means her rejoin after the reconnect is refused.
        awayWhile(observer, () -> {
            JsonObject end = new JsonObject();
            end.addProperty("meetingId", meetingId);
            assertEquals(0, bob.post("/meeting/endmeeting", end).get("errcode").getAsInt());
        });
        observer.await("onNetworkReConnected:");
        // onLeaveByNetwork can arrive some time after the reconnect event, so the test polls for
        // it.
        await(() -> observer.last("onLeaveByNetwork") != null);
        Object[] left = observer.last("onLeaveByNetwork");
        // The first argument is the server's finished-meeting code; the second carries the
        // channel, nickname and microphone setting of the earlier join.
        assertEquals(MeetingServer.ERR_FINISHED, left[0]);
        AgoraMeetingJoinMeetingParams rejoin = (AgoraMeetingJoinMeetingParams) left[1];
        assertEquals("ch2", rejoin.channelId);
        assertEquals("nick", rejoin.nickname);
        assertTrue(rejoin.microphone);
    }
}
