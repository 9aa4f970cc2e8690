package app.chat;

import android.view.View;

/**
 * Strategy-centre instrument chip: kind 1 filters the sample strategies by the chip's category.
 */
public final class ActionClickListener9 implements View.OnClickListener {
    public final TradePanel panel;
    public final String value;
    public final int kind;

    public ActionClickListener9(TradePanel panel, String value, int kind) {
        this.panel = panel;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        panel.orderNote = value;
        panel.refreshKeepingScroll();
    }
}
