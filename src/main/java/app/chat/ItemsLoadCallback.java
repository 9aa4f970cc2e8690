/*
 * Applies one page response to a ChatArchivePanel only while the panel is active and requestToken
 * still equals panel.generation. Failures leave items untouched and turn the status text into a
 * retry control. Successes fill items and set the paging fields that the next load-more request
 * reads.
 */
package app.chat;

import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the response to an archive/favorites items page request: reports the error and
 * offers a retry, otherwise appends (or resets) {@code items} from the JSON response, advances
 * {@code snapshotTime} and {@code beforeCursor}, updates the status text, and re-renders.
 */
public final class ItemsLoadCallback implements JsonCallback {
    public final ChatArchivePanel panel;
    public final int requestToken;
    public final boolean append;

    public ItemsLoadCallback(ChatArchivePanel panel, int requestToken, boolean append) {
        this.panel = panel;
        this.requestToken = requestToken;
        this.append = append;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        ChatArchivePanel panel = this.panel;
        TextView statusText = panel.statusText;
        if (!panel.isActive()) return;
        int expectedToken = requestToken;
        // Stale responses return before loading is cleared, because that flag belongs to the newer
        // request.
        if (expectedToken != panel.generation) return;

        panel.loading = false;
        panel.loadMoreButton.setEnabled(true);
        if (error != null) {
            statusText.setText("加载失败，点击重试");
            statusText.setOnClickListener(new FilterClickListener(panel, 2));
            // The error is also handed to the panel's onClose consumer.
            panel.onClose.accept(error);
            return;
        }

        // Removes the retry listener a previous failure may have set.
        statusText.setOnClickListener(null);
        boolean favorites = panel.favorites;
        ArrayList items = panel.items;
        // A non-append response replaces the list instead of extending it.
        if (!append) items.clear();

        JSONArray array = response.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Array entries that are not JSON objects are skipped.
                if (array.optJSONObject(i) != null) {
                    items.add(array.optJSONObject(i));
                }
            }
        }
        panel.snapshotTime = response.optLong("snapshot");
        // A missing or null nextBefore stores 0L.
        panel.beforeCursor = response.isNull("nextBefore") ? 0L : response.optLong("nextBefore");
        // Example: total 12 gives "收藏 12 条" for favorites and "找到 12 条相关记录" otherwise.
        statusText.setText((favorites ? "收藏 " : "找到 ") + response.optInt("total") + " 条" + (favorites ? "" : "相关记录"));
        panel.renderItems();
    }
}
