/*
 * Checks that the in-meeting service reports the local user id, channel and meeting id after a
 * join, clears the channel when the meeting ends, and reports the new channel after a second join
 * on the same login. bob creates the first meeting over HTTP, so its id can be compared with the
 * one the service reports, and his meeting list calls confirm the server recorded each join as
 * alice's.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.server.ProtocolMember;

public class SessionValuesTest extends EngineTestBase {

    /**
     * Builds a one-field request body for the HTTP calls.
     */
    private static JsonObject body(String key, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        return body;
    }

    @Test
    public void loginAndMeetingIdsHoldAcrossTwoJoins() {
        ProtocolMember bob = new ProtocolMember(server, "bob");
        bob.login();
        String first = bob.post("/meeting/create", body("channelId", "ch1")).get("meetingId").getAsString();
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        InMeetingService service = engine.getInMeetingService();
        service.addObserver(observer.as(InMeetingServiceObserver.class));
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams("ch1"), cb)));
        assertEquals("alice", service.getLocalUserId());
        assertEquals("ch1", service.getChannelId());
        assertEquals(first, service.getMeetingId());
        // The server counts the join as alice's on ch1: bob's meeting is in her list.
        JsonArray listed = bob.post("/meeting/list", body("userid", "alice")).getAsJsonArray("meetings");
        assertEquals(1, listed.size());
        assertEquals("ch1", listed.get(0).getAsJsonObject().get("channelId").getAsString());

        // Ending the meeting from bob's side reaches alice as onMeetingEnd, after which the
        // channel id is null.
        bob.post("/meeting/endmeeting", body("meetingId", first));
        observer.await("onMeetingEnd:");
        assertNull(service.getChannelId());

        create("ch2");
        // The second join needs no new login; the same local user id is reported.
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams("ch2"), cb)));
        assertEquals("alice", service.getLocalUserId());
        assertEquals("ch2", service.getChannelId());
        assertEquals("alice", service.getCurrentUserInfo().getUserid());
        // Two meetings are now listed for alice, one for each join.
        assertEquals(2, bob.post("/meeting/list", body("userid", "alice")).getAsJsonArray("meetings").size());
        bob.close();
    }
}
