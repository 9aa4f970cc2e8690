package app.chat;

import android.view.View;

/**
 * Plain holder around itemView with no state of its own.
 */
public final class ListViewHolder extends e2.u1_2 {

    public ListViewHolder(View itemView) {
        super(itemView);
    }
}
