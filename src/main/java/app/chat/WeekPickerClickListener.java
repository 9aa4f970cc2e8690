/*
 * Click handler for EconomicCalendarView, chosen by mode. Mode 0 runs the external listener. Mode
 * 1 resets the remembered month and rebuilds the content. Any other mode leaves week mode and
 * opens a date picker limited to a short window around today.
 */
package app.chat;

import android.app.DatePickerDialog;
import android.view.View;

public final class WeekPickerClickListener implements View.OnClickListener {

    public final EconomicCalendarView wrapper;

    public final int mode;

    public WeekPickerClickListener(EconomicCalendarView wrapper, int mode) {
        this.mode = mode;
        this.wrapper = wrapper;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        EconomicCalendarView calendarView = this.wrapper;
        switch (mode) {
            case 0:
                calendarView.listener.run();
                return;
            case 1:
                // Clearing lastMonth means buildContent no longer sees the previously shown month.
                calendarView.lastMonth = "";
                calendarView.buildContent();
                return;
            default:
                calendarView.weekMode = false;
                // LocalDate months run 1–12 and DatePicker months run 0–11, hence the −1.
                DatePickerDialog dialog = new DatePickerDialog(calendarView.activity, new DateSelectListener(1, calendarView), calendarView.selectedDate.getYear(), calendarView.selectedDate.getMonthValue() - 1, calendarView.selectedDate.getDayOfMonth());
                // The window runs from the start of yesterday to the start of the sixth day after
                // today, in SHANGHAI_ZONE. If today is the 10th, it covers 9th 00:00 through 16th
                // 00:00.
                dialog.getDatePicker().setMinDate(calendarView.today.minusDays(1L).atStartOfDay(EconomicCalendarView.SHANGHAI_ZONE).toInstant().toEpochMilli());
                dialog.getDatePicker().setMaxDate(calendarView.today.plusDays(6L).atStartOfDay(EconomicCalendarView.SHANGHAI_ZONE).toInstant().toEpochMilli());
                dialog.show();
                return;
        }
    }
}
