/*
 * Handles the join API response. A nonzero code goes straight to the caller. Code 0 stores the
 * meeting id and join choices in AppConfig and starts the socket connection, passing this handler
 * along so that JoinConnectCallback can reach params, callback and the service.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.google.gson.JsonObject;

import app.agora.MeetingClient;
import app.agora.ResponseCallback;
import app.config.AppConfig;

/**
 * 加入会议结果处理类
 */
public final class JoinResultHandler implements ResponseCallback {

    public final AgoraMeetingJoinMeetingParams params; // 加入会议参数
    public final AgoraMeetingDefine.ActionCallback callback;  // 加入会议回调
    public final MeetingApiServiceImpl service;  // 上一级类

    public JoinResultHandler(MeetingApiServiceImpl service, AgoraMeetingJoinMeetingParams params, AgoraMeetingDefine.ActionCallback callback) {
        this.service = service;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onReceive(int code, String message, JsonObject data) {
        // Failures are reported directly from this call rather than posted to mainHandler.
        if (0 != code) { // 加入会议失败错误码（包括SDK定义的错误和服务器返回的错误）
            if (null != callback) callback.onReceive(code, message);
            return;
        }
        // 保存会议额外信息
        String meetingId = data.get("meetingId").getAsString();
        // data must contain meetingId; leave and end later send this value.
        AppConfig.getInstance().meetingId = meetingId;  // 保存会议meetingId
        AppConfig.getInstance().password = params.password; // 保存加入会议密码
        AppConfig.getInstance().channelId = params.channelId;  // 保存频道id
        AppConfig.getInstance().speaker = params.speaker; // 保存是否开启扬声器模式
        AppConfig.getInstance().avatar = params.avatar;  // 保存用户头像
        AppConfig.getInstance().nickname = params.nickname;  // 保存用户昵称

        //  链接SOCKET
        MeetingClient.getInstance().connect(new JoinConnectCallback(this, data, code, message));
    }
}
