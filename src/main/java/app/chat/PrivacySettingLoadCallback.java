/*
 * Applies a privacy-settings response to PrivacySettingsView. Mode 0 sets findByPhone and any
 * other mode sets showPhoneToFriends. Each path returns immediately once canShowDialogs() is
 * false. Otherwise it passes any error to onError, or writes the flag and calls populate.
 */
package app.chat;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * JsonCallback that populates a {@link PrivacySettingsView} from the privacy-settings payload.
 * Two flavors, selected by {@link #mode}: one reads the "allowPhoneSearch" flag, the other
 * reads "sharePhoneWithFriends".
 */
public final class PrivacySettingLoadCallback implements JsonCallback {
    public final int mode;
    public final PrivacySettingsView settings;
    public final Consumer onError;

    public PrivacySettingLoadCallback(PrivacySettingsView settings, Consumer onError, int mode) {
        this.mode = mode;
        this.settings = settings;
        this.onError = onError;
    }

    @Override
    public final void onResult(JSONObject json, Exception e) {
        switch (mode) {
            case 0: {
                // findByPhone: allowPhoneSearch
                PrivacySettingsView settings = this.settings;
                if (!settings.canShowDialogs()) return;
                if (e != null) {
                    onError.accept(e);
                } else {
                    // A response without the key leaves phone search allowed, because the default
                    // is true.
                    settings.findByPhone = json.optBoolean("allowPhoneSearch", true);
                    settings.populate();
                }
                return;
            }
            default: {
                // showPhoneToFriends: sharePhoneWithFriends
                PrivacySettingsView settings = this.settings;
                if (!settings.canShowDialogs()) return;
                if (e != null) {
                    onError.accept(e);
                } else {
                    // Here the default is false, so a missing key turns sharing off, unlike the
                    // true default for phone search.
                    settings.showPhoneToFriends = json.optBoolean("sharePhoneWithFriends", false);
                    settings.populate();
                }
                return;
            }
        }
    }
}
