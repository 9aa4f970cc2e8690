/*
 * Handles clicks owned by a ChatCallback: kind 0 opens tool 0, and other kinds flip the activity's
 * unread-only filter.
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatCallback owner;

    public ToggleClickListener(ChatCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                owner.openTool(0);
                return;
            default: {
                NativeChatActivity chatActivity = owner.activity;
                // The flag is toggled and the conversation list re-rendered at once, so each tap
                // alternates between all conversations and unread ones only.
                chatActivity.unreadOnly = !chatActivity.unreadOnly;
                chatActivity.renderConversationList();
                break;
            }
        }
    }
}
