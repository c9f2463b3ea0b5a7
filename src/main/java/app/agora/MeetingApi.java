/*
 * The type of WebSocketManager's listener, which is always the MeetingClient.
 */
package app.agora;

public interface MeetingApi {
}
