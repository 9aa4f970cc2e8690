package app.media;

/** An entry that SortComparator kind 0 orders by its value, in natural order. */
public final class SortableItem {
    public final Comparable value;

    public SortableItem(Comparable value) {
        this.value = value;
    }
}
