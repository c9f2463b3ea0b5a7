/*
 * Holds the ResponseCallback that a PostRequestTask reports its reply to.
 */
package app.net;

import app.agora.ResponseCallback;

public class CallbackWrapper {
    public final ResponseCallback callback;

    public CallbackWrapper(ResponseCallback callback) {
        this.callback = callback;
    }
}
