package app.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds no state or behaviour beyond the RecyclerView.ViewHolder constructor.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) { super(itemView); }
}
