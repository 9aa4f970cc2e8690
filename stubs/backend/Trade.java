// Stand-in for the app's backend server: the simulated trading account (a plain stand-in that
// lets the code run). Per user in memory: balance and ledger, full-balance contract positions
// with leverage, fees and P&L settled at the market stand-in's prices, limit/trigger orders that
// fill when the price gets there, stop-loss/take-profit, withdrawals. Money is integer cents.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;
import backend.Backend.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public final class Trade {
    static final List<Long> LEVERAGE = List.of(20L, 40L, 80L);
    static final long MINIMUM = 10_000, START = 10_000_000, FEE_BPS = 5;

    /** One user's trading account; lists are newest first and hold the JSON the app reads. */
    public static final class Wallet {
        public final String userId;
        public long available = START, held, gameHeld, margin, entrustHeld, principal = START, volume;
        final List<Map<String, Object>> records = new ArrayList<>(), positions = new ArrayList<>(), orders = new ArrayList<>();
        final List<Map<String, Object>> withdrawals = new ArrayList<>();
        /** Reply per client reference, so a resent request does not act twice. */
        final Map<String, Object> replies = new HashMap<>();
        /** Beijing day to that day's net result (closed positions and settled game orders). */
        final Map<String, Long> days = new TreeMap<>();

        Wallet(String userId) {
            this.userId = userId;
        }
    }

    private final Backend b;
    private final Map<String, Wallet> accounts = new HashMap<>();

    Trade(Backend b) {
        this.b = b;
        b.route("GET", "/chat/trading/config", r -> {
            r.me();
            return Json.obj("leverage", LEVERAGE, "minimumCents", MINIMUM, "feeBps", FEE_BPS, "symbols", Market.TRADE);
        });
        b.route("GET", "/chat/trading/account", r -> accountJson(wallet(r.me())));
        b.route("GET", "/chat/trading/positions", r -> positionsJson(wallet(r.me())));
        b.route("GET", "/chat/trading/entrust", r -> Json.obj("orders", wallet(r.me()).orders));
        b.route("GET", "/chat/trading/candles", r -> {
            r.me();
            return b.market.candles(Market.tradeSymbol(r.query.getOrDefault("symbol", "")), r.query.get("interval"));
        });
        b.route("POST", "/chat/trading/estimate", this::estimate);
        b.route("POST", "/chat/trading/positions", r -> order(r, false));
        b.route("POST", "/chat/trading/entrust", r -> order(r, true));
        b.route("POST", "/chat/trading/positions/([^/]+)/(close|reverse)", this::closeOrReverse);
        b.route("POST", "/chat/trading/positions/([^/]+)/protection", this::protection);
        b.route("POST", "/chat/trading/entrust/([^/]+)/cancel", this::cancelOrder);
        b.route("POST", "/chat/trading/withdrawals", this::withdraw);
    }

    // ---- for tests ----

    /** The user's account (made on first use), after settling what the current prices trigger. */
    public Wallet wallet(String userId) {
        synchronized (b) {
            User u = b.users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            return wallet(u);
        }
    }

    /** Registers a top-up (ledger kind "credit"), as the manual recharge would. */
    public void credit(String userId, long cents) {
        synchronized (b) {
            Wallet a = wallet(userId);
            a.available += cents;
            a.principal += cents;
            record(a, "credit", cents);
        }
    }

    // ---- shared with Game ----

    Wallet wallet(User u) {
        Wallet a = accounts.computeIfAbsent(u.id, id -> {
            Wallet n = new Wallet(id);
            record(n, "credit", START);
            return n;
        });
        settle(a);
        b.game.settle(a);
        return a;
    }

    static void record(Wallet a, String kind, long amount, Object... extra) {
        Map<String, Object> e = Json.obj("kind", kind, "amount", amount, "available", a.available, "created_at", Market.now());
        e.putAll(Json.obj(extra));
        a.records.add(0, e);
        if (a.records.size() > 200) a.records.remove(200);
    }

    static String today() {
        return LocalDate.now(Market.ZONE).toString();
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number n ? n.longValue() : 0;
    }

    static double dec(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /** A body number given as JSON number or numeric text; null when absent or null. */
    static Double number(Req r, String key, String error) {
        Object v = r.body.get(key);
        if (v == null) return null;
        try {
            double d = v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString().trim());
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new ApiError(400, error);
    }

    /** Runs the action once per reference; a resent reference gets the first reply again. */
    static Object once(Wallet a, Req r, Supplier<Object> action) {
        String ref = r.str("reference").isEmpty() ? r.str("id") : r.str("reference");
        if (ref.isEmpty()) throw new ApiError(400, "缺少请求编号 reference");
        if (a.replies.containsKey(ref)) return a.replies.get(ref);
        Object reply = action.get();
        a.replies.put(ref, reply);
        return reply;
    }

    // ---- contracts ----

    private static String id() {
        return "t_" + Backend.random("0123456789abcdef", 12);
    }

    private static double quantity(long notional, double price) {
        return BigDecimal.valueOf(notional).movePointLeft(2).divide(BigDecimal.valueOf(price), 4, RoundingMode.DOWN).doubleValue();
    }

    private static long fee(long notional) {
        return (notional * FEE_BPS + 9_999) / 10_000;
    }

    /** The full-balance order the request asks for, priced at the target or the current fill price. */
    private Map<String, Object> terms(Req r, Wallet a) {
        String symbol = Market.tradeSymbol(r.str("symbol")), direction = r.str("direction");
        if (!direction.equals("long") && !direction.equals("short")) throw new ApiError(400, "交易方向须为 long 或 short");
        Double lev = number(r, "leverage", "杠杆倍数无效");
        if (lev == null || !LEVERAGE.contains(lev.longValue())) throw new ApiError(400, "杠杆倍数须为 " + LEVERAGE + " 之一");
        Double target = number(r, "target", "请输入大于 0 的价格");
        if (target != null && target <= 0) throw new ApiError(400, "请输入大于 0 的价格");
        double price = target != null ? target : b.market.fill(symbol, direction.equals("long"));
        long leverage = lev.longValue(), margin = a.available * 10_000 / (10_000 + leverage * FEE_BPS);
        while (margin > 0 && margin + fee(margin * leverage) > a.available) margin--;
        if (a.available < MINIMUM || margin <= 0) throw new ApiError(409, "可用余额不足，最低需 ¥" + BigDecimal.valueOf(MINIMUM, 2));
        long notional = margin * leverage, fee = fee(notional);
        return Json.obj("symbol", symbol, "direction", direction, "leverage", leverage, "price", price, "available", a.available,
                "notional", notional, "quantity", quantity(notional, price), "margin", margin, "fee", fee,
                "feeBasis", "名义仓位 × 0.05%", "total", margin + fee, "simulated", true);
    }

    private Object estimate(Req r) {
        return terms(r, wallet(r.me()));
    }

    private static Integer bps(Req r, String key) {
        Double v = number(r, key, "止盈止损比例无效");
        if (v == null) return null;
        if (v < 1 || v > 5000 || v != Math.floor(v)) throw new ApiError(400, "止盈止损比例须在 0.01%–50.00% 之间");
        return v.intValue();
    }

    /** Opens a position at the current price, or places a limit/trigger order holding its margin. */
    private Object order(Req r, boolean entrust) {
        Wallet a = wallet(r.me());
        return once(a, r, () -> {
            if (!r.bool("full")) throw new ApiError(400, "仅支持满仓下单");
            Double expected = number(r, "expectedBalance", "可用余额无效");
            if (expected != null && expected.longValue() != a.available) throw new ApiError(409, "可用余额已变化，请重新确认");
            String kind = r.str("kind");
            if (entrust && !kind.equals("limit") && !kind.equals("trigger")) throw new ApiError(400, "委托类型须为 limit 或 trigger");
            if (entrust && r.body.get("target") == null) throw new ApiError(400, "请输入大于 0 的委托价格");
            Map<String, Object> t = terms(r, a);
            t.remove("available");
            t.remove("feeBasis");
            t.remove("simulated");
            t.put("stopBps", bps(r, "stopBps"));
            t.put("profitBps", bps(r, "profitBps"));
            long total = num(t, "total");
            a.available -= total;
            if (!entrust) return Json.obj("status", "placed", "position", open(a, t, total, "position_open"));
            a.entrustHeld += total;
            Map<String, Object> o = Json.obj("id", id(), "status", "pending", "kind", kind, "target", t.remove("price"), "createdAt", Market.now());
            o.putAll(t);
            a.orders.add(0, o);
            record(a, "entrust_hold", -total, "order", o.get("id"));
            return Json.obj("status", "pending", "order", o);
        });
    }

    /** Turns priced terms (total already taken from available or the order hold) into an open position. */
    private Map<String, Object> open(Wallet a, Map<String, Object> t, long total, String kind) {
        double price = dec(t, "price");
        Map<String, Object> p = Json.obj("id", id(), "symbol", t.get("symbol"), "direction", t.get("direction"),
                "leverage", t.get("leverage"), "quantity", t.get("quantity"), "openPrice", price, "closePrice", null,
                "margin", t.get("margin"), "notional", t.get("notional"), "openFee", t.get("fee"), "closeFee", 0L, "pnl", 0L,
                "openedAt", Market.now(), "closedAt", null, "closeReason", null);
        a.margin += num(t, "margin");
        a.volume += num(t, "notional");
        a.positions.add(0, p);
        protect(p, (Integer) t.get("stopBps"), (Integer) t.get("profitBps"), true, true);
        record(a, kind, -total, "position", p.get("id"));
        a.days.merge(today(), -num(t, "fee"), Long::sum);
        return p;
    }

    /** Sets the stop/take-profit distances (basis points of the open price) and their prices. */
    private void protect(Map<String, Object> p, Integer stop, Integer profit, boolean setStop, boolean setProfit) {
        double open = dec(p, "openPrice"), dir = "long".equals(p.get("direction")) ? 1 : -1;
        int digits = Market.sym((String) p.get("symbol")).digits();
        if (setStop) {
            p.put("stopBps", stop);
            p.put("stopPrice", stop == null ? null : Market.round(open * (1 - dir * stop / 10_000.0), digits));
        }
        if (setProfit) {
            p.put("profitBps", profit);
            p.put("profitPrice", profit == null ? null : Market.round(open * (1 + dir * profit / 10_000.0), digits));
        }
    }

    /** Closes the fraction of the position at the current price; returns the closed part. */
    private Map<String, Object> close(Wallet a, Map<String, Object> p, double fraction, String reason) {
        Map<String, Object> part = p;
        if (fraction < 1) {
            part = new LinkedHashMap<>(p);
            part.put("id", id());
            for (String key : List.of("margin", "notional", "openFee")) {
                long share = Math.round(num(p, key) * fraction);
                part.put(key, share);
                p.put(key, num(p, key) - share);
            }
            double q = Market.round(dec(p, "quantity") * fraction, 4);
            part.put("quantity", q);
            p.put("quantity", Market.round(dec(p, "quantity") - q, 4));
            a.positions.add(a.positions.indexOf(p) + 1, part);
        }
        boolean isLong = "long".equals(part.get("direction"));
        double open = dec(part, "openPrice"), price = b.market.fill((String) part.get("symbol"), !isLong);
        long margin = num(part, "margin"), notional = num(part, "notional");
        long gross = Math.round(notional * (price - open) / open * (isLong ? 1 : -1)), fee = fee(Math.round(notional * price / open));
        long back = Math.max(0, margin + gross - fee);
        part.putAll(Json.obj("closePrice", price, "closeFee", fee, "pnl", back - margin, "closedAt", Market.now(), "closeReason", reason));
        a.margin -= margin;
        a.available += back;
        record(a, "position_close", back, "position", part.get("id"));
        a.days.merge(today(), back - margin, Long::sum);
        return part;
    }

    private Map<String, Object> find(List<Map<String, Object>> list, String id, String missing) {
        for (Map<String, Object> m : list) if (id.equals(m.get("id"))) return m;
        throw new ApiError(404, missing);
    }

    private Map<String, Object> openPosition(Wallet a, String id) {
        Map<String, Object> p = find(a.positions, id, "持仓不存在");
        if (p.get("closedAt") != null) throw new ApiError(409, "该持仓已平仓");
        return p;
    }

    private Object closeOrReverse(Req r) {
        Wallet a = wallet(r.me());
        return once(a, r, () -> {
            Map<String, Object> p = openPosition(a, r.param(0));
            Double expected = number(r, "expectedQuantity", "持仓数量无效");
            if (expected != null && Math.abs(expected - dec(p, "quantity")) > 1e-9) throw new ApiError(409, "持仓已变化，请刷新后重试");
            Double percent = number(r, "percent", "平仓比例无效");
            if (r.param(1).equals("close")) {
                if (percent != null && (percent < 1 || percent > 100)) throw new ApiError(400, "平仓比例须在 1%–100% 之间");
                boolean partial = percent != null && percent < 100;
                Map<String, Object> part = close(a, p, partial ? percent / 100 : 1, partial ? "partial" : "manual");
                return Json.obj("status", partial ? "partial" : "closed", "position", part);
            }
            Map<String, Object> closed = close(a, p, 1, "reverse");
            if (a.available < MINIMUM) return Json.obj("status", "closed", "position", closed);
            r.body.putAll(Json.obj("symbol", p.get("symbol"), "direction", "long".equals(p.get("direction")) ? "short" : "long",
                    "leverage", p.get("leverage"), "target", null));
            Map<String, Object> t = terms(r, a);
            a.available -= num(t, "total");
            t.put("stopBps", p.get("stopBps"));
            t.put("profitBps", p.get("profitBps"));
            return Json.obj("status", "reversed", "closed", closed, "position", open(a, t, num(t, "total"), "position_open"));
        });
    }

    private Object protection(Req r) {
        Wallet a = wallet(r.me());
        Map<String, Object> p = openPosition(a, r.param(0));
        if (!r.body.containsKey("stopBps") && !r.body.containsKey("profitBps")) throw new ApiError(400, "请设置止损或止盈");
        protect(p, bps(r, "stopBps"), bps(r, "profitBps"), r.body.containsKey("stopBps"), r.body.containsKey("profitBps"));
        return Json.obj("status", "protected", "position", p);
    }

    private Object cancelOrder(Req r) {
        Wallet a = wallet(r.me());
        Map<String, Object> o = find(a.orders, r.param(0), "委托不存在");
        if (!"pending".equals(o.get("status"))) throw new ApiError(409, "委托已成交或已撤销");
        long total = num(o, "total");
        o.put("status", "cancelled");
        o.put("cancelledAt", Market.now());
        a.entrustHeld -= total;
        a.available += total;
        record(a, "entrust_cancel", total, "order", o.get("id"));
        return Json.obj("status", "cancelled", "order", o);
    }

    /** Fills orders the price has reached; closes positions at stop, take-profit or zero margin. */
    private void settle(Wallet a) {
        for (Map<String, Object> o : a.orders) {
            if (!"pending".equals(o.get("status"))) continue;
            boolean isLong = "long".equals(o.get("direction")), limit = "limit".equals(o.get("kind"));
            double price = b.market.fill((String) o.get("symbol"), isLong), target = dec(o, "target");
            if (isLong == limit ? price > target : price < target) continue;
            o.put("status", "filled");
            o.put("filledAt", Market.now());
            a.entrustHeld -= num(o, "total");
            Map<String, Object> t = new LinkedHashMap<>(o);
            t.put("price", target);
            open(a, t, num(o, "total"), "entrust_fill");
        }
        for (Map<String, Object> p : new ArrayList<>(a.positions)) {
            if (p.get("closedAt") != null) continue;
            boolean isLong = "long".equals(p.get("direction"));
            double price = b.market.fill((String) p.get("symbol"), !isLong), open = dec(p, "openPrice"), dir = isLong ? 1 : -1;
            Object stop = p.get("stopPrice"), profit = p.get("profitPrice");
            if (stop != null && (price - dec(p, "stopPrice")) * dir <= 0) close(a, p, 1, "stop");
            else if (profit != null && (price - dec(p, "profitPrice")) * dir >= 0) close(a, p, 1, "profit");
            else if (num(p, "margin") + num(p, "notional") * (price - open) / open * dir <= 0) close(a, p, 1, "liquidation");
        }
    }

    private Object positionsJson(Wallet a) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : a.positions) {
            if (p.get("closedAt") != null) {
                if (out.size() < 200) out.add(p);
                continue;
            }
            boolean isLong = "long".equals(p.get("direction"));
            double price = b.market.fill((String) p.get("symbol"), !isLong), open = dec(p, "openPrice");
            Map<String, Object> view = new LinkedHashMap<>(p);
            view.put("currentPrice", price);
            view.put("pnl", Math.round(num(p, "notional") * (price - open) / open * (isLong ? 1 : -1)));
            out.add(view);
        }
        return Json.obj("positions", out);
    }

    private Object accountJson(Wallet a) {
        List<Object> days = new ArrayList<>();
        a.days.forEach((day, net) -> days.add(Json.obj("day", day, "net", net)));
        return Json.obj("available", a.available, "held", a.held, "gameHeld", a.gameHeld, "margin", a.margin,
                "entrustHeld", a.entrustHeld, "payoutQr", true, "withdrawalBlocked", false, "simulated", true,
                "records", a.records.subList(0, Math.min(100, a.records.size())),
                "performance", Json.obj("principal", a.principal, "days", days));
    }

    // ---- withdrawals ----

    private Object withdraw(Req r) {
        Wallet a = wallet(r.me());
        return once(a, r, () -> {
            String method = r.str("method");
            if (!method.equals("wechat") && !method.equals("alipay")) throw new ApiError(400, "提现方式须为微信或支付宝");
            if (r.str("qrPng").isBlank()) throw new ApiError(400, "请先添加收款二维码");
            Double amount = number(r, "amount", "请输入有效金额，最多两位小数");
            if (amount == null || amount != Math.floor(amount)) throw new ApiError(400, "请输入有效金额，最多两位小数");
            if (amount <= 0 || amount > a.available) throw new ApiError(409, "提现金额须大于零且不超过可提现金额");
            long cents = amount.longValue();
            a.available -= cents;
            a.held += cents;
            Map<String, Object> w = Json.obj("id", id(), "amount", cents, "method", method, "status", "pending", "created_at", Market.now());
            a.withdrawals.add(0, w);
            record(a, "withdraw_requested", cents, "payoutStatus", "pending", "withdrawal", w.get("id"));
            return Json.obj("status", "pending", "withdrawal", w);
        });
    }
}
