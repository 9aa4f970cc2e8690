/*
 * Immutable record of one price bar: a timestamp, open, high, low and close prices, an int volume
 * and a boolean flag. Equality, hashing and the text form all cover the same seven fields, so two
 * bars built from identical values behave as one key in maps and sets.
 */
package app.chat;

public final class Candle {
    public final long time;
    public final double open;
    public final double high;
    public final double low;
    public final double close;
    public final int volume;
    public final boolean flag;

    public Candle(long time, double open, double high, double low, double close, int volume, boolean flag) {
        this.time = time;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Candle)) {
            return false;
        }
        Candle candle = (Candle) other;
        return flag == candle.flag && volume == candle.volume && time == candle.time
                && open == candle.open && high == candle.high && low == candle.low
                && close == candle.close;
    }

    @Override
    public final int hashCode() {
        // Flag and volume are combined first. Time and the open, high and low prices are then
        // folded in through ChatUtils.mixHash with multiplier 31, and the hash of close is added
        // last.
        int result = (Boolean.hashCode(flag) * 31 + volume) * 31;
        int hash = ChatUtils.mixHash(ChatUtils.mixHash(ChatUtils.mixHash((Long.hashCode(time) + result) * 31, 31, open), 31, high), 31, low);
        return Double.hashCode(close) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = {time, open, high, low, close, volume, flag};
        // Labels are paired with values by index, so both arrays must keep the same seven-entry
        // order.
        String[] names = "a;b;c;d;e;f;g".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(Candle.class.getSimpleName());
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
