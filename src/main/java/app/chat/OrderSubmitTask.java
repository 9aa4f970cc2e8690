/*
 * Runnable that builds and posts a TradePanel order. All order parameters form a cache key, and
 * that key maps to one generated reference, so identical resubmissions carry the same reference.
 * The body and path depend on entrust, and stop and profit levels are optional.
 */
package app.chat;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderSubmitTask implements Runnable {

    public final TradePanel session;

    public final String kind;

    public final String symbol;

    public final String direction;

    public final long balance;

    public final int leverage;

    public final String target;

    public final int stopBps;

    public final int profitBps;

    public final boolean entrust;

    public OrderSubmitTask(TradePanel session, String kind,
                           String symbol, String direction, long balance,
                           int leverage, String target, int stopBps, int profitBps, boolean entrust) {
        this.session = session;
        this.kind = kind;
        this.symbol = symbol;
        this.direction = direction;
        this.balance = balance;
        this.leverage = leverage;
        this.target = target;
        this.stopBps = stopBps;
        this.profitBps = profitBps;
        this.entrust = entrust;
    }

    @Override
    public final void run() {
        // For example, kind "k", symbol "S", direction "long", balance 500, leverage 10, target
        // "t" and 0/0 give "k:S:long:500:10:t:0:0". A null target appears as "null".
        String reference = kind + ":" + symbol + ":" + direction + ":" + balance + ":" + leverage + ":" + target + ":" + stopBps + ":" + profitBps;
        TradePanel session = this.session;
        // The reference is generated only for a new key. postOrder receives the key, not this
        // value.
        String referenceValue = (String) session.cache.computeIfAbsent(reference, new IdGenerator(8));
        boolean entrust = this.entrust;
        JSONObject it;
        // kind and target are sent only for entrust orders. Direct positions omit them.
        if (entrust) {
            it = ApiClient.jsonOf("reference", referenceValue, "symbol", symbol, "direction", direction, "full", Boolean.TRUE,
                    "expectedBalance", balance, "leverage", leverage, "kind", kind, "target", target);
        } else {
            it = ApiClient.jsonOf("reference", referenceValue, "symbol", symbol, "direction", direction, "full", Boolean.TRUE,
                    "expectedBalance", balance, "leverage", leverage);
        }
        try {
            // Zero or negative basis points leave the field out of the body entirely.
            if (stopBps > 0) {
                it.put("stopBps", stopBps);
            }
            if (profitBps > 0) {
                it.put("profitBps", profitBps);
            }
        } catch (JSONException e) {
            // A failed put aborts the submit with an unchecked exception instead of posting a
            // partial body.
            throw new IllegalStateException(e);
        }
        // Yields "/chat/trading/entrust" or "/chat/trading/positions".
        String path = "/chat/trading/".concat(entrust ? "entrust" : "positions");
        session.postOrder(path, reference, it);
    }
}
