package app.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat.widget.AppSession;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import app.chat.EmojiUtil;

/**
 * 交易策略面板。
 */
public final class TradePanel extends LinearLayout {
    public static final List SAMPLE_STRATEGIES;
    public LocalDate selectedDate;
    public AppSession actionMap;
    public boolean live;
    public int focusMode;
    public boolean holdingVisible;
    public boolean dirty;
    public int marketType;
    public TextToSpeech tts;
    public boolean ttsReady;
    public TextView countdownView;
    public int speechSeq;
    public TextView holdCountView;
    public String speechText;
    public TextView profitView;
    public boolean tickersLoading;
    public int stateFilter;
    public boolean refreshPending;
    public int pageIndex;
    public int ordersRequestSeq;
    /** 正在进行的下拉刷新；非空表示刷新中。 */
    public ToggleState pendingRefresh;
    public LinearLayout refreshHeader;
    public TextView refreshHintView;
    public ProgressBar loadingBar;
    public boolean expanded;
    public JSONObject positionJson;
    public long nextRefreshAt;
    public boolean ordersLoading;
    public LinearLayout extraLayout;
    public JSONObject accountSummary;
    public boolean animate = true;
    public int[] leverageOptions;
    public final Handler handler;
    public final ChatActionRunnable3 refreshTask;
    public final ChatActionRunnable3 tickerTask;
    public final HashMap viewMap;
    public final ArrayList cachedViews;
    public boolean ready;
    public List items;
    /** 当前品种筛选，空字符串表示全部品种。 */
    public String symbolFilter;
    public final NativeChatActivity activity;
    public final ChatResultHandler api;
    public final TradeGameView gameHost;
    public final GameRecordsView orderStore;
    public final GameSettingsView footerPanel;

    /** 拉取游戏订单；3 秒内不重复拉取，force 为 true 时忽略间隔。 */
    public final void refreshOrders(ToggleState callback, boolean force) {
        // All guards return silently. A call while a fetch is in flight is dropped even when force
        // is true, so force only bypasses the 3-second window.
        if (orderStore == null || api == null || !ready || !isAttachedToWindow() || ordersLoading) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && now < nextRefreshAt) return;
        ordersLoading = true;
        // The window starts when the request is sent, not when it completes. A call at t=1000 ms
        // blocks non-forced calls until t=4000 ms.
        nextRefreshAt = now + 3000L;
        // 自增序号标识本次请求。
        final int refreshSequence = ++ordersRequestSeq;
        requestWithCallback("/chat/trading/game/orders", callback, new ChatDataCallback(this, refreshSequence, 6));
    }

    /** 将 0~1 的下拉比例映射到刷新提示的显示、文案和透明度。 */
    public final void updatePullProgress(double progress) {
        boolean refreshing = pendingRefresh != null;
        if (refreshHeader == null) return;
        // The header stays visible while refreshing, or while any pull distance is present.
        refreshHeader.setVisibility(refreshing || progress > 0.0 ? VISIBLE : GONE);
        loadingBar.setVisibility(refreshing ? VISIBLE : GONE);
        // Progress of 1 or more means the pull has gone far enough, so the hint switches to
        // release.
        refreshHintView.setText(refreshing ? "正在刷新…" : progress >= 1.0 ? "松开刷新" : "下拉刷新");
        // Alpha scales linearly from 0.55 at progress 0 to 1.0 at progress 1; for example, 0.5
        // gives 0.775. An active refresh is always fully opaque.
        refreshHeader.setAlpha(refreshing ? 1f : (float) (progress * 0.45 + 0.55));
    }

    /** 拉取行情报价；已在加载或处于其他模式时跳过。 */
    public final void refreshTickers(ToggleState callback) {
        if (api == null || !ready || !isAttachedToWindow() || focusMode != 0 || tickersLoading) return;
        tickersLoading = true;
        // Drop any queued ticker run so a scheduled refresh does not start alongside this request.
        handler.removeCallbacks(tickerTask);
        // reset() increments pageIndex, so a response started before a reset carries an older
        // value than the current field.
        final int pageSeq = pageIndex;
        final long startedAt = SystemClock.elapsedRealtime();
        // Market type 1 requests all tickers. Any other type narrows the query to the current
        // symbol's name, so getCurrentSymbol() must return a symbol here.
        requestWithCallback("/market/trade-tickers" + (marketType == 1 ? "" : "?symbol=".concat(getCurrentSymbol().name)), callback, new QuoteResponseHandler(this, pageSeq, startedAt));
    }

    /** 添加一行标签与数值，并返回数值视图供页面动态更新使用。 */
    public final TextView addStatRow(LinearLayout parent, String label, String value) {
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
        row.setMinimumHeight(ChatUtils.dpToPx(context, 16));
        setPaddingDp(row, 2, 0, 0, 0);
        EmojiUtil.addWeightedView(1f, 0, -2, row, createStyledText(label, 8, 0xFF758078, false));
        TextView valueLabel = createStyledText(value, 9, 0xFF18221F, true);
        row.addView(valueLabel);
        parent.addView(row);
        return valueLabel;
    }

    /** 数值步进控件用于点数或手数调整。 */
    public final LinearLayout buildStepper(String title, int value, Runnable decrement, Runnable increment) {
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
        // An empty title adds no label and describes the buttons as adjusting points. Any other
        // title describes them as adjusting lots.
        if (!title.isEmpty()) {
            row.addView(createStyledText(title, 11, 0xFF18221F, false), new LayoutParams(ChatUtils.dpToPx(context, 47), -2));
        }
        TextView minus = createTabButton("−", decrement, false);
        minus.setContentDescription(title.isEmpty() ? "减少点数" : "减少手数");
        TextView valueView = createStyledText(String.valueOf(value), 12, 0xFF18221F, true);
        valueView.setGravity(Gravity.CENTER);
        TextView plus = createTabButton("+", increment, false);
        plus.setContentDescription(title.isEmpty() ? "增加点数" : "增加手数");
        addWeighted(row, minus);
        addWeighted(row, valueView);
        addWeighted(row, plus);
        return row;
    }

    public final LinearLayout buildLabelRow(String title, String icon) {
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
        row.setMinimumHeight(ChatUtils.dpToPx(context, 24));
        row.addView(createIcon(0xFF006D43, icon), new LayoutParams(ChatUtils.dpToPx(context, 13), ChatUtils.dpToPx(context, 13)));
        TextView label = createStyledText(title, 11, 0xFF18221F, true);
        setPaddingDp(label, 3, 0, 0, 0);
        EmojiUtil.addWeightedView(1f, 0, -2, row, label);
        return row;
    }

    public final void reset() {
        // Cancel the queued action and clear the field before updating the header.
        // updatePullProgress treats a non-null pendingRefresh as refreshing and would otherwise
        // keep the header shown at full opacity.
        if (pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh.action);
            pendingRefresh = null;
        }
        // With nothing pending and progress 0, the header is hidden.
        updatePullProgress(0.0);
        // Bumping the generation makes ticker responses captured under the old value
        // distinguishable from new ones.
        pageIndex++;
        refreshPending = false;
        // Clear the flag so the next refreshTickers call is not blocked by a request abandoned
        // here.
        tickersLoading = false;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(tickerTask);
    }

    /** 按当前标的的小数位格式化价格；非有限值显示为破折号。 */
    public final String formatPrice(double value) {
        // NaN and infinite values render as a dash and never reach the symbol formatter.
        return Double.isFinite(value) ? getCurrentSymbol().formatValue(value) : "—";
    }

    public final void stopSpeech() {
        // After the increment, any speechSeq value read before this call no longer matches the
        // field.
        speechSeq++;
        if (tts != null) tts.shutdown();
        tts = null;
        // Stays false until set again, since the engine it described has been shut down.
        ttsReady = false;
        speechText = null;
    }

    public final LinearLayout buildCard() {
        NativeChatActivity context = activity;
        LinearLayout card = ChatUtils.createVerticalLayout(context);
        setPaddingDp(card, 6, 3, 6, 6);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[]{0xFFEDF7F0, 0xFFFFFFFF});
        background.setCornerRadius(ChatUtils.dpToPx(context, 10));
        card.setBackground(background);
        return card;
    }

    public final void buildContent() {
        NativeChatActivity context = activity;

        LinearLayout hero = ChatUtils.createVerticalLayout(context);
        setPaddingDp(hero, 14, 13, 10, 11);
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3D685A, 0xFF0C392F, 0xFF062C25});
        heroBg.setCornerRadius(ChatUtils.dpToPx(context, 17));
        hero.setBackground(heroBg);
        LinearLayout heroRow = ChatUtils.createCenteredRow(context);
        LinearLayout heroText = ChatUtils.createVerticalLayout(context);
        TextView kicker = createStyledText("TRADING STRATEGY", 9, 0xFFE9D1A2, true);
        kicker.setLetterSpacing(0.10f);
        heroText.addView(kicker);
        TextView title = createStyledText("交易策略中心", 23, 0xFFFFFAF0, true);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        setPaddingDp(title, 0, 5, 0, 5);
        heroText.addView(title);
        heroText.addView(createStyledText("专业分析 · 明确计划 · 严格风控", 10, 0xFFE3EDE7, false));
        TextView sample = createStyledText("示例展示", 9, 0xFFE9D1A2, true);
        setPaddingDp(sample, 0, 5, 0, 0);
        heroRow.addView(heroText, EmojiUtil.addAndGetWeightParams(1.22f, 0, -2, heroText, sample));
        BrandIconView brand = new BrandIconView(context);
        heroRow.addView(brand, new LayoutParams(0, ChatUtils.dpToPx(context, 91), 1));
        hero.addView(heroRow);
        addWithTopMargin(hero, 0);

        LinearLayout shortcuts = ChatUtils.createCenteredRow(context);
        // Titles, descriptions and icons are parallel arrays and must keep the same length. The
        // loop index goes to the click listener, so array order decides what each shortcut
        // receives.
        String[] shortcutTitles = {"精选策略", "交易计划", "策略专栏", "分析师团队"};
        String[] shortcutDescriptions = {"高胜率交易思路", "完整进出场方案", "深度解读与复盘", "实战派交易指导"};
        int[] shortcutIcons = {R.drawable.strategy_shortcut_featured, R.drawable.strategy_shortcut_plan,
                R.drawable.strategy_shortcut_column, R.drawable.strategy_shortcut_team};
        // Screens 340 dp wide or narrower get smaller padding, icons and text. The same threshold
        // is repeated for the instrument rail and the author avatars.
        boolean compactWidth = getResources().getConfiguration().screenWidthDp <= 340;
        for (int index = 0; index < shortcutTitles.length; index++) {
            LinearLayout item = ChatUtils.createCenteredRow(context);
            setPaddingDp(item, compactWidth ? 2 : 4, 0, 2, 0);
            item.setBackground(createBorderedBackground(0xFFFCFAF4, 12, 0xFFEEEAE0));
            int iconSize = compactWidth ? 17 : 23;
            item.addView(createIconView(shortcutIcons[index]),
                    new LayoutParams(ChatUtils.dpToPx(context, iconSize), ChatUtils.dpToPx(context, iconSize)));
            LinearLayout copy = ChatUtils.createVerticalLayout(context);
            copy.setGravity(Gravity.CENTER_VERTICAL);
            setPaddingDp(copy, 3, 0, 0, 0);
            TextView name = createStyledText(shortcutTitles[index], compactWidth ? 9 : 10, 0xFF18221F, true);
            name.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            name.setMaxLines(1);
            copy.addView(name, new LayoutParams(-1, ChatUtils.dpToPx(context, 13)));
            TextView desc = createStyledText(shortcutDescriptions[index], 8, 0xFF758078, false);
            desc.setMaxLines(1);
            desc.setAutoSizeTextTypeUniformWithConfiguration(6, 8, 1, TypedValue.COMPLEX_UNIT_SP);
            copy.addView(desc, new LayoutParams(-1, ChatUtils.dpToPx(context, 12)));
            EmojiUtil.addViewWithWeight(0, -1, 1f, item, copy);
            item.setContentDescription(shortcutTitles[index]);
            item.setOnClickListener(new ChoiceClickListener2(this, index, 2));
            LayoutParams shortcutParams = new LayoutParams(0, ChatUtils.dpToPx(context, 46), 1f);
            if (index > 0) shortcutParams.leftMargin = ChatUtils.dpToPx(context, 5);
            shortcuts.addView(item, shortcutParams);
        }
        addWithTopMargin(shortcuts, 7);

        HorizontalScrollView instrumentRail = new HorizontalScrollView(context);
        instrumentRail.setHorizontalScrollBarEnabled(false);
        instrumentRail.setFillViewport(true);
        LinearLayout instruments = ChatUtils.createCenteredRow(context);
        setPaddingDp(instruments, 3, 3, 3, 3);
        instruments.setBackground(createBorderedBackground(0xFFFCFAF5, 14, 0xFFEFECE4));
        // Values, labels, icons and chipWidths are parallel and must keep the same length. An
        // empty value selects all instruments, and an icon id of 0 means no icon.
        String[] instrumentValues = {"", "btc", "gold", "hsi", "oil"};
        String[] instrumentLabels = {"全部品种", "BTC/USDT", "黄金", "恒指", "原油"};
        int[] instrumentIcons = {0, R.drawable.quote_bitcoin, R.drawable.strategy_filter_gold,
                R.drawable.strategy_filter_hsi, R.drawable.strategy_filter_oil};
        boolean narrowRail = getResources().getConfiguration().screenWidthDp <= 340;
        int[] chipWidths = narrowRail ? new int[]{53, 59, 36, 36, 36} : new int[]{61, 68, 43, 43, 43};
        for (int index = 0; index < instrumentValues.length; index++) {
            String value = instrumentValues[index];
            // symbolFilter decides which chip is highlighted. The value "other" matches no chip
            // and highlights the more-instruments button instead.
            boolean selected = value.equals(symbolFilter);
            LinearLayout chip = ChatUtils.createCenteredRow(context);
            chip.setGravity(Gravity.CENTER);
            if (selected) styleChoiceButton(15, chip, true);
            else chip.setBackground(createBorderedBackground(0xFFF7F5F0, 15, 0xFFEFEBE3));
            if (instrumentIcons[index] != 0) {
                chip.addView(createIconView(instrumentIcons[index]),
                        new LayoutParams(ChatUtils.dpToPx(context, 13), ChatUtils.dpToPx(context, 13)));
            }
            TextView label = createStyledText(instrumentLabels[index], 10, selected ? 0xFFFFFFFF : 0xFF18221F, true);
            // The label is padded only when an icon precedes it.
            setPaddingDp(label, instrumentIcons[index] == 0 ? 0 : 2, 0, 0, 0);
            chip.addView(label);
            chip.setContentDescription(instrumentLabels[index]);
            chip.setFocusable(true);
            chip.setOnClickListener(new ActionClickListener9(this, value, 1));
            LayoutParams chipParams = new LayoutParams(ChatUtils.dpToPx(context, chipWidths[index]),
                    ChatUtils.dpToPx(context, 27));
            chipParams.rightMargin = ChatUtils.dpToPx(context, 4);
            instruments.addView(chip, chipParams);
        }
        TextView moreInstruments = createActionButton("更多品种 ▾", "other".equals(symbolFilter), false, new ChatActionRunnable3(this, 20));
        moreInstruments.setTextSize(narrowRail ? 9 : 10);
        instruments.addView(moreInstruments, new LayoutParams(ChatUtils.dpToPx(context, narrowRail ? 50 : 70), ChatUtils.dpToPx(context, 27)));
        instrumentRail.addView(instruments);
        addWithTopMargin(instrumentRail, 8);

        LinearLayout stateRow = ChatUtils.createCenteredRow(context);
        // The tab index doubles as stateFilter. Index 0 shows every entry; other indexes keep only
        // entries whose "state" equals them. The in-progress count is recomputed each time the
        // content is built.
        String[] stateTabs = {"最新策略",
                "进行中(" + SAMPLE_STRATEGIES.stream().filter(new ItemFilter(3, this)).count() + ")", "已结束"};
        for (int index = 0; index < stateTabs.length; index++) {
            LinearLayout tab = ChatUtils.createVerticalLayout(context);
            TextView tabText = createStyledText(stateTabs[index], 12, stateFilter == index ? 0xFF006D43 : 0xFF758078, true);
            tabText.setGravity(Gravity.CENTER);
            tab.addView(tabText, new LayoutParams(-1, ChatUtils.dpToPx(context, 32)));
            View indicator = new View(context);
            indicator.setBackground(ChatUtils.createRoundedBackground(context, stateFilter == index ? 0xFF006D43 : Color.TRANSPARENT, 2));
            LayoutParams indicatorParams = new LayoutParams(ChatUtils.dpToPx(context, 35), ChatUtils.dpToPx(context, 2));
            indicatorParams.gravity = Gravity.CENTER;
            tab.addView(indicator, indicatorParams);
            tab.setContentDescription(stateTabs[index]);
            tab.setOnClickListener(new ChoiceClickListener2(this, index, 3));
            addWeighted(stateRow, tab);
        }
        addWithTopMargin(stateRow, 5);

        int renderedCards = 0;
        for (JSONObject entry : (List<JSONObject>) SAMPLE_STRATEGIES) {
            // symbolFilter must not be null here. The symbol is read from the nested "post" object
            // when present, otherwise from the entry. It is upper-cased before classification.
            if (!symbolFilter.isEmpty() && !symbolFilter.equals(classifyInstrument(
                    (entry.optJSONObject("post") == null ? entry : entry.optJSONObject("post"))
                    .optString("symbol").toUpperCase(Locale.ROOT)))) continue;
            if (stateFilter != 0 && entry.optInt("state", 0) != stateFilter) continue;
            JSONObject post = entry.optJSONObject("post");
            // Plan fields (direction, targets, stop) come from "post" when present, otherwise from
            // the entry itself.
            JSONObject plan = post == null ? entry : post;
            int displayState = entry.optInt("state", 0);
            String symbolCode = (entry.optJSONObject("post") == null ? entry : entry.optJSONObject("post"))
                    .optString("symbol").toUpperCase(Locale.ROOT);
            String instrument = classifyInstrument(symbolCode);
            MarketSnapshot instrumentInfo = findInstrument(instrument);
            String analyst = entry.optString("analyst", "—");
            String direction = plan.optString("direction");
            // Any direction other than "long" is drawn as short. The badge is omitted entirely
            // when the direction is empty.
            boolean longDirection = "long".equals(direction);
            LinearLayout card = createCard();
            LinearLayout cardBody = ChatUtils.createCenteredRow(context);
            LinearLayout author = ChatUtils.createCenteredRow(context);
            setPaddingDp(author, 0, 0, 4, 0);
            // Anything that is neither btc nor gold, including oil and unrecognised symbols, falls
            // back to the hsi avatar. The role text follows the same split.
            int avatar = "btc".equals(instrument) ? R.drawable.strategy_author_btc
                    : "gold".equals(instrument) ? R.drawable.strategy_author_gold : R.drawable.strategy_author_hsi;
            int avatarSize = getResources().getConfiguration().screenWidthDp <= 340 ? 23 : 29;
            author.addView(createIconView(avatar), new LayoutParams(ChatUtils.dpToPx(context, avatarSize), ChatUtils.dpToPx(context, avatarSize)));
            LinearLayout authorText = ChatUtils.createVerticalLayout(context);
            setPaddingDp(authorText, 4, 0, 0, 0);
            TextView role = createStyledText("btc".equals(instrument) ? "金牌分析师" : "gold".equals(instrument) ? "资深分析师" : "实战交易员",
                    7, 0xFF5E421B, true);
            setPaddingDp(role, 2, 1, 2, 1);
            role.setBackground(ChatUtils.createRoundedBackground(context, 0xFFF5DFAE, 5));
            authorText.addView(role, new LayoutParams(-2, -2));
            TextView authorName = createStyledText(analyst, 10, 0xFF18221F, true);
            setPaddingDp(authorName, 0, 2, 0, 1);
            authorName.setMaxLines(1);
            authorName.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            authorText.addView(authorName, new LayoutParams(-1, ChatUtils.dpToPx(context, 15)));
            TextView time = createStyledText(entry.optString("timeLabel"), 8, 0xFF758078, false);
            author.addView(authorText, EmojiUtil.addAndGetWeightParams(1f, 0, -2, authorText, time));
            cardBody.addView(author, new LayoutParams(0, -2, 1.20f));
            View divider = new View(context);
            divider.setBackgroundColor(0xFFE3E9E5);
            cardBody.addView(divider, new LayoutParams(ChatUtils.dpToPx(context, 1), ChatUtils.dpToPx(context, 49)));
            LinearLayout instrumentBlock = ChatUtils.createVerticalLayout(context);
            setPaddingDp(instrumentBlock, 6, 0, 0, 0);
            EmojiUtil.addViewWithWeight(0, -2, 3.15f, cardBody, instrumentBlock);
            LinearLayout instrumentLine = ChatUtils.createCenteredRow(context);
            if (instrumentInfo != null) {
                instrumentLine.addView(createAssetIcon(instrumentInfo),
                        new LayoutParams(ChatUtils.dpToPx(context, 19), ChatUtils.dpToPx(context, 19)));
            }
            // Unrecognised instruments show the raw upper-cased symbol.
            String instrumentLabel = switch (instrument) {
                case "btc" -> "BTC/USDT";
                case "gold" -> "黄金 " + symbolCode;
                case "hsi" -> "恒指 " + symbolCode;
                default -> symbolCode;
            };
            TextView instrumentText = createStyledText(instrumentLabel, 11, 0xFF18221F, true);
            setPaddingDp(instrumentText, 3, 0, 5, 0);
            instrumentLine.addView(instrumentText);
            if (!direction.isEmpty()) {
                TextView directionBadge = createChip(longDirection ? 0xFF006D43 : 0xFFEF3438, 0xFFFFFFFF,
                        longDirection ? "做多 ↑" : "做空 ↓");
                directionBadge.setTextSize(9);
                instrumentLine.addView(directionBadge);
            }
            // The weighted empty view pushes the state badge to the end of the line.
            instrumentLine.addView(new View(context), new LayoutParams(0, 1, 1));
            TextView stateBadge = createChip(0xFFE6F4EB, 0xFF006D43,
                    displayState == 1 ? "进行中" : displayState == 2 ? "已结束" : "已发布");
            stateBadge.setTextSize(9);
            instrumentLine.addView(stateBadge);
            instrumentBlock.addView(instrumentLine);

            // With a "post" object the entry shows a low–high range; otherwise it shows a single
            // "price".
            String entryText = post == null ? formatPrice2(entry.optDouble("price"))
                    : formatPrice2(post.optDouble("low")) + " – " + formatPrice2(post.optDouble("high"));
            JSONArray targets = plan.optJSONArray("targets");
            // Only the first target is shown. A missing array shows a dash.
            String targetText = targets == null ? "—" : formatPrice2(targets.optDouble(0));
            String stopText = formatPrice2(plan.optDouble("stop"));
            LinearLayout priceLine = ChatUtils.createCenteredRow(context);
            LinearLayout entryBlock = ChatUtils.createVerticalLayout(context);
            setPaddingDp(entryBlock, 0, 5, 3, 5);
            entryBlock.addView(createStyledText("入场区间", 10, 0xFF62736E, false));
            TextView entryValue = createStyledText(entryText, 12, 0xFF18221F, true);
            entryValue.setMaxLines(1);
            entryValue.setAutoSizeTextTypeUniformWithConfiguration(7, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            entryBlock.addView(entryValue, new LayoutParams(-1, ChatUtils.dpToPx(context, 17)));
            addWeightedPair(priceLine, entryBlock, 1.45f);
            addWeighted(priceLine, createInfoRow(0xFF18221F, "止盈目标", targetText));
            addWeighted(priceLine, createInfoRow(0xFF18221F, "止损防守", stopText));
            instrumentBlock.addView(priceLine);

            String returnRate = entry.optString("return");
            if (!returnRate.isEmpty()) {
                // A return string starting with "-" is shown in red; anything else is green.
                TextView outcome = createStyledText(returnRate, 12, returnRate.startsWith("-") ? 0xFFEF3438 : 0xFF006D43, true);
                outcome.setGravity(Gravity.END);
                instrumentBlock.addView(outcome);
            }
            card.addView(cardBody);
            card.setContentDescription("查看策略 " + symbolCode);
            // The click listener receives the already formatted texts, so it shows the same values
            // as the card.
            card.setOnClickListener(new StrategyExampleClickListener(this, symbolCode, analyst, entryText, targetText, stopText, plan));
            addWithTopMargin(card, 8);
            renderedCards++;
        }
        // When the filters leave nothing, a placeholder card keeps the list from being blank.
        if (renderedCards == 0) {
            LinearLayout empty = createCard();
            TextView emptyText = createStyledText("暂无符合条件的示例策略", 12, 0xFF758078, false);
            emptyText.setGravity(Gravity.CENTER);
            setPaddingDp(emptyText, 0, 13, 0, 13);
            empty.addView(emptyText);
            addWithTopMargin(empty, 8);
        }
    }

}
