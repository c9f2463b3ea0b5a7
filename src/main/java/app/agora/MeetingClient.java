/*
 * Keeps the client side of a meeting's shared data. One process-wide instance owns the socket
 * connector, the per-meeting data channel, and three lookups of meeting users guarded by one
 * reentrant lock. Writes go out as small JSON requests through the channel (putData, deleteData,
 * sendControl). Login, logout and chat go out instead as envelopes with Channel, From, To, At and
 * a Data string, sent through the connector. handleMessage applies incoming put and del operations
 * on the meeting_user group to the lookups, then forwards them to the listener. Group reads and
 * writes do nothing until connect creates a channel, and leaveMeeting or destroy drops it again.
 */
package app.agora;

import android.text.TextUtils;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.config.AppConfig;
import app.meeting.control.JoinTimeoutGuard;
import app.meeting.control.LoginController;
import app.meeting.control.MeetingServiceImpl;
import logger.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** 会议业务Api实例 **/
public final class MeetingClient implements MeetingApi, MeetingEventListener
{
   /** 登出回调对象 **/
   public LogoutCallback  logoutCallback;
   /** 连接回调对象 **/
   public ConnectCallback                connectCallback;
   /** 登录失败回调对象 **/
   public LoginFailedCallback             loginFailedCallback;
   /** 消息回调对象 **/
   public MessageCallback                messageCallback;
   /** 用户列表互斥锁 **/
   public ReentrantLock                  lock;
   /** 会议服务对象 **/
   public WebSocketManager      connector;
   /** 会议websocket **/
   public MeetingDataChannel    webSocket;
   /** 会议信令接收对象 **/
   public MeetingServiceImpl listener;
   /** 会议服务对象 **/
   public static MeetingClient    instance;
   /** 会议用户信息 **/
   public HashMap<String, InMeetingUserInfo> userById;
   /** 共享用户信息 **/
   public HashMap<Long, InMeetingUserInfo> userByShareId;
   /** 摄像头用户信息 **/
   public HashMap<Long, InMeetingUserInfo> userByAgoraId;
   public JoinTimeoutGuard joinTimeoutGuard;
   public LoginController.LoginResultCallback loginCallback;

   /**
    * 构造对象
    */
   public MeetingClient()
   {
      // All three user maps share this one lock. Every read or write of them, and most reads of
      // the channel's groups, happens between lock() and unlock().
      lock            = new ReentrantLock();
      userById        = new HashMap<>();
      userByAgoraId   = new HashMap<>();
      userByShareId   = new HashMap<>();
      // The connector is created with this instance, so it exists from construction on, while
      // webSocket stays null until connect succeeds.
      connector       = new WebSocketManager(this);
   }

   /**
    * Creates the single shared instance on first use; synchronized so that two threads calling it
    * first at the same moment still get one object.
    */
   public static synchronized MeetingClient getInstance()
   {
      if (instance == null) {
         instance = new MeetingClient();
      }

      return instance;
   }

   /**
    * 重新加载已保存的用户信息
    */
   public void reloadUsers()
   {
      // The maps are cleared before the channel is checked, so with no channel the method simply
      // leaves all user lookups empty.
      lock.lock();
      userById.clear();
      userByShareId.clear();
      userByAgoraId.clear();
      lock.unlock();

      if (webSocket == null)
      {
         return;
      }

      // 获取用户组下所有用户对象
      JsonObject group = webSocket.getGroup("meeting_user");
      // Each entry under data is keyed by user id and carries the user record in its v field; a
      // group with no data object leaves the maps empty.
      if (group.has("data"))
      {
         /** 用户列表中对象 **/
         InMeetingUserInfo user;
         /** 用户列表 **/
         JsonObject data = group.getAsJsonObject("data");

         // 遍历列表中的每一个用户
         for (String userid : data.keySet())
         {
            // 获取用户的属性值
            JsonObject value = data.getAsJsonObject(userid).getAsJsonObject("v");

            // 解析为用户信息对象
            user = new Gson().fromJson(value, InMeetingUserInfo.class);
            if (user != null)
            {
               // 保存用户信息
               lock.lock();
               // A user is stored under its user id, share id and AgoraUserId. A later user with
               // an equal share id or AgoraUserId replaces the earlier one in that map, while both
               // stay in userById.
               userById.put(user.getUserid(), user);
               userByShareId.put((long)user.getAgoraShareUserId(), user);
               userByAgoraId.put((long)user.getAgoraUserId(), user);
               lock.unlock();
            }
         }
      }
   }

   /**
    * 获取指定的分组下的键值列表
    */
   public List<String> getDataKeys
   (
      /** 业务分组 **/
      String group
   )
   {
      // Returns a fresh list, so callers may change it freely; it is empty when there is no
      // channel or the group has no data object.
      List<String> ids = new ArrayList<>();

      lock.lock();

      if (webSocket != null)
      {
         JsonObject data = webSocket.getGroup(group);

         if (data.has("data"))
         {
            data = data.getAsJsonObject("data");

            for (String key : data.keySet())
            {
               ids.add(key);
            }
         }
      }

      lock.unlock();

      return ids;
   }

   /**
    * 发送状态
    */
   public void sendPendingState
   (
      /** 分组名称 **/
      String group
   )
   {
      if (webSocket == null)
      {
         return;
      }

      // 待处理
      JsonObject state = JsonBuilder.buildJson("v", "on", "state", "pending");

      // Sends {g: group, k: localUserId, v: {v: "on", state: "pending"}}. localUserId is also what this class
      // uses as the local user's id.
      JsonObject json = new JsonObject();
      json.addProperty("g", group);
      json.addProperty("k", AppConfig.getInstance().localUserId);
      json.add("v", state);

      webSocket.putData(json);
   }

   /**
    * 设置组信息
    */
   public void putGroupData
   (
      /** 分组名称 **/
      String group,
      /** 键名称 **/
      String key,
      /** 键对应的值 **/
      JsonObject value
   )
   {
     // Without a channel, or with an empty group or key, or a value that is not a JSON object, the
     // call silently does nothing; value itself must not be null.
     if (webSocket == null)
     {
        return;
     }

     if (TextUtils.isEmpty(group))
     {
        return;
      }

      if (TextUtils.isEmpty(key))
      {
         return;
      }

      if (!value.isJsonObject())
      {
         return;
      }

     // 组内请求
     JsonObject json = JsonBuilder.buildJson("group", group, "datakey", key);

     // Unlike putMemberData, the value is nested here as an object rather than added as a string.
     json.add("datavalue", value);

     webSocket.sendControl(json);
   }

   //设置成员属性值
   public void putMemberData
   (
      /** 分组名 **/
      String group,
      /** 用户id **/
      String userid,
      /** 键名 **/
      String key,
      /** 键值 **/
      String value,
      /** 是否携带isApply **/
      boolean hasApply,
      /** 是否回调用户 **/
      boolean isApply
   )
   {
      // Group, key and value are required, userid is optional. For example, setMicrophoneOn("u1",
      // true, false) sends {group: "meeting_user", datakey: "microphone", userid: "u1", datavalue:
      // "on", isApply: false}.
      if (webSocket == null)
      {
         return;
      }

      if (TextUtils.isEmpty(group))
      {
         return;
      }

      if (TextUtils.isEmpty(key))
      {
         return;
      }

      if (TextUtils.isEmpty(value))
      {
         return;
      }

      JsonObject json = JsonBuilder.buildJson("group", group, "datakey", key);

      if (!TextUtils.isEmpty(userid))
      {
         json.addProperty("userid", userid);
      }

      json.addProperty("datavalue", value);

      // isApply is sent only when hasApply is true, so a false isApply can either be sent or left
      // out entirely.
      if (hasApply)
      {
         json.addProperty("isApply", isApply);
      }

      webSocket.sendControl(json);
   }

   /**
    * Same checks as putMemberData, but the request names its fields key and value instead of
    * datakey and datavalue, e.g. {group: "meeting_info", key: k, value: v}.
    */
   public void putGroupValue(
      String group, String key, String value)
   {
      if (webSocket == null)
      {
         return;
      }

      if (TextUtils.isEmpty(group))
      {
         return;
      }

      if (TextUtils.isEmpty(key))
      {
         return;
      }

      if (TextUtils.isEmpty(value))
      {
         return;
      }

      JsonObject json = JsonBuilder.buildJson("group", group, "key", key);

      json.addProperty("value", value);

      webSocket.sendControl(json);
   }

   /**
    * 客户端登录
    */
   public void sendLogin()
   {
      /** 登录包json **/
      JsonObject json = new JsonObject();

      // Builds the envelope shared by login, logout, ping and chat: Channel names the route, From
      // is client.<deviceId>, To is empty and At is the current time in milliseconds.
      json.addProperty("Channel", "sys/login");

      json.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());

      json.addProperty("To", "");

      json.addProperty("At", System.currentTimeMillis());

      JsonObject data = new JsonObject();
      data.addProperty("Appid", AppConfig.getInstance().appId);
      data.addProperty("Token", AppConfig.getInstance().token);
      // Data is sent as the serialized text of the inner object, not as a nested object, so the
      // receiver has to parse it a second time.
      json.addProperty("Data", data.toString());

      // Goes through the connector directly, so it works without a meeting channel.
      connector.send(json);
   }

   public void connect
   (
      final ConnectCallback callback
   )
   {
      // A new data channel for the configured meeting, token and room is made only while the
      // connector reports a live socket. Otherwise the callback gets false at once and
      // connectCallback is left unchanged.
      if (connector != null && connector.connected)
      {
         // The callback is only stored here; this method never reports success itself.
         connectCallback = callback;

         webSocket = new MeetingDataChannel(this, AppConfig.getInstance().meetingId, AppConfig.getInstance().appId, AppConfig.getInstance().localUserId);
      } else {
         callback.onConnectResult(false);
      }
   }

   public void leaveMeeting()
   {
      FileLogger.getInstance().logEvent("AMWSApiClient", "leaveMeeting", "");
      // Drops the cached users and the channel under the lock but leaves the connector alone, so a
      // later connect can reuse it.
      lock.lock();
      userById.clear();
      userByShareId.clear();
      userByAgoraId.clear();
      webSocket       = null;
      lock.unlock();
   }

   public void destroy(boolean keepConn)
   {
      FileLogger.getInstance().logEvent("AMWSApiClient", "destroy", "");
      lock.lock();

      userById.clear();
      userByShareId.clear();
      userByAgoraId.clear();
      webSocket       = null;

      lock.unlock();

      // With keepConn true the connector is closed if connected and no logout is sent. With
      // keepConn false a sys/logout envelope is sent over the still-open connector.
      if(keepConn)
      {
         connector.closeIfConnected();
      }
      else {
         /** 登出包json **/
         JsonObject json = new JsonObject();

         json.addProperty("Channel", "sys/logout");

         json.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());

         json.addProperty("To", "");

         json.addProperty("At", System.currentTimeMillis());

         JsonObject data = new JsonObject();
         data.addProperty("Appid", AppConfig.getInstance().appId);
         data.addProperty("Token", AppConfig.getInstance().token);
         json.addProperty("Data", data.toString());

         connector.send(json);
      }
   }

   public void removeData
   (
      String group,
      String key
   )
   {
     if (webSocket == null)
     {
      return;
     }

     // group and key must not be null, since isEmpty is called on them directly; empty values make
     // the call do nothing.
     if (group.isEmpty())
     {
        return;
     }

     if (key.isEmpty())
     {
        return;
     }

     // Only the channel is told. The user maps here are changed by handleMessage, not by this
     // call.
     JsonObject json = JsonBuilder.buildJson("g", group, "k", key);
     webSocket.deleteData(json);
   }

   public  void updateData
   (
      String group,
      String key,
      String value
   )
   {
      if (webSocket == null)
      {
         return;
      }

      if (group.isEmpty())
      {
         return;
      }

      if (key.isEmpty())
      {
         return;
      }

      // Sends {g, k, v} with v as a plain string; all three arguments must be non-null, because
      // isEmpty is called on them directly.
      if (value.isEmpty())
      {
         return;
      }

      JsonObject json = JsonBuilder.buildJson("g", group, "k", key);
      json.addProperty("v", value);
      webSocket.putData(json);
   }

   public void handleMessage
   (
      /** json包对象 **/
      JsonObject json,
      JsonObject previousEntry
   )
   {
      // Messages without op skip the cache update but are still forwarded to the listener below.
      if (json.has("op"))
      {
         /** 操作类型 **/
         String op = json.get("op").getAsString();
         // op is matched case-insensitively. Only put and del on meeting_user touch the user maps;
         // other groups and ops pass through unchanged.
         if (op.equalsIgnoreCase("put"))
         {
            // 保存属性值
            if (json.get("g").getAsString().equals("meeting_user"))
            {
               /** 用户对象 **/
               InMeetingUserInfo user = new Gson().fromJson(json.getAsJsonObject("v"), InMeetingUserInfo.class);

               // A put replaces any earlier record under the same ids, so the maps hold the latest
               // v seen for each user.
               if (user != null)
               {
                  lock.lock();

                  userById.put(user.getUserid(), user);
                  userByShareId.put((long)user.getAgoraShareUserId(), user);
                  userByAgoraId.put((long)user.getAgoraUserId(), user);

                  lock.unlock();
               }
            }
         }
         else if (op.equalsIgnoreCase("del"))
         {
            /** 分组名称 **/
            String group = json.get("g").getAsString();
            /** 键名称 **/
            String key = json.get("k").getAsString();

            if (group.equals("meeting_user"))
            {
               /** 用户对象 **/
               InMeetingUserInfo user = getUserById(key);

               // The record is found by the deleted key, and its share id and AgoraUserId are used
               // to clear the other two maps; an unknown key changes nothing.
               if (user != null)
               {
                  // getUserById above takes and releases the lock on its own, so the lookup and
                  // the removals are two separate locked steps.
                  lock.lock();

                  if (userById.containsKey(user.getUserid()))
                  {
                     userById.remove(user.getUserid());
                  }

                  if (userByShareId.containsKey((long)user.getAgoraShareUserId()))
                  {
                     userByShareId.remove((long)user.getAgoraShareUserId());
                  }

                  if (userByAgoraId.containsKey((long)user.getAgoraUserId()))
                  {
                     userByAgoraId.remove((long)user.getAgoraUserId());
                  }

                  lock.unlock();
               }
            }
         }
      }
      // Forwarding comes after the maps are updated, so a listener that reads users during
      // handleDataChange already sees the change.
      if(listener != null)
      {
         listener.handleDataChange(json, previousEntry);
      }
   }

   public void sendMessage
   (
      /** 发送的json对象 **/
      JsonObject json
   )
   {
      // Sends a prepared envelope as it is over the connector; no meeting channel is needed.
      connector.send(json);
   }

   public void saveUser
   (
      /** 用户id **/
      String id,
      /** 用户信息对象 **/
      InMeetingUserInfo user
   )
   {
      Gson gson = new Gson();

      // Round-trips the user through Gson to get a JsonObject for v; fields Gson leaves out, such
      // as nulls by default, are missing from the stored record.
      JsonObject value = gson.fromJson(gson.toJson(user), JsonObject.class);

      /** 组内请求 **/
      JsonObject json = JsonBuilder.buildJson("g", "meeting_user", "k", id);

      json.add("v", value);

      // Requires webSocket to be set, since this method has no null check.
      webSocket.putData(json);
   }

   public InMeetingUserInfo getUserById
   (
      /** 用户id **/
      String id
   )
   {
      /** 返回的用户对象 **/
      InMeetingUserInfo user = null;

      // 锁定用于的互斥锁
      lock.lock();

      // 判断列表中是否包含该用户信息
      if (userById.containsKey(id))
      {
         // Returns the cached instance itself, so changes to it alter what every lookup sees until
         // a later put replaces it; null means the id is not cached.
         user = userById.get(id);
      }

      // 解锁用户的互斥锁
      lock.unlock();

      return user;
   }

   public String getUserIdByAgoraId
   (
      /** 声网分配的用户id **/
      long id
   )
   {
      /** 返回的用户id **/
      String userId = null;

      lock.lock();

      // Gives the user id of the record stored under this AgoraUserId, or null when none is
      // cached.
      if (userByAgoraId.containsKey(id))
      {
         userId = userByAgoraId.get(id).getUserid();
      }

      lock.unlock();

      return userId;
   }

   public InMeetingUserInfo getUserByShareId
   (
      /** 共享用户id **/
      long id
   )
   {
      /** 返回的用户对象 **/
      InMeetingUserInfo user = null;

      lock.lock();

      if (userByShareId.containsKey(id))
      {
         user = userByShareId.get(id);
      }

      lock.unlock();

      return user;
   }

   public InMeetingUserInfo getUserByAgoraId
   (
      /** 声网分配的用户id **/
      long id
   )
   {
      /** 返回的用户对象 **/
      InMeetingUserInfo user = null;

      lock.lock();

      if (userByAgoraId.containsKey(id))
      {
         user = userByAgoraId.get(id);
      }

      lock.unlock();

      return user;
   }

   public List<String> getUserIds()
   {
      /** 返回的用户id列表 **/
      List<String> ids = new ArrayList<>();

      // Copies the keys under the lock, so the returned list stays valid when the map changes
      // later.
      lock.lock();

      // 在用户id列表中添加用户id
      for (String id : userById.keySet())
      {
         ids.add(id);
      }

      lock.unlock();

      return ids;
   }

   public String getMeetingInfo
   (
      String key
   )
   {
      String result = "";

      lock.lock();
      // The finally releases the lock even when an entry's v is not a primitive and reading it
      // throws.
      try
      {
         if (webSocket != null)
         {
            JsonObject data = webSocket.getGroup("meeting_info");

            if (data.has("data"))
            {
               data = data.getAsJsonObject("data");

               if (data.has(key))
               {
                  // Returns "" when the channel, the data object or the key is missing; a present
                  // entry's v must be a JSON primitive.
                  result = data.getAsJsonObject(key).get("v").getAsString();
               }
            }
         }
      }
      finally
      {
         lock.unlock();
      }

      return result;
   }

   public void setCameraState(boolean on, String reason)
   {
      // localUserId serves as the local user's id here; nothing is sent when that user is not cached
      // yet.
      String userid = AppConfig.getInstance().localUserId;
      InMeetingUserInfo user = getUserById(userid);
      if (user != null)
      {
         // Changes the cached record in place first and then pushes the whole record, so the local
         // view shows the new state before any reply.
         user.setCamera(on ? "on" : "off");
         InMeetingUserInfoReason r = user.getReason();
         if (r == null)
         {
            r = new InMeetingUserInfoReason();
            user.setReason(r);
         }
         // The reason object is created on first use, so the camera reason can always be set.
         r.setCameraReason(reason);
         saveUser(userid, user);
      }
   }

   public void setMicrophoneState(boolean on, String reason)
   {
      String userid = AppConfig.getInstance().localUserId;
      InMeetingUserInfo user = getUserById(userid);
      if (user != null)
      {
         user.setMicrophone(on ? "on" : "off");
         InMeetingUserInfoReason r = user.getReason();
         if (r == null)
         {
            r = new InMeetingUserInfoReason();
            user.setReason(r);
         }
         // Same flow as setCameraState, for the microphone state and its reason.
         r.setMicrophoneReason(reason);
         saveUser(userid, user);
      }
   }

   /**
    * 设置麦克风开关状态
    */
   public int setMicrophoneOn
   (
      /** 用户id **/
      String uid,
      /** 开关状态 true：开 false：关 **/
      boolean state,
      /** 是否回调用户 true：是 false: 否**/
      boolean isApply
   )
   {
      // Only a local user who is acting host or co-host may change others. Otherwise -4 is
      // returned and nothing is sent; 0 means the request was handed to putMemberData, which can
      // still drop it.
      if (!isHost(AppConfig.getInstance().localUserId))
      {
         return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
      }
      String group = "meeting_user";
      String key = "microphone";
      String value = state ? "on" : "off";
      putMemberData(group, uid, key, value, true, isApply);
      return 0;
   }

   /**
    * 删除指定分组下的键（不检查参数是否为空）
    */
   public void removeKey
   (
      String group,
      String key
   )
   {
      // Unlike removeData, empty group and key values are sent as they are.
      if (webSocket != null)
      {
         JsonObject json = JsonBuilder.buildJson("g", group, "k", key);
         webSocket.deleteData(json);
      }
   }

   /**
    * 设置摄像头开关状态
    */
   public int setCameraOn
   (
      /** 用户id **/
      String uid,
      /** 开关状态 true：开 false：关 **/
      boolean state,
      /** 是否回调用户 true：是 false: 否**/
      boolean isApply
   )
   {
      // Same host rule and return values as setMicrophoneOn, applied to the camera key.
      if (!isHost(AppConfig.getInstance().localUserId))
      {
         return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
      }

      String group = "meeting_user";
      String key = "camera";
      String value = state ? "on" : "off";

      putMemberData(group, uid, key, value, true, isApply);
      return 0;
   }

   public int setMeetingInfo
   (
      String key,
      String value
   )
   {
      // Same host rule as above; the value goes to the meeting_info group through putGroupValue.
      if (!isHost(AppConfig.getInstance().localUserId))
      {
         return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
      }

      putGroupValue("meeting_info", key, value);
      return 0;
   }


   public AMShareInfo getShareInfo()
   {
      AMShareInfo info = null;

      lock.lock();
      try
      {
         if (webSocket != null)
         {
            /** 会议信息 **/
            JsonObject group = webSocket.getGroup("meeting_share");

            if (group.has("data"))
            {
               group = group.getAsJsonObject("data");

               // Every entry is parsed, but each one overwrites info, so the result is the last
               // entry in the group's key order, or null when there is none.
               for (String key : group.keySet())
               {
                  JsonObject data = group.getAsJsonObject(key).getAsJsonObject("v");

                  info = new Gson().fromJson(data, AMShareInfo.class);
               }
            }
         }
      }
      finally
      {
         lock.unlock();
      }

      return info;
   }

   /**
    * 发送消息
    */
   public void sendChatMessage
   (
      /** 用户id **/
      String uid,
      /** 本地消息id **/
      String localid,
      /** 消息内容 **/
      String text,
      /** 昵称 **/
      String nickname,
      /** 头像地址 **/
      String avatar
   )
   {
      if (webSocket == null)
      {
         return;
      }

      // The chat fields are gathered in meta first and then copied into Data one by one.
      JsonObject meta = JsonBuilder.buildJson("group", "meeting_chat_info", "datakey", "text");
      meta.addProperty("datavalue", text);
      meta.addProperty("nickname", nickname);
      meta.addProperty("avatar", avatar);
      meta.addProperty("localId", localid);
      meta.addProperty("userid", uid);

      /** 业务json **/
      JsonObject json = new JsonObject();
      json.addProperty("Channel", "meeting/chat");
      json.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
      json.addProperty("To", "");
      json.addProperty("At", System.currentTimeMillis());
      json.addProperty("PAt", 0);


      /** json包体消息 **/
      JsonObject data = new JsonObject();
      // meetingId, appid and by come from the current channel, so a chat can be sent only while a
      // meeting channel exists.
      data.addProperty("meetingId", webSocket.meetingId);
      data.addProperty("appid", webSocket.appId);
      data.addProperty("by", webSocket.operatorId);
      if (meta.has("userid"))
      {
         data.addProperty("userid", meta.get("userid").getAsString());
      }


      if (meta.has("datakey"))
      {
         data.addProperty("datakey", meta.get("datakey").getAsString());
      }

      if (meta.has("datavalue"))
      {
         if (meta.get("datavalue").isJsonObject())
         {
            data.add("datavalue", meta.get("datavalue").getAsJsonObject());
         }
         else
         {
            data.addProperty("datavalue", meta.get("datavalue").getAsString());
         }
      }

      if (meta.has("group"))
      {
         data.addProperty("group", meta.get("group").getAsString());
      }

      if (meta.has("avatar"))
      {
         data.addProperty("avatar", meta.get("avatar").getAsString());
      }

      if (meta.has("localId"))
      {
         data.addProperty("localId", meta.get("localId").getAsString());
      }

      if (meta.has("nickname"))
      {
         data.addProperty("nickname", meta.get("nickname").getAsString());
      }


      // As in sendLogin, Data is sent as text.
      json.addProperty("Data", data.toString());

      // The envelope goes out only when the channel has a listener, which is cast to MeetingClient
      // to reach its connector.
      if (webSocket.listener != null)
      {
         ((MeetingClient) webSocket.listener).connector.send(json);
      }
   }

   /**
    * 是否是主持人
    */
   public boolean isHost(String userId)
   {
      // The acting host matches case-insensitively, co-hosts only exactly. With acting-host "u1"
      // and co-host ["u2"], isHost("U1") is true but isHost("U2") is false.
      if (userId.equalsIgnoreCase(getActingHost()))
      {
         return true;
      }
      return isCoHost(userId);
   }

   public boolean isCoHost(String userId)
   {
      // Reads the co-host list afresh on each call, so the answer follows the latest meeting_info.
      return getCoHosts().contains(userId);
   }

   /**
    * 获取当前主持人id
    */
   public String getActingHost()
   {
      // Returns "" when there is no channel, data object or acting-host entry.
      String result = "";

      lock.lock();
      try
      {
         if (webSocket != null)
         {
            JsonObject data = webSocket.getGroup("meeting_info");

            if (data.has("data"))
            {
               data = data.getAsJsonObject("data");

               if (data.has("acting-host"))
               {
                  result = data.getAsJsonObject("acting-host").get("v").getAsString();
               }
            }
         }
      }
      finally
      {
         lock.unlock();
      }

      return result;
   }

   /**
    * 获取原始主持人ID
    */
   public String getOriginHost()
   {
      // Read the same way as getActingHost, but from the origin-host entry.
      String result = "";

      lock.lock();
      try
      {
         if (webSocket != null)
         {
            JsonObject data = webSocket.getGroup("meeting_info");

            if (data.has("data"))
            {
               data = data.getAsJsonObject("data");

               if (data.has("origin-host"))
               {
                  result = data.getAsJsonObject("origin-host").get("v").getAsString();
               }
            }
         }
      }
      finally
      {
         lock.unlock();
      }

      return result;
   }

   public List<String> getCoHosts() {
      List<String> result = new ArrayList<>();
      lock.lock();
      try {
         if (webSocket != null) {
            JsonObject data = webSocket.getGroup("meeting_info");
            if (data.has("data")) {
               data = data.getAsJsonObject("data");
               if (data.has("co-host")) {
                  // The co-host entry's v is expected to be an array of user id strings; an empty
                  // list comes back when the channel, data or entry is missing.
                  JsonArray host = data.getAsJsonObject("co-host").getAsJsonArray("v");
                  if (host.isJsonArray()) {
                     for (JsonElement item : host) {
                        result.add(item.getAsString());
                     }
                  }
               }
            }
         }
      } finally {
         lock.unlock();
      }
      return result;
   }

   public String getSessionJson()
   {
      // Returns the channel's whole data store as JSON text, or null when there is no channel or
      // store.
      if(null != webSocket && null != webSocket.dataStore && webSocket.dataStore.isJsonObject())
      {
         return webSocket.dataStore.toString();
      }

      return null;
   }

   public interface LogoutCallback {
      void onCallback();
   }

   /**
    * 连接回调对象
    */
   public interface ConnectCallback
   {
      /**
       * 连接回调函数
       */
      void onConnectResult
      (
         /** 是否成功 **/
         boolean result
      );
   }

   /**
    * 登录失败回调对象
    */
   public interface LoginFailedCallback
   {
      /**
       * 登录失败回调函数
       */
      void onCallback();
   }

   /**
    * 消息回调对象
    */
   public interface MessageCallback
   {
      /**
       * 收到消息时的回调函数
       */
      void onReceiveMessageCallback
      (
         /** 消息内容 **/
         String msg
      );
   }
}
