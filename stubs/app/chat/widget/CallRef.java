package app.chat.widget;

import android.util.SparseArray;

/**
 * Stand-in for androidx's package-private ViewTypeStorage (isolated view types) used by the
 * bundled ConcatAdapter copy in MomentsAdapter kind 0: the next free global view type and the
 * wrapper owning each global type.
 */
public final class CallRef {
    public int nextViewType;
    public final SparseArray globalTypes = new SparseArray();
}
