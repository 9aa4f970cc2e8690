// Stand-in for the app's backend server: the up/down trading game (a plain stand-in that lets the
// code run). Per user in memory: game orders at market or limit price that settle when the
// market stand-in's price reaches the target or the reverse trigger, the risk preferences the
// orders are checked against, daily settlements, and the experience money ("bonus" lots from the
// daily check-in) with its profit withdrawals and the membership level it reports.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;
import backend.Trade.Wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Game {
    static final List<Long> LOTS = List.of(1_000L, 10_000L, 30_000L, 100_000L, 300_000L);
    static final Map<String, List<Long>> POINTS = Map.of("btc", List.of(100L, 300L, 500L), "gold", List.of(5L, 10L, 20L),
            "nq", List.of(50L, 100L, 300L), "hsi", List.of(50L, 100L, 200L));
    static final List<Long> PERCENTS = List.of(20L, 60L, 100L), STAKES = List.of(10_000L, 20_000L, 50_000L);
    static final long FEE_PPM = 500, REVISION = 1, MINIMUM_STAKE = 5_000;
    /**
     * level, name, threshold (traded volume, cents), daily check-in reward, fee %, fee-free withdrawal.
     * The app reads six tiers, their levels counting from 0 (V0–V5).
     */
    static final Object[][] TIERS = {{0, "普通", 0L, 10_000L, 100, 0L}, {1, "白银", 1_000_000L, 20_000L, 90, 100_000L},
            {2, "黄金", 10_000_000L, 50_000L, 80, 500_000L}, {3, "铂金", 50_000_000L, 100_000L, 70, 1_000_000L},
            {4, "钻石", 100_000_000L, 200_000L, 60, 3_000_000L}, {5, "至尊", 500_000_000L, 500_000L, 50, 10_000_000L}};

    /** One user's game state: orders (newest first), preferences, bonus lots and withdrawal requests. */
    static final class Player {
        final List<Map<String, Object>> orders = new ArrayList<>(), lots = new ArrayList<>(), requests = new ArrayList<>();
        final Map<String, Object> prefs = Json.obj("symbol", "btc", "stakeCents", 10_000L, "startMinute", null, "endMinute", null,
                "dailyStakeCents", 1_000_000L, "dailyLossCents", 300_000L, "streak", 3L, "pause", true, "orderAlerts", true,
                "voice", false, "dailyAlerts", true);
    }

    private final Backend b;
    private final Map<String, Player> players = new HashMap<>();

    Game(Backend b) {
        this.b = b;
        b.route("GET", "/chat/trading/game/config", r -> {
            r.me();
            return Json.obj("lotPricesCents", LOTS, "pooledFunding", true, "points", POINTS, "profitPercents", PERCENTS,
                    "feePpm", FEE_PPM, "revision", REVISION, "minimumCents", LOTS.get(0));
        });
        b.route("GET", "/chat/trading/game/orders", this::orders);
        b.route("POST", "/chat/trading/game/orders", this::place);
        b.route("POST", "/chat/trading/game/orders/([^/]+)/cancel", this::cancel);
        b.route("GET", "/chat/trading/game/preferences", r -> prefsJson(player(r)));
        b.route("POST", "/chat/trading/game/preferences", this::savePrefs);
        b.route("GET", "/chat/trading/game/settlements", this::settlements);
        b.route("GET", "/chat/trading/game/bonus", r -> bonus(wallet(r), 0));
        b.route("POST", "/chat/trading/game/bonus/check-in", this::checkIn);
        b.route("POST", "/chat/trading/game/bonus/withdrawals", this::withdrawBonus);
    }

    // ---- for tests ----

    /** The user's game orders as the app reads them, newest first. */
    public List<Map<String, Object>> ordersOf(String userId) {
        synchronized (b) {
            b.trade.wallet(userId);
            return List.copyOf(players.computeIfAbsent(userId, id -> new Player()).orders);
        }
    }

    /** Gives the user an experience-money lot, unlocked once available reaches three times the principal. */
    public void grantBonus(String userId, String lotId, long principal, long available) {
        synchronized (b) {
            b.trade.wallet(userId);
            players.computeIfAbsent(userId, id -> new Player()).lots.add(0, Json.obj("id", lotId, "principal", principal,
                    "available", available, "held", 0L, "withdrawn", 0L, "withdrawable", 0L,
                    "unlocked_at", available >= 3 * principal ? Market.now() : null, "created_at", Market.now()));
        }
    }

    /** Moves the user's game orders back in time by the given days, as if placed and settled then. */
    public void backdate(String userId, int days) {
        synchronized (b) {
            for (Map<String, Object> o : players.computeIfAbsent(userId, id -> new Player()).orders)
                for (String key : List.of("created_at", "opened_at", "quote_at", "settled_at"))
                    if (o.get(key) != null) o.put(key, num(o, key) - days * 86_400_000L);
        }
    }

    // ---- helpers ----

    private Wallet wallet(Req r) {
        return b.trade.wallet(r.me());
    }

    private Player player(Req r) {
        return players.computeIfAbsent(wallet(r).userId, id -> new Player());
    }

    private static long num(Map<String, Object> m, String key) {
        return Trade.num(m, key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> terms(Map<String, Object> order) {
        return (Map<String, Object>) order.get("terms");
    }

    private static long micros(BigDecimal price) {
        return price.movePointRight(6).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** The fee the app shows: gross × price × ppm / points, rounded up to the cent. */
    private static long fee(long grossCents, BigDecimal price, long points) {
        return BigDecimal.valueOf(grossCents).multiply(price).multiply(BigDecimal.valueOf(FEE_PPM, 6))
                .divide(BigDecimal.valueOf(points), 0, RoundingMode.CEILING).longValueExact();
    }

    private static LocalDate day(long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), Market.ZONE).toLocalDate();
    }

    private static long withdrawable(Map<String, Object> lot) {
        if (lot.get("unlocked_at") == null) return 0;
        long principal = num(lot, "principal");
        return Math.max(0, Math.min(num(lot, "available") - principal, 2 * principal - num(lot, "withdrawn")));
    }

    // ---- orders ----

    private Object place(Req r) {
        Wallet a = wallet(r);
        Player p = players.computeIfAbsent(a.userId, id -> new Player());
        return Trade.once(a, r, () -> {
            String symbol = Market.tradeSymbol(r.str("symbol")), direction = r.str("direction"), funding = r.str("funding");
            if (!direction.equals("up") && !direction.equals("down")) throw new ApiError(400, "方向须为看涨或看跌");
            Double tier = Trade.number(r, "tier", "点数档位无效"), stake = Trade.number(r, "stakeCents", "投入金额无效");
            if (tier == null || tier < 0 || tier > 2 || tier % 1 != 0) throw new ApiError(400, "点数档位无效");
            if (stake == null || stake <= 0 || stake % 100 != 0) throw new ApiError(400, "投入金额须为整元");
            Double revision = Trade.number(r, "revision", "交易参数已更新，请刷新后重试"), ppm = Trade.number(r, "feePpm", "费率无效");
            if (revision == null || revision != REVISION || (ppm != null && ppm != FEE_PPM)) throw new ApiError(409, "交易参数已更新，请刷新后重试");
            long stakeCents = stake.longValue();
            Double lotCents = Trade.number(r, "lotCents", "单手金额无效"), lots = Trade.number(r, "lots", "手数无效");
            if (lotCents != null || lots != null) {
                if (lotCents == null || !LOTS.contains(lotCents.longValue()) || lots == null || lots < 1 || lots % 1 != 0)
                    throw new ApiError(400, "单手金额或手数无效");
                if (lotCents.longValue() * lots.longValue() != stakeCents) throw new ApiError(400, "投入金额与手数不符");
            }
            boolean bonus = !funding.isEmpty() && !funding.equals("account");
            if (stakeCents < (bonus ? Math.max(LOTS.get(0), MINIMUM_STAKE) : LOTS.get(0))) throw new ApiError(400, "总投入未达最低金额");
            BigDecimal limit = null;
            if (!r.str("limitPrice").isEmpty()) {
                try {
                    limit = new BigDecimal(r.str("limitPrice").trim());
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "委托价格无效");
                }
                if (limit.signum() <= 0 || limit.scale() > 6) throw new ApiError(400, "委托价须大于 0，最多六位小数");
            }
            checkRules(p, stakeCents);
            long points = POINTS.get(symbol).get(tier.intValue()), now = Market.now();
            BigDecimal entry = limit != null ? limit : BigDecimal.valueOf(b.market.price(symbol, now)).setScale(6, RoundingMode.HALF_UP);
            BigDecimal step = BigDecimal.valueOf(direction.equals("up") ? points : -points), win = entry.add(step), loss = entry.subtract(step);
            if (win.signum() <= 0 || loss.signum() <= 0) throw new ApiError(400, "目标价格必须大于零，请调整委托价或点数");
            long gross = BigDecimal.valueOf(stakeCents * PERCENTS.get(tier.intValue())).movePointLeft(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
            long openFee = fee(gross, entry, points), winFee = fee(gross, win, points), lossFee = fee(gross, loss, points);
            long held = stakeCents + openFee + Math.max(winFee, lossFee);
            Map<String, Object> lot = null;
            for (Map<String, Object> l : bonus ? p.lots : List.<Map<String, Object>>of())
                if (num(l, "available") >= held && (lot == null || num(l, "available") > num(lot, "available"))) lot = l;
            if (lot == null && (funding.equals("bonus") || held > a.available)) throw new ApiError(409, "可用交易余额不足，本单需冻结 ¥" + BigDecimal.valueOf(held, 2));
            Map<String, Object> order = Json.obj("reference", r.str("reference"), "symbol", symbol, "status", limit != null ? "waiting" : "open",
                    "mode", limit != null ? "limit" : "market", "funding", lot != null ? "bonus" : "account", "lot", lot == null ? null : lot.get("id"),
                    "held", held, "net", 0L, "outcome", null, "created_at", now, "opened_at", limit != null ? null : now,
                    "quote_at", limit != null ? null : now, "settled_at", null,
                    "terms", Json.obj("direction", direction, "points", points, "tier", tier.longValue(), "stakeCents", stakeCents,
                            "lotCents", lotCents == null ? null : lotCents.longValue(), "lots", lots == null ? null : lots.longValue(),
                            "entryPriceMicros", micros(entry), "winPriceMicros", micros(win), "lossPriceMicros", micros(loss),
                            "grossCents", gross, "openFeeCents", openFee, "winFeeCents", winFee, "lossFeeCents", lossFee,
                            "feePpm", FEE_PPM, "limitPrice", limit == null ? null : limit.toPlainString()));
            if (lot != null) {
                lot.put("available", num(lot, "available") - held);
                lot.put("held", num(lot, "held") + held);
            } else {
                a.available -= held;
                a.gameHeld += held;
                Trade.record(a, "game_reserve", -held, "reference", order.get("reference"));
            }
            a.volume += stakeCents;
            p.orders.add(0, order);
            settle(a);
            return Json.obj("status", order.get("status"), "order", order);
        });
    }

    /** The user's own limits from the game preferences. */
    private void checkRules(Player p, long stake) {
        Map<String, Object> s = p.prefs;
        if (s.get("startMinute") != null && s.get("endMinute") != null) {
            ZonedDateTime now = ZonedDateTime.now(Market.ZONE);
            long m = now.getHour() * 60L + now.getMinute(), from = num(s, "startMinute"), to = num(s, "endMinute");
            if (from <= to ? m < from || m >= to : m < from && m >= to) throw new ApiError(409, "当前不在设定的交易时段内");
        }
        LocalDate today = LocalDate.now(Market.ZONE);
        long staked = 0, net = 0, streak = 0;
        boolean won = false;
        for (Map<String, Object> o : p.orders) { // newest first, so the latest win ends the losing streak
            if (!day(num(o, "created_at")).equals(today) || "canceled".equals(o.get("status"))) continue;
            staked += num(terms(o), "stakeCents");
            if (!"settled".equals(o.get("status"))) continue;
            net += num(o, "net");
            won |= "win".equals(o.get("outcome"));
            if (!won) streak++;
        }
        if (staked + stake > num(s, "dailyStakeCents")) throw new ApiError(409, "今日投入将超过每日上限 ¥" + BigDecimal.valueOf(num(s, "dailyStakeCents"), 2));
        if (net <= -num(s, "dailyLossCents")) throw new ApiError(409, "今日亏损已达上限，暂停下单");
        if (Boolean.TRUE.equals(s.get("pause")) && streak >= num(s, "streak")) throw new ApiError(409, "已连续亏损 " + streak + " 笔，按设置今日暂停下单");
    }

    /** Opens waiting orders the price has reached and settles open ones at the target or the reverse trigger. */
    void settle(Wallet a) {
        Player p = players.get(a.userId);
        if (p == null) return;
        for (Map<String, Object> o : p.orders) {
            Map<String, Object> t = terms(o);
            boolean up = "up".equals(t.get("direction"));
            double price = b.market.price((String) o.get("symbol"), Market.now()), sign = up ? 1 : -1;
            if ("waiting".equals(o.get("status")) && (price - num(t, "entryPriceMicros") / 1e6) * sign <= 0) {
                o.put("status", "open");
                o.put("opened_at", Market.now());
                o.put("quote_at", Market.now());
            }
            if (!"open".equals(o.get("status"))) continue;
            boolean win = (price - num(t, "winPriceMicros") / 1e6) * sign >= 0, loss = (price - num(t, "lossPriceMicros") / 1e6) * sign <= 0;
            if (!win && !loss) continue;
            long held = num(o, "held"), net = win ? num(t, "grossCents") - num(t, "openFeeCents") - num(t, "winFeeCents")
                    : -num(t, "grossCents") - num(t, "openFeeCents") - num(t, "lossFeeCents");
            o.putAll(Json.obj("status", "settled", "outcome", win ? "win" : "loss", "net", net, "settled_at", Market.now(), "settlePrice", price));
            release(a, p, o, held + net, "game_settlement");
            if (o.get("lot") == null) a.days.merge(Trade.today(), net, Long::sum);
        }
    }

    private void release(Wallet a, Player p, Map<String, Object> o, long back, String kind) {
        long held = num(o, "held");
        for (Map<String, Object> lot : p.lots) {
            if (!lot.get("id").equals(o.get("lot"))) continue;
            lot.put("held", num(lot, "held") - held);
            lot.put("available", num(lot, "available") + back);
            if (lot.get("unlocked_at") == null && num(lot, "available") >= 3 * num(lot, "principal")) lot.put("unlocked_at", Market.now());
            return;
        }
        a.gameHeld -= held;
        a.available += back;
        Trade.record(a, kind, back, "reference", o.get("reference"));
    }

    private Object cancel(Req r) {
        Wallet a = wallet(r);
        Player p = players.computeIfAbsent(a.userId, id -> new Player());
        for (Map<String, Object> o : p.orders) {
            if (!r.param(0).equals(o.get("reference"))) continue;
            if (!"waiting".equals(o.get("status"))) throw new ApiError(409, "订单已成交或已撤销，无法撤单");
            o.put("status", "canceled");
            o.put("canceled_at", Market.now());
            release(a, p, o, num(o, "held"), "game_cancel");
            return Json.obj("status", "canceled", "order", o);
        }
        throw new ApiError(404, "订单不存在");
    }

    private Object orders(Req r) {
        Player p = player(r);
        List<Object> positions = new ArrayList<>(), history = new ArrayList<>(), entrust = new ArrayList<>();
        LocalDate yesterday = LocalDate.now(Market.ZONE).minusDays(1);
        long count = 0, net = 0;
        for (Map<String, Object> o : p.orders) {
            if ("open".equals(o.get("status"))) positions.add(o);
            if ("settled".equals(o.get("status")) && history.size() < 200) history.add(o);
            if ("limit".equals(o.get("mode")) && entrust.size() < 200) entrust.add(o);
            if ("settled".equals(o.get("status")) && day(num(o, "settled_at")).equals(yesterday)) {
                count++;
                net += num(o, "net");
            }
        }
        return Json.obj("positions", positions, "history", history, "entrust", entrust, "dailySummary",
                Json.obj("day", yesterday.atStartOfDay(Market.ZONE).toInstant().toEpochMilli(), "count", count, "net", net));
    }

    private Object settlements(Req r) {
        Player p = player(r);
        LocalDate date;
        int days, page;
        try {
            date = r.query.containsKey("date") ? LocalDate.parse(r.query.get("date")) : LocalDate.now(Market.ZONE);
            days = Integer.parseInt(r.query.getOrDefault("days", "1"));
            page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        } catch (RuntimeException e) {
            throw new ApiError(400, "查询参数无效");
        }
        if (days < 1 || days > 366 || page < 1) throw new ApiError(400, "查询参数无效");
        LocalDate from = date.minusDays(days - 1);
        List<Map<String, Object>> hits = new ArrayList<>();
        long net = 0, gross = 0, fees = 0, wins = 0;
        for (Map<String, Object> o : p.orders) {
            if (!"settled".equals(o.get("status"))) continue;
            LocalDate d = day(num(o, "settled_at"));
            if (d.isBefore(from) || d.isAfter(date)) continue;
            Map<String, Object> t = terms(o);
            boolean win = "win".equals(o.get("outcome"));
            hits.add(o);
            net += num(o, "net");
            gross += win ? num(t, "grossCents") : -num(t, "grossCents");
            fees += num(t, "openFeeCents") + num(t, win ? "winFeeCents" : "lossFeeCents");
            if (win) wins++;
        }
        hits.sort((x, y) -> Long.compare(num(y, "settled_at"), num(x, "settled_at")));
        int size = 10, start = Math.min(hits.size(), (page - 1) * size);
        return Json.obj("summary", Json.obj("net", net, "count", hits.size(), "gross", gross, "fees", fees, "wins", wins),
                "orders", hits.subList(start, Math.min(hits.size(), start + size)), "page", page, "pageSize", size);
    }

    // ---- preferences ----

    private static Object prefsJson(Player p) {
        Map<String, Object> out = Json.obj("preferences", p.prefs);
        out.putAll(p.prefs);
        return out;
    }

    private Object savePrefs(Req r) {
        Player p = player(r);
        if (!List.of("btc", "gold", "nq").contains(r.str("symbol"))) throw new ApiError(400, "请选择交易币种");
        Double stake = Trade.number(r, "stakeCents", "单笔金额无效"), from = Trade.number(r, "startMinute", "交易时段无效"),
                to = Trade.number(r, "endMinute", "交易时段无效"), daily = Trade.number(r, "dailyStakeCents", "每日投入上限无效"),
                loss = Trade.number(r, "dailyLossCents", "每日亏损上限无效"), streak = Trade.number(r, "streak", "连续亏损次数无效");
        if (stake == null || !STAKES.contains(stake.longValue())) throw new ApiError(400, "单笔金额须为 ¥100、¥200 或 ¥500");
        if ((from == null) != (to == null) || from != null && (from < 0 || from > 1439 || to < 0 || to > 1439 || from.equals(to)))
            throw new ApiError(400, "交易时段无效");
        if (daily == null || daily <= 0 || loss == null || loss <= 0) throw new ApiError(400, "每日投入和亏损上限须大于 0");
        if (streak == null || streak < 1 || streak > 20) throw new ApiError(400, "连续亏损次数须在 1–20 之间");
        p.prefs.putAll(Json.obj("symbol", r.str("symbol"), "stakeCents", stake.longValue(), "startMinute", from == null ? null : from.longValue(),
                "endMinute", to == null ? null : to.longValue(), "dailyStakeCents", daily.longValue(), "dailyLossCents", loss.longValue(),
                "streak", streak.longValue(), "pause", r.bool("pause"), "orderAlerts", r.bool("orderAlerts"), "voice", r.bool("voice"),
                "dailyAlerts", r.bool("dailyAlerts")));
        return prefsJson(p);
    }

    // ---- experience money (bonus) ----

    private Object[] tier(Wallet a, int offset) {
        int level = 0;
        while (level + 1 < TIERS.length && a.volume >= (long) TIERS[level + 1][2]) level++;
        return level + offset < TIERS.length ? TIERS[level + offset] : null;
    }

    private static Map<String, Object> tierJson(Object[] t) {
        return t == null ? null : Json.obj("level", t[0], "name", t[1], "threshold", t[2], "dailyReward", t[3], "feePercent", t[4],
                "feeFreeWithdrawal", t[5], "priorityReview", (int) t[0] >= 2, "dedicatedSupport", (int) t[0] >= 3);
    }

    /** The bonus reply: lots, totals, withdrawal requests, today's check-in and the membership level. */
    private Object bonus(Wallet a, long credited) {
        Player p = players.computeIfAbsent(a.userId, id -> new Player());
        long available = 0, held = 0, principal = 0, withdrawable = 0, now = Market.now();
        for (Map<String, Object> lot : p.lots) {
            lot.put("withdrawable", withdrawable(lot));
            available += num(lot, "available");
            held += num(lot, "held");
            principal += num(lot, "principal");
            withdrawable += withdrawable(lot);
        }
        String today = Trade.today();
        boolean claimed = p.lots.stream().anyMatch(l -> ("checkin-" + today).equals(l.get("id")));
        Object[] tier = tier(a, 0), next = tier(a, 1);
        List<Object> tiers = new ArrayList<>();
        for (Object[] t : TIERS) tiers.add(tierJson(t));
        long from = (long) tier[2], remaining = next == null ? 0 : (long) next[2] - a.volume;
        int progress = next == null ? 100 : (int) ((a.volume - from) * 100 / ((long) next[2] - from));
        return Json.obj("available", available, "held", held, "minimumStake", MINIMUM_STAKE, "lots", p.lots,
                "totals", Json.obj("principal", principal, "available", available, "withdrawable", withdrawable), "requests", p.requests,
                "claimed", claimed, "dailyReward", tier[3], "day", today, "serverNow", now, "credited", credited,
                "nextResetAt", LocalDate.now(Market.ZONE).plusDays(1).atStartOfDay(Market.ZONE).toInstant().toEpochMilli(),
                "membership", Json.obj("tier", tierJson(tier), "tiers", tiers, "volume", a.volume, "progress", progress,
                        "next", tierJson(next), "remaining", remaining));
    }

    private Object checkIn(Req r) {
        Wallet a = wallet(r);
        Player p = players.computeIfAbsent(a.userId, id -> new Player());
        String today = Trade.today();
        if (!today.equals(r.str("day"))) throw new ApiError(409, "签到日期已变化，请刷新后重试");
        if (p.lots.stream().anyMatch(l -> ("checkin-" + today).equals(l.get("id")))) return bonus(a, 0);
        long reward = (long) tier(a, 0)[3];
        p.lots.add(0, Json.obj("id", "checkin-" + today, "principal", reward, "available", reward, "held", 0L, "withdrawn", 0L,
                "withdrawable", 0L, "unlocked_at", null, "created_at", Market.now()));
        return bonus(a, reward);
    }

    private Object withdrawBonus(Req r) {
        Wallet a = wallet(r);
        Player p = players.computeIfAbsent(a.userId, id -> new Player());
        return Trade.once(a, r, () -> {
            Map<String, Object> lot = p.lots.stream().filter(l -> l.get("id").equals(r.str("lot"))).findFirst()
                    .orElseThrow(() -> new ApiError(404, "体验金记录不存在"));
            Double amount = Trade.number(r, "amount", "请输入可提现范围内的金额，最多两位小数");
            if (amount == null || amount <= 0 || amount % 1 != 0 || amount > withdrawable(lot))
                throw new ApiError(409, "请输入可提现范围内的金额，最多两位小数");
            long cents = amount.longValue();
            lot.put("available", num(lot, "available") - cents);
            lot.put("withdrawn", num(lot, "withdrawn") + cents);
            lot.put("withdrawable", withdrawable(lot));
            Map<String, Object> request = Json.obj("id", r.str("id"), "amount", cents, "lot", lot.get("id"), "requested_at", Market.now(),
                    "status", "pending", "reason", null);
            p.requests.add(0, request);
            return Json.obj("status", "pending", "request", request);
        });
    }
}
