/*
 * Credentials for AgoraMeetingEngine.login; force chooses the forcelogin endpoint.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingLoginParams {
    public String ticket;
    public String userid;
    public String nickname;
    public boolean force;
    public String avatar;
}
