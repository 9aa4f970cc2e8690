/*
 * Runs one archive-panel action on a JSON item, chosen by kind. Kind 0 opens the item menu, or
 * confirms unfavoriting while the panel has a pending removal. Kind 1 forwards through the chat
 * activity. Every other kind forwards through the panel.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final JSONObject data;
    public final ChatArchivePanel owner;
    public DeferredAction2(ChatArchivePanel owner, JSONObject data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: if (owner.pendingRemoval) owner.confirmUnfavorite(data); else owner.showItemMenu(data); break;
            // When the panel's activity is not a NativeChatActivity, kind 1 does nothing.
            case 1: if (owner.activity instanceof NativeChatActivity) ((NativeChatActivity) owner.activity).forwardMessage(data); break;
            default: owner.forwardItem(data);
        }
    }
}
