/*
 * Dispatches one consumed value by kind: kind 0 writes a candle's open, high, low and close line
 * into a finance activity's note view, kind 1 refreshes a membership view from new JSON, kind 2
 * runs a stored Runnable and ignores the value, and any other kind builds and shows an
 * order-details dialog from a settled trade order. The target and the value must have the types
 * their kind casts to.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import cn.cyvenor.qingchat.FinanceCandleActivity;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Raw Consumer: accept casts the value per kind, so a mismatched value throws ClassCastException
 * at the cast.
 */
public final class DispatchConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        String displayName;
        // jsonText starts empty so a null membership update is compared and stored as an empty
        // label.
        String jsonText = "";
        switch (this.kind) {
            case 0:
                FinanceCandleActivity financeCandleActivity = (FinanceCandleActivity) this.target;
                Candle candle = (Candle) value;
                // A null candle clears the readout; the hint text appears only when the market
                // room is not "a50" and candles are loaded, otherwise the note is emptied.
                if (candle == null) {
                    financeCandleActivity.noteView.setContentDescription(null);
                    financeCandleActivity.noteView.setText(
                        !"a50".equals(financeCandleActivity.market.roomId) && !financeCandleActivity.candles.isEmpty() ? "点按查看开高低收 · 横滑看历史 · 双指缩放" : "");
                } else {
                    StringBuilder text = new StringBuilder();
                    text.append(FinanceCandleActivity.TIME_FORMAT.format(Instant.ofEpochMilli(candle.time)));
                    // A candle with flag set gets the unsettled marker right after its time,
                    // before the four prices formatted by KLineChartView.formatValue.
                    text.append(candle.flag ? " 未收" : "");
                    text.append("  开 " + KLineChartView.formatValue(candle.open));
                    text.append("  高 " + KLineChartView.formatValue(candle.high));
                    text.append("  低 " + KLineChartView.formatValue(candle.low));
                    text.append("  收 " + KLineChartView.formatValue(candle.close));
                    financeCandleActivity.noteView.setText(text.toString());
                    // The content description is copied from the rendered text so screen readers
                    // announce the same readout.
                    financeCandleActivity.noteView.setContentDescription(financeCandleActivity.noteView.getText());
                }
                return;
            case 1:
                MembershipView membershipView = (MembershipView) this.target;
                JSONObject update = (JSONObject) value;
                if (update != null) {
                    // getClass() here only forces a null check on the view.
                    membershipView.getClass();
                    jsonText = update.toString();
                }
                // The serialized JSON acts as a change key: identical content returns early
                // without rebuilding any views.
                if (membershipView.label.equals(jsonText)) {
                    return;
                }
                membershipView.label = jsonText;
                membershipView.membershipInfo = update;
                // The summary is rebuilt from scratch; an open dialog is re-rendered as well,
                // while a hidden or absent one is left alone.
                membershipView.removeAllViews();
                membershipView.addSummary(membershipView, false);
                Dialog dialog = membershipView.dialog;
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                membershipView.render();
                return;
            case 2:
                ((Runnable) this.target).run();
                return;
            default:
                TradeGameView tradeGameView = (TradeGameView) this.target;
                JSONObject order = (JSONObject) value;
                tradeGameView.getClass();
                DateTimeFormatter dateTimeFormatter = TradeGameView.TIME_FORMAT;
                // Orders without a terms object show nothing.
                JSONObject terms = order.optJSONObject("terms");
                if (terms == null) {
                    return;
                }
                String symbol = order.optString("symbol");
                symbol.getClass();
                // Symbols other than nq, hsi and gold, including an empty one, are labelled as the
                // BTC pair.
                switch (symbol) {
                    case "nq":
                        displayName = "NAS100";
                        break;
                    case "hsi":
                        displayName = "HK50";
                        break;
                    case "gold":
                        displayName = "XAU/USDT";
                        break;
                    default:
                        displayName = "BTC/USDT";
                        break;
                }
                boolean up = "up".equals(terms.optString("direction"));
                boolean win = "win".equals(order.optString("outcome"));
                // Money fields are integer cents; BigDecimal.valueOf(x, 2) renders them, so net =
                // -1250 becomes -12.50.
                long net = order.optLong("net");
                long gross = terms.optLong("grossCents");
                long openFee = terms.optLong("openFeeCents");
                // The settlement fee key depends on the outcome: winning orders read winFeeCents,
                // all others lossFeeCents.
                long settleFee = terms.optLong(win ? "winFeeCents" : "lossFeeCents");
                // netColor is shared by the result row and the net row, so both use one colour for
                // negative net and the other for zero or positive net.
                int netColor = net < 0 ? -3857115 : -16558283;
                LinearLayout ownerLayout = tradeGameView.createCard("game-history-dialog");
                AlertDialog orderDialog = tradeGameView.createDialog(ownerLayout);
                tradeGameView.addMarginedView(ownerLayout, tradeGameView.createDialogHeader(orderDialog, "订单详情", "gameConfirm"), 0, 55);
                LinearLayout body = tradeGameView.createColumn();
                tradeGameView.setPaddingDp(body, 13, 11, 13, 14);
                LinearLayout headerRow = tradeGameView.createRow();
                tradeGameView.setPaddingDp(headerRow, 5, 0, 4, 0);
                // riskPolicy maps the raw symbol to the icon view, which is then sized to 38 by 38
                // dp.
                headerRow.addView((View) tradeGameView.riskPolicy.apply(symbol), new LinearLayout.LayoutParams(tradeGameView.dp(38), tradeGameView.dp(38)));
                LinearLayout titleColumn = tradeGameView.createColumn();
                tradeGameView.setPaddingDp(titleColumn, 10, 0, 0, 0);
                LinearLayout titleRow = tradeGameView.createRow();
                titleRow.addView(tradeGameView.createText(displayName, 15, -15525352, true));
                View directionTag = tradeGameView.createText(up ? "看涨" : "看跌", 11, up ? -16558283 : -3857115, true);
                tradeGameView.setPaddingDp(directionTag, 5, 2, 5, 2);
                directionTag.setBackground(tradeGameView.roundedBackground(up ? -1838876 : -400414, 8, 0));
                tradeGameView.addSpacer(titleRow, 6);
                titleRow.addView(directionTag);
                titleColumn.addView(titleRow);
                tradeGameView.addMarginedView(titleColumn, tradeGameView.createAutoSizeText("投入金额 ¥" + TradeGameView.formatPlain(BigDecimal.valueOf(terms.optLong("stakeCents"), 2)) + "  |  目标 " + terms.optInt("points") + " 点", 11, -11116454, false), 3, 20);
                ChatUtils.addSized(0, -2, 1.0f, headerRow, titleColumn);
                tradeGameView.addMarginedView(body, headerRow, 0, 45);
                LinearLayout timeBox = tradeGameView.createRow();
                tradeGameView.setPaddingDp(timeBox, 6, 6, 6, 6);
                timeBox.setBackground(tradeGameView.roundedBackground(-1445659, 12, -1445659));
                // Limit orders take their open time from quote_at, other modes from opened_at; a
                // missing or zero timestamp shows a dash.
                long openedAt = order.optLong("limit".equals(order.optString("mode")) ? "quote_at" : "opened_at");
                long settledAt = order.optLong("settled_at");
                tradeGameView.addInfoRow(-15525352, timeBox, "开仓时间", openedAt > 0 ? dateTimeFormatter.format(Instant.ofEpochMilli(openedAt)) : "—", null);
                tradeGameView.addDivider(timeBox);
                tradeGameView.addInfoRow(-15525352, timeBox, "结算时间", settledAt > 0 ? dateTimeFormatter.format(Instant.ofEpochMilli(settledAt)) : "—", null);
                tradeGameView.addDivider(timeBox);
                // The tag follows the sign of net: positive is profit, negative is loss, zero is
                // flat.
                tradeGameView.addInfoRow(netColor, timeBox, "结算结果", TradeGameView.formatSigned(BigDecimal.valueOf(net, 2)), net > 0 ? "盈利" : net < 0 ? "亏损" : "持平");
                tradeGameView.addMarginedView(body, timeBox, 9, 62);
                tradeGameView.addAmountRow(body, "净盈亏", net, netColor);
                tradeGameView.addAmountRow(body, "结算费", -settleFee, -15525352);
                // Gross is signed by outcome: a win shows +gross and a loss shows -gross, each
                // with its own colour.
                tradeGameView.addAmountRow(body, win ? "毛盈利" : "毛亏损", !win ? -gross : gross, win ? -16558283 : -3857115);
                // Fees are shown as negative amounts; for example openFee 100 and settleFee 50
                // give -100 for the opening fee row and -150 for the total.
                long feeTotal = -openFee;
                tradeGameView.addAmountRow(body, "开仓手续费", feeTotal, -15525352);
                tradeGameView.addAmountRow(body, "合计手续费", feeTotal - settleFee, -15525352);
                View notice = tradeGameView.createText("ⓘ  本订单已自动结算，结算结果以系统为准。", 11, -11116454, false);
                tradeGameView.setPaddingDp(notice, 8, 6, 8, 6);
                notice.setBackground(tradeGameView.roundedBackground(-1052693, 13, -1052693));
                tradeGameView.addSpacedView(body, notice, 9);
                // The confirm button only dismisses the dialog, through a method reference.
                tradeGameView.addMarginedView(body, tradeGameView.createGradientButton("我知道了", orderDialog::dismiss, true), 12, 44);
                tradeGameView.addSpacedView(ownerLayout, body, 0);
                // Shown last, after every row has been added to body and body to the card.
                tradeGameView.showDialogSized(orderDialog);
                return;
        }
    }
}
