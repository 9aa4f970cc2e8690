/*
 * Handles replies to a message action and ignores any reply whose captured key no longer equals
 * the current user id. Mode 0 applies a returned mutation and shows a toast. Other modes update
 * the local copy of the message and mark it failed on error. On success, both modes reload
 * messages only when messageId equals currentConversationId.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class MessageCallback implements JsonCallback {
    public final int mode;
    public final NativeChatActivity activity;
    public final String conversationId;
    public final String messageId;
    public final String action;

    public MessageCallback(NativeChatActivity activity, String conversationId,
            String messageId, String action, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.action = action;
    }

    @Override
    public final void onResult(JSONObject json, Exception exception) {
        String action = this.action;
        String messageId = this.messageId;
        String key = this.conversationId;
        NativeChatActivity owner = this.activity;
        switch (mode) {
            case 0:
                if (!key.equals(owner.currentUserId())) {
                    return;
                }
                if (exception != null) {
                    owner.handleError(exception);
                    return;
                }
                JSONObject mutation = json.optJSONObject("mutation");
                if (mutation != null) {
                    owner.applyMessageAction(mutation);
                }
                if (messageId.equals(owner.currentConversationId())) {
                    owner.loadMessages(false);
                }
                // Action "hide" shows the deleted toast, and any other action shows the recalled
                // toast. The toast appears on every successful reply, whether or not messages were
                // reloaded.
                owner.toast(action.equals("hide") ? "已删除" : "已撤回");
                return;
            default:
                if (!key.equals(owner.currentUserId())) {
                    return;
                }
                if (exception != null) {
                    // The failure is recorded on the local copy, with a null message object,
                    // before handleError runs.
                    owner.updateLocalMessage(messageId, action, "failed", null);
                    owner.handleError(exception);
                    return;
                }
                owner.updateLocalMessage(messageId, action, null, json.optJSONObject("message"));
                if (messageId.equals(owner.currentConversationId())) {
                    owner.loadMessages(false);
                    return;
                }
                return;
        }
    }
}
