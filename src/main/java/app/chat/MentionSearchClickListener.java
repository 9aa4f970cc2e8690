/*
 * Drives the group announcement panel's mention lookup and retry buttons. A lookup is guarded by
 * the panel's availability and loading flag. It numbers the request from the panel's counter,
 * disables the button with a progress text, and sends a GET for the group's mention messages,
 * passing the request number to the response callback.
 */
package app.chat;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Mode 0 starts the mention lookup. Any other mode loads the group again (the retry header).
 */
public final class MentionSearchClickListener implements View.OnClickListener {
    public final int mode;

    public final GroupAnnouncementPanel owner;

    public MentionSearchClickListener(GroupAnnouncementPanel groupAnnouncementPanel, int i) {
        this.mode = i;
        this.owner = groupAnnouncementPanel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                GroupAnnouncementPanel groupAnnouncementPanel = this.owner;
                TextView textView = groupAnnouncementPanel.mentionButton;
                // Taps while the panel is unavailable or a lookup is already running do nothing,
                // so repeated taps send no duplicate requests.
                if (!groupAnnouncementPanel.isAvailable() || groupAnnouncementPanel.loading) {
                    return;
                }
                // The counter is pre-incremented, and the new value travels with the callback, so
                // each response carries the number of the request that produced it.
                int requestId = ++groupAnnouncementPanel.count;
                groupAnnouncementPanel.loading = true;
                // The loading flag and disabled button are set before the request is sent.
                textView.setEnabled(false);
                textView.setText("正在查找…");
                // Uri.encode escapes the group id so it stays a single path segment.
                groupAnnouncementPanel.api.get(
                        "/chat/conversations/" + Uri.encode(groupAnnouncementPanel.groupId) + "/messages?mentions=1",
                        new GroupInfoCallback(groupAnnouncementPanel, requestId, 1));
                return;
            default:
                this.owner.loadGroup();
                return;
        }
    }
}
