/*
 * Stores the microphone, camera and speaker join preferences in SharedPreferences, one file per
 * user id, named "MeetingSettingsHelper-" plus that id. Values are saved as the strings "on" or
 * "off" and compared case-insensitively when read. AppConfig's context must be set before any
 * call.
 */
package app.meeting.control;

import android.content.Context;

import com.evdedex.meeting.agroameetinglibrary.MeetingSettingsHelper;

import app.config.AppConfig;

public final class MeetingSettingsHelperImpl implements MeetingSettingsHelper {

    /**
     * An unset key reads as "on", so a user id with no saved settings starts with the microphone
     * enabled. For example, user id 42 uses the file MeetingSettingsHelper-42.
     */
    @Override
    public boolean isOpenMicrophone() {
        // 读取麦克风开启状态
        return AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).getString("isOpenMicrophoneWhenJoinMeeting", "on").equalsIgnoreCase("on");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call sees the new value.
     */
    @Override
    public void setOpenMicrophone(boolean isOpen) {
        // 保存麦克风开启状态
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).edit().putString("isOpenMicrophoneWhenJoinMeeting", isOpen ? "on" : "off").apply();
    }

    @Override
    public boolean isOpenCamera() {
        // 读取摄像头开启状态
        return AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).getString("isOpenCameraWhenJoinMeeting", "on").equalsIgnoreCase("on");
    }

    @Override
    public void setOpenCamera(boolean isOpen) {
        // 保存摄像头开启状态
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).edit().putString("isOpenCameraWhenJoinMeeting", isOpen ? "on" : "off").apply();
    }

    /**
     * The speaker also defaults to on. Because the file name includes the user id, changing it
     * switches to a separate set of preferences.
     */
    @Override
    public boolean isOpenSpeaker() {
        // 获取扬声器开启状态
        return AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).getString("isOpenSpeakerWhenJoinMeeting", "on").equalsIgnoreCase("on");
    }

    @Override
    public void setOpenSpeaker(boolean isOpen) {
        // 保存扬声器开启状态
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().localUserId, Context.MODE_PRIVATE).edit().putString("isOpenSpeakerWhenJoinMeeting", isOpen ? "on" : "off").apply();
    }
}
