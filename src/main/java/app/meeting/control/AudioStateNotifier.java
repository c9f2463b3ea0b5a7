/*
 * A Runnable that reports a local or remote audio state change, with its state and reason codes,
 * to every observer of an AudioControllerImpl.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingAudioController;

import app.util.EventObserver;

public final class AudioStateNotifier implements Runnable {
    public final AudioControllerImpl controller;
    public final String event;
    public final int state;
    public final int reason;
    /**
     * Passed on only for the remote event; the local callback takes no user id.
     */
    public final String userId;

    public AudioStateNotifier(AudioControllerImpl controller, String event, int state, int reason, String userId) {
        this.controller = controller;
        this.event = event;
        this.state = state;
        this.reason = reason;
        this.userId = userId;
    }

    @Override
    public void run() {
        EventObserver[] observers = this.controller.observers.getObservers();
        for(int i = 0; i < this.controller.observers.getObserverCount(); ++i) {
            InMeetingAudioController.InMeetingAudioControllerObserver observer = (InMeetingAudioController.InMeetingAudioControllerObserver)observers[i];
            // The event string selects the callback. onLocalAudioStateChanged calls the local
            // callback, onRemoteAudioStateChanged calls the remote one with userId, and any other
            // string reaches no observer.
            if (this.event.equals("onLocalAudioStateChanged")) {
                observer.onLocalUserAudioStateChanged(this.state, this.reason);
            } else if (this.event.equals("onRemoteAudioStateChanged")) {
                observer.onRemoteUserAudioStateChange(this.userId, this.state, this.reason);
            }
        }

    }
}
