/*
 * Sends a privacy switch change to the server as a PUT with the new checked state. Kind 0 updates
 * phone-search discovery, and any other kind updates phone sharing with friends.
 */
package app.chat;

import android.widget.CompoundButton;
import android.widget.Switch;

public final class PrivacySwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final PrivacySettingsView settingsPage;
    public final Switch toggle;

    public PrivacySwitchListener(PrivacySettingsView page, Switch sw, int kind) {
        this.kind = kind;
        this.settingsPage = page;
        this.toggle = sw;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrivacySettingsView page = this.settingsPage;
        // The page is flagged locked and the switch disabled before the request goes out.
        // PhoneSearchCallback receives the matching code, 0 or 1.
        page.locked = true;
        toggle.setEnabled(false);
        ApiClient api = page.router;
        
        if (this.kind != 0) {
             PhoneSearchCallback cb = new PhoneSearchCallback(page, 1);
             api.post("PUT", "/chat/phone-privacy", ApiClient.jsonOf("sharePhoneWithFriends", isChecked), cb);
        } else {
            PhoneSearchCallback cb = new PhoneSearchCallback(page, 0);
            api.post("PUT", "/chat/phone-discovery", ApiClient.jsonOf("allowPhoneSearch", isChecked), cb);
        }
    }
}
