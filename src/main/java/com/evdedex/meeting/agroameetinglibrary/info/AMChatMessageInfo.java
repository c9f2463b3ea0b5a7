/*
 * One chat message: its local id, state (3 sending, 2 failed), type, content, time and sender.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMChatMessageInfo {
    /**
     * The key deleteMessage and resendMessage find a message by, matching the localId in the
     * meeting_chat_info entry other members receive.
     */
    private String localId;
    /**
     * 3 while awaiting confirmation, 2 once unconfirmed for 5 s; a resend sets it back to 3 on the
     * same object.
     */
    private int state;
    private String avatar;
    private String type;
    /**
     * For a message received from another member, this holds the datavalue that member sent.
     */
    private String content;
    private long cts;
    private String userid;
    private String nickname;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCts() {
        return cts;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }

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
}
