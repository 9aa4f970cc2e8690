/*
 * Applies a date-range choice from a popup menu to a SettlementDialog, matching the menu item by
 * its title text. The custom-date entry opens a date picker whose result goes to
 * DateSelectListener mode 0. Every other entry resets the selection to initialDate, collapses the
 * view and reloads page 1.
 */
package app.chat;

import android.app.DatePickerDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.time.LocalDate;
import java.time.ZoneId;

public final class DateFilterMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final SettlementDialog owner;

    public DateFilterMenuListener(SettlementDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        SettlementDialog settlement = owner;
        LocalDate initialDate = settlement.initialDate;

        String title = item.getTitle().toString();
        if (title.equals("自定义日期")) {
            DatePickerDialog picker = new DatePickerDialog(
                    settlement.context.activity,
                    new DateSelectListener(0, settlement),
                    settlement.selectedDate.getYear(),
                    settlement.selectedDate.getMonthValue() - 1,
                    settlement.selectedDate.getDayOfMonth());
            // Caps the picker at the start of initialDate in the system time zone, so no later day
            // can be chosen.
            picker.getDatePicker().setMaxDate(initialDate
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            picker.show();
            return true;
        }
        settlement.selectedDate = initialDate;
        // The titles 最近7天 and 最近30天 map to 7 and 30 days. Any other title falls back to 1.
        settlement.days = title.equals("最近7天") ? 7 : title.equals("最近30天") ? 30 : 1;
        settlement.expanded = false;
        settlement.loadPage(1);
        return true;
    }
}
