/*
 * Text and paging for MeetingService.userSearch.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraUserSearchParams {
    public String searchText;
    public int pageNum;
    public int pageSize;
}
