/*
 * Tests camera and microphone requests and the local user's profile fields, with bob acting as
 * host through raw protocol messages. bobHostsAliceJoins builds the state both tests start from;
 * got and aliceRecordWith wait for what bob receives, while the observer field collects the
 * service events alice's library raises. The first test raises, withdraws and answers requests in
 * both directions; the second checks the host's permission switches and profile changes made by
 * each side.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.util.Collections;

import stubs.server.ProtocolMember;

/** Device requests and own profile changes; bob, speaking the protocol, creates and hosts the meeting. */
public class RequestsAndProfileTest extends EngineTestBase {
    /**
     * JUnit creates a new test object for each test method, so each test starts with an empty
     * recorder.
     */
    private final Recorder observer = new Recorder();
    private ProtocolMember bob;
    private InMeetingService service;

    /** bob creates and joins the meeting, then alice joins and connects through the library. */
    private void bobHostsAliceJoins() {
        // ch9 must exist before anyone joins; the creating member is closed, and bob joins the
        // meeting as a separate member.
        ProtocolMember creator = new ProtocolMember(server, "bob");
        creator.login();
        creator.post("/meeting/create", fields("channelId", "ch9", "title", "t"));
        creator.close();
        bob = joinOther("bob", "ch9");
        // bob's record with his nickname and avatar is written before alice joins.
        bob.put("meeting_user", "bob", fields("userid", "bob", "nickname", "nick-bob", "avatar", "bob-1.png")); // as a library member writes it
        initializeAndLogin("alice");
        service = engine.getInMeetingService();
        service.addObserver(observer.as(InMeetingServiceObserver.class));
        assertEquals(0, code(cb -> engine.getMeetingService().join(joinParams("ch9"), cb)));
        // join enters the meeting, and waiting for onLocalUserJoinRtc after connect means each
        // test starts with alice in the RTC channel.
        service.connect();
        observer.await("onLocalUserJoinRtc:alice");
    }

    /**
     * Builds a flat object from alternating keys and values, e.g. fields("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}; the count must be even or the last key reads past the array.
     */
    private static JsonObject fields(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private JsonObject got(String channel, String... dataFields) {
        // Waits up to five seconds for an envelope on the channel whose Data has the given field
        // pairs, fails naming them if none comes, and returns that Data object.
        JsonObject envelope = bob.awaitEnvelope(ProtocolMember.on(channel, dataFields), 5000);
        assertNotNull(channel + " " + String.join(",", dataFields), envelope);
        return envelope.getAsJsonObject("Data");
    }

    /** bob's copy of alice's record once a put of it carries field = value. */
    private JsonObject aliceRecordWith(String field, String value) {
        // Puts of alice's record made before the field got the wanted value do not match, so the
        // record returned is the first that carries it.
        JsonObject envelope = bob.awaitEnvelope(e -> ProtocolMember.on("ot/data", "g", "meeting_user", "k", "alice").test(e)
                && new JsonPrimitive(value).equals(e.getAsJsonObject("Data").getAsJsonObject("v").get(field)), 5000);
        assertNotNull(field + "=" + value, envelope);
        return envelope.getAsJsonObject("Data").getAsJsonObject("v");
    }

    @Test
    public void requestsAreRaisedWithdrawnAndAnswered() {
        bobHostsAliceJoins();
        service.applyOpenCamera();
        // Raising a camera request writes alice's entry into camera_request, which bob sees as a
        // put.
        got("ot/data", "op", "put", "g", "camera_request", "k", "alice");
        assertTrue(service.isApplyOpenCamera());
        // Before alice is made acting host below, agreeing returns -4; the same call returns 0
        // once she is.
        assertEquals(-4, service.agreeApplyOpenCamera("alice"));
        service.recallOpenCamera();
        // Withdrawing deletes the entry and clears the local flag.
        got("ot/data", "op", "del", "g", "camera_request", "k", "alice");
        assertFalse(service.isApplyOpenCamera());
        service.applyOpenMicrophone();
        got("ot/data", "op", "put", "g", "microphone_request", "k", "alice");
        assertTrue(service.isApplyOpenMicrophone());
        // bob answers like a host: a control turning alice's microphone on with isApply set, then
        // a delete of her request entry; the library reports both and clears its own flag.
        bob.control(fields("group", "meeting_user", "userid", "alice", "datakey", "microphone", "datavalue", "on", "isApply", "true"));
        bob.del("microphone_request", "alice");
        observer.await("onApplyOpenMicrophoneResult:on");
        observer.await("onDeleteMicrophoneRequest:alice");
        assertFalse(service.isApplyOpenMicrophone());

        bob.control(fields("group", "meeting_info", "key", "acting-host", "value", "alice"));
        // The event names bob, then alice, followed by the control data.
        observer.await("onActingHostChange:bob,alice,{\"by\":\"bob\",\"op\":\"acting-host\"}");
        // Requests from bob are objects with v and a pending state.
        JsonObject pending = fields("v", "on", "state", "pending");
        bob.put("camera_request", "bob", pending);
        observer.await("onAddCameraRequest:bob");
        assertEquals(Collections.singletonList("bob"), service.getApplyOpenCameraList());
        bob.del("camera_request", "bob");
        observer.await("onDeleteCameraRequest:bob");
        // The camera entry is put again before the microphone one; the microphone event alone does
        // not prove the camera list refilled, so its size is polled too.
        bob.put("camera_request", "bob", pending);
        bob.put("microphone_request", "bob", pending);
        observer.await("onAddMicrophoneRequest:bob");
        await(() -> service.getApplyOpenCameraList().size() == 1);
        // Agreeing sends a control turning bob's camera on with isApply set.
        assertEquals(0, service.agreeApplyOpenCamera("bob"));
        got("meeting/control", "group", "meeting_user", "userid", "bob", "datakey", "camera", "datavalue", "on", "isApply", "true");
        // Refusing sends a control turning the microphone off and deletes bob's microphone request
        // entry.
        assertEquals(0, service.refuseApplyOpenMicrophone("bob"));
        got("meeting/control", "group", "meeting_user", "userid", "bob", "datakey", "microphone", "datavalue", "off", "isApply", "true");
        got("ot/data", "op", "del", "g", "microphone_request", "k", "bob");
        // After both answers neither request list holds bob.
        assertTrue(service.getApplyOpenCameraList().isEmpty() && service.getApplyOpenMicrophoneList().isEmpty());
    }

    @Test
    public void profileChangesReachTheOtherMemberAndFollowTheHostsRules() {
        bobHostsAliceJoins();
        bob.control(fields("group", "meeting_info", "key", "raisehand_allow", "value", "off"));
        bob.control(fields("group", "meeting_info", "key", "changename_allow", "value", "off"));
        observer.await("onPermissionRaiseHandChange:off");
        observer.await("onPermissionNicknameChange:off");
        // With both permissions off, raising a hand and renaming return -3, while lowering a hand
        // still returns 0.
        assertEquals(-3, service.raiseHand(true));
        assertEquals(-3, service.changeNickName("Ally"));
        assertEquals(0, service.raiseHand(false));
        bob.control(fields("group", "meeting_info", "key", "raisehand_allow", "value", "on"));
        bob.control(fields("group", "meeting_info", "key", "changename_allow", "value", "on"));
        // bob's controls are sent in order, and only the later one is awaited.
        observer.await("onPermissionNicknameChange:on");

        assertEquals(0, service.raiseHand(true));
        assertEquals(0, service.changeNickName("Ally"));
        assertEquals(0, service.changeAvatar("ally.png"));
        service.changeReserved("note");
        // Own changes raise events with alice's id, and the nickname and avatar events carry
        // myself as the reason.
        observer.await("onUserRaiseHandChange:alice,on");
        observer.await("onUserNicknameChange:alice,Ally,myself");
        observer.await("onUserAvatarChange:alice,ally.png,myself");
        observer.await("onUserReservedChange:alice,note");
        // bob's copy is taken once the last change, reserved, appears in it, and must also hold
        // the three earlier changes.
        JsonObject record = aliceRecordWith("reserved", "note");
        assertEquals("on", record.get("raisehand").getAsString());
        assertEquals("Ally", record.get("nickname").getAsString());
        assertEquals("ally.png", record.get("avatar").getAsString());
        InMeetingUserInfo alice = service.getUserInfoById("alice");
        assertEquals("on Ally ally.png note", alice.getRaisehand() + " " + alice.getNickname() + " " + alice.getAvatar() + " " + alice.getReserved());

        JsonObject bobs = fields("userid", "bob", "nickname", "Bobby", "avatar", "bob.png", "reserved", "r", "raisehand", "on");
        // bob changes every profile field in one put, with a reason object for nickname and
        // avatar; the library raises one event per field, taking those reasons from the object.
        bobs.add("reason", fields("nicknameReason", "myself", "avatarReason", "myself"));
        bob.put("meeting_user", "bob", bobs);
        observer.await("onUserNicknameChange:bob,Bobby,myself");
        observer.await("onUserAvatarChange:bob,bob.png,myself");
        observer.await("onUserReservedChange:bob,r");
        observer.await("onUserRaiseHandChange:bob,on");
        assertEquals("Bobby", service.getUserInfoById("bob").getNickname());
    }
}
