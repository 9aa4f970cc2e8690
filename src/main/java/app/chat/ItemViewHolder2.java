/*
 * A minimal RecyclerView view holder that only wraps the given item view, with no fields or
 * binding logic of its own.
 */
package app.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public ItemViewHolder2(View view) {
        super(view);
    }
}
