/*
 * Handles two JSON replies, chosen by mode. Mode 0 shows a GroupInfoPage search page as a
 * clickable dialog and can link to older records. Any other mode finishes a ContactProfileView
 * action: it opens a direct conversation or marks a request as outgoing. The target's liveness is
 * checked first, so late replies change nothing.
 */
package app.chat;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCallback3 implements JsonCallback {

    /**
     * Mode 0 receives the search filter, which passes through to the older-records query. Other
     * modes receive the contact's user JSON.
     */
    public final Object extra;

    public final int mode;

    public final boolean full;

    public final AutoCloseable target;

    public ResultCallback3(int mode, AutoCloseable target,
                           Object extra, boolean full) {
        this.mode = mode;
        this.target = target;
        this.full = full;
        this.extra = extra;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        switch (mode) {
            case 0:
                GroupInfoPage group = (GroupInfoPage) target;
                boolean fullMode = full;
                String filter = (String) extra;
                if (group.isAlive()) {
                    // Errors go to onReport before parsing, so response is never read when error
                    // is set.
                    if (error != null) { group.onReport.accept(error); return; }
                    ArrayList<JSONObject> messages = GroupInfoPage.toObjectList(response.optJSONArray("messages"));
                    if (messages.isEmpty()) { group.showInfo(fullMode ? "\u5171\u4eab\u6587\u4ef6\u4e0e\u56fe\u7247" : "\u804a\u5929\u8bb0\u5f55", "\u6ca1\u6709\u66f4\u591a\u5339\u914d\u8bb0\u5f55\u3002"); return; }
                    // Reversed so the dialog lists items in the opposite order from the server's
                    // array. The click handler receives this same reversed list.
                    Collections.reverse(messages);
                    // Starts above any realistic seq, so the loop leaves before at the smallest
                    // seq on the page. That value pages the next older query.
                    long before = 9007199254740991L;
                    String[] items = new String[messages.size()];
                    for (int i2 = 0; i2 < messages.size(); i2++) {
                        JSONObject item = messages.get(i2);
                        before = Math.min(before, item.optLong("seq"));
                        String text = ApiClient.optStringOrEmpty("body", item);
                        // A file list always shows file names. A chat list shows the body, falling
                        // back to the file name when the body is empty.
                        if (fullMode || text.isEmpty()) text = ApiClient.optStringOrEmpty("file_name", item);
                        // Longer labels keep 55 characters and gain one marker character, so 60
                        // characters become 56.
                        if (text.length() > 55) text = text.substring(0, 55) + "\u2026";
                        items[i2] = item.optString("sender_name") + "\uff1a" + text;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(group.activity)
                            .setTitle(fullMode ? "\u5171\u4eab\u6587\u4ef6\u4e0e\u56fe\u7247" : "\u804a\u5929\u8bb0\u5f55")
                            .setItems(items, new DialogClickHandler(1, group, messages, fullMode))
                            .setNegativeButton("\u5173\u95ed", null);
                    // The earlier button appears only on a full page: 50 items for files, 100 for
                    // chat. A shorter page means nothing older is left.
                    if (messages.size() == (fullMode ? 50 : 100)) {
                        builder.setNeutralButton("\u66f4\u65e9\u8bb0\u5f55", new EarlierRecordsListener(group, fullMode, filter, before));
                    }
                    group.showDialog(builder.create());
                }
                return;
            default:
                ContactProfileView self = (ContactProfileView) target;
                JSONObject user = (JSONObject) extra;
                // If the view is inactive, the method returns before busy is cleared.
                if (!self.isActive()) return;
                // Cleared for every outcome, so the profile's buttons work again.
                self.busy = false;
                if (error != null) {
                    self.populate();
                    self.onEvent.accept(error);
                } else if (full) {
                    JSONObject conversation = ApiClient.jsonOf(
                        "id", response.optString("id"),
                        "title", ContactProfileView.displayName(user),
                        "kind", "direct",
                        "peer_id", user.optString("id"),
                        "peer_image", ApiClient.optStringOrEmpty("image", user));
                    self.close();
                    self.onAction.accept(conversation);
                } else {
                    // Otherwise the request counts as sent. The contact is marked outgoing locally
                    // and the view redraws without a refetch. A failed put is ignored.
                    try { self.contact.put("state", "outgoing"); } catch (JSONException ignored) {}
                    self.populate();
                    self.onClose.run();
                }
        }
    }
}
