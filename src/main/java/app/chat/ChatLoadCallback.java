/*
 * Handles the JSON reply of one of two asynchronous loads, chosen by the constructor used: a
 * contacts list for a ContactsPanel (kind 0) or a conversation list for a ForwardDialog (kind 1).
 * Each callback keeps the user id and sequence number captured when the request was made. onResult
 * drops the reply when the activity has since moved on, so a late reply cannot replace newer
 * state. On failure it shows an error or failure hint; on success it turns the response array into
 * a list of JSON objects and hands it to the panel or dialog.
 */
package app.chat;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatLoadCallback implements JsonCallback {
    /**
     * Is 0 for a contacts load and 1 for a forward-dialog load; onResult treats any value other
     * than 1 as a contacts load.
     */
    public final int kind;
    public final NativeChatActivity activity;
    public final String key;
    public final int seq;
    /**
     * Holds either the ContactsPanel or the ForwardDialog; onResult casts it according to kind, so
     * the two must stay paired.
     */
    public final KeyEvent.Callback target;

    /**
     * Captures an asynchronous contact load with its owning panel and guards.
     */
    public ChatLoadCallback(NativeChatActivity activity, ContactsPanel panel, int seq, String userId) {
        kind = 0;
        this.activity = activity;
        target = panel;
        this.seq = seq;
        key = userId;
    }

    /**
     * Captures an asynchronous forward-target conversation load.
     */
    public ChatLoadCallback(NativeChatActivity activity, String userId, int seq, ForwardDialog dialog) {
        kind = 1;
        this.activity = activity;
        key = userId;
        this.seq = seq;
        target = dialog;
    }

    /**
     * Updates the panel or dialog only when both its surface
     * and caller identity still match.
     */
    @Override
    public final void onResult(JSONObject response, Exception error) {
        switch (kind) {
            case 1 -> {
                ForwardDialog dialog = (ForwardDialog) target;
                // Drops the reply if the current user changed, the session generation no longer
                // equals seq, or the dialog has been closed.
                if (!key.equals(activity.currentUserId()) || activity.sessionGeneration != seq || !dialog.isShowing()) return;
                if (error != null) {
                    NativeChatActivity owner = activity;
                    // Stores a RunnableTask built from the same user id and seq (mode 2) on the
                    // dialog, next to the failure hint made visible below.
                    dialog.pendingLoad = new RunnableTask(owner, dialog, key, seq, 2);
                    TextView emptyHint = dialog.emptyHint;
                    emptyHint.setText("加载失败，点击重试");
                    emptyHint.setVisibility(View.VISIBLE);
                } else {
                    // optJSONArray returns null when "conversations" is absent, and that null is
                    // passed straight to toObjectList.
                    dialog.setChats(NativeChatActivity.toObjectList(response.optJSONArray("conversations")));
                }
            }
            default -> {
                NativeChatActivity activity = this.activity;
                ContactsPanel panel = (ContactsPanel) target;
                // The result applies only while the contacts tab (tabMode 1) is showing this same
                // panel instance, and this is still the latest contact load.
                if (!activity.resumed || activity.tabMode != 1 || activity.contactPicker != panel || seq != activity.contactsRequestSeq) return;
                // Checked separately from the panel guard: a reply fetched for a previous user is
                // discarded even when the panel and sequence still match.
                if (!key.equals(activity.currentUserId())) return;
                if (error != null) {
                    panel.errorMessage = "联系人加载失败";
                    panel.rebuildList();
                    activity.handleError(error);
                } else {
                    ArrayList<JSONObject> users = NativeChatActivity.toObjectList(response.optJSONArray("users"));
                    ContactsPanel holder = panel;
                    // Copies the parsed list into a fresh ArrayList and clears the error text
                    // before rebuilding, so an earlier failure message disappears once a load
                    // succeeds.
                    holder.contacts = new ArrayList<>(users);
                    holder.contactsLoaded = true;
                    holder.errorMessage = "";
                    holder.rebuildList();
                }
            }
        }
    }
}
