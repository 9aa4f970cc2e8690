/*
 * Routes taps in the label dialogs of ContactLabelsPage. friend holds the label's JSON, and its
 * "name" identifies the label when deleting. Action 0 handles the item menu, action 1 confirms
 * deletion, and any other action shows members. The delete choice in action 0 builds a
 * confirmation whose positive button is a new listener with action 1, so deletion always needs two
 * taps.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Click listener for the tag dialogs: action 0 picks members / edit / delete from the tag item
 * dialog; action 1 confirms removing the tag; any other action opens the tag's members.
 */
public final class TagDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ContactLabelsPage tagManager;
    public final JSONObject friend;

    public TagDialogClickListener(ContactLabelsPage tagManager, JSONObject friend, int action) {
        this.action = action;
        this.tagManager = tagManager;
        this.friend = friend;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                ContactLabelsPage tagManager = this.tagManager;
                JSONObject friend = this.friend;
                // which 0 shows members and 1 edits the label. Any other index, e.g. 2, asks for
                // delete confirmation.
                if (which == 0) {
                    tagManager.showMembersDialog(friend);
                } else if (which == 1) {
                    tagManager.editLabel(friend);
                } else {
                    // The confirmation goes through tagManager.showDialog and reuses the same
                    // friend object for the delete step.
                    tagManager.showDialog((new AlertDialog.Builder(tagManager.activity)).setTitle("删除标签？").setMessage("只移除这个标签，不会删除任何好友。其他标签和备注会保留。").setNegativeButton("取消", null).setPositiveButton("删除", new TagDialogClickListener(tagManager, friend, 1)).create());
                }
                return;
            }
            case 1: {
                ContactLabelsPage tagManager = this.tagManager;
                // Sends only {"name": …} with method "DELETE". A label without a name sends an
                // empty string.
                tagManager.postLabels("DELETE", ApiClient.jsonOf("name", friend.optString("name")));
                return;
            }
            default:
                this.tagManager.showMembersDialog(this.friend);
                return;
        }
    }
}
