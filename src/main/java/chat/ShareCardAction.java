/*
 * Handles a dialog button click by either sending a contact card as a text message or uploading
 * files, as long as the session captured at construction still matches. The constructor used sets
 * mode, and mode decides how onClick casts payload and extra.
 */
package chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ShareCardAction implements android.content.DialogInterface.OnClickListener {
    public final NativeChatActivity activity;
    public final String chatId;
    /**
     * In mode 0, payload and extra are two JSONObjects (card, target); in mode 1 they are a file
     * list and a CheckBox.
     */
    public final Object payload;
    public final String targetId;
    public final Object extra;
    // 0: send a contact card, 1: upload files
    public final int mode;

    public ShareCardAction(NativeChatActivity activity, String targetUserId, String targetConversationId, JSONObject card, JSONObject target) {
        mode = 0;
        this.activity = activity;
        this.chatId = targetUserId;
        this.targetId = targetConversationId;
        this.payload = card;
        this.extra = target;
    }

    public ShareCardAction(NativeChatActivity activity, String targetUserId, java.util.ArrayList files, String targetConversationId, android.widget.CheckBox single) {
        mode = 1;
        this.activity = activity;
        this.chatId = targetUserId;
        this.payload = files;
        this.targetId = targetConversationId;
        this.extra = single;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (mode == 0) {
            JSONObject card = (JSONObject) payload;
            JSONObject target = (JSONObject) extra;
            // Ignores the click if the user or the open conversation changed after the dialog was
            // built.
            if (!chatId.equals(activity.currentUserId()) || !targetId.equals(activity.currentConversationId())) return;
            // Newlines in the name become spaces so it stays on the label line; the target id is
            // URI-encoded into the link fragment.
            activity.sendMessage(targetId, "[\u671F\u804A\u540D\u7247] " + card.optString("name").replace('\n', ' ')
                    + "\n\u671F\u804A\u53F7\uFF1A" + card.optString("handle")
                    + "\n" + app.chat.ApiClient.origin() + "/#contact=" + android.net.Uri.encode(target.optString("id")), null, null);
        } else {
            java.util.ArrayList files = (java.util.ArrayList) payload;
            android.widget.CheckBox single = (android.widget.CheckBox) extra;
            // Only the user is rechecked here, and the checkbox is read at click time.
            if (!chatId.equals(activity.currentUserId())) return;
            activity.uploadFiles(files, targetId, chatId, single.isChecked());
        }
    }
}
