/*
 * Converts the entered text to hundredths, checks it against maxAmount in the same unit, and posts
 * it with a request id stored on the BonusDetailDialog. While the request runs, loading blocks
 * further taps, and the buttons, input and dialog cancel are locked. MultiCallback receives the
 * same dialog and views.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Parses the entered amount into cents and submits the withdrawal, keeping the same request id while amount and lot stay unchanged.
 */
public final class WithdrawClickListener implements View.OnClickListener {
    public final BonusDetailDialog game;
    public final EditText amountInput;
    public final long maxAmount;
    public final String lot;
    public final Button submitButton;
    public final Button cancelButton;
    public final AlertDialog confirmDialog;

    public WithdrawClickListener(BonusDetailDialog game, EditText amountInput, long maxAmount, String lot, Button submitButton, Button cancelButton, AlertDialog confirmDialog) {
        this.game = game;
        this.amountInput = amountInput;
        this.maxAmount = maxAmount;
        this.lot = lot;
        this.submitButton = submitButton;
        this.cancelButton = cancelButton;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public final void onClick(View v) {
        final BonusDetailDialog dialog = game;
        final EditText amountText = amountInput;
        if (dialog.loading) {
            return;
        }
        long amount = 0L;
        try {
            // movePointRight(2) shifts two decimal places, and longValueExact throws if any
            // fraction remains. So "12.5" gives 1250, while "12.345", empty or non-numeric text
            // leaves amount at 0.
            amount = new BigDecimal(amountText.getText().toString().trim()).movePointRight(2).longValueExact();
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            // Invalid user input is rejected by the range check below.
        }
        // Zero, negative, unparsable and over-limit amounts all stop here with an inline error and
        // send nothing.
        if (amount <= 0L || amount > maxAmount) {
            amountText.setError("请输入可提现范围内的金额，最多两位小数");
            return;
        }
        // When amount and lot are unchanged, the id is reused, so a resubmission carries the same
        // id. Changing either value creates a new UUID.
        if (dialog.pendingLabel == null || dialog.pendingAmount != amount || !lot.equals(dialog.pendingStatus)) {
            dialog.pendingLabel = UUID.randomUUID().toString();
            dialog.pendingAmount = amount;
            dialog.pendingStatus = lot;
        }
        // Set before the request goes out so a second tap returns at the loading check above.
        dialog.loading = true;
        submitButton.setEnabled(false);
        cancelButton.setEnabled(false);
        amountText.setEnabled(false);
        confirmDialog.setCancelable(false);

        dialog.store.request("/chat/trading/game/bonus/withdrawals", ApiClient.jsonOf(
                "id", dialog.pendingLabel,
                "lot", lot,
                "amount", amount), new MultiCallback(dialog, confirmDialog, submitButton, cancelButton, amountText));
    }
}
