/*
 * Handles the reply to a chat message send for the activity. A reply is ignored if the signed-in
 * user has changed since the send. On success it clears the open conversation's manual unread mark
 * and reloads the conversation list. On failure it may schedule a delayed retry.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageCallback implements JsonCallback {
    public final NativeChatActivity activity;

    public final String sessionKey;

    public final String conversationId;

    public final long sendToken;

    public SendMessageCallback(NativeChatActivity activity, String sessionKey, String conversationId, long sendToken) {
        this.activity = activity;
        this.sessionKey = sessionKey;
        this.conversationId = conversationId;
        this.sendToken = sendToken;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        NativeChatActivity nativeChatActivity = this.activity;
        String currentSessionKey = nativeChatActivity.currentUserId();
        String sessionKey = this.sessionKey;
        if (!sessionKey.equals(currentSessionKey)) {
            return;
        }
        String conversationId = this.conversationId;
        if (error == null) {
            if (conversationId.equals(nativeChatActivity.currentConversationId())) {
                try {
                    // A JSONException from put is ignored, and the list reload still runs.
                    nativeChatActivity.currentConversation.put("manual_unread", 0);
                } catch (JSONException ignored) {
                }
            }
            // The request id is raised first and passed to the list callback, so each reload
            // carries the newest number.
            long loadSeq = nativeChatActivity.conversationsRequestId + 1;
            nativeChatActivity.conversationsRequestId = loadSeq;
            nativeChatActivity.api.get("/chat/conversations", new ResultCallback2(nativeChatActivity, sessionKey, loadSeq));
            return;
        }
        // Retry only if this is still the latest pending send for the open conversation.
        if (conversationId.equals(nativeChatActivity.currentConversationId()) && nativeChatActivity.lastReadSeq == this.sendToken) {
            // Zeroing lastReadSeq means a later failing reply with the same token schedules no
            // further retry; this retry runs after 1500 ms.
            nativeChatActivity.lastReadSeq = 0L;
            nativeChatActivity.uiHandler.postDelayed(new ChatTask(nativeChatActivity, 3, sessionKey, conversationId), 1500L);
        }
    }
}
