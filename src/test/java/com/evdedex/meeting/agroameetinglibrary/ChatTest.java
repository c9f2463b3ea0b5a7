/*
 * Checks alice's chat controller against a stub member bob. A sent message is added at state 3 and
 * then updated once bob receives it, and bob's messages join the list in arrival order. With
 * sockets refused, messages stay unconfirmed and fail to state 2 after at least 5 s; a failed
 * message can then be deleted or, after reconnecting, resent.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.server.ProtocolMember.on;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import stubs.server.ProtocolMember;

public class ChatTest extends EngineTestBase {

    private static AMChatMessageInfo lastUpdate(Recorder chat) {
        Object[] args = chat.last("onUpdateChatMessage");
        return args == null ? null : (AMChatMessageInfo) args[0];
    }

    /** The chat entry with that local id as the member received it. */
    private static JsonObject chatOf(ProtocolMember member, String localId) {
        // Waits up to 5000 ms for a meeting_chat_info envelope whose value carries that localId,
        // and fails the test if none arrives.
        JsonObject envelope = member.awaitEnvelope(e -> on("ot/data", "g", "meeting_chat_info").test(e)
                && localId.equals(e.getAsJsonObject("Data").getAsJsonObject("v").get("localId").getAsString()), 5000);
        assertNotNull(envelope);
        return envelope.getAsJsonObject("Data").getAsJsonObject("v");
    }

    private static List<String> contents(InMeetingChatController chat) {
        return chat.getAllChatMessage().stream().map(AMChatMessageInfo::getContent).collect(Collectors.toList());
    }

    @Test
    public void sendConfirmReceiveListFailResendAndDelete() {
        Recorder observer = new Recorder();
        InMeetingService service = meetingWithBob("ch1", observer);
        InMeetingChatController chat = service.getInMeetingChatController();
        Recorder events = new Recorder();
        chat.addObserver(events.as(InMeetingChatController.InMeetingChatObserver.class));

        chat.sendTextMessage("hi");
        await(() -> lastUpdate(events) != null);
        // The add event fires first with state 3; the later update carries the same localId, which
        // is how the two are matched.
        AMChatMessageInfo added = (AMChatMessageInfo) events.last("onAddChatMessage")[0];
        assertEquals(3, added.getState());
        assertEquals("hi", lastUpdate(events).getContent());
        assertEquals(added.getLocalId(), lastUpdate(events).getLocalId());
        assertEquals("hi", chatOf(bob, added.getLocalId()).get("content").getAsString());

        // bob's text travels as datavalue and shows up as the content of a new message on alice's
        // side, after "hi".
        JsonObject fromBob = new JsonObject();
        fromBob.addProperty("meetingId", bob.meetingId);
        fromBob.addProperty("datavalue", "yo");
        fromBob.addProperty("localId", "bob-1");
        bob.send("meeting/chat", fromBob);
        await(() -> events.calls.stream().anyMatch(c -> c[0].equals("onAddChatMessage")
                && "yo".equals(((AMChatMessageInfo) ((Object[]) c[1])[0]).getContent())));
        assertEquals(List.of("hi", "yo"), contents(chat));

        // Sent while the socket is down: no confirmation, failed (state 2) after 5 s.
        server.refuseSockets(true);
        // Sockets are refused before alice's is dropped, so her reconnect fails and both sends
        // below stay unconfirmed.
        server.dropSockets("alice");
        observer.await("onNetworkLost:");
        long sent = System.currentTimeMillis();
        chat.sendTextMessage("late");
        chat.sendTextMessage("gone");
        // The states read from these entries later change after this call, so they are updated in
        // place rather than copied.
        List<AMChatMessageInfo> all = chat.getAllChatMessage();
        assertEquals(List.of("hi", "yo", "late", "gone"), contents(chat));
        events.await("onUpdateChatMessage:" + all.get(2));
        events.await("onUpdateChatMessage:" + all.get(3));
        assertTrue(System.currentTimeMillis() - sent >= 5000);
        assertEquals(2, all.get(2).getState());
        assertEquals(2, all.get(3).getState());

        chat.deleteMessage(all.get(3).getLocalId());
        events.await("onDeleteChatMessage:" + all.get(3));
        assertEquals(List.of("hi", "yo", "late"), contents(chat));

        server.refuseSockets(false);
        observer.await("onReLoadData:");
        String late = all.get(2).getLocalId();
        chat.resendMessage(late);
        // Resend sets the stored message back to state 3 at once; the confirming update then
        // carries a different object with the same localId, and the list still holds three
        // entries.
        assertEquals(3, all.get(2).getState());
        await(() -> lastUpdate(events).getLocalId().equals(late) && lastUpdate(events) != all.get(2));
        assertEquals("late", chatOf(bob, late).get("content").getAsString());
        assertEquals(List.of("hi", "yo", "late"), contents(chat));
    }
}
