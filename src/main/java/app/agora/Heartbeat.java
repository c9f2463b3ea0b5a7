/*
 * Watches the socket connection from a timer. The single instance starts it at construction, and
 * through HeartbeatTask it calls checkConnection one second later and then every three seconds. A
 * tick with no ping outstanding sends sys/ping, or starts a reconnect when the connector is down.
 * A tick with a ping outstanding measures the silence since lastActiveTime, then reports loss,
 * closes and reconnects. It does this through the listener, which must be a WebSocketManager, and
 * through the client, which must be a MeetingServiceImpl.
 */
package app.agora;

import com.google.gson.JsonObject;

import app.config.AppConfig;
import app.meeting.control.MeetingServiceImpl;
import app.util.EventObserver;
import logger.FileLogger;

import java.util.Timer;

public final class Heartbeat {
   public interface ConnectionListener extends EventObserver {}

   public interface ClientListener extends EventObserver {}

   public static Heartbeat instance;

   public ConnectionListener listener;

   public ClientListener client;
   /** 定时器 **/
   public Timer timer;
   /** 上一次有数据的时间 **/
   public long lastActiveTime;
   /** 是否已发送ping **/
   public boolean pingPending;
   /** 是否已发送掉线错误1分钟 **/
   public boolean lostTimeoutReported;
   /** 后台回调是否丢失 **/
   public boolean lostReported;

   public Heartbeat() {
      this.timer           = new Timer();
      this.lastActiveTime  = 0;
      this.pingPending     = false;

      lostTimeoutReported = false;
      lostReported       = false;

      // 记录启动的时间
      lastActiveTime = System.currentTimeMillis();

      // Ticks run on the Timer's own background thread, not on the thread that called getInstance.
      timer.schedule(new HeartbeatTask(this), 1000, 3000);
   }

   public static synchronized Heartbeat getInstance() {
      if (instance == null) {
         instance = new Heartbeat();
      }
      return instance;
   }

   public final void setListener(ConnectionListener listener) {
      this.listener = listener;
   }

   public void sendPing() {
      boolean isConnected = (MeetingClient.getInstance().connector != null) && (MeetingClient.getInstance().connector.connected);

      if (isConnected)
      {
         // Clearing both report flags here lets a later outage be reported again once a ping has
         // gone out.
         pingPending = true;

         lostTimeoutReported = false;
         lostReported       = false;

         MeetingClient meetingClient = MeetingClient.getInstance();

         // 发送心跳包
         JsonObject json = new JsonObject();
         json.addProperty("Channel", "sys/ping");
         json.addProperty("From", "client." + AppConfig.getInstance().getDeviceId());
         json.addProperty("To", "");
         json.addProperty("At", System.currentTimeMillis());
         json.addProperty("Data", new JsonObject().toString());

         meetingClient.connector.send(json);
      }
      else
      {
         // A reconnect starts only if one is not already in progress.
         if (listener != null && !((WebSocketManager) listener).reconnecting) {
            ((WebSocketManager) listener).connect();
         }
      }
   }

   public final void setClient(ClientListener client) {
      this.client = client;
   }

   // The socket has opened: the ping sent before it is no longer awaited.
   public void setConnected() {
      pingPending = false;
   }

   // Starts over before a join: no ping awaited, nothing reported, silence counted from now.
   public void reset() {
      pingPending = false;
      lostReported = false;
      lostTimeoutReported = false;
      lastActiveTime = System.currentTimeMillis();
   }

   public void checkConnection() {
      if (!pingPending) {
         sendPing();
      } else if (System.currentTimeMillis() - lastActiveTime > 5000L) { // 发送ping对话超时
         // Example: with a ping outstanding and 70 s of silence, both reports fire on the same
         // tick. Later ticks only retry the reconnect, because both flags stay set until sendPing
         // runs again.
         if (System.currentTimeMillis() - lastActiveTime > 60000L && !lostTimeoutReported) {
            // 掉线超过1分钟
            lostTimeoutReported = true;

            if (client != null) {
               MeetingServiceImpl service = (MeetingServiceImpl) client;
               FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketLosTimeout60", "");
               // The leave event is dispatched only while a non-empty meeting id is set.
               if (AppConfig.getInstance().meetingId != null && AppConfig.getInstance().meetingId.length() > 0) {
                  service.postEvent("EVENT_LEAVE_BY_NETWORK", "", "-1", "");
               }
            }
         }
         // 超过5秒未收到数据，通知掉线
         if (!lostReported) {
            lostReported = true;
            if (client != null) {
               MeetingServiceImpl service = (MeetingServiceImpl) client;
               FileLogger.getInstance().logEvent("IInMeetingService", "onWebSocketLost", "");
               service.postEvent("EVENT_ON_LOST_CONNECT");
            }

            if (listener != null) {
               ((WebSocketManager) listener).closeIfConnected();
            }
         }

         if (listener != null && !((WebSocketManager) listener).reconnecting) {
            ((WebSocketManager) listener).connect();
         }
      }
   }
}
