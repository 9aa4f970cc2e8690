/*
 * Click handler for a finance market list: mode 0 makes index the sort column, and any other mode
 * makes it the category. Both then call rebuildList.
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.FinanceMarketActivity;

public final class FinanceTabListener implements View.OnClickListener {
    public final int mode;
    public final FinanceMarketActivity activity;
    public final int index;

    public FinanceTabListener(FinanceMarketActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                FinanceMarketActivity owner = this.activity;
                // This must run before sortIndex is updated. A new column sorts descending, and
                // the same column again flips the order; for example, index 2 clicked twice gives
                // descending, then ascending.
                owner.descending =
                        owner.sortIndex != index || !owner.descending;
                owner.sortIndex = index;
                owner.rebuildList();
                return;
            default:
                int index = this.index;
                FinanceMarketActivity owner1 = this.activity;
                owner1.category = index;
                owner1.rebuildList();
                return;
        }
    }
}
