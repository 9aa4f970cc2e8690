package app.media;

import app.chat.ApiClient;
import app.chat.JsonTask;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * One task type serves several requests. The mode field picks the branch in run and fixes how
 * target, primary and secondary are cast there. Mode 3 is a request with a JSON body (method,
 * path, body).
 */
public final class Releasable implements JsonTask {
    public final int mode;
    public final Object target;
    public final Object primary;
    public final Object secondary;

    public Releasable(Object target, Object primary, Object secondary, int mode) {
        this.mode = mode;
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public JSONObject run() throws IOException, URISyntaxException {
        switch (this.mode) {
            case 3:
                return ApiClient.request((String) this.target, (String) this.primary, (JSONObject) this.secondary);
            default:
                throw new IllegalStateException("mode " + this.mode);
        }
    }
}
