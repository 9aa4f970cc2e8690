/*
 * Runs one of twelve fund-panel actions against a shared FundPanel, chosen by the kind fixed at
 * construction. Most kinds only show an alert. The rest read and write the panel's withdrawal
 * state (withdrawPending, withdrawBanned, withdrawInput, hint, note) and call fundStore.run()
 * after changing it. Withdrawal flows through kind 7, which fills the amount with the whole
 * balance, and kind 8, which validates the amount, keeps a reference, marks the request pending
 * and posts it. Kind 3 clears the pending flag again, and kind 6 opens the payout account picker.
 */
package app.chat;

import android.app.AlertDialog;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One runnable per FundPanel action; kind picks the branch, and any unlisted kind shows the
 * default alert.
 */
public final class BalanceAction implements Runnable {
    public final int kind;
    public final FundPanel owner;

    public BalanceAction(FundPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // kind is not checked at construction, so any value outside 0–11 reaches default, which
        // shows the same alert as kind 10.
        switch (this.kind) {
            case 0:
                {
                    FundPanel owner = this.owner;
                    // Only channel 4 is handled: it passes 1 to callbacks, and every other channel
                    // value shows the not-connected alert.
                    if (owner.depositChannel == 4) {
                        owner.callbacks.accept(Integer.valueOf(1));
                        return;
                    } else {
                        owner.showAlert("该充值渠道尚未接入");
                        return;
                    }
                }
            case 1:
                this.owner.showAlert("独立资金账户尚未开通");
                return;
            case 2:
                this.owner.showAlert("资金账户未开通，暂不能划转");
                return;
            case 3:
                {
                    FundPanel owner = this.owner;
                    // The flag is cleared before the view-mode check, so it resets even when the
                    // panel has left mode 2 or is detached; the refresh and alert run only when
                    // both conditions hold.
                    owner.withdrawPending = false;
                    if (owner.viewMode != 2 || !owner.container.isAttachedToWindow()) {
                        return;
                    }
                    owner.fundStore.run();
                    owner.showAlert("未识别到收款二维码，请选择清晰、完整的收款码图片。");
                    return;
                }
            case 4:
                this.owner.showAlert("资金账户未开通，暂不能划转");
                return;
            case 5:
                this.owner.callbacks.accept(Integer.valueOf(0));
                return;
            case 6:
                {
                    FundPanel owner = this.owner;
                    // Nothing happens while a withdrawal is in flight or withdrawals are banned,
                    // so the picker cannot open over a pending request.
                    if (owner.withdrawPending || owner.withdrawBanned) {
                        return;
                    }
                    owner.payoutAccount.accept(new ValueConsumer(owner, 2));
                    return;
                }
            case 7:
                {
                    FundPanel owner = this.owner;
                    if (owner.withdrawPending || owner.withdrawBanned) {
                        return;
                    }
                    // accountData.startTime is read here as the withdrawable balance in cents;
                    // valueOf(balance, 2) turns 12345 into "123.45". A zero or negative balance
                    // leaves the input untouched.
                    long balance = owner.accountData.startTime;
                    if (balance > 0) {
                        owner.withdrawInput = BigDecimal.valueOf(balance, 2).toPlainString();
                        owner.fundStore.run();
                        return;
                    }
                    return;
                }
            case 8:
                {
                    FundPanel owner = this.owner;
                    if (owner.withdrawPending || owner.withdrawBanned) {
                        return;
                    }
                    // label is sent as qrPng below, so no request is built without it.
                    if (owner.label == null) {
                        owner.showAlert("请先添加收款二维码");
                        return;
                    }
                    long cents;
                    // Converts the typed text into integer cents: "12.5" becomes 1250. "12.345"
                    // becomes 1234.5, so longValueExact throws ArithmeticException, as it does for
                    // values beyond the long range. Non-numeric text throws NumberFormatException,
                    // and both cases show the same alert.
                    try {
                        cents = new BigDecimal(owner.withdrawInput.trim())
                                .movePointRight(2)
                                .longValueExact();
                    } catch (ArithmeticException | NumberFormatException invalid) {
                        owner.showAlert("请输入有效金额，最多两位小数");
                        return;
                    }
                    // Accepts from 1 cent up to the whole balance inclusive; zero, negative or
                    // larger amounts reach the alert below.
                    if (cents > 0 && cents <= owner.accountData.startTime) {
                        // paymentMethod 0 maps to wechat and any other value to alipay.
                        String method = owner.paymentMethod == 0 ? "wechat" : "alipay";
                        String stableKey = method + ":" + cents + ":" + owner.label;
                        // A new random reference is made only when the method, amount or QR label
                        // differs from the last submit, so retrying the same withdrawal resends
                        // the same note.
                        if (!stableKey.equals(owner.hint)) {
                            owner.hint = stableKey;
                            owner.note = UUID.randomUUID().toString();
                        }
                        // Set and refreshed before the request so the guards above ignore taps
                        // until it is cleared, as kind 3 does; the reply goes to ResponseHandler
                        // kind 16.
                        owner.withdrawPending = true;
                        owner.fundStore.run();
                        owner.withdrawConfig.request(
                                "/chat/trading/withdrawals",
                                ApiClient.jsonOf(
                                        "reference", owner.note,
                                        "amount", cents,
                                        "method", method,
                                        "qrPng", owner.label),
new ResponseHandler(16, owner));
                        return;
                    }
                    owner.showAlert("提现金额须大于零且不超过可提现金额");
                    return;
                }
            case 9:
                {
                    FundPanel owner = this.owner;
                    owner.getClass();
                    // The three ranges are listed in this order, and the choice goes to
                    // DialogClickListener with kind 15.
                    new AlertDialog.Builder(owner.activity)
                            .setItems(
                                    new String[] {"近7天", "近30天", "近90天"},
new DialogClickListener(15, owner))
.show();
                    return;
                }
            case 10:
                this.owner.showAlert("提现渠道尚未接入");
                return;
            case 11:
                this.owner.showAlert("当前没有可兑付余额");
                return;
            default:
                this.owner.showAlert("提现渠道尚未接入");
        }
    }
}
