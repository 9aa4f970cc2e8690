/*
 * Two-step start/end time picker for GameSettingsView, with times kept as minutes since midnight.
 * Kind 0 receives the start time and opens a second 24-hour picker whose kind-1 listener carries
 * that start. Kind 1 rejects an end equal to the start; otherwise it stores both values and
 * refreshes the view.
 */
package app.chat;

import cn.cyvenor.qingchat.NativeChatActivity;

public final class TimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {
    public final int kind;
    public final GameSettingsView owner;
    public final int minutes;

    public TimeSetListener(GameSettingsView owner, int minutes, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.minutes = minutes;
    }

    @Override
    public final void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
        switch (kind) {
            case 0: {
                // Start time chosen; ask for the end time next
                GameSettingsView view = owner;
                NativeChatActivity activity = view.activity;
                // The chosen start is packed as hour * 60 + minute; for example, 21:30 becomes
                // 1290.
                android.app.TimePickerDialog.OnTimeSetListener callback = new TimeSetListener(view, hour * 60 + minute, 1);
                int current = minutes;
                // The end picker opens preset to this listener's minutes split back into hour and
                // minute; for example, 1290 shows 21:30.
                int duration = current / 60;
                int remainder = current % 60;
                android.app.TimePickerDialog dialog = new android.app.TimePickerDialog(activity, callback, duration, remainder, true);
                dialog.setTitle("结束时间（北京时间）");
                dialog.show();
                return;
            }
            default: {
                int total = hour * 60 + minute;
                GameSettingsView view = owner;
                // Only equality is rejected; an end earlier than the start is stored as is.
                if (minutes == total) {
                    ChatUtils.showToast(view.activity, "起止时间须不同");
                } else {
                    view.startMinutes = minutes;
                    view.endMinutes = total;
                    view.refreshState();
                }
                return;
            }
        }
    }
}
