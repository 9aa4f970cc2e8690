/*
 * Immutable holder for a room's id, title, host and cover. Equality, hash code and string form all
 * use the four fields in that order. Any field may be null, since Objects.equals and
 * Objects.hashCode accept null on either side.
 */
package app.chat;

import java.util.Objects;

public final class RoomInfo {
    public final String cover;

    public final String host;

    public final String roomId;

    public final String title;

    public RoomInfo(final String roomId, final String title, final String host, final String cover) {
        this.roomId = roomId;
        this.title = title;
        this.host = host;
        this.cover = cover;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other instanceof RoomInfo other2) {
            return Objects.equals(this.roomId, other2.roomId) &&
                    Objects.equals(this.title, other2.title) &&
                    Objects.equals(this.host, other2.host) &&
                    Objects.equals(this.cover, other2.cover);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Computes ((hash(roomId) * 31 + hash(title)) * 31 + hash(host)) * 31 + hash(cover), with
        // null hashing to 0 and int overflow wrapping. For example, all-null fields give 0. Two
        // objects that are equal field by field always get the same value.
        return (
                (
                        (
                                (
                                        (
                                                Objects.hashCode(roomId) * 31
                                        ) + Objects.hashCode(title)
                                ) * 31
                        ) + Objects.hashCode(host)
                ) * 31
        ) + Objects.hashCode(cover);
    }

    @Override
    public final String toString() {
        String[] names;
        final Object[] values = new Object[]{
                this.roomId,
                this.title,
                this.host,
                this.cover
        };
        // Names come from splitting spec on ";" and are paired with values by index, so spec must
        // hold exactly four names in field order. The output looks like "RoomInfo[a=id, b=title,
        // c=host, d=cover]", with a null field printed as "null".
        final String spec = "a;b;c;d";
        if (spec.length() == 0) {
            names = new String[0];
        } else {
            names = spec.split(";");
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(RoomInfo.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; ++i) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // Leaves the separator off after the last pair, so the closing bracket follows the
            // final value directly.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
