/*
 * Controls content sharing in a meeting, either screen capture or a whiteboard. Screen sharing
 * starts with startShareScreenContent using the engine's ScreenCaptureParameters and
 * ChannelMediaOptions. While it runs, those settings can be adjusted with updateShareScreenContent
 * and updateChannelMediaOptions, and stopShareScreen ends it. Whiteboard sharing has its own start
 * and stop pair. A SurfaceView for the shared stream is attached with prepareShareScreenVideo and
 * detached with removeShareScreenVideo. Observers hear of start, failure, end, a change of sharer
 * and each shared frame, and getShareInfo, isShareWhiteBoard and isLocalSharing report the current
 * state.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;

import app.util.EventObserver;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;

/**
 * The start methods return int codes where a negative value means failure, but the two update
 * methods return only a boolean. Per their docs, the reason an update fails must be read from the
 * diagnostic log. The prepareShareScreenVideo overload with width and height is for views whose
 * size has to be given in pixels by hand.
 */
public interface InMeetingShareController {

    /**
     * onShareScreenChange passes the local sharer and the remote sharer as separate ids, and a
     * null remote id means no other member is sharing, so both must be checked before choosing
     * what to show. onShareScreenEnd names the uid whose share ended. onVideoFrame is called for
     * each frame.
     */
    interface InMeetingShareControllerObserver extends EventObserver {

        /**
         * 屏幕共享开始失败
         *
         * @param error 失败错误码
         */
        void onShareScreenFailure(int error);

        /**
         * 加入其他人的共享屏幕
         */
        void onShareScreenJoinByUser();

        /**
         * 自己开始共享屏幕
         */
        void onShareScreenStartByMySelf();

        /**
         * 屏幕共享结束
         *
         * @param screenUid 正在共享共享的 Uid
         */
        void onShareScreenEnd(String screenUid);

        /**
         * 共享屏幕的视频帧
         *
         * @param videoFrame VideoFrame
         */
        void onVideoFrame(VideoFrame videoFrame);

        /**
         * 共享用户主动或被动退出
         *
         * @param localShareUid   本地共享的用户 ID;
         * @param remoteShareUid  共享的用户 ID，为 null 表示没有其他用户；
         */
        void onShareScreenChange(String localShareUid,String remoteShareUid);
    }

    /**
     * 添加侦听器
     *
     * @param inMeetingShareObserver 侦听器
     */
    void addObserver(InMeetingShareControllerObserver inMeetingShareObserver);

    /**
     * 删除侦听器
     *
     * @param inMeetingShareObserver 侦听器
     */
    void removeObserver(InMeetingShareControllerObserver inMeetingShareObserver);

    /**
     * 生成共享SurfaceView
     *
     * @param surfaceView SurfaceView
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareShareScreenVideo(SurfaceView surfaceView);

    /**
     * 取消共享SurfaceView
     *
     * @param surfaceView SurfaceView
     */
    void removeShareScreenVideo(SurfaceView surfaceView);

    /**
     * 生成共享SurfaceView, 需要手动指定宽和高)
     *
     * @param surfaceView SurfaceView
     * @param width       视频的宽度。单位为像素。
     * @param height      视频的高度。单位为像素。
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareShareScreenVideo(SurfaceView surfaceView,int width, int height);

    /**
     * 开始屏幕共享采集。
     *
     * @param context Android 上下文。
     * @param parameters CaptureParameters
     * @param options ChannelMediaOptions
     * @return Status
     * <p>
     *  <0: Failure. \n
     *  ERROR_CODE_SHARE_SCREEN_SHARING_NOT_SUPPORTED(13003):  Sharing Failed\n
     *  ERROR_CODE_SHARE_SCREEN_AUDIO_NOT_SUPPORTED(13006):  Audio Sharing Failed\n
     *  ERROR_CODE_SHARE_SCREEN_PERMISSION_DENIED(13004):  Permission Failed of Intent\n
     *  ERROR_CODE_SHARE_SCREEN_OCCUPIED(13001): Occupied\n
     */
    int startShareScreenContent(Context context, ScreenCaptureParameters parameters, ChannelMediaOptions options);

    /**
     * 更新屏幕共享参数。
     *
     * @param parameters ScreenCaptureParameters
     * @return - true: 更新成功
     *  - false: 更新失败，请根据诊断日志参数是否正确
     */
    boolean updateShareScreenContent(ScreenCaptureParameters parameters);

    /**
     * 更新RTC 频道媒体选项
     *
     * @param parameters ChannelMediaOptions
     * @return - true: 更新成功
     *  - false: 更新失败，请根据诊断日志参数是否正确
     */
    boolean updateChannelMediaOptions(ChannelMediaOptions parameters);

    /**
     * 开始白板共享。
     *
     * @param context Android 上下文。
     * @return Status
     * <p>
     *  <0: Failure.
     */
    int startShareWhiteBoardContent(Context context);

    /**
     * 获取当前屏幕分享信息
     *
     * @return AMShareInfo
     */
    AMShareInfo getShareInfo();

    /**
     * 当前共享是否为白板共享
     *
     * @return true 是白板共享 其他为false
     */
    boolean isShareWhiteBoard();

    /**
     * 当前是否自己正在共享
     *
     * @return true 是自己共享 其他为false
     */
    boolean isLocalSharing();

    /**
     * 结束屏幕分享
     */
    int stopShareScreen();

    /**
     * 结束白板共享
     */
    int stopShareWhiteBoard();
}
