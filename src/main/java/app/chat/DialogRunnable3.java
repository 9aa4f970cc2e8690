/*
 * Runs one market-panel UI action on the held MarketPanel, chosen by the mode given at
 * construction. The actions are going back, opening the search, alert, period-picker or chart
 * dialogs, and toggling the watchlist filter, the star on the selected item or the average line.
 * After each toggle it redraws the list or the detail view. Dialog button clicks are passed on to
 * DialogChoiceListener, DialogClickListener and IndexConsumer with their own mode numbers.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

public final class DialogRunnable3 implements Runnable {
    public final int mode;

    public final MarketPanel owner;

    public DialogRunnable3(MarketPanel marketPanel, int i) {
        this.mode = i;
        this.owner = marketPanel;
    }

    @Override
    public final void run() {
        MarketPanel ownerRef;
        switch (this.mode) {
            // Modes 0 and 1 behave the same and only call onBack.
            case 0:
                this.owner.onBack();
                return;
            case 1:
                this.owner.onBack();
                return;
            case 2:
                ownerRef = this.owner;
                EditText inputView = new EditText(ownerRef.activity);
                inputView.setSingleLine(true);
                // Prefills the current query so an earlier search can be edited instead of
                // retyped.
                inputView.setText(ownerRef.query);
                inputView.setHint("名称或合约代码");
                new AlertDialog.Builder(ownerRef.activity).setTitle("搜索行情").setView(inputView).setPositiveButton("搜索", new DialogChoiceListener(ownerRef, inputView, 8)).setNeutralButton("清除", new DialogClickListener(8, ownerRef)).setNegativeButton("取消", null).show();
                return;
            case 3:
                new AlertDialog.Builder(this.owner.activity).setTitle("行情提醒").setMessage("接入真实报价后可设置价格提醒。").setPositiveButton("关闭", null).show();
                return;
            case 4:
                ownerRef = this.owner;
                // Flips the flag and then calls showList so the list is rebuilt under the new
                // filter.
                ownerRef.watchlistOnly = !ownerRef.watchlistOnly;
                ownerRef.showList();
                return;
            case 5:
                ownerRef = this.owner;
                // Toggles the star of the item at selectedIndex, and showDetail redraws so the new
                // state is visible.
                ownerRef.toggleStar(ownerRef.selectedIndex);
                ownerRef.showDetail();
                return;
            case 6:
                ownerRef = this.owner;
                String[] periods = ownerRef.periods;
                // Searches for the index of the current period so the dialog can preselect it; for
                // example, if period equals periods[1], the loop stops at 1.
                int i4 = 0;
                while (true) {
                    // Falls back to the fourth period when the current one is not listed
                    if (i4 >= periods.length) {
                        i4 = 3;
                        break;
                    }
                    if (periods[i4].equals(ownerRef.period)) {
                        break;
                    }
                    i4 = i4 + 1;
                }
                // A picked item goes through DialogClickListener mode 7 into IndexConsumer mode 0,
                // which is bound to this panel.
                IndexConsumer consumer = new IndexConsumer(0, ownerRef);
                new AlertDialog.Builder(ownerRef.activity).setTitle("选择周期").setSingleChoiceItems(periods, i4, new DialogClickListener(7, consumer)).setNegativeButton("取消", null).show();
                return;
            case 7:
                ownerRef = this.owner;
                ownerRef.showAverage = !ownerRef.showAverage;
                ownerRef.showDetail();
                return;
            default:
                // Mode 8 and any other unlisted value show the chart in a frame of full width and
                // 305 dp height. The title reads column 0 of codeTable at selectedIndex, so
                // selectedIndex must be a valid row index.
                ownerRef = this.owner;
                FrameLayout frameLayout = new FrameLayout(ownerRef.activity);
                frameLayout.addView(ownerRef.createChart(), new FrameLayout.LayoutParams(-1, ownerRef.dp(305)));
                new AlertDialog.Builder(ownerRef.activity).setTitle(MarketPanel.codeTable[ownerRef.selectedIndex][0] + " · " + ownerRef.period + " · 演示").setView(frameLayout).setPositiveButton("关闭", null).show();
                return;
        }
    }
}
