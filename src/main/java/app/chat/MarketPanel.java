/*
 * Builds a vertical Android panel of demo futures quotes with two screens: a list that can be
 * filtered and sorted, and a detail view for one contract. switchMode clears every child before
 * each screen is built, so each screen is rebuilt from scratch. Screen state lives in public
 * fields: category, query, watchlist flag, sort column and direction, selected contract, period,
 * tab and average toggle. The show methods read these fields when they run, and the click handlers
 * they create receive this panel. Prices, changes and decimal precision come from the static
 * codeTable, while watchlist stars are stored in SharedPreferences named after marketKey.
 */
package app.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public final class MarketPanel extends LinearLayout {
    /**
     * Category tab labels. Entry 0 equals the literal that showList and its filter treat as "no
     * category filter", so changing one without the other breaks the unfiltered view and the
     * highlight cards.
     */
    public static final String[] categories = {"\u5168\u90e8", "\u80a1\u6307\u671f\u8d27", "\u8d35\u91d1\u5c5e",
            "\u80fd\u6e90\u5316\u5de5", "\u519c\u4ea7\u54c1", "\u5916\u6c47\u671f\u8d27"};
    /**
     * One row per contract, indexed by position. Column 0 is the display name, 1 the price text, 2
     * the signed percent change (possibly with a U+2212 minus), 3 the category that must match a
     * categories entry, 4 the short code and 5 the exchange. Price text sets the decimal count
     * used for every number shown for that row.
     */
    public static final String[][] codeTable = {{"\u9ec4\u91d1\u671f\u8d27", "2742.6", "+0.36%", "\u8d35\u91d1\u5c5e", "GC",
            "COMEX"}, {"\u539f\u6cb9\u671f\u8d27", "68.42", "\u22121.10%", "\u80fd\u6e90\u5316\u5de5", "CL", "NYMEX"},
            {"\u6052\u751f\u6307\u6570\u671f\u8d27", "17865", "+0.71%", "\u80a1\u6307\u671f\u8d27", "HSI",
            "\u9999\u6e2f\u4ea4\u6613\u6240"},
            {"\u7eb3\u65af\u8fbe\u514b\u671f\u8d27", "21346.50", "\u22120.12%", "\u80a1\u6307\u671f\u8d27", "NQ", "CME"},
            {"\u6807\u666e500\u671f\u8d27", "6896.25", "\u22120.08%", "\u80a1\u6307\u671f\u8d27", "ES", "CME"},
            {"\u9053\u743c\u65af\u671f\u8d27", "47892", "+0.10%", "\u80a1\u6307\u671f\u8d27", "YM", "CBOT"},
            {"\u5fb7\u6307\u671f\u8d27", "18763.0", "+0.33%", "\u80a1\u6307\u671f\u8d27", "DAX", "Eurex"},
            {"\u767d\u94f6\u671f\u8d27", "31.28", "\u22120.34%", "\u8d35\u91d1\u5c5e", "SI", "COMEX"},
            {"\u65e5\u7ecf225\u671f\u8d27", "39570", "+0.53%", "\u80a1\u6307\u671f\u8d27", "NK",
            "\u6f14\u793a\u5408\u7ea6"}};
    // Order in which contracts appear in the list.
    public static final int[] contractOrder = new int[]{2, 3, 4, 5, 6, 8, 0, 1, 7};
    /**
     * One-shot callback that onBack runs in place of returning to the list when mode is
     * "assistant". It is cleared before it runs.
     */
    public ChatActionRunnable currentCallback;
    public final Activity activity;
    /**
     * Told on every switchMode, with true only when the new mode is "list".
     */
    public ActionConsumer modeListener;
    /**
     * Direction for sortColumn: false sorts ascending, true reverses the comparator.
     */
    public boolean sortDescending;
    /**
     * Selected detail tab, 0 to 3. Tabs 0 and 1 show the contract info grid, 2 and 3 show an empty
     * message.
     */
    public int tabIndex;
    /**
     * When true, the list keeps only starred contracts and the highlight cards are hidden.
     */
    public boolean watchlistOnly;
    /**
     * Period labels shown on the chart. The position of the current period here feeds the chart's
     * derived argument in createChart, so reordering entries changes the charts drawn.
     */
    public final String[] periods = new String[]{"\u5206\u65f6", "1\u5206", "5\u5206", "15\u5206", "30\u5206", "1\u5c0f\u65f6", "4\u5c0f\u65f6", "\u65e5\u7ebf", "\u5468\u7ebf"};
    /**
     * Suffix of the SharedPreferences file name, so each key keeps its own set of stars.
     */
    public final String marketKey;
    /**
     * Runnable used as the action of the extra button shown only on detail tab 3.
     */
    public final ChatActionRunnable specialGroup;
    public boolean showAverage = true;
    /**
     * Current category filter. It must equal a categories entry to highlight a tab, and any value
     * other than entry 0 must equal some codeTable column 3 to match rows.
     */
    public String category = "\u5168\u90e8";
    /**
     * Search text. Empty matches every row, because String.contains("") is true.
     */
    public String query = "";
    /**
     * Current screen name set by switchMode. onBack treats "list" as the root.
     */
    public String mode = "list";
    /**
     * Current chart period. It must be one of periods to be found, otherwise createChart falls
     * back to index 3.
     */
    public String period = "15\u5206";
    /**
     * Row of codeTable shown by showDetail, createChart and addPriceRow. It must stay in range 0
     * to 8.
     */
    public int selectedIndex = 1;
    /**
     * Sort column of the list: -1 keeps contractOrder, 0, 1 or 2 picks a comparator in showList.
     */
    public int sortColumn = -1;


    public MarketPanel(Activity activity, String marketKey, ChatActionRunnable specialGroup) {
        super(activity);
        this.activity = activity;
        this.marketKey = marketKey;
        this.specialGroup = specialGroup;
        // 1 is LinearLayout.VERTICAL, so the header, scroll area and any bottom bar stack top to
        // bottom.
        setOrientation(1);
        // The panel starts on the list screen.
        showList();
    }


    /**
     * Formats value with as many decimals as the contract's price text has after its '.', using US
     * locale and grouping. For example, row 0's "2742.6" has its dot at index 4 in a string of
     * length 6, so it gets 1 decimal and 9.838 becomes "9.8". "17865" has no dot, so it gets 0
     * decimals.
     */
    public static String makeFontColor(int position, double value) {
        String priceString = codeTable[position][1];
        int dotIndex = priceString.indexOf(46);
        int decimalPlaces = dotIndex >= 0 ? priceString.length() - dotIndex - 1 : 0;
        // The format pattern is "%,." followed by decimalPlaces and "f", for example "%,.2f" for
        // "68.42".
        return String.format(Locale.US, ChatUtils.concat(new StringBuilder("%,."), decimalPlaces, "f"), value);
    }

    public static double changePercent(int position) {
        return Double.parseDouble(codeTable[position][2].replace("%", "").replace("\u2212", "-"));
    }

    public static String priceText(int position) {
        return makeFontColor(position, Double.parseDouble(codeTable[position][1]));
    }

    /**
     * Adds one of the two equal-width long/short buttons at the bottom of the detail screen.
     * isLong picks the label, gradient and arrow direction. The short button is added second and
     * takes a 7dp left gap.
     */
    public final void addTrendButton(LinearLayout layout, boolean isLong) {
        String direction = isLong ? "\u770b\u6da8 \u00b7 \u505a\u591a" : "\u770b\u8dcc \u00b7 \u505a\u7a7a";
        String subtitle = isLong ? "\u9884\u671f\u4ef7\u683c\u4e0a\u6da8" : "\u9884\u671f\u4ef7\u683c\u4e0b\u8dcc";
        LinearLayout button = ChatUtils.createCenteredRow(activity);
        // 17 is Gravity.CENTER.
        button.setGravity(17);
        setPaddingDp(button, 3, 2, 3, 2);
        int gradientTopColor = isLong ? -15944347 : -47286;
        int gradientBottomColor = isLong ? -16493519 : -4649191;
        button.setBackground(roundedGradient(gradientTopColor, gradientBottomColor, 12));
        IconView2 arrow = new IconView2(activity, "trend", -1);
        // The short button reuses the same trend icon, mirrored vertically, so it points the other
        // way.
        if (!isLong) arrow.setScaleY(-1.0f);
        button.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout labelLayout = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(labelLayout, 6, 0, 0, 0);
        labelLayout.addView(boldText(16, -1, direction));
        labelLayout.addView(makeText(11, -1, subtitle));
        button.addView(labelLayout);
        button.setFocusable(true);
        // The direction text doubles as the accessibility description and as the value passed to
        // the click handler.
        button.setContentDescription(direction);
        button.setOnClickListener(new ActionClickListener5(this, direction, 25));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1f);
        if (!isLong) params.leftMargin = dp(7);
        layout.addView(button, params);
    }

    /**
     * Adds view full width with wrap-content height, using equal left and right margins. All
     * margins are given in dp.
     */
    public final void addWithMargins(LinearLayout layout, View view, int horizontalMargin, int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(dp(horizontalMargin), dp(topMargin), dp(horizontalMargin), dp(bottomMargin));
        layout.addView(view, params);
    }

    /**
     * Returns false only on the list screen, so the host handles back itself there. In assistant
     * mode with a pending callback it runs that callback. Any other mode rebuilds the list and
     * consumes the event.
     */
    public final boolean onBack() {
        if (mode.equals("list")) return false;
        if (mode.equals("assistant") && currentCallback != null) {
            // The field is cleared before the callback runs, so a second back press cannot run the
            // same callback again, even if the callback itself triggers back handling.
            Runnable pendingCallback = currentCallback;
            currentCallback = null;
            pendingCallback.run();
            return true;
        }
        showList();
        return true;
    }

    public final TextView boldText(int sp, int color, String text) {
        TextView tv = makeText(sp, color, text);
        tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * Creates the demo candlestick chart for selectedIndex and the current period. The decimal
     * count follows the same rule as makeFontColor.
     */
    public final DemoKlineChartView createChart() {
        int instrument = selectedIndex;
        String priceText = codeTable[instrument][1];
        int dotPos = priceText.indexOf('.');
        // Fallback used when period is not in periods.
        int periodIndex = 3;

        for (int i = 0; i < periods.length; i++) {
            if (periods[i].equals(period)) {
                periodIndex = i;
                break;
            }
        }

        double price = Double.parseDouble(codeTable[selectedIndex][1]);
        // Second argument is periodIndex * 7 + selectedIndex. For example, with the default period
        // at index 3 and contract 1 it is 22. Different pairs can give the same value: period 1
        // with contract 0 and period 0 with contract 7 both give 7.
        DemoKlineChartView chart = new DemoKlineChartView(activity, price, periodIndex * 7 + selectedIndex,
                dotPos >= 0 ? priceText.length() - dotPos - 1 : 0);
        chart.setPeriod(period);
        // Set before invalidate so the first draw already honours the average toggle.
        chart.showMa = showAverage;
        chart.invalidate();
        return chart;
    }

    /**
     * Creates a pill-shaped tab whose gradient is inset 1dp horizontally and 5dp vertically, so it
     * looks shorter than its 44dp row. isActive switches colours and the selected state.
     */
    public final TextView makeTabButton(String text, Runnable action, boolean isActive) {
        TextView tv = ChatUtils.createButton(activity, text, action);
        fitText(tv, 8, 11);
        setPaddingDp(tv, 2, 0, 2, 0);
        int bgColor1 = isActive ? -16_014_506 : -65_793;
        int bgColor2 = isActive ? -16_427_982 : -1_117_448;
        GradientDrawable gradientBg = roundedGradient(bgColor1, bgColor2, 20);
        tv.setBackground(new InsetDrawable(gradientBg, dp(1), dp(5), dp(1), dp(5)));
        tv.setTextColor(isActive ? -1 : -15_718_856);
        tv.setSelected(isActive);
        return tv;
    }

    /**
     * Adds a label/value cell with a round icon to a horizontal row. Each cell has weight 1 and is
     * 41dp tall, so three cells per row share the width equally.
     */
    public final void addInfoRow(LinearLayout layout, String icon, String label, String value) {
        Activity act = activity;
        LinearLayout row = ChatUtils.createCenteredRow(act);
        setPaddingDp(row, 6, 5, 3, 5);


        FrameLayout iconBackground = new FrameLayout(act);
        iconBackground.setBackground(ChatUtils.createRoundedBackground(act, -1_509_905, 20));
        IconView2 iconView = new IconView2(act, icon, -16_223_176);
        // The 14dp icon sits centred in a 24dp rounded frame.
        iconBackground.addView(iconView, new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
        row.addView(iconBackground, new LinearLayout.LayoutParams(dp(24), dp(24)));


        LinearLayout textColumn = ChatUtils.createVerticalLayout(act);
        setPaddingDp(textColumn, 4, 0, 0, 0);

        TextView labelView = makeText(10, -12_232_597, label);
        fitText(labelView, 8, 10);
        textColumn.addView(labelView, new LinearLayout.LayoutParams(-1, dp(14)));

        TextView valueView = boldText(12, -15_718_856, value);
        fitText(valueView, 8, 12);
        textColumn.addView(valueView, new LinearLayout.LayoutParams(-1, dp(16)));

        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        layout.addView(row, new LinearLayout.LayoutParams(0, dp(41), 1f));
    }


    /**
     * Rebuilds the panel as the detail screen for selectedIndex. It stacks a 60dp header, a scroll
     * area with a price card, a period bar, a chart and a tabbed info card, then a fixed
     * long/short bar below the scroll area.
     */
    public final void showDetail() {
        // Must come first: switchMode removes all children, so anything added before it would be
        // lost.
        switchMode("detail");
        int instrument = selectedIndex;
        String[] data = codeTable[instrument];
        Activity act = activity;
        FrameLayout header = createBackdrop();

        LinearLayout nav = ChatUtils.createCenteredRow(act);
        setPaddingDp(nav, 1, 0, 4, 0);
        addIconButton(nav, "back", "返回", -15_718_856, 38, new DialogRunnable3(this, 0));
        LinearLayout titleIcon = createContractIcon(data[4] + " \u00b7 " + data[5], selectedIndex, 28, 20);
        ChatUtils.addSized(0, -2, 1f, nav, titleIcon);
        boolean starred = isStarred(selectedIndex);
        // The star icon and its description reflect the stored state at build time only; toggling
        // redraws nothing until a screen is rebuilt.
        addIconButton(nav, starred ? "starFilled" : "star", starred ? "取消自选" : "加入自选", -15_718_856, 39, new DialogRunnable3(this, 5));
        addIconButton(nav, "marketShare", "分享演示行情", -15_718_856, 39, new UiTask(this, data, 8));
        header.addView(nav, new FrameLayout.LayoutParams(-1, -1));
        addView(header, new LinearLayout.LayoutParams(-1, dp(60)));


        LinearLayout content = addScrollContent();
        double change = changePercent(selectedIndex);
        // Non-negative change uses the first colour, negative the second. The same rule is used
        // across the list and highlight cards.
        int color = change >= 0 ? -16_223_176 : -2_153_940;
        double latest = Double.parseDouble(codeTable[selectedIndex][1]);
        double closePrice;
        // Row 2 has a fixed previous close. Every other row derives it by undoing the percent
        // change: row 0 gives 2742.6 / 1.0036 ≈ 2732.76.
        if (selectedIndex == 2) {
            closePrice = 17739.0;
        } else {
            closePrice = latest / (changePercent(selectedIndex) / 100.0 + 1.0);
        }
        // For row 0, 2742.6 − 2732.76 ≈ 9.84, shown as "+9.8" after one-decimal formatting. For
        // row 2 it is 17865 − 17739 = 126.
        double diff = latest - closePrice;


        LinearLayout priceCard = ChatUtils.createCenteredRow(act);
        // The card's end colour is chosen from the rise/fall colour, giving rising contracts a
        // different tint.
        styleCard(priceCard, -1, color == -16_223_176 ? -1_509_648 : -4_367, 13, 3);
        setPaddingDp(priceCard, 10, 8, 7, 8);

        LinearLayout priceTextCol = ChatUtils.createVerticalLayout(act);
        TextView currentPrice = boldText(32, color, priceText(selectedIndex));
        fitText(currentPrice, 20, 32);
        priceTextCol.addView(currentPrice, new LinearLayout.LayoutParams(-1, dp(37)));

        TextView priceDiff = boldText(14, color,
                (diff >= 0 ? "+" : "") + makeFontColor(selectedIndex, diff) + "  " + data[2]);
        fitText(priceDiff, 9, 14);
        priceTextCol.addView(priceDiff, new LinearLayout.LayoutParams(-1, dp(19)));

        TextView disclaimer = makeText(9, -12_232_597, "演示行情 · 非实时");
        priceTextCol.addView(disclaimer);
        priceCard.addView(priceTextCol, new LinearLayout.LayoutParams(0, -2, 1.3f));


        View divider1 = new View(act);
        divider1.setBackgroundColor(-2_497_301);
        priceCard.addView(divider1, new LinearLayout.LayoutParams(dp(1), dp(43)));

        LinearLayout priceMetrics = ChatUtils.createVerticalLayout(act);
        setPaddingDp(priceMetrics, 4, 0, 0, 0);
        // Row 2 uses fixed open, high and low values. Others are synthetic: open is 0.1% below the
        // close, high is 0.3% above the larger of open and latest, and low is 0.4% below the
        // smaller.
        double open = (selectedIndex == 2) ? 17739 : (closePrice * 0.999);
        double high = (selectedIndex == 2) ? 17902 : (Math.max(open, latest) * 1.003);
        double low = (selectedIndex == 2) ? 17628 : (Math.min(open, latest) * 0.996);

        LinearLayout firstRow = ChatUtils.createCenteredRow(act);
        LinearLayout secondRow = ChatUtils.createCenteredRow(act);
        addPriceRow(firstRow, "\u4eca\u5f00", open, -15_718_856);
        addPriceRow(firstRow, "\u6700\u9ad8", high, color);
        addPriceRow(secondRow, "\u6628\u6536", closePrice, -15_718_856);
        addPriceRow(secondRow, "\u6700\u4f4e", low, color);
        priceMetrics.addView(firstRow);
        priceMetrics.addView(secondRow);
        ChatUtils.addSized(0, -2, 2f, priceCard, priceMetrics);
        addWithMargins(content, priceCard, 8, 2, 2);


        LinearLayout timeBar = ChatUtils.createCenteredRow(act);
        styleCard(timeBar, -131_329, -1_117_193, 14, 0);
        setPaddingDp(timeBar, 3, 0, 2, 0);

        LinearLayout periodRow = ChatUtils.createCenteredRow(act);
        String[] commonPeriods = {"分时", "15分", "30分", "1小时", "4小时", "日线"};
        // Ends true only when period matches none of the six commonPeriods labels. In that case
        // the trailing dropdown tab shows the current period and is marked active; otherwise it
        // shows a fixed label and is inactive.
        boolean isCommonPeriod = true;

        for (String label : commonPeriods) {
            if (label.equals(period)) isCommonPeriod = false;
            boolean active = label.equals(period);
            TextView btn = makeTabButton(label, new FieldSetterTask(this, label, 1), active);
            setPaddingDp(btn, 1, 0, 1, 0);
            // Each of the six period tabs gets weight 1. The dropdown tab gets 1.13, so its longer
            // label has a little more room.
            periodRow.addView(btn, new LinearLayout.LayoutParams(0, dp(44), 1f));
        }
        String dailyLabel = isCommonPeriod ? period : "周线";
        TextView dailyBtn = makeTabButton(ChatUtils.concat(new StringBuilder(), dailyLabel, " ▾"), new DialogRunnable3(this, 6), isCommonPeriod);
        setPaddingDp(dailyBtn, 1, 0, 1, 0);
        periodRow.addView(dailyBtn, new LinearLayout.LayoutParams(0, dp(44), 1.13f));
        ChatUtils.addSized(0, -2, 1f, timeBar, periodRow);

        // Both icon buttons read showAverage or open the chart through the handler codes 7 and 8
        // on this panel.
        addIconButton(timeBar, "candles", showAverage ? "隐藏均线" : "显示均线", -15_718_856, 34, new DialogRunnable3(this, 7));
        addIconButton(timeBar, "fullscreen", "放大图表", -15_718_856, 34, new DialogRunnable3(this, 8));
        addWithMargins(content, timeBar, 6, 5, 0);


        FrameLayout chartFrame = new FrameLayout(act);
        styleCard(chartFrame, -1, -525_828, 15, 3);
        chartFrame.addView(createChart(), new FrameLayout.LayoutParams(-1, -1));
        // Weight 1 on top of the 270dp base lets the chart grow into any height left in the
        // viewport, which addScrollContent fills.
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, dp(270), 1f);
        chartParams.setMargins(dp(6), dp(4), dp(6), dp(5));
        content.addView(chartFrame, chartParams);


        LinearLayout infoContainer = ChatUtils.createVerticalLayout(act);
        styleCard(infoContainer, -1, -854_278, 14, 2);

        LinearLayout tabBar = ChatUtils.createCenteredRow(act);
        String[] tabLabels = {"行情", "合约信息", "资金数据", "相关资讯"};

        // Builds four tabs. Only the one at tabIndex gets the accent text colour and a visible
        // underline; the others get a transparent indicator so the heights stay equal.
        for (int i = 0; i < tabLabels.length; i++) {
            LinearLayout tabColumn = ChatUtils.createVerticalLayout(act);
            TextView tabBtn = ChatUtils.createButton(act, tabLabels[i], new ToggleRunnable(this, i, 2));
            fitText(tabBtn, 10, 13);
            setPaddingDp(tabBtn, 2, 0, 2, 0);
            tabBtn.setTextColor(i == tabIndex ? -16_223_176 : -15_718_856);
            tabColumn.addView(tabBtn, new LinearLayout.LayoutParams(-1, dp(40)));

            View indicator = new View(act);
            GradientDrawable indicatorBg = ChatUtils.createRoundedBackground(act, i == tabIndex ? -16_223_176 : 0, 2);
            indicator.setBackground(indicatorBg);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(32), dp(2));
            indicatorParams.gravity = Gravity.CENTER;
            tabColumn.addView(indicator, indicatorParams);

            tabBar.addView(tabColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        infoContainer.addView(tabBar);


        // Tabs 2 and 3 have no data and show a centred message. Only tab 3 adds a button bound to
        // specialGroup.
        if (tabIndex >= 2) {
            String emptyMessage = (tabIndex == 2) ? "暂无真实资金数据" : "暂无相关资讯";
            TextView emptyText = makeText(13, -12_232_597, emptyMessage);
            emptyText.setGravity(17);
            setPaddingDp(emptyText, 8, 18, 8, 18);
            infoContainer.addView(emptyText);

            if (tabIndex == 3) {
                TextView liveBtn = makeTabButton("查看相关直播 ›", specialGroup, false);
                addWithMargins(infoContainer, liveBtn, 8, 0, 5);
            }
        } else {

            LinearLayout infoTexts;

            String[] contractData = codeTable[selectedIndex];
            int instrumentIndex = selectedIndex;
            // Only row 2 has concrete trading details. Other rows show a dash, except the code and
            // exchange, which come from codeTable.
            boolean specialContract = (instrumentIndex == 2);


            infoTexts = ChatUtils.createCenteredRow(act);
            LinearLayout infoContent = ChatUtils.createCenteredRow(act);

            // Six cells split into two rows of three with a 1dp divider between them.
            addInfoRow(infoTexts, "file", "合约代码", contractData[4]);
            addInfoRow(infoTexts, "layers", "交易单位", specialContract ? "50港元/点" : "—");
            addInfoRow(infoTexts, "exchange", "最小变动", specialContract ? "1点" : "—");
            addInfoRow(infoContent, "requestClock", "示意时段", specialContract ? "09:15–16:30" : "—");
            addInfoRow(infoContent, "marketBars", "交割方式", specialContract ? "现金交割" : "—");
            addInfoRow(infoContent, "briefcase", "交易所", specialContract ? "HKEX" : contractData[5]);

            infoContainer.addView(infoTexts);

            View divider = new View(activity);
            divider.setBackgroundColor(-1_775_900);
            infoContainer.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            infoContainer.addView(infoContent);

            // Tab 1 is tab 0's grid plus a note underneath.
            if (tabIndex == 1) {
                TextView note = makeText(10, -12_232_597, "合约资料为界面示意，请以交易所公布为准。");
                setPaddingDp(note, 10, 3, 10, 9);
                infoContainer.addView(note);
            }
        }
        addWithMargins(content, infoContainer, 6, 3, 10);


        // Added to the panel itself after the scroll area, which has height 0 and weight 1, so
        // this bar stays pinned below the scrolling content.
        LinearLayout actionBar = ChatUtils.createCenteredRow(activity);
        setPaddingDp(actionBar, 8, 5, 8, 6);
        actionBar.setBackgroundColor(-328_451);
        addTrendButton(actionBar, true);
        addTrendButton(actionBar, false);
        addView(actionBar);
    }

    /**
     * Converts a dp value to pixels for this activity. Every size and margin in this class goes
     * through it.
     */
    public final int dp(int pixels) {
        return ChatUtils.dpToPx(activity, pixels);
    }

    // Shrinks the text by 2sp on narrow screens, never below minSp.
    public final void fitText(TextView view, int minSp, int maxSp) {
        // screenWidthDp is 0 when undefined, so the width test skips shrinking in that case. For
        // example, at 320dp with minSp 8 and maxSp 11 the size becomes 9; with minSp 8 and maxSp
        // 10 it becomes 8.
        float width = getResources().getConfiguration().screenWidthDp;


        if (width > 0.0f && width < 360.0f) {
            maxSp = Math.max(minSp, maxSp - 2);
        }
        view.setTextSize(maxSp);
        // A single line with an end ellipsis keeps text inside the fixed dp heights that callers
        // give these views.
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Creates a two-colour gradient running top-left to bottom-right with corners rounded by
     * radius dp.
     */
    public final GradientDrawable roundedGradient(int startColor, int endColor, int radius) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        gd.setCornerRadius((float) dp(radius));
        return gd;
    }

    /**
     * Returns a square-cornered gradient frame with an IconView filling it. Callers add their bar
     * afterwards, so it draws on top because FrameLayout stacks later children above earlier ones.
     */
    public final FrameLayout createBackdrop() {
        Activity context = activity;
        FrameLayout container = new FrameLayout(context);


        GradientDrawable backgroundGradient = roundedGradient(-525_316, -1_509_390, 0);
        container.setBackground(backgroundGradient);


        IconView decorativeIcon = new IconView(context);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(-1, -1);
        container.addView(decorativeIcon, iconParams);

        return container;
    }

    /**
     * Builds an icon plus two text lines for a contract. The first line is always the contract's
     * codeTable name; contractName is only the smaller second line. codeId is both the codeTable
     * row and the key for icon and colour choice.
     */
    public final LinearLayout createContractIcon(String contractName, int codeId, int iconSize, int textSize) {
        Activity act = activity;
        LinearLayout container = ChatUtils.createCenteredRow(act);

        // Rows 2, 3, 4, 5, 6 and 8 get a non-empty flag string. Rows 0, 1 and 7 keep it empty and
        // fall to the drawn-icon branch below.
        String flag = "";
        if (codeId == 2) {
            flag = "\ud83c\udded\ud83c\uddf0";
        } else if (codeId == 3 || codeId == 4 || codeId == 5) {
            flag = "\ud83c\uddfa\ud83c\uddf8";
        } else if (codeId == 6) {
            flag = "\ud83c\udde9\ud83c\uddea";
        } else if (codeId == 8) {
            flag = "\ud83c\uddef\ud83c\uddf5";
        }

        FrameLayout iconBackground = new FrameLayout(act);
        // Row 0 and row 1 have their own background colours; all other rows share a third.
        int bgColor = (codeId == 0) ? -8_846 : (codeId == 1) ? -2_301_726 : -1_117_450;
        GradientDrawable bgShape = ChatUtils.createRoundedBackground(act, bgColor, iconSize);

        iconBackground.setBackground(bgShape);
        // Clips children to the background's outline, so the flag view is cut to the rounded
        // shape.
        iconBackground.setClipToOutline(true);
        iconBackground.setLayoutParams(new LinearLayout.LayoutParams(dp(iconSize), dp(iconSize)));

        if (flag.isEmpty()) {
            // The inner icon is three fifths of the frame, using integer division. For example, 28
            // gives 16 and 20 gives 12.
            int iconContentSize = iconSize * 3 / 5;
            // Row 1 draws "oilDrop"; rows 0 and 7 both draw "goldBars", and only row 0 gets the
            // distinct icon colour.
            String iconName = (codeId == 1) ? "oilDrop" : "goldBars";
            int iconColor = (codeId == 0) ? -5_937_152 : -15_718_856;
            IconView2 iconView = new IconView2(act, iconName, iconColor);
            iconBackground.addView(iconView, new FrameLayout.LayoutParams(dp(iconContentSize), dp(iconContentSize), Gravity.CENTER));
        } else {
            TrendChartView chartView = new TrendChartView(act, flag);
            iconBackground.addView(chartView, new FrameLayout.LayoutParams(-1, -1));
        }

        container.addView(iconBackground);

        LinearLayout textColumn = ChatUtils.createVerticalLayout(act);
        // Icons of 25dp or more get 7dp of text padding, smaller ones 5dp.
        int horizontalPadding = iconSize >= 25 ? 7 : 5;
        setPaddingDp(textColumn, horizontalPadding, 0, 0, 0);
        TextView nameView = boldText(textSize, -15_718_856, codeTable[codeId][0]);
        // The name may shrink by up to 6sp but never below 8sp. For example, textSize 22 allows 16
        // to 22.
        fitText(nameView, Math.max(8, textSize - 6), textSize);
        int nameHeight = textSize + 5;
        textColumn.addView(nameView, new LinearLayout.LayoutParams(-1, dp(nameHeight)));
        TextView codeView = makeText(11, -12_232_597, contractName);
        fitText(codeView, 8, 11);
        textColumn.addView(codeView, new LinearLayout.LayoutParams(-1, dp(15)));
        ChatUtils.addSized(0, -2, 1f, container, textColumn);
        return container;
    }

    /**
     * Rebuilds the panel as the list screen: a 63dp header, category tabs, optional highlight
     * cards, then the filtered and sorted contract rows inside one scroll area.
     */
    public final void showList() {
        switchMode("list");
        Activity act = activity;
        FrameLayout header = createBackdrop();
        LinearLayout topBar = ChatUtils.createCenteredRow(act);
        setPaddingDp(topBar, 10, 0, 4, 0);
        IconView2 charIcon = new IconView2(act, "marketBars", -16_223_176);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(21), dp(24));
        topBar.addView(charIcon, iconParams);
        LinearLayout titleColumn = ChatUtils.createVerticalLayout(act);
        setPaddingDp(titleColumn, 6, 0, 0, 0);
        TextView mainTitle = boldText(22, -16_167_372, "\u56fd\u9645\u671f\u8d27\u884c\u60c5");
        fitText(mainTitle, 14, 22);
        titleColumn.addView(mainTitle, new LinearLayout.LayoutParams(-1, dp(28)));
        String subTitle = (watchlistOnly ? "\u81ea\u9009\u54c1\u79cd" : "\u5168\u7403\u4e3b\u8981\u671f\u8d27\u54c1\u79cd") + " \u00B7 \u6f14\u793a\u884c\u60c5 \u00B7 \u975e\u5b9e\u65f6";
        TextView subtitle = makeText(11, -12_232_597, subTitle);
        fitText(subtitle, 8, 11);
        titleColumn.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(16)));
        topBar.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        addIconButton(topBar, "search", "搜索行情", -16_223_176, 38, new DialogRunnable3(this, 2));
        addIconButton(topBar, "bell", "行情提醒", -16_223_176, 38, new DialogRunnable3(this, 3));
        String starIconName = watchlistOnly ? "starFilled" : "star";
        addIconButton(topBar, starIconName, "自选", -16_223_176, 38, new DialogRunnable3(this, 4));
        header.addView(topBar, new FrameLayout.LayoutParams(-1, -1));
        addView(header, new LinearLayout.LayoutParams(-1, dp(63)));
        LinearLayout content = addScrollContent();

        LinearLayout categoryBar = ChatUtils.createCenteredRow(act);
        styleCard(categoryBar, -197_121, -1_183_241, 16, 2);
        setPaddingDp(categoryBar, 4, 0, 4, 0);
        for (String categoryName : categories) {
            boolean active = category.equals(categoryName);
            TextView tabBtn = makeTabButton(categoryName, new FieldSetterTask(this, categoryName, 0), active);
            // Labels of length 4 get weight 1.2 so the longer names fit beside the shorter ones.
            float weight = categoryName.length() == 4 ? 1.2f : 1f;
            categoryBar.addView(tabBtn, new LinearLayout.LayoutParams(0, dp(44), weight));
        }
        addWithMargins(content, categoryBar, 8, 4, 0);
        // The highlight cards appear only in the fully unfiltered view: all categories, no
        // watchlist filter and an empty query.
        boolean showHighlightCard = !watchlistOnly && category.equals("\u5168\u90e8") && query.isEmpty();
        if (showHighlightCard) {
            LinearLayout highlightRow = ChatUtils.createCenteredRow(act);
            int[] highlightIndices = {2, 3, 1};

            // Fixed cards for rows 2, 3 and 1, each with weight 1 and 76dp tall. The left-margin
            // test relies on row 2 being first, so every card after it gets a 5dp gap.
            for (int index = 0; index < 3; index++) {
                int contractIndex = highlightIndices[index];
                double changePct = changePercent(contractIndex);
                int textColor = changePct >= 0 ? -16_223_176 : -2_153_940;
                int contentColor = textColor == -16_223_176 ? -1_640_721 : -5_651;
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dp(76), 1f);
                if (contractIndex != 2) {
                    cardParams.leftMargin = dp(5);
                }
                FrameLayout cardContainer = new FrameLayout(act);
                styleCard(cardContainer, -197_121, contentColor, 13, 2);

                String iconName = (contractIndex == 1) ? "marketPump" : "marketRising";
                int iconColor = textColor == -16_223_176 ? 1_434_179_244 : 1_441_700_516;
                IconView2 trendIcon = new IconView2(act, iconName, iconColor);
                FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(dp(33), dp(31), Gravity.BOTTOM | Gravity.END);
                iconLayoutParams.setMargins(0, 0, dp(6), dp(7));
                cardContainer.addView(trendIcon, iconLayoutParams);
                LinearLayout infoColumn = ChatUtils.createVerticalLayout(act);
                setPaddingDp(infoColumn, 8, 8, 5, 4);
                // Passes the short code as the second line, with a 20dp icon and 10sp name, so the
                // card stays compact.
                LinearLayout contractIcon = createContractIcon(codeTable[contractIndex][4], contractIndex, 20, 10);
                infoColumn.addView(contractIcon);

                TextView priceView = makeText(20, textColor, priceText(contractIndex));
                fitText(priceView, 12, 20);
                setPaddingDp(priceView, 0, 5, 0, 0);
                infoColumn.addView(priceView, new LinearLayout.LayoutParams(-1, dp(30)));
                cardContainer.addView(infoColumn, new FrameLayout.LayoutParams(-1, -1));
                cardContainer.setFocusable(true);
                cardContainer.setContentDescription(codeTable[contractIndex][0] + " 概览");
                // A card click uses handler code 0 and a list row click uses code 1, both with the
                // contract index.
                cardContainer.setOnClickListener(new PageSelectListener(this, contractIndex, 0));
                highlightRow.addView(cardContainer, cardParams);
            }
            addWithMargins(content, highlightRow, 8, 9, 1);
        }


        LinearLayout listCard = ChatUtils.createVerticalLayout(act);
        styleCard(listCard, -788_741, -1, 15, 3);
        setPaddingDp(listCard, 5, 0, 5, 5);


        LinearLayout headerRow = ChatUtils.createCenteredRow(act);
        setPaddingDp(headerRow, 10, 0, 0, 0);
        // The three header weights match the row cells added below (1.65, 1.05 and 1). The 39dp
        // spacer matches each row's star button, so the headers line up over their columns.
        addSortHeader(headerRow, "品种", 0, 1.65f, Gravity.START);
        addSortHeader(headerRow, "最新价", 1, 1.05f, Gravity.END);
        addSortHeader(headerRow, "涨跌幅", 2, 1.0f, Gravity.CENTER);
        View spacer = new View(act);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(dp(39), 1);
        headerRow.addView(spacer, spacerParams);
        listCard.addView(headerRow);


        LinearLayout instrumentList = ChatUtils.createVerticalLayout(act);
        GradientDrawable listBackground = ChatUtils.createRoundedBackground(act, -131_585, 12);
        instrumentList.setBackground(listBackground);

        ArrayList<Integer> filteredIndices = new ArrayList<>();
        // Both sides are lowercased with Locale.ROOT, so matching ignores case and does not depend
        // on the device locale.
        String lowerQuery = query.toLowerCase(Locale.ROOT);

        // Walks contractOrder rather than codeTable, so the unsorted list follows that order. A
        // row is kept only if it passes all three filters.
        for (int i = 0; i < contractOrder.length; i++) {
            int contractIndex = contractOrder[i];
            String[] instrumentData = codeTable[contractIndex];

            boolean matchesWatchlist = !watchlistOnly || isStarred(contractIndex);
            boolean matchesCategory = category.equals("\u5168\u90e8") || category.equals(instrumentData[3]);
            // The search matches against the name and the short code joined by a space, so either
            // one can be found.
            String searchText = (instrumentData[0] + " " + instrumentData[4]).toLowerCase(Locale.ROOT);
            boolean matchesQuery = searchText.contains(lowerQuery);

            if (matchesWatchlist && matchesCategory && matchesQuery) {
                filteredIndices.add(contractIndex);
            }
        }


        // Column 0 uses a comparable key, and columns 1 and any other value use double keys.
        // ArrayList.sort is stable, so ties keep contractOrder order in both directions.
        if (sortColumn >= 0) {
            Comparator<Integer> comparator;

            switch (sortColumn) {
                case 0:
                    comparator = Comparator.comparing(new IdGenerator(1));
                    break;
                case 1:
                    comparator = Comparator.comparingDouble(new DoubleExtractor(0));
                    break;
                default:
                    comparator = Comparator.comparingDouble(new DoubleExtractor(this));
                    break;
            }

            if (sortDescending) {
                comparator = comparator.reversed();
            }

            filteredIndices.sort(comparator);
        }


        for (int i = 0; i < filteredIndices.size(); i++) {
            // Adds a 1dp separator before every row except the first, so separators appear only
            // between rows.
            if (i > 0) {
                View separator = new View(act);
                separator.setBackgroundColor(-1_775_900);
                instrumentList.addView(separator, new LinearLayout.LayoutParams(-1, dp(1)));
            }

            int contractIndex = filteredIndices.get(i);
            String[] instrumentData = codeTable[contractIndex];
            double changePct = changePercent(contractIndex);
            int priceColor = changePct >= 0 ? -16_223_176 : -2_153_940;

            LinearLayout rowLayout = ChatUtils.createCenteredRow(act);
            setPaddingDp(rowLayout, 8, 0, 0, 0);
            rowLayout.setMinimumHeight(dp(45));
            LinearLayout contractInfo = createContractIcon(instrumentData[4], contractIndex, 22, 13);
            // Weights 1.65, 1.05 and 1 for the name, price and change cells must match the sort
            // headers above.
            ChatUtils.addSized(0, -2, 1.65f, rowLayout, contractInfo);

            TextView latestPrice = makeText(16, priceColor, priceText(contractIndex));
            fitText(latestPrice, 10, 16);
            latestPrice.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rowLayout.addView(latestPrice, new LinearLayout.LayoutParams(0, dp(26), 1.05f));

            TextView changePercentView = makeText(13, priceColor, instrumentData[2]);
            fitText(changePercentView, 9, 13);
            changePercentView.setGravity(Gravity.CENTER);

            int priceChangeColor = priceColor == -16_223_176 ? -1_575_442 : -5_909;
            GradientDrawable changeBadgeBackground = ChatUtils.createRoundedBackground(act, priceChangeColor, 7);

            changePercentView.setBackground(changeBadgeBackground);

            LinearLayout.LayoutParams changePercentParams = new LinearLayout.LayoutParams(0, dp(25), 1f);
            changePercentParams.setMargins(dp(8), 0, dp(2), 0);

            rowLayout.addView(changePercentView, changePercentParams);
            // The same stored star state drives the icon, its description and its colour. Clicking
            // runs handler code 1 with the contract index.
            starIconName = isStarred(contractIndex) ? "starFilled" : "star";
            String starToolTip = (isStarred(contractIndex) ? "取消自选 " : "加入自选 ") + instrumentData[4];
            int starIconColor = isStarred(contractIndex) ? -16_223_176 : -12_232_597;

            addIconButton(rowLayout, starIconName, starToolTip, starIconColor, 39,
                    new ToggleRunnable(this, contractIndex, 1));
            rowLayout.setFocusable(true);
            rowLayout.setOnClickListener(new PageSelectListener(this, contractIndex, 1));
            instrumentList.addView(rowLayout);
        }

        // Shown when the filters leave nothing. The wording depends only on watchlistOnly.
        if (filteredIndices.isEmpty()) {
            String emptyText = watchlistOnly ? "当前筛选下暂无自选品种" : "当前筛选下暂无品种";
            TextView emptyView = makeText(13, -12_232_597, emptyText);
            emptyView.setGravity(17);
            setPaddingDp(emptyView, 8, 25, 8, 25);
            instrumentList.addView(emptyView);
        }

        listCard.addView(instrumentList);
        addWithMargins(content, listCard, 8, 11, 10);
    }

    /**
     * Adds a width×44dp touch target with a 21dp icon centred in it. The click is routed through a
     * listener built with code 7 and the given action.
     */
    public final void addIconButton(LinearLayout layout, String iconName, String contentDesc, int color, int width, Runnable action) {
        FrameLayout button = new FrameLayout(activity);
        IconView2 icon = new IconView2(activity, iconName, color);
        button.addView(icon, new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        button.setContentDescription(contentDesc);
        button.setFocusable(true);
        ActionClickListener7 clickListener = new ActionClickListener7(7, action);
        button.setOnClickListener(clickListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(44));
        layout.addView(button, params);
    }


    public final void setPaddingDp(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }


    /**
     * Reads "star-" plus the row index from the private prefs file "market-" plus marketKey, with
     * absent keys meaning not starred. Every call reopens the prefs by name.
     */
    public final boolean isStarred(int position) {
        String preferenceName = "market-" + marketKey;
        SharedPreferences prefs = activity.getSharedPreferences(preferenceName, 0);
        String keyPrefix = "star-";
        boolean result = prefs.getBoolean(keyPrefix + position, false);
        return result;
    }


    /**
     * Adds a ScrollView with height 0 and weight 1, so it takes whatever height the header and any
     * later bottom bar leave. fillViewport stretches the content to at least that height. Callers
     * add their sections to the returned inner layout.
     */
    public final LinearLayout addScrollContent() {
        Activity act = activity;
        ScrollView scroller = new ScrollView(act);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout content = ChatUtils.createVerticalLayout(act);

        scroller.addView(content);
        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        addView(scroller, scrollerParams);
        return content;
    }




    public final void addSortHeader(LinearLayout row, String label, int column, float weight, int gravity) {

        String sortIndicator;
        // The active column shows its direction; the others show a neutral two-way marker.
        if (sortColumn == column) {
            sortIndicator = sortDescending ? " ▾" : " ▴";
        } else {
            sortIndicator = " ↕";
        }

        String buttonText = label + sortIndicator;


        // Handler code 0 with the column number is what changes sortColumn or sortDescending for
        // the next rebuild.
        ToggleRunnable clickRunnable = new ToggleRunnable(this, column, 0);


        TextView headerButton = ChatUtils.createButton(activity, buttonText, clickRunnable);
        fitText(headerButton, 9, 12);
        headerButton.setTextColor(-12232597);
        headerButton.setGravity(Gravity.CENTER_VERTICAL | gravity);
        setPaddingDp(headerButton, 0, 0, 2, 0);


        int buttonHeight = dp(37);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, buttonHeight, weight);


        row.addView(headerButton, buttonParams);
    }

    /**
     * Sets mode, drops every child view and sets the background colour, with the assistant mode
     * getting its own colour. Callers must build their screen after this, because anything added
     * earlier is removed.
     */
    public final void switchMode(String newMode) {
        mode = newMode;


        removeAllViews();


        int backgroundColor = newMode.equals("assistant") ? -329_485 : -722_949;
        setBackgroundColor(backgroundColor);


        if (modeListener != null) {
            boolean isListMode = newMode.equals("list");
            modeListener.accept(isListMode);
        }
    }


    /**
     * Adds a label/value pair with weight 1. Two calls per row split it in half. The value always
     * uses selectedIndex's decimal count, not a count from the contract passed elsewhere.
     */
    public final void addPriceRow(LinearLayout container, String labelText, double priceValue, int textColor) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);

        TextView labelView = makeText(10, -12232597, labelText);
        setPaddingDp(labelView, 2, 0, 2, 0);
        row.addView(labelView);

        TextView priceView = boldText(12, textColor, makeFontColor(selectedIndex, priceValue));
        fitText(priceView, 8, 12);
        priceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        setPaddingDp(priceView, 0, 0, 3, 0);
        row.addView(priceView, new LinearLayout.LayoutParams(0, dp(23), 1f));

        ChatUtils.addSized(0, -2, 1f, container, row);
    }


    /**
     * Gives a view a rounded gradient, a 1dp border and an elevation given in dp. The elevation is
     * converted to pixels before being set.
     */
    public final void styleCard(ViewGroup container, int gradientStart, int gradientEnd, int radius, int elevation) {

        GradientDrawable background = roundedGradient(gradientStart, gradientEnd, radius);

        int borderWidth = dp(1);
        int borderColor = -570_425_345;
        background.setStroke(borderWidth, borderColor);

        container.setBackground(background);

        int elevationDp = dp(elevation);
        container.setElevation(elevationDp);
    }


    public final TextView makeText(int fontSize, int textColor, String text) {

        TextView textView = ChatUtils.createTextView(activity, text, fontSize, textColor);

        // Removes the font's extra top and bottom padding so text fits the tight fixed dp heights
        // used throughout.
        textView.setIncludeFontPadding(false);

        return textView;
    }


    /**
     * Flips the stored star for one row by reading the current value through isStarred and writing
     * its negation with apply(). apply() updates the in-memory prefs at once and writes to disk in
     * the background. Nothing here redraws, so icons change only when a screen is rebuilt.
     */
    public final void toggleStar(int instrumentIndex) {

        String preferenceName = "market-" + marketKey;
        String preferenceKey = ChatUtils.concat(instrumentIndex, "star-");

        SharedPreferences preferences =
            activity.getSharedPreferences(preferenceName, 0);

        boolean currentStarState = isStarred(instrumentIndex);
        boolean newStarState = !currentStarState;

        preferences.edit()
            .putBoolean(preferenceKey, newStarState)
            .apply();
    }
}
