package app.capture;

import android.net.Uri;

import app.chat.ApiClient;
import app.chat.JsonTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task type serves several requests; kind picks the branch in run and fixes how first and
 * second are cast there. Kind 5 runs the wrapped request only while its guard still holds, so a
 * load that went stale while it waited in the queue is not sent. Kind 7 sends a saved favorite
 * (second) into a conversation (first) by forwarding its message.
 */
public final class SendRequest implements JsonTask {
    public final int kind;
    public final Object first;
    public final Object second;

    public SendRequest(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final JSONObject run() throws IOException, URISyntaxException, JSONException {
        switch (kind) {
            case 5:
                if (!((BooleanSupplier) first).getAsBoolean()) {
                    throw new IOException("请求已过期");
                }
                return ((JsonTask) second).run();
            case 7: {
                JSONObject item = (JSONObject) second;
                return ApiClient.request("POST", "/chat/conversations/" + Uri.encode((String) first) + "/forward",
                        ApiClient.jsonOf("messageId", item.optString("id"), "clientId", ApiClient.newRequestId()));
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
