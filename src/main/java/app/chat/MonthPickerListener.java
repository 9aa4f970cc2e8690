package app.chat;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import app.chat.widget.AppSession;

import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Applies a date picked in a DatePickerDialog as a whole month. The day argument is never used.
 */
public final class MonthPickerListener implements DatePickerDialog.OnDateSetListener {
    public final AppSession controller;
    public final LocalDate baseDate;

    public MonthPickerListener(AppSession base, LocalDate date2) {
        this.controller = base;
        this.baseDate = date2;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based
        YearMonth target = YearMonth.of(year, month + 1);
        AppSession cur = controller;
        cur.series = target;
        cur.mode = 3;
        // baseDate is reduced to a YearMonth, so only its year and month reach setRange.
        cur.setRange(target, YearMonth.from(baseDate));
    }
}
