/*
 * Handles taps on the account-switch dialog's buttons. Mode 0 opens a confirmation alert whose
 * positive button passes control to a DialogClickListener. Any other mode closes the owner dialog.
 * Neither path does anything while the owner's shown flag is set.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

public final class AccountSwitchClickListener implements View.OnClickListener {
    public final AccountSwitchDialog owner;
    public final int mode;

    /**
     * @param mode 0 = confirm switching account, otherwise close
     */
    public AccountSwitchClickListener(AccountSwitchDialog owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                AccountSwitchDialog d = owner;
                if (!d.isValid() || d.shown) break;
                // The alert is stored in the owner's alertDialog field before it is shown. Its
                // positive button hands code 1 and the owner to DialogClickListener, and the
                // negative button passes no listener, so it only dismisses.
                d.alertDialog = new AlertDialog.Builder(d.activity)
                        .setTitle("切换到其他账号？")
                        .setMessage("当前账号的登录将加密保留，验证新账号后即可随时切换。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续切换", new DialogClickListener(1, d))
                        .create();
                d.alertDialog.show();
                break;
            }
            default: {
                AccountSwitchDialog d = owner;
                if (d.shown) break;
                d.close();
                break;
            }
        }
    }
}
