/*
 * Handles clicks for several screens. mode chooses the target type, and flag carries a per-button
 * boolean such as up versus down or plus versus minus. Modes 0 to 3 toggle or set one field on
 * their target and re-render it. Mode 4 checks a trade order, builds its JSON and shows a
 * confirmation dialog with prices, fees and the amount to freeze; the order is only passed to the
 * dialog's confirm button. Any other mode steps the number in an EditText up or down by 0.01.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;
import app.media.TaskRunnable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClickHandler2 implements View.OnClickListener {

    public final int mode;
    public final Object target;
    /**
     * Its meaning depends on mode: manage enabled, add versus remove, show all, trading tab, up
     * versus down, or plus versus minus.
     */
    public final boolean flag;

    public ClickHandler2(Object target, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                ChatArchivePanel target2 = (ChatArchivePanel) target;
                boolean z = flag;
                // With flag false the click does nothing. With flag true it flips pendingRemoval,
                // and the button caption switches between the done and manage labels to match.
                if (z) {
                    boolean z2 = !target2.pendingRemoval;
                    target2.pendingRemoval = z2;
                    target2.manageButton.setText(z2 ? "完成" : "管理");
                    target2.renderItems();
                    return;
                }
                return;
            case 1:
                GroupInfoPage target3 = (GroupInfoPage) target;
                boolean z3 = flag;
                // flag true fetches contacts for adding members, and only when the page is
                // editable and not busy. flag false opens the member picker in remove mode.
                if (target3.isAlive()) {
                    if (z3) {
                        if (target3.isAlive() && target3.canEdit() && !target3.busy) {
                            target3.api.get("/chat/contacts", new ResponseHandler(7, target3));
                            return;
                        }
                        return;
                    }
                    target3.pickMember("移除成员", new GroupActionConsumer(target3, 3), true);
                    return;
                }
                return;
            case 2:
                FriendRequestsPanel target4 = (FriendRequestsPanel) target;
                // flag is stored as given, so each button sets its own fixed value instead of
                // toggling.
                target4.showingAll = flag;
                target4.render();
                return;
            case 3:
                FundPanel target5 = (FundPanel) target;
                target5.tradingSelected = flag;
                target5.fundStore.run();
                return;
            case 4:
                TradeGameView target6 = (TradeGameView) target;
                NativeChatActivity activity = target6.activity;
                // A click during loading is ignored entirely. Without config or client, the order
                // path is skipped and the branch after it reloads and reports.
                if (target6.isLoading) {
                    return;
                }
                if (target6.pointsConfig != null && target6.chatClient != null) {
                    // The stake is chip value times lot count in whole yuan. The chip is widened
                    // to long first, so the product cannot overflow int. For example, a chip of 50
                    // and 3 lots gives 150, which is 15000 cents when compared with getMinTotal, a
                    // cent amount.
                    BigDecimal stakeAmount = BigDecimal.valueOf((long) target6.chipValues[target6.selectedChip] * target6.betCount);
                    if (stakeAmount.movePointRight(2).longValueExact() < target6.getMinTotal()) {
                        new AlertDialog.Builder(activity).setTitle("总投入未达最低金额").setMessage("最低总投入为 " + String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(target6.getMinTotal(), 2)) + "，请选择更高单手金额或增加手数。").setPositiveButton("知道了", null).show();
                        return;
                    } else if (target6.quoteValidUntil <= System.currentTimeMillis() || !Double.isFinite(target6.lastRate)) {
                        new AlertDialog.Builder(activity).setTitle("当前报价不可用").setMessage("请等最新报价恢复后下单。").setPositiveButton("关闭", null).show();
                        return;
                    } else {
                        int points = target6.getPoints(target6.selectedTab);
                        // A non-empty sourceName is taken as a limit price and must parse as a
                        // decimal. Otherwise the entry is the last rate, rounded half-up to 6
                        // places.
                        BigDecimal entry = target6.sourceName.isEmpty() ? BigDecimal.valueOf(target6.lastRate).setScale(6, RoundingMode.HALF_UP) : new BigDecimal(target6.sourceName);
                        // The point offset is signed by direction, so win is the target and loss
                        // is the reverse trigger. For example, entry 100 with 5 points gives win
                        // 105 and loss 95 for up, and win 95 and loss 105 for down.
                        BigDecimal stake = BigDecimal.valueOf(flag ? (long) points : (long) (-points));
                        BigDecimal win = entry.add(stake);
                        BigDecimal loss = entry.subtract(stake);
                        // Both trigger prices must stay positive. For example, entry 3 with 5
                        // points yields a loss price of -2, and the order is refused.
                        if (win.signum() <= 0 || loss.signum() <= 0) {
                            new AlertDialog.Builder(activity).setMessage("目标价格必须大于零，请调整委托价或点数").setPositiveButton("关闭", null).show();
                            return;
                        }
                        BigDecimal profit = TradeGameView.computeProfit(stakeAmount, target6.selectedTab);
                        // feePpm falls back to 500 when the config lacks it. It is only written
                        // into the order when it differs from 500.
                        int feePpm = target6.pointsConfig == null ? 500 : target6.pointsConfig.optInt("feePpm", 500);
                        // Fees are computed at the entry, target and reverse prices. The frozen
                        // amount below adds the opening fee and the larger of the two closing
                        // fees.
                        BigDecimal openFee = TradeGameView.computeFee(stakeAmount, target6.selectedTab, points, entry, feePpm);
                        BigDecimal winFee = TradeGameView.computeFee(stakeAmount, target6.selectedTab, points, win, feePpm);
                        BigDecimal lossFee = TradeGameView.computeFee(stakeAmount, target6.selectedTab, points, loss, feePpm);
                        long stakeCents = stakeAmount.movePointRight(2).longValueExact();
                        // One chip in cents; for example, a chip of 50 gives 5000.
                        long lotCents = target6.chipValues[target6.selectedChip] * 100L;
                        int revision = target6.pointsConfig.optInt("revision");
                        String direction = flag ? "up" : "down";
                        JSONObject order = new JSONObject();
                        try {
                            // The reference stored in fundSourceConfig is reused only when all of
                            // its fields match this order. These are symbol, direction, stake,
                            // tier, revision, the lot fields when a minimum total applies, funding
                            // code and limit price. Any difference yields a fresh random UUID, so
                            // only an identical order keeps the same reference.
                            String reference = target6.fundSourceConfig != null && target6.gameType.equals(target6.fundSourceConfig.optString("symbol")) && direction.equals(target6.fundSourceConfig.optString("direction")) && target6.fundSourceConfig.optLong("stakeCents") == stakeCents && target6.fundSourceConfig.optInt("tier") == target6.selectedTab && target6.fundSourceConfig.optInt("revision") == revision && (!target6.hasMinTotal || (target6.fundSourceConfig.optLong("lotCents") == lotCents && target6.fundSourceConfig.optInt("lots") == target6.betCount)) && target6.fundSourceConfig.optString("funding", "account").equals(ChatUtils.fundingCode(target6.fundSource)) && target6.sourceName.equals(target6.fundSourceConfig.optString("limitPrice", "")) ? target6.fundSourceConfig.optString("reference") : UUID.randomUUID().toString();
                            order.put("reference", reference);
                            if (feePpm != 500) {
                                order.put("feePpm", feePpm);
                            }
                            // Funding source 1 is left out of the order, and every other source
                            // sends its code.
                            if (target6.fundSource != 1) {
                                order.put("funding", ChatUtils.fundingCode(target6.fundSource));
                            }
                            order.put("symbol", target6.gameType).put("direction", direction).put("stakeCents", stakeCents).put("tier", target6.selectedTab).put("revision", revision);
                            // Lot fields are sent only when a minimum total applies, matching the
                            // condition in the reference check.
                            if (target6.hasMinTotal) {
                                order.put("lotCents", lotCents).put("lots", target6.betCount);
                            }
                            // limitPrice is present only for a limit order. The price label below
                            // switches between its current-price and order-price captions on the
                            // same test.
                            if (!target6.sourceName.isEmpty()) {
                                order.put("limitPrice", target6.sourceName);
                            }
                            // From here on the dialog is only built and shown. The order JSON goes
                            // to the confirm button's TaskRunnable, and nothing is sent from this
                            // method.
                            LinearLayout card = target6.createCard("game-confirm-dialog");
                            AlertDialog dialog = target6.createDialog(card);
                            target6.addMarginedView(card, target6.createDialogHeader(dialog, "确认下单", "gameConfirm"), 0, 50);
                            LinearLayout body = target6.createColumn();
                            target6.setPaddingDp(body, 13, 7, 13, 14);
                            LinearLayout product = target6.createRow();
                            target6.setPaddingDp(product, 9, 5, 8, 5);
                            product.setBackground(target6.roundedBackground(-1117721, 12, -1117721));
                            product.addView((View) target6.riskPolicy.apply(target6.gameType), new LinearLayout.LayoutParams(target6.dp(31), target6.dp(31)));
                            LinearLayout titles = target6.createColumn();
                            target6.setPaddingDp(titles, 7, 0, 5, 0);
                            titles.addView(target6.createAutoSizeText(target6.gameTypeLabel, 15, -15525352, true));
                            String str;
                            // The symbol maps to a short label, and any symbol not listed falls to
                            // the default caption.
                            switch (target6.gameType) {
                                case "gold":
                                    str = "黄金";
                                    break;
                                case "nq":
                                    str = "纳指";
                                    break;
                                case "hsi":
                                    str = "恒指";
                                    break;
                                default:
                                    str = "比特币";
                                    break;
                            }
                            product.addView(titles, ChatUtils.addWithParams(1.0f, 0, -2, titles, target6.createText(str, 11, -11116454, false)));
                            TextView direct = target6.createAutoSizeText(flag ? "↑ 看涨（做多）" : "↓ 看跌（做空）", 11, -1, true);
                            direct.setGravity(17);
                            direct.setBackground(target6.roundedBackground(flag ? -16558283 : -3857115, 14, flag ? -16558283 : -3857115));
                            product.addView(direct, new LinearLayout.LayoutParams(target6.dp(96), target6.dp(27)));
                            target6.addMarginedView(body, product, 0, 45);
                            LinearLayout prices = target6.createRow();
                            target6.setPaddingDp(prices, 7, 4, 7, 4);
                            prices.setBackground(target6.roundedBackground(-1051927, 12, -1051927));
                            LinearLayout left = target6.createColumn();
                            target6.setPaddingDp(left, 0, 0, 5, 0);
                            // The left column shows the entry and reverse prices, and the right
                            // column shows the target and stake. The reverse and target prices
                            // reuse the colour values of the down and up badges.
                            target6.addSplitRow(left, target6.sourceName.isEmpty() ? "当前价格" : "委托价格", TradeGameView.formatPlain(entry), -15525352);
                            target6.addSplitRow(left, "反向触发价", TradeGameView.formatPlain(loss), -3857115);
                            prices.addView(left, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            View divider = new View(activity);
                            divider.setBackgroundColor(-2235687);
                            prices.addView(divider, new LinearLayout.LayoutParams(target6.dp(1), target6.dp(33)));
                            LinearLayout right = target6.createColumn();
                            target6.setPaddingDp(right, 5, 0, 0, 0);
                            target6.addSplitRow(right, "目标价格", TradeGameView.formatPlain(win), -16558283);
                            target6.addSplitRow(right, "投入金额", "¥" + TradeGameView.formatAmount(stakeAmount), -15525352);
                            ChatUtils.addSized(0, -2, 1.0f, prices, right);
                            target6.addSpacedView(body, prices, 7);
                            if (target6.fundSource != 1) {
                                target6.addSpacedView(body, target6.createText("资金来源  " + ChatUtils.fundingLabel(target6.fundSource), 12, -16558283, true), 7);
                            }
                            target6.addSpacedView(body, target6.createIconLabel("费用与收益预估", "layers"), 10);
                            LinearLayout estimate = target6.createColumn();
                            target6.setPaddingDp(estimate, 8, 5, 8, 5);
                            estimate.setBackground(target6.roundedBackground(-723985, 12, -723985));
                            target6.addFeeRow(estimate, "开仓手续费", TradeGameView.formatSigned(openFee.negate()), -15525352, null);
                            target6.addFeeRow(estimate, "看对收益（毛盈利）", TradeGameView.formatSigned(profit), -16558283, winFee);
                            // The net win subtracts both the opening fee and the win-side closing
                            // fee from gross profit. For example, profit 10, opening fee 0.2 and
                            // win fee 0.3 give 9.5. The net loss below mirrors this with the
                            // loss-side fee.
                            BigDecimal netWin = profit.subtract(openFee).subtract(winFee);
                            target6.addFeeRow(estimate, "扣费后收益", TradeGameView.formatSigned(netWin), netWin.signum() < 0 ? -3857115 : -16558283, null);
                            View tableDivider = new View(activity);
                            tableDivider.setBackgroundColor(-1710625);
                            target6.addMarginedView(estimate, tableDivider, 2, 1);
                            target6.addFeeRow(estimate, "看反亏损（毛亏损）", TradeGameView.formatSigned(profit.negate()), -3857115, lossFee);
                            target6.addFeeRow(estimate, "扣费后亏损", TradeGameView.formatSigned(profit.negate().subtract(openFee).subtract(lossFee)), -3857115, null);
                            target6.addSpacedView(body, estimate, 6);
                            LinearLayout lock = target6.createIconLabel("预计冻结", "marketBars");
                            target6.setPaddingDp(lock, 10, 0, 8, 0);
                            lock.setBackground(target6.roundedBackground(-1576731, 12, -1576731));
                            // The frozen amount is the stake plus the opening fee plus the larger
                            // closing fee, so it covers either outcome. For example, 150 + 0.2 +
                            // max(0.3, 0.25) = 150.5.
                            TextView lockValue = target6.createAutoSizeText("¥" + TradeGameView.formatAmount(stakeAmount.add(openFee).add(winFee.max(lossFee))), 20, -16558283, true);
                            target6.setPaddingDp(lockValue, 13, 0, 0, 0);
                            ChatUtils.addWeighted(1.0f, 0, -2, lock, lockValue);
                            target6.addMarginedView(body, lock, 7, 38);
                            View disclaimer = target6.createText("ⓘ  以服务器开单报价为准。余额仅用于应用内交易，不可提现。", 11, -11116454, false);
                            target6.setPaddingDp(disclaimer, 7, 6, 7, 6);
                            disclaimer.setBackground(target6.roundedBackground(-986645, 10, -986645));
                            target6.addSpacedView(body, disclaimer, 7);
                            LinearLayout actions = target6.createRow();
                            // Cancel gets a TaskDispatcher bound to the dialog. The confirm button
                            // gets a TaskRunnable holding the view, the dialog and the prepared
                            // order.
                            actions.addView(target6.createGradientButton("取消", new TaskDispatcher(16, dialog), false), new LinearLayout.LayoutParams(0, target6.dp(44), 1.0f));
                            target6.addSpacer(actions, 8);
                            View submit = target6.createGradientButton("确认下单", new TaskRunnable(target6, dialog, order, 16), true);
                            submit.setTag("game-submit-order");
                            actions.addView(submit, new LinearLayout.LayoutParams(0, target6.dp(44), 1.08f));
                            target6.addSpacedView(body, actions, 12);
                            target6.addSpacedView(card, body, 0);
                            target6.showDialogSized(dialog);
                            return;
                        } catch (JSONException error) {
                            // A JSONException from building the order is turned into an unchecked
                            // exception instead of being handled.
                            throw new IllegalStateException(error);
                        }
                    }
                }
                // Reached when pointsConfig or chatClient is missing. The store runs again, and
                // the user is told the trading parameters have not loaded yet.
                target6.gameStore.run();
                new AlertDialog.Builder(activity).setMessage("交易参数尚未加载，请稍后重试").setPositiveButton("关闭", null).show();
                return;
            default:
                EditText target7 = (EditText) target;
                try {
                    // The number moves by 0.01 (scale 2) in the direction flag gives. For example,
                    // 12.5 becomes 12.51 or 12.49.
                    BigDecimal next = new BigDecimal(target7.getText().toString().trim()).add(BigDecimal.valueOf(flag ? 1L : -1L, 2));
                    // Only results strictly between 0 and 100000000 are written; anything else
                    // leaves the text as it was. For example, 0.01 stepped down gives 0.00 and is
                    // rejected.
                    if (next.signum() > 0 && next.compareTo(BigDecimal.valueOf(100000000L)) < 0) {
                        target7.setText(next.toPlainString());
                        // The cursor is placed at the end of the rewritten text.
                        target7.setSelection(target7.length());
                        return;
                    }
                    return;
                } catch (NumberFormatException ignored) {
                    target7.requestFocus();
                    return;
                }
        }
    }
}
