/*
 * Runnable with two jobs chosen by kind. Kind 0 reads a stored conversation snapshot and hands it
 * to a ChatTask on the activity's UI handler; any other kind removes the saved account whose key
 * is the stored id.
 */
package app.chat;

import android.content.Context;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ConversationRunnable implements Runnable {
    public final int kind;
    public final NativeChatActivity activity;
    public final String conversationId;

    public ConversationRunnable(int kind, NativeChatActivity activity, String conversationId) {
        this.kind = kind;
        this.activity = activity;
        this.conversationId = conversationId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String id = conversationId;
                NativeChatActivity chatActivity = activity;
                // The read happens on whatever thread runs this, while the ChatTask is posted to
                // uiHandler, so the follow-up runs on that handler's looper.
                String snapshot = chatActivity.syncWorker.getString(id, "conversations");
                chatActivity.uiHandler.post(new ChatTask(chatActivity, 0, id, snapshot));
                break;
            default:
                String owner = conversationId;
                NativeChatActivity chatActivity2 = activity;
                new SavedAccountStore((Context) chatActivity2).removeAccount(owner);
        }
    }
}
