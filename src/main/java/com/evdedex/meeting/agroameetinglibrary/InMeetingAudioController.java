/*
 * Declares the in-meeting audio contract. Callers register InMeetingAudioControllerObserver
 * instances for volume, local and remote audio state, and route-change events. They call the
 * controller to open or close the microphone, switch the output route, tune noise suppression and
 * set the engine's audio profile and scenario. Per the callback's own contract, volume reports
 * arrive only after enableAudioVolumeIndication is called with a positive interval. The
 * int-returning audio methods share one convention: zero or above means the call succeeded and a
 * negative value means it failed.
 */
package com.evdedex.meeting.agroameetinglibrary;

import app.util.EventObserver;

import java.util.HashMap;

/**
 * The three openMicrophone overloads differ only in how much context they carry. The first is the
 * user's own switch, the second and third also mark a change made by the host, and the third names
 * that host's user id. switchOpenMicrophone flips the state that isOpenMicrophone reports.
 * getAiNsLevel and setAiNsLevel use the mode values 1 to 3 listed in their docs. setAudioProfile
 * and setAudioScenario take raw int codes from the RTC engine's profile and scenario types.
 */
public interface InMeetingAudioController {

    /**
     * Interface fields are implicitly public static final, and their constant values are inlined
     * into calling code at compile time. Changing a value here only takes effect in a caller once
     * that caller is recompiled. The four device codes run 1 to 4 and must stay distinct so
     * comparisons against them stay unambiguous.
     */
    int AM_AUDIO_DEVICE_RECEIVER = 1;
    int AM_AUDIO_DEVICE_SPEAKER = 2;
    int AM_AUDIO_DEVICE_BLUETOOTH = 3;
    int AM_AUDIO_DEVICE_HEADSET = 4;

    /**
     * Extends EventObserver so instances can be passed to addObserver and removeObserver. Apart
     * from the volume map, the callbacks carry raw integer state, reason and route codes rather
     * than enums, so implementations should handle values they do not recognise. The volume map is
     * keyed by the meeting's String user id, the same id used by onRemoteUserAudioStateChange, not
     * by the numeric RTC uid.
     */
    interface InMeetingAudioControllerObserver extends EventObserver {

        /**
         * 音量监测回调
         *
         * Reports which users are speaking and the speakers' volume.
         *
         * By default, this callback is disabled. You can enable it by calling the enableAudioVolumeIndication method.
         *
         * Once this callback is enabled, it is triggered at the time interval set in the enableAudioVolumeIndication method.
         *
         * @param speakers The volume of each user, keyed by user id.
         */
        void onUserVoiceVolumeChanged(HashMap<String,Integer> speakers);

        /**
         * 本地用户语音状态发生变化
         *
         * @param state LOCAL_AUDIO_STREAM_STATE 当前本地音频状态。
         * @param error LOCAL_AUDIO_STREAM_ERROR 本地声音状态改变的原因。
         */
        void onLocalUserAudioStateChanged(int state, int error);

        /**
         * 远端用户的语音状态改变
         *
         * @param uid 远端用户 ID。
         * @param state REMOTE_AUDIO_STATE 远端音频当前的状态。
         * @param reason REMOTE_AUDIO_STATE_REASON 远端语音发生改变的原因。
         */
        void onRemoteUserAudioStateChange(String uid, int state, int reason);

        /**
         * 音频路由发生更改时的回调;
         *
         * @param routing 音频输出路由 可以区别于内置的扬声器，听筒，蓝牙，有线的输出设备
         */
        void onAudioRouteChanged(int routing);

    }

    /**
     * 添加观察者
     *
     * @param inMeetingAudioControllerObserver InMeetingAudioControllerObserver
     */
    void addObserver(InMeetingAudioControllerObserver inMeetingAudioControllerObserver);

    /**
     * 删除观察者
     *
     * @param inMeetingAudioControllerObserver InMeetingAudioControllerObserver
     */
    void removeObserver(InMeetingAudioControllerObserver inMeetingAudioControllerObserver);

    /**
     * 判断本地麦克风是否开启
     */
    boolean isOpenMicrophone();

    /**
     * 开启或关闭本地音频采集和发布。
     *
     * @param open true 开启本地音频采集和发送 false 关闭采集和发送
     * @return 0 <= 调用成功 < 0 调用失败
     */
    int openMicrophone(boolean open);

    /**
     * 开启或关闭本地音频采集和发布。
     *
     * @param open true 开启本地音频采集和发送 false 关闭采集和发送
     * @param isChangedByHost 是否被主持人操作
     * @param hostUserId 主持人的UserId
     * @return 0 <= 调用成功 < 0 调用失败
     */
    int openMicrophone(boolean open, boolean isChangedByHost, String hostUserId);

    /**
     * 开启或者关闭麦克风
     *
     * @param open true 开启本地音频采集和发送 false 关闭
     * @param isChangedByHost 是否被主持人操作
     * @return 0 <= 调用成功 < 0 调用失败
     */
    int openMicrophone(boolean open, boolean isChangedByHost);

    /**
     * 切换本地麦克开启状态
     *
     * @return 0 <= 调用成功 < 0 调用失败
     */

    int switchOpenMicrophone();

    /**
     * 获取当前音频输出路由
     *
     * @return 音频输出路由
     */
    int getAudioOutputRouting();

    /**
     * 切换到扬声器
     *
     * 设置音频路由为扬声器
     */
    void changeToSpeaker();

    /**
     * 切换到听筒
     *
     * 设置音频路由为听筒
     */
    void changeToReceiver();

    /**
     *
     * @return 音频降噪的强度
     * AGORA_AUDIO_AINS_MODE_BALANCED 1
     * AGORA_AUDIO_AINS_MODE_ULTRALOWLATENCY 2
     * AGORA_AUDIO_AINS_MODE_AGGRESSIVE 3
     */
    int getAiNsLevel();

    /**
     * 设置音频降噪强度
     *
     * @param mode AGORA_AUDIO_AINS_MODE_BALANCED 1
     * AGORA_AUDIO_AINS_MODE_ULTRALOWLATENCY 2
     * AGORA_AUDIO_AINS_MODE_AGGRESSIVE 3
     */
    void setAiNsLevel(int mode);

    /**
     * Sets the audio profile.
     *
     * @param profile The audio profile. See AUDIO_PROFILE_TYPE.
     */
    int setAudioProfile(int profile);

    /**
     * Sets the audio scenario.
     *
     * @param profile audioScenario The audio scenario. See AUDIO_SCENARIO_TYPE.
     */
    int setAudioScenario(int profile);

    /**
     * Enable the volume indication of audios
     * and set its configurations, including
     * the report interval and local voice
     * activity detection.
     *
     * @param interval The time interval (ms) at which the SDK reports the volume information.
     *                 <= 0: Disable the volume indication.
     *                 > 0: The time interval (ms) at which the SDK reports the volume information.
     * @param smooth The smoothing factor sets sensitivity of the audio volume indicator.
     *               The lower the value, the more sensitive the indicator.
     * @param reportVad True: Enable voice activity detection (VAD) of the local voice. False: Disable voice activity detection of the local voice.
     * @return 0 <= 调用成功 < 0 调用失败
     */
    int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad);


}
