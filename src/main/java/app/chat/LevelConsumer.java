/*
 * Applies a level chosen for one side of a trade panel: with isLong set it drives the stop-loss
 * flag and maxStopBps, otherwise the take-profit flag and maxProfitBps, then redraws while keeping
 * the scroll position.
 */
package app.chat;

import java.util.function.IntConsumer;

public final class LevelConsumer implements IntConsumer {
    public final TradePanel panel;
    public final boolean isLong;

    public LevelConsumer(TradePanel panel, boolean isLong) {
        this.panel = panel;
        this.isLong = isLong;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int value) {
        TradePanel panel = this.panel;
        boolean isLong = this.isLong;
        boolean enabled = false;
        // A positive value turns the option on and stores it; zero or negative turns it off and
        // leaves the previous maximum in place.
        if (isLong) {
            if (value > 0) {
                enabled = true;
            }
            panel.showStopLoss = enabled;
            if (enabled) {
                panel.maxStopBps = value;
            }
        } else {
            if (value > 0) {
                enabled = true;
            }
            panel.showTakeProfit = enabled;
            if (enabled) {
                panel.maxProfitBps = value;
            }
        }
        panel.refreshKeepingScroll();
    }
}
