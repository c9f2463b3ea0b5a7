/*
 * Finishes a join once the socket connect result arrives, using the join response data and the
 * requested params. On success it first rejects finished meetings. It then derives the local
 * microphone and camera state from the server roles, builds an InMeetingUserInfo and saves it with
 * MeetingClient. Every outcome is reported by posting a runnable to the service's mainHandler.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.agora.MeetingClient;
import app.config.AppConfig;

public final class JoinConnectCallback implements MeetingClient.ConnectCallback {
    /**
     * Must contain the string members microphoneRole and cameraRole, which are read without null
     * checks.
     */
    public final JsonObject data;  // 服务器返回的数据
    public final int code;  // 加入会议结果码
    public final String message;  // 加入会议结果消息
    public final JoinResultHandler resultHandler;  // 加入会议结果处理类

    public JoinConnectCallback(JoinResultHandler resultHandler, JsonObject data, int code, String message) {
        this.resultHandler = resultHandler;
        this.data = data;
        this.code = code;
        this.message = message;
    }

    @Override
    public void onConnectResult(boolean connected) {
        if (connected) {  // 建立连接成功
            // 检查会议是否已结束
            if ("finished".equalsIgnoreCase(MeetingClient.getInstance().getMeetingInfo("status"))) {
                // A finished meeting is reported as code 20007 instead of success, and no user is
                // saved.
                AppConfig.getInstance().resetMeeting();
                resultHandler.service.mainHandler.post(new MeetingEndedRunnable(this));
                return;
            }
            // 建立MeetingUserInfo类对象
            InMeetingUserInfo localUserInfo = new Gson().fromJson(data.toString(), InMeetingUserInfo.class);
            // userid is overwritten with localUserId, and that value also becomes the saveUser key
            // below.
            localUserInfo.setUserid(AppConfig.getInstance().localUserId);
            localUserInfo.setRaisehand("off");
            // 读取麦克风角色
            String microphoneRole = data.get("microphoneRole").getAsString();
            // 读取摄像头角色
            String cameraRole = data.get("cameraRole").getAsString();

            // 设置本地音视频初始状态
            AppConfig.getInstance().videoEnabled = resultHandler.params.camera;
            // These assignments are the defaults. A role other than "free" or "off" leaves the
            // requested states unchanged and records no reason.
            AppConfig.getInstance().audioEnabled = resultHandler.params.microphone;

            // 初始化state
            InMeetingUserInfoReason startUserState = new InMeetingUserInfoReason();
            // 检测麦克风是否为自由模式
            if (microphoneRole.equalsIgnoreCase("free")) {  // 麦克风是自由模式
                // 设置本地初始麦克风状态
                AppConfig.getInstance().audioEnabled = resultHandler.params.microphone;

                // 设置本地初始麦克风状态记录（用户自动状态）
                startUserState.setMicrophoneReason("myself");
            }
            // 检测麦克风是否为禁言模式
            if (microphoneRole.equalsIgnoreCase("off")) {  // 麦克风是禁言模式
                // 设置本地初始麦克风状态
                AppConfig.getInstance().audioEnabled = false;

                // 检测麦克风状态（默认状态）
                boolean allowMicrophone = "on".equals(MeetingClient.getInstance().getMeetingInfo("microphone_allow"));
                // 检测麦克风状态是否是全体禁言
                boolean allMicrophone = "on".equals(MeetingClient.getInstance().getMeetingInfo("muted_default"));
                // muted_default takes priority over microphone_allow. With both set to "on" the
                // reason is "allow_muted". With muted_default "off" and microphone_allow "on",
                // audio still stays off but no reason is set.
                if (allMicrophone) {
                    // 设置本地初始麦克风状态记录（全体静音）
                    startUserState.setMicrophoneReason("allow_muted");
                } else if (!allowMicrophone) {
                    // 设置本地初始麦克风状态记录（会议不允许开启麦克风）
                    startUserState.setMicrophoneReason("microphone_allow");
                }
            }
            // 检测摄像头是否为自由模式
            if (cameraRole.equalsIgnoreCase("free")) { // 摄像头是自由模式
                // 设置本地初始摄像头状态
                AppConfig.getInstance().videoEnabled = resultHandler.params.camera;

                // 设置本地初始摄像头状态记录（用户自动状态）
                startUserState.setCameraReason("myself");
            }
            // Unlike the microphone, an "off" camera role always records "allow_muted" without
            // reading any meeting flags.
            if (cameraRole.equalsIgnoreCase("off")) { // 摄像头是禁言模式
                // 设置本地初始摄像头状态
                AppConfig.getInstance().videoEnabled = false;
                // 设置本地初始摄像头状态记录（全体禁言）
                startUserState.setCameraReason("allow_muted");
            }
            startUserState.setNicknameReason("myself");

            // 设置声网用户id与共享用户id
            localUserInfo.setAgoraUserId(AppConfig.getInstance().agoraUserId);
            localUserInfo.setAgoraShareUserId(AppConfig.getInstance().agoraShareUserId);
            // 将服务器状态暂存到用户数据中
            localUserInfo.setReason(startUserState);

            // 将服务器返回的用户昵称与头像改为用户选择的昵称与头像
            localUserInfo.setNickname(resultHandler.params.nickname);
            // The server's nickname and reserved values are replaced by the requested ones. The
            // on/off flags set next reflect the final audioEnabled and videoEnabled after the role
            // rules.
            localUserInfo.setReserved(resultHandler.params.reserved);
            localUserInfo.setAvatar(AppConfig.getInstance().getAvatar());

            // 设置麦克风状态
            localUserInfo.setMicrophone(AppConfig.getInstance().audioEnabled ? "on" : "off");

            // 设置摄像头状态
            localUserInfo.setCamera(AppConfig.getInstance().videoEnabled ? "on" : "off");


            // 保存用户信息
            MeetingClient.getInstance().saveUser(localUserInfo.getUserid(), localUserInfo);

            // 返回加入成功
            resultHandler.service.mainHandler.post(new JoinSuccessRunnable(this));
        } else {  // 建立连接失败
            // A failed connection resets the meeting state and reports 404 through
            // NetworkErrorRunnable.
            AppConfig.getInstance().resetMeeting();
            resultHandler.service.mainHandler.post(new NetworkErrorRunnable(this));
        }
    }

}
