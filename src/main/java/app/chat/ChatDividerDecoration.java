/*
 * Draws divider lines under RecyclerView rows, with the mode choosing the host and the rule for
 * which rows get one. Mode 0 reads a GroupCreateDialog's filtered contacts; any other mode uses a
 * NativeChatActivity and the item count. Lines are painted in onDraw, beneath the row views, and
 * only for visible children whose adapter position passes the mode's test.
 */
package app.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatDividerDecoration extends RecyclerView.ItemDecoration {
    public final int mode;
    /**
     * Cast to GroupCreateDialog in mode 0 and to NativeChatActivity otherwise, so a host of the
     * wrong type makes onDraw throw ClassCastException.
     */
    public final Object host;

    public ChatDividerDecoration(int mode, Object host) {
        this.mode = mode;
        this.host = host;
    }

    // Draws a separator line under each list row.
    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        Paint paint;
        int mode = this.mode;
        Object host = this.host;
        switch (mode) {
            case 0:
                paint = new Paint();
                paint.setColor(-1511953);
                GroupCreateDialog chatsLogic = (GroupCreateDialog) host;
                ArrayList<?> items = chatsLogic.filteredContacts;
                int y = 0;
                paint.setStrokeWidth((float) chatsLogic.dp(1.0f));
                while (y < recyclerView.getChildCount()) {
                    View child = recyclerView.getChildAt(y);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    // Children without a holder, or not yet bound to an adapter position, get a
                    // negative position and are skipped.
                    int position = holder != null ? holder.getAbsoluteAdapterPosition() : -1;
                    // Only rows backed by a JSONObject in filteredContacts get a line, starting
                    // 108 dp in and one pixel above the row's bottom.
                    if (position >= 0 && position < items.size() && (items.get(position) instanceof JSONObject)) {
                        canvas.drawLine((float) chatsLogic.dp(108.0f), (float) (child.getBottom() - 1), (float) recyclerView.getWidth(), (float) (child.getBottom() - 1), paint);
                    }
                    y++;
                }
                return;
            default:
                paint = new Paint();
                NativeChatActivity app = (NativeChatActivity) host;
                paint.setColor(-1512215);
                paint.setStrokeWidth((float) app.dp(1));
                for (int childIndex = 0; childIndex < recyclerView.getChildCount(); childIndex++) {
                    int position2;
                    View child = recyclerView.getChildAt(childIndex);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder == null) {
                        position2 = -1;
                    } else {
                        position2 = holder.getAbsoluteAdapterPosition();
                    }
                    // The first and last items get no line: this check skips position 0 and the
                    // next skips itemCount - 1. With 5 items, lines go under positions 1, 2 and 3.
                    if (position2 > 0) {
                        RecyclerView.ViewHolder holder2 = recyclerView.getChildViewHolder(child);
                        int position3 = holder2 == null ? -1 : holder2.getAbsoluteAdapterPosition();
                        if (position3 < state.getItemCount() - 1) {
                            // The line starts 68 dp past the left padding and stops at the right
                            // padding.
                            canvas.drawLine((float) (recyclerView.getPaddingLeft() + app.dp(68)), (float) child.getBottom(), (float) (recyclerView.getWidth() - recyclerView.getPaddingRight()), (float) child.getBottom(), paint);
                        }
                    }
                }
                return;
        }
    }
}
