package app.chat;

import org.json.JSONArray;

public interface ChatStateCallback {
    void onStateChanged(boolean first, boolean second);

    /**
     * Optional; implementations that ignore data need not override it.
     */
    default void onDataReceived(JSONArray data) {
    }

    void onFailed();
}
