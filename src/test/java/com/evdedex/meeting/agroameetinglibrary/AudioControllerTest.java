/*
 * Drives the audio controller of local user alice in a meeting shared with a stub member bob. Each
 * step checks the call's return code, the local microphone flag, and the microphone state and
 * reason that bob then sees in alice's meeting_user record. The test then covers output routing,
 * audio settings, and how raw RTC engine callbacks become observer events keyed by userid.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.agora.AgoraApiClient;
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;
import stubs.server.ProtocolMember;

public class AudioControllerTest extends EngineTestBase {

    /** The microphone state and reason of alice's member record in the next put bob receives. */
    private static String seenBy(ProtocolMember bob) {
        // Waits up to 5000 ms for a put into meeting_user with key alice, then clears bob's inbox
        // under its lock so the next call cannot return this same put; the result reads like
        // "off/myself".
        JsonObject v = bob.awaitEnvelope(ProtocolMember.on("ot/data", "op", "put", "g", "meeting_user", "k", "alice"), 5000)
                .getAsJsonObject("Data").getAsJsonObject("v");
        synchronized (bob.received) {
            bob.received.clear();
        }
        return v.get("microphone").getAsString() + "/" + v.getAsJsonObject("reason").get("microphoneReason").getAsString();
    }

    private static AudioVolumeInfo volume(int uid, int volume) {
        AudioVolumeInfo info = new AudioVolumeInfo();
        info.uid = uid;
        info.volume = volume;
        return info;
    }

    @Test
    public void microphoneRouteSettingsAndEvents() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingAudioController audio = service.getInMeetingAudioController();
        Recorder events = new Recorder();
        audio.addObserver(events.as(InMeetingAudioController.InMeetingAudioControllerObserver.class));
        synchronized (bob.received) {
            bob.received.clear();
        }

        // The microphone starts open and 0 means success; a change alice makes herself carries
        // reason "myself", while true as the second argument records "host_to_me".
        assertTrue(audio.isOpenMicrophone());
        assertEquals(0, audio.openMicrophone(false));
        assertFalse(audio.isOpenMicrophone());
        assertEquals("off/myself", seenBy(bob));
        assertEquals(0, audio.switchOpenMicrophone());
        assertTrue(audio.isOpenMicrophone());
        assertEquals("on/myself", seenBy(bob));
        assertEquals(0, audio.openMicrophone(false, true));
        assertEquals("off/host_to_me", seenBy(bob));

        // With RECORD_AUDIO denied, opening returns -7 and the microphone stays closed; the
        // permission is granted back before later steps.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(-7, audio.openMicrophone(true));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(audio.isOpenMicrophone());

        // once the meeting forbids the microphone and bob hosts, only a host's request opens it
        assertEquals(0, service.setAllowMicrophone(false));
        assertEquals(0, service.setActingHostByHost("bob"));
        // Both changes arrive asynchronously, so the test waits until alice is no longer host and
        // the microphone is disallowed; a self-open then returns -3, while an open marked as from
        // host "bob" succeeds with reason "bob".
        await(() -> !service.isHost() && !service.allowMicrophone());
        assertEquals(-3, audio.openMicrophone(true));
        assertFalse(audio.isOpenMicrophone());
        assertEquals(0, audio.openMicrophone(true, true, "bob"));
        assertTrue(audio.isOpenMicrophone());
        assertEquals("on/bob", seenBy(bob));

        // The route is read only after its onAudioRouteChanged event, since the change is reported
        // through the observer.
        audio.changeToSpeaker();
        events.await("onAudioRouteChanged:" + InMeetingAudioController.AM_AUDIO_DEVICE_SPEAKER);
        assertEquals(InMeetingAudioController.AM_AUDIO_DEVICE_SPEAKER, audio.getAudioOutputRouting());
        audio.changeToReceiver();
        events.await("onAudioRouteChanged:" + InMeetingAudioController.AM_AUDIO_DEVICE_RECEIVER);
        assertEquals(InMeetingAudioController.AM_AUDIO_DEVICE_RECEIVER, audio.getAudioOutputRouting());

        audio.setAiNsLevel(3);
        assertEquals(3, audio.getAiNsLevel());
        assertEquals(0, audio.setAudioProfile(4));
        assertEquals(0, audio.setAudioScenario(3));
        assertEquals(0, audio.enableAudioVolumeIndication(200, 3, true));

        // Engine uid 0 maps to alice and bob's agoraUserId to bob; the share-uid-plus-100 entry
        // and the uid 7 entry with volume 0 are left out, so the map holds two users.
        AgoraApiClient.getInstance().getEventHandler().onAudioVolumeIndication(new AudioVolumeInfo[]{
                volume(0, 30), volume(bob.agoraUserId, 20), volume(bob.agoraShareUserId + 100, 40), volume(7, 0)}, 90);
        await(() -> events.last("onUserVoiceVolumeChanged") != null);
        Map<String, Integer> expected = new HashMap<>();
        expected.put("alice", 30);
        expected.put("bob", 20);
        assertEquals(expected, events.last("onUserVoiceVolumeChanged")[0]);
        AgoraApiClient.getInstance().getEventHandler().onLocalAudioStateChanged(2, 0);
        events.await("onLocalUserAudioStateChanged:2,0");
        // bob's engine uid is reported as userid "bob" with only the state and reason, 2 and 6.
        AgoraApiClient.getInstance().getEventHandler().onRemoteAudioStateChanged(bob.agoraUserId, 2, 6, 0);
        events.await("onRemoteUserAudioStateChange:bob,2,6");
    }
}
