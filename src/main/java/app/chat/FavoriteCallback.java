/*
 * Handles the server reply to a send request (kind 0) or a favorite request (any other kind) for
 * NativeChatActivity. The reply reaches the user only when conversationId equals
 * activity.currentUserId(). In that case an error goes to handleError and a success shows a toast.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class FavoriteCallback implements JsonCallback {
    public final int kind;
    public final NativeChatActivity activity;
    public final String conversationId;

    public FavoriteCallback(int kind, NativeChatActivity activity, String conversationId) {
        this.kind = kind;
        this.activity = activity;
        this.conversationId = conversationId;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
        switch (kind) {
            case 0:
                // The uploading flag is cleared before the account check, so a reply for another
                // account still unblocks sending.
                activity.uploading = false;
                if (conversationId.equals(activity.currentUserId())) {
                    if (error != null) {
                        activity.handleError(error);
                    } else {
                        activity.toast("已发送");
                        // After a successful send, the message list reloads, with false passed to
                        // loadMessages.
                        activity.loadMessages(false);
                    }
                }
                break;
            default:
                if (conversationId.equals(activity.currentUserId())) {
                    if (error != null) {
                        activity.handleError(error);
                    } else {
                        activity.toast("已收藏");
                    }
                }
                break;
        }
    }
}
