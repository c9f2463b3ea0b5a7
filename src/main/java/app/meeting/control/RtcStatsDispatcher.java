/*
 * Delivers one RtcStats sample to every observer registered on the owning MeetingServiceImpl.
 * Because it is a Runnable, the caller chooses the thread it runs on.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingServiceObserver;

import app.util.EventObserver;
import io.agora.rtc2.IRtcEngineEventHandler;

public final class RtcStatsDispatcher implements Runnable {
    public final IRtcEngineEventHandler.RtcStats stats;
    public final MeetingServiceImpl owner;

    public RtcStatsDispatcher(MeetingServiceImpl service, IRtcEngineEventHandler.RtcStats rtcStats) {
        this.owner = service;
        this.stats = rtcStats;
    }

    @Override
    public final void run() {
        // The cast requires every entry in owner.observers to be an InMeetingServiceObserver.
        EventObserver[] observers = owner.observers.getObservers();
        for (int i = 0; i < this.owner.observers.getObserverCount(); i++) {
            ((InMeetingServiceObserver) observers[i]).onRtcStats(this.stats);
        }
    }
}
