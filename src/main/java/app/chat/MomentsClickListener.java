/*
 * Routes clicks in MomentsView by type. Type 0 runs onClose under several conditions, types 1 and
 * 2 both call confirmDiscard, and any other type publishes the post. Publishing reads the body
 * text, the selected images, the title input as the location, and the visibility spinner. It then
 * marks the view as publishing and posts a JSON payload to /chat/moments with a PublishCallback.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsClickListener implements View.OnClickListener {
    public final int type;
    public final MomentsView owner;

    public MomentsClickListener(MomentsView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        int type = this.type;
        MomentsView owner = this.owner;
        switch (type) {
            case 0:
                // Type 0 acts only once the view is loaded, with no upload or publish in progress,
                // and while fewer images are selected than maxImages. Otherwise the tap is
                // ignored.
                if (owner.loaded && !owner.uploading && !owner.publishing && owner.selectedImages.size() < owner.maxImages) {
                    owner.onClose.run();
                    return;
                }
                return;
            case 1:
                owner.confirmDiscard();
                return;
            case 2:
                owner.confirmDiscard();
                return;
            default:

                ArrayList mediaList = owner.selectedImages;
                if (owner.loaded && !owner.uploading && !owner.publishing) {
                    String body = ChatUtils.textOf(owner.bodyInput);
                    // A post needs text or at least one image. An empty body with images passes,
                    // and so does text with no images.
                    if (body.isEmpty() && mediaList.isEmpty()) {
                        owner.bodyInput.setError("写点什么或添加照片");
                        return;
                    }
                    // Setting publishing before the request makes repeat taps fail the guard
                    // above. The editDialog captured here is handed to the callback.
                    owner.publishing = true;
                    AlertDialog publishDialog = owner.editDialog;
                    owner.updateUi();
                    JSONArray mediaArray = new JSONArray();
                    int mediaCount = mediaList.size();
                    int idx = 0;
                    // Only each image's id string is sent. An item without an id contributes an
                    // empty string, because optString defaults to "".
                    while (idx < mediaCount) {
                        Object item = mediaList.get(idx++);
                        JSONObject media = (JSONObject) item;
                        mediaArray.put(media.optString("id"));
                    }
                    // Visibility is "private" only at spinner position 1, and every other position
                    // maps to "friends". The id field carries owner.cursor.
                    JSONObject payload = ApiClient.jsonOf("id", owner.cursor, "body", body, "images", mediaArray, "location", ChatUtils.textOf(owner.titleInput), "visibility", owner.visibilitySpinner.getSelectedItemPosition() == 1 ? "private" : "friends");
                    owner.api.post("POST", "/chat/moments", payload, new PublishCallback(owner, publishDialog, 2));
                    return;
                }
        }
    }
}
