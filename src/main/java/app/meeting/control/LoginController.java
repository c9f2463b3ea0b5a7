/*
 * Holds the callback that MessageTask tells once of the socket login response.
 */
package app.meeting.control;

public final class LoginController {
    public interface LoginResultCallback {
        void onLoginResult(boolean result);
    }
}
