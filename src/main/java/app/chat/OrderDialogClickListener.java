/*
 * Confirms a trade dialog for TradePanel. Mode 0 cancels the entrust order with this id. Any other
 * mode closes the position with this id. Each call posts under a per-action key.
 */
package app.chat;

import android.content.DialogInterface;

public final class OrderDialogClickListener implements DialogInterface.OnClickListener {

    public final TradePanel session;

    public final String id;

    public final int mode;

    public OrderDialogClickListener(TradePanel session,
                                    String id, int mode) {
        this.mode = mode;
        this.session = session;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                TradePanel session = this.session;
                String orderId = id;
                // For id 42, the key is "cancel:42". The order is posted to
                // "/chat/trading/entrust/42/cancel" with an empty JSON body.
                String cancelKey = "cancel:" + orderId;
                session.postOrder("/chat/trading/entrust/" + orderId + "/cancel", cancelKey, ApiClient.jsonOf(new Object[0]));
                return;
            }
            default: {
                String positionId = id;
                String closeKey = "close:" + positionId;
                TradePanel session = this.session;
                // computeIfAbsent keeps one reference per "close:<id>" key. Repeated confirms for
                // the same position reuse it, and only the first creates one through
                // IdGenerator(5).
                String reference = (String) session.cache.computeIfAbsent(closeKey, new IdGenerator(5));
                session.postOrder("/chat/trading/positions/" + positionId + "/close", closeKey, ApiClient.jsonOf("reference", reference));
            }
        }
    }
}
