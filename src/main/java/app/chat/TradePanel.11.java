package app.chat;

import static app.chat.ViewHelper.createCenteredRow;
import static app.chat.ViewHelper.createRoundedBackground;
import static app.chat.ViewHelper.createVerticalLayout;
import static app.chat.ViewHelper.dpToPx;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import strings.StringUtil;
import task.TaskHandle;
import views.LayoutUtils;

/** Trading panel with trade, asset, strategy and settings tabs. */
public final class TradePanel extends LinearLayout {
    public static final List DEFAULT_ENTRIES;
    public RecordType gameState;
    public LocalDate selectedDate;
    public TaskHandle pendingTask;
    public boolean busy;
    public ScrollView scrollView;
    public int focusMode;
    public long floatingProfit;
    public long lastBonusMillis;
    public long entrustMargin;
    public boolean ready;
    public TextView priceView;
    public int rangeIndex;
    public TextView changeView;
    public TextView highView;
    public TextView lowView;
    public boolean amountsHidden;
    public boolean animate;
    public int activeTab;
    public int loadCount;
    public int errorCount;
    public TradeSession session;
    public LinearLayout chartContainer;
    public TextView balanceView;
    public ProgressBar loadingBar;
    public JSONObject accountJson;
    public JSONObject accountJson2;
    public KLineChartView candleChart;
    public boolean loaded;
    public FloatPair buttonStyler;
    public TextView chartInfoView;
    public TextView marketPriceView;
    public TextView indexPriceView;
    public LinearLayout marketOverview;
    public JSONObject positionJson;
    public LinearLayout actionBar;
    public boolean expanded;
    public LinearLayout extraLayout;
    public TextView quantityView;
    public JSONArray historyList;
    public EditText priceInput;
    public JSONObject accountSummary;
    public boolean autoRefresh = true;
    public int selectedIndex = -1;
    public boolean firstLoad = true;
    public long availableBalance = -1L;
    public long minOrderCents = 10000L;
    public int[] leverageOptions;
    public final Handler handler;
    public final ChatActionRunnable3 refreshTask;
    public final ArrayList cachedViews;
    public List candles;
    public final TextView[] actionButtons;
    public int periodIndex;
    public final NativeChatActivity activity;
    public final ChatResultHandler quoteApi;
    public final ChatResultHandler api;
    public final boolean batchConfirm;
    public final TradeGameView gameHost;
    public final GameRecordsView orderStore;
    public final TradeRecordsView tradeRecords;
    public final GameSettingsView footerPanel;
    public boolean contractMode;
    public final FundPanel orderRenderer;
    public final SharedPreferences prefs;
    public int productIndex;
    public int retryCount;

    /**
     * Rebuilds the whole panel from the current fields: it clears all child views, then lays out
     * the nav bar, the scroll area and the page for focusMode. Views from the earlier layout are
     * dropped, so any reference to them has to be reset here or rebuilt below.
     */
    public final void rebuild() {
        if (candleChart != null) {
            // The chart's zoom and scroll position are saved before the chart reference is
            // dropped. They are restored near the end, but only if the trade page builds a new
            // chart and candles is not empty.
            buttonStyler = new FloatPair(candleChart.visibleSpan, candleChart.scrollOffset);
            candleChart = null;
        }
        removeAllViews();
        cachedViews.clear();
        // These price views belong to the layout that was just removed, so they are cleared rather
        // than left pointing at detached views.
        priceView = changeView = highView = lowView = null;
        NativeChatActivity a = activity;
        extraLayout = createCenteredRow(a);
        setPaddingDp(extraLayout, 0, 2, 0, 2);
        extraLayout.setBackground(ViewHelper.createRoundedBackground(a, -1, 18));
        extraLayout.setElevation(ViewHelper.dpToPx(a, 2));
        String[] labels = batchConfirm ? new String[] {"交易", "资产", "策略", "设置"}
                : new String[] {"交易", "资产", "策略", "订单"};
        String[] icons = batchConfirm ? new String[] {"tradeCircle", "tradeWallet", "layers", "settings"}
                : new String[] {"tradeCircle", "tradeWallet", "layers", "clipboard"};
        // Tab ids are 0, 1, 2 and 4, and 3 is never produced here. The fourth button opens focus
        // mode 4 in both variants, as settings when batchConfirm is set and as orders otherwise.
        int[] tabs = new int[] {0, 1, 2, 4};
        for (int k = 0; k < labels.length; k++) {
            int tab = tabs[k];
            LinearLayout b = createVerticalLayout(a);
            b.setGravity(Gravity.CENTER);
            setPaddingDp(b, 2, 6, 2, 6);
            boolean on = focusMode == tab;
            styleChoiceButton(14, b, on);
            applyRipple(b);
            b.addView(createIcon(on ? -1 : -15195617, icons[k]),
                    new LinearLayout.LayoutParams(dpToPx(a, 23), dpToPx(a, 23)));
            TextView t = createStyledText(labels[k], 12, on ? -1 : -15195617, true);
            setPaddingDp(t, 0, 4, 0, 0);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            b.addView(t, new LinearLayout.LayoutParams(-2, -2));
            b.setContentDescription(labels[k]);
            b.setFocusable(true);
            b.setOnClickListener(new ChoiceClickListener2(this, tab, 0));
            addWeighted(extraLayout, b);
        }
        LayoutParams navParams = new LinearLayout.LayoutParams(-1, -2);
        navParams.setMargins(dpToPx(a, 10), dpToPx(a, 8), dpToPx(a, 10), dpToPx(a, 6));
        // In game mode a back-button header replaces the tab bar. extraLayout is still built but
        // never attached.
        if (gameState == null) {
            addView(extraLayout, navParams);
        } else {
            LinearLayout gameNav = ViewHelper.createCenteredRow(a);
            gameNav.setBackground(ViewHelper.createRoundedBackground(a, Color.WHITE, 14));
            TextView back = createTabButton("‹", new ChatActionRunnable3(this, 11), false);
            back.setContentDescription("返回我的页面");
            back.setTextSize(25);
            gameNav.addView(back, new LinearLayout.LayoutParams(dpToPx(a, 46), dpToPx(a, 46)));
            TextView navTitle = createStyledText(gameState.label, 19, -15195617, true);
            navTitle.setGravity(Gravity.CENTER);
            gameNav.addView(navTitle, new LinearLayout.LayoutParams(0, dpToPx(a, 46), 1));
            // An empty view as wide as the back button keeps the title centred between equal side
            // slots.
            gameNav.addView(new View(a), new LinearLayout.LayoutParams(dpToPx(a, 46), dpToPx(a, 46)));
            addView(gameNav, navParams);
        }

        // Only the trade and asset tabs support pull-to-refresh.
        if (focusMode == 0 || focusMode == 1) {
            scrollView = new DragScrollView(a, new LevelForwarder(this), new ChatActionRunnable3(this, 12));
            scrollView.setTag("trade-pull-scroll");
            FrameLayout pullHost = new FrameLayout(a);
            pullHost.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
            chartContainer = ViewHelper.createCenteredRow(a);
            setPaddingDp(chartContainer, 10, 5, 10, 5);
            chartContainer.setBackground(createBorderedBackground(-787724, 16, -2299170));
            chartContainer.setElevation(dpToPx(a, 2));
            loadingBar = new ProgressBar(a);
            loadingBar.setIndeterminateTintList(ColorStateList.valueOf(-16749245));
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                    dpToPx(a, 15), dpToPx(a, 15));
            spinnerParams.rightMargin = dpToPx(a, 6);
            chartContainer.addView(loadingBar, spinnerParams);
            balanceView = createStyledText("", 11, -16749245, true);
            chartContainer.addView(balanceView);
            FrameLayout.LayoutParams pullParams = new FrameLayout.LayoutParams(
                    -2, dpToPx(a, 31), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            pullParams.topMargin = dpToPx(a, 4);
            pullHost.addView(chartContainer, pullParams);
            addView(pullHost, new LinearLayout.LayoutParams(-1, 0, 1));
            // The indicator starts from zero progress on every rebuild.
            updatePullProgress(0.0);
        } else {
            chartContainer = null;
            scrollView = new ScrollView(a);
            addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // These settings apply to both scroll view variants.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        actionBar = createVerticalLayout(a);
        setPaddingDp(actionBar, 10, 4, 10, 16);
        // A ScrollView accepts a single direct child, so all page content goes into actionBar.
        scrollView.addView(actionBar);

        int tab_id = focusMode;
        ChatResultHandler s_current = api;
        MarketSnapshot[] current_spots = instruments;
        if (tab_id == 1) {
            // A non-zero page shows one of the asset detail pages instead of the overview.
            if (activeTab != 0) {
                LinearLayout c = actionBar;
                TradeSnapshot info = new TradeSnapshot(
                        availableBalance, lastBonusMillis, entrustMargin, floatingProfit, historyList, accountJson);
                orderRenderer.render(c, activeTab, info, amountsHidden, selectedIndex);
                selectedIndex = -1;
            } else if (s_current == null) {
                FrameLayout chartCard = new FrameLayout(a);
                ChartView kLineChartView = new ChartView(a, 3);
                chartCard.addView(kLineChartView,
                        new FrameLayout.LayoutParams(-1, dpToPx(a, 110), Gravity.BOTTOM));
                LinearLayout overlay = createVerticalLayout(a);
                setPaddingDp(overlay, 14, 12, 14, 12);
                LinearLayout title = ViewHelper.createCenteredRow(a);
                title.addView(createStyledText("账户总资产（USD）", 12, -15195617, false));
                FrameLayout eye = new FrameLayout(a);
                eye.addView(createIcon(-16749245, amountsHidden ? "tradeEyeClosed" : "tradeEye"),
                        new FrameLayout.LayoutParams(dpToPx(a, 20), dpToPx(a, 20), Gravity.CENTER));
                eye.setOnClickListener(new TradeOptionClickListener(this, 2));
                eye.setContentDescription(amountsHidden ? "显示资产金额" : "隐藏资产金额");
                LinearLayout.LayoutParams eyeParams = new LinearLayout.LayoutParams(dpToPx(a, 44), dpToPx(a, 44));
                eyeParams.leftMargin = dpToPx(a, 4);
                title.addView(eye, eyeParams);
                overlay.addView(title);
                // When amountsHidden is set, every amount on this page is replaced by bullet
                // placeholders.
                TextView total = createStyledText(amountsHidden ? "••••••" : "58,720.36", 38, -16311792, true);
                total.setContentDescription("演示账户总资产");
                overlay.addView(total);
                TextView converted = createStyledText(amountsHidden ? "≈ •••••• CNY" : "≈ 418,967.52 CNY",
                        13, -15195617, true);
                setPaddingDp(converted, 0, 6, 0, 0);
                overlay.addView(converted);
                TextView note = createStyledText("演示数据 · 非真实账户", 10, -9076616, false);
                setPaddingDp(note, 0, 6, 0, 0);
                overlay.addView(note);
                chartCard.addView(overlay);
                addWithTopMargin(chartCard, 0);

                LinearLayout metrics = ViewHelper.createCenteredRow(a);
                setPaddingDp(metrics, 4, 13, 4, 13);
                metrics.setBackground(ViewHelper.createRoundedBackground(a, Color.WHITE, 18));
                metrics.setElevation(dpToPx(a, 1.5f));
                String[] names = {"今日盈亏", "本周盈亏", "累计收益"};
                String[] pnl = {"+1,256.80", "+3,860.20", "+12,684.50"};
                String[] rate = {"+2.19%", "+7.04%", "+27.56%"};
                for (int i = 0; i < names.length; i++) {
                    if (i > 0) addDivider(metrics);
                    LinearLayout m = ViewHelper.createVerticalLayout(a);
                    m.setGravity(Gravity.CENTER);
                    m.addView(createStyledText(names[i], 11, -15195617, false));
                    TextView pnlText = createStyledText(amountsHidden ? "••••" : pnl[i], 16, -16749245, true);
                    setPaddingDp(pnlText, 0, 9, 0, 5);
                    pnlText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    m.addView(pnlText, new LinearLayout.LayoutParams(-2, -2));
                    m.addView(createStyledText(amountsHidden ? "••••" : rate[i], 12, -16749245, false));
                    for (int j = 0; j < m.getChildCount(); j++) {
                        View view = m.getChildAt(j);
                        if (view instanceof TextView) ((TextView) view).setGravity(Gravity.CENTER);
                    }
                    addWeighted(metrics, m);
                }
                addWithTopMargin(metrics, 0);

                buildActions(true);

                LinearLayout allocation = createCard();
                allocation.addView(createStyledText("资产分布", 16, -15195617, true));
                ChartView allocationChart = new ChartView(a, 1);
                allocationChart.masked = amountsHidden;
                allocationChart.invalidate();
                allocation.addView(allocationChart, new LinearLayout.LayoutParams(-1, -2));
                addWithTopMargin(allocation, 12);

                LinearLayout trend = createCard();
                LinearLayout trendHeader = ViewHelper.createCenteredRow(a);
                LayoutUtils.addWithWeight(1.0F, 0, -2, trendHeader,
                        createStyledText("收益曲线", 14, -15195617, true));
                String[] ranges = {"7天", "30天", "90天", "自定义"};
                for (int i = 0; i < ranges.length; i++) {
                    boolean selected = rangeIndex == i;
                    TextView range = createTabButton(ranges[i], new SettingsUpdateRunnable(this, i, 8),
                            selected);
                    range.setTextSize(11);
                    trendHeader.addView(range, new LinearLayout.LayoutParams(
                            dpToPx(a, i == ranges.length - 1 ? 48 : 39), dpToPx(a, 44)));
                }
                trend.addView(trendHeader);
                TextView profitRate = createStyledText(amountsHidden ? "累计收益率  ••••" : "累计收益率   +27.56%",
                        15, -16749245, true);
                setPaddingDp(profitRate, 0, 5, 0, 8);
                trend.addView(profitRate);
                ChartView earningsChart = new ChartView(a, 2);
                earningsChart.region = rangeIndex;
                earningsChart.invalidate();
                // The earnings chart is removed from the layout while amounts are hidden, whereas
                // the allocation chart above is only masked.
                earningsChart.setVisibility(amountsHidden ? View.GONE : View.VISIBLE);
                trend.addView(earningsChart, new LinearLayout.LayoutParams(-1, -2));
                addWithTopMargin(trend, 12);

                LinearLayout account = createCard();
                account.addView(createStyledText("账户信息", 16, -15195617, true));
                LinearLayout accountRow = ViewHelper.createCenteredRow(a);
                String[] labels2 = {"账户权益", "保证金占用", "风险率"};
                String[] values = {"58,720.36 USD", "11,820.00 USD", "20.1%"};
                String[] icons2 = {"layers", "shield", "tradeSignal"};
                for (int i = 0; i < values.length; i++) {
                    LinearLayout item = ViewHelper.createVerticalLayout(a);
                    setPaddingDp(item, 3, 12, 3, 0);
                    LinearLayout line = ViewHelper.createCenteredRow(a);
                    line.addView(createIcon(-16749245, icons2[i]),
                            new LinearLayout.LayoutParams(dpToPx(a, 18), dpToPx(a, 18)));
                    TextView label = createStyledText(labels2[i], 10, -15195617, false);
                    setPaddingDp(label, 4, 0, 0, 0);
                    line.addView(label);
                    item.addView(line);
                    TextView value = createStyledText(amountsHidden ? "••••" : values[i], 10,
                            i == 2 ? -16749245 : -15195617, true);
                    setPaddingDp(value, 0, 8, 0, 0);
                    item.addView(value);
                    addWeighted(accountRow, item);
                }
                account.addView(accountRow);
                addWithTopMargin(account, 12);
            } else {
                buildAssetsPanel();
            }
        } else if (tab_id == 2) {
            buildStrategyPage();
        } else if (batchConfirm && tab_id == 4) {
            View settings = footerPanel;
            if (settings != null) {
                LinearLayout seg = createCenteredRow(a);
                addWeighted(seg, createTabButton("交易游戏", new ChatActionRunnable3(this, 13), autoRefresh));
                addWeighted(seg, createTabButton("合约交易", new ChatActionRunnable3(this, 14), !autoRefresh));
                addWithTopMargin(seg, 1);
                // autoRefresh selects the game segment. footerPanel may still be attached to an
                // older parent, and a view can have only one parent, so it is detached first. The
                // early return skips the order settings. If footerPanel is null, the order
                // settings are shown whichever segment is selected.
                if (autoRefresh) {
                    ViewParent parent = settings.getParent();
                    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(settings);
                    addWithTopMargin(settings, 6);
                    // Preferences are requested only while accountJson2 has not been loaded.
                    if (accountJson2 == null) requestPreferences();
                    return;
                }
            }
            LinearLayout general = createSectionHeader("下单设置");
            final SharedPreferences prefsRef = prefs;
            // The stored product is clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
            // current_spots must hold at least three entries.
            int productIndex = Math.max(0, Math.min(2, prefsRef.getInt("product", 0)));
            TextView product = createTabButton(tradingSymbol(current_spots[productIndex]).concat("  ›"),
                    new SettingsUpdateRunnable(this, productIndex, 7), false);
            product.setTextSize(12);
            applyRipple(product);
            addSettingRow(general, "默认交易品种", "tradeWallet", product);
            addSettingRow(general, "默认委托类型", "layers",
                    createSegmentedControl(new String[] {"市价", "限价"},
                            prefsRef.getInt("order_type", 0), new SelectionConsumer(this, 1)));
            String[] levers = (String[]) Arrays.stream(leverageOptions).mapToObj(new ValueGenerator(0))
                    .toArray(new ValueGenerator(1));
            // leverageOptions must be non-empty, because its first entry is the default.
            int savedLeverage = prefsRef.getInt("leverage", leverageOptions[0]);
            int selectedLever = 0;
            // A saved leverage that is not among the options leaves index 0 selected. If an option
            // appears twice, the last match wins.
            for (int i = 0; i < leverageOptions.length; i++) {
                if (leverageOptions[i] == savedLeverage) selectedLever = i;
            }
            addSettingRow(general, "默认杠杆倍数", "marketBars",
                    createSegmentedControl(levers, selectedLever, new SelectionConsumer(this, 2)));
            TextView quantity = createChip(-1969176, -16749245, "100% · 全仓");
            quantity.setTextSize(11);
            addSettingRow(general, "默认下单数量", "layers", quantity);
            addSettingRow(general, "下单确认", "clipboard", createSettingSwitch("confirm_order", true));
            addSettingRow(general, "一键平仓确认", "tradeSignal", createSettingSwitch("confirm_batch", true));
            addWithTopMargin(general, 2);
            LinearLayout tpsl = createSectionHeader("止盈止损");
            addSettingRow(tpsl, "默认开启止盈", "tradeSignal", createSettingSwitch("profit_default", false));
            addSettingRow(tpsl, "默认开启止损", "shield", createSettingSwitch("stop_default", false));
            addSettingRow(tpsl, "止盈比例", "marketBars", createBpsAdjuster(false));
            addSettingRow(tpsl, "止损比例", "marketBars", createBpsAdjuster(true));
            addWithTopMargin(tpsl, 10);
            LinearLayout notify = createSectionHeader("交易提醒");
            addSettingRow(notify, "成交提醒", "bell", createSettingSwitch("alert_fill", true));
            addSettingRow(notify, "平仓提醒", "tradeSignal", createSettingSwitch("alert_close", true));
            addSettingRow(notify, "止盈止损提醒", "shield", createSettingSwitch("alert_risk", true));
            addSettingRow(notify, "语音播报", "bell", createSettingSwitch("alert_voice", false));
            addWithTopMargin(notify, 10);
        } else if (tab_id != 0) {
            String pageTitle = (new String[] {"交易", "我的资产", "策略", "信号", "订单"})[focusMode];
            LinearLayout card = createCard();
            card.addView(createStyledText(pageTitle, 22, -16749245, true));
            TextView notice = createStyledText("当前为交易界面预览，本次已完成交易与我的资产页面。"
                    + pageTitle + "服务尚未接入。", 14, -9076616, false);
            setPaddingDp(notice, 0, 16, 0, 20);
            card.addView(notice);
            card.addView(createTabButton("返回交易", new ChatActionRunnable3(this, 15), true));
            addWithTopMargin(card, 20);
        } else if (gameState == RecordType.TRADES) {
            if (orderStore != null) {
                loadGameRecords();
            }
            if (contractMode) {
                TradeRecordsView records = tradeRecords;
                ViewParent parent = records.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(records);
                records.selectTab(3);
                addWithTopMargin(records, 6);
                return;
            }
            showTradeRecords();
        } else {
            // Order-form references from the old layout are cleared before the form is rebuilt.
            marketPriceView = null;
            indexPriceView = null;
            actionButtons[0] = null;
            quantityView = null;
            priceInput = null;
            LinearLayout productRow = createCenteredRow(a);
            // current_spots needs at least four entries. Exactly one of the third and fourth
            // products is hidden, depending on the mode.
            for (int i = 0; i < 4; i++) {
                // Contract mode hides the third product, spot mode the fourth.
                if ((!contractMode || i != 2) && (contractMode || i != 3)) {
                    MarketSnapshot product = current_spots[i];
                    boolean selected = i == productIndex;
                    int textColor = selected ? -1 : -15195617;
                    LinearLayout item = createCenteredRow(a);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    setPaddingDp(item, 5, 8, 4, 8);
                    item.setMinimumHeight(dpToPx(a, 51));
                    if (selected) {
                        styleChoiceButton(13, item, true);
                    } else {
                        item.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360),
                                createRoundedBackground(a, -1, 13), null));
                    }
                    item.setSelected(selected);
                    item.setElevation(dpToPx(a, 1.5f));
                    View icon = createProductIcon(product);
                    String symbol = product.symbol;
                    item.addView(icon, new LinearLayout.LayoutParams(dpToPx(a, 25), dpToPx(a, 25)));
                    LinearLayout texts = createVerticalLayout(a);
                    setPaddingDp(texts, 5, 0, 0, 0);
                    TextView name = createStyledText(symbol, 13, textColor, true);
                    String subtitle;
                    // Without an api the product's title is shown. Otherwise its trading symbol is
                    // shown.
                    if (s_current == null) {
                        subtitle = product.title;
                    } else {
                        subtitle = tradingSymbol(product);
                    }
                    TextView sub = createStyledText(subtitle, 10, selected ? -1 : -9076616, false);
                    name.setSingleLine();
                    sub.setSingleLine();
                    // The subtitle shrinks from 10 to 8 in steps of 1, where unit 2 is scaled
                    // pixels, so long names fit one line.
                    sub.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 2);
                    texts.addView(name);
                    texts.addView(sub, new LinearLayout.LayoutParams(-1, dpToPx(a, 16)));
                    LayoutUtils.addWeightedChild(0, -2, 1.0F, item, texts);
                    if (selected) {
                        item.addView(createStyledText("✓", 12, -1, true));
                    }
                    item.setContentDescription(symbol + " " + subtitle);
                    item.setFocusable(true);
                    item.setOnClickListener(new ChoiceClickListener2(this, i, 1));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    // Index 0 is always visible, so the first shown item never gets a left margin,
                    // and every later item gets 7dp.
                    if (i > 0) {
                        itemParams.leftMargin = dpToPx(a, 7);
                    }
                    productRow.addView(item, itemParams);
                }
            }
            addWithTopMargin(productRow, 4);
            candleChart = null;
            marketOverview = null;
            if (batchConfirm) {
                marketOverview = createMarketOverview();
                setPaddingDp(marketOverview, 6, 6, 6, 6);
                marketOverview.setTag("trade-market-overview");
                addWithTopMargin(marketOverview, 8);
            } else {
                LinearLayout chartCard = createCard();
                setPaddingDp(chartCard, 4, 2, 4, 4);
                candleChart = new KLineChartView(a, new ChartCallback(this, 2));
                candleChart.setTag("trade-candles");
                KLineChartView chart = candleChart;
                chart.indicatorTag = "trade-ma";
                chart.subtitle = "";
                chart.showIndicator = true;
                chart.recompute();
                chart.invalidate();
                chartCard.addView(candleChart, new LinearLayout.LayoutParams(-1, dpToPx(a, 188)));
                LinearLayout footer = createCenteredRow(a);
                chartInfoView = createStyledText("", 10, -9076616, false);
                chartInfoView.setMaxLines(2);
                chartInfoView.setEllipsize(TextUtils.TruncateAt.END);
                setPaddingDp(chartInfoView, 4, 0, 0, 0);
                chartInfoView.setGravity(Gravity.CENTER_VERTICAL);
                chartInfoView.setOnClickListener(new TradeOptionClickListener(this, 4));
                footer.addView(chartInfoView, new LinearLayout.LayoutParams(0, dpToPx(a, 34), 1.0F));
                StringBuilder builder = new StringBuilder();
                int period = periodIndex;
                // Period 8 is labelled directly instead of being looked up in PERIOD_LABELS.
                footer.addView(createTabButton(StringUtil.build(builder,
                        period == 8 ? "2小时" : ViewHelper.PERIOD_LABELS[period], " ▾"),
                        new ChatActionRunnable3(this, 18), false),
                        new LinearLayout.LayoutParams(dpToPx(a, 64), dpToPx(a, 32)));
                chartCard.addView(footer);
                addWithTopMargin(chartCard, 12);
            }
            StringBuilder builder = new StringBuilder("下单 · 全仓模式 · ");
            // minOrderCents is scaled by 100. For example, 10000 gives 100.00, stripped to "100",
            // and 12350 gives "123.5". Zero is replaced by a plain 0, so the text reads "0"
            // instead of "0.00".
            BigDecimal decimal = BigDecimal.valueOf(minOrderCents, 2);
            TextView minimum = createStyledText(builder.append((decimal.signum() == 0
                    ? new BigDecimal(BigInteger.ZERO, 0)
                    : decimal.stripTrailingZeros()).toPlainString()).append(" 元起").toString(), 11, -9076616,
                    false);
            minimum.setGravity(Gravity.END);
            // The minimum-order text is built in both modes but added to the layout only without
            // batchConfirm.
            if (!batchConfirm) {
                LinearLayout minimumRow = createCenteredRow(a);
                LayoutUtils.addWithWeight(1.0F, 0, -2, minimumRow, minimum);
                addWithTopMargin(minimumRow, 4);
            }
            // The order form and market data are filled only after all their views exist.
            updateOrderForm();
            refreshMarket(true, true);
            // Restore the chart's previous zoom and scroll position.
            if (candleChart != null && !candles.isEmpty()) {
                KLineChartView chart = candleChart;
                FloatPair saved = buttonStyler;
                if (saved != null) {
                    chart.visibleSpan = saved.visibleSpan;
                    chart.restoreOffset(saved.scrollOffset);
                }
            }
            // Without a session, the orders and positions areas are rendered empty.
            if (session == null) {
                renderOrders(null);
                renderPositions(null);
            }
        }
    }
}
