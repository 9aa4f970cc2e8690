package app.chat;

import android.content.DialogInterface;

/**
 * Single-choice lists of the trade panel: kind 0 the K-line period, 1 the history instrument
 * filter, 2 the quoted instrument, 3 the default product in the order settings.
 */
public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final TradePanel panel;
    public final int kind;

    public OptionClickListener(TradePanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TradePanel panel = this.panel;
        dialog.dismiss();
        switch (kind) {
            case 0:
                panel.setMode(panel.instrumentIndex, which);
                break;
            case 1:
                panel.historySymbolFilter = which;
                panel.refreshKeepingScroll();
                break;
            case 2:
                panel.setMode(which, panel.defaultLeverage);
                break;
            default:
                panel.prefs.edit().putInt("product", which).apply();
                panel.refreshKeepingScroll();
                break;
        }
    }
}
