/*
 * Why a member's camera, microphone, nickname or avatar last changed, such as "myself",
 * "host_to_me" or "allow_muted".
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * Field names match the keys of a member record's reason object, read as reason.microphoneReason.
 * Each stays null until set; a join sets nicknameReason to "myself", the camera and microphone
 * reasons only for roles "free" or "off", and never avatarReason.
 */
public class InMeetingUserInfoReason {
    private String cameraReason;
    /**
     * Besides fixed words this can hold a host's userid, such as "bob".
     */
    private String microphoneReason;
    private String nicknameReason;
    private String avatarReason;

    public String getCameraReason() {
        return cameraReason;
    }

    public void setCameraReason(String cameraReason) {
        this.cameraReason = cameraReason;
    }

    public String getMicrophoneReason() {
        return microphoneReason;
    }

    public void setMicrophoneReason(String microphoneReason) {
        this.microphoneReason = microphoneReason;
    }

    public String getNicknameReason() {
        return nicknameReason;
    }

    public void setNicknameReason(String nicknameReason) {
        this.nicknameReason = nicknameReason;
    }

    public String getAvatarReason() {
        return avatarReason;
    }

    public void setAvatarReason(String avatarReason) {
        this.avatarReason = avatarReason;
    }
}
