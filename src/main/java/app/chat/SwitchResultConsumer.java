/*
 * Completion callback for an account switch on AccountSwitchDialog; a null result means success
 * and closes the dialog. On failure, both kinds clear shown, re-enable the login and cancel
 * buttons, and make the system dialog cancelable again. They differ only in feedback: kind 0
 * relabels the button and shows a fixed "not switched" message, while any other kind shows the
 * error's own message, with a fallback when it has none.
 */
package app.chat;

import android.app.Dialog;
import android.widget.TextView;

import java.util.function.Consumer;

public final class SwitchResultConsumer implements Consumer {
    public final int kind;
    public final AccountSwitchDialog owner;

    public SwitchResultConsumer(AccountSwitchDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object result) {
        // A non-Exception result would throw ClassCastException here; null casts without error and
        // means success.
        Exception error = (Exception) result;
        switch (kind) {
            case 0: {
                final AccountSwitchDialog page = owner;
                TextView loginButton = page.loginButton;
                // Once the page is no longer valid, the result is ignored in both kinds.
                if (!page.isValid()) return;
                if (error == null) {
                    page.close();
                    return;
                }
                page.shown = false;
                loginButton.setEnabled(true);
                page.cancelButton.setEnabled(true);
                loginButton.setText("重试切换");
                page.statusText.setText("切换未完成，请重试。当前账号尚未切换。");
                Dialog systemDialog = page.systemDialog;
                if (systemDialog != null) systemDialog.setCancelable(true);
                return;
            }
            default: {
                final AccountSwitchDialog page = owner;
                if (!page.isValid()) return;
                if (error == null) {
                    page.close();
                    return;
                }
                page.shown = false;
                page.loginButton.setEnabled(true);
                page.cancelButton.setEnabled(true);
                page.statusText.setText(error.getMessage() == null ? "切换失败，请重试" : error.getMessage());
                Dialog systemDialog = page.systemDialog;
                if (systemDialog != null) systemDialog.setCancelable(true);
                return;
            }
        }
    }
}
