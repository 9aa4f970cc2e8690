package app.chat;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.widget.AppSession;
import cn.cyvenor.qingchat.NativeChatActivity;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import overview.OverviewClickListener;
import picker.MonthPickerRunnable;
import app.chat.EmojiUtil;

/**
 * LinearLayout holding the account state that buildAssetsPanel reads. Each build appends a new set
 * of cards to actionBar; availableBalance starts at -1, which stands for "not known yet".
 */
public final class TradePanel extends LinearLayout {
    public final NativeChatActivity activity;
    public final boolean batchConfirm;
    public final ChatResultHandler resultHandler;
    public final GameRecordsView orderStore;
    public final AssetBonusBanner bonusRequester;
    public LinearLayout actionBar;
    public LinearLayout chartContainer;
    public LinearLayout extraLayout;
    public List items;
    public JSONObject accountJson;
    public JSONObject accountSummary;
    public ChatActionRunnable account;
    public LayoutSpec dataSource;
    public LocalDate date;
    public LocalDate endDate;
    public int rangeIndex;
    public boolean expanded;
    public boolean active;
    public boolean dirty;
    public boolean loaded;
    public boolean amountsHidden;
    public long availableBalance = -1L;
    public long floatingProfit;
    public long entrustMargin;
    public long lastBonusMillis;
    public int chartWidth;
    public AppSession calendarView;
    public String lastError;

    /**
     * Builds the whole assets section from the current fields. It adds, in order: the hero card,
     * the three-stat row, the actions, the optional bonus banner, the distribution card, and
     * either the calendar card or the curve card. The calendar card ends in an early return.
     */
    public final void buildAssetsPanel() {
        // A negative balance keeps the total at -1 instead of adding partial figures. Example:
        // balance 1000, lastBonusMillis 200, entrustMargin 300 and floatingProfit -50 give 1450.
        long totalAssets = availableBalance < 0L ? -1L
            : availableBalance + lastBonusMillis + entrustMargin + floatingProfit;

        FrameLayout hero = new FrameLayout(activity);
        hero.setTag("trade-assets-hero");
        hero.setBackground(ChatUtils.createRoundedBackground(activity, 0xffe8f4ed, 18));
        // Clips the image and the scrim to the rounded background, so their corners do not stick
        // out past the card.
        hero.setClipToOutline(true);
        ImageView heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.FIT_XY);
        heroImage.setImageResource(cn.cyvenor.qingchat.R.drawable.trade_assets_background);
        hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        View heroScrim = new View(activity);
        // The gradient goes from opaque on the left to fully transparent (alpha 00) on the right.
        // This keeps the text column readable while the image still shows on the right.
        heroScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xfffbf7ef, 0xcfeff5ef, 0x00eff5ef}));
        hero.addView(heroScrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout heroContent = ChatUtils.createCenteredRow(activity);
        setPaddingDp(heroContent, 12, 4, 2, 6);
        LinearLayout accountColumn = ChatUtils.createVerticalLayout(activity);
        LinearLayout titleRow = ChatUtils.createCenteredRow(activity);
        TextView title = createStyledText("\u8d26\u6237\u8d44\u4ea7\u603b\u89c8\uff08CNY\uff09",
            12, 0xff18221f, true);
        titleRow.addView(title);
        FrameLayout visibilityButton = new FrameLayout(activity);
        visibilityButton.addView(createIcon(0xff006d43,
                amountsHidden ? "tradeEyeClosed" : "tradeEye"),
            new FrameLayout.LayoutParams(ChatUtils.dpToPx(activity, 16), ChatUtils.dpToPx(activity, 16), Gravity.CENTER));
        visibilityButton.setContentDescription(amountsHidden ? "\u663e\u793a\u8d44\u4ea7\u91d1\u989d" : "\u9690\u85cf\u8d44\u4ea7\u91d1\u989d");
        visibilityButton.setFocusable(true);
        visibilityButton.setOnClickListener(new TradeOptionClickListener(this, 1));
        titleRow.addView(visibilityButton, new LayoutParams(ChatUtils.dpToPx(activity, 33), ChatUtils.dpToPx(activity, 30)));
        accountColumn.addView(titleRow);

        TextView total = createStyledText(formatAmount(totalAssets), 34, 0xff071a10, true);
        total.setTypeface(Typeface.create("serif", Typeface.BOLD));
        total.setMaxLines(1);
        // Auto-size only has room to work because maxLines is 1 and the view gets a fixed 45dp
        // height below. Long totals shrink in 1sp steps, from 34sp down to no less than 16sp.
        total.setAutoSizeTextTypeUniformWithConfiguration(16, 34, 1, TypedValue.COMPLEX_UNIT_SP);
        accountColumn.addView(total, new LayoutParams(-1, ChatUtils.dpToPx(activity, 45)));
        LinearLayout balanceRow = ChatUtils.createCenteredRow(activity);
        TextView available = createStyledText("\u53ef\u7528\u4f59\u989d " + formatAmount(availableBalance),
            10, 0xff18221f, true);
        TextView margin = createStyledText("\u6301\u4ed3\u4fdd\u8bc1\u91d1 "
                + formatAmount(availableBalance < 0L ? -1L : lastBonusMillis),
            10, 0xff18221f, true);
        setPaddingDp(available, 0, 0, 4, 0);
        setPaddingDp(margin, 3, 0, 0, 0);
        balanceRow.addView(available, new LayoutParams(0, -2, 1.0F));
        EmojiUtil.addWithWeight(1.25F, 0, -2, balanceRow, margin);
        accountColumn.addView(balanceRow);
        heroContent.addView(accountColumn, new LayoutParams(0, -2, 1.0F));
        // Empty 58dp spacer that keeps the text column clear of the right edge of the hero.
        heroContent.addView(new View(activity), new LayoutParams(ChatUtils.dpToPx(activity, 58), 1));
        hero.addView(heroContent, new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 126)));
        actionBar.addView(hero, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 126)));
        // Dates use a fixed zone rather than the device default, so "today" and every range below
        // fall on the same days on any device.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        LinearLayout statsRow = ChatUtils.createCenteredRow(activity);
        setPaddingDp(statsRow, 6, 10, 6, 10);
        statsRow.setBackground(createBorderedBackground(0xffffffff, 16, 0xffeceee9));
        statsRow.setElevation(ChatUtils.dpToPx(activity, 1.5f));

        String[] labels = {"\u4eca\u65e5\u76c8\u4e8f", "\u7d2f\u8ba1\u6536\u76ca", "\u8d26\u6237\u6536\u76ca\u7387"};
        String[] icons = {"marketBars", "layers", "marketRising"};
        // The one-element arrays are holders that the accumulator writes into. This call has no
        // lower bound (null start) and ends at today; the next call is bounded to today on both
        // ends.
        long[] cumulativeNet = {0L};
        forEachDailyNet(new DateRangeAccumulator(null, today, cumulativeNet, 1));
        long cumulativeTotal = cumulativeNet[0];
        long[] todayNet = {0L};
        forEachDailyNet(new DateRangeAccumulator(today, today, todayNet, 1));
        // The third stat reuses the cumulative figure but shows it with formatFundsBalance, not
        // formatSignedChange.
        long[] values = {todayNet[0], cumulativeTotal, cumulativeTotal};
        Configuration configuration = getResources().getConfiguration();
        // A screenWidthDp of 0 means undefined, so it never counts as compact. Example: 360dp at
        // font scale 1.3 is about 277, which is under 285. In that case the icon stacks above the
        // label and the label's left padding drops to 0.
        boolean compact = configuration.screenWidthDp > 0
            && configuration.screenWidthDp / configuration.fontScale < 285f;
        for (int index = 0; index < labels.length; index++) {
            // Dividers go only between stats, never before the first one.
            if (index > 0) addDivider(statsRow);
            LinearLayout stat = ChatUtils.createVerticalLayout(activity);
            stat.setGravity(Gravity.CENTER);
            setPaddingDp(stat, 2, 0, 2, 0);
            LinearLayout label = ChatUtils.createCenteredRow(activity);
            label.setGravity(Gravity.CENTER);
            if (compact) label.setOrientation(VERTICAL);
            LayoutParams iconParams = new LayoutParams(
                ChatUtils.dpToPx(activity, 19), ChatUtils.dpToPx(activity, 19));
            label.addView(createIcon(0xff006d43, icons[index]), iconParams);
            TextView labelText = createStyledText(labels[index], 12, 0xff18221f, true);
            labelText.setMaxLines(1);
            setPaddingDp(labelText, compact ? 0 : 4, 0, 0, 0);
            label.addView(labelText);
            stat.addView(label);

            long value = values[index];
            TextView amount = createStyledText(index < 2
                ? formatSignedChange(value) : formatFundsBalance(value),
                13, value < 0L ? 0xffef3438 : 0xff006d43, true);
            amount.setGravity(Gravity.CENTER);
            amount.setMaxLines(1);
            amount.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            stat.addView(amount, new LayoutParams(-1, ChatUtils.dpToPx(activity, 23)));
            TextView caption = createStyledText(index < 2 ? formatFundsBalance(value) : "",
                9, 0xff758078, false);
            caption.setGravity(Gravity.CENTER);
            stat.addView(caption);
            addWeighted(statsRow, stat);
        }
        addWithTopMargin(statsRow, 8);
        buildActions(false);

        AssetBonusBanner bonusBanner = bonusRequester;
        if (bonusBanner != null) {
            // The banner is one instance kept across rebuilds. It has to leave its old parent
            // first, because adding a view that still has a parent throws IllegalStateException.
            ViewParent bannerParent = bonusBanner.getParent();
            if (bannerParent instanceof ViewGroup) {
                ((ViewGroup) bannerParent).removeView(bonusBanner);
            }
            bonusBanner.bindBalance(accountJson, amountsHidden);
            addWithTopMargin(bonusBanner, 9);
        }

        LinearLayout distributionCard = createCard();
        GradientDrawable distributionBg = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{0xff245e4e, 0xff103e34, 0xff24694f});
        distributionBg.setCornerRadius(ChatUtils.dpToPx(activity, 16));
        distributionCard.setBackground(distributionBg);
        setPaddingDp(distributionCard, 12, 8, 12, 7);
        LinearLayout distributionTitle = ChatUtils.createCenteredRow(activity);
        distributionTitle.addView(createStyledText("\u8d44\u4ea7\u5206\u5e03", 16, 0xffffffff, true),
            new LayoutParams(0, -2, 1.0F));
        TextView accountOverview = createTabButton("\u8d26\u6237\u6982\u89c8  \u203a",
            new OverviewClickListener(this, totalAssets, 2), false);
        accountOverview.setTextSize(10);
        accountOverview.setTextColor(0xffffffff);
        accountOverview.setBackground(createBorderedBackground(0x222effb0, 16, 0xffc5e8da));
        distributionTitle.addView(accountOverview, new LayoutParams(
            ChatUtils.dpToPx(activity, 83), ChatUtils.dpToPx(activity, 26)));
        distributionCard.addView(distributionTitle);
        long[] assetValues = {availableBalance, lastBonusMillis, entrustMargin, floatingProfit};
        ChartView distribution = new ChartView(activity, 1);
        // Copies the values, so later changes to assetValues do not reach the chart.
        distribution.pieValues = assetValues.clone();
        distribution.setContentDescription("\u8d26\u6237\u8d44\u4ea7\u5206\u5e03");
        distribution.invalidate();
        distribution.masked = amountsHidden;
        distribution.invalidate();
        distributionCard.addView(distribution, new LayoutParams(-1, -2));
        addWithTopMargin(distributionCard, 12);

        LinearLayout tabCard = createCard();
        LinearLayout tabHeader = ChatUtils.createCenteredRow(activity);
        LinearLayout tabs = ChatUtils.createCenteredRow(activity);
        tabs.setBackground(ChatUtils.createRoundedBackground(activity, 0xfff1f5f2, 20));
        setPaddingDp(tabs, 3, 3, 3, 3);
        String[] tabLabels = {"\u6536\u76ca\u66f2\u7ebf", "\u6536\u76ca\u65e5\u5386"};
        for (String label : tabLabels) {
            boolean calendar = label.equals("\u6536\u76ca\u65e5\u5386");
            // The calendar tab is selected exactly when loaded is true, and the curve tab
            // otherwise. The branch below follows the same flag.
            TextView tab = createActionButton(label, calendar == this.loaded, false,
                new StopLimitAction(this, calendar, 3));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 35), 1));
        }
        tabCard.addView(tabs);
        if (this.loaded) {
            if (this.calendarView == null) {
                // Created once and kept, so its mode and selected month survive rebuilds of the
                // panel.
                this.calendarView = new AppSession(this.activity, new CalendarChangeRunnable(this, 22));
            }
            Map profitMap = new HashMap();
            if (this.accountSummary != null) {
                // Keys are LocalDate, values are Long. The map stays empty when there is no
                // summary.
                forEachDailyNet(new DailyNetCollector(profitMap));
            }
            AppSession calendar = this.calendarView;
            boolean hasDays = this.accountSummary != null && this.accountSummary.optJSONArray("days") != null;
            boolean hidden = this.amountsHidden;
            SavedAccountStore store = (SavedAccountStore) calendar.store;
            YearMonth currentMonth = YearMonth.from(today);
            // The 30-day window is today-29 through today, inclusive. When today is early in a
            // month, that window starts in the previous month.
            YearMonth earliestMonth = YearMonth.from(today.minusDays(29L));
            YearMonth selectedMonth = (YearMonth) calendar.series;
            // A missing or future selection falls back to the current month. In mode 0 the shown
            // month also cannot go earlier than the window's first month.
            YearMonth shownMonth = selectedMonth == null || selectedMonth.isAfter(currentMonth) ? currentMonth
                    : (YearMonth) calendar.series;
            if (calendar.mode == 0 && shownMonth.isBefore(earliestMonth)) {
                shownMonth = earliestMonth;
            }
            // Mode 0 covers the 30-day window. Other modes cover the whole shown month, capped at
            // today when that month is the current one.
            LocalDate rangeStart = calendar.mode == 0 ? today.minusDays(29L) : shownMonth.atDay(1);
            LocalDate rangeEnd = calendar.mode == 0 || shownMonth.equals(currentMonth) ? today
                    : shownMonth.atEndOfMonth();
            long periodNet = 0L;
            int profitDays = 0;
            int lossDays = 0;
            // When there are no days or amounts are hidden, the totals stay at 0 and the
            // placeholders below are shown instead.
            if (hasDays && !hidden) {
                for (Map.Entry entry : (Set<Map.Entry>) profitMap.entrySet()) {
                    LocalDate day = (LocalDate) entry.getKey();
                    if (!day.isBefore(rangeStart) && !day.isAfter(rangeEnd)) {
                        long dayNet = (Long) entry.getValue();
                        periodNet += dayNet;
                        // Days with a net of exactly zero count as neither profit nor loss, so
                        // they stay out of the win rate.
                        if (dayNet > 0L)
                            profitDays++;
                        else if (dayNet < 0L)
                            lossDays++;
                    }
                }
            }
            store.addSpacer(tabCard, 10);
            LinearLayout rangeRow = store.createRow();
            store.addAvatar(rangeRow, "calendar", -16295366, 21, 5);
            // Modes 0–2 match the three range tabs; any other mode gets the fourth title.
            String rangeTitle = calendar.mode == 0 ? "\u8fd130\u5929"
                    : (calendar.mode == 1 ? "\u672c\u6708"
                            : (calendar.mode == 2 ? "\u4e0a\u6708" : "\u6240\u9009\u6708\u4efd"));
            EmojiUtil.addWithWeight(1.0F, 0, -2, rangeRow, store.createTextView(rangeTitle, 12, -10655133, true));
            String[] rangeTabs = { "30\u5929", "\u672c\u6708", "\u4e0a\u6708" };
            for (int j = 0; j < 3; ++j) {
                TextView rangeTab = calendar.createTab(rangeTabs[j], 12, calendar.mode == j,
                        new androidx.activity.k_2(calendar, j, currentMonth, 3));
                LinearLayout.LayoutParams rangeTabParams = new LinearLayout.LayoutParams(store.dp(46), store.dp(34));
                rangeTabParams.leftMargin = store.dp(3);
                rangeRow.addView(rangeTab, rangeTabParams);
            }
            tabCard.addView(rangeRow);
            store.addSpacer(tabCard, 8);
            LinearLayout summaryBar = store.createRow();
            store.setPaddingDp(summaryBar, 4, 5, 4, 5);
            summaryBar.setBackground(store.roundedBackground(-1378834, -1181712, 13));
            // Hidden amounts get bullets; missing data gets a dash.
            String placeholder = hidden ? "\u2022\u2022\u2022\u2022" : "\u2014";
            boolean showValues = hasDays && !hidden;
            int countedDays = profitDays + lossDays;
            calendar.addStat(summaryBar, calendar.mode == 0 ? "30\u5929\u603b\u6536\u76ca" : "\u6708\u51c0\u6536\u76ca",
                    showValues ? AppSession.formatMoney(periodNet) : placeholder,
                    showValues && periodNet < 0L ? -4969163 : -16295366, 1.32f);
            calendar.addStat(summaryBar, "\u76c8\u5229\u5929\u6570", showValues ? profitDays + "\u5929" : placeholder, -16295366, 1.0f);
            calendar.addStat(summaryBar, "\u4e8f\u635f\u5929\u6570", showValues ? lossDays + "\u5929" : placeholder, -16295366, 1.0f);
            // The countedDays > 0 guard keeps 0/0 out of the output. Locale.ROOT always gives a
            // '.' separator. Example: 7 profit days and 3 loss days give "70.0%".
            calendar.addStat(summaryBar, "\u80dc\u7387",
                    showValues && countedDays > 0
                            ? String.format(Locale.ROOT, "%.1f%%", Double.valueOf(profitDays * 100.0 / countedDays))
                            : placeholder,
                    -16295366, 1.0f);
            tabCard.addView(summaryBar);
            store.addSpacer(tabCard, 10);
            LinearLayout monthRow = store.createRow();
            monthRow.setGravity(17);
            // In mode 0 you can only go back while the shown month is after the window's first
            // month; other modes can always go back. Forward stops at the current month.
            boolean canGoBack = calendar.mode != 0 || shownMonth.isAfter(earliestMonth);
            calendar.addNavButton(monthRow, new MonthShiftTask(calendar, shownMonth, currentMonth, 0), "\u2039", "\u4e0a\u4e00\u4e2a\u6708", canGoBack);
            View monthPicker = calendar.createTab(shownMonth.getYear() + "\u5e74" + shownMonth.getMonthValue() + "\u6708  \u25be", 16, false,
                    new MonthPickerRunnable(calendar, shownMonth, today, 4));
            monthPicker.setBackgroundColor(0);
            monthRow.addView(monthPicker, new LinearLayout.LayoutParams(store.dp(150), store.dp(42)));
            boolean canGoForward = shownMonth.isBefore(currentMonth);
            calendar.addNavButton(monthRow, new MonthShiftTask(calendar, shownMonth, currentMonth, 1), "\u203a", "\u4e0b\u4e00\u4e2a\u6708", canGoForward);
            tabCard.addView(monthRow);
            LinearLayout weekdayRow = store.createRow();
            String[] weekdays = { "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09", "\u5468\u56db", "\u5468\u4e94", "\u5468\u516d", "\u5468\u65e5" };
            for (int w = 0; w < 7; ++w) {
                TextView weekday = store.createTextView(weekdays[w], 10, -10655133, true);
                weekday.setGravity(17);
                weekdayRow.addView(weekday, new LinearLayout.LayoutParams(0, store.dp(26), 1.0F));
            }
            tabCard.addView(weekdayRow);
            // Monday-first grid, padded to whole weeks
            int leadingDays = shownMonth.atDay(1).getDayOfWeek().getValue() - 1;
            int cellCount = (shownMonth.lengthOfMonth() + leadingDays + 6) / 7 * 7;
            for (int weekStart = 0; weekStart < cellCount; weekStart += 7) {
                LinearLayout weekRow = store.createRow();
                tabCard.addView(weekRow);
                for (int index = 0; index < 7; ++index) {
                    // Cells outside 1..lengthOfMonth stay plain empty Views, so the weekday
                    // columns stay aligned.
                    int dayOfMonth = weekStart + index - leadingDays + 1;
                    View cell = new View((Activity) calendar.activity);
                    if (dayOfMonth > 0 && dayOfMonth <= shownMonth.lengthOfMonth()) {
                        LocalDate cellDate = shownMonth.atDay(dayOfMonth);
                        boolean inRange = !cellDate.isBefore(rangeStart) && !cellDate.isAfter(rangeEnd);
                        // Days outside the range, or any day while values are not shown, get no
                        // amount even if the map has one.
                        Long dayNet = inRange && showValues ? (Long) profitMap.get(cellDate) : null;
                        LinearLayout dayCell = store.createColumn();
                        dayCell.setGravity(17);
                        int amountColor = dayNet != null && dayNet.longValue() != 0L
                                ? (dayNet.longValue() > 0L ? -16295366 : -4969163) : -10655133;
                        int fillColor;
                        if (dayNet != null && dayNet.longValue() != 0L) {
                            fillColor = dayNet > 0L ? -1444116 : -201491;
                        } else {
                            fillColor = -723212;
                        }
                        // Out-of-range days pass 0 for both colours, so they draw no fill.
                        int cellColor = inRange ? fillColor : 0;
                        if (!inRange) {
                            fillColor = 0;
                        }
                        dayCell.setBackground(store.roundedBackground(cellColor, fillColor, 7));
                        dayCell.addView(store.createTextView(Integer.toString(cellDate.getDayOfMonth()), 12,
                                inRange ? -15522787 : -7891828, true));
                        String amountText;
                        // A cell shows the value if there is one, a placeholder if it is in range
                        // with no value, and nothing if it is out of range.
                        if (dayNet != null) {
                            amountText = AppSession.formatMoney(dayNet);
                        } else if (inRange) {
                            amountText = hidden ? "\u2022\u2022" : "\u2014";
                        } else {
                            amountText = "";
                        }
                        if (!amountText.isEmpty()) {
                            TextView amountView = store.createTextView(amountText, 11, amountColor, true);
                            amountView.setGravity(17);
                            amountView.setMaxLines(1);
                            // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
                            amountView.setAutoSizeTextTypeUniformWithConfiguration(6, 11, 1, 2);
                            dayCell.addView(amountView, new LinearLayout.LayoutParams(-1, store.dp(16)));
                        }
                        // Only days with a value are announced and clickable. LocalDate prints as
                        // ISO yyyy-MM-dd.
                        if (dayNet != null) {
                            String dayLabel = cellDate + " \u51c0\u76c8\u4e8f";
                            dayCell.setContentDescription(dayLabel + " " + amountText);
                            dayCell.setOnClickListener(new CalendarDayClickListener(calendar, dayLabel, amountText, 2));
                        }
                        cell = dayCell;
                    }
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, store.dp(42), 1.0F);
                    cellParams.setMargins(store.dp(1), store.dp(1), store.dp(1), store.dp(2));
                    weekRow.addView(cell, cellParams);
                }
            }
            store.addSpacer(tabCard, 6);
            // The missing-data note replaces the win-rate formula only when amounts are visible
            // and there are no days.
            boolean missingDays = !hasDays && !hidden;
            TextView footnote = store.createTextView(missingDays ? "\u5b8c\u6574\u7ed3\u7b97\u6570\u636e\u6682\u4e0d\u53ef\u7528"
                    : "\u80dc\u7387 = \u76c8\u5229\u5929\u6570 \u00f7\uff08\u76c8\u5229\u5929\u6570 + \u4e8f\u635f\u5929\u6570\uff09", 10,
                    -10655133, false);
            tabCard.addView(footnote);
            addWithTopMargin(tabCard, 12);
            // Returns early, so the curve section below is built only for the curve tab.
            return;
        }
        LinearLayout titleGroup = ChatUtils.createCenteredRow(activity);
        titleGroup.addView(createIcon(0xff006d43, "marketBars"), new LayoutParams(
            ChatUtils.dpToPx(activity, 15), ChatUtils.dpToPx(activity, 15)));
        TextView sectionTitle = createStyledText("\u6536\u76ca\u8868\u73b0", 12, 0xff18221f, true);
        setPaddingDp(sectionTitle, 5, 0, 0, 0);
        tabHeader.addView(titleGroup, EmojiUtil.addWithWeightParams(1.0F, 0, -2, titleGroup, sectionTitle));
        String[] rangeLabels = { "7\u5929", "30\u5929", "90\u5929", "\u81ea\u5b9a\u4e49" };
        int[] rangeDays = { 7, 30, 90 };
        // There are four buttons but only three day counts. The custom range (index 3) reads its
        // bounds from date and endDate.
        for (int i = 0; i < 4; i++) {
            TextView rangeButton = createActionButton(rangeLabels[i], i == this.rangeIndex, false,
                new androidx.activity.k_2(this, i, today, 7));
            rangeButton.setTextSize(10.0F);
            LayoutParams rangeParams = new LayoutParams(ChatUtils.dpToPx(activity, i == 3 ? 43 : 37), ChatUtils.dpToPx(activity, 27));
            rangeParams.leftMargin = ChatUtils.dpToPx(activity, 2);
            tabHeader.addView(rangeButton, rangeParams);
        }
        setPaddingDp(tabHeader, 0, 6, 0, 0);
        tabCard.addView(tabHeader);
        int selectedRange = this.rangeIndex;
        LocalDate rangeEnd = today;
        // A custom range with no end date ends today. With no start date, Math.min sends it to the
        // 90-day length.
        if (selectedRange == 3 && this.endDate != null)
            rangeEnd = this.endDate;
        LocalDate rangeStart;
        if (selectedRange != 3 || (rangeStart = this.date) == null) {
            rangeStart = rangeEnd.minusDays(rangeDays[Math.min(selectedRange, 2)] - 1);
        }
        // DAYS.between excludes the end day, so pointCount includes it. Example: the 7-day range
        // starts at today-6, giving dayCount 6 and 7 points.
        int dayCount = (int) ChronoUnit.DAYS.between(rangeStart, rangeEnd);
        int pointCount = dayCount + 1;
        long[] runningNet = new long[pointCount];
        // Each index d of runningNet belongs to rangeStart plus d days, the same mapping the axis
        // labels use.
        forEachDailyNet(new DateRangeAccumulator(rangeStart, rangeEnd, runningNet, 0));
        // turn daily values into a running total for the curve
        for (int m = 1; m < pointCount; m++)
            runningNet[m] += runningNet[m - 1];
        // After the running sum, the last slot holds the period total. Example: daily {100, -30,
        // 50} becomes {100, 70, 120}, so the period total is 120.
        long periodNet = runningNet[dayCount];
        LinearLayout summaryRow = ChatUtils.createCenteredRow(activity);
        TextView profitText = createStyledText("\u533a\u95f4\u6536\u76ca  " + formatSignedChange(periodNet), 11, periodNet < 0L ? 0xffef3438 : 0xff006d43, true);
        TextView rateText = createStyledText("\u6536\u76ca\u7387  " + formatFundsBalance(periodNet), 11, periodNet < 0L ? 0xffef3438 : 0xff006d43, true);
        setPaddingDp(summaryRow, 0, 8, 0, 4);
        addWeighted(summaryRow, profitText);
        addWeighted(summaryRow, rateText);
        tabCard.addView(summaryRow);
        // A curve needs at least two points. When amounts are hidden, nothing is added under the
        // summary.
        if ((!this.amountsHidden) && (hasRoomForOrder()) && (pointCount > 1)) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd", Locale.ROOT);
            ChartView curve = new ChartView(activity, 2);
            String[] axisLabels;
            // Up to 7 points, every day gets a label. Longer ranges label only the start,
            // pointCount/2 days in, and the end; for 30 points that is days 0, 15 and 29.
            if (pointCount <= 7) {
                axisLabels = new String[pointCount];
                for (int d = 0; d < pointCount; d++)
                    axisLabels[d] = formatter.format(rangeStart.plusDays(d));
            } else {
                axisLabels = new String[] { formatter.format(rangeStart), formatter.format(rangeStart.plusDays(pointCount / 2)), formatter.format(rangeEnd) };
            }
            // Copies, so the chart does not share runningNet or axisLabels.
            curve.lineValues = runningNet.clone();
            curve.labels = axisLabels.clone();
            curve.setContentDescription("\u8d26\u6237\u5df2\u7ed3\u7b97\u76c8\u4e8f\u66f2\u7ebf");
            curve.invalidate();
            tabCard.addView(curve, new LayoutParams(-1, -2));
        } else if ((!this.amountsHidden) && (!hasRoomForOrder())) {
            TextView unavailable = createStyledText("\u5b8c\u6574\u7ed3\u7b97\u6570\u636e\u6682\u4e0d\u53ef\u7528", 13, 0xff758078, false);
            unavailable.setGravity(17);
            tabCard.addView(unavailable, new LayoutParams(-1, ChatUtils.dpToPx(this.activity, 140)));
        }
        addWithTopMargin(tabCard, 12);
    }

}
