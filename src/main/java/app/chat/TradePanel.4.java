package app.chat;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.widget.AppSession;
import app.media.SortComparator;
import app.media.TaskRunnable;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trading panel in the chat screen; the shown method fills it from the JSON position, order and
 * account data held in the fields below.
 */
public final class TradePanel extends LinearLayout {
    public static final DateTimeFormatter DATE_FORMATTER;
    public static final DateTimeFormatter fullDateFormat;
    public static final DateTimeFormatter closedTimeFormatter;
    public static final List sharedList;
    public int positionSymbolFilter;
    public int entrustTypeFilter;
    public int historyMarketFilter;
    public int historySymbolFilter;
    public AppSession appSession;
    public boolean active;
    public int marketType;
    public boolean loaded;
    public int bracketPresetIndex;
    public ProgressBar loadingBar;
    public KLineChartView candleChart;
    public boolean dirty;
    public FloatPair detailView;
    public TextView actionsRow;
    public LinearLayout contentLayout;
    public boolean suspended;
    public LinearLayout headerLayout;
    public JSONArray positions;
    public JSONArray orders;
    public JSONObject accountSummary;
    public boolean animate = true;
    public final Bitmap[] icons = new Bitmap[3];
    public boolean autoRefresh = true;
    public final Handler handler;
    public final ArrayList cachedViews;
    public List entries;
    public String lastError;
    public final NativeChatActivity activity;
    public final boolean batchConfirm;
    public final TradeGameView gameHost;
    public final GameSettingsView footerPanel;
    public int refreshCount;

    /** Rebuilds the list for the selected tab: open positions, pending orders or closed history. */
    public final void renderTradeList() {
        // Indexes 0 to 2 of this array are read without a length check, so it must hold at least
        // three instruments.
        MarketSnapshot[] items = instruments;
        NativeChatActivity ctx = activity;
        // The card layouts for marketType 1, 2 and 3 are built only when batchConfirm is set;
        // otherwise every tab uses the compact fallback at the end.
        boolean cancelConfirm = batchConfirm;
        if (cancelConfirm && marketType == 1) {
            // Slot 0 counts every open position and slots 1 to 3 count those matching items[0] to
            // items[2]; a symbol outside those three adds only to slot 0.
            int[] positionCounts = new int[4];
            ArrayList<JSONObject> positionList = new ArrayList<>();
            if (positions != null) {
                for (int i = 0; i < positions.length(); i++) {
                    JSONObject position = positions.optJSONObject(i);
                    // isNull is true both for a missing closedAt and for an explicit JSON null, so
                    // either marks the position as still open.
                    if (position != null && position.isNull("closedAt")) {
                        positionList.add(position);
                        positionCounts[0]++;
                        for (int j = 0; j <= 2; j++) {
                            if (items[j].name.equals(position.optString("symbol"))) {
                                positionCounts[j + 1]++;
                            }
                        }
                    }
                }
            }
            ViewGroup filterRow = ChatUtils.createCenteredRow(ctx);
            // The labels are fixed text, so their order must match items[0..2]; label i shows
            // positionCounts[i] and selecting it sets positionSymbolFilter to i.
            String[] filterLabels = new String[]{"全部", "BTC", "黄金", "恒指"};
            for (int i = 0; i < 4; i++) {
                View filterBtn = createActionButton(filterLabels[i] + "(" + positionCounts[i] + ")", positionSymbolFilter == i, false, new SettingsUpdateRunnable(this, i, 11));
                // The "all" button is wider (55dp against 49dp) to fit its longer count.
                LinearLayout.LayoutParams lp = new LayoutParams(ChatUtils.dpToPx(ctx, i == 0 ? 55.0f : 49.0f), ChatUtils.dpToPx(ctx, 30.0f));
                lp.rightMargin = ChatUtils.dpToPx(ctx, 4.0f);
                filterRow.addView(filterBtn, lp);
            }
            // This weight-1 spacer pushes the close-all button to the right edge of the row.
            filterRow.addView(new View(ctx), new LayoutParams(0, 1, 1.0f));
            // Close-all receives every open position, not only the ones the symbol filter leaves
            // visible.
            View closeAllBtn = createActionButton("一键平仓", false, true, new ListUpdateTask(this, positionList, 0));
            // With no open positions the button is disabled, so the task is never handed an empty
            // list from here.
            closeAllBtn.setEnabled(!positionList.isEmpty());
            // The 2dp top and bottom inset makes the border look 26dp tall inside the 30dp row.
            closeAllBtn.setBackground(new InsetDrawable(createBorderedBackground(-1640981, 7, -7619169), 0, ChatUtils.dpToPx(ctx, 2.0f), 0, ChatUtils.dpToPx(ctx, 2.0f)));
            filterRow.addView(closeAllBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 69.0f), ChatUtils.dpToPx(ctx, 30.0f)));
            addWithTopMargin(filterRow, 4);
            int visibleCount = 0;
            for (JSONObject openPosition : positionList) {
                String symbol = openPosition.optString("symbol");
                int currencyIndex = positionSymbolFilter;
                // Filter 0 shows all positions; filter n keeps only symbols equal to items[n -
                // 1].name.
                if (currencyIndex != 0 && !items[currencyIndex - 1].name.equals(symbol)) continue;
                MarketSnapshot market = findInstrument(symbol);
                // Positions whose symbol has no instrument are skipped, so the "all" count can be
                // higher than the number of cards shown.
                if (market == null) continue;
                String key = market.name;
                boolean isLongPosition = "long".equals(openPosition.optString("direction"));
                String positionId = openPosition.optString("id");
                LinearLayout card = createCard();
                LinearLayout headerRow = ChatUtils.createCenteredRow(ctx);
                // The tag holds the instrument name rather than the position id, so two positions
                // on one symbol share the same tag.
                card.setTag("trade-position-" + key);
                setPaddingDp(card, 10, 7, 10, 8);
                View icon = createAssetIcon(market);
                headerRow.addView(icon, new LayoutParams(ChatUtils.dpToPx(ctx, 23.0f), ChatUtils.dpToPx(ctx, 23.0f)));
                TextView symbolText = createStyledText(tradingSymbol(market), 14, -15195617, true);
                setPaddingDp(symbolText, 6, 0, 6, 0);
                headerRow.addView(symbolText);
                headerRow.addView(createChip(isLongPosition ? -16749245 : -1100744, -1, isLongPosition ? "多" : "空"));
                headerRow.addView(createChip(isLongPosition ? -1838103 : -332564, isLongPosition ? -16749245 : -1100744, openPosition.optInt("leverage") + "x"));
                headerRow.setGravity(16);
                headerRow.addView(new View(ctx), new LayoutParams(0, 1, 1.0f));
                View shareBtn = createTabButton("↗", new ChatActionTask(this, market, isLongPosition, openPosition, 2), false);
                shareBtn.setContentDescription("分享持仓");
                applyRipple(shareBtn);
                setPaddingDp(shareBtn, 0, 0, 0, 0);
                headerRow.addView(shareBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 26.0f), ChatUtils.dpToPx(ctx, 29.0f)));
                View moreBtn = createTabButton("⋯", new SettlementDialogTask(this, market, openPosition), false);
                moreBtn.setContentDescription("更多持仓操作");
                applyRipple(moreBtn);
                setPaddingDp(moreBtn, 0, 0, 0, 0);
                headerRow.addView(moreBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 26.0f), ChatUtils.dpToPx(ctx, 29.0f)));
                card.addView(headerRow);
                addDivider2(card);
                double openPrice = openPosition.optDouble("openPrice");
                LinearLayout statsRow = ChatUtils.createCenteredRow(ctx);
                // A null or missing quantity shows a dash; the unit is 手 for "hsi" and 张 for every
                // other symbol.
                LinearLayout quantity = createInfoRow(-15195617, "持仓数量", openPosition.isNull("quantity") ? "—" : openPosition.optString("quantity") + ("hsi".equals(key) ? " 手" : " 张"));
                // Column weights 0.97, 0.95, 0.95 and 1.13 are repeated in the margin row below so
                // the two rows line up.
                addWeightedPair(statsRow, quantity, 0.97f);
                LinearLayout openPriceRow = createInfoRow(-15195617, "开仓均价", market.formatValue(openPrice));
                addWeightedPair(statsRow, openPriceRow, 0.95f);
                // The current price starts as a dash; refreshPnlRow fills it through the LabelRow
                // built below.
                LinearLayout priceRow = createInfoRow(-15195617, "当前价格", "—");
                addWeightedPair(statsRow, priceRow, 0.95f);
                LinearLayout pnlRow = ChatUtils.createVerticalLayout(ctx);
                setPaddingDp(pnlRow, 0, 5, 0, 5);
                pnlRow.addView(createStyledText("未实现盈亏", 10, -10325138, false));
                ViewGroup pnlValueRow = ChatUtils.createCenteredRow(ctx);
                setPaddingDp(pnlValueRow, 0, 3, 0, 0);
                TextView pnlValue = createStyledText("—", 12, -16749245, true);
                pnlValue.setMaxLines(1);
                // Shrinks the P&L text from 12sp down to 9sp in 1sp steps (unit 2 is SP) so a long
                // amount stays on one line.
                pnlValue.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
                pnlValueRow.addView(pnlValue, new LayoutParams(0, ChatUtils.dpToPx(ctx, 15.0f), 1.0f));
                TextView pnlRateText = createStyledText("", 8, -16749245, true);
                pnlValueRow.addView(pnlRateText);
                // getChildAt(1) assumes createInfoRow puts the value TextView second, after the
                // label.
                LabelRow labelRow = new LabelRow(market, openPosition, (TextView) priceRow.getChildAt(1), pnlValue, pnlRateText);
                // The row is kept in cachedViews so later price updates can rewrite the price and
                // P&L without rebuilding the card.
                cachedViews.add(labelRow);
                // Filled once right away so the card does not first appear with dashes.
                refreshPnlRow(labelRow);
                pnlRow.addView(pnlValueRow);
                addWeightedPair(statsRow, pnlRow, 1.13f);
                card.addView(statsRow);
                addDivider2(card);
                LinearLayout marginRow = ChatUtils.createCenteredRow(ctx);
                LinearLayout marginInfo = createInfoRow(-15195617, "保证金", formatYuan(openPosition.optLong("margin")));
                addWeightedPair(marginRow, marginInfo, 0.97f);
                LinearLayout liquidationInfo = createInfoRow(-9076616, "预估强平价", "—");
                addWeightedPair(marginRow, liquidationInfo, 0.95f);
                // Take-profit (false) comes first and stop-loss second; their weights 0.95 and
                // 1.13 match the last two columns of the stats row.
                boolean[] ss_flags = new boolean[]{false, true};
                for (boolean ss_flag : ss_flags) {
                    // optDouble returns NaN for a missing or non-numeric value, which the isFinite
                    // check below shows as 未设置.
                    double value = openPosition.optDouble(ss_flag ? "stopPrice" : "profitPrice");
                    String btnText = (ss_flag ? "止损 " : "止盈 ") + (Double.isFinite(value) ? market.formatValue(value) : "未设置") + " ✎";
                    TextView slBtn = createTabButton(btnText, new ChatActionTask(this, openPosition, ss_flag, positionId, 3), false);
                    slBtn.setTextSize(10.0f);
                    slBtn.setTextColor(ss_flag ? -1100744 : -16749245);
                    slBtn.setMaxLines(1);
                    slBtn.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 2);
                    setPaddingDp(slBtn, 1, 0, 1, 0);
                    // The 2dp inset on every side leaves a gap between the neighbouring chip
                    // backgrounds.
                    slBtn.setBackground(new InsetDrawable(ChatUtils.createRoundedBackground(ctx, ss_flag ? -134928 : -1378577, 7), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f)));
                    marginRow.addView(slBtn, new LayoutParams(0, ChatUtils.dpToPx(ctx, 30.0f), ss_flag ? 1.13f : 0.95f));
                }
                card.addView(marginRow);
                ViewGroup actionRow = ChatUtils.createCenteredRow(ctx);
                // A missing or non-numeric quantity defaults to 0 here, so partial close and
                // reverse are disabled; full close is always enabled.
                boolean canModify = openPosition.optDouble("quantity", 0) > 0;
                View partialCloseBtn = createActionButton("部分平仓", false, true, new TradeDialogTask(this, openPosition, 0));
                partialCloseBtn.setEnabled(canModify);
                partialCloseBtn.setAlpha(canModify ? 1.0f : 0.65f);
                View closePositionBtn = createActionButton("平仓", false, true, new TradeDialogTask(this, openPosition, 1));
                View reverseBtn = createActionButton("反手", true, false, new TradeDialogTask(this, openPosition, 2));
                reverseBtn.setEnabled(canModify);
                reverseBtn.setAlpha(canModify ? 1.0f : 0.72f);
                View[] actions = new View[]{partialCloseBtn, closePositionBtn, reverseBtn};
                for (int btnIndex = 0; btnIndex < actions.length; btnIndex++) {
                    View btn = actions[btnIndex];
                    LinearLayout.LayoutParams lp = new LayoutParams(0, ChatUtils.dpToPx(ctx, 30.0f), 1.0f);
                    // Every button except the last gets a 7dp right gap, so the three equal-weight
                    // buttons sit flush with the card edges.
                    if (btn != reverseBtn) {
                        lp.rightMargin = ChatUtils.dpToPx(ctx, 7.0f);
                    }
                    actionRow.addView(btn, lp);
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                LinearLayout.LayoutParams actionLP = new LayoutParams(-1, -2);
                actionLP.topMargin = ChatUtils.dpToPx(ctx, 5.0f);
                card.addView(actionRow, actionLP);
                addWithTopMargin(card, 8);
                visibleCount++;
            }
            if (visibleCount == 0) {
                // A null positions array means nothing has loaded yet; an array with no visible
                // entries means there are none.
                TextView emptyText = createStyledText(positions == null ? "正在加载持仓…" : "暂无持仓", 13, -9076616, false);
                setPaddingDp(emptyText, 8, 18, 8, 18);
                addWithTopMargin(emptyText, 4);
            }
            return;
        }
        if (cancelConfirm && marketType == 2) {
            ArrayList<JSONObject> pendingOrders = new ArrayList<>();
            int limitCount = 0;
            if (orders != null) {
                for (int j = 0; j < orders.length(); j++) {
                    JSONObject obj = orders.optJSONObject(j);
                    if (obj != null && "pending".equals(obj.optString("status"))) {
                        pendingOrders.add(obj);
                        // Only kind "limit" counts as limit; the conditional count below is the
                        // pending total minus this, so any other kind lands there.
                        if ("limit".equals(obj.optString("kind"))) {
                            limitCount++;
                        }
                    }
                }
            }
            int[] orderTypeCounts = new int[]{pendingOrders.size(), limitCount, pendingOrders.size() - limitCount};
            String[] orderTypes = new String[]{"全部", "限价委托", "条件委托"};
            ViewGroup orderCard = ChatUtils.createCenteredRow(ctx);
            for (int m = 0; m < 3; m++) {
                // Filter 0 shows all, 1 every order that is not "trigger", 2 only "trigger"
                // orders.
                TextView typeBtn = createActionButton(orderTypes[m] + "(" + orderTypeCounts[m] + ")", entrustTypeFilter == m, false, new SettingsUpdateRunnable(this, m, 13));
                typeBtn.setTextSize(10.0f);
                LinearLayout.LayoutParams lp = new LayoutParams(ChatUtils.dpToPx(ctx, m == 0 ? 56.0f : 69.0f), ChatUtils.dpToPx(ctx, 30.0f));
                lp.rightMargin = ChatUtils.dpToPx(ctx, 4.0f);
                orderCard.addView(typeBtn, lp);
            }
            orderCard.addView(new View(ctx), new LayoutParams(0, 1, 1.0f));
            TextView cancelAllBtn = createActionButton("批量撤单", false, true, new ListUpdateTask(this, pendingOrders, 1));
            cancelAllBtn.setEnabled(!pendingOrders.isEmpty());
            cancelAllBtn.setTextSize(10.0f);
            cancelAllBtn.setBackground(new InsetDrawable(createBorderedBackground(-525063, 8, -8341609), 0, ChatUtils.dpToPx(ctx, 2.0f), 0, ChatUtils.dpToPx(ctx, 2.0f)));
            orderCard.addView(cancelAllBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 70.0f), ChatUtils.dpToPx(ctx, 30.0f)));
            addWithTopMargin(orderCard, 4);
            // Only records whether at least one card was added.
            boolean visibleCount = false;
            for (JSONObject order : pendingOrders) {
                boolean isTriggerOrder = "trigger".equals(order.optString("kind"));
                int filterMode = entrustTypeFilter;
                if (filterMode != 0 && filterMode != (isTriggerOrder ? 2 : 1)) continue;
                MarketSnapshot asset = findInstrument(order.optString("symbol"));
                if (asset == null) continue;
                String assetKey = asset.name;
                LinearLayout card = createCard();
                LinearLayout headerRow = ChatUtils.createCenteredRow(ctx);
                // As with positions, the tag carries the instrument name, not the order id.
                card.setTag("trade-entrust-" + assetKey);
                setPaddingDp(card, 10, 7, 10, 8);
                headerRow.setGravity(16);
                boolean isBuyOrder = "long".equals(order.optString("direction"));
                int primaryColor = isBuyOrder ? -16749245 : -1100744;
                int bgColor = isBuyOrder ? -1772054 : -201492;
                View assetIcon = createAssetIcon(asset);
                headerRow.addView(assetIcon, new LayoutParams(ChatUtils.dpToPx(ctx, 21.0f), ChatUtils.dpToPx(ctx, 21.0f)));
                TextView symbolLabel = createStyledText(tradingSymbol(asset), 13, -15195617, true);
                setPaddingDp(symbolLabel, 5, 0, 5, 0);
                headerRow.addView(symbolLabel);
                headerRow.addView(createChip(bgColor, primaryColor, (isTriggerOrder ? "条件" : "限价") + " · " + (isBuyOrder ? "买入" : "卖出")));
                // createdAt is read as epoch milliseconds; a missing value gives 0.
                Instant orderInstant = Instant.ofEpochMilli(order.optLong("createdAt"));
                Configuration config = getResources().getConfiguration();
                // Screens wider than 340dp get the longer date format; the content description
                // always uses the full one.
                DateTimeFormatter formatter = config.screenWidthDp > 340 ? fullDateFormat : DATE_FORMATTER;
                TextView timeLabel = createStyledText(formatter.format(orderInstant), 9, -9076616, false);
                timeLabel.setContentDescription(fullDateFormat.format(orderInstant));
                // 8388613 is Gravity.END.
                timeLabel.setGravity(8388613);
                timeLabel.setMaxLines(1);
                timeLabel.setEllipsize(TextUtils.TruncateAt.END);
                setPaddingDp(timeLabel, 0, 0, 5, 0);
                headerRow.addView(timeLabel, new LayoutParams(0, -2, 1.0f));
                TextView statusLabel = createChip(isTriggerOrder ? -1379329 : -2858, isTriggerOrder ? -14457427 : -7053312, isTriggerOrder ? "待触发" : "待成交");
                statusLabel.setTextSize(10.0f);
                headerRow.addView(statusLabel, new LayoutParams(-2, -2));
                card.addView(headerRow);
                addDivider2(card);
                // Formatted once and used in both the trigger chip and the price cell.
                String targetPrice = asset.formatValue(order.optDouble("target"));
                if (isTriggerOrder) {
                    // A buy trigger is shown as firing at or above the price, a sell trigger at or
                    // below it.
                    String triggerText = "触发条件  价格 " + (isBuyOrder ? "≥ " : "≤ ") + targetPrice;
                    TextView triggerChip = createChip(bgColor, primaryColor, triggerText);
                    triggerChip.setTextSize(10.0f);
                    LinearLayout.LayoutParams chiplp = new LayoutParams(-2, -2);
                    chiplp.topMargin = ChatUtils.dpToPx(ctx, 3.0f);
                    card.addView(triggerChip, chiplp);
                }
                String unit = "hsi".equals(assetKey) ? " 手" : " 张";
                LinearLayout detailRow = ChatUtils.createCenteredRow(ctx);
                LinearLayout priceInfo = createInfoRow(primaryColor, isTriggerOrder ? "触发价" : "委托价格", targetPrice);
                addWeighted(detailRow, priceInfo);
                LinearLayout qty = createInfoRow(-15195617, "委托数量", order.isNull("quantity") ? "—" : order.optString("quantity") + unit);
                addWeighted(detailRow, qty);
                if (!isTriggerOrder) {
                    LinearLayout filled = createInfoRow(-15195617, "已成交", "0" + unit);
                    addWeighted(detailRow, filled);
                }
                // notional is read as a long in cents with scale 2, so 123456 shows as ¥1,234.56;
                // Locale.US keeps the comma grouping and dot decimal.
                LinearLayout total = createInfoRow(-15195617, "委托总额", order.isNull("notional") ? "—" : String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(order.optLong("notional"), 2)));
                addWeighted(detailRow, total);
                // One cancel button per card: trigger orders put it at the end of the detail row,
                // limit orders at the end of the progress row.
                TextView cancelBtn = createActionButton("撤单", false, true, new TradeDialogTask(this, order, 3));
                if (isTriggerOrder) {
                    detailRow.addView(cancelBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 57.0f), ChatUtils.dpToPx(ctx, 26.0f)));
                }
                card.addView(detailRow);
                if (!isTriggerOrder) {
                    LinearLayout progressRow = ChatUtils.createCenteredRow(ctx);
                    progressRow.setGravity(16);
                    TextView progressLabel = createStyledText("成交进度", 10, -9076616, false);
                    progressRow.addView(progressLabel);
                    TextView progressPct = createStyledText("0%", 10, -16749245, true);
                    setPaddingDp(progressPct, 4, 0, 0, 0);
                    progressRow.addView(progressPct);
                    View progressBar = new View(ctx);
                    progressBar.setBackground(ChatUtils.createRoundedBackground(ctx, -2301465, 3));
                    progressBar.setContentDescription("成交进度 0%");
                    LinearLayout.LayoutParams progressLp = new LayoutParams(0, ChatUtils.dpToPx(ctx, 5.0f), 1.0f);
                    progressLp.setMargins(ChatUtils.dpToPx(ctx, 6.0f), 0, ChatUtils.dpToPx(ctx, 8.0f), 0);
                    progressRow.addView(progressBar, progressLp);
                    progressRow.addView(cancelBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 57.0f), ChatUtils.dpToPx(ctx, 26.0f)));
                    card.addView(progressRow);
                }
                addWithTopMargin(card, 8);
                visibleCount = true;
            }
            if (!visibleCount) {
                TextView emptyText = createStyledText(orders == null ? "正在加载委托…" : "暂无待成交委托", 13, -9076616, false);
                setPaddingDp(emptyText, 8, 18, 8, 18);
                addWithTopMargin(emptyText, 4);
            }
            return;
        }
        if (cancelConfirm && marketType == 3) {
            ArrayList<JSONObject> closedPositions = new ArrayList<>();
            if (positions != null) {
                for (int i = 0; i < positions.length(); i++) {
                    JSONObject position = positions.optJSONObject(i);
                    if (position != null && !position.isNull("closedAt")) {
                        closedPositions.add(position);
                    }
                }
            }
            // Sorted before the tab counts and cards are built, so cards follow the comparator's
            // order.
            closedPositions.sort(new SortComparator(4));
            ViewGroup historyTabRow = ChatUtils.createCenteredRow(ctx);
            // Every closed position counts as a contract trade, so "all" and "contract" show the
            // same number and spot always shows 0.
            String[] tabLabels = new String[]{"全部(" + closedPositions.size() + ")", "合约(" + closedPositions.size() + ")", "现货(0)"};
            setPaddingDp(historyTabRow, 3, 0, 0, 0);
            for (int tab = 0; tab < 3; tab++) {
                boolean isActive = historyMarketFilter == tab;
                TextView tabBtn = createActionButton(tabLabels[tab], isActive, false, new SettingsUpdateRunnable(this, tab, 15));
                tabBtn.setTextSize(11.0f);
                if (isActive) {
                    // The active tab uses the choice style; the others get a ripple over a
                    // bordered background.
                    styleChoiceButton(8, tabBtn, true);
                } else {
                    tabBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), createBorderedBackground(-1, 8, -2301466), null));
                }
                LinearLayout.LayoutParams tabLp = new LayoutParams(ChatUtils.dpToPx(ctx, 61.0f), ChatUtils.dpToPx(ctx, 29.0f));
                tabLp.rightMargin = ChatUtils.dpToPx(ctx, 6.0f);
                historyTabRow.addView(tabBtn, tabLp);
            }
            historyTabRow.addView(new View(ctx), new LayoutParams(0, 1, 1.0f));
            historyTabRow.addView(createIconButton("filter", "筛选", new ChatActionRunnable3(this, 21)), new LayoutParams(ChatUtils.dpToPx(ctx, 33.0f), ChatUtils.dpToPx(ctx, 34.0f)));
            historyTabRow.addView(createIconButton("historyRefresh", "刷新历史", new ChatActionRunnable3(this, 8)), new LayoutParams(ChatUtils.dpToPx(ctx, 33.0f), ChatUtils.dpToPx(ctx, 34.0f)));
            addWithTopMargin(historyTabRow, 4);
            int renderedCount = 0;
            // The spot tab has no entries to list
            if (historyMarketFilter != 2) {
                for (JSONObject closedPosition : closedPositions) {
                    String symbolName = closedPosition.optString("symbol");
                    int selectedIndex = historySymbolFilter;
                    // Unlike the positions filter, this tests "> 0", so any value of zero or below
                    // shows every symbol.
                    if (selectedIndex > 0 && !symbolName.equals(items[selectedIndex - 1].name)) continue;
                    MarketSnapshot instrument = findInstrument(symbolName);
                    if (instrument == null) continue;
                    LinearLayout entryCard = createCard();
                    LinearLayout entryRow = ChatUtils.createCenteredRow(ctx);
                    LinearLayout leftPanel = ChatUtils.createVerticalLayout(ctx);
                    LinearLayout rightPanel = ChatUtils.createVerticalLayout(ctx);
                    entryCard.setTag("trade-history-" + instrument.name);
                    setPaddingDp(entryCard, 10, 7, 9, 6);
                    entryRow.setGravity(16);
                    View entryIcon = createAssetIcon(instrument);
                    entryRow.addView(entryIcon, new LayoutParams(ChatUtils.dpToPx(ctx, 25.0f), ChatUtils.dpToPx(ctx, 25.0f)));
                    setPaddingDp(leftPanel, 7, 0, 4, 0);
                    ViewGroup symbolRow = ChatUtils.createCenteredRow(ctx);
                    TextView instrName = createStyledText(tradingSymbol(instrument), 13, -15195617, true);
                    setPaddingDp(instrName, 0, 0, 6, 0);
                    symbolRow.addView(instrName);
                    boolean isLongPos = "long".equals(closedPosition.optString("direction"));
                    symbolRow.addView(createChip(-1838103, -16749245, isLongPos ? "平多" : "平空"));
                    leftPanel.addView(symbolRow);
                    // closedAt is read as epoch milliseconds.
                    Instant closedAt = Instant.ofEpochMilli(closedPosition.optLong("closedAt"));
                    TextView closedTimeLabel = createStyledText(closedTimeFormatter.format(closedAt), 9, -9076616, false);
                    setPaddingDp(closedTimeLabel, 0, 3, 0, 0);
                    leftPanel.addView(closedTimeLabel);
                    entryRow.addView(leftPanel, new LayoutParams(0, -2, 1.0f));
                    rightPanel.setGravity(8388613);
                    long pnlAmount = closedPosition.optLong("pnl");
                    // The sign is added by hand to the absolute value, using U+2212 for losses;
                    // zero gets no sign.
                    String pnlPrefix = pnlAmount > 0L ? "+" : (pnlAmount < 0L ? "−" : "");
                    // Losses are red; zero and gains are green.
                    TextView pnlLabel = createStyledText(pnlPrefix + formatYuan(Math.abs(pnlAmount)), 15, pnlAmount < 0L ? -1100744 : -16749245, true);
                    rightPanel.addView(pnlLabel);
                    TextView pnlRealizedLabel = createStyledText("已实现盈亏", 9, -9076616, false);
                    setPaddingDp(pnlRealizedLabel, 0, 3, 0, 0);
                    rightPanel.addView(pnlRealizedLabel);
                    entryRow.addView(rightPanel);
                    // This detail task takes the position before the instrument, while the task on
                    // the open-position card takes the instrument first.
                    TextView detailBtn = createTabButton("›", new SettlementDialogTask(this, closedPosition, instrument), false);
                    detailBtn.setTextColor(-11378060);
                    detailBtn.setTextSize(17.0f);
                    applyRipple(detailBtn);
                    detailBtn.setContentDescription("查看结算详情");
                    entryRow.addView(detailBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 20.0f), ChatUtils.dpToPx(ctx, 34.0f)));
                    entryCard.addView(entryRow);
                    addDivider2(entryCard);
                    LinearLayout priceDetailRow = ChatUtils.createCenteredRow(ctx);
                    addDetailRow(priceDetailRow, "平仓均价", instrument.formatValue(closedPosition.optDouble("closePrice")));
                    addDetailRow(priceDetailRow, "开仓均价", instrument.formatValue(closedPosition.optDouble("openPrice")));
                    addDetailRow(priceDetailRow, "市场", "合约");
                    addDetailRow(priceDetailRow, "状态", "已完全平仓");
                    entryCard.addView(priceDetailRow);
                    addWithTopMargin(entryCard, 7);
                    renderedCount++;
                }
            }
            if (renderedCount == 0) {
                String emptyMsg;
                if (positions == null) {
                    emptyMsg = "正在加载历史…";
                } else emptyMsg = historyMarketFilter == 2 ? "暂无现货交易历史" : "暂无符合条件的历史交易";
                TextView emptyText = createStyledText(emptyMsg, 13, -9076616, false);
                setPaddingDp(emptyText, 8, 18, 8, 18);
                addWithTopMargin(emptyText, 4);
            }
        } else {
            ViewGroup container = createCard2();
            if (marketType == 2) {
                // A null and an empty orders array both show 暂无委托; this path shows no loading
                // state.
                if (orders != null && orders.length() != 0) {
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject obj = orders.optJSONObject(i);
                        if (obj == null) continue;
                        String orderId = obj.optString("id");
                        String status = obj.optString("status");
                        // Every kind except "limit" is labelled conditional.
                        String kind = "limit".equals(obj.optString("kind")) ? "限价" : "条件";
                        String dir = "long".equals(obj.optString("direction")) ? "做多" : "做空";
                        // Every status other than "filled" and "pending" is shown as cancelled.
                        String statusText = status.equals("filled") ? "已成交" : (status.equals("pending") ? "等待成交" : "已撤单");
                        String symbolLabel = obj.optString("symbol");
                        // Only "btc", "hsi" and "gold" get Chinese names; any other symbol is
                        // shown as sent.
                        switch (symbolLabel) {
                            case "btc":
                                symbolLabel = "比特币";
                                break;
                            case "hsi":
                                symbolLabel = "恒指";
                                break;
                            case "gold":
                                symbolLabel = "黄金";
                                break;
                            default:
                                break;
                        }
                        TextView infoText = createStyledText(symbolLabel + " · " + kind + " · " + dir + " · " + statusText, 14, -15195617, true);
                        setPaddingDp(infoText, 0, 7, 0, 3);
                        container.addView(infoText);
                        // The target is shown as its raw JSON string, not through the instrument
                        // formatter.
                        container.addView(createStyledText("设定价 " + obj.optString("target") + " · 保证金 " + formatYuan(obj.optLong("margin")), 12, -9076616, false));
                        if ("pending".equals(status)) {
                            // Only pending orders get a cancel button.
                            View cancelBtn = createTabButton("撤单", new UiTask(this, orderId, 26), false);
                            container.addView(cancelBtn);
                        }
                    }
                } else {
                    TextView noOrdersText = createStyledText("暂无委托", 14, -15195617, false);
                    container.addView(noOrdersText);
                }
            } else {
                int entryCount;
                if (positions != null) {
                    entryCount = 0;
                    int posIndex = 0;
                    while (posIndex < positions.length()) {
                        JSONObject pos = positions.optJSONObject(posIndex);
                        if (pos != null) {
                            boolean isOpen = pos.isNull("closedAt");
                            // Lists closed positions when marketType is 3 and open ones for every
                            // other value, including 1.
                            if (!isOpen == (marketType == 3)) {
                                String posId = pos.optString("id");
                                String posSymbol = pos.optString("symbol");
                                boolean posIsLong = "long".equals(pos.optString("direction"));
                                String symLabel = posSymbol;
                                switch (symLabel) {
                                    case "btc":
                                        symLabel = "比特币";
                                        break;
                                    case "hsi":
                                        symLabel = "恒指";
                                        break;
                                    case "gold":
                                        symLabel = "黄金";
                                        break;
                                    default:
                                        break;
                                }
                                TextView symText = createStyledText(symLabel + " · " + (posIsLong ? "多仓" : "空仓") + " · " + pos.optInt("leverage") + "倍", 14, -15195617, true);
                                container.addView(symText);
                                container.addView(createStyledText("开仓价 " + pos.optString("openPrice") + " · 保证金 " + formatYuan(pos.optLong("margin")), 12, -9076616, false));
                                // The close fee is shown only when an open fee is also present.
                                if (!pos.isNull("openFee")) {
                                    String feeStr = "开仓手续费 " + formatYuan(pos.optLong("openFee"));
                                    if (!pos.isNull("closeFee")) {
                                        feeStr += " · 平仓手续费 " + formatYuan(pos.optLong("closeFee"));
                                    }
                                    container.addView(createStyledText(feeStr, 12, -9076616, false));
                                }
                                if (!isOpen) {
                                    TextView pnlText = createStyledText("平仓价 " + pos.optString("closePrice") + " · 已结算 " + formatYuan(pos.optLong("pnl")), 12, -16749245, false);
                                    container.addView(pnlText);
                                } else {
                                    // The close task is given the display label built above, not
                                    // the raw symbol.
                                    View closePositionBtn = createTabButton("平仓", new TaskRunnable(this, symLabel, posId, 17), false);
                                    container.addView(closePositionBtn);
                                }
                                entryCount++;
                            }
                        }
                        posIndex++;
                    }
                } else {
                    // Without positions the count stays 0, so the empty message appears instead of
                    // a loading message.
                    entryCount = 0;
                }
                if (entryCount == 0) {
                    // marketType 1 reads as no positions; every other value reads as no history.
                    String emptyMsg = marketType == 1 ? "暂无持仓" : "暂无历史订单";
                    TextView emptyText = createStyledText(emptyMsg, 14, -15195617, false);
                    container.addView(emptyText);
                }
            }
            addWithTopMargin(container, 8);
        }
    }
}
