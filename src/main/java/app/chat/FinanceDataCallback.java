/*
 * Handles one quotes-refresh response for FinanceMarketActivity, then schedules the next poll. The
 * activity's quotes, row map and timer are shared state that this callback updates in place.
 */
package app.chat;

import cn.cyvenor.qingchat.FinanceMarketActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class FinanceDataCallback implements JsonCallback {
    public final FinanceMarketActivity activity;
    public final long requestTime;

    public FinanceDataCallback(FinanceMarketActivity activity, long requestTime) {
        this.activity = activity;
        this.requestTime = requestTime;
    }

    @Override
    public final void onResult(JSONObject result, Exception error) {
        FinanceMarketActivity market = this.activity;
        LinkedHashMap rowViews = market.rowViews;
        // The in-flight flag is cleared before the resumed check. A response that arrives while
        // paused still clears it, but touches no UI and posts no further refresh.
        market.refreshing = false;
        if (!market.resumed) {
            return;
        }
        // On error the stored quotes become null instead of keeping the previous data.
        JSONObject data = error == null ? result : null;
        market.quotes = data;
        // If the visible list equals the existing row keys in order, the rows are refreshed in
        // place. Otherwise the whole list is rebuilt.
        if (market.buildVisibleList().equals(new ArrayList<>(rowViews.keySet()))) {
            market.updateTimeView.setText("更新" + " " + QuoteUtils.latestSourceTime(market.quotes));
            rowViews.forEach(new ActivityConsumer(market, 0));
        } else {
            market.rebuildList();
        }
        // The next refresh is posted with a delay computed from this request's start time and a
        // 1000 ms base.
        market.handler.postDelayed(market.refreshTask, QuoteUtils.remainingDelay(this.requestTime, 1000L));
    }
}
