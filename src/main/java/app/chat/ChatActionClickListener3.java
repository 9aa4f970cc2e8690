/*
 * Click handler whose action is chosen by kind. Kind 0 asks the host adapter's activity to
 * transcribe the payload for the current conversation and user, but only when a status is set. Any
 * other kind re-posts the payload to the current conversation, and only when status is "failed".
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class ChatActionClickListener3 implements View.OnClickListener {
    public final int kind;
    public final ChatAdapter host;
    public final String status;
    public final JSONObject payload;

    public ChatActionClickListener3(ChatAdapter chatAdapter, String status, JSONObject payload, int kind) {
        this.kind = kind;
        this.host = chatAdapter;
        this.status = status;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                NativeChatActivity nativeChatActivity = this.host.activity;
                if (this.status != null) {
                    nativeChatActivity.transcribe(nativeChatActivity.currentConversationId(), nativeChatActivity.currentUserId(), this.payload);
                    return;
                }
                return;
            default:
                // For non-zero kinds status must be non-null, since equals is called on it
                // directly.
                if (this.status.equals("failed")) {
                    NativeChatActivity nativeChatActivity2 = this.host.activity;
                    nativeChatActivity2.postMessage(nativeChatActivity2.currentConversationId(), this.payload);
                    return;
                }
                return;
        }
    }
}
