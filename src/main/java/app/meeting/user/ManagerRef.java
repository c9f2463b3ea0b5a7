/*
 * Wraps a RemoteUserManager so it can act as a RemoteUserState source.
 */
package app.meeting.user;

public final class ManagerRef implements UserSource {
    public final RemoteUserManager manager;

    public ManagerRef(RemoteUserManager manager) { this.manager = manager; }
}
