// Stand-in for the app's backend server: market data (quotes, trade tickers, candles) and the
// economic calendar. A plain stand-in that lets the code run: every price is a deterministic
// function of time (a base price per symbol plus a few sine waves), so replies move like a market
// but repeat exactly; a test may pin a symbol's price with setPrice or halt its quotes with halt.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Market {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /** The symbols the trading game and the trade endpoints accept. */
    static final List<String> TRADE = List.of("btc", "gold", "hsi", "nq");
    static final Map<String, Long> INTERVALS = new LinkedHashMap<>();

    record Sym(String id, double base, int digits, String kind, String status) {}

    static final Map<String, Sym> SYMS = new LinkedHashMap<>();

    static {
        for (Sym s : new Sym[]{new Sym("gold", 2350, 2, "swap", "realtime"), new Sym("btc", 65000, 2, "swap", "realtime"),
                new Sym("nq", 18500, 2, "cfd", "realtime"), new Sym("hsi", 18000, 1, "cfd", "realtime"),
                new Sym("oil", 78, 2, "cfd", "reference"), new Sym("dax", 18200, 1, "cfd", "reference"),
                new Sym("dow", 39000, 1, "cfd", "reference"), new Sym("sp500", 5300, 2, "cfd", "reference"),
                new Sym("nikkei", 38500, 1, "index", "reference"), new Sym("a50", 12500, 1, "futures", "delayed")}) {
            SYMS.put(s.id(), s);
        }
        String[] names = {"1m", "5m", "15m", "30m", "1h", "4h", "1d", "1w"};
        long[] ms = {60_000L, 300_000L, 900_000L, 1_800_000L, 3_600_000L, 14_400_000L, 86_400_000L, 604_800_000L};
        for (int k = 0; k < names.length; k++) INTERVALS.put(names[k], ms[k]);
    }

    private final Backend b;
    private final Map<String, Double> pinned = new HashMap<>();
    private final Set<String> halted = new HashSet<>();
    private int tickerLoads;

    Market(Backend b) {
        this.b = b;
        b.route("GET", "/market/quotes", r -> Json.obj("items", items(List.copyOf(SYMS.keySet()), false), "updatedAt", now()));
        b.route("GET", "/market/trade-tickers", r -> {
            tickerLoads++;
            return Json.obj("items", items(r.query.containsKey("symbol") ? List.of(tradeSymbol(r.query.get("symbol"))) : TRADE, true),
                    "updatedAt", now());
        });
        b.route("GET", "/market/candles", r -> candles(sym(r.query.getOrDefault("symbol", "")).id(), r.query.get("interval")));
        b.route("GET", "/market/trade-candles", r -> candles(tradeSymbol(r.query.getOrDefault("symbol", "")), r.query.get("interval")));
        b.route("GET", "/chat/calendar", this::calendar);
    }

    // ---- for tests ----

    /** Pins the symbol's price (every time reads it) until called again with null. */
    public void setPrice(String symbol, Double price) {
        synchronized (b) {
            if (price == null) pinned.remove(symbol);
            else pinned.put(symbol, price);
        }
    }

    /** Marks the symbol's quotes unavailable (trading halted) or available again. */
    public void halt(String symbol, boolean halt) {
        synchronized (b) {
            if (halt) halted.add(symbol);
            else halted.remove(symbol);
        }
    }

    /** How many times the trade tickers were asked for. */
    public int tickerLoads() {
        synchronized (b) {
            return tickerLoads;
        }
    }

    // ---- prices ----

    static long now() {
        return System.currentTimeMillis();
    }

    static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    static Sym sym(String id) {
        Sym s = SYMS.get(id);
        if (s == null) throw new ApiError(400, "不支持的品种");
        return s;
    }

    static String tradeSymbol(String id) {
        if (!TRADE.contains(id)) throw new ApiError(400, "不支持的交易品种");
        return id;
    }

    /** The mid price at time t: base × (1 + waves from 37 days down to one minute). */
    double price(String id, long t) {
        Sym s = sym(id);
        if (pinned.containsKey(id)) return pinned.get(id);
        double x = t / 1000.0, ph = (id.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI, f = 1;
        double[] amp = {0.03, 0.012, 0.004, 0.0015, 0.0006, 0.00025};
        double[] period = {37 * 86400, 3.3 * 86400, 5 * 3600, 47 * 60, 7 * 60, 61};
        for (int k = 0; k < amp.length; k++) f += amp[k] * Math.sin(2 * Math.PI * x / period[k] + ph * (k % 3 + 1));
        return round(s.base() * f, s.digits());
    }

    /** Half the bid/ask spread: 0.2 basis points of the base, at least one price step. */
    double halfSpread(String id) {
        Sym s = sym(id);
        return Math.max(Math.pow(10, -s.digits()), round(s.base() * 0.00002, s.digits()));
    }

    /** Price a trade fills at now: longs buy at the ask and sell at the bid. */
    double fill(String id, boolean buy) {
        Sym s = sym(id);
        return round(price(id, now()) + (buy ? 1 : -1) * halfSpread(id), s.digits());
    }

    static long dayStart(long t) {
        return Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    Map<String, Object> quote(String id, boolean ticker) {
        Sym s = sym(id);
        long now = now(), day = dayStart(now);
        double price = price(id, now), previous = price(id, day - 1), open = price(id, day + 60_000), high = price, low = price;
        for (long t = day; t < now; t += 600_000) {
            high = Math.max(high, price(id, t));
            low = Math.min(low, price(id, t));
        }
        Map<String, Object> q = Json.obj("id", id, "price", price, "change", round(price - previous, s.digits()),
                "changePercent", round((price - previous) / previous * 100, 2), "changeEstimated", false, "unavailable", halted.contains(id),
                "open", open, "high", high, "low", low, "previous", previous, "kind", s.kind(),
                "status", ticker ? "realtime" : s.status(), "validUntil", now + (ticker ? 15_000 : 60_000),
                "sourceAt", now / 1000 * 1000, "sourceDate", LocalDate.now(ZONE).toString());
        if (ticker) {
            q.put("bid", round(price - halfSpread(id), s.digits()));
            q.put("ask", round(price + halfSpread(id), s.digits()));
        }
        return q;
    }

    private List<Object> items(List<String> ids, boolean ticker) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) out.add(quote(id, ticker));
        return out;
    }

    /** 120 bars up to now; 1d and 1w bars start at midnight (Monday) Beijing time. */
    Map<String, Object> candles(String id, String interval) {
        if (interval == null || !INTERVALS.containsKey(interval)) throw new ApiError(400, "不支持的K线周期");
        Sym s = sym(id);
        long len = INTERVALS.get(interval), now = now(), start;
        if (interval.equals("1d")) start = dayStart(now);
        else if (interval.equals("1w")) start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(dayStart(now)), ZONE)
                .with(DayOfWeek.MONDAY).toInstant().toEpochMilli();
        else start = now / len * len;
        List<Object> bars = new ArrayList<>();
        for (long at = start - 119 * len; at <= start; at += len) {
            long end = Math.min(at + len, now);
            double open = price(id, at), close = price(id, end), high = Math.max(open, close), low = Math.min(open, close);
            for (int k = 1; k < 12; k++) {
                double p = price(id, at + (end - at) * k / 12);
                high = Math.max(high, p);
                low = Math.min(low, p);
            }
            bars.add(Json.obj("at", at, "open", open, "high", round(high, s.digits()), "low", round(low, s.digits()),
                    "close", close, "ticks", (int) ((end - at) / 2000), "openBar", at + len > now));
        }
        return Json.obj("symbol", id, "interval", interval, "bars", bars);
    }

    // ---- economic calendar ----

    /** country, title, original title, importance (1–3), kind, unit, typical value (null for speeches). */
    private static final Object[][] EVENTS = {
            {"美国", "美国非农就业人数", "Nonfarm Payrolls", 3, "data", "万", 18.0},
            {"美国", "美国CPI年率", "CPI YoY", 3, "data", "%", 3.1},
            {"美国", "美国初请失业金人数", "Initial Jobless Claims", 2, "data", "万", 22.0},
            {"美国", "美联储利率决议", "Fed Interest Rate Decision", 3, "data", "%", 5.5},
            {"欧元区", "欧洲央行利率决议", "ECB Interest Rate Decision", 3, "data", "%", 4.25},
            {"中国", "中国官方制造业PMI", "NBS Manufacturing PMI", 2, "data", "", 50.2},
            {"日本", "日本全国CPI年率", "National CPI YoY", 2, "data", "%", 2.6},
            {"英国", "英国GDP季率", "GDP QoQ", 2, "data", "%", 0.3},
            {"澳大利亚", "澳大利亚失业率", "Unemployment Rate", 2, "data", "%", 3.9},
            {"加拿大", "加拿大零售销售月率", "Retail Sales MoM", 1, "data", "%", 0.4},
            {"美国", "美联储主席讲话", "Fed Chair Speech", 3, "speech", "", null},
            {"美国", "美国EIA原油库存", "EIA Crude Oil Inventories", 2, "data", "万桶", -120.0},
    };
    private static final String[] TIMES = {"09:30", "15:00", "20:30", "22:00"};

    private Object calendar(Req r) {
        r.me();
        YearMonth month;
        try {
            month = YearMonth.parse(r.query.getOrDefault("month", ""));
        } catch (RuntimeException e) {
            throw new ApiError(400, "月份格式错误，应为 YYYY-MM");
        }
        long now = now();
        List<Object> events = new ArrayList<>();
        Object latest = null, next = null;
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            LocalDate date = month.atDay(d);
            if (date.getDayOfWeek().getValue() > 5) continue;
            for (int k = 0; k < 3; k++) {
                Object[] e = EVENTS[(d * 3 + k) % EVENTS.length];
                String[] hm = TIMES[(d + k) % TIMES.length].split(":");
                long at = date.atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).atZone(ZONE).toInstant().toEpochMilli();
                boolean published = at <= now;
                int h = Math.abs((month + "-" + d + "-" + k).hashCode());
                Map<String, Object> ev = Json.obj("id", month + "-" + d + "-" + k, "startsAt", at, "country", e[0], "title", e[1],
                        "star", e[3], "originalTitle", e[2], "kind", e[4], "sourceUrl", "", "published", published,
                        "previous", value(e, h), "forecast", value(e, h / 7), "actual", published ? value(e, h / 49) : null,
                        "revised", null, "impact", !published || e[6] == null ? null : h % 3 == 0 ? "影响较小" : h % 3 == 1 ? "利多" : "利空");
                events.add(ev);
                if (published) latest = ev;
                else if (next == null) next = ev;
            }
        }
        return Json.obj("events", events, "source", Json.obj("name", "期聊财经日历", "coverage", "按北京时间显示数据源提供的日程"),
                "updatedAt", now, "stale", false, "partial", false, "latestRelease", latest, "nextEvent", next);
    }

    /** A figure near the event's typical value, varied by the hash; null for speeches. */
    private static String value(Object[] e, int hash) {
        if (e[6] == null) return null;
        double typical = (Double) e[6], v = typical + (hash % 11 - 5) * Math.max(0.1, Math.abs(typical) * 0.02);
        return String.format("%.1f%s", v, e[5]);
    }
}
