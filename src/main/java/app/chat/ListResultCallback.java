/*
 * Handles the result of one step in a paged batch over items. On success outside a refresh it
 * drops key from the panel's cache. In every case it then calls cancelOrClosePositions with the
 * next page, adding one to the failure count on error.
 */
package app.chat;

import java.util.List;

import org.json.JSONObject;

public final class ListResultCallback implements JsonCallback {
    public final String key;
    public final int page;
    public final int failedCount;
    public final List<JSONObject> items;
    public final boolean refresh;
    public final TradePanel owner;

    public ListResultCallback(TradePanel owner, boolean refresh, String key, List<JSONObject> items, int page, int failedCount) {
        this.owner = owner;
        this.refresh = refresh;
        this.key = key;
        this.items = items;
        this.page = page;
        this.failedCount = failedCount;
    }

    @Override
    public void onResult(JSONObject response, Exception error) {
        TradePanel panel = owner;
        boolean refresh = this.refresh;
        if (error == null && !refresh) {
            panel.cache.remove(key);
        }
        // Example: page 2 with failedCount 1 and an error continues at page 3 with 2 failures.
        panel.cancelOrClosePositions(items, page + 1, failedCount + (error == null ? 0 : 1), refresh);
    }
}
