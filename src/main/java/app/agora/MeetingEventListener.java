/*
 * The type of MeetingDataChannel's listener, which is always the MeetingClient.
 */
package app.agora;

public interface MeetingEventListener {
}
