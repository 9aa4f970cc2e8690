package app.chat;

import android.view.View;

/**
 * Carries only the given item view and adds no state of its own.
 */
public final class ItemViewHolder2 extends e2.u1_2 {
    public ItemViewHolder2(View view) {
        super(view);
    }
}
