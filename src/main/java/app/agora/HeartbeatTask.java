/*
 * Timer task that passes each tick to its Heartbeat's checkConnection and keeps no state of its
 * own.
 */
package app.agora;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask {

   private final Heartbeat heartbeat;

   public HeartbeatTask(Heartbeat heartbeat) {
      super();
      this.heartbeat = heartbeat;
   }

   @Override
   public final void run() {
      heartbeat.checkConnection();
   }
}
