/*
 * Runs one mode-coded update against a TradePanel, usually when posted to a view or handler. One
 * group of modes sets a panel field (order type, leverage, range, filters, bracket preset) and
 * then redraws the panel. Another group only restores a vertical scroll offset held in value.
 * Redraws go through either refreshKeepingScroll or a full rebuild. Mode 8 chains into mode 10 so
 * that the scroll position survives its rebuild.
 */
package app.chat;

import android.app.AlertDialog;

public final class SettingsUpdateRunnable implements Runnable {
    public final int mode;
    public final TradePanel target;
    public final int value;

    public SettingsUpdateRunnable(TradePanel panel, int value, int mode) {
        this.mode = mode;
        this.target = panel;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TradePanel orderPanel = target;
                // The update runs only when the order type actually changes; the price field then
                // takes focus if the panel currently has one.
                if (orderPanel.orderTypeIndex != value) {
                    orderPanel.orderTypeIndex = value;
                    orderPanel.refreshKeepingScroll();
                    if (orderPanel.priceInput != null) {
                        orderPanel.priceInput.requestFocus();
                    }
                }
                return;
            // Unlike mode 4, this mode writes the leverage and refreshes even when the value is
            // unchanged.
            case 1:
                int lev = value;
                TradePanel p1 = target;
                p1.leverage = lev;
                p1.refreshKeepingScroll();
                return;
            case 2:
                // Here value is a pixel Y offset rather than an index. Modes 5, 6, 9, 10, 12 and
                // 14 do the same scroll.
                target.scrollView.scrollTo(0, value);
                return;
            case 3:
                int orderType = value;
                TradePanel p2 = target;
                p2.orderTypeIndex = orderType;
                // Unlike mode 0, this mode always sets the type and calls buildOrderPanel, with no
                // change check and no refocus.
                p2.buildOrderPanel();
                return;
            case 4:
                TradePanel orderPanel2 = target;
                int levValue = value;
                if (orderPanel2.leverage != levValue) {
                    orderPanel2.leverage = levValue;
                    orderPanel2.buildOrderPanel();
                }
                return;
            case 5:
                target.scrollView.scrollTo(0, value);
                return;
            case 6:
                target.scrollView.scrollTo(0, value);
                return;
            case 7:
                // Default instrument picker; value is the checked item
                TradePanel coinPanel = target;
                AlertDialog.Builder coinBuilder = new AlertDialog.Builder(coinPanel.activity).setTitle("默认交易品种");
                String[] coinNames = {"比特币", "黄金", "恒指"};
                OptionClickListener coinListener = new OptionClickListener(coinPanel, 3);
                // The list shows three instruments, and the item at index value is pre-checked.
                coinBuilder.setSingleChoiceItems(coinNames, value, coinListener).show();
                return;
            case 8:
                // Index 3 is the custom range, which only shows a notice
                TradePanel rangePanel = target;
                if (value == 3) {
                    rangePanel.showDemoDialog("自定义时间", "演示数据仅用于预览。正式账户接入后可查看指定日期的收益。未修改当前周期。");
                } else {
                    rangePanel.rangeIndex = value;
                    // The offset is read before rebuild, which replaces the content and can reset
                    // the scroll position.
                    int scrollY = rangePanel.scrollView.getScrollY();
                    rangePanel.rebuild();
                    // The restore is posted rather than run directly, so the mode-10 scroll
                    // happens after this call returns and is applied to the rebuilt content.
                    rangePanel.scrollView.post(new SettingsUpdateRunnable(rangePanel, scrollY, 10));
                }
                return;
            case 9:
                target.scrollView.scrollTo(0, value);
                return;
            case 10:
                target.scrollView.scrollTo(0, value);
                return;
            case 11:
                TradePanel psPanel = target;
                psPanel.positionSymbolFilter = value;
                psPanel.refreshKeepingScroll();
                return;
            case 12:
                target.scrollView.scrollTo(0, value);
                return;
            case 13:
                TradePanel etPanel = target;
                etPanel.entrustTypeFilter = value;
                etPanel.refreshKeepingScroll();
                return;
            case 14:
                target.scrollView.scrollTo(0, value);
                return;
            // Every mode above 14, not only 15, falls through to setting the bracket preset.
            default:
                TradePanel presetPanel = target;
                int preset = value;
                presetPanel.bracketPresetIndex = preset;
                presetPanel.refreshKeepingScroll();
                return;
        }
    }
}
