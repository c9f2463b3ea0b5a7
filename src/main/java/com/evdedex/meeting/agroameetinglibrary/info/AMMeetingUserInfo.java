/*
 * A meeting user's id, nickname and avatar.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

/**
 * Each field starts null and each setter stores its argument without checks, so a null or empty
 * nickname or avatar passes through unchanged to whatever reads it.
 */
public class AMMeetingUserInfo {
    private String userid;
    private String nickname;
    private String avatar;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
