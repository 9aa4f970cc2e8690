package app.chat;

import java.util.List;

/**
 * Batch buttons of the trade lists: kind 0 asks to close all listed positions, kind 1 to cancel all
 * listed entrust orders.
 */
public final class ListUpdateTask implements Runnable {
    public final TradePanel panel;
    public final List list;
    public final int kind;

    public ListUpdateTask(TradePanel panel, List list, int kind) {
        this.panel = panel;
        this.list = list;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            panel.confirmClosePositions(list, true);
        } else {
            panel.confirmCancelOrders(list);
        }
    }
}
