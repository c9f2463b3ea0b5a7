/*
 * Implements the meeting service by posting JSON requests to the meeting API and passing each
 * response to a small handler class, which forwards it to the caller's callback. Every request
 * carries AppConfig's token as its "token" field. Joining is the only multi-step path. join
 * restarts the heartbeat and waits for the socket if needed. doJoin then calls the API,
 * JoinResultHandler saves the meeting state, and JoinConnectCallback connects and builds the local
 * user. A runnable posted to mainHandler reports the outcome. leave and end depend on the
 * meetingId saved by a successful join.
 */
package app.meeting.control;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingDefine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingListMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingUpdateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraUserSearchParams;
import com.evdedex.meeting.agroameetinglibrary.MeetingService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Timer;

import app.agora.Heartbeat;
import app.agora.HeartbeatTask;
import app.agora.JsonBuilder;
import app.agora.MeetingApiClient;
import app.agora.MeetingClient;
import app.agora.WebSocketManager;
import app.config.AppConfig;
import app.net.HttpsUtil;

/**
 * MeetingService接口实现类
 */
public final class MeetingApiServiceImpl implements MeetingService {

    /**
     * Posts the final join results onto the main thread, so callers receive them there.
     */
    public Handler mainHandler;  // 主线程Handler
    /**
     * A message with what=0 on this main-looper handler marks a socket-wait timeout;
     * JoinTimeoutGuard removes that message once the wait ends.
     */
    public Handler timeoutHandler;  // 超时Handler


    public MeetingApiServiceImpl() {
        mainHandler = new Handler(Looper.getMainLooper());
        // TimeoutMessageCallback handles every message sent to this handler, so the timeout path
        // needs no Handler subclass.
        timeoutHandler = new Handler(Looper.getMainLooper(), new TimeoutMessageCallback());
    }

    @Override
    public void update(AgoraMeetingUpdateMeetingParams params, AgoraMeetingDefine.ActionCallback callback) {
        // Serializes every params field as the request body. params must not be null: Gson turns
        // null into a JsonNull, which cannot be cast to JsonObject.
        JsonObject data = (JsonObject) new Gson().toJsonTree(params);
        data.addProperty("token", AppConfig.getInstance().token);
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        HttpsUtil.post(apiClient.baseUrl + "/meeting/update", data, new UpdateCallbackHandler(callback));
    }

    @Override
    public void delete(String meetingId, AgoraMeetingDefine.ActionCallback callback) {
        // Makes the same API call as cancel; the two differ only in handler type, and both
        // handlers forward the code and message unchanged.
        MeetingApiClient.getInstance().deleteMeeting(AppConfig.getInstance().token, meetingId, new DeleteCallbackHandler(callback));
    }

    @Override
    public void cancel(String meetingId, AgoraMeetingDefine.ActionCallback callback) {
        MeetingApiClient.getInstance().deleteMeeting(AppConfig.getInstance().token, meetingId, new CancelCallbackHandler(callback));
    }

    @Override
    public void info(String channelId, AgoraMeetingDefine.InfoCallback callback) {
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        JsonObject data = JsonBuilder.buildJson("token", AppConfig.getInstance().token, "channelId", channelId);
        HttpsUtil.post(apiClient.baseUrl + "/meeting/info", data, new InfoCallbackHandler(callback));
    }

    @Override
    public void list(AgoraMeetingListMeetingParams params, AgoraMeetingDefine.ListCallback callback) {
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        JsonObject data = JsonBuilder.buildJson(
                "token", AppConfig.getInstance().token,
                "userid", AppConfig.getInstance().localUserId);
        // The paging and filter fields are always sent, even when zero; only the date bounds below
        // are optional.
        data.addProperty("type", params.type);
        data.addProperty("status", params.status);
        data.addProperty("pageNum", params.pageNum);
        data.addProperty("pageSize", params.pageSize);
        data.addProperty("isScheduled", params.isScheduled);
        // 只有设置了日期时才上传日期条件
        if (params.startDate > 0L) {
            data.addProperty("startDate", params.startDate);
        }
        // Each bound is checked separately, so startDate 0 with a positive endDate sends only
        // endDate, leaving the start open.
        if (params.endDate > 0L) {
            data.addProperty("endDate", params.endDate);
        }
        HttpsUtil.post(apiClient.baseUrl + "/meeting/list", data, new ListCallbackHandler(callback));
    }

    @Override
    public void userSearch(AgoraUserSearchParams params, AgoraMeetingDefine.UserSearchCallback callback) {
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        JsonObject data = JsonBuilder.buildJson(
                "token", AppConfig.getInstance().token,
                "searchText", params.searchText);
        data.addProperty("pageNum", params.pageNum);
        data.addProperty("pageSize", params.pageSize);
        HttpsUtil.post(apiClient.baseUrl + "/user/search", data, new UserSearchCallbackHandler(callback));
    }

    @Override
    public void create(AgoraMeetingCreateMeetingParams params, AgoraMeetingDefine.CreateCallback callback) {
        // Builds the body the same way as update. The caller's callback receives the meetingId and
        // channelId that CreateCallbackHandler extracts.
        JsonObject data = (JsonObject) new Gson().toJsonTree(params);
        data.addProperty("token", AppConfig.getInstance().token);
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        HttpsUtil.post(apiClient.baseUrl + "/meeting/create", data, new CreateCallbackHandler(callback));
    }

    @Override
    public void join(AgoraMeetingJoinMeetingParams params, AgoraMeetingDefine.ActionCallback callback) {
        // Fills in an unset avatar and nickname from AppConfig. The nickname default is region,
        // which JoinResultHandler sets to the nickname of the last successful join.
        if (null == params.avatar) {
            params.avatar = AppConfig.getInstance().getAvatar();
        }
        if (null == params.nickname) {
            params.nickname = AppConfig.getInstance().nickname;
        }
        // 重新启动心跳定时器
        Heartbeat heartbeat = Heartbeat.getInstance();
        // Cancels any earlier heartbeat Timer before creating a new one, so repeated joins never
        // leave two heartbeat tasks running. The new task runs at once and then every 3000 ms.
        heartbeat.reset();
        Timer timer = heartbeat.timer;
        if (null != timer) {
            timer.cancel();
            heartbeat.timer = null;
        }
        heartbeat.timer = new Timer();
        heartbeat.timer.schedule(new HeartbeatTask(heartbeat), 0L, 3000L);

        WebSocketManager socket = MeetingClient.getInstance().connector;
        // Without a connected socket the join is deferred. A timeout of webSocketTimeoutSeconds is
        // armed (5 gives 5000 ms), and the JoinTimeoutGuard stored in MeetingClient
        // either runs doJoin or reports code 10, depending on the connect result it receives.
        if (null == socket || !socket.connected) {
            // 启动超时Handler，超时后回调SOCKET未连接
            timeoutHandler.sendEmptyMessageDelayed(0, AppConfig.getInstance().webSocketTimeoutSeconds * 1000);
            MeetingClient.getInstance().joinTimeoutGuard = new JoinTimeoutGuard(this, params, callback);
            // 等待SOCKET连接结果
            return;
        }
        doJoin(params, callback);
    }

    @Override
    public void leave(AgoraMeetingDefine.ActionCallback callback) {
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        // meetingId is the value JoinResultHandler stored during the last successful join.
        JsonObject data = JsonBuilder.buildJson(
                "token", AppConfig.getInstance().token,
                "meetingId", AppConfig.getInstance().meetingId);
        HttpsUtil.post(apiClient.baseUrl + "/meeting/leave", data, new LeaveCallbackHandler(callback));
    }

    @Override
    public void end(AgoraMeetingDefine.ActionCallback callback) {
        MeetingApiClient apiClient = MeetingApiClient.getInstance();
        // Like leave, this targets the meeting saved by the last successful join.
        JsonObject data = JsonBuilder.buildJson(
                "token", AppConfig.getInstance().token,
                "meetingId", AppConfig.getInstance().meetingId);
        HttpsUtil.post(apiClient.baseUrl + "/meeting/endmeeting", data, new EndCallbackHandler(callback));
    }

    /**
     * 调用加入会议接口
     *
     * @param params   加入会议参数
     * @param callback 回调
     */
    public void doJoin(AgoraMeetingJoinMeetingParams params, AgoraMeetingDefine.ActionCallback callback) {
        // JoinTimeoutGuard also calls this after a delayed socket connection. The response goes to
        // JoinResultHandler, which keeps this service so that later steps can reach mainHandler.
        MeetingApiClient.getInstance().joinMeeting(
                AppConfig.getInstance().token,
                params.channelId,
                params.microphone,
                params.camera,
                params.password,
                params.nickname,
                false,
                params.force,
                new JoinResultHandler(this, params, callback));
    }
}
