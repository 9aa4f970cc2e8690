/*
 * Builds a trading-game records screen as a vertical LinearLayout whose children are rebuilt from
 * scratch on each setTab call: open positions with live prices, pending conditional orders grouped
 * by status, or a filtered and paged table of settled history. The three renderers read the public
 * lists together with the state fields pendingFilter, page and filters. They assemble everything
 * through the factory helpers lower down, which make rows, columns, cards, badges, pill buttons
 * and dp-based padding. Prices come from priceSource and icons from iconProvider, each called once
 * per item while rendering. Click handlers are objects built with a reference to this view, and a
 * change to pendingFilter, page or filters only appears after setTab runs again.
 */
package app.chat;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.k_2;
import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Locale;

public final class GameRecordsView extends LinearLayout {
    /**
     * Formats settlement times as month-day hour:minute in the fixed Asia/Shanghai zone, so the
     * shown time does not depend on the device's time zone.
     */
    public static final DateTimeFormatter timeFormat =
            DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
                    .withZone(ZoneId.of("Asia/Shanghai"));
    /**
     * Day counts for the history period selector, index-aligned with periodNames; filters[4] == 1
     * keeps only records from the last 7 days.
     */
    public static final int[] periodDays = {30, 7, 90};

    /**
     * Option labels for the history selectors; the index stored in the matching filters slot picks
     * the label, and for the coin, direction and result selectors index 0 disables that filter.
     */
    public static final String[] coinNames = {"全部品种", "比特币", "黄金", "纳指", "恒指"};
    public static final String[] directionNames = {"全部方向", "看涨", "看跌"};
    public static final String[] resultNames = {"全部结果", "盈利", "亏损"};
    public static final String[] periodNames = {"近30天", "近7天", "近90天"};
    public static final String[] orderStatusNames = {"全部订单", "已结算"};

    /**
     * The renderers only read these lists, so a change to them becomes visible only after another
     * setTab call.
     */
    public final ArrayList<Position> positions = new ArrayList<>();
    public final ArrayList<PositionRecord> historyOrders = new ArrayList<>();
    public final ArrayList<TradeSettings> pendingOrders = new ArrayList<>();
    /**
     * Used as the Context for every view created in this class.
     */
    public final NativeChatActivity context;
    /**
     * Called with a position or record key; its result is cast to View without a check and used as
     * the icon.
     */
    public final PriceMapper iconProvider;
    /**
     * Called with a position name; the result is unboxed as a Double, and NaN or infinite values
     * are shown as unavailable instead of being used.
     */
    public final PriceMapper priceSource;
    public final ActionConsumer2 listener;
    public final DispatchConsumer navigator;
    /**
     * Last value passed to setTab: 1, 2 or 3.
     */
    public int tab;
    /**
     * Index 0..2 into the pending status tabs; only orders whose step equals it are listed.
     */
    public int pendingFilter;
    /**
     * Zero-based history page; renderHistory lowers it when the filtered list has fewer pages.
     */
    public int page;
    /**
     * Selected option index for each history selector, in allOptions order: status, coin,
     * direction, result, period. Each value must stay inside its option array, because the label
     * and the periodDays lookup index with it directly.
     */
    public final int[] filters = new int[5];

    public GameRecordsView(NativeChatActivity ctx, PriceMapper iconProvider,
                           PriceMapper priceSource, ActionConsumer2 listener,
                           DispatchConsumer navigator) {
        super(ctx);
        context = ctx;
        this.iconProvider = iconProvider;
        this.priceSource = priceSource;
        this.listener = listener;
        this.navigator = navigator;
        setOrientation(VERTICAL);
        setTag("trade-game-records");
        setBackgroundColor(0xFFF8F8F4);
        setPaddingDp(this, 2, 2, 2, 0);
    }

    // 1 = open positions, 2 = pending orders, 3 = settled history
    public final void setTab(int value) {
        tab = value;
        // Clearing first makes each call a full rebuild from current data; an invalid tab throws
        // after the clear, leaving the view empty.
        this.removeAllViews();
        switch (tab) {
            case 1:
                renderPositions();
                break;
            case 2:
                renderPending();
                break;
            case 3:
                renderHistory();
                break;
            default:
                throw new IllegalArgumentException("Invalid game record tab");
        }
    }

    /**
     * Adds a summary card first, then one card per position, then a rules note. The summary shows
     * the position count and two totals summed over all positions through DoubleExtractor.
     */
    private void renderPositions() {
        LinearLayout panel = createCard(true);
        setPaddingDp(panel, 8, 6, 8, 6);

        LinearLayout stats = createRow();
        addInfoRow(0xFF172131, stats, "tradeWallet", "持仓数量",
                Integer.toString(positions.size()));
        addDivider(stats, 28);
        addInfoRow(0xFF172131, stats, "layers", "投入总额",
                "¥" + formatAmount(positions.stream().mapToDouble(new DoubleExtractor(2)).sum()));
        addDivider(stats, 28);
        addInfoRow(0xFF00663E, stats, "marketRising", "预计毛盈利",
                formatSignedAmount(positions.stream().mapToDouble(new DoubleExtractor(3)).sum()));
        panel.addView(stats);
        addWithTopMargin(this, panel, 0);

        // The empty hint goes below the summary, which still shows a count of 0 and zero totals.
        if (positions.isEmpty()) {
            addEmptyHint("暂无持仓");
        }
        for (Position position : positions) {
            double marketPrice = (Double) priceSource.apply(position.name);
            boolean marketValid = Double.isFinite(marketPrice);
            double floatingPoints = 0;
            if (marketValid) {
                // Points moved in the position's favour: with entry 2340 and price 2350 a rising
                // position gets +10 and a falling one −10. It stays 0 when the price is not valid.
                floatingPoints = (marketPrice - position.entryMax) * (position.enabled ? 1 : -1);
            }
            // Only gold positions get createCard(true); every other name gets the false variant.
            LinearLayout card = createCard(position.name.equals("gold"));

            LinearLayout header = createRow();
            setPaddingDp(header, 8, 8, 7, 7);
            ChatUtils.addSized(0, -2, 1.35F, header, createPositionRow(31, position.name,
                    "投入金额  " + "¥" + formatAmount(position.minAmount)));
            header.addView(createBadge(position.enabled ? "↗ 看涨" : "↘ 看跌",
                    0xFFFFFFFF, position.enabled ? 0xFF058549 : 0xFFED3839, 9),
                    new LinearLayout.LayoutParams(-2, -2));
            addDivider(header, 26);
            ChatUtils.addSized(0, -2, 0.68F, header,
                    createLabeledValue("目标点数", 0xFF855318, position.count + " 点", 14));
            addDivider(header, 26);
            ChatUtils.addSized(0, -2, 0.85F, header,
                    createLabeledValue("毛盈利", 0xFF00663E,
                            formatSignedAmount(position.takeProfit), 14));
            card.addView(header);

            LinearLayout marketPanel = createColumn();
            setPaddingDp(marketPanel, 8, 7, 8, 7);
            marketPanel.setBackground(createRoundedBackground(0xCFFFFFFE, 12,
                    0x00FFFFFF));

            LinearLayout marketRow = createRow();
            addWeightedView(marketRow, createLabeledValue("入场价格", 0xFF172131,
                    formatAmount(position.entryMax), 13));
            addDivider(marketRow, 22);
            // The current price is colored by the position's direction, not by whether the price
            // actually moved up or down.
            addWeightedView(marketRow, createLabeledValue("当前价格",
                    position.enabled ? 0xFF00663E : 0xFFDC302F,
                    marketValid ? formatAmount(marketPrice) : "—", 13));
            addDivider(marketRow, 22);
            addWeightedView(marketRow, createLabeledValue("目标价格", 0xFF172131,
                    formatAmount(position.entryMin), 13));
            marketPanel.addView(marketRow);

            // ToggleView receives floatingPoints / count plus the direction flag; for example, 10
            // points on a 50-point target gives 0.2.
            addWithTopMargin(marketPanel, new ToggleView(this, context,
                    (float) (floatingPoints / position.count),
                    position.enabled), 8);

            LinearLayout progress = createRow();
            addWeightedView(progress, createText("0点", 9, 0xFF586263,
                    false, Gravity.START));
            // Red only for a negative move; with no valid price the value stays 0, so the
            // unavailable text is green.
            addWeightedView(progress, createText(
                            marketValid ? String.format(Locale.US, "已波动 %+.2f 点", floatingPoints) :
                                    "行情暂不可用", 9, floatingPoints < 0 ?
                                    0xFFDC302F : 0xFF00663E, true, Gravity.CENTER));
            addWeightedView(progress, createText(position.count + "点", 9,
                            0xFF586263, false, Gravity.END));
            addWithTopMargin(marketPanel, progress, 1);

            card.addView(marketPanel, new LinearLayout.LayoutParams(-1, -2));
            addWithTopMargin(this, card, 9);
        }

        TextView rules = createTextView("ⓘ  交易规则：达到目标点位后结算。", 10, 0xFF00663E, true);
        rules.setBackground(createRoundedBackground(0xFFE4F2E9, 10, 0));
        setPaddingDp(rules, 9, 7, 9, 7);
        rules.setOnClickListener(new ActionClickListener3(16, this));
        addWithTopMargin(this, rules, 10);
    }

    /**
     * Builds three status tabs with per-status counts, then cards for the orders whose step equals
     * pendingFilter, then an empty hint if none matched.
     */
    private void renderPending() {
        LinearLayout tabs = createRow();
        String[] statusNames = {"待成交", "已触发", "已取消"};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                addSpacer(tabs, 4);
            }
            // The tab counts come from IdMatchPredicate, while the card list below filters
            // directly on order.step.
            int count = (int) pendingOrders.stream()
                    .filter(new IdMatchPredicate(i)).count();
            String label = ChatUtils.concat(
                    new StringBuilder().append(statusNames[i]).append(" ("), count, ")");
            // StateUpdater gets the tab index; only the tab equal to pendingFilter is drawn
            // selected.
            addWeightedView(tabs, createTabButton(label,
                    new StateUpdater(this, i, 2), pendingFilter == i));
        }
        addWithTopMargin(this, tabs, 0);

        int rendered = 0;
        for (TradeSettings order : pendingOrders) {
            // order.step must be within 0..2, because it later indexes statusNames for the badge
            // text.
            if (order.step != pendingFilter) {
                continue;
            }
            rendered++;
            LinearLayout card = createCard(false);

            LinearLayout header = createRow();
            setPaddingDp(header, 9, 7, 8, 5);
            ChatUtils.addSized(0, -2, 1.0F, header, createPositionRow(30, order.label,
                    order.enabled ? "委托买入 · 看涨 ↗" : "委托卖出 · 看跌 ↘"));
            // Step 0 gets its own waiting badge text; the other steps reuse the tab name.
            header.addView(createBadge(order.step == 0 ? "◷ 待触发" : statusNames[order.step],
                    0xFF00663E, 0xFFE2F4E0, 10));
            card.addView(header);

            LinearLayout values = createRow();
            setPaddingDp(values, 6, 3, 5, 4);
            addWeightedView(values,
                    createLabeledValue("委托价格", order.enabled ? 0xFF00663E : 0xFFDC302F,
                            formatAmount(order.maxAmount), 14));
            addDivider(values, 24);
            addWeightedView(values, createLabeledValue("投入金额", 0xFF172131,
                    "¥" + formatAmount(order.minAmount), 13));
            addDivider(values, 24);
            LinearLayout target = createLabeledValue("目标点数", 0xFF855318,
                    ChatUtils.concat(new StringBuilder(), order.precision, " 点"), 13);
            // Child 1 of createLabeledValue is the value TextView, which gets a pale rounded
            // background and side padding here.
            TextView targetText = (TextView) target.getChildAt(1);
            targetText.setBackground(createRoundedBackground(0xFFF9ECDA, 5, 0));
            setPaddingDp(targetText, 4, 0, 4, 0);
            addWeightedView(values, target);
            addDivider(values, 24);
            addWeightedView(values, createLabeledValue("预计毛盈利", 0xFF00663E,
                    formatSignedAmount(order.rate), 14));
            card.addView(values);

            // The trigger side follows the direction: rising orders fire at or below the order
            // price, falling orders at or above it.
            TextView condition = createTextView(ChatUtils.concat(
                    new StringBuilder("◎  触发条件：价格 ")
                            .append(order.enabled ? "≤ " : "≥ ").append(formatAmount(order.maxAmount))
                            .append(" 时，自动按"),
                    order.enabled ? "看涨" : "看跌", "下单"),
                    10, 0xFF00663E, true);
            setPaddingDp(condition, 7, 6, 7, 6);
            condition.setBackground(createRoundedBackground(0xE6E8F6EC, 9, 0));
            addWithTopMargin(card, condition, 3);

            // Only waiting orders (step 0) get the cancel button, which runs a UiTask holding this
            // order.
            if (order.step == 0) {
                addWithTopMargin(card, createTabButton("撤单",
                        new UiTask(this, order, 23), false), 4);
            }
            addWithTopMargin(this, card, 8);
        }
        if (rendered == 0) {
            addEmptyHint("暂无" + statusNames[pendingFilter] + "的委托");
        }
    }

    /**
     * Draws five selectors, a six-column header, up to six filtered rows for the current page, and
     * a pagination bar when there is more than one page.
     */
    private void renderHistory() {
        LinearLayout selectors = createRow();
        String[][] allOptions = {orderStatusNames, coinNames, directionNames,
                resultNames, periodNames};
        for (int i = 0; i < allOptions.length; i++) {
            if (i > 0) {
                addSpacer(selectors, 3);
            }
            // Each selector label is its currently chosen option followed by a down arrow; only
            // the first selector is drawn selected.
            String label = ChatUtils.concat(new StringBuilder(), allOptions[i][filters[i]], " ▾");
            int id = i;
            addWeightedView(selectors, createTabButton(label,
                    new k_2(this, allOptions, id, 6), i == 0));
        }
        addWithTopMargin(this, selectors, 0);

        LinearLayout tableHeader = createRow();
        setPaddingDp(tableHeader, 4, 0, 4, 0);
        tableHeader.setBackground(createRoundedBackground(0xFFEDF1EB, 7, 0));
        String[] columns = {"交易品种", "方向", "投入金额", "目标点数",
                "盈亏结果", "结算时间"};
        // Header cells pass their column index to addWeightedCell, so they share the data rows'
        // weights and line up with them.
        for (int i = 0; i < columns.length; i++) {
            addWeightedCell(tableHeader, createText(columns[i], 9, 0xFF586263, true,
                    Gravity.CENTER), i, 24);
        }
        addWithTopMargin(this, tableHeader, 8);

        ArrayList<PositionRecord> filtered = new ArrayList<>();
        // A record is kept only if it passes every check below; the first failing check skips it.
        for (PositionRecord order : historyOrders) {
            // Record keys map to coinNames indices as btc 1, gold 2 and nq 3, and any other key
            // maps to 4.
            if (filters[1] != 0 && filters[1] !=
                    switch (order.key) {case "btc" -> 1;
                        case "gold" -> 2;
                        case "nq" -> 3;
                        default -> 4;
                    }) {
                continue;
            }
            // A true flag matches option 1 and a false flag matches option 2.
            if (filters[2] != 0 && filters[2] != (order.flag ? 1 : 2)) {
                continue;
            }
            // A positive result matches option 1; a zero or negative result matches option 2.
            if (filters[3] != 0 && filters[3] != (order.accuracy > 0 ? 1 : 2)) {
                continue;
            }
            // The period check always applies: with filters[4] at 0, records older than 30 days
            // before now are dropped.
            if (Instant.ofEpochMilli(order.timestamp)
                    .isBefore(Instant.now().minus(periodDays[filters[4]], ChronoUnit.DAYS))) {
                continue;
            }
            filtered.add(order);
        }

        if (filtered.isEmpty()) {
            addEmptyHint("没有符合筛选条件的历史订单");
        }
        // Six rows per page; the current page is clamped to the last available one
        int totalPages = Math.max(0, (filtered.size() - 1) / 6);
        page = Math.min(page, totalPages);
        // For page 2 of 13 rows, first is 12 and last is min(13, 18) = 13, so only the thirteenth
        // row is drawn.
        int first = page * 6;
        int last = Math.min(filtered.size(), first + 6);
        for (int index = first; index < last; index++) {
            PositionRecord order = filtered.get(index);
            LinearLayout row = createRow();
            setPaddingDp(row, 4, 0, 4, 0);
            row.setBackground(createRoundedBackground(0xFFFDFDFA, 10, 0xFFECECE8));
            row.setElevation(dp(1));
            // Icon size 19 makes createPositionRow use its smaller 11 and 8 sp text for table
            // rows.
            addWeightedCell(row, createPositionRow(19, order.key,
                    "入场 " + formatAmount(order.longitude)), 0, 51);
            FrameLayout direction = new FrameLayout(context);
            direction.addView(createBadge(order.flag ? "↗ 看涨" : "↘ 看跌",
                            0xFFFFFFFF, order.flag ? 0xFF058549 : 0xFFED3839, 8),
                    new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            setPaddingDp(direction.getChildAt(0), 3, 3, 3, 3);
            addWeightedCell(row, direction, 1, 51);
            addWeightedCell(row, createText("¥" + formatAmount(order.latitude),
                    11, 0xFF172131, true, Gravity.CENTER), 2, 51);
            FrameLayout target = new FrameLayout(context);
            target.addView(createBadge(ChatUtils.concat(new StringBuilder(), order.count, "点"),
                            0xFF855318, 0xFFF9ECDA, 9),
                    new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            addWeightedCell(row, target, 3, 51);

            // Only negative results are red; a zero result uses the profit color.
            int color = order.accuracy < 0 ? 0xFFDC302F : 0xFF00663E;
            LinearLayout result = createColumn();
            result.setGravity(Gravity.CENTER);
            TextView amount = createText(formatSignedAmount(order.accuracy),
                    10, color, true, Gravity.CENTER);
            amount.setMaxLines(1);
            result.addView(amount, new LinearLayout.LayoutParams(-2, dp(15)));
            // Result as a percentage of the invested amount: a result of 25 on an amount of 500
            // prints (+5.00%).
            result.addView(createText(String.format(Locale.US, "(%+.2f%%)",
                            order.accuracy * 100 / order.latitude), 8, color, true,
                    Gravity.CENTER));
            addWeightedCell(row, result, 4, 51);

            LinearLayout time = createRow();
            time.setGravity(Gravity.CENTER);
            Instant timestamp = Instant.ofEpochMilli(order.timestamp);
            ChatUtils.addWeighted(1F, 0, -1, time,
                    createText(timeFormat.format(timestamp), 8, 0xFF586263, false, Gravity.CENTER));
            time.addView(createTextView("›", 14, 0xFF586263, false));
            addWeightedCell(row, time, 5, 51);
            // The row click object gets this view and the record.
            row.setOnClickListener(new TaggedClickListener(this, order, 6));
            addWithTopMargin(this, row, 4);
        }

        // The page count rounds up: 13 rows give (13 + 5) / 6 = 3 numbered buttons, while one page
        // or none hides the bar.
        int maxPage = (filtered.size() + 5) / 6;
        if (maxPage > 1) {
            LinearLayout pagination = createRow();
            pagination.setGravity(Gravity.CENTER);
            TextView previous = createTabButton("‹", new TaskDispatcher(27, this),
                    false);
            previous.setContentDescription("上一页");
            pagination.addView(previous, new LinearLayout.LayoutParams(dp(26), dp(29)));
            addSpacer(pagination, 5);
            for (int currentPage = 0; currentPage < maxPage; currentPage++) {
                String label = Integer.toString(currentPage + 1);
                // Buttons are labelled from 1, while page stays zero-based.
                boolean selected = page == currentPage;
                pagination.addView(createTabButton(label,
                        new StateUpdater(this, currentPage, 0), selected),
                        new LinearLayout.LayoutParams(dp(26), dp(29)));
                addSpacer(pagination, 5);
            }
            // StateUpdater is used with a different last argument here (1) than for the page
            // buttons (0) and the pending tabs (2).
            TextView next = createTabButton("›", new StateUpdater(this, maxPage, 1),
                    false);
            next.setContentDescription("下一页");
            pagination.addView(next, new LinearLayout.LayoutParams(dp(26), dp(29)));
            addWithTopMargin(this, pagination, 12);
        }
    }

    /**
     * Builds an icon beside two stacked lines: a title chosen from the key and the given subtitle.
     * iconSize sets the icon size in dp and also picks the text sizes, with values under 25 giving
     * the smaller pair.
     */
    public final LinearLayout createPositionRow(int iconSize, String key, String subtitle) {
        LinearLayout container = createRow();
        setPaddingDp(container, 2, 0, 1, 0);
        View icon = (View) iconProvider.apply(key);
        container.addView(icon, new LinearLayout.LayoutParams(dp(iconSize), dp(iconSize)));

        LinearLayout labels = createColumn();
        setPaddingDp(labels, 4, 0, 0, 0);
        // Any unknown key falls through to the last title, which matches the history filter's
        // catch-all index 4.
        String title = switch (key) {
            case "btc" -> "BTC/USDT";
            case "gold" -> "黄金/XAU";
            case "nq" -> "纳指/NAS100";
            default -> "恒指/HK50";
        };
        labels.addView(createFullWidthText(title, iconSize < 25 ? 11 : 14,
                0xFF172131, true, 17));

        TextView subtitleView = createFullWidthText(subtitle,
                iconSize < 25 ? 8 : 10, 0xFF586263, false, 15);
        // Color the text from the direction word to the end
        int directionIndex = subtitle.indexOf("看涨");
        int directionColor = 0xFF00663E;
        if (directionIndex < 0) {
            directionIndex = subtitle.indexOf("看跌");
            directionColor = 0xFFDC302F;
        }
        // For "委托买入 · 看涨 ↗" the word starts at index 7, so the span runs from the word through the
        // arrow; a subtitle with neither word stays uncolored.
        if (directionIndex >= 0) {
            SpannableString text = new SpannableString(subtitle);
            text.setSpan(new ForegroundColorSpan(directionColor), directionIndex,
                    subtitle.length(), 0);
            subtitleView.setText(text);
        }
        // subtitleView is attached only through this ChatUtils.addWithParams call, whose result
        // serves as the layout params for labels.
        container.addView(labels, ChatUtils.addWithParams(1.0F, 0, -2, labels, subtitleView));
        return container;
    }

    /**
     * Stacks a small grey label over a bold value, each limited to one line in fixed 15 dp and 19
     * dp boxes.
     */
    public final LinearLayout createLabeledValue(String label, int valueColor,
                                                 String value, int valueSize) {
        LinearLayout container = createColumn();
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        setPaddingDp(container, 1, 0, 1, 0);

        TextView labelView = createText(label, 9, 0xFF586263, false,
                Gravity.CENTER);
        labelView.setMaxLines(1);
        container.addView(labelView, new LinearLayout.LayoutParams(-2, dp(15)));

        TextView valueView = createText(value, valueSize, valueColor, true,
                Gravity.CENTER);
        valueView.setMaxLines(1);
        // Overrides the size set by createText: 16 stays 16 and anything else is capped at 13, so
        // callers passing 14 get 13 sp.
        valueView.setTextSize(valueSize == 16 ? 16 : Math.min(valueSize, 13));
        container.addView(valueView, new LinearLayout.LayoutParams(-2, dp(19)));
        return container;
    }

    /**
     * Appends an icon next to a label stacked over a value, as one equal-weight cell of parent;
     * the positions summary uses three of these.
     */
    public final void addInfoRow(int valueColor, LinearLayout parent, String icon,
                                 String label, String value) {
        LinearLayout row = createRow();
        setPaddingDp(row, 4, 0, 3, 0);
        // IconView2 gets the icon name and a fixed green color, whatever valueColor is.
        row.addView(new IconView2(context, icon, 0xFF00663E),
                new LinearLayout.LayoutParams(dp(17), dp(17)));

        LinearLayout text = createColumn();
        setPaddingDp(text, 4, 0, 0, 0);
        text.addView(createFullWidthText(label, 10, 0xFF586263, true, 15));
        row.addView(text, ChatUtils.addWithParams(1.0F, 0, -2, text,
                createFullWidthText(value, 15, valueColor, true, 20)));
        addWeightedView(parent, row);
    }

    /**
     * Adds a padded rounded box as a full-width child of this view, below whatever was added
     * before it.
     */
    public final void addEmptyHint(String text) {
        TextView empty = createText(text, 13, 0xFF586263, false, Gravity.CENTER);
        setPaddingDp(empty, 0, 18, 0, 18);
        empty.setBackground(createRoundedBackground(0xFFFDFDFA, 10, 0xFFECECE8));
        addWithTopMargin(this, empty, 9);
    }

    /**
     * Pill button whose fill and text color follow selected; its text auto-sizes between 10 and 7
     * sp on one line. The action is wrapped in ActionClickListener7 rather than being called
     * directly.
     */
    public final TextView createTabButton(String text, Runnable action, boolean selected) {
        TextView button = createText(text, 10, selected ? 0xFFFFFFFF : 0xFF172131,
                true, Gravity.CENTER);
        button.setMaxLines(1);
        button.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1,
                TypedValue.COMPLEX_UNIT_SP);
        setPaddingDp(button, 2, 0, 2, 0);
        button.setMinimumHeight(dp(31));
        button.setBackground(createRoundedBackground(selected ? 0xFF00663E : 0xFFEEF0EE,
                15, 0));
        button.setSelected(selected);
        button.setOnClickListener(new ActionClickListener7(24, action));
        return button;
    }

    /**
     * Rounded one-line label with its own text color, background color and size; the corner radius
     * is fixed at 10 dp.
     */
    public final TextView createBadge(String text, int textColor, int background,
                                      int textSize) {
        TextView badge = createText(text, textSize, textColor, true, Gravity.CENTER);
        badge.setMaxLines(1);
        badge.setBackground(createRoundedBackground(background, 10, 0));
        setPaddingDp(badge, 5, 3, 5, 3);
        return badge;
    }

    /**
     * Single-line text that fills the parent's width at a fixed dp height and auto-sizes from
     * textSize down to 7 sp. Its layout params are set here, so callers that add it without params
     * keep them.
     */
    public final TextView createFullWidthText(String text, int textSize, int textColor,
                                              boolean bold, int height) {
        TextView textView = createTextView(text, textSize, textColor, bold);
        textView.setSingleLine(true);
        textView.setAutoSizeTextTypeUniformWithConfiguration(7,
                textSize, 1, TypedValue.COMPLEX_UNIT_SP);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(height)));
        return textView;
    }

    public final TextView createText(String text, int textSize, int textColor, boolean bold,
                                     int gravity) {
        TextView textView = createTextView(text, textSize, textColor, bold);
        // Vertical centering is always combined with the horizontal gravity the caller asks for.
        textView.setGravity(Gravity.CENTER_VERTICAL | gravity);
        return textView;
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        return column;
    }

    /**
     * Elevated column with a GradientCardDrawable background; green is passed straight to that
     * drawable.
     */
    public final LinearLayout createCard(boolean green) {
        LinearLayout card = createColumn();
        card.setElevation(dp(2));
        card.setBackground(new GradientCardDrawable(green));
        setPaddingDp(card, 4, 3, 4, 6);
        return card;
    }

    /**
     * One dp wide vertical line; height is in dp.
     */
    public final void addDivider(LinearLayout parent, int height) {
        View divider = new View(context);
        divider.setBackgroundColor(0xFFE7E8E3);
        parent.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(height)));
    }

    /**
     * column must be 0..5 and height is in dp. Width is split by weight, so the first column gets
     * 1.55 of 5.77, about 27% of the row.
     */
    public final void addWeightedCell(LinearLayout parent, View view,
                                      int column, int height) {
        // Column weights of the history table
        float[] weights = {1.55F, 0.69F, 0.73F, 0.74F, 1.04F, 1.02F};
        parent.addView(view, new LinearLayout.LayoutParams(0, dp(height), weights[column]));
    }

    /**
     * Gives view an equal share of the parent's remaining width at wrap-content height.
     */
    public static void addWeightedView(LinearLayout parent, View view) {
        parent.addView(view, new LinearLayout.LayoutParams(0, -2, 1.0F));
    }

    /**
     * Empty view width dp wide and 1 px tall, used as a horizontal gap.
     */
    public final void addSpacer(LinearLayout parent, int width) {
        parent.addView(new View(context), new LinearLayout.LayoutParams(dp(width), 1));
    }

    /**
     * Adds view at full width and wrap-content height, with topMargin converted from dp.
     */
    public final void addWithTopMargin(LinearLayout parent, View view, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topMargin);
        parent.addView(view, params);
    }

    /**
     * A strokeColor of 0 means no border; a transparent but nonzero color such as 0x00FFFFFF still
     * gets a 1 dp stroke.
     */
    public final GradientDrawable createRoundedBackground(int fillColor, int radius,
                                                          int strokeColor) {
        GradientDrawable background = ChatUtils.solidDrawable(fillColor);
        background.setCornerRadius(dp(radius));
        if (strokeColor != 0) {
            background.setStroke(dp(1), strokeColor);
        }
        return background;
    }

    public final void setPaddingDp(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * Text size is in sp, the TextView default unit; font padding is turned off, which tightens
     * the text box inside the fixed-height rows.
     */
    public final TextView createTextView(String text, int textSize, int textColor,
                                         boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Two decimals with US comma grouping, so 1234.5 becomes 1,234.50.
     */
    public static String formatAmount(double value) {
        return String.format(Locale.US, "%,.2f", value);
    }

    /**
     * The sign goes before the currency symbol, using the U+2212 minus for negatives and + for
     * zero: −1234.5 gives −¥1,234.50.
     */
    public static String formatSignedAmount(double value) {
        return (value < 0 ? "−" : "+") + "¥" + formatAmount(Math.abs(value));
    }

    /**
     * Converts dp to pixels through ChatUtils.dpToPx for this view's context.
     */
    public final int dp(int value) {
        return ChatUtils.dpToPx(context, value);
    }

}
