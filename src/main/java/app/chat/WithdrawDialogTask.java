/*
 * Runnable that builds the profit-withdrawal request dialog for a BonusDetailDialog: it returns
 * early while loading, shows the tier with the claimable amount and a manual-review note, and
 * pre-fills the amount field with the whole balance in yuan.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;

public final class WithdrawDialogTask implements Runnable {
    public final BonusDetailDialog dialogHost;
    public final String walletName;
    public final String tierName;
    public final long balanceCents;

    public WithdrawDialogTask(BonusDetailDialog dialogHost, String walletName, String tierName, long balanceCents) {
        this.dialogHost = dialogHost;
        this.walletName = walletName;
        this.tierName = tierName;
        this.balanceCents = balanceCents;
    }

    @Override
    public final void run() {
        BonusDetailDialog dialogHost = this.dialogHost;
        Activity activity = dialogHost.activity;
        if (dialogHost.loading) {
            return;
        }
        LinearLayout layout = dialogHost.createColumn();
        layout.setPadding(dialogHost.dp(18), dialogHost.dp(10), dialogHost.dp(18), 0);
        layout.addView(dialogHost.createText(tierName + " · 可申请 " + BonusDetailDialog.formatAmount(balanceCents), 14, -16034244, true));
        layout.addView(dialogHost.createText("提交后由后台审核，审核通过后人工打款。", 13, -10325398, false));
        EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        // Decimal number input
        editText.setInputType(8194);
        editText.setHint("提现金额（元）");
        // BigDecimal.valueOf(cents, 2) moves the decimal point two places: 12345 becomes "123.45"
        // and 5 becomes "0.05".
        editText.setText(BigDecimal.valueOf(balanceCents, 2).toPlainString());
        layout.addView(editText);
        // Both buttons get null listeners here; the real submit handler is attached below.
        AlertDialog create = new AlertDialog.Builder(activity).setTitle("申请利润提现").setView(layout).setNegativeButton("取消", null).setPositiveButton("提交审核", null).create();
        create.show();
        // getButton only returns the buttons after show(), and a listener set directly on the
        // button replaces the builder's auto-dismiss, so the dialog can stay open while
        // WithdrawClickListener handles the submit.
        Button button = create.getButton(-1);
        Button button2 = create.getButton(-2);
        button.setOnClickListener(new WithdrawClickListener(this.dialogHost, editText, this.balanceCents, this.walletName, button, button2, create));
    }
}
