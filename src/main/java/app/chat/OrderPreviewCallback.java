/*
 * Turns the server's full-position order preview into a confirmation step on the trade panel. A
 * result is dropped if the panel has moved on since the request, and errors become toasts.
 * Otherwise one OrderSubmitTask is built from the values captured at request time. It is then put
 * behind a plain alert, run at once, or put behind a styled confirmation card with a
 * do-not-ask-again box, depending on batchConfirm, auto refresh and the confirm_order preference.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.TaskRunnable;
import cn.cyvenor.qingchat.NativeChatActivity;

import org.json.JSONObject;

/**
 * Every field is fixed when the preview is requested and passed on to the submit task, so the
 * order sent is the one that was previewed.
 */
public final class OrderPreviewCallback implements JsonCallback {
    public final TradePanel tradePage;
    public final String symbol;
    public final MarketSnapshot contract;
    /**
     * confirm is the direction: true means long (做多), false means short (做空).
     */
    public final boolean confirm;
    public final int stopLossOffset;
    public final int takeProfitOffset;
    public final String prefix;
    public final int leverage;
    public final String instrument;
    public final String orderTag;
    public final String extra;
    public final boolean isLimit;
    public final String action;

    public OrderPreviewCallback(TradePanel tradePage, String symbol, MarketSnapshot contract, boolean confirm, int stopLossOffset, int takeProfitOffset, String prefix, int leverage, String instrument, String orderTag, String extra, boolean isLimit, String action) {
        this.tradePage = tradePage;
        this.symbol = symbol;
        this.contract = contract;
        this.confirm = confirm;
        this.stopLossOffset = stopLossOffset;
        this.takeProfitOffset = takeProfitOffset;
        this.prefix = prefix;
        this.leverage = leverage;
        this.instrument = instrument;
        this.orderTag = orderTag;
        this.extra = extra;
        this.isLimit = isLimit;
        this.action = action;
    }

    @Override
    public final void onResult(JSONObject response, Exception error) {
        TradePanel panel = this.tradePage;
        boolean batch = panel.batchConfirm;
        NativeChatActivity activity = panel.activity;
        // The in-flight flag is cleared before the staleness check, so even a discarded reply
        // frees the panel for its next request.
        panel.requestInFlight = false;
        // The reply is ignored when the panel is detached or not ready, has left focus mode 0 or
        // market type 0, or now shows a symbol other than the one requested.
        if (!panel.isAttachedToWindow() || !panel.ready
                || panel.focusMode != 0
                || panel.marketType != 0
                || !symbol.equals(panel.getCurrentSymbol().name)) {
            return;
        }
        if (error != null || response == null) {
            // A 404 gets its own service-unavailable message; any other failure, or a null reply
            // with no error, goes through localizeError.
            if (error instanceof HttpStatusException && ((HttpStatusException) error).statusCode == 404) {
                ChatUtils.showToast(activity, "满仓服务暂不可用，请稍后重试");
            } else {
                ChatUtils.showToast(activity, TradePanel.localizeError("无法计算满仓", error));
            }
            return;
        }
        // Per org.json, missing numbers read as 0 from optLong and as NaN from optDouble.
        long available = response.optLong("available");
        double price = response.optDouble("price");
        long notional = response.optLong("notional");
        String risk = "";
        MarketSnapshot market = contract;
        boolean direction = confirm;
        int stopLossOffset = this.stopLossOffset;
        if (batch) {
            risk = new StringBuilder()
                    .append("\n止损 ").append(TradePanel.describeTrigger(market, price, notional, direction, true, stopLossOffset))
                    .append("\n止盈 ").append(TradePanel.describeTrigger(market, price, notional, direction, false, takeProfitOffset))
                    .toString();
        }
        // The quantity unit is 手 for hsi and 张 for every other symbol.
        StringBuilder message = ChatUtils.builderOf(this.prefix, " · ")
                .append(confirm ? "做多" : "做空").append(" · ").append(leverage).append("倍满仓\n\n")
                .append("可用余额 ").append(TradePanel.formatYuan(available)).append("\n")
                .append("预估数量 ").append(response.optString("quantity"))
                .append("hsi".equals(symbol) ? " 手" : " 张").append("\n")
                .append("名义仓位 ").append(TradePanel.formatYuan(response.optLong("notional"))).append("\n")
                .append("开仓保证金 ").append(TradePanel.formatYuan(response.optLong("margin"))).append("\n")
                .append("预计开仓手续费 ").append(TradePanel.formatYuan(response.optLong("fee"))).append(" · ").append(response.optString("feeBasis")).append("\n")
                .append("预计占用 ").append(TradePanel.formatYuan(response.optLong("total")))
                .append(risk).append("\n\n")
                .append("触发价以实际开仓价计算，盈亏预估未扣手续费。");
        // Example: action "买入" with isLimit true gives "确认买入委托".
        String summary = "确认" + this.action + (this.isLimit ? "委托" : "开仓");
        // This one submit task is shared by all three confirmation paths below.
        OrderSubmitTask submit = new OrderSubmitTask(tradePage, instrument, symbol, orderTag, available, leverage, extra, stopLossOffset, takeProfitOffset, isLimit);
        // Without batchConfirm a plain alert shows the text summary, and its positive button
        // reaches submit through DialogClickListener kind 17.
        if (!batch) {
            new AlertDialog.Builder(activity).setTitle(summary)
                    .setMessage(message.toString())
                    .setNegativeButton("取消", null)
                    .setPositiveButton(isLimit ? "提交委托" : "确认开仓", new DialogClickListener(17, submit))
                    .show();
            return;
        }
        // Confirmation is skipped when auto refresh is on or confirm_order is turned off; an
        // absent preference counts as true, so confirming is the default.
        if (tradePage.autoRefreshEnabled || !tradePage.prefs.getBoolean("confirm_order", true)) {
            submit.run();
            return;
        }
        // From here a styled card dialog takes the place of the plain alert.
        LinearLayout layout = tradePage.createTagCard("trade-confirmation");
        AlertDialog dialog = tradePage.createDialog(layout);
        tradePage.addDialogHeader(layout, dialog, null, isLimit ? "确认限价委托" : "确认下单", true);
        LinearLayout body = ChatUtils.createVerticalLayout(activity);
        tradePage.setPaddingDp(body, 10, 9, 10, 6);
        body.setBackground(tradePage.createBorderedBackground(-657417, 14, -1380115));
        ViewGroup title = ChatUtils.createCenteredRow(activity);
        title.addView(tradePage.createAssetIcon(contract), new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 26.0F),
                ChatUtils.dpToPx(activity, 26.0F)));
        TextView symbolText = tradePage.createStyledText(TradePanel.tradingSymbol(contract), 16, -15195617, true);
        tradePage.setPaddingDp(symbolText, 6, 0, 8, 0);
        title.addView(symbolText);
        // The chip colour and its arrow label both follow the direction flag.
        title.addView(tradePage.createChip(confirm ? -16749245 : -1100744, -1, confirm ? "做多 ↑" : "做空 ↓"));
        body.addView(title);
        LinearLayout rows = ChatUtils.createVerticalLayout(activity);
        tradePage.setPaddingDp(rows, 8, 4, 8, 4);
        rows.setBackground(ChatUtils.createRoundedBackground(activity, -986382, 10));
        // Double.isFinite catches a missing price (NaN) and shows — instead of a formatted value.
        double price2 = response.optDouble("price");
        // hsi prices carry an HKD suffix; every other contract uses USDT.
        String priceText = "hsi".equals(contract.name) ? " HKD" : " USDT";
        tradePage.addInfoRow(-15195617, rows, null, "入场价格", Double.isFinite(price2) ? contract.formatValue(price2).concat(priceText) : "—");
        tradePage.addInfoRow(-15195617, rows, null, "杠杆倍数", leverage + "x");
        tradePage.addInfoRow(-15195617, rows, null, "保证金", TradePanel.formatYuan(response.optLong("margin")));
        // The fifth describeTrigger argument picks stop-loss (true) or take-profit (false), and
        // each uses its own offset.
        tradePage.addInfoRow(-16749245, rows, null, "预估止盈", TradePanel.describeTrigger(contract, price2, response.optLong("notional"), confirm, false, takeProfitOffset));
        tradePage.addInfoRow(-1100744, rows, null, "预估止损", TradePanel.describeTrigger(contract, price2, response.optLong("notional"), confirm, true, stopLossOffset));
        // -1 and -2 are the LayoutParams constants MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams rowsLayout = new LinearLayout.LayoutParams(-1, -2);
        rowsLayout.topMargin = ChatUtils.dpToPx(activity, 8.0F);
        body.addView(rows, rowsLayout);
        TextView fee = tradePage.createStyledText("预计开仓手续费 " + TradePanel.formatYuan(response.optLong("fee")) + "   合计占用 " + TradePanel.formatYuan(response.optLong("total")), 10, -9076616, false);
        tradePage.setPaddingDp(fee, 2, 6, 2, 1);
        body.addView(fee);
        // A reply without a simulated flag falls back to tradePage.animate.
        if (response.optBoolean("simulated", tradePage.animate)) {
            TextView note = tradePage.createStyledText("余额仅用于应用内交易，不可提现。", 10, -9076616, false);
            tradePage.setPaddingDp(note, 2, 3, 2, 1);
            body.addView(note);
        }
        LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(-1, -2);
        bodyLayout.topMargin = ChatUtils.dpToPx(activity, 7.0F);
        layout.addView(body, bodyLayout);
        // The box's description limits skipping to the current trade-page session; the box and
        // submit are both handed to the confirm button's TaskRunnable of kind 18.
        CheckBox skip = new CheckBox(activity);
        skip.setText("不再提示");
        skip.setContentDescription("本次打开交易页内不再提示");
        skip.setTextColor(-9076616);
        skip.setTextSize(12.0F);
        skip.setButtonDrawable(new StatusDrawable(tradePage));
        tradePage.setPaddingDp(skip, 0, 0, 0, 0);
        layout.addView(skip, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 36.0F)));
        tradePage.addBottomButtons(layout, dialog, "确认下单", 2.0F, true, new TaskRunnable(tradePage, skip, submit, 18));
        tradePage.showDialog(dialog);
    }
}
