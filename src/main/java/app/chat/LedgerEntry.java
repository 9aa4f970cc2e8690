package app.chat;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A value object over payload, kind and timestamp. equals and hashCode both use all three fields.
 */
public final class LedgerEntry {
    public final JSONObject payload;
    public final int kind;
    public final Long timestamp;

    public LedgerEntry(JSONObject payload, int kind, Long timestamp) {
        this.payload = payload;
        this.kind = kind;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LedgerEntry) {
            LedgerEntry other = (LedgerEntry) o;
            if (kind == other.kind && Objects.equals(payload, other.payload) && Objects.equals(timestamp, other.timestamp)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is (kind·31 + hash(payload))·31 + hash(timestamp). A null field counts as 0.
        int hash = kind * 31;
        hash = (Objects.hashCode(payload) + hash) * 31;
        return Objects.hashCode(timestamp) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = {payload, kind, timestamp};
        String[] names;
        // The constant is never empty, so the names are always a, b, c, in the same payload as
        // values. This gives "LedgerEntry[a=…, b=…, c=…]".
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(LedgerEntry.class.getSimpleName());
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
