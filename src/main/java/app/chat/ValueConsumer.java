/*
 * Writes values from input callbacks into a FundPanel, chosen by kind. Kind 0 stores the transfer
 * text, kind 1 and any other kind store the withdraw text, and kind 2 takes a picked QR image Uri
 * and starts a background thread with it.
 */
package app.chat;

import android.net.Uri;

import java.util.function.Consumer;

public final class ValueConsumer implements Consumer {
    public final int kind;
    public final FundPanel target;

    public ValueConsumer(FundPanel panel, int kind) {
        this.kind = kind;
        this.target = panel;
    }

  @Override public final void accept(Object object) {
        switch (kind) {
            case 0:
                target.transferInput = (String) object;
                break;
            case 1:
                target.withdrawInput = (String) object;
                break;
            case 2:
                Uri qr = (Uri) object;
                FundPanel panel = target;
                if (qr != null) {
                    // The Uri is used only while the panel is in view mode 2 and its container is
                    // attached. Otherwise the picked Uri is dropped.
                    if (panel.viewMode == 2 && panel.container.isAttachedToWindow()) {
                        panel.withdrawPending = true;
                        panel.fundStore.run();
                        // paymentMethod is read here, before the thread starts, so the worker gets
                        // the value current at pick time.
                        int paymentMethod = panel.paymentMethod;
                        new Thread(new androidx.activity.k_2(panel, qr, paymentMethod, 5), "trade-payout-qr").start();
                    }
                } else {
                    panel.getClass();
                }
                break;
            default:
                target.withdrawInput = (String) object;
                break;
        }
    }
}
