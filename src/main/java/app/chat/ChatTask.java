/*
 * Runs one chat cache or sync job on the activity, chosen by an integer action code.
 * conversationId is compared with the activity's current user id and passed as the first putString
 * argument. Action 0 loads a cached conversation list into the activity and renders it. Actions 1
 * and 6 clear the stored message list under a "chat:" key, and action 2 rewrites that list. Action
 * 3 marks the open conversation read, and 4, 5 and any other code store the conversations payload.
 * The user and conversation checks drop work whose account or conversation changed before the task
 * ran.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ChatTask implements Runnable {
    public final int action;
    public final NativeChatActivity activity;
    public final String conversationId;
    public final String payload;

    public ChatTask(NativeChatActivity activity, int action, String conversationId, String payload) {
        this.action = action;
        this.activity = activity;
        this.conversationId = conversationId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The cached list is applied only if the activity is alive, the user is unchanged,
                // no list has arrived yet and the payload is non-empty.
                if (!activity.isDestroyed() && conversationId.equals(activity.currentUserId()) && activity.conversations.isEmpty() && !payload.isEmpty()) {
                    try {
                        // Failures in parsing, rendering or prefetching all fall into the catch
                        // below and end the task silently.
                        activity.conversations = NativeChatActivity.toObjectList(new JSONArray(payload));
                        activity.renderConversationList();
                        activity.prefetchConversations();
                        return;
                    } catch (Exception ignored) {
                        // an unparsable cached payload is skipped
                        return;
                    }
                }
                return;
            case 1:
                // Resets the stored message list for the conversation named by payload to an empty
                // JSON array.
                activity.syncWorker.putString(conversationId, "chat:" + payload, "[]");
                return;
            case 2:
                String syncKey = "chat:" + payload;
                if (conversationId.equals(activity.currentUserId())) {
                    // Reads the stored pending messages and drops hidden ones through
                    // messageCache. The user id is then checked again before the result is written
                    // back.
                    ArrayList merged = activity.messageCache.filterHiddenMessages(payload, ChatUtils.parsePendingMessages(activity.syncWorker.getString(conversationId, syncKey)));
                    if (conversationId.equals(activity.currentUserId())) {
                        activity.syncWorker.putString(conversationId, syncKey, ChatUtils.buildSyncPayload(merged));
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (conversationId.equals(activity.currentUserId()) && payload.equals(activity.currentConversationId())) {
                    activity.markRead();
                    return;
                }
                return;
            case 4:
                activity.syncWorker.putString(conversationId, "conversations", payload);
                return;
            case 5:
                activity.syncWorker.putString(conversationId, "conversations", payload);
                return;
            case 6:
                activity.syncWorker.putString(conversationId, "chat:" + payload, "[]");
                return;
            default:
                activity.syncWorker.putString(conversationId, "conversations", payload);
        }
    }
}
