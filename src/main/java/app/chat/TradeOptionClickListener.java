/*
 * Click handler that routes TradePanel controls by kind; it changes the panel's fields first and
 * then redraws through keepScrollPosition, rebuild, setMode or a fresh quote or candle request.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

/**
 * kind picks the action: 0 symbol picker, 1 header toggle, 2 toggle with full rebuild, 3 mode
 * switch, other values reload the candles.
 */
public final class TradeOptionClickListener implements View.OnClickListener {
    public final int kind;
    public final TradePanel owner;

    public TradeOptionClickListener(TradePanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                TradePanel owner = this.owner;
                // The picker marks the current instrumentIndex as checked and hands the choice to
                // OptionClickListener kind 2.
                new AlertDialog.Builder(owner.activity).setTitle("选择品种")
                        .setSingleChoiceItems(new String[]{"比特币", "黄金", "恒指"}, owner.instrumentIndex,
                                new OptionClickListener(owner, 2)).show();
                return;
            }
            case 1: {
                TradePanel owner = this.owner;
                // XOR with true flips the flag; this variant keeps the existing views and only
                // calls keepScrollPosition, unlike kind 2.
                owner.amountsHidden ^= true;
                owner.keepScrollPosition();
                return;
            }
            case 2: {
                TradePanel owner = this.owner;
                owner.amountsHidden ^= true;
                // Keep the scroll position across the rebuild
                int scrollY = owner.scrollView.getScrollY();
                owner.rebuild();
                // Posting defers the restore until after this click finishes, rather than
                // scrolling right away after rebuild; SettingsUpdateRunnable kind 12 receives the
                // saved offset.
                owner.scrollView.post(new SettingsUpdateRunnable(owner, scrollY, 12));
                return;
            }
            case 3: {
                TradePanel owner = this.owner;
                // alternate holds the old mode; switching to the game selects its product
                // (refreshCount), switching back selects the contract product (retryCount).
                boolean alternate = owner.gameMode;
                owner.gameMode = !alternate;
                int symbol;
                if (!alternate) {
                    symbol = owner.refreshCount;
                } else {
                    symbol = owner.retryCount;
                }
                // Example: leaving contract mode with refreshCount 1 while instrumentIndex is 0
                // calls setMode(1, defaultLeverage); if the index already matches, only rebuild
                // runs. Quotes are refreshed either way.
                if (owner.instrumentIndex != symbol) {
                    owner.setMode(symbol, owner.defaultLeverage);
                } else {
                    owner.rebuild();
                }
                owner.refreshQuotes(null);
                return;
            }
            case 4:
                // Kind 4 and any other value both request the candles again.
                this.owner.requestCandles(null);
                return;
            default:
                this.owner.requestCandles(null);
                return;
        }
    }
}
