/*
 * Holds process-wide settings and session values in a lazily created singleton whose public fields
 * the networking and meeting code read and write directly. Besides the plain fields it builds a
 * device id from the platform's ANDROID_ID and the package name. It offers two resets: one for the
 * whole login session and one for just the current meeting.
 */
package app.config;

import android.content.Context;
import android.provider.Settings;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitVideoParams;

/**
 * 全局配置项
 */
public final class AppConfig {
    public int audioRoute;
    public String nickname;
    public String token;
    public String localUserId;
    public String avatar;
    public String meetingId;
    public String channelId;
    public String password;
    public String appId;
    public boolean audioEnabled;
    public boolean videoEnabled;
    public boolean frontCamera = true;
    public String deviceId;
    public int agoraUserId;
    public int agoraShareUserId;
    public boolean cameraReady = true;
    public int aiNsLevel = 0;
    public int webSocketTimeoutSeconds = 10;
    public int readTimeoutSeconds = 60;
    public int writeTimeoutSeconds = 60;
    public int connectTimeoutSeconds = 60;
    public boolean speaker = false;
    public boolean localAudioEnabled;
    public Context context;
    public AgoraMeetingInitVideoParams videoParams;

    public static AppConfig instance;

    /**
     * Synchronized so that two threads cannot each create their own instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getAvatar(){
        if(avatar == null){
            return "";
        }
        return avatar;
    }

    public Context getContext() {
        return context;
    }

    /**
     * When no parameters were set it returns a new default object without storing it, so each such
     * call gets a different instance.
     */
    public AgoraMeetingInitVideoParams getVideoParams() {
        if(videoParams == null) return new AgoraMeetingInitVideoParams();
        return videoParams;
    }

    public String getDeviceId() {
        if(context == null){
            return "";
        }
        // Built once and then cached; for the package com.example.app the id is the ANDROID_ID
        // followed by -com-example-app.
        if(deviceId == null){
            String installId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String pkg = context.getPackageName().replace(".", "-");
            deviceId = installId + "-" + pkg;
        }
        return deviceId;
    }

    /**
     * Clears the login identity and the meeting but leaves nickname, password, media flags and
     * timeouts unchanged.
     */
    public void reset() {
        appId = null;
        token = null;
        localUserId = null;
        avatar = null;
        meetingId = null;
        channelId = null;
        aiNsLevel = 0;
        frontCamera = true;
    }
    public void resetMeeting(){
        meetingId = null;
        channelId = null;
        aiNsLevel = 0;
    }
}
