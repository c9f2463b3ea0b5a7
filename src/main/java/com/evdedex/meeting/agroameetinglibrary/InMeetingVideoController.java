/*
 * Declares control of local and remote video during a meeting. It covers opening and closing the
 * local camera, either by the user or on a host's request, and switching between front and back
 * cameras. It also sets encoder size and frame rate, mutes or picks the stream type of a remote
 * member's video, and binds SurfaceViews to a member's video by user id. Registered
 * InMeetingVideoControllerObserver instances receive local and remote video state changes as
 * integer state and reason codes.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.view.SurfaceView;

import app.util.EventObserver;

import io.agora.rtc2.video.VideoEncoderConfiguration;

/**
 * Members are addressed here by the meeting's String user id, not the numeric RTC uid. The same id
 * goes to prepareRtcVideo and removeRtcVideo for each view. When isChangedByHost is true,
 * openCamera's third argument names the member who asked for the change. The stream type chosen
 * with setRemoteVideoStreamType is what InMeetingUserInfo.getStreamType reads back from
 * RemoteUserManager.
 */
public interface InMeetingVideoController {

    /**
     * Local events carry no uid, since they concern the current user only, while remote events
     * name the member by String id.
     */
    interface InMeetingVideoControllerObserver extends EventObserver {
        /**
         * 本地视频的状态改变回调
         *
         * @param state LOCAL_VIDEO_STREAM_STATE 本地视频流的状态
         * @param error LOCAL_VIDEO_STREAM_ERROR 错误代码
         */
        void onLocalUserVideoStateChanged(int state, int error);

        /**
         * 远端视频的状态改变回调
         *
         * @param uid   远端视频流的用户 ID
         * @param state REMOTE_VIDEO_STATE 远端视频的当前状态
         * @param error REMOTE_VIDEO_STATE_REASON 远端视频状态的详细原因
         */
        void onRemoteUserVideoStateChange(String uid, int state, int error);
    }

    /**
     * 添加观察者
     *
     * @param observer InMeetingVideoControllerObserver
     */
    void addObserver(InMeetingVideoControllerObserver observer);

    /**
     * 删除侦听器
     *
     * @param inMeetingVideoControllerObserver InMeetingVideoControllerObserver
     */
    void removeObserver(InMeetingVideoControllerObserver inMeetingVideoControllerObserver);

    /**
     * 判断视频是否打开
     *
     * @return boolean
     */
    boolean isOpenCamera();

    /**
     * 开启或关闭本地视频捕获和发送。
     *
     * @param open               true 开启或重新开启本地视频捕获和发送
     *                           false 关闭本地视频捕获和发送
     * @param isChangedByHost    是否被主持人操作，否为自己的开关
     * @param openRequestUserId  主持人的 id
     * @return 0 <= 调用成功 < 0 调用失败
     */
    int openCamera(boolean open, boolean isChangedByHost, String openRequestUserId);

    /**
     * 切换前后摄像头
     *
     * @return 返回 0：方法调用成功<br/> 返回 <0：方法调用失败
     */
    int switchCamera();

    /**
     * 切换摄像头开关
     *
     * @return 返回 0：方法调用成功<br/> 返回 <0：方法调用失败
     */
    int switchOpenCamera();

    /**
     * 接收/停止接收指定视频流。
     *
     * @param uid  远端视频流的用户 ID
     * @param mute true 不接收指定的远端视频流
     *             false 接收指定的远端视频流
     */
    void muteRemoteVideoStream(String uid, boolean mute);

    /**
     * 设置视频编码属性
     * 设置本地视频编码的视频尺寸和帧率。
     *
     * @param videoDimension 视频尺寸
     * @param frameRate      视频的帧率（fps）
     */
    void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions videoDimension, VideoEncoderConfiguration.FRAME_RATE frameRate);

    /**
     * 设置订阅远端视频流类型
     *
     * @param uid        远端视频流的用户 ID
     * @param streamType 视频流类型 REMOTE_VIDEO_STREAM_TYPE
     */
    void setRemoteVideoStreamType(String uid, int streamType);

    /**
     * 是否使用前置摄像头
     */
    boolean isFrontCamera();

    /**
     * 设置用户视频视图
     *
     * @param surfaceView SurfaceView
     * @param userId      视频流的用户 ID
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareRtcVideo(SurfaceView surfaceView, String userId);

    /**
     * 设置用户视频视图, (需要手动指定宽和高)
     *
     * @param surfaceView 放置视频的 SurfaceView 对象
     * @param userId      视频流的用户 ID
     * @param width       视频宽度
     * @param height      视频高度
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareRtcVideo(SurfaceView surfaceView, String userId, int width, int height);

    /**
     * 移除 SurfaceView
     *
     * @param surfaceView SurfaceView
     * @param userId      视频流的用户 ID
     */
    void removeRtcVideo(SurfaceView surfaceView, String userId);
}
