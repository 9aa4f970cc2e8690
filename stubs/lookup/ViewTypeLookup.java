package lookup;

import android.util.SparseIntArray;

/**
 * Stand-in for androidx's package-private ViewTypeStorage.IsolatedViewTypeStorage.WrapperViewTypeLookup,
 * used by the bundled ConcatAdapter copy in MomentsAdapter kind 0: one wrapper's local/global view
 * type maps.
 */
public final class ViewTypeLookup {
    public final SparseIntArray localToGlobal = new SparseIntArray(1);
    public final SparseIntArray globalToLocal = new SparseIntArray(1);
    public final Object storage;
    public final Object wrapper;

    public ViewTypeLookup(Object storage, Object wrapper) {
        this.storage = storage;
        this.wrapper = wrapper;
    }
}
