package app.chat;

import android.widget.CompoundButton;

/**
 * Sets the order's stop-loss or take-profit flag, which starts from the saved default (the
 * settings' switches store that). Mode 0 does not refresh; any other mode refreshes the trade
 * fields. A true flag selects stop loss, false selects take profit.
 */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final TradePanel target;
    public final boolean flag;

    public ToggleListener(TradePanel panel, boolean flag, int mode) {
        this.mode = mode;
        target = panel;
        this.flag = flag;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (mode) {
            case 0:
                if (flag) {
                    target.showStopLoss = checked;
                } else {
                    target.showTakeProfit = checked;
                }
                return;
            default:
                if (flag) {
                    target.showStopLoss = checked;
                } else {
                    target.showTakeProfit = checked;
                }

                target.refreshTradeFields();
                return;
        }
    }
}
