/*
 * Click listener that, when tapped, has the TradePanel open a demo dialog for a sample strategy,
 * built from the strings it was given. The title is "示例策略 · " plus the symbol. The body has four
 * lines: author, entry range, target price and stop price.
 */
package app.chat;

import android.view.View;

import org.json.JSONObject;

/**
 * Opens a sample strategy card with the texts already shown on it.
 */
public final class StrategyExampleClickListener implements View.OnClickListener {
    public final TradePanel panel;
    public final String symbol;
    public final String analyst;
    public final String entryText;
    public final String targetText;
    public final String stopText;
    public final JSONObject plan;

    public StrategyExampleClickListener(TradePanel panel, String symbol, String analyst, String entryText,
                                        String targetText, String stopText, JSONObject plan) {
        this.panel = panel;
        this.symbol = symbol;
        this.analyst = analyst;
        this.entryText = entryText;
        this.targetText = targetText;
        this.stopText = stopText;
        this.plan = plan;
    }

    @Override
    public final void onClick(View view) {
        // The strings are joined as given, so for example symbol "BTC" gives the title "示例策略 ·
        // BTC", and a null field appears as the text "null".
        panel.showDemoDialog("示例策略 · " + symbol, "作者  " + analyst + "\n入场区间  " + entryText
                + "\n目标价  " + targetText + "\n止损价  " + stopText);
    }
}
