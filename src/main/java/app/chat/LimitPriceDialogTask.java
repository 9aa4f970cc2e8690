/*
 * Runnable for a trade game view's limit-order flow, with behaviour fixed by the constructor used.
 * The (view, label, dialog) argument order gives mode 0 and the (view, dialog, label) order gives
 * mode 1. Mode 1 closes the current dialog and builds a card dialog showing the game type and last
 * price, an editable price field with step buttons, and cancel and confirm buttons. Confirm hands
 * the field, the price label and the new dialog to a JsonResultRunnable. Mode 0 clears sourceName
 * and resets the label to market order.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;


import java.math.BigDecimal;
import java.math.RoundingMode;

// Mode 0 switches back to market orders; otherwise the limit price dialog is opened.
public final class LimitPriceDialogTask implements Runnable {
    public final int mode;
    public final TradeGameView owner;
    public final TextView priceLabel;
    public final AlertDialog dialog;

    public LimitPriceDialogTask(TradeGameView tradeGameView, TextView textView, AlertDialog alertDialog) {
        this.mode = 0;
        this.owner = tradeGameView;
        this.priceLabel = textView;
        this.dialog = alertDialog;
    }

    public LimitPriceDialogTask(TradeGameView tradeGameView, AlertDialog alertDialog, TextView textView) {
        this.mode = 1;
        this.owner = tradeGameView;
        this.dialog = alertDialog;
        this.priceLabel = textView;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            TradeGameView tradeGameView = this.owner;
            // The dialog passed in is dismissed first, so the price dialog replaces it instead of
            // stacking on top of it.
            this.dialog.dismiss();
            LinearLayout createCard = tradeGameView.createCard("game-limit-price-dialog");
            AlertDialog createDialog = tradeGameView.createDialog(createCard);
            tradeGameView.addMarginedView(createCard, tradeGameView.createDialogHeader(createDialog, "限价委托价格", "layers"), 0, 57);
            LinearLayout createColumn = tradeGameView.createColumn();
            tradeGameView.setPaddingDp(createColumn, 13, 12, 13, 15);
            LinearLayout createRow = tradeGameView.createRow();
            tradeGameView.setPaddingDp(createRow, 10, 4, 10, 4);
            createRow.setBackground(tradeGameView.roundedBackground(-1183511, 11, -1183511));
            // The game type label gets weight 1, pushing the current-price caption and value to
            // the end of the row.
            ChatUtils.addWeighted(1.0f, 0, -2, createRow, tradeGameView.createAutoSizeText(tradeGameView.gameTypeLabel, 15, -15525352, true));
            createRow.addView(tradeGameView.createText("当前价格", 11, -11116454, false));
            double d = tradeGameView.lastRate;
            // The current price shows lastRate in plain notation. A dash replaces it when lastRate
            // is NaN or infinite, because BigDecimal.valueOf rejects those values.
            TextView createAutoSizeText = tradeGameView.createAutoSizeText(Double.isFinite(d) ? TradeGameView.formatPlain(BigDecimal.valueOf(d)) : "—", 15, -16558283, true);
            tradeGameView.setPaddingDp(createAutoSizeText, 6, 0, 0, 0);
            createRow.addView(createAutoSizeText);
            tradeGameView.addMarginedView(createColumn, createRow, 0, 37);
            LinearLayout createRow2 = tradeGameView.createRow();
            TextView createText = tradeGameView.createText("委托价格", 13, -15525352, true);
            createText.setGravity(17);
            createText.setBackground(tradeGameView.roundedBackground(-1052438, 10, -1052438));
            createRow2.addView(createText, new LinearLayout.LayoutParams(tradeGameView.dp(71), tradeGameView.dp(46)));
            tradeGameView.addSpacer(createRow2, 6);
            LinearLayout createRow3 = tradeGameView.createRow();
            tradeGameView.setPaddingDp(createRow3, 7, 0, 3, 0);
            createRow3.setBackground(tradeGameView.roundedBackground(-1, 11, -2498857));
            EditText editText = new EditText(tradeGameView.activity);
            editText.setTag("game-limit-price-input");
            editText.setContentDescription("委托价格");
            editText.setInputType(8194);
            editText.setSingleLine(true);
            editText.setTextSize(16.0f);
            editText.setTextColor(-15525352);
            editText.setBackgroundColor(0);
            tradeGameView.setPaddingDp(editText, 3, 0, 3, 0);
            // Prefill order: a non-empty sourceName wins. Otherwise lastRate is rounded half-up to
            // two decimals (12.345 becomes 12.35). If lastRate is not finite either, the field
            // starts empty.
            editText.setText(!tradeGameView.sourceName.isEmpty() ? tradeGameView.sourceName : Double.isFinite(tradeGameView.lastRate) ? BigDecimal.valueOf(tradeGameView.lastRate).setScale(2, RoundingMode.HALF_UP).toPlainString() : "");
            createRow3.addView(editText, new LinearLayout.LayoutParams(0, tradeGameView.dp(44), 1.0f));
            // The loop runs false then true, so the minus button is added before the plus. Each
            // ClickHandler2 gets the same input field, its direction flag and 5 as its last
            // argument.
            for (boolean z : new boolean[]{false, true}) {
                TextView createText2 = tradeGameView.createText(z ? "+" : "−", 21, -16558283, true);
                createText2.setGravity(17);
                createText2.setContentDescription(z ? "提高委托价格" : "降低委托价格");
                createText2.setOnClickListener(new ClickHandler2(editText, z, 5));
                createRow3.addView(createText2, new LinearLayout.LayoutParams(tradeGameView.dp(38), tradeGameView.dp(44)));
            }
            createRow2.addView(createRow3, new LinearLayout.LayoutParams(0, tradeGameView.dp(46), 1.0f));
            tradeGameView.addSpacedView(createColumn, createRow2, 12);
            tradeGameView.addSpacedView(createColumn, tradeGameView.createText("仅在行情达到或优于该价格时触发委托", 11, -11116454, false), 7);
            LinearLayout createRow4 = tradeGameView.createRow();
            // Cancel hands the new dialog to a TaskDispatcher with code 16. Confirm passes the
            // field, the outer price label and the new dialog to a JsonResultRunnable with code 8.
            createRow4.addView(tradeGameView.createGradientButton("取消", new TaskDispatcher(16, createDialog), false), new LinearLayout.LayoutParams(0, tradeGameView.dp(44), 1.0f));
            tradeGameView.addSpacer(createRow4, 8);
            createRow4.addView(tradeGameView.createGradientButton("确定", new JsonResultRunnable(tradeGameView, editText, this.priceLabel, createDialog, 8), true), new LinearLayout.LayoutParams(0, tradeGameView.dp(44), 1.0f));
            tradeGameView.addSpacedView(createColumn, createRow4, 16);
            tradeGameView.addSpacedView(createCard, createColumn, 0);
            // The dialog is shown only after every row has been added to the card.
            tradeGameView.showDialogSized(createDialog);
            return;
        }
        // Clearing sourceName makes the next price dialog prefill from lastRate instead.
        this.owner.sourceName = "";
        this.priceLabel.setText("市价开单   ▾");
        this.dialog.dismiss();
    }
}
