/*
 * Drives a two-step date-range pick for the archive panel: the first pick fixes the start of a day
 * and reopens the picker for the end date, and the second pick closes the range and reloads the
 * archive.
 */
package app.chat;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Calendar;

public final class DateSelectListener2 implements DatePickerDialog.OnDateSetListener {
    public final ChatArchivePanel owner;
    public final boolean isEndDate;
    public final long minTime;

    public DateSelectListener2(ChatArchivePanel owner, boolean isEndDate, long minTime) {
        this.owner = owner;
        this.isEndDate = isEndDate;
        this.minTime = minTime;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Start dates get 00:00:00.000 and end dates 23:59:59.999, so picking the same day twice
        // covers that whole day; month is zero-based, as DatePicker delivers it.
        calendar.set(year, month, dayOfMonth, isEndDate ? 23 : 0, isEndDate ? 59 : 0, isEndDate ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, isEndDate ? 999 : 0);
        ChatArchivePanel owner = this.owner;
        if (!isEndDate) {
            owner.showDatePicker(calendar.getTimeInMillis(), true);
        } else {
            long selectedEnd = calendar.getTimeInMillis();
            // An end earlier than minTime leaves the stored range untouched and only shows a
            // toast.
            if (selectedEnd < minTime) {
                Toast.makeText(owner.activity, "结束日期不能早于开始日期", Toast.LENGTH_SHORT).show();
            } else {
                owner.fromTime = minTime;
                owner.toTime = calendar.getTimeInMillis();
                owner.dateFilter.setText("已选日期 \u2304");
                owner.loadPage(false);
            }
        }
    }
}
