/*
 * Handles the reply to a quote request for a candle chart screen. It clears the screen's pending
 * flag and drops the reply if the screen is not resumed. Otherwise it stores the matching quote
 * (null on error), refreshes the quote views and schedules the next request.
 */
package app.chat;

import android.os.Handler;

import cn.cyvenor.qingchat.FinanceCandleActivity;

import org.json.JSONObject;

public final class CandleRefreshCallback implements JsonCallback {
    public final FinanceCandleActivity activity;
    public final long requestTime;
    public final boolean realtime;

    public CandleRefreshCallback(FinanceCandleActivity activity, long requestTime, boolean realtime) {
        this.activity = activity; this.requestTime = requestTime; this.realtime = realtime;
    }
    @Override public final void onResult(JSONObject data, Exception error) {
        // Cleared before the resumed check, so a reply that arrives while paused still lets a
        // later request start.
        activity.quoteRequestPending = false;
        if (!activity.resumed) {
            return;
        }
        if (error == null) {
            activity.quote = QuoteUtils.findItemById(activity.market.roomId, data);
        } else {
            activity.quote = null;
        }
        activity.updateQuoteViews();
        // The base period is 1000 ms in realtime mode and 10000 ms otherwise;
        // QuoteUtils.remainingDelay receives it together with the request time.
        activity.handler.postDelayed(activity.quoteRetry, QuoteUtils.remainingDelay(requestTime, realtime ? 1000L : 10000L));
    }
}
