/*
 * Opens a detail view for one ledger record when its row is tapped, using only the values captured
 * at construction. Records of kind 6 get a detail dialog worded either for a profit withdrawal
 * request (filter "bonus_profit") or for a bonus-fund credit. Game reserve and game settlement
 * filters get a detail dialog with time, balance change and status. Any other record gets a plain
 * AlertDialog listing time, balance change and status.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import org.json.JSONObject;

public final class RecordClickListener implements View.OnClickListener {
  public final FundPanel detailView;
  public final LedgerEntry item;
  public final String filter;
  public final String title;
  public final String time;
  public final JSONObject detail;
  public final String status;
  public final String balanceChange;

  public RecordClickListener(
      FundPanel detailView,
      LedgerEntry item,
      String filter,
      String title,
      String time,
      JSONObject detail,
      String status,
      String balanceChange) {
    this.detailView = detailView;
    this.item = item;
    this.filter = filter;
    this.title = title;
    this.time = time;
    this.detail = detail;
    this.status = status;
    this.balanceChange = balanceChange;
  }

  @Override
  public final void onClick(View v) {
    if (item.kind == 6) {
      boolean profitDetail = filter.equals("bonus_profit");
      // item.timestamp is used as the amount. The profit view shows its absolute value; a null
      // amount, or any non-profit record, goes through formatSignedMoney.
      String value = profitDetail && item.timestamp != null
          ? detailView.formatMoney(Math.abs(item.timestamp))
          : detailView.formatSignedMoney(item.timestamp);
      String statusString = profitDetail ? "申请由后台审核，审核通过后人工打款" : "体验金可用于交易游戏";
      int artRes = profitDetail ? 0 : R.drawable.fund_points_detail_art;
      String timeLabel = profitDetail ? "申请时间" : "入账时间";
      ConversationKey keyTime = new ConversationKey("history", timeLabel, false, -15656682, time);
      // The source label comes from the detail's "lot" field; optString yields "" when the field
      // is absent.
      String pointsSource = BonusDetailDialog.typeLabel(detail.optString("lot"));
      ConversationKey keySource = new ConversationKey("layers", "体验金来源", false, -15656682, pointsSource);
      String amountLabel = profitDetail ? "申请金额" : "体验金入账";
      ConversationKey keyGift = new ConversationKey("pointsGift", amountLabel, false, -16754122, value);
      // Statuses beginning with "待" get a separate accent color; all others share the credit
      // color.
      int statusAccent = status.startsWith("待") ? -7710707 : -16754122;
      ConversationKey keyState = new ConversationKey("requestCheck", "状态", true, statusAccent, status);
      detailView.showDetailDialog(title, statusString, artRes, keyTime, keySource, keyGift, keyState);
    } else {
      // Only these two filters reach the detail dialog; every other non-kind-6 filter gets the
      // plain dialog.
      if (!filter.equals("game_reserve") && !filter.equals("game_settlement")) {
        final NativeChatActivity activity = detailView.activity;
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("时间  " + time + "\n可用资金变动  " + balanceChange + "\n状态  " + status)
            .setPositiveButton("关闭", null)
            .show();
      } else {
        boolean isReserve = filter.equals("game_reserve");
        String statusString;
        if (isReserve) {
          statusString = "已冻结订单投入及相关费用";
        } else {
          statusString = "交易游戏结算完成，资金已入账";
        }
        // Only the settlement view passes an art resource; the reserve view passes 0.
        int artRes = isReserve ? 0 : R.drawable.game_settlement_art;
        String timeLabel = isReserve ? "冻结时间" : "结算时间";
        ConversationKey keyTime = new ConversationKey("history", timeLabel, false, -15656682, time);
        String change = detailView.formatSignedMoney(item.timestamp);
        // A negative amount gets the alternate color, and a null amount is treated as
        // non-negative.
        int changeColor = item.timestamp != null && item.timestamp < 0L ? -3661522 : -16754122;
        ConversationKey keyState = new ConversationKey("layers", "可用资金变动", false, changeColor, change);
        String stateLabel;
        if (isReserve) {
          stateLabel = "状态";
        } else {
          stateLabel = "入账状态";
        }
        ConversationKey keyCashFlow = new ConversationKey("tradeShieldCheck", stateLabel, true, -16754122, status);
        detailView.showDetailDialog(title, statusString, artRes, keyTime, keyState, keyCashFlow);
      }
    }
  }
}
