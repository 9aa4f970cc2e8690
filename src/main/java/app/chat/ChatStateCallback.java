/*
 * Chat state callback; implementers must handle state and change events, while onDataReceived by
 * default ignores the data.
 */
package app.chat;

import org.json.JSONArray;

public interface ChatStateCallback {
    void onStateChanged(boolean connected, boolean unauthorized);

    default void onDataReceived(JSONArray data) {
    }

    void onChanged();
}
