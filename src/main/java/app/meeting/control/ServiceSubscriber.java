/*
 * The SubscribeListener of a MeetingServiceImpl, which it reaches through owner.
 */
package app.meeting.control;

import app.meeting.user.SubscribeListener;

public abstract class ServiceSubscriber implements SubscribeListener {
    public final MeetingServiceImpl owner;

    public ServiceSubscriber(MeetingServiceImpl owner) {
        this.owner = owner;
    }
}
