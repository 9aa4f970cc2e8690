/*
 * Builds and drives one scrolling trading view whose bottom row switches focusMode between the
 * trade page, the asset page, the strategy page and a settings or orders page. Each state change
 * calls rebuild(), which discards every child view and recreates the page from the panel's fields;
 * helpers such as refreshMarket, refreshTradeFields and refreshPnlRow then update the pieces that
 * follow live prices. Data requests go out through api with callback objects built around this
 * panel, and render code reads what those loads leave in fields such as positions, orders,
 * accountJson, items and the quote map actionMap. Flags and counters like requestInFlight, dirty2,
 * tickersLoading, ordersLoading, pageIndex and requestGeneration keep overlapping loads apart, and
 * reset() clears them with the handler's queued tasks when the view detaches. When api is null the
 * panel shows fixed demo figures, and gameMode and batchConfirm choose between the game page, the
 * batch order card and the plain order form.
 */
package app.chat;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import app.chat.widget.AppSession;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.view.ViewGroup;
import java.util.function.IntConsumer;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import java.time.Instant;
import android.content.res.Configuration;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import app.media.SortComparator;
import app.media.TaskRunnable;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.widget.HorizontalScrollView;
import cn.cyvenor.qingchat.R;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import java.util.UUID;
import android.view.ViewParent;
import android.graphics.BitmapFactory;
import java.util.Objects;
import android.app.Activity;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import android.app.DatePickerDialog;
import android.widget.CheckBox;
import java.time.format.DateTimeParseException;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;
import static app.chat.ChatUtils.createCenteredRow;
import static app.chat.ChatUtils.createRoundedBackground;
import static app.chat.ChatUtils.createVerticalLayout;
import static app.chat.ChatUtils.dpToPx;

/**
 * 交易策略面板。
 */
// Panel for the user's funds, market quotes and open positions.
/** Trading panel with trade, asset, strategy and settings tabs. */
public final class TradePanel extends LinearLayout {
    /**
     * Leverage multiples offered by the order forms and the settings page. The first entry is the
     * fallback whenever the saved leverage matches none of them.
     */
    public static final int[] LEVERAGE_OPTIONS = {20, 40, 80};
    /**
     * The four instruments in a fixed order that other code relies on by position: findInstrument
     * scans exactly four entries, renderTradeList's symbol filters use entries 0 to 2, the product
     * row hides entry 2 in game mode and entry 3 otherwise, and instrumentIndex indexes this array
     * directly. createAssetIcon uses each entry's rank value as the icon colour.
     */
    public static final MarketSnapshot[] instruments = {
            new MarketSnapshot("btc", "\u6bd4\u7279\u5e01", "BTC/USD", "BTCUSD \u53c2\u8003\u62a5\u4ef7", "", -27648, 2),
            new MarketSnapshot("gold", "\u9ec4\u91d1", "XAU/USD", "XAUUSD \u53c2\u8003\u62a5\u4ef7", "gold", -17114, 2),
            new MarketSnapshot("hsi", "\u6052\u6307", "HSI", "HK50 \u53c2\u8003\u62a5\u4ef7", "\u273f", -769255, 1),
            new MarketSnapshot("nq", "\u7eb3\u6307", "NAS100", "NAS100 \u53c2\u8003\u62a5\u4ef7", "", -16221021, 2)};
    /**
     * All three formatters print in the Asia/Shanghai zone whatever the device zone is, so list
     * times and the daily grouping in forEachDailyNet use the same calendar day.
     */
    public static final DateTimeFormatter SHORT_TIME_FORMAT;
    public static final DateTimeFormatter FULL_TIME_FORMAT;
    public static final DateTimeFormatter MINUTE_TIME_FORMAT;
    /**
     * Fixed example strategy cards built once in the static block and read by buildStrategyPage;
     * each element is a JSONObject in the shape sampleSignal produces.
     */
    public static final List SAMPLE_SIGNALS;
    public int historyPage;
    public int historyTotal;
    public int visibleCount;
    public int selectedTab;
    public LocalDate rangeStart;
    public LocalDate rangeEnd;
    public boolean loading;
    public ScrollView scrollView;
    public long lastQuoteTime;
    public int savedScrollY;
    public long lastPollTime;
    public long lastSummaryTime;
    public long lastHistoryTime;
    /**
     * Set to true just before an estimate or order request goes out; while it is true,
     * requestEstimate and postOrder return without sending anything.
     */
    public boolean requestInFlight;
    public boolean closing;
    public int quoteSeq;
    /**
     * Created lazily by showMessage on the first spoken alert and shut down and nulled by
     * stopSpeech.
     */
    public TextToSpeech tts;
    public int positionSeq;
    /**
     * Only when true does showMessage speak at once; until then the latest text waits in
     * pendingSpeech.
     */
    public boolean ttsReady;
    public TextView titleView;
    public int orderSeq;
    public int spokenCount;
    public TextView subtitleView;
    public String lastSpoken;
    public TextView profitView;
    public boolean historyLoading;
    public boolean detailExpanded;
    public int chartRange;
    public boolean chartVisible;
    public int markerIndex;
    public int markerStart;
    public int markerEnd;
    public LinearLayout statusBar;
    public TextView statusText;
    public ProgressBar progressBar;
    public JSONObject resultJson;
    public JSONObject sessionJson;
    public LinearLayout positionList;
    public boolean accountLoaded;
    public TextView marketPriceView;
    public TextView detailView;
    public TextView conditionHintView;
    public LinearLayout actionBar;
    public JSONObject recordJson;
    /**
     * Fund history entries. formatFundsBalance sums the credit amounts minus approved withdrawals
     * of these entries as the base for a return rate when no accountSummary exists.
     */
    public JSONArray historyList;
    public long lastRequestTime;
    public LinearLayout positionsLayout;
    public boolean refreshing;
    public LinearLayout ordersLayout;
    public LinearLayout orderFormLayout;
    public LinearLayout extraLayout;
    /**
     * Open and closed positions in one array; an entry whose closedAt is null is open. Null until
     * the first load, which the list pages show as a loading message rather than an empty one.
     */
    public JSONArray positions;
    /**
     * Entrust orders; only entries whose status is pending are counted or listed as outstanding.
     */
    public JSONArray orders;
    public TextView priceView;
    public JSONArray records;
    public EditText priceInput;
    /**
     * Any non-null value makes hasRoomForOrder return true whatever positions holds.
     */
    public JSONObject activeOrder;
    public boolean selectable = true;
    public String rechargeHint = "game-daily-summary";
    public String requestUrl = "";
    /**
     * Maps an order or close key to the reference sent with it. computeIfAbsent keeps the first
     * reference, so sending the same key again reuses it.
     */
    public final HashMap cache = new HashMap<>();
    /**
     * Bitmap resources for the three fund action cards, index-aligned with the labels and modes
     * arrays in buildActions.
     */
    public static final int[] actionIcons = {cn.cyvenor.qingchat.R.drawable.fund_action_recharge,
            cn.cyvenor.qingchat.R.drawable.fund_action_withdraw, cn.cyvenor.qingchat.R.drawable.fund_action_records};
    /**
     * Handed to fundPanel.render on the asset sub-pages and reset to -1 right after; handleBack
     * sets it to 0 when it returns to sub-page 4.
     */
    public int selectedIndex = -1;
    public boolean firstLoad = true;
    /**
     * -1 marks an unknown balance. Render code shows a dash for any negative value, and
     * addAmountRow and buildAssetsPanel then blank every derived amount too.
     */
    public long availableBalance = -1L;
    public long pollInterval = 10000L;
    public int[] leverageOptions;
    /**
     * Bound to the main looper so queued tasks such as refreshTask and statusTask run on the UI
     * thread.
     */
    public final Handler handler;
    /**
     * Queued refresh runnables. reset removes both, requestCandles removes refreshTask and
     * refreshQuotes removes statusTask before sending, so a pending repeat does not run beside a
     * fresh request.
     */
    public final ChatActionRunnable3 refreshTask;
    public final ChatActionRunnable3 statusTask;
    /**
     * Latest quote JSON per instrument name; getValidQuote hands an entry out only when
     * QuoteUtils.isAvailable accepts it, and currentPriceOf also checks whether a key exists at
     * all.
     */
    public final HashMap actionMap;
    /**
     * LabelRow entries for the position cards currently on screen. rebuild clears it so rows that
     * belong to discarded views are dropped.
     */
    public final ArrayList cachedViews;
    public boolean followLatest;
    /**
     * Candles for the current instrument; the last element is read as the latest bar and its close
     * as the fallback price. setMode resets it to the empty list.
     */
    public List items;
    public String selectedValue;
    /**
     * Slot 0 holds the stop-loss view and slot 1 the take-profit view; createStopRow and
     * createForecastRow fill them, and updateBracketLabels writes into them.
     */
    public final TextView[] triggerPriceViews;
    public final TextView[] triggerAmountViews;
    public String toastMessage;
    /**
     * Stop and profit distances in basis points, where 100 bps is 1%, so the default 25 is 0.25%.
     * Values read from preferences are clamped to 1..5000.
     */
    public int maxStopBps;
    public int maxProfitBps;
    public boolean longSide;
    /**
     * Used as the candle interval index: it goes to ChatUtils.getCandlesPath, picks the
     * INTERVAL_LABELS entry, feeds the chart's setData flag, and setMode compares it when deciding
     * whether anything changed.
     */
    public int defaultLeverage;
    public int lots;
    public int leverage;
    public int lowLeverage;
    public int highLeverage;
    public boolean showPositions;
    public boolean showOrders;
    public String orderNote;
    public final NativeChatActivity activity;
    public final ChatResultHandler accountApi;
    public final ChatResultHandler api;
    public final boolean batchConfirm;
    /**
     * The bonus banner; it is created before fundPanel because the TaskDispatcher given to
     * FundPanel targets it.
     */
    public final AssetBonusBanner bonusRequester;
    /**
     * The game page view. updateOrderForm clears and refills its children each time the trade tab
     * renders in game mode.
     */
    public final TradeGameView gameHost;
    /**
     * Game order lists shown on the non-zero order tabs in game mode; it is moved into actionBar
     * on each render.
     */
    public final GameRecordsView orderStore;
    /**
     * Game settings view filled by bindSettings and shown on the settings tab in game mode.
     */
    public final GameSettingsView footerPanel;
    public boolean gameMode;
    public final FundPanel fundPanel;
    public final SharedPreferences prefs;
    public int retryCount;
    public int refreshCount;
    public boolean showStopLoss;
    public boolean showTakeProfit;
    /**
     * Asset sub-page index: 0 is the overview and any other value is drawn by fundPanel.render.
     * handleBack restores the previous value from maxOrderCount.
     */
    public int activeTab;
    public boolean expanded;
    public LocalDate endDate;
    public long entrustMargin;
    public int pageIndex;
    public Runnable account;
    public boolean dirty2;
    /**
     * Second asset component: added into total assets, used as the second pie slice and passed as
     * the second amount row in the account overview.
     */
    public long lastBonusMillis;
    /**
     * Fourth asset component; showAccountOverview shows it less lastRefreshMillis, floored at
     * zero.
     */
    public long floatingProfit;
    public boolean active;
    public JSONObject accountJson;
    /**
     * Subtracted from floatingProfit in the overview and shown on its own row when positive.
     */
    public long lastRefreshMillis;
    /**
     * Settlement summary carrying principal and a days array. When present it replaces positions
     * as the source of daily nets and replaces history as the base of return rates.
     */
    public JSONObject accountSummary;
    public long defaultLimit = 10000L;
    public boolean amountsHidden;
    public LocalDate date;
    /**
     * Picks the calendar view (true) or the curve view (false) on the assets page.
     */
    public boolean loaded;
    /**
     * Bottom navigation page: 0 trade, 1 assets, 2 strategy, 4 settings or orders. Only 0 and 1
     * get the pull-to-refresh scroll view.
     */
    public int focusMode;
    /**
     * Order sub-tab: 0 the order form, 1 positions, 2 entrusts, 3 history.
     */
    public int marketType;
    public boolean autoRefreshEnabled;
    public TextView changeView;
    public TextView highView;
    public TextView lowView;
    /**
     * Incremented by requestGameData and handed to each data callback so the replies of one round
     * can be told from older ones.
     */
    public int requestGeneration;
    public KLineChartView candleChart;
    public TextView statusView;
    /**
     * The bar selected on the chart; while non-null, updateTitle shows its time and open, close,
     * high and low instead of the summary line.
     */
    public Candle dataSource;
    /**
     * Decoded fund action bitmaps, cached across rebuilds so each resource is decoded only once.
     */
    public final Bitmap[] icons = new Bitmap[3];
    /**
     * False until the constructor's first rebuild completes; every request method checks it and
     * does nothing while it is false.
     */
    public boolean ready;
    public String errorText = "";
    public int iconStyle;
    public int positionSymbolFilter;
    public int entrustTypeFilter;
    public int historyMarketFilter;
    public int historySymbolFilter;
    public int bracketPresetIndex;
    public ProgressBar loadingBar;
    public LinearLayout contentLayout;
    public boolean suspended;
    public LinearLayout headerLayout;
    public boolean animate = true;
    public boolean autoRefresh = true;
    public List entries;
    public LocalDate selectedDate;
    public boolean live;
    public boolean holdingVisible;
    public TextView countdownView;
    public TextView holdCountView;
    /**
     * Set while a ticker request is out; refreshQuotes skips while it is set and reset clears it.
     */
    public boolean tickersLoading;
    public int stateFilter;
    public int ordersRequestSeq;
    public LinearLayout refreshHeader;
    public TextView refreshHintView;
    /**
     * Elapsed-realtime millisecond mark before which refreshOrders skips non-forced loads.
     */
    public long nextRefreshAt;
    public boolean ordersLoading;
    /** 当前品种筛选，空字符串表示全部品种。 */
    public LocalDate selectedDay;
    /**
     * Both this and openDialogCount must be zero for showDailySettlementBanner to show anything.
     */
    public int loadingCount;
    public boolean busy;
    public int openDialogCount;
    /**
     * Generation number handed to TtsInitListener; stopSpeech increments it.
     */
    public int ttsInitSeq;
    public String pendingSpeech;
    /** 正在进行的下拉刷新；非空表示刷新中。 */
    public ToggleState detailPanel;
    /**
     * Game preferences last passed to bindSettings; while null, rebuild and requestGameData ask
     * for them again.
     */
    public JSONObject settingsJson;
    public JSONObject dailySummary;
    public boolean positionsLoaded;
    /**
     * Preference key under which showDailySettlementBanner stores the ISO date of the day it last
     * showed the banner.
     */
    public String dailySummaryKey = "game-daily-summary";
    public String lastMessage = "";
    public String priceText = "";
    public int quantity;
    public int stopLossPoints;
    public int takeProfitPoints;
    public boolean stopLossEnabled;
    public boolean takeProfitEnabled;
    public int selectedCoinIndex;
    /**
     * Order type: 0 market, 1 limit, 2 condition. The batch card offers only the first two.
     */
    public int orderTypeIndex;
  public LocalDate historyDate;
  public boolean loadingHistory;
  public long lastRefreshAt;
  public boolean priceVisible;
  public int historyCount;
  public LinearLayout historyLayout;
  public LinearLayout batchOrderLayout;
  public boolean isLongSelected;
    /**
     * Zoom and scroll of the last chart, saved by rebuild before the chart is dropped and applied
     * to the new chart at the end of the trade page build.
     */
    public FloatPair buttonStyler;
    public int maxOrderCount;
    public RecordType gameState;
    public String tabFilter;
    public int rangeIndex;
    public AppSession calendarView;
    public ChartView chart;
    public long lastLoadMillis;
    public boolean batchRunning;
    public int reportPeriod;
    public TextView customButton;
    public TextView timeView;
    public JSONObject accountInfo;
    public long requestToken;
    public boolean syncing;
    public EditText amountInput;
    public String dayKey = "";
    public long minOrderAmount = 10000L;
    public boolean polling;
    /**
     * Index into instruments, so it must stay within 0..3; getCurrentSymbol reads it directly.
     */
    public int instrumentIndex;
    public int positionTab;
    public int loadCount;
    public int errorCount;
    public TextView chartInfoView;
    public TextView indexPriceView;
    public LinearLayout marketOverview;
    public TextView quantityView;
    public long minOrderCents = 10000L;
    public List candles;
    public int minProfitBps;
    public int minStopBps;

    static {
        // The root locale keeps the pattern output independent of the device language.
        Locale locale = Locale.ROOT;
        SHORT_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm", locale).withZone(ZoneId.of("Asia/Shanghai"));
        FULL_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", locale).withZone(ZoneId.of("Asia/Shanghai"));
        MINUTE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", locale).withZone(ZoneId.of("Asia/Shanghai"));
        // Sample signal cards
        ArrayList<Object> signals = new ArrayList<>(3);
        // Each call nests the entry range, one target and the stop under post; the integer
        // argument is the state that the strategy page's tabs filter on.
        signals.add(sampleSignal("\u5c0f\u6797\u8c08\u884c\u60c5", "BTCUSDT", "long", 59200.0, 59500.0, 61000.0, 58300.0, 1,
                "+3.12%", "\u4eca\u5929 10:28"));
        signals.add(sampleSignal("\u8d8b\u52bf\u7814\u7a76\u5458", "XAUUSD", "short", 4198.0, 4205.0, 4168.0, 4218.0, 2,
                "+0.84%", "\u4eca\u5929 09:15"));
        signals.add(sampleSignal("\u6052\u6307\u89c2\u5bdf", "HSI", "long", 25830.0, 25880.0, 26200.0, 25600.0, 2,
                "+1.46%", "\u6628\u5929 21:40"));
        // Wrapped as unmodifiable so the shared static list cannot be changed by the page that
        // reads it.
        SAMPLE_SIGNALS = Collections.unmodifiableList(signals);
    }

    /**
     * Wires collaborators with small runnable and consumer objects that carry this panel and a
     * numeric code, restores saved trade defaults, then builds the first view tree. ready turns
     * true only after rebuild, so request methods stay idle during construction and the first
     * loads start from onAttachedToWindow.
     */
    public TradePanel(NativeChatActivity activity, ChatResultHandler accountApi, ChatResultHandler gameApi) {
        super(activity);
        leverageOptions = LEVERAGE_OPTIONS;
        handler = new Handler(Looper.getMainLooper());
        refreshTask = new ChatActionRunnable3(this, 19);
        statusTask = new ChatActionRunnable3(this, 9);
        actionMap = new HashMap();
        cachedViews = new ArrayList();
        followLatest = true;
        items = Collections.EMPTY_LIST;
        selectedValue = "";
        triggerPriceViews = new TextView[2];
        triggerAmountViews = new TextView[2];
        toastMessage = "";
        maxStopBps = 25;
        maxProfitBps = 50;
        longSide = true;
        defaultLeverage = 3;
        lots = 1;
        // Provisional; the saved leverage below overwrites it.
        leverage = LEVERAGE_OPTIONS[0];
        lowLeverage = 20;
        highLeverage = 40;
        showPositions = true;
        showOrders = true;
        orderNote = "";
        this.activity = activity;
        this.accountApi = accountApi;
        this.api = gameApi;
        batchConfirm = true;
        // Created first because FundPanel's TaskDispatcher below refers to it.
        this.bonusRequester = new AssetBonusBanner(activity, accountApi, gameApi, new ActionConsumer2(this, 0));
        // Kept in a local so the records view's DispatchConsumer targets this same game view.
        TradeGameView tg = new TradeGameView(activity, new ChatActionRunnable3(this, 10), gameApi, new ChatActionRunnable3(this, 8), new PriceMapper(this, 0));
        this.gameHost = tg;
        this.orderStore = new GameRecordsView(activity, new PriceMapper(this, 1), new PriceMapper(this, 2), new ActionConsumer2(this, 1), new DispatchConsumer(3, tg));
        this.footerPanel = new GameSettingsView(activity, new ActionConsumer2(this, 3), new PriceMapper(this, 3));
        this.gameMode = true;
        FundPanel fp = new FundPanel(activity, new ChatActionRunnable3(this, 3), new ChatActionRunnable3(this, 5), new SelectionConsumer(this, 0), new TaskDispatcher(28, this.bonusRequester));
        this.fundPanel = fp;
        // These two members are set after construction instead of being passed to FundPanel's
        // constructor.
        fp.withdrawConfig = gameApi;
        fp.noopAction = new ChatActionRunnable3(this, 8);
        // Private preferences file (mode 0) holding product, order_type, leverage, stop_bps,
        // profit_bps, the default switches and the alert switches.
        this.prefs = activity.getSharedPreferences("simulated-trade-settings", 0);
        this.defaultLeverage = 2;
        // Restore saved trade settings
        int savedProduct = Math.max(0, Math.min(2, prefs.getInt("product", 0)));
        this.instrumentIndex = savedProduct;
        this.retryCount = savedProduct;
        if (this.gameMode && savedProduct == 2) {
            this.instrumentIndex = 3;
        }
        this.refreshCount = this.instrumentIndex;
        // Only a saved 1 restores a limit order; any other value, including 2, becomes market.
        this.orderTypeIndex = prefs.getInt("order_type", 0) == 1 ? 1 : 0;
        this.leverage = prefs.getInt("leverage", LEVERAGE_OPTIONS[0]);
        // When ValueMatcher accepts none of the offered options, the saved value is dropped and
        // the first option is used.
        if (Arrays.stream(this.leverageOptions).noneMatch(new ValueMatcher(this, 0))) {
            this.leverage = this.leverageOptions[0];
        }
        // Clamps out-of-range saved values, e.g. a saved 0 becomes 1 and a saved 9000 becomes
        // 5000.
        this.maxStopBps = Math.max(1, Math.min(5000, prefs.getInt("stop_bps", 25)));
        this.maxProfitBps = Math.max(1, Math.min(5000, prefs.getInt("profit_bps", 50)));
        this.showStopLoss = prefs.getBoolean("stop_default", false);
        this.showTakeProfit = prefs.getBoolean("profit_default", false);
        // Both fields end up holding the resolved instrument index, and instrumentIndex keeps the
        // same value.
        this.retryCount = this.instrumentIndex;
        this.instrumentIndex = this.refreshCount;
        // Vertical orientation (1): the navigation row sits above the scroll area.
        setOrientation(1);
        setBackgroundColor(-329226);
        // ready is still false here, so the request methods reached during this first build return
        // at once.
        rebuild();
        ready = true;
    }

    /**
     * Percentage with two decimals; a non-positive total yields the dash placeholder. Example:
     * value 1250 over total 50000 gives 1250 × 100 / 50000 = "2.50%", and a negative value shows
     * as, say, "-1.00%".
     */
    public static String formatPercent(long value, long total) {
        if (total <= 0L) {
            return "\u2014";
        }
        return String.format(Locale.US, "%.2f%%", Double.valueOf(value * 100.0 / total));
    }

    /**
     * Exact, case-sensitive match on MarketSnapshot.name; callers pass the lowercase symbol stored
     * on positions and orders.
     */
    public static MarketSnapshot findInstrument(String code) {
        // The bound is hard-coded to the four instruments entries and must change if the array
        // changes. An unknown code, including "oil" from categoryOf, returns null.
        for (int index = 0; index < 4; index++) {
            MarketSnapshot instrument = instruments[index];
            if (instrument.name.equals(code)) {
                return instrument;
            }
        }
        return null;
    }

    /**
     * Sign comes from the amount and the magnitude from formatYuan: 12345 gives "+¥123.45", -500
     * gives the minus sign then "¥5.00", and 0 gives "¥0.00" with no sign.
     */
    public static String formatSignedAmount(long amount) {
        return new StringBuilder().append(amount > 0L ? "+" : amount < 0L ? "\u2212" : "")
                .append(formatYuan(Math.abs(amount))).toString();
    }

    /**
     * Builds one example card in the shape buildStrategyPage reads: analyst, state, return and
     * timeLabel on the top level, with symbol, direction, the low and high entry range, a
     * one-element targets array and stop nested under post.
     */
    public static JSONObject sampleSignal(String analyst, String symbol, String direction, double low, double high,
            double target, double stop, int state, String returnText, String timeLabel) {
        JSONObject post = ApiClient.jsonOf("symbol", symbol, "direction", direction, "low", low, "high", high,
                "targets", new JSONArray(Collections.singletonList(target)), "stop", stop);
        return ApiClient.jsonOf("analyst", analyst, "state", state, "return", returnText, "timeLabel", timeLabel,
                "post", post);
    }

    /**
     * Treats the value as hundredths: 12345 gives "¥123.45". A negative value keeps its minus
     * after the symbol, e.g. -250 gives "¥-2.50", which is why the signed formatters pass the
     * absolute value.
     */
    public static String formatYuan(long cents) {
        return "\u00a5" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * Tests run in order and are case-sensitive, so buildStrategyPage upper-cases first. "BTCUSDT"
     * gives btc and "XAUUSD" gives gold, while "GC" and "CL" must match exactly, so "GCZ" is not
     * gold; anything unmatched returns "other".
     */
    public static String classifyInstrument(String symbol) {
        if (symbol.contains("BTC")) {
            return "btc";
        }
        if (symbol.contains("XAU") || symbol.equals("GC") || symbol.contains("\u9ec4\u91d1")) {
            return "gold";
        }
        if (symbol.contains("HSI") || symbol.contains("HK50") || symbol.contains("\u6052\u6307")) {
            return "hsi";
        }
        if (symbol.contains("OIL") || symbol.equals("CL") || symbol.contains("\u539f\u6cb9")) {
            return "oil";
        }
        return "other";
    }

    /**
     * US symbols force a comma grouping and a dot decimal: 59200.0 gives "59,200" and 4198.5 gives
     * "4,198.5"; zero, negatives, NaN and infinities give the dash.
     */
    public static String formatQuantity(double value) {
        if (Double.isFinite(value) && value > 0.0) {
            return new DecimalFormat("#,##0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        }
        return "\u2014";
    }

    // Returns the positive decimal in plain form, or "" when the input is not a valid amount.
    public static String normalizeAmount(String input) {
        // Accepts 1 to 8 whole digits and optionally 1 to 6 decimals. " 12.50 " gives "12.5",
        // while "0.000" is rejected as not positive and "1e5", "12." and ".5" fail the pattern.
        String trimmed = input.trim();
        if (!trimmed.matches("\\d{1,8}(?:\\.\\d{1,6})?")) {
            return "";
        }
        BigDecimal decimal = new BigDecimal(trimmed);
        if (decimal.signum() > 0) {
            return (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                    .toPlainString();
        }
        return "";
    }

    /**
     * Rewrites three fixed phrases in the error text to one replacement phrase; a null error or a
     * null message returns the fallback unchanged.
     */
    public static String localizeError(String fallback, Throwable error) {
        String message = error == null ? null : error.getMessage();
        if (message == null) {
            return fallback;
        }
        return message.replace("\u6a21\u62df\u4f59\u989d", "\u4ea4\u6613\u4f59\u989d")
                .replace("\u6d4b\u8bd5\u4f59\u989d", "\u4ea4\u6613\u4f59\u989d")
                .replace("\u6a21\u62df\u8d26\u6237", "\u4ea4\u6613\u8d26\u6237");
    }

    /**
     * Basis points to a plain percent without trailing zeros: 25 gives "0.25%", 50 gives "0.5%",
     * 100 gives "1%" and 0 gives "0%". toPlainString keeps 1000 as "10" rather than exponent form.
     */
    public static String formatBps(int bps) {
        BigDecimal decimal = BigDecimal.valueOf(bps, 2);
        return new StringBuilder().append((decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                : decimal.stripTrailingZeros()).toPlainString()).append("%").toString();
    }

    /**
     * Zero width with a weight lets the row share its width by weight, with the child's height
     * wrapping its content.
     */
    public static void addWeightedPair(LinearLayout row, LinearLayout child, float weight) {
        ChatUtils.addSized(0, -2, weight, row, child);
    }

    /**
     * Display symbol per instrument; every name other than nq, btc and gold, including hsi, falls
     * to the default.
     */
    public static String tradingSymbol(MarketSnapshot instrument) {
        switch (instrument.name) {
            case "nq":
                return "NAS100";
            case "btc":
                return "BTC/USDT";
            case "gold":
                return "XAU/USDT";
            default:
                return "HK50";
        }
    }

    /**
     * Trigger price is price × (1 ± bps/10000): the sign is + when isLong differs from isStop, so
     * a long stop sits below the entry and a short stop above it. Example: long stop, 25 bps,
     * price 60000 gives 59850, and an amount of 100000 gives round(100000 × 25 / 10000) = 250,
     * shown as a minus then "¥2.50". A bps of 0 returns the fixed not-set text.
     */
    public static String describeTrigger(MarketSnapshot instrument, double price, long amount, boolean isLong,
            boolean isStop, int bps) {
        if (bps == 0) {
            return "\u672a\u8bbe\u7f6e";
        }
        return new StringBuilder()
                .append(Double.isFinite(price)
                        ? instrument.formatValue(((isLong != isStop ? 1 : -1) * bps / 10000.0 + 1.0) * price).concat(" \u00b7 ")
                        : "")
                .append(isStop ? "\u2212" : "+").append(formatYuan(Math.round(amount * bps / 10000.0))).toString();
    }

    /**
     * Equal-weight child with zero width, so every child added this way gets the same share of the
     * row.
     */
    public static void addWeighted(LinearLayout row, View child) {
        row.addView(child, new LinearLayout.LayoutParams(0, -2, 1.0F));
    }

    /**
     * Sends one estimate request for the given direction and leverage. showOrderDialog passes the
     * order kind (market, limit or trigger) as entryText and its label as extraText, and an empty
     * target for market orders. Nothing is sent while requestInFlight is set.
     */
    public final void requestEstimate(int leverage, String symbol, String title, String direction, String entryText,
            String extraText, String target) {
        if (requestInFlight) {
            return;
        }
        boolean empty = target.isEmpty();
        boolean hasTarget = !empty;
        boolean batchConfirm = this.batchConfirm;
        // Stop and profit distances are sent to the preview as 0 unless the batch card is active
        // and the matching switch is on; describeTrigger treats 0 as not set.
        int stopBps = batchConfirm && showStopLoss ? maxStopBps : 0;
        int profitBps = batchConfirm && showTakeProfit ? maxProfitBps : 0;
        boolean isLong = "long".equals(direction);
        MarketSnapshot instrument = getCurrentSymbol();
        requestInFlight = true;
        // The target field is included only when a price was entered, so a market estimate carries
        // symbol, direction and leverage alone.
        JSONObject body = !empty
                ? ApiClient.jsonOf("symbol", symbol, "direction", direction, "leverage", Integer.valueOf(leverage), "target", target)
                : ApiClient.jsonOf("symbol", symbol, "direction", direction, "leverage", Integer.valueOf(leverage));
        // The preview callback receives the whole order context so it can show and place the order
        // without reading the form again.
        OrderPreviewCallback callback = new OrderPreviewCallback(this, symbol, instrument, isLong, stopBps, profitBps, title,
                leverage, entryText, direction, target, hasTarget, extraText);
        api.request("/chat/trading/estimate", body, callback);
    }

    /**
     * Selected views get a fixed two-stop diagonal gradient and unselected ones a plain rounded
     * fill; both take the same corner radius in dp and a ripple overlay. setSelected is recorded
     * because applyRipple skips selected views and so keeps this gradient.
     */
    public final void styleChoiceButton(int radius, View view, boolean selected) {
        NativeChatActivity activity = this.activity;
        GradientDrawable drawable;
        if (selected) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-16744114, -16755402});
        } else {
            drawable = ChatUtils.createRoundedBackground(activity, -855054, radius);
        }
        drawable.setCornerRadius(ChatUtils.dpToPx(activity, radius));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), drawable, null));
        view.setSelected(selected);
    }

    /**
     * Refills the plain order form: order-type chips, then lots or the full-position note,
     * leverage chips, stop and profit rows, and margin lines. It clears orderFormLayout first, so
     * it can be called again whenever a choice changes.
     */
    public final void buildOrderPanel() {
        orderFormLayout.removeAllViews();
        NativeChatActivity activity = this.activity;
        LinearLayout typeRow = ChatUtils.createCenteredRow(activity);
        typeRow.addView(createStyledText("\u4ea4\u6613\u7c7b\u578b", 10, -15195617, true));
        String[] types = {"\u5e02\u4ef7", "\u9650\u4ef7", "\u6761\u4ef6\u5355"};
        for (int index = 0; index < 3; index++) {
            String type = types[index];
            boolean selected = orderTypeIndex == index;
            TextView chip = createTabButton(type, new SettingsUpdateRunnable(this, index, 3), selected);
            chip.setTextSize(10.0F);
            addWeighted(typeRow, chip);
        }
        orderFormLayout.addView(typeRow);
        conditionHintView = null;
        int orderType = orderTypeIndex;
        ChatResultHandler api = this.api;
        // The condition hint is shown only in demo mode (no api) and only for limit or condition
        // orders; otherwise conditionHintView stays null.
        if (orderType != 0 && api == null) {
            conditionHintView = createStyledText(conditionHint(), 11, -9076616, false);
            setPaddingDp(conditionHintView, 0, 5, 0, 5);
            orderFormLayout.addView(conditionHintView);
        }
        // Demo mode offers a lots stepper; with a live api the order size is computed from the
        // balance, so a note is shown instead.
        if (api == null) {
            orderFormLayout.addView(buildStepper("\u624b\u6570", lots, new ChatActionRunnable3(this, 6),
                    new ChatActionRunnable3(this, 7)));
        } else {
            orderFormLayout.addView(createStyledText("\u6309\u53ef\u7528\u4f59\u989d\u81ea\u52a8\u8ba1\u7b97\u6ee1\u4ed3", 11,
                    -9076616, false));
        }
        LinearLayout leverageRow = ChatUtils.createCenteredRow(activity);
        leverageRow.addView(createStyledText("\u6760\u6746", 11, -15195617, false),
                new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 47.0F), -2));
        // One chip per offered multiple; the chip matching the current leverage is drawn selected.
        for (int option : leverageOptions) {
            String text = option + "\u500d";
            boolean selected = leverage == option;
            TextView chip = createTabButton(text, new SettingsUpdateRunnable(this, option, 4), selected);
            chip.setTextSize(11.0F);
            addWeighted(leverageRow, chip);
        }
        orderFormLayout.addView(leverageRow);
        // Stop and take-profit rows are part of the demo form only.
        if (api == null) {
            orderFormLayout.addView(triggerRow(true));
            orderFormLayout.addView(triggerRow(false));
        }
        LinearLayout marginRow = ChatUtils.createCenteredRow(activity);
        ChatUtils.addWeighted(1.0F, 0, -2, marginRow, createStyledText("\u53ef\u7528\u4fdd\u8bc1\u91d1", 10, -15195617, false));
        // A negative balance means unknown and shows the dash.
        long balance = availableBalance;
        marginRow.addView(createStyledText(balance < 0L ? "\u2014" : formatYuan(balance), 10, -9076616, true));
        setPaddingDp(marginRow, 0, 5, 0, 7);
        orderFormLayout.addView(marginRow);
        if (api == null) {
            LinearLayout usageRow = ChatUtils.createCenteredRow(activity);
            ChatUtils.addWeighted(1.0F, 0, -2, usageRow, createStyledText("\u9884\u8ba1\u5360\u7528", 10, -15195617, false));
            usageRow.addView(createStyledText("\u2014", 10, -9076616, true));
            orderFormLayout.addView(usageRow);
        }
    }

    /** Hint under the order type in the preview form for limit and condition orders. */
    public final String conditionHint() {
        // Index 1 (limit) gets the first hint; 0 and 2 both get the second, though buildOrderPanel
        // only asks when the type is not market.
        return orderTypeIndex == 1 ? "\u62a5\u4ef7\u8fbe\u5230\u9650\u4ef7\u65f6\u8fdb\u5165\u6210\u4ea4"
                : "\u62a5\u4ef7\u89e6\u53ca\u89e6\u53d1\u4ef7\u540e\u6309\u5e02\u4ef7\u59d4\u6258";
    }

    /**
     * Sends one order action with a ResultDispatcher carrying successText; a second call is
     * dropped while requestInFlight is set.
     */
    public final void postOrder(String path, String successText, JSONObject body) {
        if (requestInFlight) {
            return;
        }
        requestInFlight = true;
        ResultDispatcher callback = new ResultDispatcher(this, successText, 15);
        api.request(path, body, callback);
    }

    /**
     * A 1dp-wide, 30dp-tall vertical separator between stat columns.
     */
    public final void addDivider(LinearLayout row) {
        NativeChatActivity activity = this.activity;
        View divider = new View(activity);
        divider.setBackgroundColor(-1775644);
        row.addView(divider, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 1.0F), ChatUtils.dpToPx(activity, 30.0F)));
    }

    /**
     * Adds the header that names the current mode and carries a link for switching between the
     * game and contract pages; the click goes to TradeOptionClickListener code 3.
     */
    public final void buildGamePanel() {
        NativeChatActivity activity = this.activity;
        LinearLayout header = ChatUtils.createCenteredRow(activity);
        setPaddingDp(header, 4, 0, 1, 0);
        ChatUtils.addWeighted(1.0F, 0, -2, header,
                createStyledText(gameMode ? "\u4ea4\u6613\u6e38\u620f" : "\u5408\u7ea6\u4ea4\u6613", 10, -9076616, true));
        View switchView = createStyledText(gameMode ? "\u8fdb\u5165\u5408\u7ea6\u4ea4\u6613 \u203a" : "\u8fd4\u56de\u4ea4\u6613\u6e38\u620f \u203a",
                11, -16749245, true);
        setPaddingDp(switchView, 8, 4, 8, 4);
        switchView.setFocusable(true);
        switchView.setOnClickListener(new TradeOptionClickListener(this, 3));
        header.addView(switchView, new LinearLayout.LayoutParams(-2, ChatUtils.dpToPx(activity, 30.0F)));
        addWithTopMargin(header, 3);
    }

    /**
     * Writes the trigger price and the money at risk or to gain into slot 0 (stop) or slot 1
     * (profit). The price follows describeTrigger's sign rule; the amount is balance × leverage ×
     * bps / 10000. Example: balance 100000, leverage 20 and 25 bps give 5000, shown with a minus
     * as "¥50.00". A disabled side shows the not-set text in both views.
     */
    public final void updateBracketLabels(boolean isStop, boolean enabled, int bps, double price) {
        int index = !isStop ? 1 : 0;
        triggerPriceViews[index].setText(!enabled ? "\u672a\u8bbe\u7f6e"
                : new StringBuilder()
                .append(!Double.isFinite(price) ? "\u2014"
                        : getCurrentSymbol().formatValue(((longSide != isStop ? 1 : -1) * bps / 10000.0 + 1.0) * price))
                .append("  ").append(isStop ? "\u2212" : "+").append(formatBps(bps)).toString());
        String amount = availableBalance >= 0L
                ? new StringBuilder().append(isStop ? "\u2212" : "+")
                .append(formatYuan(Math.round((double) availableBalance * leverage * bps / 10000.0))).toString()
                : "\u2014";
        triggerAmountViews[index].setText(enabled ? amount : "\u672a\u8bbe\u7f6e");
    }

    /**
     * True when activeOrder is set; otherwise true only when positions is loaded and holds fewer
     * than 100 entries. Other code uses it as the test for whether settled data can be shown.
     */
    public final boolean hasRoomForOrder() {
        if (activeOrder == null) {
            JSONArray positions = this.positions;
            if (positions == null || positions.length() >= 100) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a styled switch whose initial state is read from the same preference key it is tagged
     * with; the change listener also receives that key.
     */
    public final Switch createSettingSwitch(String key, boolean defaultValue) {
        NativeChatActivity activity = this.activity;
        Switch toggle = new Switch(activity);
        toggle.setTag("trade-setting-".concat(key));
        GradientDrawable thumb = ChatUtils.createRoundedBackground(activity, -1, 12);
        thumb.setSize(ChatUtils.dpToPx(activity, 18.0F), ChatUtils.dpToPx(activity, 18.0F));
        thumb.setStroke(ChatUtils.dpToPx(activity, 1.0F), -1577238);
        toggle.setThumbDrawable(thumb);
        GradientDrawable trackOn = ChatUtils.createRoundedBackground(activity, -16749245, 14);
        GradientDrawable trackOff = ChatUtils.createRoundedBackground(activity, -3418929, 14);
        trackOn.setSize(ChatUtils.dpToPx(activity, 40.0F), ChatUtils.dpToPx(activity, 22.0F));
        trackOff.setSize(ChatUtils.dpToPx(activity, 40.0F), ChatUtils.dpToPx(activity, 22.0F));
        // The checked state must be added before the empty state set, because StateListDrawable
        // picks the first match and an empty set matches every state.
        StateListDrawable track = new StateListDrawable();
        track.addState(new int[]{android.R.attr.state_checked}, trackOn);
        track.addState(new int[0], trackOff);
        toggle.setTrackDrawable(track);
        toggle.setSplitTrack(false);
        toggle.setSwitchMinWidth(ChatUtils.dpToPx(activity, 40.0F));
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new CheckChangeHandler(this, key, 1));
        return toggle;
    }

    /**
     * Icon-only round button; the description is needed because there is no visible text for
     * accessibility services to read.
     */
    public final FrameLayout createIconButton(String iconName, String description, Runnable action) {
        NativeChatActivity activity = this.activity;
        FrameLayout button = new FrameLayout(activity);
        button.addView(createIcon(-16749245, iconName),
                new FrameLayout.LayoutParams(ChatUtils.dpToPx(activity, 16.0F), ChatUtils.dpToPx(activity, 16.0F), 17));
        // A ripple with no content and a rounded mask draws nothing until pressed and keeps the
        // ripple inside the rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), null, ChatUtils.createRoundedBackground(activity, -1, 15)));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setOnClickListener(new ActionClickListener7(26, action));
        return button;
    }

    /**
     * Returns a card whose first child is a titled header with a short accent bar; callers add
     * setting rows below it.
     */
    public final LinearLayout createSectionHeader(String text) {
        LinearLayout card = createCard();
        LinearLayout header = ChatUtils.createCenteredRow(activity);
        setPaddingDp(header, 1, 2, 0, 6);

        View bar = new View(activity);
        bar.setBackground(ChatUtils.createRoundedBackground(activity, 0xFF079654, 3));
        header.addView(bar, new LayoutParams(ChatUtils.dpToPx(activity, 4), ChatUtils.dpToPx(activity, 17)));

        TextView title = createStyledText(text, 16, 0xFF18221F, true);
        setPaddingDp(title, 7, 0, 0, 0);
        header.addView(title);

        card.addView(header);
        return card;
    }

    /**
     * Named vector icon tinted with the given colour.
     */
    public final IconView2 createIcon(int color, String name) {
        return new IconView2(activity, name, color);
    }


    /**
     * Row of buttons whose callback receives the tapped index. With more than two labels each
     * button is 38dp wide instead of 50dp so the row still fits.
     */
    public final LinearLayout createSegmentedControl(String[] labels, int selectedIndex, IntConsumer onSelected) {
        LinearLayout control = ChatUtils.createCenteredRow(activity);
        for (int i = 0; i < labels.length; i++) {
            TextView button = createActionButton(labels[i], i == selectedIndex, false, new IntConsumerTask(onSelected, i, 2));
            LayoutParams params = new LayoutParams(ChatUtils.dpToPx(activity, labels.length > 2 ? 38 : 50), ChatUtils.dpToPx(activity, 29));
            if (i > 0) {
                params.leftMargin = ChatUtils.dpToPx(activity, 3);
            }
            control.addView(button, params);
        }
        return control;
    }

    /**
     * Dialog for editing a percentage given in basis points: 125 shows as "1.25", 150 as "1.5" and
     * 0 as an empty field. The neutral button reports clearing through DialogClickListener; the
     * save button is given no listener here and DialogShowListener receives the dialog, input and
     * consumer once shown.
     */
    public final void showPercentInputDialog(String title, int currentBps, IntConsumer consumer) {
        EditText input = new EditText(activity);
        input.setHint("\u4ef7\u683c\u53d8\u52a8\u5e45\u5ea6\uff08%\uff09");
        // Basis points shown as a plain percentage without trailing zeros
        String text;
        if (currentBps == 0) {
            text = "";
        } else {
            BigDecimal percent = BigDecimal.valueOf(currentBps, 2);
            text = (percent.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : percent.stripTrailingZeros())
                    .toPlainString();
        }
        input.setText(text);
        // 8194 is TYPE_CLASS_NUMBER (2) combined with TYPE_NUMBER_FLAG_DECIMAL (8192).
        input.setInputType(8194);
        ViewGroup container = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(container, 20, 8, 20, 0);
        container.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(container)
                .setNegativeButton("\u53d6\u6d88", null)
                .setNeutralButton("\u4e0d\u8bbe\u7f6e", new DialogClickListener(16, consumer))
                .setPositiveButton("\u4fdd\u5b58", null)
                .create();
        dialog.setOnShowListener(new DialogShowListener(dialog, input, consumer));
        dialog.show();
    }

    /**
     * Minus, value and plus controls for the stored stop or profit distance. The value is read
     * from preferences, not from maxStopBps or maxProfitBps, and the step tasks capture the value
     * as it was when the row was built.
     */
    public final LinearLayout createBpsAdjuster(boolean stopLoss) {
        String key = stopLoss ? "stop_bps" : "profit_bps";
        int fallback = stopLoss ? 25 : 50;
        int current = prefs.getInt(key, fallback);
        LinearLayout adjuster = ChatUtils.createCenteredRow(activity);
        ProtectionBpsConsumer consumer = new ProtectionBpsConsumer(1, key, this, stopLoss);
        TextView minus = createActionButton("\u2212", false, false, new StepAdjustTask(consumer, current, 0));
        // Shown with two fixed decimals, so 25 bps reads "0.25%" here while formatBps would give
        // the same value without trailing zeros.
        TextView value = createTabButton(String.format(Locale.US, "%.2f%%", current / 100.0), new StopRatioNotifier(this, stopLoss, current, consumer), false);
        value.setTextSize(11);
        value.setBackground(createBorderedBackground(0xFFF4F6F5, 7, 0xFFE5EBE7));
        TextView plus = createActionButton("+", false, false, new StepAdjustTask(consumer, current, 1));
        adjuster.addView(minus, new LayoutParams(ChatUtils.dpToPx(activity, 25), ChatUtils.dpToPx(activity, 27)));
        LayoutParams valueParams = new LayoutParams(ChatUtils.dpToPx(activity, 64), ChatUtils.dpToPx(activity, 27));
        valueParams.setMargins(ChatUtils.dpToPx(activity, 4), 0, ChatUtils.dpToPx(activity, 4), 0);
        adjuster.addView(value, valueParams);
        adjuster.addView(plus, new LayoutParams(ChatUtils.dpToPx(activity, 25), ChatUtils.dpToPx(activity, 27)));
        return adjuster;
    }

    /**
     * Each row is preceded by a 1dp divider, so the first row under a section header also gets
     * one.
     */
    public final void addSettingRow(LinearLayout parent, String label, String iconName, View control) {
        View line = new View(activity);
        line.setBackgroundColor(0xFFEDF1EE);
        parent.addView(line, new LayoutParams(-1, ChatUtils.dpToPx(activity, 1)));

        LinearLayout row = ChatUtils.createCenteredRow(activity);
        setPaddingDp(row, 1, 0, 1, 0);
        row.addView(createIcon(0xFF006D43, iconName), new LayoutParams(ChatUtils.dpToPx(activity, 18), ChatUtils.dpToPx(activity, 18)));
        TextView text = createStyledText(label, 12, 0xFF18221F, true);
        setPaddingDp(text, 8, 0, 4, 0);
        ChatUtils.addWeighted(1, 0, -2, row, text);
        // A switch has no visible text of its own, so the row label becomes its content
        // description.
        if (control instanceof Switch) {
            control.setContentDescription(label);
        }
        row.addView(control, new LayoutParams(-2, -2));
        parent.addView(row, new LayoutParams(-1, ChatUtils.dpToPx(activity, 41)));
    }

    /**
     * nq and btc get a drawn icon view with asset types 5 and 4; the gold entry gets a tinted
     * vector; every other instrument shows its icon text on a circle filled with its rank colour.
     */
    public final View createAssetIcon(MarketSnapshot contract) {
        String symbolName = contract.name;
        int size = contract.rank;
        String symbolCode = contract.icon;
        // Only btc and nq use a drawn symbol icon
        if ("btc".equals(symbolName) || "nq".equals(symbolName)) {
            int iconCode;
            switch (symbolName) {
                case "nq": iconCode = 0; break;
                case "btc": iconCode = 1; break;
                case "hsi": iconCode = 2; break;
                case "oil": iconCode = 3; break;
                case "gold": iconCode = 4; break;
                default: iconCode = -1;
            }
            int assetType;
            switch (iconCode) {
                case 0: assetType = 5; break;
                case 1: assetType = 4; break;
                case 2: assetType = 2; break;
                case 3: assetType = 1; break;
                case 4: assetType = 0; break;
                default: assetType = 3;
            }
            return new IconView4(activity, assetType);
        }
        if ("gold".equals(symbolCode)) {
            return createIcon(size, "tradeGold");
        }
        TextView iconView = createStyledText(symbolCode, 17, 0xFFFFFFFF, true);
        iconView.setGravity(17);
        iconView.setBackground(ChatUtils.createRoundedBackground(activity, size, 30));
        return iconView;
    }

    /**
     * Return-rate text. Hidden amounts show bullets and unavailable data a dash; with
     * accountSummary the base is its principal, otherwise the history's net deposits. Example:
     * principal 500000 and balance 12500 give "2.50%"; without a summary, credits of 500000 less
     * 100000 approved withdrawals give a base of 400000.
     */
    public final String formatFundsBalance(long balance) {
        if (amountsHidden) return "\u2022\u2022\u2022\u2022";
        if (!hasRoomForOrder()) return "\u2014";
        if (accountSummary != null) return formatPercent(balance, accountSummary.optLong("principal"));
        // No history, or 50 or more history entries, gives the dash instead of a computed base.
        if (historyList == null || historyList.length() >= 50) return "\u2014";
        // Net deposits: credits minus approved withdrawals
        long total = 0;
        for (int i = 0; i < historyList.length(); i++) {
            JSONObject entry = historyList.optJSONObject(i);
            if (entry != null) {
                String kind = entry.optString("kind");
                if ("credit".equals(kind)) total += entry.optLong("amount");
                if ("withdraw_approved".equals(kind)) total -= entry.optLong("amount");
            }
        }
        return formatPercent(balance, total);
    }

    /**
     * Current price formatted for the current instrument, or the dash when none is known.
     */
    public final String formatCurrentPrice() {
        return formatPrice(getCurrentPrice());
    }

    /**
     * Only positive amounts get a plus; a negative one keeps formatYuan's minus, so -500 reads
     * "¥-5.00" and 0 reads "¥0.00".
     */
    public final String formatSignedChange(long amount) {
        if (amountsHidden) return "\u2022\u2022\u2022\u2022";
        if (!hasRoomForOrder()) return "\u2014";
        return (amount > 0 ? "+" : "") + formatYuan(amount);
    }

    /**
     * A valid quote's price wins; otherwise the last candle's close; with no candles the result is
     * NaN, which formatPrice shows as the dash.
     */
    public final double getCurrentPrice() {
        MarketSnapshot contract = getCurrentSymbol();
        JSONObject quote = getValidQuote(contract.name);
        if (quote != null) return quote.optDouble("price");
        return items.isEmpty() ? Double.NaN : ((Candle) items.get(items.size() - 1)).close;
    }

    /**
     * Shows a dialog with total assets and one row per balance component, all drawn through
     * formatAmount so hidden amounts stay masked. The eye button's listener receives the dialog
     * and the initial amount.
     */
    public final void showAccountOverview(long initialAmount) {
        SavedAccountStore helper = new SavedAccountStore(activity);
        LinearLayout root2 = createTagCard("asset-account-overview");
        root2.setBackground(ChatUtils.createRoundedBackground(activity, 0xFFFFFFFF, 23));
        AlertDialog dialog = createDialog(root2);

        LinearLayout head = ChatUtils.createCenteredRow(activity);
        helper.addAvatar(head, "layers", 0xFF006D43, 29, 9);
        head.addView(createStyledText("\u8d26\u6237\u6982\u89c8", 23, 0xFF18221F, true), new LayoutParams(0, -2, 1));
        head.addView(helper.createCloseButton(new TaskDispatcher(16, dialog)), new LayoutParams(ChatUtils.dpToPx(activity, 42), ChatUtils.dpToPx(activity, 42)));
        root2.addView(head);
        helper.addSpacer(root2, 8);

        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(helper.roundedBackground(0xFFEAF5EE, 0xFFEAF7EF, 15));
        FrameLayout wave = new FrameLayout(activity);
        wave.setBackground(new WaveDrawable(true));
        hero.addView(wave, new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 68), 80));
        hero.setClipToOutline(true);
        ViewGroup heroContent = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(heroContent, 15, 11, 15, 11);
        hero.addView(heroContent);
        LinearLayout heroHead = ChatUtils.createCenteredRow(activity);
        heroHead.addView(createStyledText("\u8d26\u9762\u603b\u8d44\u4ea7", 14, 0xFF18221F, true));
        FrameLayout eye = new FrameLayout(activity);
        eye.setFocusable(true);
        eye.addView(createIcon(0xFF006D43, amountsHidden ? "tradeEyeClosed" : "tradeEye"), new FrameLayout.LayoutParams(ChatUtils.dpToPx(activity, 18), ChatUtils.dpToPx(activity, 18), 17));
        eye.setContentDescription(amountsHidden ? "\u663e\u793a\u8d44\u4ea7\u91d1\u989d" : "\u9690\u85cf\u8d44\u4ea7\u91d1\u989d");
        eye.setOnClickListener(new ToggleDialogClickListener(this, dialog, initialAmount));
        heroHead.addView(eye, new LayoutParams(ChatUtils.dpToPx(activity, 42), ChatUtils.dpToPx(activity, 35)));
        heroContent.addView(heroHead);
        TextView total = createStyledText(formatAmount(initialAmount), 32, 0xFF006D43, true);
        total.setMaxLines(1);
        total.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, 2);
        heroContent.addView(total, new LayoutParams(-1, ChatUtils.dpToPx(activity, 42)));
        root2.addView(hero);
        helper.addSpacer(root2, 8);

        addAmountRow(root2, "tradeWallet", "\u53ef\u7528\u4f59\u989d", availableBalance);
        addAmountRow(root2, "shield", "\u6301\u4ed3\u4fdd\u8bc1\u91d1", lastBonusMillis);
        addAmountRow(root2, "gameRulesFee", "\u59d4\u6258\u4fdd\u8bc1\u91d1", entrustMargin);
        // The fourth row shows floatingProfit minus the game-order amount, floored at zero, and
        // that amount gets its own row only when it is positive.
        addAmountRow(root2, "lock", "\u63d0\u73b0\u51bb\u7ed3", Math.max(0L, floatingProfit - lastRefreshMillis));
        if (lastRefreshMillis > 0) addAmountRow(root2, "gamepad", "\u6e38\u620f\u8ba2\u5355\u51bb\u7ed3", lastRefreshMillis);

        helper.addSpacer(root2, 12);
        LinearLayout tip = ChatUtils.createCenteredRow(activity);
        tip.setGravity(48);
        setPaddingDp(tip, 10, 9, 10, 9);
        tip.setBackground(helper.roundedBackground(0xFFEDF7EF, 0xFFE5F3E9, 12));
        helper.addAvatar(tip, "gameRulesInfo", 0xFF006D43, 17, 6);
        ChatUtils.addWeighted(1, 0, -2, tip, createStyledText("\u76c8\u4e8f\u6309\u7ed3\u7b97\u65e5\u8ba1\u5165\uff0c\u542b\u5f00\u5e73\u4ed3\u624b\u7eed\u8d39\u3002\n\u6536\u76ca\u7387\u6309\u51c0\u5165\u91d1\u8ba1\u7b97\u3002", 12, 0xFF758078, false));
        root2.addView(tip);
        showDialog(dialog);
    }

    /**
     * Returns the stored quote for the name only when QuoteUtils.isAvailable accepts it, so
     * callers can treat null as "use candle data instead".
     */
    public final JSONObject getValidQuote(String symbol) {
        JSONObject quote = (JSONObject) actionMap.get(symbol);
        if (QuoteUtils.isAvailable(quote)) return quote;
        return null;
    }

    /**
     * Redraws everything that depends on price data: the chart or the market banner, the trend
     * overlay on the game card, the order book price, the status line and the bracket labels.
     * allowChartAnimation gates the chart and overlay updates; updateStats is passed to the chart.
     */
    public final void refreshMarket(boolean allowChartAnimation, boolean updateStats) {
        String chartError;
        if (this.errorText.isEmpty()) {
            chartError = "正在读取 K 线…";
        } else {
            chartError = this.errorText;
        }

        if (this.candleChart != null) {
            if (allowChartAnimation) {
                // The third argument is true for interval indexes below 6 and for index 8.
                this.candleChart.setData(this.items, false, this.defaultLeverage < 6 || this.defaultLeverage == 8, updateStats, chartError);
            }
            this.updateTitle();
        }

        if (this.marketOverview != null) {
            this.marketOverview.removeAllViews();
            // All banner figures come from the loaded candles; with an empty list the stats are
            // non-finite and the texts fall back to dashes.
            final CandleStats stats = CandleStats.fromCandles(this.items);
            final double support = stats.rangeLow;
            final double trend = stats.average;
            final double baseline = stats.average20;
            final double last = this.items.isEmpty() ? Double.NaN : ((Candle) this.items.get(this.items.size() - 1)).close;
            LinearLayout header = ChatUtils.createCenteredRow(this.activity);
            header.setTag("market-banner");
            this.setPaddingDp(header, 8, 4, 6, 4);
            GradientDrawable panelBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-393989, -1312526, -6299707});
            panelBg.setCornerRadius(ChatUtils.dpToPx(this.activity, 12.0f));
            panelBg.setStroke(ChatUtils.dpToPx(this.activity, 1.0f), -1510933);
            header.setBackground(panelBg);
            LinearLayout quote = ChatUtils.createVerticalLayout(this.activity);
            LinearLayout title = ChatUtils.createCenteredRow(this.activity);
            title.addView(this.createAssetIcon(this.getCurrentSymbol()), new LinearLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 19.0f), ChatUtils.dpToPx(this.activity, 19.0f)));
            TextView name = this.createStyledText(TradePanel.tradingSymbol(this.getCurrentSymbol()).concat("  ▾"), 11, -15195617, true);
            this.setPaddingDp(name, 4, 0, 0, 0);
            title.addView(name);
            title.setContentDescription("切换行情品种");
            title.setOnClickListener(new TradeOptionClickListener(this, 0));
            quote.addView(title);
            final double change = stats.change;
            // Loss colour for a falling change, gain colour otherwise; a NaN change compares as
            // not negative and gets the gain colour.
            final int up = change < 0.0D ? -1100744 : -16749245;
            this.priceView = this.createStyledText(this.formatPrice(last), 21, up, true);
            this.priceView.setMaxLines(1);
            this.priceView.setAutoSizeTextTypeUniformWithConfiguration(12, 21, 1, TypedValue.COMPLEX_UNIT_SP);
            quote.addView(this.priceView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this.activity, 27.0f)));
            String changeText;
            if (Double.isFinite(change)) {
                final String formatValue = this.getCurrentSymbol().formatValue(change);
                changeText = (change >= 0.0D ? "+" : "") + formatValue + "  " + String.format(Locale.US, "%+.2f%%", stats.changePercent);
            } else {
                changeText = "—";
            }
            this.changeView = this.createStyledText(changeText, 10, up, true);
            this.changeView.setMaxLines(1);
            this.changeView.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
            quote.addView(this.changeView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this.activity, 15.0f)));
            header.addView(quote, new LinearLayout.LayoutParams(0, -2, 1.2f));
            // The trend chart receives the same candle list as the main chart, so both reflect one
            // load.
            TrendChartView trendChart = new TrendChartView(this, this.items);
            LinearLayout.LayoutParams trendParams = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this.activity, 39.0f), 0.86f);
            trendParams.gravity = 80;
            trendParams.rightMargin = ChatUtils.dpToPx(this.activity, 6.0f);
            trendParams.bottomMargin = ChatUtils.dpToPx(this.activity, 1.0f);
            header.addView(trendChart, trendParams);
            View divider = new View(this.activity);
            divider.setBackgroundColor(-2692641);
            header.addView(divider, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 1.0f), ChatUtils.dpToPx(this.activity, 41.0f)));
            LinearLayout stats2 = ChatUtils.createVerticalLayout(this.activity);
            this.setPaddingDp(stats2, 5, 0, 0, 0);
            this.highView = this.addStatRow(stats2, "24H最高", this.formatPrice(stats.high));
            this.lowView = this.addStatRow(stats2, "24H最低", this.formatPrice(stats.low));
            this.addStatRow(stats2, "24H成交额", "—");
            header.addView(stats2, new LinearLayout.LayoutParams(0, -2, 1.22f));
            FrameLayout roundIcon = new FrameLayout(this.activity);
            GradientDrawable coin = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-4591665, -13256830});
            coin.setShape(GradientDrawable.OVAL);
            coin.setStroke(ChatUtils.dpToPx(this.activity, 2.0f), -2820643);
            roundIcon.setBackground(coin);
            roundIcon.setRotation(-12.0f);
            View iconView = this.iconStyle == 1
                    ? this.createIcon(-1967385, "tradeGold")
                    : this.createAssetIcon(this.getCurrentSymbol());
            if (iconView instanceof TextView) {
                ((TextView) iconView).setGravity(Gravity.CENTER);
            }
            roundIcon.addView(iconView, new FrameLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 29.0f), ChatUtils.dpToPx(this.activity, 29.0f), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 40.0f), ChatUtils.dpToPx(this.activity, 40.0f));
            iconParams.leftMargin = ChatUtils.dpToPx(this.activity, 6.0f);
            header.addView(roundIcon, iconParams);
            this.marketOverview.addView(header, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this.activity, 83.0f)));
            LinearLayout preview = ChatUtils.createCenteredRow(this.activity);
            preview.setGravity(Gravity.TOP);

            LinearLayout card = ChatUtils.createCenteredRow(this.activity);
            card.setGravity(Gravity.TOP);
            LinearLayout sentiment = this.buildCard();
            sentiment.addView(this.buildLabelRow("多空情绪", "tradeCircle"));
            sentiment.addView(new IconView4(this, stats.score), new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this.activity, 52.0f)));
            TextView sentimentHint = this.createStyledText("上涨周期占比", 8, -9076616, false);
            sentimentHint.setGravity(Gravity.CENTER);
            sentiment.addView(sentimentHint);
            this.addWeightedChild(card, sentiment, 1.0f, 0);
            LinearLayout levels = this.buildCard();
            levels.addView(this.buildLabelRow("关键支撑/压力", "layers"));
            this.addValueRow(levels, "压力位", stats.rangeHigh, false);
            this.addValueRow(levels, "支撑位", stats.rangeLow, true);
            this.addWeightedChild(card, levels, 1.0f, 5);
            this.addWeightedChild(preview, card, 1.34f, 0);
            String summary;
            LinearLayout analysis = this.buildCard();
            analysis.setTag("market-analysis");
            LinearLayout analysisHeader = this.buildLabelRow("行情分析", "tradeSignal");
            analysisHeader.addView(this.createStyledText("›", 14, -9076616, true));
            analysis.addView(analysisHeader);
            String direction;
            // Short-term direction: bullish when the last close is above the 20-period average and
            // the average is positive, bearish when both are the other way, sideways otherwise,
            // and a not-updated message when any input is non-finite.
            if (!Double.isFinite(last) || !Double.isFinite(baseline) || !Double.isFinite(trend)) {
                direction = "行情暂未更新";
            } else if (last > baseline && trend > 0.0D) {
                direction = "短线偏多";
            } else if (last < baseline && trend < 0.0D) {
                direction = "短线偏空";
            } else {
                direction = "短线震荡";
            }

            final double resistance = stats.rangeHigh;
            if (Double.isFinite(support) && Double.isFinite(resistance)) {
                // Below the baseline the resistance level is watched, otherwise the support level.
                StringBuilder builder = new StringBuilder();
                builder.append(direction);
                builder.append("，关注 ");
                builder.append(this.formatPrice(!(last < baseline) ? support : resistance));
                if (last < baseline) {
                    builder.append(" 压力。");
                } else {
                    builder.append(" 支撑。");
                }
                summary = builder.toString();
            } else {
                summary = direction;
            }

            LinearLayout analysisBody = ChatUtils.createCenteredRow(this.activity);
            LinearLayout analysisLeft = ChatUtils.createVerticalLayout(this.activity);
            TextView analysisTag = this.createChip(-681168, -1, "行情解读");
            analysisTag.setTextSize(9.0f);
            analysisLeft.addView(analysisTag, new LinearLayout.LayoutParams(-2, -2));
            TextView analysisText = this.createStyledText(summary, 9, -15195617, false);
            this.setPaddingDp(analysisText, 0, 3, 0, 0);
            analysisText.setMaxLines(3);
            analysisLeft.addView(analysisText);
            analysisBody.addView(analysisLeft, new LinearLayout.LayoutParams(0, -2, 1.0f));
            FrameLayout robot = new FrameLayout(this.activity);
            GradientDrawable robotBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-3083553, -1378319});
            robotBg.setShape(GradientDrawable.OVAL);
            robot.setBackground(robotBg);
            robot.addView(this.createIcon(-16221874, "robot"), new FrameLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 20.0f), ChatUtils.dpToPx(this.activity, 20.0f), Gravity.CENTER));
            analysisBody.addView(robot, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 29.0f), ChatUtils.dpToPx(this.activity, 29.0f)));
            analysis.addView(analysisBody);
            analysisHeader.setContentDescription("查看行情分析");
            analysisHeader.setOnClickListener(new AnalysisClickListener(this, summary, 0));
            this.addWeightedChild(preview, analysis, 1.0f, 5);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this.activity, 96.0f));
            previewParams.topMargin = ChatUtils.dpToPx(this.activity, 5.0f);
            this.marketOverview.addView(preview, previewParams);

            // A load error is shown under the banner and tapping it goes to
            // TradeOptionClickListener code 5.
            if (!this.errorText.isEmpty()) {
                TextView error = this.createStyledText(this.errorText, 9, -9076616, false);
                this.setPaddingDp(error, 4, 5, 4, 0);
                error.setOnClickListener(new TradeOptionClickListener(this, 5));
                this.marketOverview.addView(error);
            }

            // Overlays live quote values on the candle-based figures just drawn, when a valid
            // quote exists.
            this.refreshQuoteHeader();
        }

        // The overlay chart is only drawn for focusMode 0 and marketType 0 while gameMode is set.
        // If overlayFrame is null, nothing is replaced.
        if (this.gameMode && this.focusMode == 0 && this.marketType == 0 && allowChartAnimation) {
            TrendChartView overlay = new TrendChartView(this, this.items);
            if (this.gameHost.overlayFrame != null) {
                this.gameHost.overlayFrame.removeAllViews();
                this.gameHost.overlayFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            }
        }

        // statusView and detailView exist only on some layouts, so each update is skipped when its
        // view is absent.
        if (this.statusView != null) {
            this.statusView.setText(this.formatCurrentPrice());
        }
        if (this.detailView != null) {
            this.detailView.setText(this.buildStatusText());
        }
        // The bracket labels depend on the current price, so they are refreshed after every market
        // redraw.
        this.refreshTradeFields();
    }

    /**
     * Starts one round of loads: game config, preferences when not yet loaded, game orders, bonus,
     * trading config, account, positions and entrusts. Each ChatDataCallback gets the round's
     * generation and its own code 0 to 6. Nothing is sent without an api, before ready, or while
     * detached.
     */
    public final void requestGameData(ToggleState settings) {
        if (this.api != null && this.isAttachedToWindow() && this.ready) {
            // Each response handler is given this generation so that stale replies can be told apart.
            int generation = this.requestGeneration + 1;
            this.requestGeneration = generation;
            if (this.gameHost != null) {
                // Game data is requested only while a game view exists.
                this.requestWithCallback("/chat/trading/game/config", settings, new ChatDataCallback(this, generation, 0));
                if (this.settingsJson == null) {
                    this.requestPreferences();
                }
                this.refreshOrders(settings, true);
            }
            if (this.bonusRequester != null) {
                this.requestWithCallback("/chat/trading/game/bonus", settings, new ChatDataCallback(this, generation, 1));
            }
            // The four trading loads go out on every round whatever the mode is.
            this.requestWithCallback("/chat/trading/config", settings, new ChatDataCallback(this, generation, 2));
            this.requestWithCallback("/chat/trading/account", settings, new ChatDataCallback(this, generation, 3));
            this.requestWithCallback("/chat/trading/positions", settings, new ChatDataCallback(this, generation, 4));
            this.requestWithCallback("/chat/trading/entrust", settings, new ChatDataCallback(this, generation, 5));
        }
    }

    /**
     * Sets the chart title to either the selected bar's values or a venue label plus the time of
     * the latest bar and any error text.
     */
    public final void updateTitle() {
        final Candle currentBar = this.dataSource;
        DateTimeFormatter formatter = SHORT_TIME_FORMAT;
        // A selected bar shows its own values: open, close, high and low.
        if (currentBar != null) {
            final MarketSnapshot symbol = this.getCurrentSymbol();
            this.titleView.setText(formatter.format(Instant.ofEpochMilli(this.dataSource.time)) + "  开 " + symbol.formatValue(this.dataSource.open) + "  收 " + symbol.formatValue(this.dataSource.close) + "\n高 " + symbol.formatValue(this.dataSource.high) + "  低 " + symbol.formatValue(this.dataSource.low));
        } else {
            // With no candles the info line is the error text alone, which may be empty and then
            // leaves only the label.
            final String infoText = this.items.isEmpty() ? this.errorText : "最近一根 " + formatter.format(Instant.ofEpochMilli(((Candle) this.items.get(this.items.size() - 1)).time));
            final String extraText;
            if (!this.items.isEmpty() && !this.errorText.isEmpty()) {
                extraText = infoText + " · " + this.errorText;
            } else {
                extraText = infoText;
            }

            String decoratedTitle;
            // With a live api the label is a fixed venue and symbol string per instrument name; in
            // demo mode it is the instrument's currency field.
            if (this.api != null) {
                String jSymbol = this.getCurrentSymbol().name;
                decoratedTitle = switch (jSymbol) {
                    case "nq" -> "Gate TradFi · NAS100";
                    case "gold" -> "OKX · XAU-USDT-SWAP";
                    case "btc" -> "OKX · BTC-USDT-SWAP";
                    default -> "Gate TradFi · HK50";
                };
            } else {
                String jSymbol = this.getCurrentSymbol().currency;
                decoratedTitle = jSymbol;
            }

            this.titleView.setText(decoratedTitle + (extraText.isEmpty() ? "" : "\n" + extraText));
        }
    }

    /**
     * Loads candles for the current instrument and interval, but only on the trade page and when
     * no candle load is already out; dirty2 marks the load as running and reset clears it.
     */
    public final void requestCandles(ToggleState settings) {
        if (this.ready && this.isAttachedToWindow()) {
            if (this.focusMode != 0) {
                return;
            }

            if (this.dirty2) {
                return;
            }

            // A queued repeat is dropped before the fresh request is sent.
            this.handler.removeCallbacks(this.refreshTask);
            this.dirty2 = true;
            // The page sequence is captured now; reset increments pageIndex, so the handler can be
            // given the value this request was made under.
            final int requestSeq = this.pageIndex;
            final int defaultLeverage = this.defaultLeverage;
            final String symbol = this.getCurrentSymbol().name;
            String query = ChatUtils.getCandlesPath(defaultLeverage, symbol);
            // With a live api the same query string from its '?' onward is sent to the trading
            // candles endpoint instead of the shared path.
            this.requestWithCallback(this.api != null ? "/chat/trading/candles" + query.substring(query.indexOf('?')) : query,
                    settings, new CandleResponseHandler(this, requestSeq, symbol, defaultLeverage));
        }
    }

    /**
     * Shows the dialog, then gives it a transparent window background and a width of at most 390dp
     * that leaves 15dp on each side. Example: a 1080px screen at density 3 gives min(1170, 990) =
     * 990px. The window layout is set after show because showing applies the default layout.
     */
    public final void showDialog(AlertDialog dialog) {
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = Math.min(ChatUtils.dpToPx(activity, 390.0f), getResources().getDisplayMetrics().widthPixels - ChatUtils.dpToPx(activity, 30.0f));
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Requests the game preferences once: expanded is set before the request, and while it is set
     * further calls send nothing.
     */
    public final void requestPreferences() {
        if (this.api != null && this.footerPanel != null && !this.expanded && this.ready && this.isAttachedToWindow()) {
            this.expanded = true;
            SettingsSaveCallback callback = new SettingsSaveCallback(this, 2);
            this.api.onUpdate("/chat/trading/game/preferences", callback);
        }
    }

    /** Rebuilds the list for the selected tab: open positions, pending orders or closed history. */
    public final void renderTradeList() {
        MarketSnapshot[] items = instruments;
        NativeChatActivity ctx = activity;
        boolean cancelConfirm = batchConfirm;
        // Batch layout, positions tab: counts open positions per filter (index 0 all, then
        // instruments 0 to 2), draws the filter row and a close-all button, then one card per open
        // position that passes the filter.
        if (cancelConfirm && marketType == 1) {
            int[] positionCounts = new int[4];
            ArrayList<JSONObject> positionList = new ArrayList<>();
            if (positions != null) {
                for (int i = 0; i < positions.length(); i++) {
                    JSONObject position = positions.optJSONObject(i);
                    if (position != null && position.isNull("closedAt")) {
                        positionList.add(position);
                        positionCounts[0]++;
                        // Only the first three instruments have a filter button, so an nq position
                        // is counted only under "all".
                        for (int j = 0; j <= 2; j++) {
                            if (items[j].name.equals(position.optString("symbol"))) {
                                positionCounts[j + 1]++;
                            }
                        }
                    }
                }
            }
            ViewGroup filterRow = ChatUtils.createCenteredRow(ctx);
            String[] filterLabels = new String[]{"全部", "BTC", "黄金", "恒指"};
            for (int i = 0; i < 4; i++) {
                View filterBtn = createActionButton(filterLabels[i] + "(" + positionCounts[i] + ")", positionSymbolFilter == i, false, new SettingsUpdateRunnable(this, i, 11));
                LinearLayout.LayoutParams lp = new LayoutParams(ChatUtils.dpToPx(ctx, i == 0 ? 55.0f : 49.0f), ChatUtils.dpToPx(ctx, 30.0f));
                lp.rightMargin = ChatUtils.dpToPx(ctx, 4.0f);
                filterRow.addView(filterBtn, lp);
            }
            filterRow.addView(new View(ctx), new LayoutParams(0, 1, 1.0f));
            // Close-all receives every open position, not only those the filter shows, and is
            // disabled when there are none.
            View closeAllBtn = createActionButton("一键平仓", false, true, new ListUpdateTask(this, positionList, 0));
            closeAllBtn.setEnabled(!positionList.isEmpty());
            closeAllBtn.setBackground(new InsetDrawable(createBorderedBackground(-1640981, 7, -7619169), 0, ChatUtils.dpToPx(ctx, 2.0f), 0, ChatUtils.dpToPx(ctx, 2.0f)));
            filterRow.addView(closeAllBtn, new LayoutParams(ChatUtils.dpToPx(ctx, 69.0f), ChatUtils.dpToPx(ctx, 30.0f)));
            addWithTopMargin(filterRow, 4);
            int visibleCount = 0;
            for (JSONObject openPosition : positionList) {
                String symbol = openPosition.optString("symbol");
                int currencyIndex = positionSymbolFilter;
                // Filter value i keeps positions of instruments[i - 1]; an unknown symbol is
                // skipped because findInstrument returns null.
                if (currencyIndex != 0 && !items[currencyIndex - 1].name.equals(symbol)) continue;
                MarketSnapshot market = findInstrument(symbol);
                if (market == null) continue;
                String key = market.name;
                boolean isLongPosition = "long".equals(openPosition.optString("direction"));
                String positionId = openPosition.optString("id");
                LinearLayout card = createCard();
                LinearLayout headerRow = ChatUtils.createCenteredRow(ctx);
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
                // Share and more-actions buttons are passed the position and its instrument.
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
                // Quantity is shown with one unit for hsi and another for every other instrument;
                // a null quantity shows the dash.
                LinearLayout quantity = createInfoRow(-15195617, "持仓数量", openPosition.isNull("quantity") ? "—" : openPosition.optString("quantity") + ("hsi".equals(key) ? " 手" : " 张"));
                addWeightedPair(statsRow, quantity, 0.97f);
                LinearLayout openPriceRow = createInfoRow(-15195617, "开仓均价", market.formatValue(openPrice));
                addWeightedPair(statsRow, openPriceRow, 0.95f);
                LinearLayout priceRow = createInfoRow(-15195617, "当前价格", "—");
                addWeightedPair(statsRow, priceRow, 0.95f);
                LinearLayout pnlRow = ChatUtils.createVerticalLayout(ctx);
                setPaddingDp(pnlRow, 0, 5, 0, 5);
                pnlRow.addView(createStyledText("未实现盈亏", 10, -10325138, false));
                ViewGroup pnlValueRow = ChatUtils.createCenteredRow(ctx);
                setPaddingDp(pnlValueRow, 0, 3, 0, 0);
                TextView pnlValue = createStyledText("—", 12, -16749245, true);
                pnlValue.setMaxLines(1);
                pnlValue.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
                pnlValueRow.addView(pnlValue, new LayoutParams(0, ChatUtils.dpToPx(ctx, 15.0f), 1.0f));
                TextView pnlRateText = createStyledText("", 8, -16749245, true);
                pnlValueRow.addView(pnlRateText);
                // The current-price text is the value child (index 1) of the row built by
                // createInfoRow. The LabelRow is kept in cachedViews so price updates can refresh
                // this card without a rebuild, and refreshPnlRow fills it once now.
                LabelRow labelRow = new LabelRow(market, openPosition, (TextView) priceRow.getChildAt(1), pnlValue, pnlRateText);
                cachedViews.add(labelRow);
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
                // Two edit buttons in order: take-profit (flag false, profitPrice) then stop-loss
                // (flag true, stopPrice); each shows its price or the not-set text.
                boolean[] ss_flags = new boolean[]{false, true};
                for (boolean ss_flag : ss_flags) {
                    double value = openPosition.optDouble(ss_flag ? "stopPrice" : "profitPrice");
                    String btnText = (ss_flag ? "止损 " : "止盈 ") + (Double.isFinite(value) ? market.formatValue(value) : "未设置") + " ✎";
                    TextView slBtn = createTabButton(btnText, new ChatActionTask(this, openPosition, ss_flag, positionId, 3), false);
                    slBtn.setTextSize(10.0f);
                    slBtn.setTextColor(ss_flag ? -1100744 : -16749245);
                    slBtn.setMaxLines(1);
                    slBtn.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 2);
                    setPaddingDp(slBtn, 1, 0, 1, 0);
                    slBtn.setBackground(new InsetDrawable(ChatUtils.createRoundedBackground(ctx, ss_flag ? -134928 : -1378577, 7), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f), ChatUtils.dpToPx(ctx, 2.0f)));
                    marginRow.addView(slBtn, new LayoutParams(0, ChatUtils.dpToPx(ctx, 30.0f), ss_flag ? 1.13f : 0.95f));
                }
                card.addView(marginRow);
                ViewGroup actionRow = ChatUtils.createCenteredRow(ctx);
                // Partial close and reverse need a positive quantity; plain close stays enabled.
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
                    // Every button except the last gets a 7dp gap on its right.
                    if (btn != reverseBtn) {
                        lp.rightMargin = ChatUtils.dpToPx(ctx, 7.0f);
                    }
                    actionRow.addView(btn, lp);
                }
                LinearLayout.LayoutParams actionLP = new LayoutParams(-1, -2);
                actionLP.topMargin = ChatUtils.dpToPx(ctx, 5.0f);
                card.addView(actionRow, actionLP);
                addWithTopMargin(card, 8);
                visibleCount++;
            }
            // The empty text tells a load still in progress (positions null) from a loaded list
            // with nothing to show.
            if (visibleCount == 0) {
                TextView emptyText = createStyledText(positions == null ? "正在加载持仓…" : "暂无持仓", 13, -9076616, false);
                setPaddingDp(emptyText, 8, 18, 8, 18);
                addWithTopMargin(emptyText, 4);
            }
            return;
        }
        // Batch layout, entrusts tab: lists pending orders only, with a type filter and a
        // cancel-all button.
        if (cancelConfirm && marketType == 2) {
            ArrayList<JSONObject> pendingOrders = new ArrayList<>();
            int limitCount = 0;
            if (orders != null) {
                for (int j = 0; j < orders.length(); j++) {
                    JSONObject obj = orders.optJSONObject(j);
                    if (obj != null && "pending".equals(obj.optString("status"))) {
                        pendingOrders.add(obj);
                        if ("limit".equals(obj.optString("kind"))) {
                            limitCount++;
                        }
                    }
                }
            }
            // Counts for all, limit and condition. Example: 5 pending with 2 limit gives {5, 2,
            // 3}; any kind other than limit is counted as condition.
            int[] orderTypeCounts = new int[]{pendingOrders.size(), limitCount, pendingOrders.size() - limitCount};
            String[] orderTypes = new String[]{"全部", "限价委托", "条件委托"};
            ViewGroup orderCard = ChatUtils.createCenteredRow(ctx);
            for (int m = 0; m < 3; m++) {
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
            boolean visibleCount = false;
            for (JSONObject order : pendingOrders) {
                boolean isTriggerOrder = "trigger".equals(order.optString("kind"));
                int filterMode = entrustTypeFilter;
                // Filter 1 keeps non-trigger orders and filter 2 keeps trigger orders; 0 keeps
                // all.
                if (filterMode != 0 && filterMode != (isTriggerOrder ? 2 : 1)) continue;
                MarketSnapshot asset = findInstrument(order.optString("symbol"));
                if (asset == null) continue;
                String assetKey = asset.name;
                LinearLayout card = createCard();
                LinearLayout headerRow = ChatUtils.createCenteredRow(ctx);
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
                Instant orderInstant = Instant.ofEpochMilli(order.optLong("createdAt"));
                Configuration config = getResources().getConfiguration();
                // Screens wider than 340dp get the full timestamp and narrower ones the short
                // form; the content description always carries the full one.
                DateTimeFormatter formatter = config.screenWidthDp > 340 ? FULL_TIME_FORMAT : SHORT_TIME_FORMAT;
                TextView timeLabel = createStyledText(formatter.format(orderInstant), 9, -9076616, false);
                timeLabel.setContentDescription(FULL_TIME_FORMAT.format(orderInstant));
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
                String targetPrice = asset.formatValue(order.optDouble("target"));
                // A trigger order shows its condition chip with ≥ for buys and ≤ for sells.
                if (isTriggerOrder) {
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
                // The notional is held in hundredths and shown with grouping, e.g. 1234567 as
                // "¥12,345.67".
                LinearLayout total = createInfoRow(-15195617, "委托总额", order.isNull("notional") ? "—" : String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(order.optLong("notional"), 2)));
                addWeighted(detailRow, total);
                TextView cancelBtn = createActionButton("撤单", false, true, new TradeDialogTask(this, order, 3));
                // A trigger order keeps its cancel button on the detail row; a limit order gets it
                // on the progress row below, whose fill figures are fixed at zero.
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
        // Batch layout, history tab: closed positions sorted with SortComparator(4), with market
        // tabs, filter and refresh buttons, and one card each.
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
            closedPositions.sort(new SortComparator(4));
            ViewGroup historyTabRow = ChatUtils.createCenteredRow(ctx);
            // The all and contract tabs both show the closed count; spot always shows zero.
            String[] tabLabels = new String[]{"全部(" + closedPositions.size() + ")", "合约(" + closedPositions.size() + ")", "现货(0)"};
            setPaddingDp(historyTabRow, 3, 0, 0, 0);
            for (int tab = 0; tab < 3; tab++) {
                boolean isActive = historyMarketFilter == tab;
                TextView tabBtn = createActionButton(tabLabels[tab], isActive, false, new SettingsUpdateRunnable(this, tab, 15));
                tabBtn.setTextSize(11.0f);
                if (isActive) {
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
                    // A positive historySymbolFilter keeps only instruments[filter - 1]; for
                    // example 2 keeps gold.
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
                    Instant closedAt = Instant.ofEpochMilli(closedPosition.optLong("closedAt"));
                    TextView closedTimeLabel = createStyledText(MINUTE_TIME_FORMAT.format(closedAt), 9, -9076616, false);
                    setPaddingDp(closedTimeLabel, 0, 3, 0, 0);
                    leftPanel.addView(closedTimeLabel);
                    entryRow.addView(leftPanel, new LayoutParams(0, -2, 1.0f));
                    rightPanel.setGravity(8388613);
                    // The sign is written by hand and the magnitude passed through formatYuan, so
                    // -2500 reads as a minus sign then "¥25.00" in the loss colour.
                    long pnlAmount = closedPosition.optLong("pnl");
                    String pnlPrefix = pnlAmount > 0L ? "+" : (pnlAmount < 0L ? "−" : "");
                    TextView pnlLabel = createStyledText(pnlPrefix + formatYuan(Math.abs(pnlAmount)), 15, pnlAmount < 0L ? -1100744 : -16749245, true);
                    rightPanel.addView(pnlLabel);
                    TextView pnlRealizedLabel = createStyledText("已实现盈亏", 9, -9076616, false);
                    setPaddingDp(pnlRealizedLabel, 0, 3, 0, 0);
                    rightPanel.addView(pnlRealizedLabel);
                    entryRow.addView(rightPanel);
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
            // Plain layout: a single card listing orders for marketType 2, or positions for any
            // other type.
            ViewGroup container = createCard2();
            if (marketType == 2) {
                // Every order is listed whatever its status, but only pending ones get a cancel
                // button.
                if (orders != null && orders.length() != 0) {
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject obj = orders.optJSONObject(i);
                        if (obj == null) continue;
                        String orderId = obj.optString("id");
                        String status = obj.optString("status");
                        String kind = "limit".equals(obj.optString("kind")) ? "限价" : "条件";
                        String dir = "long".equals(obj.optString("direction")) ? "做多" : "做空";
                        String statusText = status.equals("filled") ? "已成交" : (status.equals("pending") ? "等待成交" : "已撤单");
                        String symbolLabel = obj.optString("symbol");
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
                        container.addView(createStyledText("设定价 " + obj.optString("target") + " · 保证金 " + formatYuan(obj.optLong("margin")), 12, -9076616, false));
                        if ("pending".equals(status)) {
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
                            // marketType 3 lists closed positions and any other value lists open
                            // ones, e.g. marketType 1 with closedAt null passes.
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
                                if (!pos.isNull("openFee")) {
                                    String feeStr = "开仓手续费 " + formatYuan(pos.optLong("openFee"));
                                    if (!pos.isNull("closeFee")) {
                                        feeStr += " · 平仓手续费 " + formatYuan(pos.optLong("closeFee"));
                                    }
                                    container.addView(createStyledText(feeStr, 12, -9076616, false));
                                }
                                // Closed entries show the close price and settled amount; open
                                // ones get a close button instead.
                                if (!isOpen) {
                                    TextView pnlText = createStyledText("平仓价 " + pos.optString("closePrice") + " · 已结算 " + formatYuan(pos.optLong("pnl")), 12, -16749245, false);
                                    container.addView(pnlText);
                                } else {
                                    View closePositionBtn = createTabButton("平仓", new TaskRunnable(this, symLabel, posId, 17), false);
                                    container.addView(closePositionBtn);
                                }
                                entryCount++;
                            }
                        }
                        posIndex++;
                    }
                } else {
                    entryCount = 0;
                }
                // Empty text reads "no positions" only for marketType 1 and "no history" for
                // everything else.
                if (entryCount == 0) {
                    String emptyMsg = marketType == 1 ? "暂无持仓" : "暂无历史订单";
                    TextView emptyText = createStyledText(emptyMsg, 14, -15195617, false);
                    container.addView(emptyText);
                }
            }
            addWithTopMargin(container, 8);
        }
    }

    /** 拉取游戏订单；3 秒内不重复拉取，force 为 true 时忽略间隔。 */
    public final void refreshOrders(ToggleState callback, boolean force) {
        // ordersLoading keeps a second load from starting while one is out.
        if (orderStore == null || api == null || !ready || !isAttachedToWindow() || ordersLoading) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && now < nextRefreshAt) return;
        ordersLoading = true;
        // The 3-second window starts now even for forced loads, so a forced load also delays the
        // next unforced one.
        nextRefreshAt = now + 3000L;
        // 自增序号标识本次请求。
        final int refreshSequence = ++ordersRequestSeq;
        requestWithCallback("/chat/trading/game/orders", callback, new ChatDataCallback(this, refreshSequence, 6));
    }

    /** 将 0~1 的下拉比例映射到刷新提示的显示、文案和透明度。 */
    public final void updatePullProgress(double progress) {
        // Examples: progress 0 with no refresh hides the header; 0.5 shows it at alpha 0.5 × 0.45
        // + 0.55 = 0.775 with the pull hint; 1.0 or more shows the release hint; during a refresh
        // it stays fully opaque with the spinner.
        boolean refreshing = detailPanel != null;
        // loadingBar and refreshHintView are built together with refreshHeader in rebuild, so they
        // exist whenever it does.
        if (refreshHeader == null) return;
        refreshHeader.setVisibility(refreshing || progress > 0.0 ? VISIBLE : GONE);
        loadingBar.setVisibility(refreshing ? VISIBLE : GONE);
        refreshHintView.setText(refreshing ? "正在刷新…" : progress >= 1.0 ? "松开刷新" : "下拉刷新");
        refreshHeader.setAlpha(refreshing ? 1f : (float) (progress * 0.45 + 0.55));
    }

    /** 拉取行情报价；已在加载或处于其他模式时跳过。 */
    public final void refreshQuotes(ToggleState callback) {
        // Loads tickers on the trade page only, and not while a ticker load is already out.
        if (api == null || !ready || !isAttachedToWindow() || focusMode != 0 || tickersLoading) return;
        tickersLoading = true;
        handler.removeCallbacks(statusTask);
        final int pageSeq = pageIndex;
        final long startedAt = SystemClock.elapsedRealtime();
        // Positions sub-tab (marketType 1) asks for all tickers; every other sub-tab asks for the
        // current instrument only.
        requestWithCallback("/market/trade-tickers" + (marketType == 1 ? "" : "?symbol=".concat(getCurrentSymbol().name)), callback, new QuoteResponseHandler(this, pageSeq, startedAt));
    }

    /** 添加一行标签与数值，并返回数值视图供页面动态更新使用。 */
    public final TextView addStatRow(LinearLayout parent, String label, String value) {
        // Returns the value view so callers such as refreshQuoteHeader can update it in place
        // later.
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
        row.setMinimumHeight(ChatUtils.dpToPx(context, 16));
        setPaddingDp(row, 2, 0, 0, 0);
        ChatUtils.addWeighted(1f, 0, -2, row, createStyledText(label, 8, 0xFF758078, false));
        TextView valueLabel = createStyledText(value, 9, 0xFF18221F, true);
        row.addView(valueLabel);
        parent.addView(row);
        return valueLabel;
    }

    /** 数值步进控件用于点数或手数调整。 */
    public final LinearLayout buildStepper(String title, int value, Runnable decrement, Runnable increment) {
        // An empty title means a stop or profit stepper; the accessibility text then speaks of
        // points rather than lots.
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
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

    /**
     * Icon and bold label row; the label takes the remaining width, so callers may append views
     * after it.
     */
    public final LinearLayout buildLabelRow(String title, String icon) {
        NativeChatActivity context = activity;
        LinearLayout row = ChatUtils.createCenteredRow(context);
        row.setMinimumHeight(ChatUtils.dpToPx(context, 24));
        row.addView(createIcon(0xFF006D43, icon), new LayoutParams(ChatUtils.dpToPx(context, 13), ChatUtils.dpToPx(context, 13)));
        TextView label = createStyledText(title, 11, 0xFF18221F, true);
        setPaddingDp(label, 3, 0, 0, 0);
        ChatUtils.addWeighted(1f, 0, -2, row, label);
        return row;
    }

    public final void reset() {
        // Cancel the queued action and clear the field before updating the header.
        // updatePullProgress treats a non-null detailPanel as refreshing and would otherwise
        // keep the header shown at full opacity.
        if (detailPanel != null) {
            handler.removeCallbacks(detailPanel.action);
            detailPanel = null;
        }
        updatePullProgress(0.0);
        // Any request that captured the old pageIndex now carries a stale value.
        pageIndex++;
        // Clearing both flags lets requestCandles and refreshQuotes send again.
        dirty2 = false;
        tickersLoading = false;
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(statusTask);
    }

    /** 按当前标的的小数位格式化价格；非有限值显示为破折号。 */
    public final String formatPrice(double value) {
        return Double.isFinite(value) ? getCurrentSymbol().formatValue(value) : "—";
    }

    public final void stopSpeech() {
        // After the increment, any ttsInitSeq value read before this call no longer matches the
        // field.
        ttsInitSeq++;
        // shutdown releases the engine; the fields are cleared so the next spoken alert starts a
        // new one.
        if (tts != null) tts.shutdown();
        tts = null;
        ttsReady = false;
        pendingSpeech = null;
    }

    /**
     * Small gradient card used by the market banner and summary tiles.
     */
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

    /**
     * Builds the strategy page: a hero card, four shortcuts, an instrument filter rail, state tabs
     * and the example cards from SAMPLE_SIGNALS that pass orderNote and stateFilter.
     */
    public final void buildStrategyPage() {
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
        heroRow.addView(heroText, ChatUtils.addWithParams(1.22f, 0, -2, heroText, sample));
        BrandIconView brand = new BrandIconView(context);
        heroRow.addView(brand, new LayoutParams(0, ChatUtils.dpToPx(context, 91), 1));
        hero.addView(heroRow);
        addWithTopMargin(hero, 0);

        LinearLayout shortcuts = ChatUtils.createCenteredRow(context);
        String[] shortcutTitles = {"精选策略", "交易计划", "策略专栏", "分析师团队"};
        String[] shortcutDescriptions = {"高胜率交易思路", "完整进出场方案", "深度解读与复盘", "实战派交易指导"};
        int[] shortcutIcons = {R.drawable.strategy_shortcut_featured, R.drawable.strategy_shortcut_plan,
                R.drawable.strategy_shortcut_column, R.drawable.strategy_shortcut_team};
        // Screens 340dp wide or narrower get smaller icons, text and padding.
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
            ChatUtils.addSized(0, -1, 1f, item, copy);
            item.setContentDescription(shortcutTitles[index]);
            // Each shortcut's click is passed its index.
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
        String[] instrumentValues = {"", "btc", "gold", "hsi", "oil"};
        String[] instrumentLabels = {"全部品种", "BTC/USDT", "黄金", "恒指", "原油"};
        int[] instrumentIcons = {0, R.drawable.quote_bitcoin, R.drawable.strategy_filter_gold,
                R.drawable.strategy_filter_hsi, R.drawable.strategy_filter_oil};
        boolean narrowRail = getResources().getConfiguration().screenWidthDp <= 340;
        // Chip widths line up index by index with the five values, in a narrow and a regular set.
        int[] chipWidths = narrowRail ? new int[]{53, 59, 36, 36, 36} : new int[]{61, 68, 43, 43, 43};
        for (int index = 0; index < instrumentValues.length; index++) {
            String value = instrumentValues[index];
            // orderNote decides which chip is highlighted. The value "other" matches no chip
            // and highlights the more-instruments button instead.
            boolean selected = value.equals(orderNote);
            LinearLayout chip = ChatUtils.createCenteredRow(context);
            chip.setGravity(Gravity.CENTER);
            if (selected) styleChoiceButton(15, chip, true);
            else chip.setBackground(createBorderedBackground(0xFFF7F5F0, 15, 0xFFEFEBE3));
            if (instrumentIcons[index] != 0) {
                chip.addView(createIconView(instrumentIcons[index]),
                        new LayoutParams(ChatUtils.dpToPx(context, 13), ChatUtils.dpToPx(context, 13)));
            }
            TextView label = createStyledText(instrumentLabels[index], 10, selected ? 0xFFFFFFFF : 0xFF18221F, true);
            setPaddingDp(label, instrumentIcons[index] == 0 ? 0 : 2, 0, 0, 0);
            chip.addView(label);
            chip.setContentDescription(instrumentLabels[index]);
            chip.setFocusable(true);
            // The listener receives the chip's value, where the empty value stands for all
            // instruments.
            chip.setOnClickListener(new ActionClickListener9(this, value, 1));
            LayoutParams chipParams = new LayoutParams(ChatUtils.dpToPx(context, chipWidths[index]),
                    ChatUtils.dpToPx(context, 27));
            chipParams.rightMargin = ChatUtils.dpToPx(context, 4);
            instruments.addView(chip, chipParams);
        }
        // The more-instruments button is drawn selected when orderNote is "other".
        TextView moreInstruments = createActionButton("更多品种 ▾", "other".equals(orderNote), false, new ChatActionRunnable3(this, 20));
        moreInstruments.setTextSize(narrowRail ? 9 : 10);
        instruments.addView(moreInstruments, new LayoutParams(ChatUtils.dpToPx(context, narrowRail ? 50 : 70), ChatUtils.dpToPx(context, 27)));
        instrumentRail.addView(instruments);
        addWithTopMargin(instrumentRail, 8);

        LinearLayout stateRow = ChatUtils.createCenteredRow(context);
        // Tab 0 shows all states; tabs 1 and 2 match entries whose state equals the tab index; the
        // middle tab's count comes from ItemFilter.
        String[] stateTabs = {"最新策略",
                "进行中(" + SAMPLE_SIGNALS.stream().filter(new ItemFilter(3, this)).count() + ")", "已结束"};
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
        for (JSONObject entry : (List<JSONObject>) SAMPLE_SIGNALS) {
            // orderNote must not be null here. The symbol is read from the nested "post" object
            // when present, otherwise from the entry. It is upper-cased before classification.
            if (!orderNote.isEmpty() && !orderNote.equals(classifyInstrument(
                    (entry.optJSONObject("post") == null ? entry : entry.optJSONObject("post"))
                    .optString("symbol").toUpperCase(Locale.ROOT)))) continue;
            // Example: stateFilter 2 keeps only entries with state 2, which among the samples are
            // the XAUUSD and HSI cards.
            if (stateFilter != 0 && entry.optInt("state", 0) != stateFilter) continue;
            JSONObject post = entry.optJSONObject("post");
            // Plan fields are read from post when present and from the entry itself otherwise.
            JSONObject plan = post == null ? entry : post;
            int displayState = entry.optInt("state", 0);
            String symbolCode = (entry.optJSONObject("post") == null ? entry : entry.optJSONObject("post"))
                    .optString("symbol").toUpperCase(Locale.ROOT);
            String instrument = classifyInstrument(symbolCode);
            MarketSnapshot instrumentInfo = findInstrument(instrument);
            String analyst = entry.optString("analyst", "—");
            String direction = plan.optString("direction");
            boolean longDirection = "long".equals(direction);
            LinearLayout card = createCard();
            LinearLayout cardBody = ChatUtils.createCenteredRow(context);
            LinearLayout author = ChatUtils.createCenteredRow(context);
            setPaddingDp(author, 0, 0, 4, 0);
            // Avatar and role follow the classified instrument; anything other than btc and gold,
            // including "other", uses the third set.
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
            author.addView(authorText, ChatUtils.addWithParams(1f, 0, -2, authorText, time));
            cardBody.addView(author, new LayoutParams(0, -2, 1.20f));
            View divider = new View(context);
            divider.setBackgroundColor(0xFFE3E9E5);
            cardBody.addView(divider, new LayoutParams(ChatUtils.dpToPx(context, 1), ChatUtils.dpToPx(context, 49)));
            LinearLayout instrumentBlock = ChatUtils.createVerticalLayout(context);
            setPaddingDp(instrumentBlock, 6, 0, 0, 0);
            ChatUtils.addSized(0, -2, 3.15f, cardBody, instrumentBlock);
            LinearLayout instrumentLine = ChatUtils.createCenteredRow(context);
            if (instrumentInfo != null) {
                instrumentLine.addView(createAssetIcon(instrumentInfo),
                        new LayoutParams(ChatUtils.dpToPx(context, 19), ChatUtils.dpToPx(context, 19)));
            }
            // Gold and hsi labels prefix a fixed name to the upper-case symbol; other symbols show
            // as they are.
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
            instrumentLine.addView(new View(context), new LayoutParams(0, 1, 1));
            TextView stateBadge = createChip(0xFFE6F4EB, 0xFF006D43,
                    displayState == 1 ? "进行中" : displayState == 2 ? "已结束" : "已发布");
            stateBadge.setTextSize(9);
            instrumentLine.addView(stateBadge);
            instrumentBlock.addView(instrumentLine);

            // With post the entry is the low–high range, e.g. "59,200 – 59,500"; without it, a
            // single price field. Only the first target is shown.
            String entryText = post == null ? formatQuantity(entry.optDouble("price"))
                    : formatQuantity(post.optDouble("low")) + " – " + formatQuantity(post.optDouble("high"));
            JSONArray targets = plan.optJSONArray("targets");
            String targetText = targets == null ? "—" : formatQuantity(targets.optDouble(0));
            String stopText = formatQuantity(plan.optDouble("stop"));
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
                // A return text starting with "-" is drawn in the loss colour, anything else in
                // the gain colour.
                TextView outcome = createStyledText(returnRate, 12, returnRate.startsWith("-") ? 0xFFEF3438 : 0xFF006D43, true);
                outcome.setGravity(Gravity.END);
                instrumentBlock.addView(outcome);
            }
            card.addView(cardBody);
            card.setContentDescription("查看策略 " + symbolCode);
            card.setOnClickListener(new StrategyExampleClickListener(this, symbolCode, analyst, entryText, targetText, stopText, plan));
            addWithTopMargin(card, 8);
            renderedCards++;
        }
        // A filler card appears when no example passed the filters.
        if (renderedCards == 0) {
            LinearLayout empty = createCard();
            TextView emptyText = createStyledText("暂无符合条件的示例策略", 12, 0xFF758078, false);
            emptyText.setGravity(Gravity.CENTER);
            setPaddingDp(emptyText, 0, 13, 0, 13);
            empty.addView(emptyText);
            addWithTopMargin(empty, 8);
        }
    }

    // Shows yesterday's settlement once per day, when no other dialog or load is pending.
    public final void showDailySettlementBanner() {
        // Needs an active, attached, ready panel with no load or dialog pending, a live activity,
        // a loaded summary with at least one settled order, and loaded game settings whose daily
        // alerts are on.
        if (active && isAttachedToWindow() && ready && loadingCount == 0 && openDialogCount == 0) {
            NativeChatActivity activity = this.activity;
            if (!activity.isFinishing() && dailySummary != null) {
                JSONObject settings = this.settingsJson;
                if (settings != null && settings.optBoolean("dailyAlerts", true) && dailySummary.optInt("count") > 0) {
                    ZoneId zone = PriceRowFactory.ZONE;
                    // Both days are computed in PriceRowFactory.ZONE, so "yesterday" follows that
                    // zone's calendar rather than the device's.
                    LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate();
                    LocalDate summaryDay = Instant.ofEpochMilli(dailySummary.optLong("day")).atZone(zone).toLocalDate();
                    // Only a summary for exactly yesterday, in PriceRowFactory.ZONE, qualifies. Older
                    // summaries are skipped.
                    if (summaryDay.equals(today.minusDays(1L))) {
                        SharedPreferences prefs = this.prefs;
                        // The stored date marks the banner as already shown today; e.g. after
                        // showing on day D the key holds D and later calls on D return here.
                        if (!today.toString().equals(prefs.getString(dailySummaryKey, ""))) {
                            DispatchConsumer stakeCallback = new DispatchConsumer(3, gameHost);
                            boolean hidden = amountsHidden;
                            PriceRowFactory panel = new PriceRowFactory(activity, accountApi, stakeCallback, hidden);
                            long net = dailySummary.optLong("net");
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                FrameLayout banner = new FrameLayout(activity);
                                banner.setTag("game-daily-settlement-banner");
                                SavedAccountStore ui = panel.builder;
                                Drawable[] layers = {ui.roundedBackground(-1, -1, 24), new WaveDrawable(true)};
                                banner.setBackground(new LayerDrawable(layers));
                                banner.setClipToOutline(true);
                                AlertDialog dialog = new AlertDialog.Builder(activity).setView(banner).create();
                                LinearLayout row = ui.createRow();
                                ui.setPaddingDp(row, 10, 4, 4, 4);
                                ui.addAvatar(row, "calendarCheck", -16295873, 22, 5);
                                row.addView(ui.createTextView("\u6628\u65e5\u7ed3\u7b97", 14, -16295873, true));
                                LinearLayout column = ui.createColumn();
                                column.setGravity(16);
                                ui.setPaddingDp(column, 6, 0, 3, 0);
                                column.addView(ui.createTextView("\u51c0\u76c8\u4e8f", 9, -10129044, false));
                                TextView netView = ui.createTextView(panel.formatSigned(net, true), 13,
                                        net < 0L && !hidden ? -4447192 : -16295873, true);
                                PriceRowFactory.configureSingleLine(netView, 13);
                                column.addView(netView, new LinearLayout.LayoutParams(-1, ui.dp(20)));
                                row.addView(column, new LinearLayout.LayoutParams(0, ui.dp(36), 1.0F));
                                View details = panel.makeButton("\u67e5\u770b\u8be6\u60c5 \u203a",
                                        new TaskRunnable(panel, dialog, summaryDay, 7));
                                details.setBackground(ui.roundedBackground(-1378578, -2035482, 22));
                                row.addView(details, new LinearLayout.LayoutParams(-2, ui.dp(35)));
                                View close = ui.createCloseButton(new TaskDispatcher(16, dialog));
                                close.setBackgroundColor(0);
                                row.addView(close, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));
                                banner.addView(row, new FrameLayout.LayoutParams(-1, -2));
                                // The dialog is shown before styleDialog and setDimAmount because
                                // its window settings are applied to the shown window.
                                dialog.show();
                                ui.styleDialog(dialog, 530);
                                dialog.getWindow().setDimAmount(0.26F);
                                // Recorded only after the banner was actually shown, so a skipped
                                // attempt can retry later the same day.
                                prefs.edit().putString(this.dailySummaryKey, today.toString()).apply();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Speaks the message `to` once when any item of the new array has moved into status `from` on
     * the given field. Example: an order that was pending in arr and is filled in arr2, with from
     * "filled", triggers it. Items missing from arr and items already in that status are ignored,
     * and at most one alert is spoken per call.
     */
    public final void alertOnStatusChange(JSONArray arr, JSONArray arr2, String field, String from, String to) {
        if (arr != null && arr2 != null && active && isAttachedToWindow()) {
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) map.put(item.optString("id"), item.optString(field));
            }
            for (int i = 0; i < arr2.length(); i++) {
                JSONObject item = arr2.optJSONObject(i);
                if (item == null) continue;
                String oldVal = map.get(item.optString("id"));
                if (oldVal != null && !from.equals(oldVal) && from.equals(item.optString(field))) {
                    speakAlert(to);
                    return;
                }
            }
        }
    }

    /**
     * Round-clipped image hidden from accessibility, since the text beside it already describes
     * it.
     */
    public final ImageView createIconView(int resId) {
        ImageView img = new ImageView(activity);
        img.setImageResource(resId);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(ChatUtils.createRoundedBackground(activity, -593176, 100));
        img.setClipToOutline(true);
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return img;
    }

    /**
     * The gradient's second colour has zero alpha, so the label background fades to transparent.
     */
    public final LinearLayout createIconLabel(String text, String iconRes) {
        LinearLayout layout = ChatUtils.createCenteredRow(activity);
        setPaddingDp(layout, 6, 0, 0, 0);
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            new int[]{-3020065, 16055030}
        );
        background.setCornerRadius(ChatUtils.dpToPx(activity, 12f));
        layout.setBackground(background);
        layout.addView(createIcon(-16749245, iconRes), new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 17f), ChatUtils.dpToPx(activity, 17f)));
        TextView label = createStyledText(text, 14, -15195617, true);
        setPaddingDp(label, 5, 0, 0, 0);
        layout.addView(label);
        return layout;
    }

    /**
     * Adds a divider before every item except the first, and only later items get left padding, so
     * a row of details reads as evenly separated columns.
     */
    public final void addDetailRow(LinearLayout parent, String label, String value) {
        boolean isFirst = parent.getChildCount() == 0;
        if (!isFirst) {
            View divider = new View(activity);
            divider.setBackgroundColor(-1578001);
            parent.addView(divider, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 1f), ChatUtils.dpToPx(activity, 15f)));
        }
        LinearLayout row = createInfoRow(-15195617, label, value);
        setPaddingDp(row, isFirst ? 0 : 7, 2, 2, 2);
        addWeighted(parent, row);
    }

    /**
     * Same as createButton but 32dp tall.
     */
    public final TextView createSmallButton(String text, boolean primary, boolean enabled, Runnable onClick) {
        TextView button = createButton(text, primary, enabled, onClick);
        button.setHeight(ChatUtils.dpToPx(activity, 32f));
        return button;
    }

    /**
     * Font padding is turned off so small labels line up in tight rows.
     */
    public final TextView createStyledText(String text, int sp, int color, boolean bold) {
        TextView tv = ChatUtils.createTextView(activity, text, sp, color);
        tv.setIncludeFontPadding(false);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * Highlighted rows, used for support in the market banner, use the loss colours; others use
     * the gain colours.
     */
    public final void addValueRow(LinearLayout parent, String label, double value, boolean highlight) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        setPaddingDp(row, 4, 0, 4, 0);
        row.setBackground(ChatUtils.createRoundedBackground(activity, highlight ? -201493 : -1575701, 6));
        int col = highlight ? -1100744 : -16749245;
        ChatUtils.addWeighted(1.0F, 0, -2, row, createStyledText(label, 9, col, true));
        row.addView(createStyledText(formatPrice(value), 9, col, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 21f));
        p.topMargin = ChatUtils.dpToPx(activity, 4f);
        parent.addView(row, p);
    }

    /**
     * Demo mode only shows a summary dialog. Live mode sends a market estimate at once; condition
     * orders, and limit orders outside the batch card, ask for a price in a dialog; a batch limit
     * order takes its price from the card's input.
     */
    public final void showOrderDialog(boolean isBuy) {
        if (api == null) {
            showDemoDialog("\u8ba2\u5355\u9884\u89c8", getCurrentSymbol().code + " \u00b7 " + getCurrentSymbol().market
                + "\n" + (isBuy ? "\u505a\u591a" : "\u505a\u7a7a") + "  " + quantity + " \u624b \u00b7 \u5168\u4ed3 " + leverage + "\u500d\n"
                + new String[]{"\u5e02\u4ef7", "\u9650\u4ef7", "\u6761\u4ef6\u5355"}[orderTypeIndex] + " \u00b7 " + buildStatusText()
                + "\n\u6b62\u635f\uff1a" + (stopLossEnabled ? ChatUtils.concat(new StringBuilder(), stopLossPoints, " \u70b9") : "\u672a\u542f\u7528")
                + "    \u6b62\u76c8\uff1a" + (takeProfitEnabled ? ChatUtils.concat(new StringBuilder(), takeProfitPoints, " \u70b9") : "\u672a\u542f\u7528"));
            return;
        }
        // busy blocks every live order action.
        if (busy) return;
        String symbol = getCurrentSymbol().name;
        String code = getCurrentSymbol().code;
        String side = isBuy ? "long" : "short";
        int indexA = orderTypeIndex;
        // Order type 1 is limit and 2 trigger; the same index picks the display label.
        String btype = indexA == 1 ? "limit" : (indexA == 2 ? "trigger" : "market");
        String ptype = indexA == 1 ? "\u9650\u4ef7" : (indexA == 2 ? "\u6761\u4ef6" : "\u5e02\u4ef7");
        boolean needLimit = indexA != 0;
        final int SquadLen = leverage;
        if (!needLimit) {
            requestEstimate(SquadLen, symbol, code, side, btype, ptype, "");
            return;
        }
        // Reached only for non-market orders, so the dialog always asks for a price.
        if (!batchConfirm || indexA != 1) {
            LinearLayout box = ChatUtils.createVerticalLayout(activity);
            setPaddingDp(box, 20, 8, 20, 4);
            box.addView(createStyledText(ChatUtils.builderOf(code, " \u00b7 ").append(isBuy ? "\u505a\u591a" : "\u505a\u7a7a")
                    .append(" \u00b7 ").append(SquadLen).append("\u500d").toString(), 14, -15195617, true));
            EditText et = new EditText(activity);
            if (needLimit) {
                et.setHint(orderTypeIndex == 1 ? "\u9650\u4ef7" : "\u89e6\u53d1\u4ef7");
                et.setInputType(8194);
                box.addView(et);
                // The comparison word follows isBuy for a limit order and the opposite for a
                // trigger order.
                box.addView(createStyledText(ChatUtils.concat("\u62a5\u4ef7",
                        (orderTypeIndex == 1 ? isBuy : !isBuy) ? "\u4e0d\u9ad8\u4e8e" : "\u4e0d\u4f4e\u4e8e",
                        "\u8bbe\u5b9a\u4ef7\u683c\u65f6\u8fdb\u5165\u6210\u4ea4"), 12, -9076616, false));
            }
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(ptype.concat("\u59d4\u6258")).setView(box)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u9884\u4f30\u6ee1\u4ed3", null).create();
            // The positive button has no listener of its own; OrderDialogListener receives
            // everything needed to validate the price and send the estimate.
            dialog.setOnShowListener(new OrderDialogListener(SquadLen, dialog, et, symbol, code, side, btype, ptype, this));
            dialog.show();
        } else {
            EditText et = priceInput;
            if (et == null) return;
            // An empty result from normalizeAmount blocks the request and keeps focus on the field.
            String raw = normalizeAmount(priceText);
            if (raw.isEmpty()) {
                et.setError("\u8bf7\u8f93\u5165\u5927\u4e8e 0 \u7684\u9650\u4ef7\uff0c\u6700\u591a\u516d\u4f4d\u5c0f\u6570");
                et.requestFocus();
                return;
            }
            // The keyboard is hidden and focus cleared before the estimate so the preview is not
            // covered.
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            et.clearFocus();
            requestEstimate(SquadLen, symbol, code, side, btype, ptype, raw);
        }
    }

    /**
     * Standard list card: vertical gradient, 15dp corners, 1dp border and 2dp elevation.
     */
    public final LinearLayout createCard() {
        LinearLayout card = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(card, 11, 10, 11, 10);
        GradientDrawable bg = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{-1, -197124}
        );
        bg.setCornerRadius(ChatUtils.dpToPx(activity, 15f));
        bg.setStroke(ChatUtils.dpToPx(activity, 1f), -1577752);
        card.setBackground(bg);
        card.setElevation(ChatUtils.dpToPx(activity, 2f));
        return card;
    }

    /**
     * Height match-parent makes side-by-side cards stretch to the tallest one.
     */
    public final void addWeightedChild(LinearLayout parent, LinearLayout child, float weight, int leftMarginDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, weight);
        p.leftMargin = ChatUtils.dpToPx(activity, leftMarginDp);
        parent.addView(child, p);
    }

    /**
     * Fixed 53dp label column and a 32dp-tall control filling the rest; heightDp sets the outer
     * row.
     */
    public final void addLabeledView(LinearLayout parent, String label, View view, int heightDp) {
        ViewGroup row = ChatUtils.createCenteredRow(activity);
        TextView lb = createStyledText(label, 10, -15195617, true);
        setPaddingDp(lb, 0, 0, 3, 0);
        row.addView(lb, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 53f), -2));
        row.addView(view, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 32f), 1f));
        addSection(parent, row, heightDp);
    }

    /**
     * When the balance is unknown every row shows the dash, not only the balance row; formatAmount
     * checks hidden first, so bullets still win.
     */
    public final void addAmountRow(LinearLayout parent, String iconRes, String label, long value) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        setPaddingDp(row, 8, 4, 8, 4);
        row.setMinimumHeight(ChatUtils.dpToPx(activity, 39f));
        row.addView(createIcon(-16749245, iconRes), new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 20f), ChatUtils.dpToPx(activity, 20f)));
        TextView nameView = createStyledText(label, 14, -15195617, false);
        setPaddingDp(nameView, 8, 0, 4, 0);
        ChatUtils.addWeighted(1.0F, 0, -2, row, nameView);
        row.addView(createStyledText(formatAmount(availableBalance < 0L ? -1L : value), 15, -15195617, true));
        parent.addView(row);
        View divider = new View(activity);
        divider.setBackgroundColor(-1840154);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 1f)));
    }

    /**
     * The toast always shows; voice is added only on the batch layout when the alert_voice
     * preference is on.
     */
    public final void speakAlert(String text) {
        showMessage(text, true, batchConfirm && prefs.getBoolean("alert_voice", false));
    }

    public final void addSection(LinearLayout parent, ViewGroup view, int heightDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, heightDp));
        p.topMargin = ChatUtils.dpToPx(activity, 4f);
        parent.addView(view, p);
    }

    /**
     * Padding values are given in dp and converted here.
     */
    public final void setPaddingDp(View view, int l, int t, int r, int b) {
        view.setPadding(ChatUtils.dpToPx(activity, l), ChatUtils.dpToPx(activity, t), ChatUtils.dpToPx(activity, r), ChatUtils.dpToPx(activity, b));
    }

    /**
     * Voice needs an active, attached panel. A ready engine speaks at once with a new utterance id
     * each time; otherwise the text waits in pendingSpeech, where a newer alert replaces an older
     * one, and an engine is created only if none exists.
     */
    public final void showMessage(String text, boolean toast, boolean voice) {
        if (toast) ChatUtils.showToast(activity, text);
        if (voice && active && isAttachedToWindow()) {
            if (ttsReady) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());
                return;
            }
            // Spoken once the engine finishes initializing.
            pendingSpeech = text;
            if (tts == null) {
                // The sequence number lets the init listener be matched against ttsInitSeq, which
                // stopSpeech increments.
                int seq = ++ttsInitSeq;
                tts = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(this, seq));
            }
        }
    }

    /**
     * Copies game settings into the settings view, the game stake picker and the current
     * instrument, then tries the daily banner. Missing keys fall back to the defaults written in
     * each opt call.
     */
    public final void bindSettings(JSONObject settings) {
        this.settingsJson = settings;
        GameSettingsView footerPanel = this.footerPanel;
        // "hsi" is no longer offered and falls back to "nq".
        String symbol = "hsi".equals(settings.optString("symbol")) ? "nq" : settings.optString("symbol");
        // The saved coin selects the matching index of the three coin codes; with no match the
        // previous selection stays.
        for (int indexA = 0; indexA < 3; indexA++) {
            if (GameSettingsView.coinCodes[indexA].equals(symbol)) footerPanel.selectedCoin = indexA;
        }
        for (int indexA = 0; indexA < 3; indexA++) {
            if (GameSettingsView.coinLimits[indexA] == settings.optLong("stakeCents")) footerPanel.selectedAmount = indexA;
        }
        footerPanel.startMinutes = settings.optInt("startMinute", -1);
        footerPanel.endMinutes = settings.optInt("endMinute", -1);
        // Stored in hundredths and shown without trailing zeros: the default 1000000 shows as
        // "10000" and 300000 as "3000".
        BigDecimal dailyStake = BigDecimal.valueOf(settings.optLong("dailyStakeCents", 1000000L), 2);
        footerPanel.dailyLimitInput.setText((dailyStake.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : dailyStake.stripTrailingZeros())
                .toPlainString());
        BigDecimal dailyLoss = BigDecimal.valueOf(settings.optLong("dailyLossCents", 300000L), 2);
        footerPanel.dailyLossInput.setText((dailyLoss.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : dailyLoss.stripTrailingZeros())
                .toPlainString());
        footerPanel.setPauseLossCount(settings.optInt("streak", 3));
        footerPanel.autoPauseSwitch.setChecked(settings.optBoolean("pause", true));
        footerPanel.orderAlertSwitch.setChecked(settings.optBoolean("orderAlerts", true));
        footerPanel.voiceSwitch.setChecked(settings.optBoolean("voice", false));
        footerPanel.dailySettleSwitch.setChecked(settings.optBoolean("dailyAlerts", true));
        footerPanel.refreshState();
        long stakeCents = settings.optLong("stakeCents");
        TradeGameView gameHost = this.gameHost;
        // Example: with a chip value of 50, unitCents is 5000, so a 15000 stake selects that chip
        // with betCount 3. A stake that no chip divides changes neither field.
        if (stakeCents > 0L && stakeCents <= 99999999900L) {
            // Picks the largest unit that divides the stake evenly.
            for (int unit = gameHost.chipValues.length - 1; unit >= 0; unit--) {
                long unitCents = gameHost.chipValues[unit] * 100L;
                if (stakeCents % unitCents != 0L) continue;
                gameHost.selectedChip = unit;
                gameHost.betCount = (int) (stakeCents / unitCents);
                // The game view is redrawn only when it has been built, which countLabel marks.
                if (gameHost.countLabel != null) {
                    gameHost.refreshView();
                }
                break;
            }
        }
        // Here a missing symbol defaults to btc, and hsi again maps to nq.
        String coin = settings.optString("symbol", "btc");
        if ("hsi".equals(coin)) coin = "nq";
        for (int indexA = 0; indexA < 4; indexA++) {
            if (instruments[indexA].name.equals(coin)) {
                // The mode switch is skipped before construction finishes and when the instrument
                // is already selected.
                if (ready && instrumentIndex != indexA) {
                    setMode(indexA, defaultLeverage);
                }
                this.selectedCoinIndex = indexA;
                break;
            }
        }
        // The banner needs settingsJson, which was set at the top of this method.
        showDailySettlementBanner();
    }

  /**
   * Builds the trade page below the market area: the order tabs with live counts, then either the
   * game page, the game records, the batch order card, the plain form with a price box, or the
   * order lists, and finally the sell and buy buttons where they apply.
   */
  public final void updateOrderForm() {
    if (gameHost != null) buildGamePanel();

    LinearLayout tabs2 = ChatUtils.createCenteredRow(activity);
    // In game mode both counts come from the game records; otherwise they come from open positions
    // and pending entrusts.
    int positionCount = gameMode ? orderStore.positions.size() : countOpenOrders();
    int pendingCount;
    if (gameMode) {
      pendingCount = (int) orderStore.pendingOrders.stream().filter(new IdMatchPredicate(0)).count();
    } else if (orders != null) {
      pendingCount = 0;
      for (int i = 0; i < orders.length(); i++) {
        JSONObject o = orders.optJSONObject(i);
        if (o != null && "pending".equals(o.optString("status"))) pendingCount++;
      }
    } else {
      pendingCount = 0;
    }
    // Tab titles carry their counts, e.g. 3 open positions show as the positions label with "(3)".
    String[] titles = {gameMode ? "交易游戏" : "交易下单", ChatUtils.concat(positionCount, "持仓(", ")"), ChatUtils.concat(pendingCount, "委托(", ")"), "历史"};
    tabs2.setTag("trade-order-tabs");
    for (int i = 0; i < 4; i++) {
      LinearLayout tabItem = ChatUtils.createVerticalLayout(activity);
      int color = marketType == i ? 0xff006d43 : 0xff55606a;
      TextView tab = createStyledText(titles[i], 14, color, true);
      tab.setGravity(Gravity.CENTER);
      tab.setMinHeight(ChatUtils.dpToPx(activity, 42));

      // 交易游戏 tab 带手柄图标
      if (i == 0 && gameMode) {
        tab.setTextSize(13);
        tab.setSingleLine(true);
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        row.setGravity(Gravity.CENTER);
        row.addView(createIcon(color, "gamepad"), new LayoutParams(
          ChatUtils.dpToPx(activity, 17), ChatUtils.dpToPx(activity, 17)
        ));
        setPaddingDp(tab, 3, 0, 0, 0);
        row.addView(tab);
        tabItem.addView(row);
      } else {
        tabItem.addView(tab);
      }

      View indicator = new View(activity);
      indicator.setBackground(ChatUtils.createRoundedBackground(activity, marketType == i ? 0xff006d43 : Color.TRANSPARENT, 2));
      LayoutParams iParams = new LayoutParams(-1, ChatUtils.dpToPx(activity, 2));
      iParams.setMargins(ChatUtils.dpToPx(activity, 16), 0, ChatUtils.dpToPx(activity, 16), 0);
      tabItem.addView(indicator, iParams);

      tabItem.setContentDescription(titles[i]);
      tabItem.setOnClickListener(new ChoiceClickListener2(this, i, 4));
      // The game tab gets a slightly larger weight to fit its icon.
      float weight = (i == 0 && gameMode) ? 1.17f : 1.0f;
      tabs2.addView(tabItem, new LayoutParams(0, -2, weight));
    }
    addWithTopMargin(tabs2, 4);

    if (marketType > 0 && gameMode) {
      View frag = orderStore;
      // A view can have only one parent, so the shared records view is detached from its old
      // container before being added again.
      ViewParent oldP = frag.getParent();
      if (oldP instanceof ViewGroup) ((ViewGroup) oldP).removeView(frag);
      orderStore.setTab(marketType);
      addWithTopMargin(frag, 6);
      return;
    }
    // Game tab: the shared game view is detached, emptied and refilled with the hero, the
    // instrument and price row, order source, target points, chip amounts, totals and direction
    // buttons; then refreshView and refreshPrice fill in the figures.
    if (marketType == 0 && gameMode) {
      TradeGameView gamePage = gameHost;
      ViewParent oldParent = gamePage.getParent();
      if (oldParent instanceof ViewGroup) ((ViewGroup) oldParent).removeView(gamePage);

      MarketSnapshot symbol = getCurrentSymbol();
      String nextGameType = symbol.name;
      String nextGameTypeLabel = tradingSymbol(symbol);
      View nextTypeIcon = createAssetIcon(symbol);
      TrendChartView cardCover = new TrendChartView(this, items);
      NativeChatActivity context = gamePage.activity;
      // 切换品种时清空限价
      if (!gamePage.gameType.equals(nextGameType)) {
        gamePage.sourceName = "";
      }
      gamePage.gameType = nextGameType;
      gamePage.gameTypeLabel = nextGameTypeLabel;
      // All old children are dropped because every label reference below is re-assigned to newly
      // built views.
      gamePage.removeAllViews();

      TextView gameTypeTitle = gamePage.createAutoSizeText("交易小游戏", 21, 0xffffe297, true);
      gameTypeTitle.setGravity(Gravity.CENTER);
      gameTypeTitle.setIncludeFontPadding(false);
      gameTypeTitle.setShadowLayer(gamePage.dp(2), 0, gamePage.dp(1), 0xff174629);
      TextView heroSubtitle = gamePage.createAutoSizeText("用小资金体验大行情 · 猜涨跌赚收益", 10, 0xffecfaef, false);
      heroSubtitle.setGravity(Gravity.CENTER);
      heroSubtitle.setIncludeFontPadding(false);
      heroSubtitle.setShadowLayer(gamePage.dp(2), 0, gamePage.dp(1), 0xff003522);

      ViewGroup hero = new AssetBonusBanner(context, gameTypeTitle, heroSubtitle);

      ImageView heroImage = new ImageView(context);
      heroImage.setImageResource(cn.cyvenor.qingchat.R.drawable.trade_game_banner);
      heroImage.setScaleType(ImageView.ScaleType.FIT_XY);
      heroImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));

      hero.addView(gameTypeTitle, new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP));
      hero.addView(heroSubtitle, new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP));
      gamePage.addView(hero, new LayoutParams(-1, gamePage.dp(77)));

      LinearLayout card = gamePage.createColumn();
      gamePage.setPaddingDp(card, 11, 8, 11, 10);
      card.setBackground(gamePage.roundedBackground(0xfffdfefc, 15, 0xffedf0ed));

      // 1. 品种与当前价格行
      LinearLayout priceRow = gamePage.createRow();

      LinearLayout tradeAssetPill = gamePage.createRow();
      gamePage.setPaddingDp(tradeAssetPill, 7, 4, 5, 4);
      tradeAssetPill.setBackground(gamePage.roundedBackground(0xfff0f5f0, 9, 0xffe4e8e3));
      tradeAssetPill.addView(nextTypeIcon, new LayoutParams(gamePage.dp(26), gamePage.dp(26)));

      LinearLayout pn = gamePage.createColumn();
      gamePage.setPaddingDp(pn, 5, 0, 0, 0);
      pn.addView(gamePage.createText("交易品种", 10, 0xff56605a, false));

      TextView ns = gamePage.createText(nextGameTypeLabel, 12, 0xff131a18, true);
      tradeAssetPill.addView(pn, ChatUtils.addWithParams(1f, 0, -2, pn, ns));
      tradeAssetPill.addView(gamePage.createText("⌄", 15, 0xff035735, true));

      tradeAssetPill.setContentDescription("切换交易品种");
      tradeAssetPill.setOnClickListener(new DialogClickListener3(gamePage, 2));

      priceRow.addView(tradeAssetPill, new LayoutParams(0, gamePage.dp(49), 0.89f));

      gamePage.addSpacer(priceRow, 7);

      FrameLayout pPanel = new FrameLayout(context);
      pPanel.setBackground(gamePage.roundedBackground(0xfff0f5f0, 9, 0xffe4e8e3));
      pPanel.setClipToOutline(true);
      // 右下角迷你走势图
      gamePage.overlayFrame = new FrameLayout(context);
      FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
        gamePage.dp(64), gamePage.dp(36), Gravity.END | Gravity.BOTTOM);
      overlayLp.rightMargin = gamePage.dp(3);
      overlayLp.bottomMargin = gamePage.dp(4);
      pPanel.addView(gamePage.overlayFrame, overlayLp);
      ViewGroup existingOverlay = gamePage.overlayFrame;
      if (existingOverlay != null) {
        existingOverlay.removeAllViews();
        gamePage.overlayFrame.addView(cardCover, new FrameLayout.LayoutParams(-1, -1));
      }

      LinearLayout priceColumn = gamePage.createColumn();
      priceColumn.setGravity(Gravity.CENTER_VERTICAL);
      gamePage.setPaddingDp(priceColumn, 7, 0, 0, 0);
      priceColumn.addView(gamePage.createText("当前价格", 10, 0xff56605a, false));
      gamePage.hintLabel = gamePage.createAutoSizeText("—", 17, 0xff035735, true);
      priceColumn.addView(gamePage.hintLabel, new LayoutParams(-1, gamePage.dp(23)));
      FrameLayout.LayoutParams priceLp = new FrameLayout.LayoutParams(-1, -1);
      // 右侧给走势图留位
      priceLp.rightMargin = gamePage.dp(67);
      pPanel.addView(priceColumn, priceLp);
      priceRow.addView(pPanel, new LayoutParams(0, gamePage.dp(49), 1.11f));
      gamePage.addSpacedView(card, priceRow, 0);

      // 2. 开单方式
      LinearLayout limitRow = gamePage.createRow();
      // An empty sourceName means a market order; otherwise the limit price is shown.
      TextView trust = gamePage.createText(gamePage.sourceName.isEmpty() ? "市价开单   ▾" : ChatUtils.concat(new StringBuilder("限价 "), gamePage.sourceName, "   ▾"), 11, 0xff035735, true);
      gamePage.setPaddingDp(trust, 7, 4, 7, 4);
      trust.setBackground(gamePage.roundedBackground(0xfff0f5f0, 8, 0xffe4e8e3));
      limitRow.addView(trust);

      trust.setOnClickListener(new TaggedClickListener(gamePage, trust, 5));
      gamePage.addSpacedView(card, limitRow, 6);

      // 3. 目标分区
      ViewGroup targetRow = gamePage.createIconLabel("选择目标点数", "gameTarget");

      TextView del = gamePage.createText("按点数试算", 10, 0xff56605a, false);
      gamePage.setPaddingDp(del, 5, 0, 0, 0);
      targetRow.addView(del);
      gamePage.addSpacedView(card, targetRow, 10);

      // 4. 目标点数选择
      LinearLayout tabsRow = gamePage.createRow();
      for (int i = 0; i < 3; i++) {
        LinearLayout item = gamePage.createColumn();
        item.setGravity(Gravity.CENTER);
        gamePage.setPaddingDp(item, 3, 4, 3, 4);

        LinearLayout point = gamePage.createRow();
        point.setGravity(Gravity.CENTER);
        point.addView(new IconView2(context, "gameTarget", 0xff035735), new LayoutParams(gamePage.dp(16), gamePage.dp(16)));
        TextView p = gamePage.createText("", 13, 0xff131a18, true);
        // The label, profit, tab and check arrays are filled by index so the game view can update
        // each option later.
        gamePage.pointLabels[i] = p;
        gamePage.setPaddingDp(p, 3, 0, 0, 0);
        point.addView(p);
        item.addView(point);

        TextView profit = gamePage.createText("", 11, 0xff035735, true);
        gamePage.setPaddingDp(profit, 0, 4, 0, 0);
        profit.setGravity(Gravity.CENTER);
        item.addView(profit);
        gamePage.profitLabels[i] = profit;

        gamePage.tabViews[i] = item;
        item.setFocusable(true);
        item.setOnClickListener(new SelectionClickListener(gamePage, i, 0));

        if (i > 0) gamePage.addSpacer(tabsRow, 5);

        // 选项右上角的选中标记
        FrameLayout tabWrap = new FrameLayout(context);
        tabWrap.addView(item, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout checkBg = new FrameLayout(context);
        checkBg.setBackground(gamePage.roundedBackground(0xff10914d, 10, 0xff10914d));
        checkBg.addView(new IconView2(context, "requestCheck", 0xffffffff), new FrameLayout.LayoutParams(gamePage.dp(11), gamePage.dp(11), Gravity.CENTER));
        checkBg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gamePage.dp(16), gamePage.dp(16), Gravity.END | Gravity.TOP);
        lp.rightMargin = gamePage.dp(2); lp.topMargin = gamePage.dp(2);
        tabWrap.addView(checkBg, lp);
        gamePage.tabCheckIcons[i] = checkBg;

        tabsRow.addView(tabWrap, new LayoutParams(0, gamePage.dp(51), 1f));
      }
      gamePage.addSpacedView(card, tabsRow, 5);

      // 5. 单手金额
      gamePage.addSpacedView(card, gamePage.createIconLabel("单手金额（固定选择）", "layers"), 10);

      LinearLayout chipSelectorPanel = gamePage.createRow();
      // One chip per chip value, each showing its amount and reporting its index when tapped.
      for (int i = 0; i < gamePage.chipValues.length; i++) {
        TextView chip = gamePage.createAutoSizeText("¥".concat(TradeGameView.formatAmount(BigDecimal.valueOf(gamePage.chipValues[i]))), 12, 0xff131a18, true);
        chip.setGravity(Gravity.CENTER);
        gamePage.setPaddingDp(chip, 2, 0, 2, 0);
        chip.setContentDescription("单手金额" + gamePage.chipValues[i] + "元");
        chip.setOnClickListener(new SelectionClickListener(gamePage, i, 1));
        chip.setFocusable(true);

        if (i > 0) gamePage.addSpacer(chipSelectorPanel, 4);
        chipSelectorPanel.addView(chip, new LayoutParams(0, gamePage.dp(33), 1f));
        gamePage.chipButtons[i] = chip;
      }
      gamePage.addSpacedView(card, chipSelectorPanel, 5);

      // 6. 计算行
      LinearLayout totalRow = gamePage.createRow();
      totalRow.setGravity(Gravity.TOP);

      LinearLayout k = gamePage.createColumn();
      k.addView(gamePage.createIconLabel("购买手数", "layers"));

      LinearLayout stepper = gamePage.createRow();
      gamePage.setPaddingDp(stepper, 3, 0, 3, 0);
      stepper.setBackground(gamePage.roundedBackground(0xfff7f9f7, 9, 0xffe4e8e3));
      gamePage.decrementButton = gamePage.createButton("−", new QuantityStepper(gamePage, 0));
      gamePage.incrementButton = gamePage.createButton("+", new QuantityStepper(gamePage, 1));
      gamePage.decrementButton.setContentDescription("减少一手");
      gamePage.incrementButton.setContentDescription("增加一手");
      stepper.addView(gamePage.decrementButton, new LayoutParams(gamePage.dp(26), gamePage.dp(28)));
      gamePage.countLabel = gamePage.createAutoSizeText("", 15, 0xff131a18, true);
      gamePage.countLabel.setGravity(Gravity.CENTER);
      gamePage.setPaddingDp(gamePage.countLabel, 1, 0, 1, 0);
      stepper.addView(gamePage.countLabel, new LayoutParams(0, gamePage.dp(27), 1f));
      stepper.addView(gamePage.incrementButton, new LayoutParams(gamePage.dp(26), gamePage.dp(28)));
      gamePage.addMarginedView(k, stepper, 5, 38);
      ChatUtils.addSized(0, -2, 1.39f, totalRow, k);

      gamePage.addSpacer(totalRow, 6);
      View div = new View(context);
      div.setBackgroundColor(0xffe4e8e3);
      LayoutParams divLp = new LayoutParams(gamePage.dp(1), gamePage.dp(48));
      divLp.topMargin = gamePage.dp(8);
      totalRow.addView(div, divLp);
      gamePage.addSpacer(totalRow, 6);

      LinearLayout amountPanel = gamePage.createColumn();
      amountPanel.setGravity(Gravity.CENTER_HORIZONTAL);
      amountPanel.addView(gamePage.createText("总投入金额", 11, 0xff131a18, true));
      gamePage.amountLabel = gamePage.createAutoSizeText("", 20, 0xff035735, true);
      gamePage.amountLabel.setGravity(Gravity.CENTER);
      gamePage.addMarginedView(amountPanel, gamePage.amountLabel, 5, 38);
      ChatUtils.addSized(0, -2, 1f, totalRow, amountPanel);

      gamePage.addSpacer(totalRow, 4);
      LinearLayout profitPanel = gamePage.createColumn();
      profitPanel.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView feeBadge = gamePage.createText("预计毛收益", 10, 0xff035735, true);
      gamePage.setPaddingDp(feeBadge, 5, 2, 5, 2);
      feeBadge.setBackground(gamePage.roundedBackground(0xffe5f2d7, 10, 0xffe5f2d7));
      profitPanel.addView(feeBadge);
      gamePage.profitLabel = gamePage.createAutoSizeText("", 18, 0xff035735, true);
      gamePage.profitLabel.setGravity(Gravity.CENTER);
      gamePage.addMarginedView(profitPanel, gamePage.profitLabel, 2, 24);
      gamePage.reverseProfitLabel = gamePage.createAutoSizeText("", 10, 0xffc52525, true);
      gamePage.reverseProfitLabel.setGravity(Gravity.CENTER);
      gamePage.addMarginedView(profitPanel, gamePage.reverseProfitLabel, 0, 17);
      ChatUtils.addSized(0, -2, 1f, totalRow, profitPanel);
      gamePage.addSpacedView(card, totalRow, 10);

      gamePage.minTotalLabel = gamePage.createText("", 10, 0xff56605a, false);
      gamePage.addSpacedView(card, gamePage.minTotalLabel, 3);
      gamePage.fundSourceLabel = gamePage.createText("", 11, 0xff035735, true);
      gamePage.setPaddingDp(gamePage.fundSourceLabel, 7, 4, 7, 4);
      gamePage.fundSourceLabel.setBackground(gamePage.roundedBackground(0xfff0f5f0, 8, 0xffe4e8e3));
      gamePage.fundSourceLabel.setOnClickListener(new DialogClickListener3(gamePage, 0));
      gamePage.addSpacedView(card, gamePage.fundSourceLabel, 5);

      TextView rules = gamePage.createText("ⓘ  游戏规则    正向或反向触价后自动结算。   ›", 11, 0xff035735, true);
      gamePage.setPaddingDp(rules, 8, 7, 8, 7);
      rules.setBackground(gamePage.roundedBackground(0xfff0f5f0, 9, 0xffe4e8e3));
      rules.setOnClickListener(new DialogClickListener3(gamePage, 1));

      gamePage.addSpacedView(card, rules, 9);

      // 7. 底部按钮
      LinearLayout actionsRow = gamePage.createRow();
      actionsRow.addView(gamePage.createDirectionButton("↓  看跌（做空）", false), new LayoutParams(0, gamePage.dp(46), 1f));
      gamePage.addSpacer(actionsRow, 6);
      actionsRow.addView(gamePage.createDirectionButton("↑  看涨（做多）", true), new LayoutParams(0, gamePage.dp(46), 1f));
      gamePage.addSpacedView(card, actionsRow, 8);

      gamePage.addView(card, new LayoutParams(-1, -2));
      // refreshView fills the labels just created and refreshPrice writes the current quote into
      // hintLabel.
      gamePage.refreshView();
      refreshPrice();
      addWithTopMargin(gamePage, 6);
      return;
    }
    // Batch card: parameters on the left, stop and profit protection on the right, buttons
    // appended at the end of this method.
    if (marketType == 0 && batchConfirm) {
      LinearLayout card = createCard();
      LinearLayout limitPanel = ChatUtils.createCenteredRow(activity);
      LinearLayout paramsPanel = ChatUtils.createVerticalLayout(activity);
      LinearLayout protectCol = ChatUtils.createVerticalLayout(activity);
      limitPanel.setGravity(Gravity.TOP);
      // Kept so the buy and sell row can be added inside this card later in the method.
      this.batchOrderLayout = card;
      setPaddingDp(card, 10, 10, 10, 8);
      setPaddingDp(paramsPanel, 0, 0, 8, 0);
      setPaddingDp(protectCol, 8, 0, 0, 0);
      paramsPanel.setTag("order-parameters");
      protectCol.setTag("order-protection");
      limitPanel.addView(paramsPanel, new LayoutParams(0, -2, 1f));
      // 左右两栏之间的竖向分隔线
      View vsep = new View(activity);
      vsep.setBackgroundColor(0xffe8ecea);
      limitPanel.addView(vsep, new LayoutParams(ChatUtils.dpToPx(activity, 1), -1));
      ChatUtils.addSized(0, -2, 1f, limitPanel, protectCol);
      card.addView(limitPanel);
      paramsPanel.addView(createIconLabel("交易参数", "layers"), new LayoutParams(-1, ChatUtils.dpToPx(activity, 38)));
      LinearLayout tt = ChatUtils.createCenteredRow(activity);
      String[] orderTypes = {"市价", "限价"};
      for (int i = 0; i < orderTypes.length; i++) {
        TextView orderTypeButton = createSmallButton(orderTypes[i], orderTypeIndex == i, false, new SettingsUpdateRunnable(this, i, 0));
        orderTypeButton.setTextSize(10);
        addWeighted(tt, orderTypeButton);
      }
      addSection(paramsPanel, tt, 36);

      // Created for both order types but added to the layout only for market orders;
      // refreshTradeFields still writes to it.
      marketPriceView = createStyledText("—", 11, 0xff18221f, true);
      marketPriceView.setGravity(Gravity.CENTER_VERTICAL);
      setPaddingDp(marketPriceView, 5, 0, 5, 0);
      marketPriceView.setMaxLines(1);
      marketPriceView.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1,
        TypedValue.COMPLEX_UNIT_SP);
      // instrumentIndex of 2 switches the suffix to HKD. Every other value shows USDT.
      String quoteLabel = instrumentIndex == 2 ? "HKD" : "USDT";
      LinearLayout limit = ChatUtils.createCenteredRow(activity);
      limit.setBackground(createBorderedBackground(0xfff1f3f6, 7, 0xffe0e4e8));
      // The limit input is rebuilt with the last typed text from priceText, and ChangeWatcher
      // receives this panel.
      if (orderTypeIndex == 1) {
        priceInput = new EditText(activity);
        priceInput.setTag("order-limit-price");
        priceInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setSingleLine(true);
        priceInput.setTextSize(11);
        priceInput.setTextColor(0xff18221f);
        priceInput.setBackgroundColor(Color.TRANSPARENT);
        priceInput.setHint("输入价格");
        priceInput.setText(priceText);
        priceInput.setSelectAllOnFocus(true);
        setPaddingDp(priceInput, 5, 0, 2, 0);
        limit.addView(priceInput, new LayoutParams(0, -1, 1f));
        priceInput.addTextChangedListener(new ChangeWatcher(17, this));
      } else {
        ChatUtils.addWeighted(1f, 0, -1, limit, marketPriceView);
      }
      TextView suffix = createStyledText(quoteLabel, 8, 0xff758078, true);
      setPaddingDp(suffix, 0, 0, 4, 0);
      limit.addView(suffix);
      addLabeledView(paramsPanel, "入场价", limit, 34);

      LinearLayout lev = ChatUtils.createCenteredRow(activity);
      for (int v : leverageOptions) {
        TextView leverageButton = createSmallButton(v + "x", leverage == v, false, new SettingsUpdateRunnable(this, v, 1));
        leverageButton.setTextSize(9);
        setPaddingDp(leverageButton, 0, 2, 0, 2);
        addWeighted(lev, leverageButton);
      }
      addLabeledView(paramsPanel, "杠杆倍数", lev, 36);

      TextView full = createStyledText("全仓", 11, 0xff18221f, true);
      full.setGravity(Gravity.CENTER_VERTICAL);
      setPaddingDp(full, 6, 0, 4, 0);
      full.setBackground(createBorderedBackground(0xfff1f3f6, 7, 0xffe0e4e8));
      addLabeledView(paramsPanel, "保证金", full, 36);

      LinearLayout balanceCol = ChatUtils.createVerticalLayout(activity);
      balanceCol.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout balanceLine = ChatUtils.createCenteredRow(activity);
      ChatUtils.addWeighted(1f, 0, -2, balanceLine, createStyledText("可用余额", 9, 0xff758078, true));
      long balance = availableBalance;
      String balanceText = balance >= 0L ? formatYuan(balance) : "—";
      balanceLine.addView(createStyledText(balanceText, 11, 0xff006d43, true));
      LayoutParams balanceLp = new LayoutParams(-1, -2);
      balanceLp.bottomMargin = ChatUtils.dpToPx(activity, 3);
      balanceCol.addView(balanceLine, balanceLp);
      // A fixed full bar with 0–100% marks, matching the full-position mode.
      ProgressBar sl = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      sl.setProgress(100);
      sl.setProgressTintList(ColorStateList.valueOf(0xff006d43));
      LayoutParams slLp = new LayoutParams(-1, ChatUtils.dpToPx(activity, 7));
      slLp.bottomMargin = ChatUtils.dpToPx(activity, 4);
      balanceCol.addView(sl, slLp);
      ViewGroup pr = ChatUtils.createCenteredRow(activity);
      for (String p : new String[]{"0%", "25%", "50%", "75%", "100%"}) {
        TextView tv = createStyledText(p, 9, p.equals("100%") ? 0xff006d43 : 0xff758078, p.equals("100%"));
        tv.setGravity(Gravity.CENTER);
        pr.addView(tv, new LayoutParams(0, ChatUtils.dpToPx(activity, 13), 1f));
      }
      balanceCol.addView(pr);
      addSection(paramsPanel, balanceCol, 44);

      protectCol.addView(createIconLabel("止盈止损", "shield"), new LayoutParams(-1, ChatUtils.dpToPx(activity, 38)));
      // The profit row is built first and fills slot 1 of triggerPriceViews, then the stop row
      // fills slot 0, which refreshTradeFields checks.
      addSection(protectCol, createStopRow(false), 36);
      addSection(protectCol, createStopRow(true), 34);
      LinearLayout est = ChatUtils.createCenteredRow(activity);
      // Direction buttons for the estimate show the current side selected.
      addWeighted(est, createSmallButton("做多预估", isLongSelected, false, new ChatActionRunnable3(this, 0)));
      addWeighted(est, createSmallButton("做空预估", !isLongSelected, false, new ChatActionRunnable3(this, 1)));
      addSection(protectCol, est, 36);
      addSection(protectCol, createForecastRow(false), 36);
      ViewGroup vb = new FrameLayout(activity);
      vb.addView(createForecastRow(true), new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 36), Gravity.TOP));
      addSection(protectCol, vb, 44);

      addWithTopMargin(card, 6);
      // Fills the stop and profit labels now that every slot exists.
      refreshTradeFields();
    } else if (marketType == 0) {
      LinearLayout form = ChatUtils.createCenteredRow(activity);
      form.setGravity(Gravity.TOP);

      // buildOrderPanel fills this layout, so it must be assigned first.
      orderFormLayout = createCard2();
      orderFormLayout.setTag("trade-order-form");
      setPaddingDp(orderFormLayout, 8, 7, 8, 9);
      ChatUtils.addSized(0, -1, 1.48f, form, orderFormLayout);

      LinearLayout book = createCard2();
      setPaddingDp(book, 7, 7, 7, 9);
      LinearLayout bookTabs = ChatUtils.createCenteredRow(activity);
      addWeighted(bookTabs, createTabButton("盘口", new ChatActionRunnable3(this, 2), activeTab == 0));
      addWeighted(bookTabs, createTabButton("成交", new ChatActionRunnable3(this, 4), activeTab == 1));
      book.addView(bookTabs);
      LinearLayout head = ChatUtils.createCenteredRow(activity);
      ChatUtils.addWeighted(1f, 0, -2, head, createStyledText(activeTab == 0 ? "价格" : "成交价", 10, 0xff18221f, false));
      head.addView(createStyledText("手数", 10, 0xff18221f, false));
      setPaddingDp(head, 4, 6, 4, 5);
      book.addView(head);
      TextView empty = createStyledText(activeTab == 0 ? "暂无盘口数据" : "暂无逐笔成交", 11, 0xff758078, false);
      empty.setGravity(Gravity.CENTER);
      setPaddingDp(empty, 0, 12, 0, 12);
      book.addView(empty);
      TextView source = createStyledText("最近 K 线收盘价", 10, 0xff758078, false);
      setPaddingDp(source, 0, 12, 0, 4);
      book.addView(source);
      // statusView is later updated by refreshMarket.
      statusView = createStyledText(formatCurrentPrice(), 18, 0xff006d43, true);
      book.addView(statusView);
      book.setTag("trade-order-book");
      LayoutParams rightLp = new LayoutParams(0, -1, 1f);
      rightLp.leftMargin = ChatUtils.dpToPx(activity, 8);
      form.addView(book, rightLp);
      buildOrderPanel();
      addWithTopMargin(form, 6);
    } else {
      // Other sub-tabs show the order lists with a live api and an empty demo card otherwise.
      if (api != null) {
        renderTradeList();
      } else {
        LinearLayout empty = createCard2();
        empty.addView(createStyledText(marketType == 1 ? "暂无持仓" : marketType == 2 ? "暂无委托" : "暂无历史订单", 14, 0xff18221f, true));
        TextView detail = createStyledText("当前仅提供界面预览，没有提交任何真实订单。", 12, 0xff758078, false);
        setPaddingDp(detail, 0, 12, 0, 8);
        empty.addView(detail);
        addWithTopMargin(empty, 8);
      }
    }
    // On the batch layout only the order tab gets buttons; on the plain layout every sub-tab does.
    if (batchConfirm && marketType != 0) {
      return;
    }
    LinearLayout bottom = ChatUtils.createCenteredRow(activity);
    TextView sellButton = createTabButton("↓  做空", new ChatActionRunnable3(this, 16), true);
    TextView buyButton = createTabButton("↑  做多", new ChatActionRunnable3(this, 17), true);
    sellButton.setTextSize(17);
    buyButton.setTextSize(17);
    styleChoiceButton(12, buyButton, true);
    GradientDrawable tonalGrad = new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[]{0xffff3338, 0xffbf101c});
    RippleDrawable r = new RippleDrawable(
      ColorStateList.valueOf(0x44ffffff), tonalGrad, null);
    sellButton.setBackground(r);
    // The background was just set to a RippleDrawable, so layer 0 is the gradient whose corners
    // are rounded here.
    GradientDrawable sellGdRef = (GradientDrawable) ((RippleDrawable) sellButton.getBackground()).getDrawable(0);
    sellGdRef.setCornerRadius(ChatUtils.dpToPx(activity, 12));
    bottom.setTag("trade-order-actions");
    // Buttons inside the batch card are lower (38dp) than the standalone pair (58dp).
    int bottomHeight = batchConfirm ? 38 : 58;
    if (batchConfirm) {
      sellButton.setTextSize(16);
      buyButton.setTextSize(16);
      sellButton.setElevation(ChatUtils.dpToPx(activity, 1.5f));
      buyButton.setElevation(ChatUtils.dpToPx(activity, 1.5f));
    }
    LayoutParams lp = new LayoutParams(0, ChatUtils.dpToPx(activity, bottomHeight), 1f);
    lp.rightMargin = ChatUtils.dpToPx(activity, 7);
    bottom.addView(sellButton, lp);
    bottom.addView(buyButton, new LayoutParams(0, ChatUtils.dpToPx(activity, bottomHeight), 1f));
    if (batchConfirm) {
      // 批量模式下操作按钮放进下单卡片底部
      LayoutParams aLp = new LayoutParams(-1, -2);
      aLp.topMargin = ChatUtils.dpToPx(activity, 8);
      // On the batch layout the button row goes inside the card built earlier in this method.
      batchOrderLayout.addView(bottom, aLp);
      return;
    }
    addWithTopMargin(bottom, 10);
  }

    /**
     * Stores the new account data and pushes it to the bonus banner and the game view. On the
     * asset page, sub-pages 2 and 4 are refreshed only when the lots or requests values changed,
     * so unrelated account updates do not rebuild them.
     */
    public final void updateData(JSONObject data) {
        JSONObject previous = accountJson;
        accountJson = data;
        AssetBonusBanner bonusBanner = this.bonusRequester;
        if (bonusBanner != null) {
            bonusBanner.bindBalance(data, amountsHidden);
        }
        TradeGameView gameView = this.gameHost;
        if (gameView != null) {
            // The game view takes the available amount and the minimum stake, which defaults to
            // 1000.
            gameView.startTimeMs = data.optLong("available");
            gameView.minTotal = data.optLong("minimumStake", 1000L);
            gameView.refreshSourceLabel();
            if (gameView.countLabel != null) {
                gameView.refreshView();
            }
        }
        // A first update with no previous data always counts as changed.
        if (focusMode == 1) {
            int tab = activeTab;
            if ((tab == 4 || tab == 2) && (previous == null || !Objects.equals(previous.optString("lots"), data.optString("lots"))
                    || !Objects.equals(previous.optString("requests"), data.optString("requests")))) {
                restoreFocus();
            }
        }
    }

    /**
     * The chip carries its own layout params with a 5dp right margin, which apply when it is added
     * without params.
     */
    public final TextView createChip(int backgroundColor, int textColor, String text) {
        TextView chip = createStyledText(text, 11, textColor, true);
        setPaddingDp(chip, 6, 3, 6, 3);
        chip.setBackground(ChatUtils.createRoundedBackground(activity, backgroundColor, 6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = ChatUtils.dpToPx(activity, 5.0f);
        chip.setLayoutParams(params);
        return chip;
    }

    /**
     * Non-primary buttons get their own bordered fill (active ones an accent border) inset 2dp and
     * 5dp; primary ones keep createTabButton's selected background inside one more 1dp side inset.
     * createActionButton replaces the non-primary background again afterwards.
     */
    public final TextView createButton(String text, boolean isPrimary, boolean active, Runnable action) {
        TextView button = createTabButton(text, action, isPrimary);
        button.setTextSize(11.0f);
        if (!isPrimary) {
            int trackColor = active ? -459527 : -986382;
            int textColor = active ? -16749245 : -11640728;
            int borderColor = active ? -7619169 : trackColor;

            button.setTextColor(textColor);
            GradientDrawable bg = createBorderedBackground(trackColor, 16, borderColor);
            Drawable rippleBg = new RippleDrawable(ColorStateList.valueOf(574335360), bg, null);
            button.setBackground(new InsetDrawable(rippleBg, ChatUtils.dpToPx(activity, 2.0f), ChatUtils.dpToPx(activity, 5.0f),
                    ChatUtils.dpToPx(activity, 2.0f), ChatUtils.dpToPx(activity, 5.0f)));
        } else {
            // 主按钮中也包含一些内边距
            Object existingBg = button.getBackground();
            button.setBackground(new InsetDrawable((android.graphics.drawable.Drawable) existingBg,
                    ChatUtils.dpToPx(activity, 1.0f), 0, ChatUtils.dpToPx(activity, 1.0f), 0));
        }
        button.setHeight(ChatUtils.dpToPx(activity, 40.0f));
        setPaddingDp(button, 3, 3, 3, 3);
        return button;
    }

    /**
     * Row of three fund action cards; each click is handed its mode (1, 2 or 4), its label and
     * whether it sits in the header layout.
     */
    public final void buildActions(boolean isHeader) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        row.setTag("asset-actions");
        
        String[] labels = {"充值", "提现", "资金明细"};
        int[] modes = {1, 2, 4};
        
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            int mode = modes[i];
            
            LinearLayout actionCard = createCard2();
            actionCard.setOrientation(LinearLayout.HORIZONTAL);
            actionCard.setGravity(Gravity.CENTER);
            actionCard.setMinimumHeight(ChatUtils.dpToPx(activity, 50.0f));
            setPaddingDp(actionCard, 5, 5, 5, 5);
            
            ImageView imageView = new ImageView(activity);
            imageView.setTag("fund-action-" + i);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Each bitmap is decoded once at a quarter of its width and height (a sixteenth of the
            // pixels) and kept in icons for later rebuilds.
            if (icons[i] == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                icons[i] = BitmapFactory.decodeResource(getResources(), actionIcons[i], options);
            }
            imageView.setImageBitmap(icons[i]);
            actionCard.addView(imageView, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 31.0f),
                    ChatUtils.dpToPx(activity, 31.0f)));
            
            TextView textView = createStyledText(label, 12, -15195617, true);
            setPaddingDp(textView, 4, 0, 0, 0);
            actionCard.addView(textView);
            
            actionCard.setContentDescription(label);
            actionCard.setOnClickListener(new ModeClickListener(mode, label, this, isHeader));
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (i > 0) {
                params.leftMargin = ChatUtils.dpToPx(activity, 6.0f);
            }
            row.addView(actionCard, params);
        }
        addWithTopMargin(row, 12);
    }

    public final void addDivider2(LinearLayout layout) {
        View divider = new View(activity);
        divider.setBackgroundColor(-1446421);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 1.0f));
        params.topMargin = ChatUtils.dpToPx(activity, 5.0f);
        params.bottomMargin = ChatUtils.dpToPx(activity, 4.0f);
        layout.addView(divider, params);
    }

    /**
     * Hidden amounts show bullets before any other check, and negatives, including the -1
     * sentinel, show the dash. Otherwise 1234567 gives "¥12,345.67".
     */
    public final String formatAmount(long amount) {
        if (amountsHidden) {
            return "••••••";
        }
        if (amount < 0) {
            return "—";
        }
        return String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(amount, 2));
    }

    /**
     * Counts open positions, i.e. entries whose closedAt is null; 0 while positions is not loaded.
     */
    public final int countOpenOrders() {
        JSONArray positions = this.positions;
        if (positions == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject order = positions.optJSONObject(i);
            if (order != null && order.isNull("closedAt")) {
                count++;
            }
        }
        return count;
    }

    /**
     * The second argument goes to createRoundedBackground as in the other calls, and a 1dp stroke
     * is added.
     */
    public final GradientDrawable createBorderedBackground(int color, int width, int borderColor) {
        GradientDrawable drawable = ChatUtils.createRoundedBackground(activity, color, width);
        drawable.setStroke(ChatUtils.dpToPx(activity, 1.0f), borderColor);
        return drawable;
    }

    /**
     * Handles back in order: leave the game records page, leave an asset sub-page, then return to
     * the trade page. Returns false only when already on the trade page with nothing to undo.
     */
    public final boolean handleBack() {
        if (gameState != null) {
            account.run();
            return true;
        }
        if (activeTab != 0) {
            // The previous sub-page was saved in maxOrderCount, which is cleared so a second back
            // goes to the overview.
            activeTab = maxOrderCount;
            maxOrderCount = 0;
            selectedIndex = activeTab == 4 ? 0 : -1;
            rebuild();
            return true;
        }
        if (focusMode == 0) {
            return false;
        }
        focusMode = 0;
        // Coming back to the trade page starts fresh candle and quote loads.
        rebuild();
        requestCandles(null);
        refreshQuotes(null);
        return true;
    }

    /**
     * Adds a bordered card with vertical margins to the given layout and returns it for filling.
     */
    public final LinearLayout addCard(LinearLayout layout) {
        LinearLayout card = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(card, 9, 6, 9, 6);
        card.setBackground(createBorderedBackground(-920333, 12, -1708568));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ChatUtils.dpToPx(activity, 8.0f);
        params.bottomMargin = ChatUtils.dpToPx(activity, 7.0f);
        layout.addView(card, params);
        return card;
    }

    /**
     * Text button at least 44dp tall; the styled background is inset 1dp at the sides and 5dp at
     * top and bottom so neighbouring buttons keep a gap.
     */
    public final TextView createTabButton(String text, Runnable action, boolean selected) {
        TextView button = createStyledText(text, 12, selected ? -1 : -15195617, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(ChatUtils.dpToPx(activity, 44.0f));
        setPaddingDp(button, 3, 6, 3, 6);
        styleChoiceButton(16, button, selected);
        button.setBackground(new InsetDrawable(button.getBackground(), ChatUtils.dpToPx(activity, 1.0f),
                ChatUtils.dpToPx(activity, 5.0f), ChatUtils.dpToPx(activity, 1.0f), ChatUtils.dpToPx(activity, 5.0f)));
        button.setFocusable(true);
        button.setContentDescription(text);
        button.setOnClickListener(new ActionClickListener7(27, action));
        return button;
    }

    /**
     * A valid realtime quote gives the bid for long positions and the ask for short ones. With no
     * stored quote at all the position's own currentPrice is used; a stored quote that is invalid
     * or not realtime gives NaN.
     */
    public final double currentPriceOf(JSONObject order) {
        String symbol = order.optString("symbol");
        JSONObject quote = getValidQuote(symbol);
        if (quote == null) {
            boolean has = actionMap.containsKey(symbol);
            double price = order.optDouble("currentPrice");
            if (!has) {
                return price;
            }
        } else if ("realtime".equals(quote.optString("status"))) {
            String key = "long".equals(order.optString("direction")) ? "bid" : "ask";
            return quote.optDouble(key);
        }
        return Double.NaN;
    }

    /**
     * Selected views keep the gradient set by styleChoiceButton; others get a transparent rounded
     * fill under a ripple.
     */
    public final void applyRipple(View view) {
        if (view.isSelected()) {
            return;
        }
        ColorStateList color = ColorStateList.valueOf(574335360);
        GradientDrawable bg = ChatUtils.createRoundedBackground(activity, 0, 14);
        RippleDrawable ripple = new RippleDrawable(color, bg, null);
        view.setBackground(ripple);
    }

    /**
     * Plain white card with 18dp corners and 1.5dp elevation.
     */
    public final LinearLayout createCard2() {
        LinearLayout card = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(card, 12, 12, 12, 12);
        card.setBackground(ChatUtils.createRoundedBackground(activity, -1, 18));
        card.setElevation(ChatUtils.dpToPx(activity, 1.5f));
        return card;
    }

    /**
     * The value is always child 1 of the returned layout; renderTradeList reads it back by that
     * index.
     */
    public final LinearLayout createInfoRow(int valueColor, String label, String value) {
        LinearLayout row = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(row, 0, 5, 3, 5);
        row.addView(createStyledText(label, 10, -10325138, false));
        TextView valueText = createStyledText(value, 12, valueColor, true);
        setPaddingDp(valueText, 0, 3, 0, 0);
        valueText.setSingleLine(true);
        valueText.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        row.addView(valueText);
        return row;
    }

    /**
     * Copies the current quote into the game view: its price as lastRate, and its validUntil when
     * realtime, and writes the price text.
     */
    public final void refreshPrice() {
        MarketSnapshot info = getCurrentSymbol();
        JSONObject quote = getValidQuote(info.name);
        
        double rate = Double.NaN;
        long validUntil = 0;
        
        if (quote != null) {
            rate = quote.optDouble("price");
        }
        // Price is taken from any valid quote, but validUntil only from a realtime one; otherwise
        // validUntil stays 0.
        if (quote != null && "realtime".equals(quote.optString("status"))) {
            validUntil = quote.optLong("validUntil");
        }
        
        gameHost.lastRate = rate;
        gameHost.quoteValidUntil = validUntil;
        TextView hintLabel = gameHost.hintLabel;
        if (hintLabel != null) {
            String text = "—";
            if (Double.isFinite(rate)) {
                // hsi prices get one decimal and all others two, both with grouping.
                String format = gameHost.gameType.equals("hsi") ? "%,.1f" : "%,.2f";
                text = String.format(Locale.US, format, rate);
            }
            hintLabel.setText(text);
        }
    }

    /**
     * Switches instrument and or interval. Example: from instrument 0 to 1 with the same interval
     * clears tabFilter, resets loads, drops candles and the saved chart zoom, rebuilds, and
     * requests new candles and quotes. The same instrument and interval returns at once.
     */
    public final void setMode(int tabIndex, int type) {
        int currentTab = instrumentIndex;
        if (tabIndex == currentTab && type == defaultLeverage) {
            return;
        }
        if (tabIndex != currentTab) {
            tabFilter = "";
        }
        reset();
        instrumentIndex = tabIndex;
        // The tab is recorded in refreshCount or retryCount depending on gameMode.
        if (gameMode) {
            refreshCount = tabIndex;
        } else {
            retryCount = tabIndex;
        }
        defaultLeverage = type;
        items = Collections.EMPTY_LIST;
        errorText = "";
        // candleChart is cleared before rebuild and buttonStyler is set to null, so the new chart
        // does not inherit the old zoom.
        candleChart = null;
        buttonStyler = null;
        dataSource = null;
        rebuild();
        requestCandles(null);
        refreshQuotes(null);
    }

    /**
     * Builds the live asset page: total and balance hero, today's and cumulative results, fund
     * actions, the bonus banner, the asset pie, and either the profit calendar or the curve
     * depending on loaded.
     */
    public final void buildAssetsPanel() {
        // Total is the sum of the four components, e.g. 100000 + 20000 + 5000 + 3000 = 128000,
        // shown as "¥1,280.00"; an unknown balance makes it -1.
        long totalAssets = availableBalance < 0L ? -1L
            : availableBalance + lastBonusMillis + entrustMargin + floatingProfit;

        FrameLayout hero = new FrameLayout(activity);
        hero.setTag("trade-assets-hero");
        hero.setBackground(ChatUtils.createRoundedBackground(activity, 0xffe8f4ed, 18));
        hero.setClipToOutline(true);
        ImageView heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.FIT_XY);
        heroImage.setImageResource(cn.cyvenor.qingchat.R.drawable.trade_assets_background);
        hero.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        View heroScrim = new View(activity);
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
        ChatUtils.addWeighted(1.25F, 0, -2, balanceRow, margin);
        accountColumn.addView(balanceRow);
        heroContent.addView(accountColumn, new LayoutParams(0, -2, 1.0F));
        heroContent.addView(new View(activity), new LayoutParams(ChatUtils.dpToPx(activity, 58), 1));
        hero.addView(heroContent, new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 126)));
        actionBar.addView(hero, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 126)));
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        LinearLayout statsRow = ChatUtils.createCenteredRow(activity);
        setPaddingDp(statsRow, 6, 10, 6, 10);
        statsRow.setBackground(createBorderedBackground(0xffffffff, 16, 0xffeceee9));
        statsRow.setElevation(ChatUtils.dpToPx(activity, 1.5f));

        String[] labels = {"\u4eca\u65e5\u76c8\u4e8f", "\u7d2f\u8ba1\u6536\u76ca", "\u8d26\u6237\u6536\u76ca\u7387"};
        String[] icons = {"marketBars", "layers", "marketRising"};
        long[] cumulativeNet = {0L};
        // A null start collects everything up to today; the second call covers today only.
        forEachDailyNet(new DateRangeAccumulator(null, today, cumulativeNet, 1));
        long cumulativeTotal = cumulativeNet[0];
        long[] todayNet = {0L};
        forEachDailyNet(new DateRangeAccumulator(today, today, todayNet, 1));
        // The third stat reuses the cumulative value, formatted by formatFundsBalance as a return
        // rate.
        long[] values = {todayNet[0], cumulativeTotal, cumulativeTotal};
        Configuration configuration = getResources().getConfiguration();
        // Compact mode stacks icon and label when the width in dp divided by font scale is under
        // 285, e.g. 320dp at scale 1.2 gives about 267.
        boolean compact = configuration.screenWidthDp > 0
            && configuration.screenWidthDp / configuration.fontScale < 285f;
        for (int index = 0; index < labels.length; index++) {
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
            // The first two stats show a signed amount with the rate as caption; the third shows
            // the rate alone.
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

        // The shared banner is detached from any previous container before it is added again.
        AssetBonusBanner bonusBanner = bonusRequester;
        if (bonusBanner != null) {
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
        // The pie gets a copy of the four components, so later field changes do not alter it.
        long[] assetValues = {availableBalance, lastBonusMillis, entrustMargin, floatingProfit};
        ChartView distribution = new ChartView(activity, 1);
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
            // The curve and calendar tabs are passed which view they stand for; the selected one
            // matches loaded.
            TextView tab = createActionButton(label, calendar == this.loaded, false,
                new StopLimitAction(this, calendar, 3));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 35), 1));
        }
        tabCard.addView(tabs);
        // Calendar view: a summary for the chosen range, then a Monday-first month grid with each
        // day's net.
        if (this.loaded) {
            if (this.calendarView == null) {
                this.calendarView = new AppSession(this.activity, new ChatActionRunnable3(this, 22));
            }
            Map profitMap = new HashMap();
            if (this.accountSummary != null) {
                forEachDailyNet(new DailyNetCollector(profitMap));
            }
            AppSession calendar = this.calendarView;
            boolean hasDays = this.accountSummary != null && this.accountSummary.optJSONArray("days") != null;
            boolean hidden = this.amountsHidden;
            SavedAccountStore store = (SavedAccountStore) calendar.store;
            YearMonth currentMonth = YearMonth.from(today);
            // Mode 0 covers the last 30 days (today and the 29 before), so the earliest month
            // reachable is the month of today minus 29; e.g. on the 10th that is last month.
            YearMonth earliestMonth = YearMonth.from(today.minusDays(29L));
            YearMonth selectedMonth = (YearMonth) calendar.series;
            // No selection, or one in the future, shows the current month.
            YearMonth shownMonth = selectedMonth == null || selectedMonth.isAfter(currentMonth) ? currentMonth
                    : (YearMonth) calendar.series;
            // In mode 0 a month before the earliest one is pulled forward to it.
            if (calendar.mode == 0 && shownMonth.isBefore(earliestMonth)) {
                shownMonth = earliestMonth;
            }
            // Mode 0 uses the rolling 30 days; other modes use the whole shown month, ending today
            // when it is the current month.
            LocalDate rangeStart = calendar.mode == 0 ? today.minusDays(29L) : shownMonth.atDay(1);
            LocalDate rangeEnd = calendar.mode == 0 || shownMonth.equals(currentMonth) ? today
                    : shownMonth.atEndOfMonth();
            long periodNet = 0L;
            int profitDays = 0;
            int lossDays = 0;
            // Day counts and the period net are summed only when settled days exist and amounts
            // are visible.
            if (hasDays && !hidden) {
                for (Map.Entry entry : (Set<Map.Entry>) profitMap.entrySet()) {
                    LocalDate day = (LocalDate) entry.getKey();
                    if (!day.isBefore(rangeStart) && !day.isAfter(rangeEnd)) {
                        long dayNet = (Long) entry.getValue();
                        periodNet += dayNet;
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
            String rangeTitle = calendar.mode == 0 ? "\u8fd130\u5929"
                    : (calendar.mode == 1 ? "\u672c\u6708"
                            : (calendar.mode == 2 ? "\u4e0a\u6708" : "\u6240\u9009\u6708\u4efd"));
            ChatUtils.addWeighted(1.0F, 0, -2, rangeRow, store.createTextView(rangeTitle, 12, -10655133, true));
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
            String placeholder = hidden ? "\u2022\u2022\u2022\u2022" : "\u2014";
            // Without settled days or with hidden amounts, every stat shows the placeholder
            // instead.
            boolean showValues = hasDays && !hidden;
            int countedDays = profitDays + lossDays;
            calendar.addStat(summaryBar, calendar.mode == 0 ? "30\u5929\u603b\u6536\u76ca" : "\u6708\u51c0\u6536\u76ca",
                    showValues ? AppSession.formatMoney(periodNet) : placeholder,
                    showValues && periodNet < 0L ? -4969163 : -16295366, 1.32f);
            calendar.addStat(summaryBar, "\u76c8\u5229\u5929\u6570", showValues ? profitDays + "\u5929" : placeholder, -16295366, 1.0f);
            calendar.addStat(summaryBar, "\u4e8f\u635f\u5929\u6570", showValues ? lossDays + "\u5929" : placeholder, -16295366, 1.0f);
            // Win rate is profit days over days with a non-zero result, e.g. 7 and 3 give "70.0%";
            // zero counted days shows the placeholder.
            calendar.addStat(summaryBar, "\u80dc\u7387",
                    showValues && countedDays > 0
                            ? String.format(Locale.ROOT, "%.1f%%", Double.valueOf(profitDays * 100.0 / countedDays))
                            : placeholder,
                    -16295366, 1.0f);
            tabCard.addView(summaryBar);
            store.addSpacer(tabCard, 10);
            LinearLayout monthRow = store.createRow();
            monthRow.setGravity(17);
            // In mode 0 going back is allowed only above the earliest month; going forward only
            // below the current month.
            boolean canGoBack = calendar.mode != 0 || shownMonth.isAfter(earliestMonth);
            calendar.addNavButton(monthRow, new MonthShiftTask(calendar, shownMonth, currentMonth, 0), "\u2039", "\u4e0a\u4e00\u4e2a\u6708", canGoBack);
            View monthPicker = calendar.createTab(shownMonth.getYear() + "\u5e74" + shownMonth.getMonthValue() + "\u6708  \u25be", 16, false,
                    new TaskRunnable(calendar, shownMonth, today, 4));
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
            // Example: a 31-day month starting on Sunday has 6 leading days and (31 + 6 + 6) / 7 ×
            // 7 = 42 cells, six rows of seven.
            int cellCount = (shownMonth.lengthOfMonth() + leadingDays + 6) / 7 * 7;
            for (int weekStart = 0; weekStart < cellCount; weekStart += 7) {
                LinearLayout weekRow = store.createRow();
                tabCard.addView(weekRow);
                for (int index = 0; index < 7; ++index) {
                    // Cells before the first day or after the last get negative or too-large
                    // numbers and stay blank views.
                    int dayOfMonth = weekStart + index - leadingDays + 1;
                    View cell = new View((Activity) calendar.activity);
                    if (dayOfMonth > 0 && dayOfMonth <= shownMonth.lengthOfMonth()) {
                        LocalDate cellDate = shownMonth.atDay(dayOfMonth);
                        boolean inRange = !cellDate.isBefore(rangeStart) && !cellDate.isAfter(rangeEnd);
                        // A net is looked up only for in-range days with visible data; other days
                        // show the placeholder or nothing.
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
                        // Out-of-range days get transparent fill and border.
                        int cellColor = inRange ? fillColor : 0;
                        if (!inRange) {
                            fillColor = 0;
                        }
                        dayCell.setBackground(store.roundedBackground(cellColor, fillColor, 7));
                        dayCell.addView(store.createTextView(Integer.toString(cellDate.getDayOfMonth()), 12,
                                inRange ? -15522787 : -7891828, true));
                        String amountText;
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
                            amountView.setAutoSizeTextTypeUniformWithConfiguration(6, 11, 1, 2);
                            dayCell.addView(amountView, new LinearLayout.LayoutParams(-1, store.dp(16)));
                        }
                        // Only days with a result are clickable, and the listener receives the
                        // date label and amount text.
                        if (dayNet != null) {
                            String dayLabel = cellDate + " \u51c0\u76c8\u4e8f";
                            dayCell.setContentDescription(dayLabel + " " + amountText);
                            dayCell.setOnClickListener(new ClickListener2(calendar, dayLabel, amountText, 2));
                        }
                        cell = dayCell;
                    }
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, store.dp(42), 1.0F);
                    cellParams.setMargins(store.dp(1), store.dp(1), store.dp(1), store.dp(2));
                    weekRow.addView(cell, cellParams);
                }
            }
            store.addSpacer(tabCard, 6);
            boolean missingDays = !hasDays && !hidden;
            TextView footnote = store.createTextView(missingDays ? "\u5b8c\u6574\u7ed3\u7b97\u6570\u636e\u6682\u4e0d\u53ef\u7528"
                    : "\u80dc\u7387 = \u76c8\u5229\u5929\u6570 \u00f7\uff08\u76c8\u5229\u5929\u6570 + \u4e8f\u635f\u5929\u6570\uff09", 10,
                    -10655133, false);
            tabCard.addView(footnote);
            addWithTopMargin(tabCard, 12);
            return;
        }
        LinearLayout titleGroup = ChatUtils.createCenteredRow(activity);
        titleGroup.addView(createIcon(0xff006d43, "marketBars"), new LayoutParams(
            ChatUtils.dpToPx(activity, 15), ChatUtils.dpToPx(activity, 15)));
        TextView sectionTitle = createStyledText("\u6536\u76ca\u8868\u73b0", 12, 0xff18221f, true);
        setPaddingDp(sectionTitle, 5, 0, 0, 0);
        tabHeader.addView(titleGroup, ChatUtils.addWithParams(1.0F, 0, -2, titleGroup, sectionTitle));
        String[] rangeLabels = { "7\u5929", "30\u5929", "90\u5929", "\u81ea\u5b9a\u4e49" };
        int[] rangeDays = { 7, 30, 90 };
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
        // Curve view: the end is today unless a custom range has an end date.
        LocalDate rangeEnd = today;
        if (selectedRange == 3 && this.endDate != null)
            rangeEnd = this.endDate;
        LocalDate rangeStart;
        // A custom range with no start falls back to the 90-day span, since the index is capped at
        // 2. Example: rangeIndex 1 gives 30 days, so the start is the end minus 29.
        if (selectedRange != 3 || (rangeStart = this.date) == null) {
            rangeStart = rangeEnd.minusDays(rangeDays[Math.min(selectedRange, 2)] - 1);
        }
        // dayCount is the gap in days and pointCount includes both ends, e.g. 7 points for a 7-day
        // range.
        int dayCount = (int) ChronoUnit.DAYS.between(rangeStart, rangeEnd);
        int pointCount = dayCount + 1;
        long[] runningNet = new long[pointCount];
        forEachDailyNet(new DateRangeAccumulator(rangeStart, rangeEnd, runningNet, 0));
        // turn daily values into a running total for the curve
        for (int m = 1; m < pointCount; m++)
            runningNet[m] += runningNet[m - 1];
        long periodNet = runningNet[dayCount];
        LinearLayout summaryRow = ChatUtils.createCenteredRow(activity);
        TextView profitText = createStyledText("\u533a\u95f4\u6536\u76ca  " + formatSignedChange(periodNet), 11, periodNet < 0L ? 0xffef3438 : 0xff006d43, true);
        TextView rateText = createStyledText("\u6536\u76ca\u7387  " + formatFundsBalance(periodNet), 11, periodNet < 0L ? 0xffef3438 : 0xff006d43, true);
        setPaddingDp(summaryRow, 0, 8, 0, 4);
        addWeighted(summaryRow, profitText);
        addWeighted(summaryRow, rateText);
        tabCard.addView(summaryRow);
        // The curve needs visible amounts, available data and at least two points; unavailable
        // data gets a notice instead, and hidden amounts get nothing.
        if ((!this.amountsHidden) && (hasRoomForOrder()) && (pointCount > 1)) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd", Locale.ROOT);
            ChartView curve = new ChartView(activity, 2);
            String[] axisLabels;
            // Up to 7 points label every day; longer ranges label the start, the midpoint and the
            // end, e.g. 30 points label days 0, 15 and the end date.
            if (pointCount <= 7) {
                axisLabels = new String[pointCount];
                for (int d = 0; d < pointCount; d++)
                    axisLabels[d] = formatter.format(rangeStart.plusDays(d));
            } else {
                axisLabels = new String[] { formatter.format(rangeStart), formatter.format(rangeStart.plusDays(pointCount / 2)), formatter.format(rangeEnd) };
            }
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

    /**
     * Updates the banner's price, change and 24-hour high and low in place, from the valid quote
     * when there is one and from candle stats otherwise. It returns at once when the banner is not
     * built.
     */
    public final void refreshQuoteHeader() {
        if (priceView == null) {
            return;
        }
        JSONObject object = getValidQuote(getCurrentSymbol().name);
        CandleStats stats = CandleStats.fromCandles(this.items);
        double optDouble;
        if (object != null) {
            optDouble = object.optDouble("change");
        } else {
            optDouble = stats.change;
        }
        double optDouble1;
        if (object != null) {
            optDouble1 = object.optDouble("changePercent");
        } else {
            optDouble1 = stats.changePercent;
        }
        // red for a loss, green otherwise
        int i1;
        if (optDouble < 0.0) {
            i1 = -1100744;
        } else {
            i1 = -16749245;
        }
        priceView.setText(formatCurrentPrice());
        priceView.setTextColor(i1);
        String s;
        if (Double.isFinite(optDouble) && Double.isFinite(optDouble1)) {
            // Example: change 125.5 and percent 0.21 give "+125.50  +0.21%".
            s = String.format(Locale.US, "%+,.2f  %+.2f%%", Double.valueOf(optDouble), Double.valueOf(optDouble1));
        } else {
            s = "\u2014";
        }
        // The prefix is added only when api exists and the quote is missing or its status is
        // not "realtime".
        String s1 = api != null && (object == null || !"realtime".equals(object.optString("status")))
                ? new StringBuilder().append(object == null ? "K\u7ebf\u53c2\u8003" : "\u4f11\u5e02").append("  ")
                .append(s).toString() : s;
        changeView.setText(s1);
        changeView.setTextColor(i1);
        highView.setText(formatPrice(object != null ? object.optDouble("high") : stats.high));
        lowView.setText(formatPrice(object != null ? object.optDouble("low") : stats.low));
    }

    /**
     * Shows a date picker starting at date, with date1 as the last selectable day, and hands the
     * pick to the consumer through DateSelectListener.
     */
    public final void showDatePicker(String s, LocalDate date, LocalDate date1, Consumer consumer) {
        DateSelectListener listener = new DateSelectListener(2, consumer);
        int year = date.getYear();
        // DatePickerDialog counts months from 0, so the one-based month is lowered by one.
        int i1 = date.getMonthValue() - 1;
        int dayOfMonth = date.getDayOfMonth();
        NativeChatActivity activity = this.activity;
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, year, i1, dayOfMonth);
        dialog.setTitle(s);
        // The maximum is the start of date1 in the device zone, which still allows that whole day
        // to be picked.
        dialog.getDatePicker().setMaxDate(date1.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        dialog.show();
    }

    /**
     * instrumentIndex must lie within 0..3 or this throws.
     */
    public final MarketSnapshot getCurrentSymbol() {
        return instruments[instrumentIndex];
    }

    /**
     * Fills one position card's price, profit and percent. The return is (price − open) / open,
     * negated for shorts, and profit is notional × return. Example: open 100, price 110, long and
     * notional 50000 give 0.1 and 5000, shown as "+¥50.00" and "+10.00%"; a short with price 90
     * also gives +10%.
     */
    public final void refreshPnlRow(LabelRow row) {
        JSONObject position = row.item;
        TextView percentView = row.detailView;
        TextView pnlView = row.valueView;
        double k0 = currentPriceOf(position);
        double optDouble = position.optDouble("openPrice");
        double d1;
        if (Double.isFinite(k0) && optDouble > 0.0) {
            d1 = (k0 - optDouble) / optDouble * ("long".equals(position.optString("direction")) ? 1 : -1);
        } else {
            d1 = Double.NaN;
        }
        // Without a stored notional it is margin × leverage, e.g. 2500 × 20 = 50000.
        long optLong = position.optLong("notional", position.optLong("margin") * position.optInt("leverage"));
        int i1;
        if (d1 < 0.0) {
            i1 = -1100744;
        } else {
            i1 = -16749245;
        }
        row.titleView.setText(Double.isFinite(k0) ? row.snapshot.formatValue(k0) : "\u2014");
        pnlView.setText(Double.isFinite(d1) ? formatSignedAmount(Math.round(optLong * d1)) : "\u2014");
        pnlView.setTextColor(i1);
        percentView.setText(Double.isFinite(d1) ? String.format(Locale.US, "%+.2f%%", Double.valueOf(d1 * 100.0)) : "");
        percentView.setTextColor(i1);
    }

    /**
     * Primary buttons get the selected gradient; others get a light fill, with an accent border
     * when emphasised.
     */
    public final TextView createActionButton(String s, boolean z, boolean z1, Runnable runnable) {
        TextView view = createButton(s, z, z1, runnable);
        view.setTextSize(11.0F);
        view.setHeight(ChatUtils.dpToPx(activity, 30.0F));
        if (!z) {
            int i1;
            if (z1) {
                i1 = -525063;
            } else {
                i1 = -986381;
            }
            GradientDrawable drawable = createBorderedBackground(i1, 15, z1 ? -8341609 : i1);
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), drawable, null));
        } else {
            styleChoiceButton(15, view, true);
        }
        setPaddingDp(view, 2, 0, 2, 0);
        return view;
    }

    /**
     * Row with a toggle and the current distance button. The button's text is later replaced by
     * updateBracketLabels, which writes price and percent through triggerPriceViews.
     */
    public final LinearLayout createStopRow(boolean isLoss) {
        // Loss uses slot 0 and profit uses slot 1 in triggerPriceViews. refreshTradeFields treats an
        // empty slot 0 as meaning the ticket is not built yet.
        int index = !isLoss ? 1 : 0;
        NativeChatActivity activity = this.activity;
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        row.setGravity(16);
        CheckBox box = new CheckBox(activity);
        box.setButtonDrawable(new StatusDrawable(this));
        box.setText(isLoss ? "\u6b62\u635f" : "\u6b62\u76c8");
        box.setTextSize(11.0F);
        box.setTextColor(-15195617);
        setPaddingDp(box, 0, 0, 0, 0);
        box.setChecked(isLoss ? showStopLoss : showTakeProfit);
        box.setMinHeight(ChatUtils.dpToPx(activity, 36.0F));
        box.setOnCheckedChangeListener(new ToggleListener(this, isLoss, 1));
        row.addView(box);
        TextView valueView = createSmallButton(formatBps(isLoss ? maxStopBps : maxProfitBps), false, true,
                new StopLimitAction(this, isLoss, 2));
        valueView.setTextSize(10.0F);
        valueView.setTextColor(isLoss ? -1100744 : -16749245);
        valueView.setBackground(createBorderedBackground(-657673, 7, -2038552));
        triggerPriceViews[index] = valueView;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 32.0F), 1.0F);
        params.leftMargin = ChatUtils.dpToPx(activity, 6.0F);
        row.addView(valueView, params);
        return row;
    }

    /**
     * Rewrites the market price and both bracket labels from the current entry price; it returns
     * while the batch card is not built.
     */
    public final void refreshTradeFields() {
        if (triggerPriceViews[0] == null) {
            return;
        }
        // marketPriceView is set together with the stop slot in updateOrderForm, so it exists
        // whenever the slot check passes.
        marketPriceView.setText(formatCurrentPrice());
        String priceStr = normalizeAmount(priceText);
        // a limit order uses the typed price, otherwise the current market price
        double entry = orderTypeIndex == 1 ? priceStr.isEmpty() ? Double.NaN : Double.parseDouble(priceStr)
                : getCurrentPrice();
        updateBracketLabels(true, showStopLoss, maxStopBps, entry);
        updateBracketLabels(false, showTakeProfit, maxProfitBps, entry);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestCandles(null);
        refreshQuotes(null);
        requestGameData(null);
    }

    @Override
    public final void onDetachedFromWindow() {
        reset();
        stopSpeech();
        super.onDetachedFromWindow();
    }

    /** Cancels (orders) or closes (positions) the items one after another, starting at {@code index}. */
    public final void cancelOrClosePositions(List list, int index, int failed, boolean cancel) {
        String s;
        if (cancel) {
            s = "\u64a4\u5355";
        } else {
            s = "\u5e73\u4ed3";
        }
        // Example: 5 items with 2 failures reports 3 done and 2 failed; with no failures a short
        // done message is used.
        if (index == list.size()) {
            batchRunning = false;
            String s1;
            if (failed == 0) {
                s1 = s.concat("\u5df2\u5b8c\u6210");
            } else {
                s1 = new StringBuilder().append("\u5df2").append(s).append(" ").append(index - failed)
                        .append(" \u7b14\uff0c").append(failed)
                        .append(" \u7b14\u672a\u6210\u529f").toString();
            }
            // A fully successful batch close on the batch layout is spoken if alert_close is on;
            // every other outcome is a plain toast.
            if (!cancel && failed <= 0 && batchConfirm) {
                if (prefs.getBoolean("alert_close", true)) {
                    speakAlert(s1);
                }
            } else {
                ChatUtils.showToast(this.activity, s1);
            }
            requestGameData(null);
            return;
        }
        String s1 = ((JSONObject) list.get(index)).optString("id");
        // Close requests get a reference stored under "close:" plus the id, so retrying the same
        // position reuses it; cancels send an empty body.
        String s2 = "close:" + s1;
        String s3;
        String s4;
        if (cancel) {
            s3 = "/chat/trading/entrust/";
            s4 = "/cancel";
        } else {
            s3 = "/chat/trading/positions/";
            s4 = "/close";
        }
        String s5 = s3 + s1 + s4;
        JSONObject object;
        if (cancel) {
            object = ApiClient.jsonOf();
        } else {
            Object[] os = new Object[2];
            os[0] = "reference";
            IdGenerator factory = new IdGenerator(6);
            os[1] = cache.computeIfAbsent(s2, factory);
            object = ApiClient.jsonOf(os);
        }
        ListResultCallback callback = new ListResultCallback(this, cancel, s2, list, index, failed);
        api.request(s5, object, callback);
    }

    /**
     * The counter, when given, counts one more outstanding request before sending; GenericCallback
     * receives it together with the handler.
     */
    public final void requestWithCallback(String s, ToggleState counter, JsonCallback handler) {
        if (counter != null) {
            counter.count++;
        }
        GenericCallback callback = new GenericCallback(this, handler, counter, 9);
        api.onUpdate(s, callback);
    }

    /** Passes each day with its net result to the consumer. */
    public final void forEachDailyNet(ObjLongConsumer consumer) {
        JSONObject summary = this.accountSummary;
        int i1 = 0;
        // A daily summary takes precedence. If it exists but has no "days" array, nothing is
        // emitted and positions is not used.
        if (summary != null) {
            JSONArray array = summary.optJSONArray("days");
            if (array != null) {
                for (; i1 < array.length(); i1++) {
                    JSONObject object = array.optJSONObject(i1);
                    if (object != null) {
                        try {
                            // A day string that does not parse is skipped rather than stopping the
                            // loop.
                            consumer.accept(LocalDate.parse(object.optString("day")), object.optLong("net"));
                        } catch (DateTimeParseException e) {}
                    }
                }
            }
        } else if (hasRoomForOrder()) {
            for (; i1 < positions.length(); i1++) {
                JSONObject object = positions.optJSONObject(i1);
                LocalDate date = null;
                if (object != null) {
                    long optLong = object.optLong("closedAt", 0L);
                    if (optLong > 0L) {
                        date = Instant.ofEpochMilli(optLong).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
                    }
                }
                if (date != null) {
                    // A position's net is its pnl minus its opening fee, e.g. 5000 − 300 = 4700.
                    consumer.accept(date, object.optLong("pnl") - object.optLong("openFee"));
                }
            }
        }
    }

    /**
     * Asks before cancelling; nothing happens for an empty list or while a batch is running.
     */
    public final void confirmCancelOrders(List list) {
        if (!list.isEmpty() && !batchRunning) {
            new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u64a4\u9500\u59d4\u6258")
                    .setMessage("\u5171 " + list.size()
                    + " \u7b14\u5f85\u5904\u7406\u59d4\u6258\u3002\u64a4\u5355\u540e\uff0c\u5360\u7528\u7684\u4f59\u989d\u5c06\u9000\u56de\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u786e\u8ba4\u64a4\u5355", new DialogChoiceListener(this, list, 20)).show();
        }
    }

    /** Refreshes the content while keeping scroll position and the amount input's cursor. */
    public final void restoreFocus() {
        if (isAttachedToWindow() && ready) {
            if (activeTab != 0) {
                if (!(actionBar.findFocus() instanceof EditText)) {
                    keepScrollPosition();
                    return;
                }
            } else {
                int scrollY = scrollView.getScrollY();
                View input = this.amountInput;
                int selectionEnd;
                if (input != null && input.hasFocus()) {
                    selectionEnd = this.amountInput.getSelectionEnd();
                } else {
                    selectionEnd = -1;
                }
                // The old amount input is replaced here, which is why the cursor index was saved
                // beforehand.
                rebuild();
                if (selectionEnd >= 0 && focusMode == 0) {
                    View newInput = this.amountInput;
                    if (newInput != null) {
                        newInput.requestFocus();
                        EditText editText = this.amountInput;
                        // The saved position is clamped to the new text length.
                        editText.setSelection(Math.min(selectionEnd, editText.length()));
                    }
                }
                // Posted so the scroll is restored after the new content has been laid out.
                scrollView.post(new SettingsUpdateRunnable(this, scrollY, 9));
            }
        }
    }

    /**
     * Confirms closing one or all positions; a batch on the batch layout with confirm_batch off
     * closes at once, marking batchRunning first.
     */
    public final void confirmClosePositions(List list, boolean batch) {
        if (!list.isEmpty() && !batchRunning) {
            boolean batchConfirm = this.batchConfirm;
            int i1 = 1;
            if (batchConfirm && batch && !prefs.getBoolean("confirm_batch", true)) {
                batchRunning = true;
                cancelOrClosePositions(list, 0, 0, false);
                return;
            }
            LinearLayout layout = createTagCard(batch ? "trade-batch-close" : "trade-single-close");
            AlertDialog dialog = createDialog(layout);
            addDialogHeader(layout, dialog, createIcon(-16749245, "shield"),
                    batch ? "\u4e00\u952e\u5e73\u4ed3" : "\u786e\u8ba4\u5e73\u4ed3", !batch);
            TextView view = createStyledText(batch
                    ? "\u6309\u5f53\u524d\u5e02\u573a\u4ef7\u683c\u5e73\u4ed3\uff0c\u5171 " + list.size()
                    + " \u7b14\u6301\u4ed3\u3002"
                    : "\u6309\u5f53\u524d\u5e02\u573a\u4ef7\u683c\u5e73\u6389\u8fd9\u7b14\u6301\u4ed3\u3002", 13,
                    -9076616, false);
            setPaddingDp(view, 0, 5, 0, batch ? 13 : 0);
            layout.addView(view);
            if (!batch) {
                JSONObject object = (JSONObject) list.get(0);
                MarketSnapshot instrument = findInstrument(object.optString("symbol"));
                if (instrument != null) {
                    boolean equals = "long".equals(object.optString("direction"));
                    LinearLayout card = addCard(layout);
                    NativeChatActivity activity = this.activity;
                    ViewGroup group = ChatUtils.createCenteredRow(activity);
                    group.addView(createAssetIcon(instrument),
                            new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 24.0F), ChatUtils.dpToPx(activity, 24.0F)));
                    TextView view1 = createStyledText(instrument.code, 15, -15195617, true);
                    setPaddingDp(view1, 6, 0, 8, 0);
                    group.addView(view1);
                    group.addView(createChip(equals ? -16749245 : -1100744, -1,
                            new StringBuilder().append(equals ? "\u591a\u4ed3 " : "\u7a7a\u4ed3 ")
                            .append(object.optInt("leverage")).append("x").toString()));
                    card.addView(group);
                    double optDouble = object.optDouble("openPrice");
                    double k0 = currentPriceOf(object);
                    double d1;
                    // Same return rule as in refreshPnlRow (i1 is 1 here). Both places must
                    // stay in step so the dialog matches the row.
                    if (Double.isFinite(k0) && optDouble > 0.0) {
                        d1 = (k0 - optDouble) / optDouble * (!equals ? -1 : i1);
                    } else {
                        d1 = Double.NaN;
                    }
                    long optLong = object.optLong("notional", object.optLong("margin") * object.optInt("leverage"));
                    addInfoRow(-15195617, card, "layers", "\u6301\u4ed3\u6570\u91cf",
                            object.isNull("quantity") ? "\u2014"
                            : new StringBuilder().append(object.optString("quantity"))
                            .append(instrument.name.equals("hsi") ? " \u624b" : " \u5f20").toString());
                    addInfoRow(-15195617, card, "tag", "\u5f00\u4ed3\u5747\u4ef7",
                            Double.isFinite(optDouble) ? instrument.formatValue(optDouble) : "\u2014");
                    addInfoRow(-15195617, card, "tradeConfirmCandles", "\u5f53\u524d\u4ef7\u683c",
                            Double.isFinite(k0) ? instrument.formatValue(k0) : "\u2014");
                    addInfoRow(d1 < 0.0 ? -1100744 : -16749245, card, "marketBars", "\u9884\u8ba1\u76c8\u4e8f",
                            Double.isFinite(d1)
                            ? formatSignedAmount(Math.round(optLong * d1))
                            + String.format(Locale.US, "  (%+.2f%%)", Double.valueOf(100.0 * d1)) : "\u2014");
                }
            }
            // A batch dialog has no summary card, so its confirm button gets a smaller weight.
            float f = batch ? 1.08F : 1.8F;
            addBottomButtons(layout, dialog, "\u786e\u8ba4\u5e73\u4ed3", f, true, new UiTask(this, list, 24));
            showDialog(dialog);
        }
    }

    /**
     * Rebuilds and restores the current scroll offset once the new layout is in place.
     */
    public final void refreshKeepingScroll() {
        int scrollY = scrollView.getScrollY();
        rebuild();
        scrollView.post(new SettingsUpdateRunnable(this, scrollY, 14));
    }

    /**
     * Adds an optional cancel button and a primary button whose UiTask receives the dialog and the
     * action; f sets the primary button's weight.
     */
    public final void addBottomButtons(LinearLayout layout, AlertDialog dialog, String s, float f, boolean z,
            Runnable runnable) {
        NativeChatActivity activity = this.activity;
        ViewGroup group = ChatUtils.createCenteredRow(activity);
        if (z) {
            TextView view = createTabButton("\u53d6\u6d88", new TaskDispatcher(16, dialog), false);
            styleChoiceButton(11, view, false);
            view.setTextSize(14.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 43.0F), 1.0F);
            params.rightMargin = ChatUtils.dpToPx(activity, 7.0F);
            group.addView(view, params);
        }
        TextView view = createTabButton(s, new UiTask(dialog, runnable, 25), true);
        styleChoiceButton(11, view, true);
        view.setTextSize(15.0F);
        group.addView(view, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 43.0F), f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = ChatUtils.dpToPx(activity, 6.0F);
        layout.addView(group, params);
    }

    /**
     * The prefix depends on the quote: candle close with no quote, one label for status close and
     * another for any other status, followed by the formatted price.
     */
    public final String buildStatusText() {
        JSONObject object = getValidQuote(getCurrentSymbol().name);
        return new StringBuilder()
                .append(object == null ? "\u6700\u8fd1 K \u7ebf\u6536\u76d8\u4ef7 "
                : "close".equals(object.optString("status")) ? "\u4f11\u5e02\u4ef7 " : "\u6700\u65b0\u4ef7 ")
                .append(formatCurrentPrice()).toString();
    }

    /**
     * Wraps the layout in a scroll view so tall content scrolls, with no extra spacing around the
     * dialog view.
     */
    public final AlertDialog createDialog(LinearLayout layout) {
        NativeChatActivity activity;
        ScrollView view = new ScrollView(activity = this.activity);
        view.setVerticalScrollBarEnabled(false);
        view.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Discards and recreates every child: navigation, the scroll area with optional
     * pull-to-refresh, and the page for focusMode. Saved chart zoom and cached rows are handled
     * first because their views are about to go.
     */
    public final void rebuild() {
        // The current zoom is saved so the new chart can restore it at the end of the trade page
        // build.
        if (candleChart != null) {
            buttonStyler = new FloatPair(candleChart.visibleSpan, candleChart.scrollOffset);
            candleChart = null;
        }
        removeAllViews();
        cachedViews.clear();
        // These views belong to the old page; clearing them stops refreshQuoteHeader from writing
        // into detached views.
        priceView = changeView = highView = lowView = null;
        NativeChatActivity a = activity;
        extraLayout = createCenteredRow(a);
        setPaddingDp(extraLayout, 0, 2, 0, 2);
        extraLayout.setBackground(ChatUtils.createRoundedBackground(a, -1, 18));
        extraLayout.setElevation(ChatUtils.dpToPx(a, 2));
        String[] labels = batchConfirm ? new String[] {"交易", "资产", "策略", "设置"}
                : new String[] {"交易", "资产", "策略", "订单"};
        String[] icons = batchConfirm ? new String[] {"tradeCircle", "tradeWallet", "layers", "settings"}
                : new String[] {"tradeCircle", "tradeWallet", "layers", "clipboard"};
        // The four buttons map to focusMode 0, 1, 2 and 4, so 3 is never chosen from here.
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
        // The game records page replaces the tab bar with a back button and the page title.
        if (gameState == null) {
            addView(extraLayout, navParams);
        } else {
            LinearLayout gameNav = ChatUtils.createCenteredRow(a);
            gameNav.setBackground(ChatUtils.createRoundedBackground(a, Color.WHITE, 14));
            TextView back = createTabButton("‹", new ChatActionRunnable3(this, 11), false);
            back.setContentDescription("返回我的页面");
            back.setTextSize(25);
            gameNav.addView(back, new LinearLayout.LayoutParams(dpToPx(a, 46), dpToPx(a, 46)));
            TextView navTitle = createStyledText(gameState.label, 19, -15195617, true);
            navTitle.setGravity(Gravity.CENTER);
            gameNav.addView(navTitle, new LinearLayout.LayoutParams(0, dpToPx(a, 46), 1));
            gameNav.addView(new View(a), new LinearLayout.LayoutParams(dpToPx(a, 46), dpToPx(a, 46)));
            addView(gameNav, navParams);
        }

        // Only the trade and asset tabs support pull-to-refresh.
        if (focusMode == 0 || focusMode == 1) {
            // DragScrollView reports drag progress through ProgressCallback and triggers
            // ChatActionRunnable3 code 12 on release.
            scrollView = new DragScrollView(a, new ProgressCallback(this), new ChatActionRunnable3(this, 12));
            scrollView.setTag("trade-pull-scroll");
            FrameLayout pullHost = new FrameLayout(a);
            pullHost.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
            refreshHeader = ChatUtils.createCenteredRow(a);
            setPaddingDp(refreshHeader, 10, 5, 10, 5);
            refreshHeader.setBackground(createBorderedBackground(-787724, 16, -2299170));
            refreshHeader.setElevation(dpToPx(a, 2));
            loadingBar = new ProgressBar(a);
            loadingBar.setIndeterminateTintList(ColorStateList.valueOf(-16749245));
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                    dpToPx(a, 15), dpToPx(a, 15));
            spinnerParams.rightMargin = dpToPx(a, 6);
            refreshHeader.addView(loadingBar, spinnerParams);
            refreshHintView = createStyledText("", 11, -16749245, true);
            refreshHeader.addView(refreshHintView);
            FrameLayout.LayoutParams pullParams = new FrameLayout.LayoutParams(
                    -2, dpToPx(a, 31), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            pullParams.topMargin = dpToPx(a, 4);
            pullHost.addView(refreshHeader, pullParams);
            // Height 0 with weight 1 lets the scroll area fill the space below the navigation.
            addView(pullHost, new LinearLayout.LayoutParams(-1, 0, 1));
            updatePullProgress(0.0);
        } else {
            refreshHeader = null;
            scrollView = new ScrollView(a);
            addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        actionBar = createVerticalLayout(a);
        setPaddingDp(actionBar, 10, 4, 10, 16);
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
                // The selection is handed over once and then cleared so it does not apply to the
                // next render.
                fundPanel.render(c, activeTab, info, amountsHidden, selectedIndex);
                selectedIndex = -1;
            } else if (s_current == null) {
                FrameLayout chartCard = new FrameLayout(a);
                ChartView kLineChartView = new ChartView(a, 3);
                chartCard.addView(kLineChartView,
                        new FrameLayout.LayoutParams(-1, dpToPx(a, 110), Gravity.BOTTOM));
                LinearLayout overlay = createVerticalLayout(a);
                setPaddingDp(overlay, 14, 12, 14, 12);
                LinearLayout title = ChatUtils.createCenteredRow(a);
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

                LinearLayout metrics = ChatUtils.createCenteredRow(a);
                setPaddingDp(metrics, 4, 13, 4, 13);
                metrics.setBackground(ChatUtils.createRoundedBackground(a, Color.WHITE, 18));
                metrics.setElevation(dpToPx(a, 1.5f));
                String[] names = {"今日盈亏", "本周盈亏", "累计收益"};
                String[] pnl = {"+1,256.80", "+3,860.20", "+12,684.50"};
                String[] rate = {"+2.19%", "+7.04%", "+27.56%"};
                for (int i = 0; i < names.length; i++) {
                    if (i > 0) addDivider(metrics);
                    LinearLayout m = ChatUtils.createVerticalLayout(a);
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
                LinearLayout trendHeader = ChatUtils.createCenteredRow(a);
                ChatUtils.addWeighted(1.0F, 0, -2, trendHeader,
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
                earningsChart.setVisibility(amountsHidden ? View.GONE : View.VISIBLE);
                trend.addView(earningsChart, new LinearLayout.LayoutParams(-1, -2));
                addWithTopMargin(trend, 12);

                LinearLayout account = createCard();
                account.addView(createStyledText("账户信息", 16, -15195617, true));
                LinearLayout accountRow = ChatUtils.createCenteredRow(a);
                String[] labels2 = {"账户权益", "保证金占用", "风险率"};
                String[] values = {"58,720.36 USD", "11,820.00 USD", "20.1%"};
                String[] icons2 = {"layers", "shield", "tradeSignal"};
                for (int i = 0; i < values.length; i++) {
                    LinearLayout item = ChatUtils.createVerticalLayout(a);
                    setPaddingDp(item, 3, 12, 3, 0);
                    LinearLayout line = ChatUtils.createCenteredRow(a);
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
                if (autoRefresh) {
                    // The shared settings view is detached from any previous container before
                    // being added.
                    ViewParent parent = settings.getParent();
                    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(settings);
                    addWithTopMargin(settings, 6);
                    // Preferences are requested only while settingsJson has not been loaded.
                    if (settingsJson == null) requestPreferences();
                    return;
                }
            }
            LinearLayout general = createSectionHeader("下单设置");
            final SharedPreferences prefsRef = prefs;
            // The saved product is clamped to 0..2, the same range the constructor applies.
            int instrumentIndex = Math.max(0, Math.min(2, prefsRef.getInt("product", 0)));
            TextView product = createTabButton(tradingSymbol(current_spots[instrumentIndex]).concat("  ›"),
                    new SettingsUpdateRunnable(this, instrumentIndex, 7), false);
            product.setTextSize(12);
            applyRipple(product);
            addSettingRow(general, "默认交易品种", "tradeWallet", product);
            addSettingRow(general, "默认委托类型", "layers",
                    createSegmentedControl(new String[] {"市价", "限价"},
                            prefsRef.getInt("order_type", 0), new SelectionConsumer(this, 1)));
            // The segmented control needs the options as strings; ValueGenerator builds them.
            String[] levers = (String[]) Arrays.stream(leverageOptions).mapToObj(new ValueGenerator(0))
                    .toArray(new ValueGenerator(1));
            int savedLeverage = prefsRef.getInt("leverage", leverageOptions[0]);
            int selectedLever = 0;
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
            // Placeholder page titled by focusMode; it is reached only for values outside the
            // branches above.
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
                refreshOrders(null, true);
            }
            if (gameMode) {
                GameRecordsView records = orderStore;
                ViewParent parent = records.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(records);
                records.setTab(3);
                addWithTopMargin(records, 6);
                return;
            }
            renderTradeList();
        } else {
            // Cleared first because the new trade page recreates only some of them, and
            // refreshTradeFields checks slot 0.
            marketPriceView = null;
            indexPriceView = null;
            triggerPriceViews[0] = null;
            quantityView = null;
            priceInput = null;
            LinearLayout productRow = createCenteredRow(a);
            for (int i = 0; i < 4; i++) {
                // Contract mode hides the third product, spot mode the fourth.
                if ((!gameMode || i != 2) && (gameMode || i != 3)) {
                    MarketSnapshot product = current_spots[i];
                    boolean selected = i == instrumentIndex;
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
                    View icon = createAssetIcon(product);
                    String symbol = product.code;
                    item.addView(icon, new LinearLayout.LayoutParams(dpToPx(a, 25), dpToPx(a, 25)));
                    LinearLayout texts = createVerticalLayout(a);
                    setPaddingDp(texts, 5, 0, 0, 0);
                    TextView name = createStyledText(symbol, 13, textColor, true);
                    String subtitle;
                    if (s_current == null) {
                        subtitle = product.currency;
                    } else {
                        subtitle = tradingSymbol(product);
                    }
                    TextView sub = createStyledText(subtitle, 10, selected ? -1 : -9076616, false);
                    name.setSingleLine();
                    sub.setSingleLine();
                    sub.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, 2);
                    texts.addView(name);
                    texts.addView(sub, new LinearLayout.LayoutParams(-1, dpToPx(a, 16)));
                    ChatUtils.addSized(0, -2, 1.0F, item, texts);
                    if (selected) {
                        item.addView(createStyledText("✓", 12, -1, true));
                    }
                    item.setContentDescription(symbol + " " + subtitle);
                    item.setFocusable(true);
                    item.setOnClickListener(new ChoiceClickListener2(this, i, 1));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    if (i > 0) {
                        itemParams.leftMargin = dpToPx(a, 7);
                    }
                    productRow.addView(item, itemParams);
                }
            }
            addWithTopMargin(productRow, 4);
            candleChart = null;
            marketOverview = null;
            // The batch layout shows the market banner; the plain layout shows the candle chart
            // with an interval button.
            if (batchConfirm) {
                marketOverview = createVerticalLayout(a);
                setPaddingDp(marketOverview, 6, 6, 6, 6);
                marketOverview.setTag("trade-market-overview");
                addWithTopMargin(marketOverview, 8);
            } else {
                LinearLayout chartCard = createCard();
                setPaddingDp(chartCard, 4, 2, 4, 4);
                candleChart = new KLineChartView(a, new ActionConsumer2(this, 2));
                candleChart.setTag("trade-candles");
                KLineChartView chart = candleChart;
                chart.mainIndicator = "trade-ma";
                chart.subIndicator = "";
                chart.showVolume = true;
                chart.recomputeIndicators();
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
                int period = defaultLeverage;
                footer.addView(createTabButton(ChatUtils.concat(builder,
                        period == 8 ? "2小时" : ChatUtils.INTERVAL_LABELS[period], " ▾"),
                        new ChatActionRunnable3(this, 18), false),
                        new LinearLayout.LayoutParams(dpToPx(a, 64), dpToPx(a, 32)));
                chartCard.addView(footer);
                addWithTopMargin(chartCard, 12);
            }
            StringBuilder builder = new StringBuilder("下单 · 全仓模式 · ");
            // The minimum is held in hundredths: 10000 reads as "100".
            BigDecimal decimal = BigDecimal.valueOf(minOrderCents, 2);
            TextView minimum = createStyledText(builder.append((decimal.signum() == 0
                    ? new BigDecimal(BigInteger.ZERO, 0)
                    : decimal.stripTrailingZeros()).toPlainString()).append(" 元起").toString(), 11, -9076616,
                    false);
            minimum.setGravity(Gravity.END);
            if (!batchConfirm) {
                LinearLayout minimumRow = createCenteredRow(a);
                ChatUtils.addWeighted(1.0F, 0, -2, minimumRow, minimum);
                addWithTopMargin(minimumRow, 4);
            }
            // The order area is built before refreshMarket so the price views it updates already
            // exist.
            updateOrderForm();
            refreshMarket(true, true);
            // Restore the chart's previous zoom and scroll position.
            if (candleChart != null && !candles.isEmpty()) {
                KLineChartView chart = candleChart;
                FloatPair saved = buttonStyler;
                if (saved != null) {
                    chart.visibleSpan = saved.first;
                    chart.scrollByCandles(saved.second);
                }
            }
        }
    }

    /**
     * Dialog title row with an optional leading icon and, when z is set, a close button bound to
     * the dialog.
     */
    public final void addDialogHeader(LinearLayout linearLayout, AlertDialog alertDialog, View view, String str, boolean z) {
        NativeChatActivity nativeChatActivity = this.activity;
        LinearLayout row = ChatUtils.createCenteredRow(nativeChatActivity);
        if (view != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity, 27.0f), ChatUtils.dpToPx(nativeChatActivity, 27.0f));
            layoutParams.rightMargin = ChatUtils.dpToPx(nativeChatActivity, 7.0f);
            row.addView(view, layoutParams);
        }
        TextView styledText = createStyledText(str, 20, -15195617, true);
        styledText.setMaxLines(1);
        styledText.setGravity(16);
        styledText.setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1, 2);
        row.addView(styledText, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(nativeChatActivity, 34.0f), 1.0f));
        row.addView(createIcon(-8991840, "tradeConfirmCandles"), new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity, 34.0f), ChatUtils.dpToPx(nativeChatActivity, 32.0f)));
        if (z) {
            TextView createTabButton = createTabButton("\u00d7", new TaskDispatcher(16, alertDialog), false);
            createTabButton.setTextSize(22.0f);
            createTabButton.setContentDescription("\u5173\u95ed\u5f39\u7a97");
            styleChoiceButton(16, createTabButton, false);
            row.addView(createTabButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity, 31.0f), ChatUtils.dpToPx(nativeChatActivity, 40.0f)));
        }
        linearLayout.addView(row, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(nativeChatActivity, 43.0f)));
    }

    /**
     * Same as refreshKeepingScroll but restores the offset through DeferredActionTask.
     */
    public final void keepScrollPosition() {
        int scrollY = this.scrollView.getScrollY();
        rebuild();
        View scrollView = this.scrollView;
        scrollView.post(new DeferredActionTask(scrollView, scrollY, 5));
    }

    /**
     * Label and value row with an optional icon; a divider is added first when the layout already
     * has children.
     */
    public final void addInfoRow(int i7, LinearLayout linearLayout, String str, String str2, String str3) {
        if (linearLayout.getChildCount() > 0) {
            View view = new View(this.activity);
            view.setBackgroundColor(-1840922);
            NativeChatActivity nativeChatActivity = this.activity;
            linearLayout.addView(view, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(nativeChatActivity, 1.0f)));
        }
        LinearLayout row = ChatUtils.createCenteredRow(this.activity);
        if (str != null) {
            NativeChatActivity nativeChatActivity2 = this.activity;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity2, 16.0f), ChatUtils.dpToPx(nativeChatActivity2, 16.0f));
            layoutParams.rightMargin = ChatUtils.dpToPx(nativeChatActivity2, 6.0f);
            row.addView(createIcon(-16749245, str), layoutParams);
        }
        NativeChatActivity nativeChatActivity3 = this.activity;
        row.addView(createStyledText(str2, 12, -9076616, true), new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity3, 76.0f), -2));
        TextView styledText = createStyledText(str3, 13, i7, true);
        styledText.setGravity(8388629);
        styledText.setMaxLines(1);
        styledText.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2);
        row.addView(styledText, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(nativeChatActivity3, 29.0f), 1.0f));
        linearLayout.addView(row);
    }

    /**
     * Tagged dialog card with a pale corner gradient and 20dp corners.
     */
    public final LinearLayout createTagCard(String str) {
        LinearLayout createVerticalLayout = ChatUtils.createVerticalLayout(this.activity);
        createVerticalLayout.setTag(str);
        setPaddingDp(createVerticalLayout, 15, 11, 15, 13);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{-2034712, -1, -1});
        gradientDrawable.setCornerRadius(ChatUtils.dpToPx(this.activity, 20.0f));
        createVerticalLayout.setBackground(gradientDrawable);
        return createVerticalLayout;
    }

    /**
     * Demo-form row with a toggle and a points stepper; the stepper shows minStopBps or
     * minProfitBps, and its tasks receive the side and codes 0 and 1.
     */
    public final LinearLayout triggerRow(boolean z) {
        LinearLayout row = ChatUtils.createCenteredRow(this.activity);
        CheckBox checkBox = new CheckBox(this.activity);
        checkBox.setButtonDrawable(new StatusDrawable(this));
        checkBox.setChecked(z ? this.showStopLoss : this.showTakeProfit);
        checkBox.setText(z ? "\u6b62\u635f" : "\u6b62\u76c8");
        checkBox.setTextSize(10.0f);
        checkBox.setTextColor(-15195617);
        setPaddingDp(checkBox, 0, 0, 0, 0);
        checkBox.setMinHeight(ChatUtils.dpToPx(this.activity, 40.0f));
        checkBox.setOnCheckedChangeListener(new ToggleListener(this, z, 0));
        row.addView(checkBox, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this.activity, 60.0f), -2));
        LinearLayout stepper = buildStepper("", z ? this.minStopBps : this.minProfitBps, new StopLimitAction(this, z, 0), new StopLimitAction(this, z, 1));
        ChatUtils.addSized(0, -2, 1.0f, row, stepper);
        row.addView(createStyledText("\u70b9", 10, -15195617, false));
        return row;
    }

    /**
     * Demo dialog: the message plus a fixed notice that no real trade is made.
     */
    public final void showDemoDialog(String str, String str2) {
        new AlertDialog.Builder(this.activity).setTitle(str).setMessage(str2 + "\n\n\u5f53\u524d\u4e3a\u754c\u9762\u6f14\u793a\uff0c\u672a\u8fde\u63a5\u4ea4\u6613\u8d26\u6237\uff0c\u4e0d\u4f1a\u63d0\u4ea4\u771f\u5b9e\u4ea4\u6613\u3002").setPositiveButton("\u77e5\u9053\u4e86", null).show();
    }

    /**
     * Tinted box for the expected profit or loss; the value view is registered in
     * triggerAmountViews for updateBracketLabels.
     */
    public final LinearLayout createForecastRow(boolean z) {
        NativeChatActivity nativeChatActivity = this.activity;
        LinearLayout createVerticalLayout = ChatUtils.createVerticalLayout(nativeChatActivity);
        createVerticalLayout.setGravity(16);
        setPaddingDp(createVerticalLayout, 6, 0, 6, 0);
        createVerticalLayout.setBackground(createBorderedBackground(z ? -134928 : -1247249, 10, z ? -465691 : -1904154));
        LinearLayout row = ChatUtils.createCenteredRow(nativeChatActivity);
        row.setGravity(16);
        row.addView(createIcon(z ? -1100744 : -16749245, z ? "shield" : "tradeSignal"),
                new LinearLayout.LayoutParams(ChatUtils.dpToPx(nativeChatActivity, 17.0f), ChatUtils.dpToPx(nativeChatActivity, 17.0f)));
        TextView createStyledText = createStyledText(z ? "\u9884\u8ba1\u4e8f\u635f" : "\u9884\u8ba1\u76c8\u5229", 10, -15195617, true);
        setPaddingDp(createStyledText, 4, 0, 3, 0);
        ChatUtils.addWeighted(1.0f, 0, -2, row, createStyledText);
        // slot 0 holds the expected loss, slot 1 the expected profit
        int index = !z ? 1 : 0;
        TextView valueView = createStyledText("\u2014", 13, z ? -1100744 : -16749245, true);
        this.triggerAmountViews[index] = valueView;
        row.addView(valueView);
        createVerticalLayout.addView(row);
        return createVerticalLayout;
    }

    /**
     * Ends a pull refresh only when the finished state is the current one, so a stale refresh
     * cannot clear a newer one. Failures show a retry toast if the panel is still attached.
     */
    public final void clearPendingRefresh(ToggleState toggleState, boolean z) {
        ToggleState toggleState2 = this.detailPanel;
        if (toggleState == toggleState2) {
            if (toggleState2 != null) {
                this.handler.removeCallbacks(toggleState2.action);
                this.detailPanel = null;
            }
            updatePullProgress(0.0d);
            if (z && this.ready && isAttachedToWindow()) {
                ChatUtils.showToast(this.activity, "\u90e8\u5206\u6570\u636e\u672a\u5237\u65b0\uff0c\u8bf7\u4e0b\u62c9\u91cd\u8bd5");
            }
        }
    }

    /**
     * Sends a position action such as a partial or full close. Example: action "close", id p1,
     * quantity 2.0 and percent 50 give the key "close:p1:2.0:50" and the path
     * /chat/trading/positions/p1/close. The key also becomes postOrder's successText.
     */
    public final void sendPositionOrder(JSONObject jSONObject, String str, int i7) {
        String optString = jSONObject.optString("id");
        double optDouble = jSONObject.optDouble("quantity", 0.0d);
        String str2 = str + ":" + optString + ":" + optDouble + ":" + i7;
        // one reference per order key, reused when the same order is sent again
        String str3 = (String) this.cache.computeIfAbsent(str2, new IdGenerator(7));
        StringBuilder sb = new StringBuilder();
        sb.append("/chat/trading/positions/");
        sb.append(optString);
        sb.append("/");
        sb.append(str);
        // Percent 0 omits the percent field; any other value sends it.
        postOrder(sb.toString(), str2, i7 == 0 ? ApiClient.jsonOf("reference", str3, "expectedQuantity", Double.valueOf(optDouble)) : ApiClient.jsonOf("reference", str3, "expectedQuantity", Double.valueOf(optDouble), "percent", Integer.valueOf(i7)));
    }

    /**
     * Always adds to actionBar, so it must run after rebuild has created the current page
     * container.
     */
    public final void addWithTopMargin(View view, int i7) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = ChatUtils.dpToPx(this.activity, (float) i7);
        this.actionBar.addView(view, layoutParams);
    }
}
