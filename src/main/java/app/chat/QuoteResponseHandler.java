/*
 * Handles the reply to a TradePanel quote request. It merges the returned per-instrument quotes
 * into the panel's actionMap, then refreshes the header, game views, status texts, trade fields
 * and every cached P&L row, and finally reschedules statusTask. The requestId and requestTime
 * captured when the request was made decide whether the reply is still wanted and when the next
 * poll runs.
 */
package app.chat;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class QuoteResponseHandler implements JsonCallback {
    public final TradePanel owner;
    public final int requestId;
    public final long requestTime;

    public QuoteResponseHandler(TradePanel tradePanel, int i, long j) {
        this.owner = tradePanel;
        this.requestId = i;
        this.requestTime = j;
    }

    @Override
    public final void onResult(JSONObject jSONObject, Exception exc) {
        TradePanel tradePanel = this.owner;
        GameRecordsView orderStore = tradePanel.orderStore;
        HashMap hashMap = tradePanel.actionMap;
        // A reply whose requestId no longer equals pageIndex is dropped entirely, with no refresh
        // and no reschedule, so only the current request keeps the polling chain going.
        if (this.requestId != tradePanel.pageIndex) {
            return;
        }
        // The loading flag is cleared even on failure. On an exception or a null body the old
        // quotes stay, and the views below refresh from them.
        tradePanel.tickersLoading = false;
        if (exc == null && jSONObject != null) {
            for (MarketSnapshot marketSnapshot : TradePanel.instruments) {
                String name = marketSnapshot.name;
                // Only instruments listed in TradePanel.instruments are looked up; any other items
                // in the reply are ignored.
                JSONObject findItemById = QuoteUtils.findItemById(name, jSONObject);
                if (findItemById != null) {
                    JSONObject previous = (JSONObject) hashMap.get(name);
                    // Keep whichever snapshot has the newer source time.
                    if (previous == null || findItemById.optLong("sourceAt") >= previous.optLong("sourceAt")) {
                        // On an equal sourceAt the new item replaces the old one. A missing
                        // sourceAt reads as 0, so such an item never displaces one with a positive
                        // time.
                        hashMap.put(name, findItemById);
                    }
                }
            }
        }
        tradePanel.refreshQuoteHeader();
        if (tradePanel.gameMode) {
            tradePanel.refreshPrice();
            if (tradePanel.marketType == 1 && orderStore.isAttachedToWindow()) {
                // Tab 1 is reselected only for market type 1 and only while the records view is
                // attached to a window.
                orderStore.setTab(1);
            }
            if (tradePanel.detailPanel == null) {
                tradePanel.refreshOrders(null, false);
            }
        }
        TextView textView = tradePanel.statusView;
        if (textView != null) {
            textView.setText(tradePanel.formatCurrentPrice());
        }
        TextView textView2 = tradePanel.detailView;
        if (textView2 != null) {
            textView2.setText(tradePanel.buildStatusText());
        }
        tradePanel.refreshTradeFields();
        ArrayList list = tradePanel.cachedViews;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            tradePanel.refreshPnlRow((LabelRow) list.get(i));
        }
        // The next tick is posted after the delay QuoteUtils.remainingDelay derives from
        // requestTime and a 1000 ms period. This happens on the success path and the error path
        // alike.
        tradePanel.handler.postDelayed(tradePanel.statusTask, QuoteUtils.remainingDelay(this.requestTime, 1000L));
    }
}
