/*
 * Handles clicks for several chat-screen buttons with one listener class, choosing the behaviour
 * from the action code fixed at construction. Action 0 opens a tool in the owning callback. Action
 * 1 opens the candle chart screen for a market. Any other action applies a role filter to the
 * conversation list.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.cyvenor.qingchat.FinanceCandleActivity;
import cn.cyvenor.qingchat.NativeChatActivity;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int action;
    public final ChatCallback owner;

    public final int index;

    public ActionClickListener4(ChatCallback callback, int index, int action) {
        this.action = action;
        this.owner = callback;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The index means different things per action: a tool position, a position in the
        // QuoteUtils.markets table, or the filter value itself.
        switch (this.action) {
            case 0:
                this.owner.openTool(this.index);
                return;
            case 1:
                ChatCallback callback = this.owner;
                NativeChatActivity nativeChatActivity = callback.activity;
                Context context = nativeChatActivity;
                // The index must lie within the markets table (0 to 9), or the array lookup
                // throws; the market's roomId is passed as the "symbol" extra.
                nativeChatActivity.startActivity(new Intent(context, FinanceCandleActivity.class).putExtra("symbol", QuoteUtils.markets[this.index].roomId));
                return;
            default:
                ChatCallback target = this.owner;
                // The filter is stored before the list is rendered again, so the new render reads
                // the updated value.
                target.activity.roleFilter = this.index;
                target.activity.renderConversationList();
                return;
        }
    }
}
