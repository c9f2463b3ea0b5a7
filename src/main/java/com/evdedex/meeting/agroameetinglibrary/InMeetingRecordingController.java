/*
 * Controls cloud recording of the meeting. startMeetingRecording and stopMeetingRecording report
 * the outcome of the request through an AgoraMeetingDefine.ActionCallback. Observers receive
 * onRecordingStart and onRecordingStop as separate state events, and getRecordingInfo returns the
 * current AMRecordingInfo.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;

import app.util.EventObserver;

/**
 * onRecordingStart carries an AMRecordingInfo but onRecordingStop carries nothing. An observer
 * that needs recording details after a stop must keep them from the start event or read
 * getRecordingInfo.
 */
public interface InMeetingRecordingController {

    /***
     * 云录制回调事件
     */
    interface InMeetingRecordingControllerObserver extends EventObserver {
        /**
         * 开始云录制
         *
         * @param info 录制信息
         */
        void onRecordingStart(AMRecordingInfo info);

        /**
         * 停止云录制
         */
        void onRecordingStop();
    }

    /**
     * 添加侦听器
     *
     * @param observer 侦听器
     */
    void addObserver(InMeetingRecordingControllerObserver observer);

    /**
     * 移除侦听器
     *
     * @param observer 侦听器
     */
    void removeObserver(InMeetingRecordingControllerObserver observer);

    /***
     * 开始会议录制
     *
     * @param callback ActionCallback
     */
    void startMeetingRecording(AgoraMeetingDefine.ActionCallback callback);

    /***
     * 停止会议录制
     *
     * @param callback ActionCallback
     */
    void stopMeetingRecording(AgoraMeetingDefine.ActionCallback callback);

    /***
     * 获取录制信息
     */
    AMRecordingInfo getRecordingInfo();
}
