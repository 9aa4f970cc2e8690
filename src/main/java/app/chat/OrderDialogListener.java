/*
 * Validates the typed price of a limit or trigger order before asking the panel for an estimate.
 * The listener serves as the dialog's show listener, and on show it becomes the positive button's
 * click handler, so a tap runs onClick here instead of the default handler. onClick normalises the
 * price with TradePanel.normalizeAmount and treats an empty result as invalid input. On valid
 * input it dismisses the dialog and passes the stored order fields, plus the price, to
 * panel.requestEstimate.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Limit and trigger order dialog: once shown, its "预估满仓" button checks the typed price and only
 * then closes the dialog and asks for the estimate.
 */
public final class OrderDialogListener implements DialogInterface.OnShowListener, View.OnClickListener {
    public final int leverage;
    public final AlertDialog dialog;
    public final EditText priceInput;
    public final String symbol;
    public final String code;
    public final String side;
    public final String orderType;
    public final String typeLabel;
    public final TradePanel panel;

    public OrderDialogListener(int leverage, AlertDialog dialog, EditText priceInput, String symbol, String code,
                               String side, String orderType, String typeLabel, TradePanel panel) {
        this.leverage = leverage;
        this.dialog = dialog;
        this.priceInput = priceInput;
        this.symbol = symbol;
        this.code = code;
        this.side = side;
        this.orderType = orderType;
        this.typeLabel = typeLabel;
        this.panel = panel;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        // This is set in onShow because getButton returns null before the dialog is shown.
        // Replacing the listener also stops the automatic dismiss, so a bad price keeps the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        String price = TradePanel.normalizeAmount(priceInput.getText().toString());
        if (price.isEmpty()) {
            // The error names 限价 only when orderType is exactly "limit"; any other type gets 触发价.
            priceInput.setError("请输入大于 0 的" + ("limit".equals(orderType) ? "限价" : "触发价") + "，最多六位小数");
            priceInput.requestFocus();
            return;
        }
        // The dialog is dismissed before the request starts, so the estimate is requested only
        // once per valid tap.
        dialog.dismiss();
        panel.requestEstimate(leverage, symbol, code, side, orderType, typeLabel, price);
    }
}
