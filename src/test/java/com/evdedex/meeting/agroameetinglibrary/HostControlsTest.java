/*
 * Drives host-only controls from a library member, alice, against bob, a member that speaks the
 * wire protocol directly. Each host action must reach bob as an ot/data put or a meeting/control
 * envelope and come back to alice's observer as an event. After alice hands acting host to bob her
 * host calls return -4, and controls sent by bob then change alice's own settings and devices. got
 * waits for a matching envelope and returns its Data; fields builds flat string objects from key
 * and value pairs.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.util.Collections;

import stubs.server.ProtocolMember;

/** Host settings, actions and roles with the library and a protocol member in one meeting. */
public class HostControlsTest extends EngineTestBase {

    private static JsonObject got(ProtocolMember m, String channel, String... fields) {
        // The wait is five seconds; the assertion text names the channel and field filter so a
        // timeout shows which envelope was missing.
        JsonObject envelope = m.awaitEnvelope(ProtocolMember.on(channel, fields), 5000);
        assertNotNull(channel + " " + String.join(",", fields), envelope);
        return envelope.getAsJsonObject("Data");
    }

    /**
     * Arguments alternate key then value, so fields("v", "off") gives {"v":"off"}; an odd count
     * would read past the end of the array.
     */
    private static JsonObject fields(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void settingsReachTheOtherMemberAndNeedAHost() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch8", observer);

        // Each setter answers 0 at once; the boolean is sent as "on" or "off", as the expected
        // puts below show.
        assertEquals(0, service.setAllowChangeNameByHost(false));
        assertEquals(0, service.setLockMeetingByHost(true));
        assertEquals(0, service.setAllowRaiseHandByHost(false));
        assertEquals(0, service.setAllowCamera(true));
        assertEquals(0, service.setAllowMicrophone(false));
        assertEquals(0, service.setMuteAttendeesUponEntry(true));
        assertEquals(0, service.setCustomValueByHost("board", true));
        String[][] sent = {{"changename_allow", "off"}, {"locked", "on"}, {"raisehand_allow", "off"},
                {"camera_allow", "on"}, {"microphone_allow", "off"}, {"muted_default", "on"}};
        // The six meeting settings go to the meeting_info group, while the custom value goes to
        // meeting_extattr_info.
        for (String[] kv : sent) got(bob, "ot/data", "op", "put", "g", "meeting_info", "k", kv[0], "v", kv[1]);
        got(bob, "ot/data", "op", "put", "g", "meeting_extattr_info", "k", "board", "v", "on");
        // onCustomValueChange carries the key, the old value and the new one, so board moves from
        // off to on.
        for (String event : new String[]{"onPermissionNicknameChange:off", "onPermissionLockMeetingChange:on",
                "onPermissionRaiseHandChange:off", "onPermissionCameraChange:on", "onPermissionMicrophoneChange:off",
                "onPermissionMuteAttendeesUponEntryChange:on", "onCustomValueChange:board,off,on"}) {
            observer.await(event);
        }
        assertFalse(service.isAllowChangeName());
        assertTrue(service.isLockMeeting());
        assertFalse(service.isAllowRaiseHand());
        assertTrue(service.isAllowCamera());
        assertFalse(service.allowMicrophone());
        assertTrue(service.isMuteAttendeesUponEntry());
        assertTrue(service.getCustomValue("board"));

        assertEquals(0, service.setActingHostByHost("bob"));
        observer.await("onActingHostChange:alice,bob,{\"by\":\"alice\",\"op\":\"acting-host\"}");
        // With bob as acting host alice is no longer host, so host setters return -4.
        assertEquals(-4, service.setLockMeetingByHost(false));
        assertEquals(-4, service.setCustomValueByHost("board", false));

        // a flag entry that is not a primitive fails to read, and later changes still arrive
        bob.put("meeting_info", "locked", fields("v", "off"));
        await(() -> fails(service::isLockMeeting));
        // A primitive value written afterwards reads normally again, showing the bad entry did not
        // stop later changes from being applied.
        bob.put("meeting_info", "locked", new JsonPrimitive("off"));
        await(() -> !fails(service::isLockMeeting));
        assertFalse(service.isLockMeeting());
    }

    @Test
    public void actionsReachTheMemberAndAnotherHostsActionsReachTheLibrary() {
        initializeAndLogin("alice");
        Recorder observer = new Recorder();
        InMeetingService service = createJoinAndConnect("ch8", observer);
        ProtocolMember bob = new ProtocolMember(server, "bob"); // its record has an avatar, as a library member's has
        bob.login();
        bob.openSocket();
        bob.join("ch8");
        bob.init();
        // Bob's record starts with his hand raised so offRaiseHandByHost has something to change.
        bob.put("meeting_user", "bob", fields("userid", "bob", "nickname", "nick-bob", "avatar", "bob.png", "raisehand", "on"));
        observer.await("onUserJoin:bob");

        assertEquals(0, service.muteAll());
        // muteAll travels as a meeting_user control marked toAll, whereas per-user controls below
        // carry a userid and isApply false.
        got(bob, "meeting/control", "group", "meeting_user", "datakey", "microphone", "datavalue", "off", "toAll", "true");
        assertEquals(0, service.unMuteAll());
        got(bob, "meeting/control", "group", "meeting_user", "datakey", "microphone", "datavalue", "on", "toAll", "true");
        assertEquals(0, service.setOpenMicrophoneByHost(false, "bob"));
        got(bob, "meeting/control", "datakey", "microphone", "userid", "bob", "datavalue", "off", "isApply", "false");
        assertEquals(0, service.setOpenCameraByHost(true, "bob"));
        got(bob, "meeting/control", "datakey", "camera", "userid", "bob", "datavalue", "on", "isApply", "false");
        assertEquals(0, service.offRaiseHandByHost("bob"));
        observer.await("onUserRaiseHandChange:bob,off");
        // A host rename is written as a put to bob's meeting_user entry, and the library reports
        // it with the reason host_to_me.
        assertEquals(0, service.changeNicknameByHost("bob", "Bobby"));
        got(bob, "ot/data", "op", "put", "g", "meeting_user", "k", "bob");
        observer.await("onUserNicknameChange:bob,Bobby,host_to_me");
        assertEquals("Bobby", service.getUserInfoById("bob").getNickname());
        ProtocolMember carol = joinOther("carol", "ch8");
        observer.await("onUserJoin:carol");
        // Passing true sends the kick with datavalue "blacklist".
        assertEquals(0, service.kickOutUser("carol", true));
        got(carol, "meeting/control", "datakey", "kick", "userid", "carol", "datavalue", "blacklist");
        observer.await("onUserLeave:carol");

        assertEquals(0, service.setActingHostByHost("bob"));
        observer.await("onActingHostChange:alice,bob,{\"by\":\"alice\",\"op\":\"acting-host\"}");
        assertEquals(-4, service.muteAll());
        assertEquals(-4, service.kickOutUser("bob", false));
        assertEquals(-4, service.setOpenCameraByHost(false, "bob"));
        // A mute-all from bob closes alice's microphone, after which alice writes her own updated
        // record, seen by bob at the next step.
        bob.control(fields("group", "meeting_user_all", "datakey", "microphone", "datavalue", "off"));
        observer.await("onMuteAll:");
        assertFalse(service.getInMeetingAudioController().isOpenMicrophone());
        got(bob, "ot/data", "op", "put", "g", "meeting_user", "k", "alice");
        // Unmuting all leads the library to report onUnMuteAll and to ask the local user to open
        // the microphone with onAskOpenMicrophone.
        bob.control(fields("group", "meeting_user_all", "datakey", "microphone", "datavalue", "on"));
        observer.await("onUnMuteAll:");
        observer.await("onAskOpenMicrophone:");
        // A camera-off control closes alice's camera, while the camera-on control that follows
        // only raises onAskOpenCamera.
        bob.control(fields("group", "meeting_user", "userid", "alice", "datakey", "camera", "datavalue", "off"));
        await(() -> !service.getInMeetingVideoController().isOpenCamera());
        bob.control(fields("group", "meeting_user", "userid", "alice", "datakey", "camera", "datavalue", "on"));
        observer.await("onAskOpenCamera:");
        // A kick with datavalue "undefined" forces alice out, after which she has no meeting id
        // and sees zero users.
        bob.control(fields("group", "meeting_user", "userid", "alice", "datakey", "kick", "datavalue", "undefined"));
        observer.await("onForceLeave:");
        assertNull(service.getMeetingId());
        assertEquals(0, service.getUserCount());
    }

    @Test
    public void rolesChangeHandsAndEveryMemberHearsWhyAndFromWhom() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch8", observer);
        // The creator starts as host, acting host and origin host, but not as co-host.
        assertTrue(service.isHost() && service.isActingHost() && service.isOriginHost() && !service.isCoHost());

        assertEquals(0, service.setCoHostByHost("bob"));
        // The co-host list travels as a JSON array string in v, and the reason r names who acted
        // and which operation ran.
        JsonObject put = got(bob, "ot/data", "g", "meeting_info", "k", "co-host", "v", "[\"bob\"]");
        assertEquals("{\"by\":\"alice\",\"op\":\"co-host\"}", put.get("r").toString());
        observer.await("onAddCoHost:bob,{\"by\":\"alice\",\"op\":\"co-host\"}");
        assertEquals(Collections.singletonList("bob"), service.getInMeetingCoHostList());
        assertTrue(service.getUserInfoById("bob").isCoHost());
        assertEquals(0, service.unCoHostByHost("bob"));
        observer.await("onRemoveCoHost:bob,{\"by\":\"alice\",\"op\":\"un-co-host\"}");
        assertTrue(service.getInMeetingCoHostList().isEmpty());

        assertEquals(0, service.setActingHostByHost("bob"));
        got(bob, "ot/data", "g", "meeting_info", "k", "acting-host", "v", "bob");
        observer.await("onActingHostChange:alice,bob,{\"by\":\"alice\",\"op\":\"acting-host\"}");
        // Giving acting host away clears both isHost and isActingHost, while origin host stays
        // with the creator.
        assertFalse(service.isHost() || service.isActingHost());
        assertTrue(service.isOriginHost());
        assertEquals(-4, service.setCoHostByHost("bob"));
        assertEquals(-4, service.setActingHostByHost("alice"));

        // Bob grants co-host through a control using key and value fields instead of datakey and
        // datavalue.
        bob.control(fields("group", "meeting_info", "key", "co-host", "value", "alice"));
        observer.await("onAddCoHost:alice,{\"by\":\"bob\",\"op\":\"co-host\"}");
        // Being co-host makes alice a host again without acting host, and a co-host still cannot
        // remove herself, so -4.
        assertTrue(service.isCoHost() && service.isHost() && !service.isActingHost());
        assertEquals(-4, service.unCoHostByHost("alice"));

        // As origin host alice can take acting host back even while not acting host, and the put
        // reports the op un-acting-host.
        assertEquals(0, service.unActingHostByHost("bob"));
        got(bob, "ot/data", "g", "meeting_info", "k", "acting-host", "v", "alice");
        observer.await("onActingHostChange:bob,alice,{\"by\":\"alice\",\"op\":\"un-acting-host\"}");
        assertTrue(service.isActingHost());
    }
}
