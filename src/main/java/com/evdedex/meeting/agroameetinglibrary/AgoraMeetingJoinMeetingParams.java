/*
 * What MeetingService.join sends, and what onLeaveByNetwork hands back to join again with.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingJoinMeetingParams {
    public String channelId;
    public boolean microphone;
    public boolean camera;
    public boolean speaker;
    public String password;
    public String nickname;
    public String avatar;
    public String reserved;
    public boolean force;
}
