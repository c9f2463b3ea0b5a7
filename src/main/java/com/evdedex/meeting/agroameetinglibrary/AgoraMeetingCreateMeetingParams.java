/*
 * Request data for creating or scheduling a meeting: type, timing, channel, password and audio,
 * video and recording options, plus the user lists for hosts, participants and alternative hosts.
 * It only holds values, and nothing here checks or defaults a field, so booleans start false,
 * numbers start at 0 and references start null. Some settings are public fields and others are
 * private behind getters and setters, but they all play the same role.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;

import java.util.List;

public class AgoraMeetingCreateMeetingParams {
    /**
     * These are plain values with no checks here; for example, endTime is never compared with
     * startTime in this class.
     */
    public int type;
    public long startTime;
    public long endTime;
    public boolean isScheduled;
    public String channelId;
    public String password;
    public boolean needPassword;//是否需要密码；true为需要密码，false为不需要密码。
    public String joinMode;
    public boolean mutedDefault;//关闭音频，true关闭；false-打开;

    public boolean isAllowRecording() {
        return allowRecording;
    }

    public void setAllowRecording(boolean allowRecording) {
        this.allowRecording = allowRecording;
    }

    public boolean isCanVideo() {
        return isCanVideo;
    }

    public void setCanVideo(boolean canVideo) {
        isCanVideo = canVideo;
    }

    private boolean allowRecording;//是否允许录屏
    private boolean isCanVideo;//入会能否发送视频
    private String userid;//用户ID

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }


    public List<AMMeetingUserInfo> getHost() {
        return host;
    }

    /**
     * The setter keeps the caller's list itself rather than a copy, so later edits to that list
     * show up here; the participant and alternative host setters behave the same way.
     */
    public void setHost(List<AMMeetingUserInfo> host) {
        this.host = host;
    }

    private List<AMMeetingUserInfo> host;

    public List<AMMeetingUserInfo> getParticipant() {
        return participant;
    }

    public void setParticipant(List<AMMeetingUserInfo> participant) {
        this.participant = participant;
    }


    private List<AMMeetingUserInfo> participant;


    private String title;//会议标题

    public List<AMMeetingUserInfo> getAlternativeHost() {
        return alternativeHost;
    }

    public void setAlternativeHost(List<AMMeetingUserInfo> alternativeHost) {
        this.alternativeHost = alternativeHost;
    }

    private List<AMMeetingUserInfo> alternativeHost;// 备选主持人

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
