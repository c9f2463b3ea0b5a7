/*
 * Tests the shared key-value groups sent on the ot/data channel. Values the library puts or
 * deletes must show in its own group copy and reach bob as envelopes attributed to alice; bob's
 * changes must reach the library's observers and copy; an entry that fails to parse must not block
 * later ones; and a put under meeting_extattr_info must raise a custom-value change event on the
 * service observer.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static stubs.server.ProtocolMember.on;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;


public class OtDataTest extends EngineTestBase {

    /** The value under key, read back as the interface says: its JSON element turned into a string. */
    private static String value(InMeetingOTDataController ot, String key) {
        // Each entry is an object whose v field holds the value as JSON text, so a v of "\"red\""
        // parses back to red; a key missing from data gives null.
        JsonObject data = ot.getGroup("custom").getAsJsonObject("data");
        return data.has(key) ? JsonParser.parseString(data.getAsJsonObject(key).get("v").getAsString()).getAsString() : null;
    }

    private static boolean received(Recorder events, String op, String key) {
        // The second element of each recorded call holds the arguments, and the first argument is
        // the data object; requiring by to be bob keeps alice's own puts from matching.
        return events.calls.stream().anyMatch(c -> {
            JsonObject data = (JsonObject) ((Object[]) c[1])[0];
            return data.get("op").getAsString().equals(op) && data.get("k").getAsString().equals(key) && data.get("by").getAsString().equals("bob");
        });
    }

    @Test
    public void putAndDelReachTheGroupOnBothSides() throws InterruptedException {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingOTDataController ot = service.getInMeetingOTDataController();
        Recorder events = new Recorder();
        ot.addObserver(events.as(InMeetingOTDataController.InMeetingOTDataControllerObserver.class));

        ot.put("custom", "color", "red");
        assertEquals("red", value(ot, "color"));
        // bob must see the put attributed to alice, with v again holding the value as JSON text.
        JsonObject put = bob.awaitEnvelope(on("ot/data", "op", "put", "g", "custom", "k", "color", "by", "alice"), 5000);
        assertEquals("red", JsonParser.parseString(put.getAsJsonObject("Data").get("v").getAsString()).getAsString());
        ot.del("custom", "color");
        assertEquals(null, value(ot, "color"));
        assertNotNull(bob.awaitEnvelope(on("ot/data", "op", "del", "g", "custom", "k", "color", "by", "alice"), 5000));

        bob.put("custom", "size", new JsonPrimitive("big"));
        await(() -> received(events, "put", "size"));
        assertEquals("big", value(ot, "size"));
        bob.del("custom", "size");
        await(() -> received(events, "del", "size"));
        assertFalse(ot.getGroup("custom").getAsJsonObject("data").has("size"));

        // a put without a value fails to parse, and the next one still finds the lock free
        bob.put("custom", "bad", JsonNull.INSTANCE);
        // The valid put is sent after the bad one, and the test waits for it before checking the
        // lock.
        bob.put("custom", "shape", new JsonPrimitive("round"));
        await(() -> received(events, "put", "shape"));
        assertLockFree();
        assertEquals("round", value(ot, "shape"));

        // this client's own first put of a host key has no previous entry to compare with
        ot.put("meeting_extattr_info", "board", "on");
        // The old value reported is off although this client never stored one; only the prefix is
        // matched, so the rest of the event is left open.
        await(() -> observer.events.stream().anyMatch(e -> e.startsWith("onCustomValueChange:board,off,")));
    }
}
