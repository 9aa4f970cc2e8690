/*
 * Shows one market's quote card, candlestick chart, interval and indicator toggles, and a source
 * footer. onCreate looks up the market from the "symbol" intent extra and ends the activity if
 * there is none. It then restores the saved chart settings, builds every view, and pushes the
 * initial state into those views. onResume sets resumed and starts loadQuote and loadCandles. The
 * pending flags keep each kind of request to one at a time, and onPause clears resumed and drops
 * queued retries so no loads run while paused. The update methods read view fields, so they only
 * work after onCreate has built the layout.
 */
package cn.cyvenor.qingchat;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.chat.AccountSyncState;
import app.chat.ActionClickListener7;
import app.chat.ApiClient;
import app.chat.BrandIconView;
import app.chat.Candle;
import app.chat.CandleActivityAction;
import app.chat.KLineChartView;
import app.chat.CandleLoadCallback;
import app.chat.CandleRefreshCallback;
import app.chat.DeferredActionTask;
import app.chat.DispatchConsumer;
import app.chat.IconView2;
import app.chat.QuoteUtils;
import app.chat.RoomInfo;
import app.chat.UiTask;
import app.chat.ChatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class FinanceCandleActivity extends Activity {
    /**
     * Candle times in the footer always use the Shanghai zone, whatever the device zone is. For
     * example, epoch millisecond 0 formats as "01-01 08:00" because that zone is UTC+8.
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));

    /**
     * Chosen in expanded mode, the price card is hidden and the chart grows; this value is saved
     * and restored across recreation.
     */
    public boolean expanded;
    /**
     * Set only between onResume and onPause; both load methods return at once while it is false.
     */
    public boolean resumed;
    /**
     * Each flag is set before its request is sent, so a second call is ignored until it is cleared
     * again.
     */
    public boolean candleRequestPending;
    public boolean quoteRequestPending;
    /**
     * Stays null when no market matches the intent symbol; the activity then finishes, and
     * onResume and onPause guard against this case.
     */
    public RoomInfo market;
    /**
     * May be null when the extra is missing or does not parse, so readers check
     * QuoteUtils.isAvailable before using it.
     */
    public JSONObject quote;
    public AccountSyncState favoriteStore;
    public LinearLayout contentLayout;
    public LinearLayout chartContainer;
    public TextView priceView;
    public TextView changeView;
    public TextView detailView;
    public TextView footerView;
    public TextView expandButton;
    public FrameLayout favoriteButton;
    public KLineChartView chartView;
    public TextView noteView;
    public final ApiClient requestQueue = new ApiClient();
    /**
     * Main-thread handler that may hold the two retry runnables below; each load removes its own
     * retry before sending a request.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CandleActivityAction candleRetry = new CandleActivityAction(this, 0);
    public final CandleActivityAction quoteRetry = new CandleActivityAction(this, 3);
    /**
     * Holds one button per period, so the array index equals the value stored in period.
     */
    public final TextView[] intervalButtons = new TextView[8];
    public final TextView[] quoteValueViews = new TextView[4];
    /**
     * Paired by index with the value keys read in updateQuoteViews.
     */
    public final String[] quoteLabels = {"今开", "最高", "最低", "昨收"};
    /**
     * Parallel to indicatorNames, with the same seven positions.
     */
    public final TextView[] indicatorButtons = new TextView[7];
    public final HashMap candleCache = new HashMap();
    public final HashMap quoteCache = new HashMap();
    public final String[] indicatorNames = {"MA", "EMA", "BOLL", "MACD", "KDJ", "RSI", "VOL"};
    /**
     * Starts empty so updateFooter and the first setData call work before any data arrives; its
     * elements are read as Candle.
     */
    public List candles = Collections.emptyList();
    public String overlayIndicator = "EMA";
    public String lowerIndicator = "MACD";
    public boolean showVolume = true;
    /**
     * This is an index into intervalButtons and INTERVAL_LABELS, so it must stay within 0..7. It
     * also drives the flags passed to setData: period == 0 and period < 6.
     */
    public int period = 4;
    /**
     * An empty value means there is no status to report; getStatusText then shows the loading text
     * and the footer shows the Beijing-time suffix.
     */
    public String statusMessage = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null; equals(null) is false for every roomId, so market stays null
        // and the activity finishes.
        String symbol = getIntent().getStringExtra("symbol");
        // The loop does not stop at the first match, so if several markets share a roomId, the
        // last one wins.
        for (RoomInfo item : QuoteUtils.markets) {
            if (item.roomId.equals(symbol)) {
                market = item;
            }
        }
        // Returns before any view is built, which is why the lifecycle methods check market and
        // favoriteStore for null.
        if (market == null) {
            finish();
            return;
        }
        String savedQuote = getIntent().getStringExtra("quote");
        if (savedQuote != null) {
            // A malformed quote string leaves quote null, and the card then shows its placeholder
            // texts.
            try { quote = new JSONObject(savedQuote); } catch (JSONException ignored) {}
        }
        // Must be created before updateFavoriteButton runs further down, since that method reads
        // the favorite flag from it.
        favoriteStore = new AccountSyncState(this, new CandleActivityAction(this, 4));
        // The fallback values match the field initializers, so a missing key behaves like a fresh
        // start.
        if (savedInstanceState != null) {
            period = savedInstanceState.getInt("period", 4);
            overlayIndicator = savedInstanceState.getString("overlay", "EMA");
            lowerIndicator = savedInstanceState.getString("lower", "MACD");
            showVolume = savedInstanceState.getBoolean("volume", true);
            expanded = savedInstanceState.getBoolean("expanded");
        }
        // The scroller is the root view, and it is handed to setupSystemBars at the end of this
        // method.
        ScrollView pageScroller = new ScrollView(this);
        pageScroller.setFillViewport(true);
        contentLayout = ChatUtils.createVerticalLayout(this);
        contentLayout.setPadding(ChatUtils.dpToPx(this, 8), 0, ChatUtils.dpToPx(this, 8), ChatUtils.dpToPx(this, 12));
        pageScroller.addView(contentLayout);

        LinearLayout toolbarRow = ChatUtils.createCenteredRow(this);
        FrameLayout backButton = createIconButton("back", "返回", new CandleActivityAction(this, 6));
        toolbarRow.addView(backButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 38), ChatUtils.dpToPx(this, 48)));
        TextView titleView = createLabel(market.title + " " + market.host, 20, 0xFF142421, true);
        titleView.setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        toolbarRow.addView(titleView, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 50), 1f));
        favoriteButton = createIconButton("star", "自选", new CandleActivityAction(this, 7));
        toolbarRow.addView(favoriteButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 44), ChatUtils.dpToPx(this, 48)));
        updateFavoriteButton();
        contentLayout.addView(toolbarRow, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 52)));

        // Holds only the price card; updateExpandButton hides the whole container in expanded
        // mode.
        chartContainer = ChatUtils.createVerticalLayout(this);
        contentLayout.addView(chartContainer);
        FrameLayout priceCard = new FrameLayout(this);
        priceCard.setBackground(ChatUtils.createRoundedBackground(this, 0xFF064639, 12));
        priceCard.setClipToOutline(true);
        // Added first, so it is drawn behind the price row that fills the same frame.
        priceCard.addView(new BrandIconView(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout priceRow = ChatUtils.createCenteredRow(this);
        priceRow.setPadding(ChatUtils.dpToPx(this, 12), 0, ChatUtils.dpToPx(this, 8), 0);
        LinearLayout priceColumn = ChatUtils.createVerticalLayout(this);
        priceColumn.setGravity(Gravity.CENTER_VERTICAL);
        priceView = createLabel("—", 27, 0xFFFFFFFF, true);
        priceView.setAutoSizeTextTypeUniformWithConfiguration(18, 27, 1, TypedValue.COMPLEX_UNIT_SP);
        priceColumn.addView(priceView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 36)));
        changeView = createLabel("—", 12, 0xFFFFFFFF, false);
        changeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        changeView.setIncludeFontPadding(true);
        changeView.setPadding(ChatUtils.dpToPx(this, 5), 0, ChatUtils.dpToPx(this, 5), 0);
        priceColumn.addView(changeView, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 118), ChatUtils.dpToPx(this, 24)));
        detailView = createLabel("", 10, 0xFFE5EFE7, false);
        detailView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
        priceColumn.addView(detailView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 20)));
        // The weights of 1.06 and 1 give the price column slightly more width than the stats
        // column.
        priceRow.addView(priceColumn, new LinearLayout.LayoutParams(0, -1, 1.06f));
        LinearLayout marketStats = ChatUtils.createVerticalLayout(this);
        marketStats.setGravity(Gravity.CENTER_VERTICAL);
        marketStats.setPadding(ChatUtils.dpToPx(this, 9), 0, ChatUtils.dpToPx(this, 8), 0);
        marketStats.setBackgroundColor(0x6B032820);
        // Each of these four rows gets a label and a value in updateQuoteViews.
        for (int index = 0; index < quoteValueViews.length; index++) {
            quoteValueViews[index] = createLabel("", 11, 0xFFF1FFF7, false);
            marketStats.addView(quoteValueViews[index], new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 21)));
        }
        priceRow.addView(marketStats, new LinearLayout.LayoutParams(0, -1, 1f));
        priceCard.addView(priceRow, new FrameLayout.LayoutParams(-1, -1));
        chartContainer.addView(priceCard, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 103)));

        LinearLayout intervalRow = ChatUtils.createCenteredRow(this);
        // Each button's task carries its own index, which is also the period value for that
        // interval; INTERVAL_LABELS needs at least eight entries.
        for (int index = 0; index < intervalButtons.length; index++) {
            String intervalLabel = ChatUtils.INTERVAL_LABELS[index];
            TextView intervalButton = createChipButton(intervalLabel, intervalLabel, new DeferredActionTask(this, index, 1));
            intervalButton.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
            LinearLayout.LayoutParams intervalParams = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 33), 1f);
            intervalParams.rightMargin = ChatUtils.dpToPx(this, 2);
            intervalRow.addView(intervalButton, intervalParams);
            intervalButtons[index] = intervalButton;
        }
        expandButton = createChipButton("⤢", "展开图表", new CandleActivityAction(this, 1));
        intervalRow.addView(expandButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 28), ChatUtils.dpToPx(this, 36)));
        intervalRow.addView(createChipButton("↻", "刷新行情", new CandleActivityAction(this, 2)), new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 28), ChatUtils.dpToPx(this, 36)));
        contentLayout.addView(intervalRow, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 44)));

        noteView = createLabel("", 11, 0xFF142421, false);
        noteView.setGravity(Gravity.CENTER_VERTICAL);
        noteView.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        noteView.setPadding(ChatUtils.dpToPx(this, 6), 0, ChatUtils.dpToPx(this, 6), 0);
        contentLayout.addView(noteView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 26)));
        // The chart height comes from computeChartHeight in dp and is recomputed whenever expanded
        // changes.
        chartView = new KLineChartView(this, new DispatchConsumer(0, this));
        chartView.setBackground(ChatUtils.createRoundedBackground(this, 0xFFFFFEFB, 10));
        contentLayout.addView(chartView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, computeChartHeight())));
        // The restored indicator choices are copied in before recomputeIndicators, so the first
        // draw uses them; setData then starts with the empty list and the status text.
        chartView.mainIndicator = overlayIndicator;
        chartView.subIndicator = lowerIndicator;
        chartView.showVolume = showVolume;
        chartView.recomputeIndicators();
        chartView.invalidate();
        chartView.setData(candles, period == 0, period < 6, true, getStatusText());

        LinearLayout indicatorRow = ChatUtils.createCenteredRow(this);
        for (int index = 0; index < indicatorNames.length; index++) {
            String indicator = indicatorNames[index];
            // Only the VOL button gets a content description that differs from its label.
            TextView indicatorButton = createChipButton(indicator, indicator.equals("VOL") ? "报价次数" : indicator, new UiTask(this, indicator, 2));
            indicatorButtons[index] = indicatorButton;
            indicatorButton.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 30), 1f);
            // The fourth button (MACD) gets an 8 dp left margin instead of 2, which leaves a wider
            // gap between the first three buttons and the last four.
            indicatorParams.setMargins(ChatUtils.dpToPx(this, index == 3 ? 8 : 2), 0, ChatUtils.dpToPx(this, 2), 0);
            indicatorRow.addView(indicatorButtons[index], indicatorParams);
        }
        contentLayout.addView(indicatorRow, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 43)));

        LinearLayout sourceRow = ChatUtils.createCenteredRow(this);
        footerView = createLabel("", 11, 0xFF64726F, false);
        footerView.setPadding(ChatUtils.dpToPx(this, 3), 0, 0, 0);
        footerView.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        sourceRow.addView(footerView, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 40), 1f));
        // symbol cannot be null here, because market was found by matching it.
        String sourceLabel = symbol.equals("a50") ? "新交所行情 ↗" : "查看来源 ↗";
        sourceRow.addView(createChipButton(sourceLabel, sourceLabel, new CandleActivityAction(this, 5)), new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 87), ChatUtils.dpToPx(this, 40)));
        contentLayout.addView(sourceRow);

        // The first render runs only after every view field is assigned, because each update
        // method dereferences them.
        updateQuoteViews();
        for (int index = 0; index < intervalButtons.length; index++) {
            styleToggle(intervalButtons[index], period == index);
        }
        updateIndicatorButtons();
        updateFooter();
        updateExpandButton();
        ChatUtils.setupSystemBars(this, pageScroller, false);
    }

    /**
     * The icon is hidden from accessibility, so screen readers announce only the frame's
     * description.
     */
    public final FrameLayout createIconButton(String iconName, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        View iconView = new IconView2(this, iconName, 0xFF07583F);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.addView(iconView, new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 21), ChatUtils.dpToPx(this, 21), Gravity.CENTER));
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(new ActionClickListener7(3, action));
        return button;
    }

    /**
     * Removing the minimum height and the padding lets the chip fit the fixed 30 to 40 dp row
     * heights used by its callers.
     */
    public final TextView createChipButton(String text, String description, Runnable action) {
        TextView button = ChatUtils.createButton(this, text, action);
        button.setMinHeight(0);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(description);
        return button;
    }

    public final TextView createLabel(String text, int textSizeSp, int color, boolean bold) {
        TextView label = ChatUtils.createTextView(this, text, textSizeSp, color);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setSingleLine();
        label.setIncludeFontPadding(false);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    /**
     * Returns early while paused, for the a50 market (which has no candle data, see
     * getStatusText), or while a request is in flight. The period, symbol and start time are
     * captured so the callback gets the values the request was made for, even if period changes
     * before the reply.
     */
    public final void loadCandles() {
        if (!resumed || "a50".equals(market.roomId) || candleRequestPending) return;
        candleRequestPending = true;
        handler.removeCallbacks(candleRetry);
        int targetPeriod = period;
        String targetSymbol = market.roomId;
        long requestedAt = SystemClock.elapsedRealtime();
        String path = ChatUtils.getCandlesPath(targetPeriod, targetSymbol);
        // Priority markets use the trade endpoint with the same query string
        if (QuoteUtils.isPriorityMarket(targetSymbol)) {
            // This relies on the candle path containing '?'. For example, a path of "/x?p=1"
            // becomes "/market/trade-candles?p=1".
            path = "/market/trade-candles" + path.substring(path.indexOf('?'));
        }
        requestQueue.get(path, new CandleLoadCallback(this, targetPeriod, targetSymbol, requestedAt));
    }

    /**
     * Priority markets ask for a single symbol, while the others fetch the general quotes list;
     * the callback is told which kind of request it is.
     */
    public final void loadQuote() {
        if (!resumed || quoteRequestPending) return;
        quoteRequestPending = true;
        handler.removeCallbacks(quoteRetry);
        long requestedAt = SystemClock.elapsedRealtime();
        boolean priority = QuoteUtils.isPriorityMarket(market.roomId);
        String path = priority ? "/market/trade-tickers?symbol=" + market.roomId : "/market/quotes?display=app";
        requestQueue.get(path, new CandleRefreshCallback(this, requestedAt, priority));
    }

    /**
     * setSelected also marks the selected state on the view, in addition to the colors.
     */
    public final void styleToggle(TextView button, boolean active) {
        button.setTextColor(active ? 0xFFFFFFFF : 0xFF142421);
        button.setBackground(ChatUtils.createRoundedBackground(this, active ? 0xFF07583F : 0xFFF1EEE7, 8));
        button.setSelected(active);
    }

    /**
     * Because && binds tighter than ||, VOL is active only when showVolume is true. With EMA, MACD
     * and volume shown, the EMA, MACD and VOL buttons light up.
     */
    public final void updateIndicatorButtons() {
        for (int index = 0; index < indicatorNames.length; index++) {
            String indicator = indicatorNames[index];
            boolean active = indicator.equals(overlayIndicator) || indicator.equals(lowerIndicator) || indicator.equals("VOL") && showVolume;
            styleToggle(indicatorButtons[index], active);
        }
    }

    /**
     * There are three cases: a50 has a fixed label, a market with candles shows its source plus
     * the last candle's time, and any other case shows a generic notice. Among priority markets,
     * hsi gets its own source label. A non-empty statusMessage replaces the Beijing-time suffix
     * with a pending-update marker.
     */
    public final void updateFooter() {
        if ("a50".equals(market.roomId)) {
            footerView.setText("新加坡交易所 · 延迟行情");
        } else if (!candles.isEmpty()) {
            Candle latest = (Candle) candles.get(candles.size() - 1);
            String source = QuoteUtils.isPriorityMarket(market.roomId)
                    ? ("hsi".equals(market.roomId) ? "Gate TradFi · HK50" : "OKX · 永续合约")
                    : "biquote · CFD参考";
            footerView.setText(source + " · " + TIME_FORMAT.format(Instant.ofEpochMilli(latest.time)) + (statusMessage.isEmpty() ? " 北京时间" : " · 待更新"));
        } else {
            footerView.setText("数据仅供参考");
        }
    }

    /**
     * When no quote is available, the percent value is NaN; both comparisons are false, so the
     * neutral background is used. A changePercent of 1.2 picks the first color and -0.4 picks the
     * second.
     */
    public final void updateQuoteViews() {
        boolean availableQuote = QuoteUtils.isAvailable(quote);
        priceView.setText(availableQuote ? QuoteUtils.formatNumber("price", quote) : "暂无报价");
        String percent = QuoteUtils.formatValue("changePercent", "%+.2f%%", quote);
        changeView.setText(QuoteUtils.changeText(quote) + "  " + percent);
        double percentValue = availableQuote ? quote.optDouble("changePercent") : Double.NaN;
        int backgroundColor = percentValue > 0 ? 0xFF078148 : percentValue < 0 ? 0xFFB63035 : 0xFF355B4C;
        changeView.setBackground(ChatUtils.createRoundedBackground(this, backgroundColor, 7));
        detailView.setText(availableQuote
                ? QuoteUtils.kindLabel(quote) + " · " + QuoteUtils.statusLabel(quote) + " · " + QuoteUtils.sourceTimeText(quote)
                : market.cover);
        // Same order as quoteLabels; a null quote is passed when no quote is available, so every
        // value shows its fallback.
        String[] valueKeys = {"open", "high", "low", "previous"};
        for (int index = 0; index < quoteValueViews.length; index++) {
            quoteValueViews[index].setText(quoteLabels[index] + "  " + QuoteUtils.formatNumber(valueKeys[index], availableQuote ? quote : null));
        }
    }

    /**
     * The result is in dp. With a 800 dp screen, expanded gives max(340, 645) = 645 and normal
     * gives min(475, max(352, 530)) = 475. With a 600 dp screen, normal gives 352 and expanded
     * gives 445.
     */
    public final int computeChartHeight() {
        int availableHeight = getResources().getConfiguration().screenHeightDp;
        int result = expanded ? Math.max(340, availableHeight - 155) : Math.min(475, Math.max(352, availableHeight - 270));
        return result;
    }

    /**
     * The chart's existing layout params are changed in place, so requestLayout is needed for the
     * new height to apply.
     */
    public final void updateExpandButton() {
        chartContainer.setVisibility(expanded ? View.GONE : View.VISIBLE);
        expandButton.setText(expanded ? "↙" : "⤢");
        expandButton.setContentDescription(expanded ? "退出展开" : "展开图表");
        chartView.getLayoutParams().height = ChatUtils.dpToPx(this, computeChartHeight());
        chartView.requestLayout();
    }

    /**
     * The icon is rebuilt on every call so it matches the stored flag under "market.favorite."
     * plus the roomId.
     */
    public final void updateFavoriteButton() {
        boolean marked = favoriteStore.getBooleanValue("market.favorite." + market.roomId);
        favoriteButton.removeAllViews();
        View icon = new IconView2(this, marked ? "starFilled" : "star", 0xFF07583F);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        favoriteButton.addView(icon, new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 22), ChatUtils.dpToPx(this, 22), Gravity.CENTER));
        favoriteButton.setContentDescription(marked ? "移出自选" : "加入自选");
    }

    /**
     * This becomes the chart's placeholder text; a50 always gets a fixed notice, because
     * loadCandles never requests data for it.
     */
    public final String getStatusText() {
        if ("a50".equals(market.roomId)) return "暂无 A50 K 线，可查看新交所行情";
        return statusMessage.isEmpty() ? "正在读取历史行情…" : statusMessage;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // market is null only when onCreate ended early, in which case favoriteStore and the views
        // were never created.
        if (market == null) return;
        favoriteStore.open = true;
        // The task is removed before it is posted, so repeated resumes never queue it twice.
        favoriteStore.handler.removeCallbacks(favoriteStore.timeoutTask);
        favoriteStore.handler.post(favoriteStore.timeoutTask);
        // Must be set before the two loads, because both return at once while it is false.
        resumed = true;
        loadQuote();
        loadCandles();
    }

    @Override
    public final void onPause() {
        // favoriteStore is null when onCreate finished early, so it is checked here.
        if (favoriteStore != null) {
            favoriteStore.open = false;
            favoriteStore.handler.removeCallbacks(favoriteStore.timeoutTask);
        }
        resumed = false;
        // Removing both retries, together with clearing resumed, stops any request from starting
        // while the activity is paused.
        handler.removeCallbacks(candleRetry);
        handler.removeCallbacks(quoteRetry);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (favoriteStore != null) favoriteStore.close();
        requestQueue.close();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("period", period);
        outState.putString("overlay", overlayIndicator);
        outState.putString("lower", lowerIndicator);
        outState.putBoolean("volume", showVolume);
        outState.putBoolean("expanded", expanded);
    }
}
