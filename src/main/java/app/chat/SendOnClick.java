/*
 * Starts a batch action on the activity's selected items when the dialog button is clicked. It
 * proceeds only if the activity is still in selection mode, not already processing, and still on
 * the user id and session generation captured at construction.
 */
package app.chat;

import android.content.DialogInterface;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

public final class SendOnClick implements DialogInterface.OnClickListener {
    public final String expectedKey; public final int expectedIndex;
    public final String target, content;
    public final NativeChatActivity activity;
    public final java.util.ArrayList items;
    public SendOnClick(NativeChatActivity activity, String target, java.util.ArrayList items, String content, String expectedKey, int expectedIndex) {
        this.activity = activity;
        this.target = target; this.items = items; this.content = content;
        this.expectedKey = expectedKey; this.expectedIndex = expectedIndex;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.activity.processingSelection || !expectedKey.equals(this.activity.currentUserId())
                || expectedIndex != this.activity.sessionGeneration || !this.activity.selectionMode) return;
        // processingSelection is set before the batch starts, so a second tap hits the guard above.
        this.activity.processingSelection = true; this.activity.updateSelectionUi();
        // The batch receives target and items, content in two argument positions, and the same
        // captured user id and generation that were checked above.
        String kind = content; this.activity.applyBatchAction(target, items, 0, kind, kind, expectedKey, expectedIndex);
    }
}
