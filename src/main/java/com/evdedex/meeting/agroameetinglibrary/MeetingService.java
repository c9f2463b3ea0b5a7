/*
 * Handles the meeting lifecycle outside a session: creating, updating, cancelling, deleting,
 * fetching info on and listing meetings, searching users, and joining, leaving or ending one. Each
 * call is asynchronous and delivers its result to an AgoraMeetingDefine callback rather than
 * returning it.
 */
package com.evdedex.meeting.agroameetinglibrary;

public interface MeetingService {
    void update(AgoraMeetingUpdateMeetingParams params,
                AgoraMeetingDefine.ActionCallback callback);

    void delete(String meetingId,
                AgoraMeetingDefine.ActionCallback callback);

    void cancel(String meetingId,
                AgoraMeetingDefine.ActionCallback callback);

    void info(String meetingId,
              AgoraMeetingDefine.InfoCallback callback);

    void list(AgoraMeetingListMeetingParams params,
              AgoraMeetingDefine.ListCallback callback);

    void userSearch(AgoraUserSearchParams params,
                    AgoraMeetingDefine.UserSearchCallback callback);

    void create(AgoraMeetingCreateMeetingParams params,
                AgoraMeetingDefine.CreateCallback callback);

    /**
     * Takes the same params type that InMeetingServiceObserver.onLeaveByNetwork hands back.
     */
    void join(AgoraMeetingJoinMeetingParams params,
              AgoraMeetingDefine.ActionCallback callback);

    void leave(AgoraMeetingDefine.ActionCallback callback);

    void end(AgoraMeetingDefine.ActionCallback callback);
}
