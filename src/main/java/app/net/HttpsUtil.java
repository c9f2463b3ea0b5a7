/*
 * Posts a JSON body with the device id added as "did", using a new client and a new background
 * task on every call; setup errors are logged and never reach the callback.
 */
package app.net;

import android.os.AsyncTask;

import com.google.gson.JsonObject;

import app.agora.ResponseCallback;
import app.config.AppConfig;
import logger.FileLogger;
import okhttp3.OkHttpClient;

public final class HttpsUtil {

    public static void post(String url, JsonObject body, ResponseCallback callback) {
        // This changes the caller's object, which keeps the added "did" afterwards.
        body.addProperty("did", AppConfig.getInstance().getDeviceId());
        try {
            OkHttpClient client = HttpClientFactory.createHttpClient();
            AsyncTask<String, String, String> task = new PostRequestTask(client, url, body.toString(), new CallbackWrapper(callback));
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.getInstance().logException(e.getMessage(), "CocoHttpsUtil");
        }
    }
}
