/*
 * Click handler for a MarketPanel item: it stores the item's position as selectedIndex, resets
 * tabIndex to 0 and then calls showDetail, in that order; both kinds do the same.
 */
package app.chat;

import android.view.View;

public final class PageSelectListener implements View.OnClickListener {
    public final int kind;
    public final MarketPanel holder;
    public final int position;

    public PageSelectListener(MarketPanel holder, int position, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.holder.selectedIndex = this.position;
                this.holder.tabIndex = 0;
                this.holder.showDetail();
                return;
            default:
                this.holder.selectedIndex = this.position;
                this.holder.tabIndex = 0;
                this.holder.showDetail();
                return;
        }
    }
}
