package app.chat.widget;

import androidx.recyclerview.widget.RecyclerView;

import lookup.ViewTypeLookup;

/**
 * Stand-in for androidx's package-private NestedAdapterWrapper (one sub-adapter of the bundled
 * ConcatAdapter copy in MomentsAdapter kind 0). Only the members that code uses.
 */
public final class ActionCallback {
    public final RecyclerView.Adapter adapter;
    public final ViewTypeLookup viewTypeLookup;
    public int cachedItemCount;

    public ActionCallback(RecyclerView.Adapter adapter, ProfileRefresh controller, CallRef viewTypeStorage, Object stableIdLookup) {
        this.adapter = adapter;
        this.viewTypeLookup = new ViewTypeLookup(viewTypeStorage, this);
        this.cachedItemCount = adapter.getItemCount();
    }
}
