/*
 * The central in-meeting API. It hands out the per-feature controllers for audio, video, custom
 * data, sharing, chat and recording, starts the session with connect, then answers queries and
 * issues commands about members, permissions and host roles. Outcomes and remote changes come back
 * through InMeetingServiceObserver instances registered with addObserver. Members can be looked up
 * by meeting user id or by numeric RTC uid; both lookups return InMeetingUserInfo. Most commands
 * return an int status, and the ByHost methods change meeting-wide settings or other members'
 * state. release leaves the meeting and frees its information.
 */
package com.evdedex.meeting.agroameetinglibrary;

import java.util.List;

/**
 * getUserInfoByAgoraUserId takes a long, while InMeetingUserInfo stores its RTC uid as an int, so
 * the two types must be reconciled when matching members. isHost is documented to cover the main,
 * co-host and acting host roles, and isActingHost, isCoHost and isOriginHost each test one of
 * them.
 */
public interface InMeetingService {

    /**
     * 添加观察者
     *
     * @param service 回调通知
     */
    void addObserver(InMeetingServiceObserver service);

    /**
     * 删除观察者
     *
     * @param service 会议信息回调
     */
    void removeObserver(InMeetingServiceObserver service);

    /**
     * 获取音频控制接口
     * @return InMeetingAudioController
     */
    InMeetingAudioController getInMeetingAudioController();

    /**
     * 获取视频控制接口
     * @return InMeetingVideoController
     */
    InMeetingVideoController getInMeetingVideoController();

    /**
     * 获取自定义字段控制接口
     * @return InMeetingOTDataController
     */
    InMeetingOTDataController getInMeetingOTDataController();

    /**
     * 获取屏幕共享控制接口
     * @return InMeetingShareController
     */
    InMeetingShareController getInMeetingShareController();

    /**
     * 获取聊天控制接口
     * @return InMeetingChatController
     */
    InMeetingChatController getInMeetingChatController();

    /**
     * 获取云录制控制接口
     * @return InMeetingRecordingController
     */
    InMeetingRecordingController getInMeetingRecordingController();

    /**
     * 连接会议
     * 开启会议服务
     */
    void connect();

    /**
     * 设置全员静音
     *
     */
    int muteAll();

    /**
     * 设置全员解除静音
     */
    int unMuteAll();

    /**
     * 获取用户信息
     *
     * @param id 成员ID
     * @return 成员信息
     */
    InMeetingUserInfo getUserInfoById(String id);

    /**
     * 通过声网Uid获取成员数据
     * @param uid 成员的声网id
     * @return 成员数据
     */
    InMeetingUserInfo getUserInfoByAgoraUserId(long uid);

    /**
     * 获取成员数量
     *
     * @return 返回数量结果
     */
    long getUserCount();

    /**
     * Has no doc of its own. Its String elements share their type with the member ids taken by
     * getUserInfoById and kickOutUser.
     */
    List<String> getUserList();

    /**
     * 将成员移出会议
     *
     * @param id 成员ID
     * @param isKickOut Kick out boolean
     */
    int kickOutUser(String id, boolean isKickOut);


    /**
     * @return 获取会议ID
     */
    String getMeetingId();

    /**
     * @return 获取频道ID
     */
    String getChannelId();

    /**
     * @return 本地用户ID
     */
    String getLocalUserId();

    /**
     * @return 否允许用户在频道中更改显示名称
     */
    boolean isAllowChangeName();

    /**
     * 是否允许在频道中设置显示名称。
     * 仅允许管理员修改
     *
     * @param enable boolean
     */
    int setAllowChangeNameByHost(boolean enable);

    /**
     * 是否锁定频道，如果成员被踢，则锁定将使所有成员无法重新加入会议。
     * 仅由管理员修改
     *
     * @return Boolean
     */
    boolean isLockMeeting();

    /**
     * 设置会议锁定
     *
     * @param enable Enable boolean
     */
    int setLockMeetingByHost(boolean enable);

    /**
     * 是否允许参与者生成"请求发言"信号
     * 仅由管理员修改。
     *
     * @return boolean
     */
    boolean isAllowRaiseHand();

    /**
     * 设置是否允许参与者举手
     *
     * @param enable Enable boolean
     */
    int setAllowRaiseHandByHost(boolean enable);

    /**
     * 是否允许打开摄像头的权限
     *
     * @return Boolean
     */
    boolean isAllowCamera();

    /**
     * 入会时是否静音
     *
     * @return boolean
     */
    boolean isMuteAttendeesUponEntry();

    /**
     * 设置入会是否静音
     *
     * @param muteAttendeesUponEntry the mute attendees upon entry
     */
    int setMuteAttendeesUponEntry(boolean muteAttendeesUponEntry);

    /**
     * 设置是否允许打开摄像头
     * 仅由管理员修改
     *
     * @param enable 相机开关结果
     */
    int setAllowCamera(boolean enable);

    /**
     * 是否允许打开麦克风
     *
     * @return boolean
     */
    boolean allowMicrophone();

    /**
     * 设置是否允许打开麦克风
     *
     * @param enable Enable boolean
     */
    int setAllowMicrophone(boolean enable);

    /**
     * @return 获取会议Title
     */
    String getMeetingTitle();

    /**
     * @return 获取InMeeting过程中已存在的协同主持人ID列表
     */
    List<String> getInMeetingCoHostList();

    /**
     * Files a standing camera request for the local user. recallOpenCamera withdraws it, and
     * isApplyOpenCamera reports whether it is pending. The host reads pending requests from
     * getApplyOpenCameraList and answers each one with agreeApplyOpenCamera or
     * refuseApplyOpenCamera.
     */
    void applyOpenCamera(); // 申请开启摄像头（持久）

    /**
     * Microphone counterpart of applyOpenCamera. It pairs with recallOpenMicrophone,
     * isApplyOpenMicrophone and the host's list, agree and refuse methods for microphone requests.
     */
    void applyOpenMicrophone(); //申请开启麦克风（持久）

    /**
     * Undoes a request made with applyOpenCamera.
     */
    void recallOpenCamera();//撤回申请开启摄像头

    /**
     * Undoes a request made with applyOpenMicrophone.
     */
    void recallOpenMicrophone();//撤回申请开启麦克风

    /**
     * Reports the local user's pending camera request. InMeetingUserInfo.isApplyOpenCamera answers
     * the same question for any member by checking the camera_request keys held in MeetingClient.
     */
    boolean isApplyOpenCamera();

    /**
     * Local-user counterpart of InMeetingUserInfo.isApplyOpenMicrophone, which reads the
     * microphone_request keys.
     */
    boolean isApplyOpenMicrophone();

    /**
     * Ids of members with a pending microphone request, for the host to answer one by one.
     */
    List<String> getApplyOpenMicrophoneList();

    /**
     * Ids of members with a pending camera request.
     */
    List<String> getApplyOpenCameraList();

    /**
     * Grants one member's camera request and returns an int status. The id comes from
     * getApplyOpenCameraList.
     */
    int agreeApplyOpenCamera(String userid);

    /**
     * Grants one member's microphone request and returns an int status.
     */
    int agreeApplyOpenMicrophone(String userid);

    /**
     * Declines one member's microphone request.
     */
    int refuseApplyOpenMicrophone(String userid);

    /**
     * Declines one member's camera request.
     */
    int refuseApplyOpenCamera(String userid);

    /**
     * Get current user self info
     * @return InMeetingUserInfo
     */
    InMeetingUserInfo getCurrentUserInfo();

    /**
     * 举手
     *
     * @param enable Enable boolean
     */
    int raiseHand(boolean enable);

    /**
     * 向远端通知自定义变更消息
     * @param reserved 自定义变更内容
     */
    void changeReserved(String reserved);

    /**
     * 更改本地设置昵称
     *
     * @param nickName NickName String
     */
    int changeNickName(String nickName);

    /**
     * 更改本地设置头像
     *
     * @param avatarUrl AvatarUrl String
     */
    int changeAvatar(String avatarUrl);

    /**
     * 由主持人更改指定用户的昵称
     *
     *
     * @param userId       the user id
     * @param userNickName the user nick name
     */
    int changeNicknameByHost(String userId, String userNickName);

    /**
     * 由主持人移除指定userid的“举手”状态
     *
     * @param userId User ID String
     */
    int offRaiseHandByHost(String userId);

    /**
     * host change other user microphone state
     *
     * @param isOpen     isOpen boolean
     * @param userId User ID String
     */
    int setOpenMicrophoneByHost(boolean isOpen, String userId);

    /**
     * host change other user Camera state
     *
     * @param isOpen     isOpen boolean
     * @param userId User ID String
     */
    int setOpenCameraByHost(boolean isOpen, String userId);

    /**
     * 将主持人移交给指定ID的用户
     *
     * @param userId the user id
     */
    int setActingHostByHost(String userId);

    /**
     * 取消ID用户的主持人移转
     *
     * @param uid the uid
     */
    int unActingHostByHost(String uid);

    /**
     * 向参加者授予共同主持人的权力
     *
     * @param userId the user id
     */
    int setCoHostByHost(String userId);

    /**
     * 取消共同主持人的权力
     *
     * @param userId the user id
     */
    int unCoHostByHost(String userId);

    /**
     * @return 主持人主 协同主持人或代理主持人
     */
    boolean isHost();

    /**
     * @return 是否为代理主持人
     */
    boolean isActingHost();

    /**
     * @return 是否为协同主持人
     */
    boolean isCoHost();

    /**
     * @return 是否为原始主持人
     */
    boolean isOriginHost();

    /**
     * 离开和释放信息
     */
    void release();

    /**
     * 获取自定义配置
     *
     * @param key key
     * @return boolean
     */
    boolean getCustomValue(String key);

    /**
     * 设置自定义配置
     *
     * @param key key String
     * @param enable enable
     */
    int setCustomValueByHost(String key, boolean enable);

}
