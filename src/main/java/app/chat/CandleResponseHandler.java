package app.chat;

import java.util.List;

import org.json.JSONObject;

/**
 * Candle reply for the trade page chart. A reply from before the last reset is dropped; otherwise
 * the parsed candles replace the shown ones (a failed load keeps them and shows why), the market
 * views are refreshed and the next scheduled refresh is queued.
 */
public final class CandleResponseHandler implements JsonCallback {
    public final TradePanel panel;
    public final int requestSeq;
    public final String symbol;
    public final int period;

    public CandleResponseHandler(TradePanel panel, int requestSeq, String symbol, int period) {
        this.panel = panel;
        this.requestSeq = requestSeq;
        this.symbol = symbol;
        this.period = period;
    }

    @Override
    public final void onResult(JSONObject data, Exception error) {
        TradePanel panel = this.panel;
        // Cleared first, so a dropped reply does not block later loads.
        panel.dirty2 = false;
        if (requestSeq != panel.pageIndex || period != panel.defaultLeverage) return;
        List candles = ChatUtils.getCandles(data, symbol, period);
        boolean firstLoad = panel.items.isEmpty();
        if (!candles.isEmpty()) {
            panel.items = candles;
            panel.errorText = "";
        } else {
            panel.errorText = error instanceof HttpStatusException && ((HttpStatusException) error).statusCode == 401
                    ? "登录后查看K线" : "暂无K线数据，点此重试";
        }
        panel.refreshMarket(true, firstLoad);
        panel.handler.removeCallbacks(panel.refreshTask);
        panel.handler.postDelayed(panel.refreshTask, panel.pollInterval);
    }
}
