package app.capture;

import android.net.Uri;

import androidx.camera.lifecycle.f_2;

import app.chat.ApiClient;
import app.chat.ChatUtils;
import app.chat.JsonTask;
import app.chat.MomentsView;
import app.chat.ProfilePage;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task type serves several requests; kind picks the branch in run and fixes how first and
 * second are cast there. Kind 3 uploads a new profile photo (page, uri) as a moment image and
 * answers with its path as "image"; 6 uploads the photos picked for a moment (view, uris) one by
 * one and answers with their "files", plus the "error" that stopped the rest. Kind 5 runs the wrapped request only while its guard still holds, so a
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
            case 3: {
                ProfilePage page = (ProfilePage) first;
                JSONObject uploaded = ChatUtils.uploadFile(page.activity, "", (Uri) second, true, new f_2(11));
                return ApiClient.jsonOf("image", MomentsView.momentImagePath(uploaded.getJSONArray("files").getJSONObject(0)));
            }
            case 6: {
                MomentsView moments = (MomentsView) first;
                JSONArray files = new JSONArray();
                String error = "";
                for (Object uri : (List) second) {
                    try {
                        JSONArray uploaded = ChatUtils.uploadFile(moments.activity, "", (Uri) uri, true, new f_2(11)).getJSONArray("files");
                        for (int i = 0; i < uploaded.length(); i++) {
                            files.put(uploaded.get(i));
                        }
                    } catch (IOException e) {
                        // Photos already uploaded are kept; without any, the failure is the result.
                        if (files.length() == 0) {
                            throw e;
                        }
                        error = e.getMessage();
                        break;
                    }
                }
                return ApiClient.jsonOf("files", files, "error", error);
            }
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
