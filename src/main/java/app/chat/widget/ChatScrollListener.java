package app.chat.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * Scroll listener; kind 3 watches an open conversation's message list: once the user has scrolled
 * back down to the latest message, the "back to latest" button hides and the read mark is sent.
 */
public final class ChatScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object target;

    public ChatScrollListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        NativeChatActivity activity = (NativeChatActivity) target;
        if (dy > 0 && activity.isAtBottom()) {
            if (activity.scrollToLatestButton != null) {
                activity.scrollToLatestButton.setVisibility(View.GONE);
            }
            activity.markRead();
        }
    }
}
