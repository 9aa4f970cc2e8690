/*
 * Completes a push bind or unbind request: it closes its client, drops the result if push
 * ownership moved to another owner, retries later on ordinary errors, unbinds on a 401, and on
 * success stores the bound flag.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class PushBindCallback implements JsonCallback {
    public final ApiClient resource;
    public final String ownerId;
    public final Context context;
    public final boolean bound;

    public PushBindCallback(ApiClient apiClient, String ownerId, Context context, boolean bound) {
        this.resource = apiClient;
        this.ownerId = ownerId;
        this.context = context;
        this.bound = bound;
    }

    @Override // app.chat.JsonCallback
    public final void onResult(JSONObject result, Exception error) {
        // Closed first so the client is released on every path, including the early returns.
        this.resource.close();
        Context context = this.context;
        SharedPreferences prefs = context.getSharedPreferences("qing-push", 0);
        // ignore results that belong to a previous owner
        if (!this.ownerId.equals(prefs.getString("owner", ""))) {
            return;
        }
        if (error != null) {
            // lastKey is reset on any error, before the retry or unbind is chosen.
            UserSession.lastKey = "";
            if (!(error instanceof HttpStatusException) || ((HttpStatusException) error).statusCode != 401) {
                // Any error other than HTTP 401 schedules a UiTask for the same owner 30 s later.
                UserSession.mainHandler.postDelayed(new UiTask(this.ownerId, context), 30000L);
                return;
            } else {
                UserSession.unbind(context);
                return;
            }
        }
        context.getSharedPreferences("qing-push", 0).edit().putBoolean("bound", this.bound).apply();
    }
}
