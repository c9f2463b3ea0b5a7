/*
 * Covers the meeting management calls of MeetingService against the server: create, with and
 * without a channel, info, update, list with its scheduled filter and paging, user search, and
 * delete or cancel. Each call is made once and its effect checked through info or list. The
 * helpers turn the callbacks into return values; info keeps the code, message and data so error
 * cases can compare all three. A meeting id that does not exist returns the server's not-found
 * code and message.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import stubs.server.MeetingServer;
import stubs.server.ProtocolMember;

public class MeetingManagementTest extends EngineTestBase {

    /** {code, message, data} of an info call. */
    private Object[] info(String channelId) {
        // Code is stored last because await watches slot 0, so message and data are already set
        // when waiting ends.
        Object[] r = new Object[3];
        engine.getMeetingService().info(channelId, (code, msg, data) -> {
            r[1] = msg;
            r[2] = data;
            r[0] = code;
        });
        await(() -> r[0] != null);
        return r;
    }

    private String title(String channelId) {
        // info's data is read as a JSON object with a title field.
        return ((JsonObject) info(channelId)[2]).get("title").getAsString();
    }

    @SuppressWarnings("unchecked")
    private List<JsonObject> list(AgoraMeetingListMeetingParams params) {
        Object[] r = new Object[1];
        // The code is ignored and waiting ends only on a non-null list, so a failed list call
        // would end in a timeout.
        engine.getMeetingService().list(params, (code, msg, meetings) -> r[0] = meetings);
        await(() -> r[0] != null);
        return (List<JsonObject>) r[0];
    }

    @Test
    public void eachCallOnce() {
        // Bob logs in only so the user search has a second user that must not match.
        ProtocolMember bob = new ProtocolMember(server, "bob");
        bob.login();
        initializeAndLogin("alice");
        MeetingService meetings = engine.getMeetingService();
        String first = create("ch1");
        AgoraMeetingCreateMeetingParams scheduled = new AgoraMeetingCreateMeetingParams();
        // The scheduled meeting has no channelId set, so the channel reported in the callback is
        // the one checked later.
        scheduled.isScheduled = true;
        String[] second = new String[2];
        meetings.create(scheduled, (code, msg, meetingId, channelId) -> {
            second[1] = channelId;
            // The id is stored last because await watches it, so the channel is already set.
            second[0] = meetingId;
        });
        await(() -> second[0] != null);

        assertEquals(first, ((JsonObject) info("ch1")[2]).get("meetingId").getAsString());
        assertEquals("title-ch1", title("ch1"));
        AgoraMeetingUpdateMeetingParams update = new AgoraMeetingUpdateMeetingParams();
        update.meetingId = first;
        update.setTitle("renamed");
        assertEquals(0, code(cb -> meetings.update(update, cb)));
        assertEquals("renamed", title("ch1"));

        AgoraMeetingListMeetingParams filter = new AgoraMeetingListMeetingParams();
        // An empty filter lists both meetings.
        assertEquals(2, list(filter).size());
        filter.isScheduled = true;
        assertEquals(second[0], list(filter).get(0).get("meetingId").getAsString());
        filter.isScheduled = false;
        // With isScheduled false both meetings are still listed, and page 2 of size 1 is the
        // second meeting created, the scheduled one.
        filter.pageNum = 2;
        filter.pageSize = 1;
        assertEquals(second[1], list(filter).get(0).get("channelId").getAsString());

        AgoraUserSearchParams search = new AgoraUserSearchParams();
        // "LIC" finds alice but not bob, so the search matches part of a userid regardless of
        // case.
        search.searchText = "LIC";
        JsonObject[] found = new JsonObject[1];
        meetings.userSearch(search, (code, msg, data) -> found[0] = data);
        await(() -> found[0] != null);
        JsonArray users = found[0].getAsJsonArray("users");
        assertEquals(1, users.size());
        assertEquals("alice", users.get(0).getAsJsonObject().get("userid").getAsString());

        assertEquals(0, code(cb -> meetings.delete(first, cb)));
        // After delete, info on the channel returns not found; cancel does the same for the
        // scheduled meeting.
        assertEquals(MeetingServer.ERR_NOT_FOUND, info("ch1")[0]);
        assertEquals(0, code(cb -> meetings.cancel(second[0], cb)));
        assertEquals(MeetingServer.ERR_NOT_FOUND, info(second[1])[0]);
        bob.close();
    }

    @Test
    public void unknownMeetingIsRefusedWithTheServerCode() {
        initializeAndLogin("alice");
        AgoraMeetingUpdateMeetingParams update = new AgoraMeetingUpdateMeetingParams();
        update.meetingId = "nope";
        assertArrayEquals(new Object[]{MeetingServer.ERR_NOT_FOUND, "no meeting nope"},
                result(cb -> engine.getMeetingService().update(update, cb)));
        assertArrayEquals(new Object[]{MeetingServer.ERR_NOT_FOUND, "no meeting nope"},
                result(cb -> engine.getMeetingService().delete("nope", cb)));
        // A failed info call delivers null data along with the code and message.
        assertArrayEquals(new Object[]{MeetingServer.ERR_NOT_FOUND, "no meeting on channel nope", null}, info("nope"));
    }
}
