/*
 * Reacts to switch changes. Mode 0 sends a chat's pin and mute states to the server, and any other
 * mode stores the calendar reminder setting.
 */
package app.chat;

import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.Switch;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public SwitchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0:
                ChatSettingsPanel owner = (ChatSettingsPanel) target;
                Switch mute = owner.muteSwitch, pin = owner.pinSwitch;
                // Changes are ignored while busy or inactive. Setting busy and disabling both
                // switches blocks further changes while the request runs.
                if (pin == null || mute == null || owner.busy || !owner.isActive()) {
                    return;
                }
                owner.busy = true;
                pin.setEnabled(false);
                mute.setEnabled(false);
                // Both switches are read, so the request carries the full pinned and muted pair
                // whichever switch changed.
                boolean p = pin.isChecked(), m = mute.isChecked();
                owner.jsonHelper.post("PATCH",
                        "/chat/conversations/" + Uri.encode(owner.conversation.optString("id"))
                                + "/preferences",
                        ApiClient.jsonOf("pinned", p, "muted", m),
                        new ChatSettingsCallback(owner, p, m));
                return;
            default:
                EconomicCalendarView owner1 = (EconomicCalendarView) this.target;
                owner1.reminderEnabled = isChecked;
                // The field is set even when there is no fetcher, in which case nothing is saved.
                // Upcoming events are notified only when the reminder is turned on.
                if (owner1.fetcher != null) {
                    owner1.fetcher.updateValue("calendar.remind", isChecked);
                }
                if (isChecked) {
                    owner1.notifyUpcomingEvents();
                }
                return;
        }
    }
}
