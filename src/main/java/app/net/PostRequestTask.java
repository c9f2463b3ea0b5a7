/*
 * Sends one JSON POST on a background thread and reports the parsed reply on the main thread
 * through the wrapped ResponseCallback. doInBackground always returns a JSON string: either the
 * body of a successful response, or an object built with errcode and errmsg for HTTP errors and
 * exceptions. onPostExecute reads errcode and errmsg from that string and passes the whole object
 * to the callback only when errcode is 0.
 */
package app.net;

import android.os.AsyncTask;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.agora.ResponseCallback;
import logger.FileLogger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final public class PostRequestTask extends AsyncTask<String, String, String> {

    public OkHttpClient client;
    public String url;
    public String body;
    public CallbackWrapper callback;

    public PostRequestTask(OkHttpClient client, String url, String body, CallbackWrapper callback) {
        this.client = client;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        CallbackWrapper cw = this.callback;
        ResponseCallback callback = cw.callback;
        JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
        int errcode = jsonObject.get("errcode").getAsInt();
        // A nonzero code reaches the callback with a null object, and setting jsonObject to null
        // keeps the second callback call below from running.
        if (errcode != 0) {
            String errmsg = jsonObject.get("errmsg").getAsString();
            if (callback != null) {
                callback.onReceive(errcode, errmsg, null);
            }
            jsonObject = null;
        }
        if (jsonObject != null && cw.callback != null) {
            int errCode = jsonObject.get("errcode").getAsInt();
            String errMsg = jsonObject.get("errmsg").getAsString();
            cw.callback.onReceive(errCode, errMsg, jsonObject);
        }
    }

    @Override
    public String doInBackground(String... params) {
        String resultStr = null;
        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The x-trace-id header, which may be null, is logged along with the request and
                // the reply.
                String traceId = response.headers().get("x-trace-id");
                resultStr = response.body().string();
                FileLogger.getInstance().logHttpCall(url, body, resultStr, traceId);
            } else {
                // For example, an HTTP 500 reply becomes errcode 500, with the status message as
                // errmsg.
                resultStr = buildErrorJson(response.code(), response.message());
                response.close();
            }
        } catch (Exception e) {
            // Any exception, timeouts included, is reported as code 404 with the exception's
            // message, or "" when it has none.
            resultStr = buildErrorJson(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (resultStr == null) {
            resultStr = buildErrorJson(-2, "");
        }
        return resultStr;
    }

    public String buildErrorJson(int code, String errmsg) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("errcode", code);
        resultJson.addProperty("errmsg", errmsg == null ? "" : errmsg);
        return resultJson.toString();
    }
}
