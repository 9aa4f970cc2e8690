/*
 * Applies a tab choice (mode 0) or a chip choice (any other mode) to a TradeGameView, writes the
 * chosen index into the view's fields, and then calls refreshView to redraw.
 */
package app.chat;

import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final TradeGameView target;
    public final int value;

    public SelectionClickListener(TradeGameView view, int value, int mode) {
        this.mode = mode;
        this.target = view;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int tab = value;
                TradeGameView target = this.target;
                target.selectedTab = tab;
                target.refreshView();
                return;
            default:
                TradeGameView targetLeft = this.target;
                int chipIndex = value;
                targetLeft.selectedChip = chipIndex;
                // Caps betCount so that betCount times the chip value stays at or below 999999999.
                // For example, a chip value of 100 gives a cap of 9999999, so a count of 20000000
                // drops to 9999999. Each chipValues entry must be nonzero, or the division throws.
                targetLeft.betCount = Math.min(targetLeft.betCount, 999999999 / targetLeft.chipValues[chipIndex]);
                targetLeft.refreshView();
                return;
        }
    }
}
