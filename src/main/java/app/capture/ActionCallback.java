package app.capture;

import app.chat.ApiClient;
import app.chat.Callback;
import app.chat.CheckinView;
import app.chat.JsonCallback;
import app.chat.JsonRequester;

import org.json.JSONObject;

/**
 * Hands requests on for the owner chosen by kind; target is cast per kind. Kind 7 only carries the
 * FileDownloadDialog whose download it reports on; 9 fetches through an ApiClient (onUpdate);
 * 10 posts through a CheckinView's client (request).
 */
public final class ActionCallback implements Callback, JsonRequester {
    public final int kind;
    public final Object target;

    public ActionCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onUpdate(String path, JsonCallback callback) {
        ((ApiClient) target).get(path, callback);
    }

    @Override
    public void request(String path, JSONObject body, JsonCallback callback) {
        ((CheckinView) target).api.post("POST", path, body, callback);
    }
}
