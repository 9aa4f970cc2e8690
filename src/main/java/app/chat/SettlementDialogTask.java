/*
 * Builds one of two trade dialogs when run, chosen by which constructor was used. Arguments in the
 * order (trade, data) give an action menu, and (data, trade) give a settlement details card. Both
 * read only the captured panel, snapshot and JSON record.
 */
package app.chat;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class SettlementDialogTask implements Runnable {
    public final int mode;
    public final TradePanel owner;
    public final MarketSnapshot trade;
    public final JSONObject data;

    /**
     * Mode 1 gives a one-item menu whose close choice sends data to DialogChoiceListener kind 21.
     */
    public SettlementDialogTask(TradePanel owner, MarketSnapshot trade, JSONObject data) {
        mode = 1;
        this.owner = owner;
        this.trade = trade;
        this.data = data;
    }

    /**
     * Mode 0 gives the settlement details card.
     */
    public SettlementDialogTask(TradePanel owner, JSONObject data, MarketSnapshot trade) {
        mode = 0;
        this.owner = owner;
        this.data = data;
        this.trade = trade;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                    final TradePanel panel = owner;
                    final MarketSnapshot item = trade;
                    // This local shadows the trade field: from here trade is the settlement JSON
                    // and item is the snapshot.
                    final JSONObject trade = data;
                    final LinearLayout card = panel.createTagCard("trade-settlement");
                    final AlertDialog dialog = panel.createDialog(card);
                    panel.addDialogHeader(card, dialog, panel.createAssetIcon(item), TradePanel.tradingSymbol(item) + " · 结算详情", true);
                    LinearLayout body = panel.addCard(card);
                    panel.addInfoRow(-15195617, body, "tag", "开仓均价", item.formatValue(trade.optDouble("openPrice")));
                    panel.addInfoRow(-15195617, body, "tag", "平仓均价", item.formatValue(trade.optDouble("closePrice")));
                    // A negative pnl picks the first color and zero or more picks the second.
                    long pnl = trade.optLong("pnl");
                    panel.addInfoRow(pnl < 0 ? -1100744 : -16749245, body, "marketBars", "已实现盈亏", TradePanel.formatSignedAmount(pnl));
                    // optLong would read a null fee as 0, so isNull is checked first to show a
                    // dash instead.
                    panel.addInfoRow(-15195617, body, "tradeWallet", "平仓手续费", trade.isNull("closeFee") ? "—" : TradePanel.formatYuan(trade.optLong("closeFee")));
                    String reason = trade.optString("closeReason");
                    // Unknown or missing reasons map to an empty label, and that row is then left
                    // out.
                    String label = switch (reason) {
                        case "stop" -> "止损平仓";
                        case "profit" -> "止盈平仓";
                        case "partial" -> "部分平仓";
                        case "reverse" -> "反手平仓";
                        default -> "";
                    };
                    if (!label.isEmpty()) {
                        panel.addInfoRow(-15195617, body, null, "平仓方式", label);
                    }
                    // The single close button takes the full width weight of 1.0.
                    panel.addBottomButtons(card, dialog, "关闭", 1.0f, false, new ClassInitTask(8));
                    panel.showDialog(dialog);
                }
                break;
            default: {
                    final TradePanel owner1 = owner;
                    final MarketSnapshot trade1 = trade;
                    final JSONObject data1 = data;
                    // The menu's close choice hands the JSON record, not the snapshot, to the
                    // listener.
                    new AlertDialog.Builder(owner1.activity)
                            .setTitle(TradePanel.tradingSymbol(trade1))
                            .setItems(new String[]{"平仓"}, new DialogChoiceListener(owner1, data1, 21))
                            .show();
                }
                break;
        }
    }
}
