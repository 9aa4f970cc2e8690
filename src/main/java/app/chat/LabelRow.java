/*
 * Holder with final fields that ties a JSON item and a MarketSnapshot to the three text views
 * showing its title, value and detail. Equality compares all five fields null-safely, so two rows
 * match only when every field is equal.
 */
package app.chat;

import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

public final class LabelRow {
    public final MarketSnapshot snapshot;
    public final JSONObject item;
    public final TextView titleView;
    public final TextView valueView;
    public final TextView detailView;

    public LabelRow(final MarketSnapshot snapshot, final JSONObject item, final TextView titleView, final TextView valueView, final TextView detailView) {
        this.snapshot = snapshot;
        this.item = item;
        this.titleView = titleView;
        this.valueView = valueView;
        this.detailView = detailView;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof LabelRow)) return false;
        LabelRow other = (LabelRow) o;
        return Objects.equals(snapshot, other.snapshot) && Objects.equals(item, other.item)
                && Objects.equals(titleView, other.titleView) && Objects.equals(valueView, other.valueView)
                && Objects.equals(detailView, other.detailView);
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes with multiplier 31 in constructor order, consistent with
        // equals().
        int result = Objects.hashCode(snapshot);
        result = result * 31 + Objects.hashCode(item);
        result = result * 31 + Objects.hashCode(titleView);
        result = result * 31 + Objects.hashCode(valueView);
        return result * 31 + Objects.hashCode(detailView);
    }

    @Override
    public final String toString() {
        // Prints the fields under the keys a to e in constructor order.
        return LabelRow.class.getSimpleName() + "[a=" + snapshot + ", b=" + item + ", c=" + titleView
                + ", d=" + valueView + ", e=" + detailView + "]";
    }
}
