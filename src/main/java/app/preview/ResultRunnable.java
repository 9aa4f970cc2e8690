package app.preview;

import app.chat.ApiClient;
import app.chat.JsonCallback;

import org.json.JSONObject;

/**
 * Posted to the main thread when a background request ends; kind fixes how the four values are
 * cast. Kind 1 hands an ApiClient request's result (client, callback, result, error) to its
 * callback, unless the client has been closed since.
 */
public final class ResultRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public ResultRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                ApiClient client = (ApiClient) first;
                // A result that arrives after close() is dropped, as close() promises.
                if (!client.shutdown) {
                    ((JsonCallback) second).onResult((JSONObject) third, (Exception) fourth);
                }
                return;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
