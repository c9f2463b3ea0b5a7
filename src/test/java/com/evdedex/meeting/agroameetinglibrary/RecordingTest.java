/*
 * Tests starting and stopping recording from the library. Each call succeeds once, is shown to bob
 * as a put or delete of the recording key in meeting_info, and updates getRecordingInfo, while a
 * second call in the same state fails with the server's recording error. It ends by checking that
 * a recording entry that is not an object makes getRecordingInfo fail until bob deletes it.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static stubs.server.ProtocolMember.on;

import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import stubs.server.MeetingServer;

public class RecordingTest extends EngineTestBase {

    @Test
    public void startAndStopReachEveryMember() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingRecordingController recording = service.getInMeetingRecordingController();
        Recorder events = new Recorder();
        recording.addObserver(events.as(InMeetingRecordingController.InMeetingRecordingControllerObserver.class));
        // Nothing is recorded yet, so there is no info.
        assertNull(recording.getRecordingInfo());

        assertEquals(0, code(recording::startMeetingRecording));
        await(() -> events.last("onRecordingStart") != null);
        assertEquals(AMRecordingInfo.class, events.last("onRecordingStart")[0].getClass());
        assertNotNull(recording.getRecordingInfo());
        assertNotNull(bob.awaitEnvelope(on("ot/data", "op", "put", "g", "meeting_info", "k", "recording"), 5000));
        // Starting again while recording returns the server's recording error.
        assertEquals(MeetingServer.ERR_RECORDING, code(recording::startMeetingRecording));

        assertEquals(0, code(recording::stopMeetingRecording));
        events.await("onRecordingStop:");
        // The stop event must be the last one recorded, so nothing followed it.
        assertEquals("onRecordingStop:", events.events.get(events.events.size() - 1));
        assertNull(recording.getRecordingInfo());
        assertNotNull(bob.awaitEnvelope(on("ot/data", "op", "del", "g", "meeting_info", "k", "recording"), 5000));
        // Stopping when nothing records returns the same recording error.
        assertEquals(MeetingServer.ERR_RECORDING, code(recording::stopMeetingRecording));

        // a recording entry that is not an object fails to read, and later changes still arrive
        bob.put("meeting_info", "recording", new JsonPrimitive("x"));
        // bob's put reaches the library asynchronously, so the failure is polled for.
        await(() -> fails(recording::getRecordingInfo));
        bob.del("meeting_info", "recording");
        await(() -> !fails(recording::getRecordingInfo));
        assertNull(recording.getRecordingInfo());
    }
}
