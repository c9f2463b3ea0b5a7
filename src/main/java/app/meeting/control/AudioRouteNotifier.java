/*
 * A Runnable that tells every observer of an AudioControllerImpl about a new audio route value,
 * treating each one as an InMeetingAudioControllerObserver.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingAudioController;

import app.util.EventObserver;

public final class AudioRouteNotifier implements Runnable {
    public final AudioControllerImpl controller;
    public final int route;

    public AudioRouteNotifier(AudioControllerImpl controller, int route) {
        this.controller = controller;
        this.route = route;
    }

    @Override
    public void run() {
        // The array comes from ObserverList's locked snapshot, and the callbacks run outside that
        // lock.
        EventObserver[] observers = this.controller.observers.getObservers();
        for(int i = 0; i < this.controller.observers.getObserverCount(); ++i) {
            InMeetingAudioController.InMeetingAudioControllerObserver observer = (InMeetingAudioController.InMeetingAudioControllerObserver)observers[i];
            observer.onAudioRouteChanged(this.route);
        }

    }
}
