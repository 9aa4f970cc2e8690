/*
 * Receives a chosen index from a picker and writes it back to GameSettingsView. With kind 0, the
 * index becomes selectedAmount and the view refreshes. With any other kind, index 0 clears the
 * time window, and any other index opens a 24-hour picker for the start time.
 */
package app.chat;

import android.app.TimePickerDialog;

import java.util.function.IntConsumer;

public final class TimeRangeConsumer implements IntConsumer {
    public final int kind;
    public final GameSettingsView owner;

    public TimeRangeConsumer(GameSettingsView settingsView, int kind) {
        this.kind = kind;
        this.owner = settingsView;
    }

    @Override
    public void accept(int index) {
        switch (kind) {
            case 0:
                GameSettingsView gameSettingsView = this.owner;
                gameSettingsView.selectedAmount = index;
                gameSettingsView.refreshState();
                return;
            default:
                GameSettingsView gameSettingsView2 = this.owner;
                // Setting both fields to -1 marks that no time window is set.
                if (index == 0) {
                    gameSettingsView2.startMinutes = -1;
                    gameSettingsView2.endMinutes = -1;
                    gameSettingsView2.refreshState();
                } else {
                    // Unset times default to 09:00 start and 17:00 end
                    int startMinutes = gameSettingsView2.startMinutes;
                    // Times are minutes since midnight. An unset start of -1 becomes 540 and opens
                    // the picker at 9:00, while a stored 615 opens it at 10:15.
                    final int startWithDefault = startMinutes >= 0 ? startMinutes : 9 * 60;
                    int endMinutes = gameSettingsView2.endMinutes;
                    final int endWithDefault = endMinutes >= 0 ? endMinutes : 17 * 60;
                    // The end value, defaulted to 1020 when unset, is handed to TimeSetListener
                    // along with the view. refreshState is not called on this path.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(gameSettingsView2.activity, new TimeSetListener(gameSettingsView2, endWithDefault, 0), startWithDefault / 60, startWithDefault % 60, true);
                    timePickerDialog.setTitle("开始时间（北京时间）");
                    timePickerDialog.show();
                }
                return;
        }
    }
}
