/*
 * Receives an HTTP API result as a status code, message and JSON data object.
 */
package app.agora;

import com.google.gson.JsonObject;

/**
 * ResponseCallback — callback interface for HTTP API responses.
 */
public interface ResponseCallback {
    void onReceive(int statusCode, String message, JsonObject data);
}
