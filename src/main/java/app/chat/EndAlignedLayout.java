/*
 * FrameLayout whose layout or measure pass is customised by type for the panel it was built with.
 * Any other type falls back to plain FrameLayout behaviour for that pass. Each cast of the panel
 * happens only on its own type's branch.
 */
package app.chat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Type 0 pins the panel's letter index to the right edge, type 1 fixes the height. The panel must
 * be a ContactsPanel or a LiveRoomCard to match.
 */
public final class EndAlignedLayout extends FrameLayout {
    public final int type;
    public final LinearLayout panel;

    public EndAlignedLayout(LinearLayout panel, Context context, int type) {
        super(context);
        this.type = type;
        this.panel = panel;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        switch (this.type) {
            case 0:
                super.onLayout(changed, left, top, right, bottom);
                // The cast requires a ContactsPanel whenever type is 0. updateIndexLayout is
                // called after the normal child layout and before the index's layout params are
                // read.
                ContactsPanel panelHolder = (ContactsPanel) this.panel;
                panelHolder.updateIndexLayout();
                View letterIndex = panelHolder.letterIndex;
                FrameLayout.LayoutParams indexLp = (FrameLayout.LayoutParams) letterIndex.getLayoutParams();
                // EXACTLY specs force the index to the width and height stored in its params, so
                // these must be pixel sizes, not MATCH_PARENT or WRAP_CONTENT.
                letterIndex.measure(
                        View.MeasureSpec.makeMeasureSpec(indexLp.width, MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(indexLp.height, MeasureSpec.EXACTLY));
                // The index sits flush with this view's right edge, shifted down by topMargin. For
                // example, a 600 px wide layout with a 40×500 index and topMargin 20 gives bounds
                // (560, 20, 600, 520).
                letterIndex.layout(getWidth() - indexLp.width, indexLp.topMargin, getWidth(), indexLp.topMargin + indexLp.height);
                return;
            default:
                super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.type) {
            case 1:

                // Height becomes an exact spec of the larger of dp(124) and 37% of the offered
                // width. For example, a width of 1080 gives 399 px, which wins whenever dp(124) is
                // smaller.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(((LiveRoomCard) this.panel).dp(124), MeasureSpec.getSize(widthMeasureSpec) * 37 / 100), MeasureSpec.EXACTLY));
                return;
            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
        }
    }
}
