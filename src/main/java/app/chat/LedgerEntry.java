package app.chat;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A value object over order, status and typeAmount. equals and hashCode both use all three fields.
 */
public final class LedgerEntry {
    public final JSONObject order;
    public final int status;
    public final Long typeAmount;

    public LedgerEntry(JSONObject order, int status, Long typeAmount) {
        this.order = order;
        this.status = status;
        this.typeAmount = typeAmount;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LedgerEntry) {
            LedgerEntry other = (LedgerEntry) o;
            if (status == other.status && Objects.equals(order, other.order) && Objects.equals(typeAmount, other.typeAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is (status·31 + hash(order))·31 + hash(typeAmount). A null field counts as 0.
        int hash = status * 31;
        hash = (Objects.hashCode(order) + hash) * 31;
        return Objects.hashCode(typeAmount) + hash;
    }

    @Override
    public final String toString() {
        Object[] values = {order, status, typeAmount};
        String[] names;
        // The constant is never empty, so the names are always a, b, c, in the same order as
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
