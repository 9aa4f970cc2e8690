/*
 * RecyclerView holder that only wraps the item view and caches no child views.
 */
package app.chat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ListViewHolder extends RecyclerView.ViewHolder {

    public ListViewHolder(View itemView) {
        super(itemView);
    }
}
