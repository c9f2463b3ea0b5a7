/*
 * A Runnable that delivers a map of user voice volumes to every observer of an
 * AudioControllerImpl, treating each one as an InMeetingAudioControllerObserver.
 */
package app.meeting.control;

import com.evdedex.meeting.agroameetinglibrary.InMeetingAudioController;

import app.util.EventObserver;

import java.util.HashMap;

public final class VolumeChangeNotifier implements Runnable {
    public final AudioControllerImpl controller;
    public final HashMap<String, Integer> volumes;

    public VolumeChangeNotifier(AudioControllerImpl controller, HashMap<String, Integer> volumes) {
        this.controller = controller;
        this.volumes = volumes;
    }

    @Override
    public void run() {
        // Reads a snapshot array, so observers can be added or removed on other threads while this
        // one is read.
        EventObserver[] observers = this.controller.observers.getObservers();
        for(int i = 0; i < this.controller.observers.getObserverCount(); ++i) {
            InMeetingAudioController.InMeetingAudioControllerObserver observer = (InMeetingAudioController.InMeetingAudioControllerObserver)observers[i];
            observer.onUserVoiceVolumeChanged(volumes);
        }

    }
}
