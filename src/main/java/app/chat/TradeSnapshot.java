/*
 * Value class holding a trade's four timestamps, its terms array and details object, with
 * equality, hashing and a text form over all six fields.
 */
package app.chat;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TradeSnapshot {
    public final long startTime;
    public final long openTime;
    public final long closeTime;
    public final long settleTime;
    public final JSONArray terms;
    public final JSONObject details;

    public TradeSnapshot(long startTime, long openTime, long closeTime, long settleTime, JSONArray terms, JSONObject details) {
        this.startTime = startTime;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.settleTime = settleTime;
        this.terms = terms;
        this.details = details;
    }

    @Override // java.lang.Object
    public final boolean equals(Object o) {
        if (o instanceof TradeSnapshot) {
            TradeSnapshot tradeSnapshot = (TradeSnapshot) o;
            if (this.startTime == tradeSnapshot.startTime && this.openTime == tradeSnapshot.openTime && this.closeTime == tradeSnapshot.closeTime && this.settleTime == tradeSnapshot.settleTime && Objects.equals(this.terms, tradeSnapshot.terms) && Objects.equals(this.details, tradeSnapshot.details)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long start = this.startTime;
        // Each long is folded to an int by XOR of its halves, the same as Long.hashCode, then
        // combined with the usual 31 multiplier; e.g. startTime 5 contributes 5 * 31 = 155 before
        // openTime is added.
        int hash = ((int) (start ^ (start >>> 32))) * 31;
        long open = this.openTime;
        int hash2 = (hash + ((int) (open ^ (open >>> 32)))) * 31;
        long close = this.closeTime;
        int hash3 = (hash2 + ((int) (close ^ (close >>> 32)))) * 31;
        long settle = this.settleTime;
        // JSON fields hash through Objects.hashCode, which gives 0 for null.
        return ((((hash3 + ((int) (settle ^ (settle >>> 32)))) * 31) + Objects.hashCode(this.terms)) * 31) + Objects.hashCode(this.details);
    }

    @Override // java.lang.Object
    public final String toString() {
        Long start = Long.valueOf(this.startTime);
        Long open = Long.valueOf(this.openTime);
        Long close = Long.valueOf(this.closeTime);
        Long settle = Long.valueOf(this.settleTime);
        Object[] values = {start, open, close, settle, this.terms, this.details};
        // Field labels are the single letters a to f in constructor order, so output looks like
        // TradeSnapshot[a=1, b=2, c=3, d=4, e=null, f=null].
        String[] names = "a;b;c;d;e;f".length() == 0 ? new String[0] : "a;b;c;d;e;f".split(";");
        StringBuilder buffer = new StringBuilder();
        buffer.append(TradeSnapshot.class.getSimpleName());
        buffer.append("[");
        for (int i = 0; i < names.length; i++) {
            buffer.append(names[i]);
            buffer.append("=");
            buffer.append(values[i]);
            // The separator is skipped after the last pair.
            if (i != names.length - 1) {
                buffer.append(", ");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
}
