/*
 * Two-step date-range picking for a TradePanel. The first instance receives the chosen start date
 * and opens a second picker for the end date. That second instance carries the start date, checks
 * the span, and only then stores both dates on the panel and restores focus.
 */
package app.chat;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

// Mode 0 receives the start date and asks for the end date; otherwise the picked end date is applied.
public final class DateRangeSelector implements Consumer {
    public final int mode;
    public final TradePanel owner;
    public final LocalDate startDate;

    public DateRangeSelector(TradePanel tradePanel, LocalDate localDate, int i) {
        this.mode = i;
        this.owner = tradePanel;
        this.startDate = localDate;
    }

    @Override
    public final void accept(Object obj) {
        if (this.mode != 0) {
            LocalDate localDate = (LocalDate) obj;
            // DAYS.between counts whole days from start to end. An end 365 days after the start is
            // accepted; 366 days, or any end before the start, shows a toast and leaves the panel
            // unchanged.
            long between = ChronoUnit.DAYS.between(this.startDate, localDate);
            if (between < 0 || between > 365) {
                ChatUtils.showToast(this.owner.activity, "请选择不超过一年的有效日期范围");
                return;
            }
            TradePanel tradePanel = this.owner;
            tradePanel.date = this.startDate;
            tradePanel.endDate = localDate;
            tradePanel.rangeIndex = 3;
            tradePanel.restoreFocus();
            return;
        }
        LocalDate localDate2 = (LocalDate) obj;
        TradePanel tradePanel2 = this.owner;
        LocalDate localDate3 = tradePanel2.endDate;
        LocalDate localDate4 = this.startDate;
        // The end picker opens on the current endDate if it is not before the newly picked start,
        // and on this.startDate otherwise. The follow-up selector gets the picked date as its
        // start and mode 1.
        tradePanel2.showDatePicker("选择结束日期", localDate3 != null && !localDate3.isBefore(localDate2) ? localDate3 : localDate4, localDate4, new DateRangeSelector(tradePanel2, localDate2, 1));
    }
}
