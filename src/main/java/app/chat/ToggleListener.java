package app.chat;

import android.widget.CompoundButton;

/**
 * Mode 0 sets only the show flags and does not refresh. Any other mode sets the default-on flags
 * and refreshes the trade fields. A true flag selects stop loss, false selects take profit.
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
