package app.chat;

import android.view.View;

import app.list.ListItemHolder;

/**
 * Adds no state or behaviour beyond the ListItemHolder constructor.
 */
public final class ItemViewHolder extends ListItemHolder {
    public ItemViewHolder(View itemView) { super(itemView); }
}
