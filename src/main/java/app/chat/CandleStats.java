/*
 * Summarises a list of Candle values into nine numbers. These are a change over roughly one day,
 * the high and low within that day, and the high, low and rising-count score over the 20 candles
 * before the latest. The last two are the latest 20-period average of a value taken from each
 * candle by DoubleExtractor(4), and the latest entry of the third series from ChatUtils.macd. A
 * NaN field, or a score of -1, marks a figure the list was too short or too irregular to give.
 * equals, hashCode and toString treat the nine fields as a value record.
 */
package app.chat;

import java.util.List;

public final class CandleStats {
    public final double average;
    public final double average20;
    public final double change;
    public final double changePercent;
    public final double high;
    public final double low;
    public final double rangeHigh;
    public final double rangeLow;
    public final int score;

    public CandleStats(double change, double changePercent, double high, double low, double rangeHigh, double rangeLow, int score, double average20, double average) {
        this.change = change;
        this.changePercent = changePercent;
        this.high = high;
        this.low = low;
        this.rangeHigh = rangeHigh;
        this.rangeLow = rangeLow;
        this.score = score;
        this.average20 = average20;
        this.average = average;
    }

    /**
     * The backward walk assumes the candles are in ascending time order, with time in
     * milliseconds.
     */
    public static CandleStats fromCandles(List list) {
        if (list.isEmpty()) {
            // An empty list yields NaN for every figure and -1 for the score.
            return new CandleStats(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, Double.NaN, Double.NaN);
        }
        int size = list.size();
        int last = size - 1;
        Candle spec = (Candle) list.get(last);
        // Walk back to the first candle that is at least 24 hours older than the latest one
        int dayStart = last;
        // Stops at the first index whose time is at least 86400000 ms (24 h) before the latest
        // candle, or at index 0 if none is.
        while (dayStart > 0 && ((Candle) list.get(dayStart)).time > spec.time - 86400000L) {
            dayStart--;
        }
        long span = spec.time - ((Candle) list.get(dayStart)).time;
        double change;
        double changePercent;
        double high;
        double low;
        // Day figures are given only when the found candle lies between 24 h and 24 h 15 min
        // (87300000 ms) before the latest. With hourly candles, the one 24 steps back gives a span
        // of 86400000 and qualifies. A 25 h gap, or a list shorter than a day, gives NaN.
        if (span >= 86400000L && span < 87300000L) {
            high = spec.high;
            low = spec.low;
            // The latest candle seeds high and low, and the loop covers only the candles between
            // dayStart and the latest. The dayStart candle itself supplies just the previous
            // close.
            for (int i = dayStart + 1; i < last; i++) {
                high = Math.max(high, ((Candle) list.get(i)).high);
                low = Math.min(low, ((Candle) list.get(i)).low);
            }
            double previousClose = ((Candle) list.get(dayStart)).close;
            change = spec.close - previousClose;
            // A previous close of 200 and a latest close of 210 give change 10 and changePercent
            // 5. A previous close of 0 makes the percent infinite or NaN.
            changePercent = 100.0d * change / previousClose;
        } else {
            change = Double.NaN;
            changePercent = Double.NaN;
            high = Double.NaN;
            low = Double.NaN;
        }
        int score;
        double rangeHigh;
        double rangeLow;
        // last >= 20 means at least 21 candles, so indexes size-21 through last-1 all exist.
        if (last >= 20) {
            rangeHigh = Double.NEGATIVE_INFINITY;
            rangeLow = Double.POSITIVE_INFINITY;
            int rising = 0;
            // The 20 candles before the latest one
            for (int i = size - 21; i < last; i++) {
                Candle candle = (Candle) list.get(i);
                rangeHigh = Math.max(rangeHigh, candle.high);
                rangeLow = Math.min(rangeLow, candle.low);
                if (candle.close > candle.open) {
                    rising++;
                }
            }
            // The score is the number of candles closing above their open, times 5, so it runs
            // from 0 to 100. For example, 12 rising candles give 60.
            score = rising * 5;
        } else {
            score = -1;
            rangeHigh = Double.NaN;
            rangeLow = Double.NaN;
        }
        // Both indicators are read at the latest candle's index, which relies on sma and macd
        // returning arrays aligned with the input.
        double[] values = list.stream().mapToDouble(new DoubleExtractor(4)).toArray();
        return new CandleStats(change, changePercent, high, low, rangeHigh, rangeLow, score, ChatUtils.sma(values, 20)[last], ChatUtils.macd(values)[2][last]);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CandleStats)) {
            return false;
        }
        CandleStats candleStats = (CandleStats) obj;
        return this.score == candleStats.score && this.change == candleStats.change && this.changePercent == candleStats.changePercent && this.high == candleStats.high && this.low == candleStats.low && this.rangeHigh == candleStats.rangeHigh && this.rangeLow == candleStats.rangeLow && this.average20 == candleStats.average20 && this.average == candleStats.average;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order through ChatUtils.mixHash with multiplier 31. It
        // starts from score times 31 and adds the hash of average last.
        return Double.hashCode(this.average) + ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash(this.score * 31, 31, this.change), 31, this.changePercent), 31, this.high), 31, this.low), 31, this.rangeHigh), 31, this.rangeLow), 31, this.average20);
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{Double.valueOf(this.change), Double.valueOf(this.changePercent), Double.valueOf(this.high), Double.valueOf(this.low), Double.valueOf(this.rangeHigh), Double.valueOf(this.rangeLow), Integer.valueOf(this.score), Double.valueOf(this.average20), Double.valueOf(this.average)};
        String[] names;
        // Labels are matched to values by position, so the semicolon list must keep nine entries
        // in the same order as the values array.
        if ("a;b;c;d;e;f;g;h;i".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(CandleStats.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
