/*
 * Fills the four market rows of the home quote panel from a quotes response and schedules the next
 * poll. The response is ignored when the panel has no session or a newer request has replaced this
 * one, and in those cases no next poll is scheduled. Each row looks up its market by room id and
 * shows either a price or the no-quote text. It colors the price and the change badge by the sign
 * of changePercent and sets a spoken description. The next pollRunnable run is posted with
 * QuoteUtils.remainingDelay of the captured interval and 1000 ms.
 */
package app.chat;

import android.widget.TextView;

import org.json.JSONObject;

public final class QuoteCallback implements JsonCallback {
    public final ChatHomeView quotePanel;
    public final long expectedToken;
    public final long intervalMs;

    public QuoteCallback(ChatHomeView panel, long token, long interval) {
        quotePanel = panel;
        expectedToken = token;
        intervalMs = interval;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        ChatHomeView panel = quotePanel;
        if (panel.session == null) return;
        if (expectedToken != panel.requestSeq) return;
        panel.loading = false;

        TextView[] priceViews = quotePanel.priceViews;
        TextView[] changeViews = quotePanel.changeViews;
        
        for (int i = 0; i < 4; i++) {
            RoomInfo market = QuoteUtils.markets[i];
            String symbolId = market.roomId;
            
            JSONObject item = QuoteUtils.findItemById(symbolId, response);
            boolean valid = QuoteUtils.isAvailable(item);
            
            String priceText = valid ? QuoteUtils.formatNumber("price", item) : "暂无报价";
            String changeTextVal = QuoteUtils.formatValue("changePercent", "%+.2f%%", item);
            // Unavailable rows keep this default color. Otherwise a negative change picks one
            // color, and zero or above picks the other.
            int color = -10129044;
            
            if (valid) {
                double p = item.optDouble("changePercent");
                color = (p < 0) ? -1556935 : -16743357;
            }
            
            priceViews[i].setText(priceText);
            priceViews[i].setTextColor(color);
            changeViews[i].setText(changeTextVal);
            changeViews[i].setBackground(ChatUtils.createRoundedBackground(quotePanel.getContext(), color, 14));
            
            String desc = "";
            if (valid) {
                desc = QuoteUtils.kindLabel(item) + " " + QuoteUtils.statusLabel(item) + "\n" + QuoteUtils.sourceTimeText(item);
            }
            quotePanel.rowViews[i].setContentDescription(market.title + "，" + priceText + "，" + changeTextVal + "，" + desc);
        }
        
        quotePanel.postDelayed(quotePanel.pollRunnable, QuoteUtils.remainingDelay(intervalMs, 1000L));
    }
}
