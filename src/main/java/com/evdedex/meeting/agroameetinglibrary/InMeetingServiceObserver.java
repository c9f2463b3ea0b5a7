/*
 * Declares every event the in-meeting service pushes to the application. These cover the
 * connection outcome, network loss and recovery, members joining or leaving the meeting and the
 * RTC channel, and per-member state changes. They also cover meeting-wide permission changes,
 * camera and microphone requests, host-role changes, forced exits and meeting end, plus raw video
 * frames and network statistics from the RTC engine. Implementations are registered with
 * InMeetingService.addObserver. Member state changes arrive as old and new String values,
 * permission changes give only the new value, and RTC-level events carry integer codes or engine
 * objects.
 */
package com.evdedex.meeting.agroameetinglibrary;

import app.util.EventObserver;

import io.agora.base.VideoFrame;
import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * The interface declares no default methods, so every implementer must override every callback,
 * and adding a method here breaks all existing implementers. Meeting membership and RTC presence
 * are reported separately: onUserJoin and onUserLeave track the meeting, while the Rtc callbacks
 * track the media channel, which InMeetingUserInfo.isInRtcChannel reflects. onLocalVideoFrame and
 * onRemoteUserVideoFrame fire per rendered frame, so keep work there short. onLeaveByNetwork hands
 * back the AgoraMeetingJoinMeetingParams type that MeetingService.join accepts.
 */
public interface InMeetingServiceObserver extends EventObserver {

    /**
     * 加入会议成功回调
     */
    void onConnectSuccess();

    /**
     * 加入会议失败
     *
     * @param error the error
     */
    void onConnectFailure(int error);

    /**
     * 有远端用户加入RTC频道
     * @param id 成员ID
     */
    void onRemoteUserJoinRtc(String id);

    /**
     * 本地用户加入RTC频道
     * @param id 成员ID
     */
    void onLocalUserJoinRtc(String id);

    /**
     * 有远端用户离开RTC频道
     * @param id 成员ID
     */
    void onRemoteUserLeaveRtc(String id);

    /**
     * 有成员加入会议
     *
     * @param id 成员ID
     */
    void onUserJoin(String id);

    /**
     * 有用户离开会议
     *
     * @param id 成员ID
     */
    void onUserLeave(String id);

    /**
     * 成员麦克风状态发生变化
     *
     * @param id       成员ID
     * @param from     原始状态
     * @param newValue 最新状态
     */
    void onUserMicrophoneChange(String id, String from, String newValue);

    /**
     * 成员相机状态发生变化
     *
     * @param id       成员ID
     * @param from     原始状态
     * @param newValue 最新状态
     */
    void onUserCameraChange(String id, String from, String newValue);

    /**
     * 成员昵称发生变化
     *
     * @param id       成员ID
     * @param from     原始状态
     * @param newValue 最新状态
     */
    void onUserNicknameChange(String id, String from, String newValue);

    /**
     * 成员头像发生变化
     *
     * @param id       成员ID
     * @param from     原始状态
     * @param newValue 最新状态
     */
    void onUserAvatarChange(String id, String from, String newValue);

    /**
     * Reserved 消息通知回调
     *
     * @param id       成员ID
     * @param newValue 最新状态
     */
    void onUserReservedChange(String id, String newValue);

    /**
     * "请求发言"状态发生变化
     *
     * @param id       成员ID
     * @param newValue 最新状态
     */
    void onUserRaiseHandChange(String id, String newValue);

    /**
     * 更改其所有人改变摄像头权限
     *
     * @param newValue 最新状态
     */
    void onPermissionCameraChange(String newValue);

    /**
     * 其所有人更改 麦克风 权限
     *
     * @param newValue 最新状态
     */
    void onPermissionMicrophoneChange(String newValue);

    /**
     * 其所有人更改 举手 权限
     *
     * @param newValue 最新状态
     */
    void onPermissionRaiseHandChange(String newValue);

    /**
     * 更改入会时是否静音
     *
     * @param newValue 最新状态
     */
    void onPermissionMuteAttendeesUponEntryChange(String newValue);

    /**
     * 是否锁定频道，如果成员被踢，则锁定将使所有成员无法重新加入会议 发生语义
     *
     * @param newValue 最新状态
     */
    void onPermissionLockMeetingChange(String newValue);

    /**
     * 更改是否可以在频道中设置名称权限
     *
     * @param newValue 最新状态
     */
    void onPermissionNicknameChange(String newValue);

    /**
     * 强制打开相机权限
     **/
    void onAskPermissionOpenCamera();

    /**
     * 强制打开麦克风权限
     **/
    void onAskPermissionOpenMicrophone();

    /**
     * 强制打开麦克风和相机权限
     **/
    void onAskPermissionOpenMicrophoneAndCamera();

    /**
     * 主持人请求打开摄像头反馈
     **/
    void onAskOpenCamera();

    /**
     * 主持人请求打开麦克风反馈
     **/
    void onAskOpenMicrophone();

    /**
     * 请求开启摄像头
     * @param uid 成员ID
     */
    void onAddCameraRequest(String uid);

    /**
     * 请求开启麦克风
     * @param uid 成员ID
     */
    void onAddMicrophoneRequest(String uid);

    /**
     * 删除请求麦克风的权限
     * @param uid 成员ID
     */
    void onDeleteMicrophoneRequest(String uid);

    /**
     * 删除请求摄像头的权限
     * @param uid 成员ID
     */
    void onDeleteCameraRequest(String uid);

    /**
     *请求开启摄像头的通知
     * @param requestValue 请求的结果
     */
    void onApplyOpenCameraResult(String requestValue);

    /**
     * 请求开启麦克风的通知
     * @param requestValue 请求的结果
     */
    void onApplyOpenMicrophoneResult(String requestValue);

    /**
     * 底层接受到 disconnected 底层回调
     */
    void onNetworkLost();

    /**
     * 底层接受到 connected 回调
     */
    void onNetworkReConnected();

    /**
     * 网络重连后刷新会议新消息 通知外层通知正常的维护
     */
    void onReLoadData();

    /**
     * 升级协同主持人
     *
     * @param id      给予该权限的用户ID，如果自己将被给予权限，则为可选。
     * @param iso     Initiator's user ID
     */
    void onAddCoHost(String id, String iso);

    /**
     * 移除协同主持人
     *
     * @param id      移除主持权限的用户ID，如果自己被移出，则为可选。
     * @param iso     初始化用户ID
     */
    void onRemoveCoHost(String id, String iso);

    /**
     * Indicates that the acting host has changed.
     */
    void onActingHostChange(String uid, String fromId, String toId);

    /**
     * 会议被移除
     */
    void onForceLeave();

    /**
     * 网路丢失之后，一段时间后自动离开回调
     **/
    void onLeaveByNetwork(int reason, AgoraMeetingJoinMeetingParams params);

    /**
     * 会议结束
     */
    void onMeetingEnd();

    /**
     * 所有人全部静音 (也接受自己)
     */
    void onMuteAll();

    /**
     * 取消全部静音状态
     */
    void onUnMuteAll();

    /**
     * 从底层收到远端渲染事件信息，可在此刻添加自定义处理。
     *
     * @param videoFrame VideoFrame
     * @param imUid      IMUid
     */
    void onRemoteUserVideoFrame(VideoFrame videoFrame, String imUid);

    /**
     * 从底层收到本地渲染事件信息，可在此刻添加自定义处理。
     *
     * @param videoFrame VideoFrame
     */
    void onLocalVideoFrame(VideoFrame videoFrame);

    /**
     * 上下行 Quality 回调，会间隔收到不同成员的质量回调信息。
     *
     * @param uid     IMUid
     * @param txQuality QUALITY_TYPE
     * @param rxQuality QUALITY_TYPE
     */
    void onNetworkQuality(String uid, int txQuality, int rxQuality);

    /**
     * 返回网络连接信息
     *
     * @param rtcStats RtcStats
     */
    void onRtcStats(IRtcEngineEventHandler.RtcStats rtcStats);

    /**
     * 自定义配置改变
     *
     * @param key      key
     * @param oldValue oldValue
     * @param newValue newValue
     */
    void onCustomValueChange(String key, String oldValue, String newValue);

    /**
     * 底层发生错误
     *
     * @param error 错误码
     */
    void onRTCDidOccurError(int error);

    /**
     * Video subscribe state changed
     *
     * @param uid will be local user or remote user id.
     * @param oldState old state
     * @param newState new state
     */
    void onVideoSubscribeStateChanged(String uid,int oldState,int newState);

    /**
     * 加入频道超时
     *
     */
    void onJoinChannelTimeout();

    /**
     * 用户的首帧视频已解码
     * @param imUid 对应的用户 id 值
     */
    void onFirstVideoDecoded(String imUid);
}
