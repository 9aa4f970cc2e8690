/*
 * Applies one candle history reply to its FinanceCandleActivity. It clears the pending flag, drops
 * replies for a period that is no longer selected, and updates the cache, the shown candles and
 * the status text. It then redraws the chart and schedules the next retry. The delay counts from
 * when the request started, so attempts stay about 20 seconds apart.
 */
package app.chat;

import android.os.SystemClock;

import cn.cyvenor.qingchat.FinanceCandleActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles the result of a candle history request for a FinanceCandleActivity.
 */
public final class CandleLoadCallback implements JsonCallback {

    public final FinanceCandleActivity activity;
    public final int requestId;
    public final String symbol;
    public final long startTime;

    public CandleLoadCallback(FinanceCandleActivity activity, int requestId, String symbol, long startTime) {
        this.activity = activity;
        this.requestId = requestId;
        this.symbol = symbol;
        this.startTime = startTime;
    }

    @Override
    public void onResult(JSONObject data, Exception error) {
        FinanceCandleActivity owner = activity;
        final HashMap<Integer, List<Candle>> localCache = owner.candleCache;
        owner.candleRequestPending = false;
        if (!owner.resumed) return;
        // requestId holds the period the request was made for. If the user switched period since
        // then, this reply is discarded and a load for the current period starts.
        if (requestId != owner.period) {
            owner.loadCandles();
            return;
        }
        // A 401 selects the login prompt, and any other outcome selects the retry hint. Either one
        // is blanked below once candles arrive.
        owner.statusMessage = error instanceof HttpStatusException
            && ((HttpStatusException) error).statusCode == 401
            ? "登录后查看K线" : "暂无历史行情，点右上角重试";
        List<Candle> candles = ChatUtils.getCandles(data, symbol, requestId);
        // This is read before the candles are replaced, so it reports whether the chart was empty
        // before this reply.
        boolean retainedLastGood = owner.candles.isEmpty();
        if (!candles.isEmpty()) {
            owner.statusMessage = "";
            localCache.put(owner.period, candles);
            owner.candles = candles;
        } else if (error instanceof HttpStatusException
            && ((HttpStatusException) error).statusCode == 401) {
            localCache.clear();
            owner.quoteCache.clear();
            owner.candles = Collections.emptyList();
        }
        owner.chartView.setData(owner.candles,
            owner.period == 0, owner.period < 6, retainedLastGood, owner.getStatusText());
        owner.updateFooter();
        // For example, a request started 3000 ms ago waits 17000 ms more, and one that took 25000
        // ms is held to the 500 ms floor.
        owner.handler.postDelayed(owner.candleRetry, Math.max(500L,
            20_000L - (SystemClock.elapsedRealtime() - startTime)));
    }
}
