/*
 * Tests screen sharing through the share controller. Calls that need an active share fail before
 * one starts, a local share is written to meeting_share for bob to see and deleted on stop, and
 * bob's own shares, set by controls on the meeting_share group, block alice from stopping or
 * starting one. It also drives the RTC event handler directly, holding its lock to delay capture
 * reports and calling onUserJoined for bob's share stream, and ends with a start refused for an
 * expired token.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.locks.ReentrantLock;

import app.agora.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;
import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

public class ShareControllerTest extends EngineTestBase {

    /**
     * Sends a control that puts a share record for bob under the given datakey of meeting_share;
     * the test uses join to start his share and leave to end it, with type screen or whiteboard.
     */
    private static void shareSlot(ProtocolMember bob, String datakey, String type) {
        JsonObject fields = new JsonObject();
        fields.addProperty("group", "meeting_share");
        fields.addProperty("datakey", datakey);
        JsonObject share = new JsonObject();
        share.addProperty("userid", "bob");
        share.addProperty("type", type);
        fields.add("datavalue", share);
        bob.control(fields);
    }

    @Test
    public void localShareSeenByTheOtherMemberAndRemoteShare() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingShareController share = service.getInMeetingShareController();
        Recorder events = new Recorder();
        share.addObserver(events.as(InMeetingShareController.InMeetingShareControllerObserver.class));
        ScreenCaptureParameters capture = new ScreenCaptureParameters();
        ChannelMediaOptions options = new ChannelMediaOptions();

        // With no share running, stop returns -9 and the update and prepare calls return false.
        assertEquals(-9, share.stopShareScreen());
        assertFalse(share.updateShareScreenContent(capture));
        assertFalse(share.updateChannelMediaOptions(options));
        assertFalse(share.prepareShareScreenVideo(new SurfaceView(app)));

        assertEquals(0, share.startShareScreenContent(app, capture, options));
        events.await("onShareScreenStartByMySelf:");
        assertEquals("alice", share.getShareInfo().getUserid());
        assertTrue(share.isLocalSharing());
        // bob sees the share as a put of a record holding alice's id.
        JsonObject seen = bob.awaitEnvelope(ProtocolMember.on("ot/data", "op", "put", "g", "meeting_share", "k", "alice"), 5000);
        assertEquals("alice", seen.getAsJsonObject("Data").getAsJsonObject("v").get("userid").getAsString());
        // A second start while sharing returns -8, and the calls refused earlier now succeed.
        assertEquals(-8, share.startShareScreenContent(app, capture, options));
        assertTrue(share.updateShareScreenContent(capture));
        assertTrue(share.updateChannelMediaOptions(options));
        assertTrue(share.prepareShareScreenVideo(new SurfaceView(app)));

        // Stopping deletes the entry, which bob sees, and the share-only calls are refused again.
        assertEquals(0, share.stopShareScreen());
        events.await("onShareScreenEnd:alice");
        assertNotNull(bob.awaitEnvelope(ProtocolMember.on("ot/data", "op", "del", "g", "meeting_share", "k", "alice"), 5000));
        assertNull(share.getShareInfo());
        assertFalse(share.isLocalSharing());
        assertFalse(share.updateShareScreenContent(capture));

        // bob shares: alice can neither stop his share nor start one over it, and his stream is announced
        shareSlot(bob, "join", "screen");
        await(() -> share.getShareInfo() != null);
        assertEquals("bob", share.getShareInfo().getUserid());
        assertFalse(share.isShareWhiteBoard());
        // Stopping another member's share returns -10, unlike the -9 for no share at all.
        assertEquals(-10, share.stopShareScreen());
        // While the handler's lock is held, engine callbacks cannot run; the start still returns 0
        // and the failure arrives afterwards as an event with code 3015.
        ReentrantLock engineEvents = AgoraApiClient.getInstance().getEventHandler().lock;
        engineEvents.lock(); // a real engine reports the capture state well after the start returns
        try {
            assertEquals(0, share.startShareScreenContent(app, capture, options));
        } finally {
            engineEvents.unlock();
        }
        events.await("onShareScreenFailure:3015");
        assertFalse(share.isLocalSharing());
        // bob's stream is announced only when the RTC engine reports his share uid joining, which
        // the test triggers by hand.
        assertFalse(events.events.contains("onShareScreenJoinByUser:"));
        AgoraApiClient.getInstance().getEventHandler().onUserJoined(bob.agoraShareUserId, 0);
        events.await("onShareScreenJoinByUser:");
        assertTrue(share.prepareShareScreenVideo(new SurfaceView(app)));
        // Leaving ends bob's share; a whiteboard join then sets the share type to whiteboard.
        shareSlot(bob, "leave", "screen");
        events.await("onShareScreenEnd:bob");
        shareSlot(bob, "join", "whiteboard");
        await(() -> share.getShareInfo() != null);
        assertTrue(share.isShareWhiteBoard());
        assertEquals(AMShareInfo.TYPE_WHITEBOARD, share.getShareInfo().getType());

        // a refused share token stops the capture and reaches the observers
        server.expireTokens("alice");
        // The start call itself returns 0; the token refusal arrives later as a failure event with
        // the server's token error.
        assertEquals(0, share.startShareScreenContent(app, capture, options));
        events.await("onShareScreenFailure:" + MeetingServer.ERR_TOKEN);
        assertFalse(share.isLocalSharing());
    }
}
