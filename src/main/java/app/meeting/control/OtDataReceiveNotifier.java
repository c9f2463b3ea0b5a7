/*
 * A Runnable that hands one received JsonObject to every observer of an OtDataControllerImpl,
 * treating each one as an InMeetingOTDataControllerObserver.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingOTDataController;
import com.google.gson.JsonObject;

import app.util.EventObserver;

public final class OtDataReceiveNotifier implements Runnable {
    public final OtDataControllerImpl controller;
    public final JsonObject data;

    public OtDataReceiveNotifier(OtDataControllerImpl controller, JsonObject data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public void run() {
        // Works on a locked snapshot, so no lock is held while observer callbacks run.
        EventObserver[] observers = this.controller.observers.getObservers();
        for(int i = 0; i < this.controller.observers.getObserverCount(); ++i) {
            InMeetingOTDataController.InMeetingOTDataControllerObserver observer = (InMeetingOTDataController.InMeetingOTDataControllerObserver)observers[i];
            observer.onReceiveMessage(this.data);
        }

    }
}
