package app.media;

import android.net.Uri;

import androidx.camera.lifecycle.f_2;

import app.chat.ApiClient;
import app.chat.ChatUtils;
import app.chat.JsonTask;
import app.chat.RenderTimingSampler;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task type serves several requests. The mode field picks the branch in run and fixes how
 * target, primary and secondary are cast there. Mode 3 is a request with a JSON body (method,
 * path, body); 4 asks for a voice message's transcription (client, cookie, path); 5 uploads one
 * file unchanged to a conversation (activity, conversation, uri); 6 loads a page and marks its
 * network time on the open conversation's sampler (conversation, sampler, path). Modes 7 (send
 * button toggle: activity, send, more) and 8 (draft save: activity, conversation, saver) only
 * carry values for ChangeWatcher and are never run.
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
    public JSONObject run() throws IOException, URISyntaxException, JSONException {
        switch (this.mode) {
            case 3:
                return ApiClient.request((String) this.target, (String) this.primary, (JSONObject) this.secondary);
            case 4:
                return ApiClient.request("POST", (String) this.secondary, null);
            case 5:
                return ChatUtils.uploadFile((NativeChatActivity) this.target, (String) this.primary, (Uri) this.secondary, false, new f_2(11));
            case 6: {
                RenderTimingSampler sampler = (RenderTimingSampler) this.primary;
                boolean timed = sampler != null && !((String) this.target).isEmpty();
                if (timed) sampler.mark("network_started");
                JSONObject result = ApiClient.request("GET", (String) this.secondary, null);
                if (timed) sampler.mark("network_done");
                return result;
            }
            default:
                throw new IllegalStateException("mode " + this.mode);
        }
    }
}
