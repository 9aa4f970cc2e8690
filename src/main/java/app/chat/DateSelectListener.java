/*
 * Date-picker callback whose type picks the target. Type 0 updates a SettlementDialog, 1 moves an
 * EconomicCalendarView, and any other type passes the date to a Consumer. The target must match
 * the type or the cast fails.
 */
package app.chat;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.time.LocalDate;
import java.util.function.Consumer;

/**
 * 日期选择监听器
 */
public final class DateSelectListener implements DatePickerDialog.OnDateSetListener
{
	public final int type;
	public final Object target;

	public DateSelectListener(int type, Object target)
	{
		this.type = type;
		this.target = target;
	}

	@Override
	public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
	{
		// DatePicker months are zero-based, hence month + 1 in every branch.
		switch (type)
		{
		// 结算对话框
		case 0:
			SettlementDialog settlementDialog;
			// 结算对话框.所选日期 = 本地日期.of(年, 月 + 1, 日)
			settlementDialog = (SettlementDialog)target;
			settlementDialog.selectedDate = LocalDate.of(year, month + 1, dayOfMonth);
			settlementDialog.days = 1;
			settlementDialog.expanded = false;
			// 结算对话框.加载页面(1)
			settlementDialog.loadPage(1);
			break;

		// 经济日历视图
		case 1:
			final LocalDate selectedDate;
			// 本地日期 = 本地日期.of(年, 月 + 1, 日)
			EconomicCalendarView calendarView = (EconomicCalendarView)target;
			selectedDate = LocalDate.of(year, month + 1, dayOfMonth);
			calendarView.weekMode = false;
			calendarView.expanded = false;
			// The calendar shows a five-day window from windowStart to windowStart+4, and a date
			// outside it moves the start two days before that date. With a window starting on the
			// 10th, picking the 20th gives a window from the 18th to the 22nd.
			calendarView.selectedDate = selectedDate;

			// 本地日期.isBefore(经济日历视图.开始窗口) || 本地日期.isAfter(经济日历视图.开始窗口.plusDays(4))
			if (selectedDate.isBefore(calendarView.windowStart) || selectedDate.isAfter(calendarView.windowStart.plusDays(4L)))
				// 经济日历视图.开始窗口 = 本地日期.minusDays(2)
				calendarView.windowStart = selectedDate.minusDays(2L);
			calendarView.buildContent();
			break;

		// 通用
		default:
			// 消费者.accept(本地日期.of(年, 月 + 1, 日))
			((Consumer)target).accept(LocalDate.of(year, month + 1, dayOfMonth));
		}
	}
}
