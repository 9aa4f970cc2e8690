/*
 * JsonTask that uploads one file from a Uri for the chat activity, passing the text and compress
 * flag through to ChatUtils.
 */
package app.chat;

import android.net.Uri;

import androidx.camera.lifecycle.f_2;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps ChatUtils.prepareAndUploadFile as a JsonTask; IO, URI and JSON exceptions propagate to whoever runs
 * it.
 */
public final class ImageUploadTask implements JsonTask {
    public final NativeChatActivity activity;
    public final String text;
    public final Uri uri;
    public final boolean compress;

    public ImageUploadTask(NativeChatActivity activity, String text, Uri uri, boolean compress) {
        this.activity = activity;
        this.text = text;
        this.uri = uri;
        this.compress = compress;
    }

    @Override
    public final JSONObject run() throws IOException, URISyntaxException, JSONException {
        // Each run passes a newly created f_2(11) and returns the JSON result from ChatUtils
        // unchanged.
        return ChatUtils.prepareAndUploadFile(this.activity, this.text, this.uri, this.compress, new f_2(11));
    }
}
