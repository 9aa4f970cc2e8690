/*
 * Shows the summary text it was built with in a dialog titled 行情分析, whose single 知道了 button only
 * closes it; kind is stored but onClick never reads it.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

/**
 * Opens the market analysis summary shown on the trade page's 行情分析 card.
 */
public final class AnalysisClickListener implements View.OnClickListener {
    public final TradePanel panel;
    public final String summary;
    public final int kind;

    public AnalysisClickListener(TradePanel panel, String summary, int kind) {
        this.panel = panel;
        this.summary = summary;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // A new dialog is built from panel.activity on each tap.
        new AlertDialog.Builder(panel.activity).setTitle("行情分析").setMessage(summary)
                .setPositiveButton("知道了", null).show();
    }
}
