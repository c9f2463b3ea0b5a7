/*
 * Paging and filter fields for listing meetings, with no checks or defaults.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingListMeetingParams {
    public int    pageNum;
    public int    pageSize;
    public boolean isScheduled;
    public long   startDate;
    public long   endDate;
    public String status;
    public String type;
}
