/*
 * Requests trade tickers on every refresh call. It requests market quotes at most once per 10
 * seconds of elapsed realtime and only while no quote request is loading; that response goes to
 * ResponseHandler code 8.
 */
package app.chat;

import android.os.SystemClock;

import org.json.JSONObject;

public final class TickerRefresher {
    public JSONObject lastQuotes;
    public long nextRefreshTime;
    public boolean loading;

    public final void refresh(ApiClient api, JsonCallback callback) {
        long now = SystemClock.elapsedRealtime();
        if (!loading && now >= nextRefreshTime) {
            loading = true;
            nextRefreshTime = now + 10_000L;
            api.get("/market/quotes?display=app", new ResponseHandler(8, this));
        }
        api.get("/market/trade-tickers", new ResultDispatcher(this, callback, 9));
    }
}
