/*
 * Click handler that runs the given action only while its SettingsPage host is showing, so taps
 * that arrive after the page is hidden do nothing; both kinds behave the same.
 */
package app.chat;

import android.view.View;

public final class GuardedClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsPage host;
    public final Runnable action;

    public GuardedClickListener(SettingsPage host, Runnable action, int kind) {
        this.kind = kind;
        this.host = host;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (this.host.isShowing()) {
                    this.action.run();
                }
                return;
            default:
                if (this.host.isShowing()) {
                    this.action.run();
                }
                return;
        }
    }
}
