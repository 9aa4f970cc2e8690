/*
 * A JSON callback that discards both the result and any error, whatever kind it was built with.
 */
package app.chat;

import org.json.JSONObject;

public final class EmptyResultCallback implements JsonCallback {
    public final int kind;

    public EmptyResultCallback(int kind) {
        this.kind = kind;
    }

    private void ignoreResult(JSONObject result, Exception error) {}

    // The result is ignored for every kind.
    @Override
    public final void onResult(JSONObject result, Exception error) {
    }
}
