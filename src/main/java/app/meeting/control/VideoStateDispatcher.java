/*
 * Carries one video state event as a Runnable. When run, it calls every observer registered on the
 * given VideoController, choosing the callback from the event name.
 */
package app.meeting.control;

import app.util.EventObserver;

import com.evdedex.meeting.agroameetinglibrary.InMeetingVideoController;

public final class VideoStateDispatcher implements Runnable {
    public final String eventName;
    public final int videoState;
    public final int reason;
    public final String userId;
    public final VideoController controller;

    public VideoStateDispatcher(VideoController controller, String tag, int videoState, int reason, String userId) {
        this.controller = controller;
        this.eventName = tag;
        this.videoState = videoState;
        this.reason = reason;
        this.userId = userId;
    }

    @Override
    public void run() {
        // Only the two names below are routed. Any other eventName loops over the observers
        // without calling anything, and userId is used only for remote events.
        EventObserver[] observerArray = controller.observers.getObservers();
        for (int i = 0; i < controller.observers.getObserverCount(); i++) {
            InMeetingVideoController.InMeetingVideoControllerObserver observer = (InMeetingVideoController.InMeetingVideoControllerObserver) observerArray[i];
            switch (eventName) {
                case "onLocalVideoStateChanged":
                    observer.onLocalUserVideoStateChanged(videoState, reason);
                    break;
                case "onRemoteVideoStateChanged":
                    observer.onRemoteUserVideoStateChange(userId, videoState, reason);
                    break;
            }
        }
    }
}
