/*
 * The settings of an existing meeting, named by meetingId, that MeetingService.update sends.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingUpdateMeetingParams extends AgoraMeetingCreateMeetingParams {
    public String meetingId;
}
