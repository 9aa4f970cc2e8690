/*
 * The which index selects the key, so keys must be in the same order as the dialog's items. apply
 * writes the value in the background, then UserSession.syncDevice runs with the host's activity.
 * Taps that arrive after the settings page can no longer show are ignored, and nothing is saved.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Multi-choice toggle that stores each choice in preferences right away and then notifies the push manager.
 */
public final class PrefChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final SettingsPage host;
    public final SharedPreferences prefs;
    public final String[] keys;

    public PrefChoiceListener(SettingsPage host, SharedPreferences prefs, String[] keys) {
        this.host = host;
        this.prefs = prefs;
        this.keys = keys;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        final SettingsPage host = this.host;
        if (!host.canShow()) return;
        SharedPreferences prefs = this.prefs;
        String[] keys = this.keys;
        prefs.edit().putBoolean(keys[which], isChecked).apply();
        UserSession.syncDevice(host.activity);
    }
}
