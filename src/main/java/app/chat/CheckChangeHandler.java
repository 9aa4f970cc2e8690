/*
 * Single checked-change listener whose behavior is fixed by kind at construction. target and arg
 * are cast to the types each branch expects, so a mismatched pairing fails with ClassCastException
 * only when the switch is toggled.
 */
package app.chat;

import android.widget.CompoundButton;

import java.util.function.Consumer;

/**
 * kind 0 forwards to a GroupInfoPage handler. Any other kind saves a TradePanel
 * preference whose key is arg.
 */
public final class CheckChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;
    public final Object arg;

    public CheckChangeHandler(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                GroupInfoPage controller = (GroupInfoPage) target;
                Consumer<Boolean> handler = (Consumer<Boolean>) arg;
                // Toggles are ignored while the page is not alive or is busy. Nothing here reverts
                // the button, so it still shows the new state.
                if (controller.isAlive() && !controller.busy) {
                    handler.accept(isChecked);
                }
                break;
            default:
                TradePanel panel = (TradePanel) target;
                String kind = (String) arg;
                // apply() writes the preference in the background, while the panel fields below
                // are updated at once.
                panel.prefs.edit().putBoolean(kind, isChecked).apply();
                if ("profit_default".equals(kind)) {
                    panel.showTakeProfit = isChecked;
                }
                if ("stop_default".equals(kind)) {
                    panel.showStopLoss = isChecked;
                }
                if ("confirm_order".equals(kind)) {
                    panel.autoRefreshEnabled = false;
                }
                // Only switching voice alerts off has an effect here: it stops speech. Switching
                // them on starts nothing.
                if ("alert_voice".equals(kind) && !isChecked) {
                    panel.stopSpeech();
                }
                break;
        }
    }
}
