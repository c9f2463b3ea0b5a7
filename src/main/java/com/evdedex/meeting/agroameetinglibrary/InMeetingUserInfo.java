/*
 * Holds one meeting member's state on top of AMMeetingUserInfo. It stores String on/off flags for
 * microphone, camera and raised hand, a free-text reserved note, a lazily created
 * InMeetingUserInfoReason, and the member's RTC uid and share uid. Role and request checks are not
 * stored; each call reads them from MeetingClient. Video subscription, stream type and RTC-channel
 * presence are read from the RemoteUserManager entry for agoraUserId, so they can change without
 * this object being updated.
 */
package com.evdedex.meeting.agroameetinglibrary;

import app.agora.MeetingClient;

import app.config.AppConfig;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;

import app.meeting.user.RemoteUserManager;

import java.util.List;

public class InMeetingUserInfo extends AMMeetingUserInfo {
    /**
     * The getters map a null flag to "off", so callers comparing with "on" never receive null,
     * even after a setter was given null.
     */
    private String microphone = "off"; // "on"/"off"
    private String raisehand = "off"; // "on"/"off"
    private String camera = "off"; // "on"/"off"
    /**
     * Null by default; getReserved returns an empty string in that case.
     */
    private String reserved;

    private InMeetingUserInfoReason reason;

    /**
     * Lookup key for this member in RemoteUserManager. It stays 0 until set, and the three RTC
     * getters at the end read whatever entry that key returns.
     */
    private int agoraUserId;
    private int agoraShareUserId;

    public String getReserved() { //用于备注的字段
        return reserved == null ? "" : reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public int getAgoraUserId() {
        return agoraUserId;
    }

    public void setAgoraUserId(int agoraUserId) {
        this.agoraUserId = agoraUserId;
    }

    public int getAgoraShareUserId() {
        return agoraShareUserId;
    }

    public void setAgoraShareUserId(int agoraShareUserId) {
        this.agoraShareUserId = agoraShareUserId;
    }

    public String getMicrophone() {
        return microphone == null ? "off" : microphone;
    }

    public void setMicrophone(String microphone) {
        this.microphone = microphone;
    }

    public String getRaisehand() {
        return raisehand == null ? "off" : raisehand;
    }

    public void setRaisehand(String raisehand) {
        this.raisehand = raisehand;
    }

    public String getCamera() {
        return camera == null ? "off" : camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }

    /**
     * Counts only the acting host and co-hosts, and isOriginHost is checked separately. Both
     * checks query MeetingClient on every call.
     */
    public boolean isHost() {
        return isActingHost() || isCoHost();
    }

    /**
     * True when this member's id is among the keys MeetingClient holds under camera_request.
     * List.contains uses equals, so this match is case-sensitive, unlike the role checks below,
     * which ignore case.
     */
    public boolean isApplyOpenCamera() {
        List<String> cameraList = MeetingClient.getInstance().getDataKeys("camera_request");
        String userId = getUserid();
        return cameraList.contains(userId);
    }

    public boolean isApplyOpenMicrophone() {
        List<String> microphoneList = MeetingClient.getInstance().getDataKeys("microphone_request");
        String userId = getUserid();
        return microphoneList.contains(userId);
    }

    /**
     * Requires a non-null user id, since equalsIgnoreCase is called on it. The comparison ignores
     * letter case.
     */
    public boolean isActingHost() {
        String uid = getUserid();
        String actingHostUid = MeetingClient.getInstance().getActingHost();
        return uid.equalsIgnoreCase(actingHostUid);
    }

    public boolean isCoHost() {
        String uid = getUserid();
        return MeetingClient.getInstance().isCoHost(uid);
    }

    public boolean isOriginHost() {
        String uid = this.getUserid();
        return uid.equalsIgnoreCase(MeetingClient.getInstance().getOriginHost());
    }

    /**
     * Compares this member's id, ignoring case, with the localUserId field of AppConfig.
     */
    public boolean isMyself() {
        return this.getUserid().equalsIgnoreCase(AppConfig.getInstance().localUserId);
    }

    /**
     * Creates an empty InMeetingUserInfoReason on first access and keeps it, so callers can change
     * it in place and never see null. After setReason(null), the next call creates a fresh one.
     */
    public InMeetingUserInfoReason getReason() {
        if (this.reason == null) {
            this.reason = new InMeetingUserInfoReason();
        }
        return this.reason;
    }

    public void setReason(InMeetingUserInfoReason reason) {
        this.reason = reason;
    }

    /**
     * Read from the RemoteUserManager entry for agoraUserId on every call, as are getStreamType
     * and isInRtcChannel.
     */
    public int getVideoSubscribeState(){
        return RemoteUserManager.getInstance().getUser(this.agoraUserId).videoStatus;
    }

    public int getStreamType(){
        return RemoteUserManager.getInstance().getUser(this.agoraUserId).remoteStreamType;
    }

    public boolean isInRtcChannel(){
        return RemoteUserManager.getInstance().getUser(this.agoraUserId).enabled;
    }
}
