/*
 * Turns market quote JSON into display strings, using a fixed table of ten markets. Most helpers
 * first pass a quote through isAvailable and return a placeholder, empty string or fallback label
 * when it fails. Numbers are formatted with US locale, and times are shown in the Asia/Shanghai
 * zone whatever the device zone.
 */
package app.chat;

import android.os.SystemClock;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class QuoteUtils {
    /**
     * The first argument of each entry is the id matched against snapshot item ids. Table order is
     * the index used by the candle-chart click action.
     */
    public static final RoomInfo[] markets = new RoomInfo[]{
            new RoomInfo("gold", "\u9ec4\u91d1", "GC", "\u7f8e\u56fd / \u56fd\u9645\u73b0\u8d27"),
            new RoomInfo("btc", "\u6bd4\u7279\u5e01", "BTC", "\u6570\u5b57\u8d44\u4ea7 / USDT"),
            new RoomInfo("nq", "\u7eb3\u6307", "NAS100", "\u7f8e\u56fd"),
            new RoomInfo("hsi", "\u6052\u6307", "HSI", "\u9999\u6e2f"),
            new RoomInfo("oil", "\u539f\u6cb9", "CL", "\u7f8e\u56fd"),
            new RoomInfo("dax", "\u5fb7\u6307", "FDAX", "\u5fb7\u56fd"),
            new RoomInfo("dow", "\u9053\u6307", "YM", "\u7f8e\u56fd"),
            new RoomInfo("sp500", "\u6807\u666e500", "ES", "\u7f8e\u56fd"),
            new RoomInfo("nikkei", "\u65e5\u7ecf225", "NK", "\u65e5\u672c"),
            new RoomInfo("a50", "\u5bcc\u65f6\u4e2d\u56fdA50", "CN", "\u65b0\u52a0\u5761")
    };
    public static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));
    public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));

    public static boolean isAvailable(JSONObject quote) {
        // Usable means non-null, not flagged unavailable, a finite price (missing gives NaN) and a
        // validUntil later than now on the wall clock; a missing validUntil reads as 0 and fails.
        return quote != null && !quote.optBoolean("unavailable") && Double.isFinite(quote.optDouble("price")) && quote.optLong("validUntil") > System.currentTimeMillis();
    }

    public static String changeText(JSONObject quote) {
        // "%+,.2f" always prints a sign and comma grouping, so 12.5 becomes "+12.50" and -1234.5
        // becomes "-1,234.50".
        String text = formatValue("change", "%+,.2f", quote);
        // The prefix is added only to a real, estimated figure, never to the placeholder.
        if (isAvailable(quote) && quote.optBoolean("changeEstimated") && !text.equals("\u2014")) {
            return "\u7ea6".concat(text);
        }
        return text;
    }

    public static JSONObject findItemById(String id, JSONObject snapshot) {
        // A null snapshot or a missing items array gives null; otherwise the first item whose id
        // matches exactly is returned, and id must be non-null.
        JSONArray items = snapshot == null ? null : snapshot.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && id.equals(item.optString("id"))) {
                    return item;
                }
            }
        }
        return null;
    }

    public static String kindLabel(JSONObject quote) {
        if (quote == null) {
            return "";
        }
        String kind = quote.optString("kind");
        // A missing or unknown kind falls to the default label.
        switch (kind) {
            case "swap":
                return "\u6c38\u7eed\u5408\u7ea6";
            case "spot":
                return "\u73b0\u8d27\u53c2\u8003";
            case "futures":
                return "\u671f\u8d27\u4e3b\u8fde";
            case "cfd":
                return "CFD\u53c2\u8003";
            case "index":
                return "\u6307\u6570\u53c2\u8003";
            default:
                return "\u53c2\u8003\u884c\u60c5";
        }
    }

    public static String latestSourceTime(JSONObject snapshot) {
        if (snapshot == null) {
            return "\u2014";
        }
        long latest = 0;
        // The bound of 10 matches the markets table length. Only available quotes count, and one
        // without sourceAt contributes 0, so if none has a time the placeholder is returned.
        for (int i = 0; i < 10; i++) {
            JSONObject item = findItemById(markets[i].roomId, snapshot);
            if (isAvailable(item)) {
                latest = Math.max(latest, item.optLong("sourceAt"));
            }
        }
        return latest > 0 ? timeFormat.format(Instant.ofEpochMilli(latest)) : "\u2014";
    }

    public static long remainingDelay(long startedAt, long interval) {
        // Time left in an interval started at startedAt on the elapsedRealtime clock, never under
        // 500 ms. With interval 5000 it gives 4000 after 1000 ms have passed, and 500 after 4800
        // ms.
        return Math.max(500L, interval - (SystemClock.elapsedRealtime() - startedAt));
    }

    public static String formatNumber(String key, JSONObject quote) {
        // Unlike formatValue, no availability check is made, so a stale quote still shows its
        // number, for example 1234.5 becomes "1,234.50".
        double value = quote == null ? Double.NaN : quote.optDouble(key);
        return Double.isFinite(value) ? String.format(Locale.US, "%,.2f", Double.valueOf(value)) : "\u2014";
    }

    public static String formatValue(String key, String format, JSONObject quote) {
        double value = quote == null ? Double.NaN : quote.optDouble(key);
        // Both an unusable quote and a non-finite field produce the same placeholder.
        if (!isAvailable(quote) || !Double.isFinite(value)) {
            return "\u2014";
        }
        return String.format(Locale.US, format, Double.valueOf(value));
    }

    public static String sourceTimeText(JSONObject quote) {
        if (!isAvailable(quote)) {
            return "";
        }
        long sourceAt = quote.optLong("sourceAt");
        // A positive sourceAt is shown as month-day and time in Shanghai; otherwise the quote's
        // sourceDate field is used through ApiClient.optStringOrEmpty.
        return sourceAt > 0
                ? dateFormat.format(Instant.ofEpochMilli(sourceAt))
                : ApiClient.optStringOrEmpty("sourceDate", quote);
    }

    public static String statusLabel(JSONObject quote) {
        if (!isAvailable(quote)) {
            return "\u6682\u65e0\u62a5\u4ef7";
        }
        String status = quote.optString("status");
        switch (status) {
            case "realtime":
                return "\u5b9e\u65f6";
            case "reference":
                return "\u6700\u65b0";
            case "delayed":
                return "\u5ef6\u8fdf";
            case "close":
                // For "close", CFD quotes get a different label from the others.
                return "cfd".equals(quote.optString("kind")) ? "\u4f11\u5e02" : "\u6536\u76d8";
            default:
                return "\u53c2\u8003\u884c\u60c5";
        }
    }

    public static boolean isPriorityMarket(String id) {
        // Exact, case-sensitive match on four market ids; null gives false.
        return "gold".equals(id)
                || "btc".equals(id)
                || "hsi".equals(id)
                || "nq".equals(id);
    }
}
