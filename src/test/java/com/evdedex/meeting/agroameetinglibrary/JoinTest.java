package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

import app.agora.AgoraApiClient;
import stubs.server.ProtocolMember;

public class JoinTest extends EngineTestBase {

    @Test
    public void joinConnectSeeMembersAndLeave() {
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        InMeetingService service = createJoinAndConnect("ch1", observer);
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
        AgoraApiClient.getInstance().getEventHandler().onUserJoined(bob.agoraUserId, 0);
        observer.await("onRemoteUserJoinRtc:bob");

        JsonObject leave = new JsonObject();
        leave.addProperty("meetingId", bob.meetingId);
        bob.post("/meeting/leave", leave);
        observer.await("onUserLeave:bob");
        assertEquals(1, service.getUserCount());
    }
}
