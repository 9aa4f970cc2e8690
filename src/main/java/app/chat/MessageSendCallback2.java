/*
 * Callback for a send request in NativeChatActivity. It first drops the pending key. It then acts
 * only if the signed-in user still matches the one captured at send time. On error, it restores
 * the conversation entry, persists the list in the background, reports the error and reloads. On
 * success, it may remove messageId and clear the open chat. Both paths end with
 * loadMessages(false).
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageSendCallback2 implements JsonCallback {

    public final NativeChatActivity activity;

    /**
     * The user key captured at send time. It is compared with currentUserId(), so a reply that
     * lands after an account switch only clears knownIds.
     */
    public final String selectedKey;

    public final JSONObject message;

    public final boolean removeOnFailure;

    public final JSONObject extra;

    public final String messageId;

    public final String conversationKey;

    public MessageSendCallback2(NativeChatActivity activity,
                                String conversationKey, String selectedKey,
                                JSONObject message, String messageId, JSONObject extra, boolean removeOnFailure) {
        this.activity = activity;
        this.conversationKey = conversationKey;
        this.selectedKey = selectedKey;
        this.message = message;
        this.messageId = messageId;
        this.extra = extra;
        this.removeOnFailure = removeOnFailure;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        NativeChatActivity chatActivity = this.activity;
        Executor executor = chatActivity.ioExecutor;
        // Runs before the user check, so the key is released even when the rest of the reply is
        // ignored.
        chatActivity.knownIds.remove(conversationKey);
        String currentConversationKey = chatActivity.currentUserId();
        String str = this.selectedKey;
        // Both counters advance for every reply that belongs to the current user, on either
        // outcome.
        if (str.equals(currentConversationKey)) {
            chatActivity.eventSeq++;
            chatActivity.actionCount++;
            ArrayList messageItems = this.activity.conversations;
            String messageId = this.messageId;
            if (error != null) {
                for (int i2 = 0; i2 < messageItems.size(); i2++) {
                    // The match is by object identity, not content. replaceConversation runs at
                    // most once, and only while this exact message object is still listed.
                    if (((JSONObject) messageItems.get(i2)) == this.message) {
                        this.activity.replaceConversation(messageId, this.extra);
                        break;
                    }
                }
                this.activity.renderConversationList();
                // The whole conversation list is serialized here, on the calling thread. ChatTask
                // mode 5 then persists it on ioExecutor under this user's key.
                String string = new JSONArray(this.activity.conversations).toString();
                executor.execute(new ChatTask(this.activity, 5, str, string));
                this.activity.handleError(error);
                this.activity.loadMessages(false);
                return;
            }
            // On success with removeOnFailure set, messageId leaves fetchingIds and its removal is
            // handed to a background task.
            if (this.removeOnFailure) {
                this.activity.pageIndex++;
                this.activity.fetchingIds.remove(messageId);
                executor.execute(new ChatTask(this.activity, 6, str, messageId));
                // When messageId is the current conversation id, its messages, selection and
                // quote are all cleared, the quote preview is hidden and playback stops.
                if (messageId.equals(this.activity.currentConversationId())) {
                    this.activity.messages.clear();
                    this.activity.selectedIds.clear();
                    this.activity.replyTarget = null;
                    View view = this.activity.replyPreview;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    NativeChatActivity nativeChatActivity = this.activity;
                    nativeChatActivity.audioPlayer.stop();
                    nativeChatActivity.refreshMessages(false);
                    nativeChatActivity.initialLoad = false;
                }
            }
            // Reached on every success for the current user, whether or not removeOnFailure was
            // set.
            this.activity.loadMessages(false);
        }
    }
}
