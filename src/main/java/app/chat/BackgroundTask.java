package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

/**
 * Runs on the main thread after a disk read; kind picks what the value is. 1 restores a
 * conversation's saved draft (first = user, second = conversation) into the input field, while
 * the same user still has that conversation open and nothing has been typed yet. 2 keeps a
 * prefetched message list (first = conversation, second = user) as the conversation's in-memory
 * snapshot, unless the account changed, one is already there, or the cache was empty.
 */
public final class BackgroundTask implements Runnable {
    public final NativeChatActivity activity;
    public final String first;
    public final int generation;
    public final String second;
    public final Object value;
    public final int kind;

    public BackgroundTask(NativeChatActivity activity, String first, int generation, String second, Object value, int kind) {
        this.activity = activity;
        this.first = first;
        this.generation = generation;
        this.second = second;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        NativeChatActivity activity = this.activity;
        switch (kind) {
            case 1: {
                String draft = (String) value;
                if (draft == null || draft.isEmpty() || activity.inputField == null || activity.inputField.length() != 0
                        || !first.equals(activity.currentUserId()) || generation != activity.sessionGeneration
                        || !second.equals(activity.currentConversationId())) {
                    return;
                }
                activity.inputField.setText(draft);
                activity.inputField.setSelection(activity.inputField.length());
                return;
            }
            default: {
                ArrayList list = (ArrayList) value;
                activity.fetchingIds.remove(first);
                if (list.isEmpty() || !second.equals(activity.currentUserId()) || generation != activity.requestGeneration
                        || activity.pendingMessages.containsKey(first)) {
                    return;
                }
                activity.pendingMessages.put(first, activity.messageCache.filterHiddenMessages(first, list));
            }
        }
    }
}
