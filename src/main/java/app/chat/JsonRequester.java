package app.chat;

import org.json.JSONObject;

/**
 * Implementations report the outcome through the callback, not through a return value.
 */
public interface JsonRequester {
    /** Sends {@code body} to {@code path}; {@code callback} gets the JSON or the error. */
    void request(String path, JSONObject body, JsonCallback callback);
}
