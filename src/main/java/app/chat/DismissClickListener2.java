package app.chat;

import androidx.activity.OnBackPressedCallback;

import cn.cyvenor.qingchat.NativeChatActivity;

/**
 * Back for the chat activity. Inside a conversation back leaves it as the header's back button
 * does; on the market or trade tab the panel goes back first while it has a page to leave; on any
 * other page back leaves the app as usual.
 */
public final class DismissClickListener2 extends OnBackPressedCallback {
    public final NativeChatActivity activity;
    public final int kind;

    public DismissClickListener2(NativeChatActivity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        if (activity.currentConversation != null) {
            new ChatActionRunnable(activity, 10).run();
            return;
        }
        if (activity.tabMode == 4) {
            MarketPanel market = activity.marketPanel;
            TradePanel trade = activity.tradePanel;
            if (market != null ? market.onBack() : trade != null && trade.handleBack()) {
                return;
            }
        }
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
