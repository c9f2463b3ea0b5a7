/*
 * Gives direct access to the RTC engine and to local-device features: camera preview and its
 * SurfaceView, render and mirror mode, camera switching, virtual background, beauty effects and
 * audio APM dumps. Most features come as a setter plus a query counterpart, so a settings screen
 * can read back what is enabled.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.view.SurfaceView;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

/**
 * enableVirtualBackground and enableBeautyEffect are overloaded. With a boolean they switch the
 * feature, and with no arguments they report whether it is on. startPreview and stopPreview, and
 * prepareRtcVideo and removeRtcVideo, are the start and stop pairs for the local preview and its
 * view. getRtcEngine exposes the engine itself for calls this interface does not wrap.
 */
public interface RTCService {

    /**
     * 返回 RtcEngine 实例
     *
     * @return 返回 RtcEngine 对象实例
     */
    RtcEngine getRtcEngine();

    /**
     * 开启本地视频预览
     *
     * @return 返回 0：方法调用成功<br/> 返回 <0：方法调用失败
     */
    int startPreview();

    /**
     * 生成本地SurfaceView
     *
     * @param surfaceView SurfaceView
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareRtcVideo(SurfaceView surfaceView);

    /**
     * 生成本地SurfaceView, 需要手动指定宽和高)
     *
     * @param surfaceView SurfaceView
     * @param width       视频的宽度。单位为像素。
     * @param height      视频的高度。单位为像素。
     * @return true 设置成功并且可用，false 设置失败
     */
    boolean prepareRtcVideo(SurfaceView surfaceView, int width, int height);

    /**
     * 设置并更新本地预览显示模式。 调用此方法即可实时更新本地预览的显示模式。
     *
     * @param renderMode  渲染模式
     * @param mirrorMode 镜像模式
     * @return 返回 0：方法调用成功<br/> 返回 <0：方法调用失败
     */
    int setLocalRenderMode(int renderMode, int mirrorMode);

    /**
     * 取消本地 SurfaceView
     *
     * @param surfaceView SurfaceView
     */
    void removeRtcVideo(SurfaceView surfaceView);

    /**
     * 停止本地视频预览
     */
    void stopPreview();

    /**
     * 切换前后摄像头
     *
     * @return 返回 0：方法调用成功<br/> 返回 <0：方法调用失败
     */
    int switchCamera();

    /**
     * 启用或关闭虚拟背景
     *
     * @param enable 是否启用
     */
    void enableVirtualBackground(boolean enable);

    /**
     * 查询是否启用了虚拟背景
     *
     * @return true 已启用，false 未启用
     */
    boolean enableVirtualBackground();

    /**
     * 根据背景源启用虚拟背景
     *
     * @param enable 是否
     * @param source VirtualBackgroundSource
     */
    void enableVirtualBackground(boolean enable, VirtualBackgroundSource source);

    /**
     * 查询虚拟背景源
     *
     * @return VirtualBackgroundSource
     */
    VirtualBackgroundSource getVirtualBackgroundSource();

    /**
     * 用于启用美颜功能
     *
     * @param enable true 启用，false 不开启
     */
    void enableBeautyEffect(boolean enable);

    /**
     * 用于查询是否启用美颜功能
     *
     * @return true 已启用，false 未启用
     */
    boolean enableBeautyEffect();

    /**
     * 设置美颜效果选项
     *
     * @param enable         true 启用，false 不开启
     * @param beautyOptions 美颜效果选项
     */
    void setBeautyEffectOptions(boolean enable, BeautyOptions beautyOptions);


    /**
     * 查询美颜效果选项
     *
     * @return 美颜效果选项
     */
    BeautyOptions getBeautyEffectOptions();

    /**
     * 启用或关闭本地音频 APM 数据转储。
     *
     * @param enable true 开启 false 关闭
     * @return 0：方法调用成功；
     * <0：方法调用失败。
     */
    int setAudioApmDump(boolean enable);

}
