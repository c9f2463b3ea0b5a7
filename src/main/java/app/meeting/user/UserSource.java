/*
 * Where a RemoteUserState reaches the listeners of its manager; ManagerRef is the one source.
 */
package app.meeting.user;

public interface UserSource {
}
