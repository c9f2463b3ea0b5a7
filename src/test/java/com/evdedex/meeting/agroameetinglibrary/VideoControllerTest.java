/*
 * Runs one meeting through the in-meeting video controller, with alice as the local user and bob
 * as a member who speaks the server protocol directly. It checks the return codes, the camera
 * state and what bob receives. seenBy reads alice's member record from bob's socket, which
 * confirms that each camera change reached the server with its reason. settled waits until the
 * engine's camera-state callback has fully returned, so the next switch is not refused. The test
 * covers a switch while a state report is pending (-11), missing permission (-7), meeting policy
 * (-3), host hand-over, stream settings, view binding and remote video state events.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.locks.ReentrantLock;

import app.agora.AgoraApiClient;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import stubs.server.ProtocolMember;

public class VideoControllerTest extends EngineTestBase {

    /** The camera state and reason of alice's member record in the next put bob receives. */
    private static String seenBy(ProtocolMember bob) {
        // Takes the first matching put already received or arriving within 5 s. The list must be
        // cleared afterwards because awaitEnvelope also returns earlier envelopes, so the next
        // call would otherwise get this same put again.
        JsonObject v = bob.awaitEnvelope(ProtocolMember.on("ot/data", "op", "put", "g", "meeting_user", "k", "alice"), 5000)
                .getAsJsonObject("Data").getAsJsonObject("v");
        synchronized (bob.received) {
            bob.received.clear();
        }
        // For example, camera off with reason myself gives "off/myself".
        return v.get("camera").getAsString() + "/" + v.getAsJsonObject("reason").get("cameraReason").getAsString();
    }

    /** Waits for the engine's camera state event, after which the camera can be switched again. */
    private static void settled(Recorder events, String event) {
        events.await(event);
        // Clearing makes the next await match only a later event, even one with the same text,
        // such as a second 0,0.
        events.events.clear();
        ReentrantLock engineEvents = AgoraApiClient.getInstance().getEventHandler().lock;
        engineEvents.lock(); // the engine's callback has returned once it lets go of this lock
        engineEvents.unlock();
    }

    @Test
    public void cameraStreamsViewsAndEvents() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingVideoController video = service.getInMeetingVideoController();
        Recorder events = new Recorder();
        video.addObserver(events.as(InMeetingVideoController.InMeetingVideoControllerObserver.class));
        synchronized (bob.received) {
            bob.received.clear();
        }

        // until the engine reports the camera state, the camera can be switched no further
        assertTrue(video.isOpenCamera());
        // Holding this lock keeps the engine's camera-state callback from finishing, so the switch
        // that openCamera started is still pending and a further switchOpenCamera gets -11.
        ReentrantLock engineEvents = AgoraApiClient.getInstance().getEventHandler().lock;
        engineEvents.lock();
        try {
            assertEquals(0, video.openCamera(false, false, "myself"));
            assertEquals(-11, video.switchOpenCamera());
        } finally {
            engineEvents.unlock();
        }
        assertFalse(video.isOpenCamera());
        assertEquals("off/myself", seenBy(bob));
        // The expected strings match what the stub engine's enableLocalVideo reports: state 0 for
        // off, 2 for on, and error 0.
        settled(events, "onLocalUserVideoStateChanged:0,0");
        // Without camera permission the switch is refused with -7, and granting the permission
        // again lets the same call return 0.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(-7, video.switchOpenCamera());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, video.switchOpenCamera());
        assertTrue(video.isOpenCamera());
        assertEquals("on/myself", seenBy(bob));
        settled(events, "onLocalUserVideoStateChanged:2,0");

        // the meeting was created without video allowed, which binds the host too for switching
        assertEquals(-3, video.switchCamera());
        assertEquals(0, service.setAllowCamera(true));
        // The permission change is only visible after a round trip, so the test polls
        // isAllowCamera instead of asserting at once.
        await(service::isAllowCamera);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(-7, video.switchCamera());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // switchCamera toggles between the front and back camera, starting from front.
        assertTrue(video.isFrontCamera());
        assertEquals(0, video.switchCamera());
        assertFalse(video.isFrontCamera());

        // once the meeting forbids the camera and bob hosts, only a host's request opens it
        assertEquals(0, service.setAllowCamera(false));
        assertEquals(0, service.setActingHostByHost("bob"));
        // The host hand-over and the policy change both arrive asynchronously, so the test waits
        // until alice has lost host and sees the camera forbidden.
        await(() -> !service.isHost() && !service.isAllowCamera());
        // With true as the second argument and bob as the reason, the camera closes and later
        // reopens even though alice's own switchOpenCamera is refused with -3, and bob sees the
        // reason bob.
        assertEquals(0, video.openCamera(false, true, "bob"));
        assertEquals("off/bob", seenBy(bob));
        settled(events, "onLocalUserVideoStateChanged:0,0");
        assertEquals(-3, video.switchOpenCamera());
        assertEquals(0, video.openCamera(true, true, "bob"));
        assertEquals("on/bob", seenBy(bob));

        video.setRemoteVideoStreamType("bob", 1);
        // The requested stream type is stored on bob's user info.
        assertEquals(1, service.getUserInfoById("bob").getStreamType());
        // These two calls are only required not to throw; the stub engine returns 0 for both.
        video.muteRemoteVideoStream("bob", true);
        video.setVideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(320, 240),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15);

        SurfaceView view = new SurfaceView(app);
        // The view binds for alice, the two-argument call for bob fails while alice holds the
        // view, the four-argument call for bob succeeds after removal, and an unknown user id
        // fails.
        assertTrue(video.prepareRtcVideo(view, "alice"));
        assertFalse(video.prepareRtcVideo(view, "bob"));
        video.removeRtcVideo(view, "alice");
        assertTrue(video.prepareRtcVideo(view, "bob", 1, 0));
        video.removeRtcVideo(view, "bob");
        assertFalse(video.prepareRtcVideo(new SurfaceView(app), "nobody"));

        // The test calls the handler as the engine would, with bob's numeric agora id, and the
        // observer reports bob's user id, which shows that the library maps agora ids back to
        // meeting users.
        AgoraApiClient.getInstance().getEventHandler().onRemoteVideoStateChanged(bob.agoraUserId, 2, 0, 0);
        events.await("onRemoteUserVideoStateChange:bob,2,0");
    }
}
