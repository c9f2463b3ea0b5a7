/*
 * Checks that the server passes OT data both ways between a library member and a member that
 * speaks the protocol directly. Alice's put reaches bob as an ot/data envelope, bob's put reaches
 * the library's observer and its stored group, and after alice ends the meeting bob's join returns
 * ERR_FINISHED.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.ProtocolMember.on;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

/** The meeting server stand-in between a library member and a member speaking the protocol. */
public class MeetingServerTest extends EngineTestBase {

    @Test
    public void putsCrossBetweenMembersAndTheFinishedMeetingRefusesJoin() {
        initializeAndLogin("alice");
        createJoinAndConnect("ch1", new Recorder());
        ProtocolMember bob = joinOther("bob", "ch1");
        InMeetingOTDataController ot = engine.getInMeetingService().getInMeetingOTDataController();
        Recorder received = new Recorder();
        ot.addObserver(received.as(InMeetingOTDataController.InMeetingOTDataControllerObserver.class));

        ot.put("notes", "fromAlice", "hello");
        JsonObject put = bob.awaitEnvelope(on("ot/data", "op", "put", "g", "notes", "k", "fromAlice"), 5000);
        // The value is checked with contains instead of equality.
        assertTrue(put.getAsJsonObject("Data").get("v").getAsString().contains("hello"));

        bob.put("notes", "fromBob", new JsonPrimitive("hi"));
        // Any recorded observer event whose text mentions fromBob shows his put has arrived.
        await(() -> received.events.stream().anyMatch(e -> e.contains("fromBob")));
        // The group keeps its entries under data, with each key holding its value in v.
        assertEquals("hi", ot.getGroup("notes").getAsJsonObject("data").getAsJsonObject("fromBob").get("v").getAsString());

        assertEquals(0, code(cb -> engine.getMeetingService().end(cb)));
        assertEquals(MeetingServer.ERR_FINISHED, bob.join("ch1").get("errcode").getAsInt());
        bob.close();
    }
}
