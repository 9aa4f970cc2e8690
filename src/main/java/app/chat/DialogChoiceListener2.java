/*
 * Handles clicks in two dialogs owned by ChatArchivePanel, and both kinds act on the same saved
 * item's JSON.
 */
package app.chat;

import android.content.DialogInterface;
import android.net.Uri;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class DialogChoiceListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatArchivePanel owner;
    public final JSONObject payload;

    public DialogChoiceListener2(ChatArchivePanel owner, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ChatArchivePanel archivePanel = owner;
                JSONObject item = payload;
                // Kind 0 maps list positions. Position 0 forwards through the activity, but only
                // when the panel's activity is a NativeChatActivity; position 1 forwards through
                // the panel; position 2 asks to confirm removal. Other positions do nothing.
                if (which == 0 && (archivePanel.activity instanceof NativeChatActivity)) {
                    ((NativeChatActivity) archivePanel.activity).forwardMessage(item);
                } else if (which == 1) {
                    archivePanel.forwardItem(item);
                } else if (which == 2) {
                    archivePanel.confirmUnfavorite(item);
                }
                break;
            }
            default:
                JSONObject favorite = payload;
                ApiClient apiClient = owner.api;
                // Other kinds send PUT /chat/favorites/<id> with saved=false, and
                // ConversationsCallback kind 1 handles the reply. The id is URI-encoded, so a
                // character such as '/' in it cannot alter the path.
                StringBuilder path = new StringBuilder("/chat/favorites/");
                path.append(Uri.encode(favorite.optString("id")));
                apiClient.post("PUT", path.toString(), ApiClient.jsonOf("saved", false), new ConversationsCallback(owner, 1));
                break;
        }
    }
}
