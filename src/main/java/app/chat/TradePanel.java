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
import app.layout.LayoutHelper;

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

public final class TradePanel extends LinearLayout {
    public static final int[] FUND_ACTION_ICONS = {cn.cyvenor.qingchat.R.drawable.fund_action_recharge,
            cn.cyvenor.qingchat.R.drawable.fund_action_withdraw, cn.cyvenor.qingchat.R.drawable.fund_action_records};
    public static final int[] LEVERAGE_OPTIONS = {20, 40, 80};
    public static final Instrument[] INSTRUMENTS = {
            new Instrument("btc", "\u6bd4\u7279\u5e01", "BTC/USD", "BTCUSD \u53c2\u8003\u62a5\u4ef7", "", -27648, 2),
            new Instrument("gold", "\u9ec4\u91d1", "XAU/USD", "XAUUSD \u53c2\u8003\u62a5\u4ef7", "gold", -17114, 2),
            new Instrument("hsi", "\u6052\u6307", "HSI", "HK50 \u53c2\u8003\u62a5\u4ef7", "\u273f", -769255, 1),
            new Instrument("nq", "\u7eb3\u6307", "NAS100", "NAS100 \u53c2\u8003\u62a5\u4ef7", "", -16221021, 2)};
    public static final DateTimeFormatter SHORT_TIME_FORMAT;
    public static final DateTimeFormatter FULL_TIME_FORMAT;
    public static final DateTimeFormatter MINUTE_TIME_FORMAT;
    public static final List SAMPLE_SIGNALS;
    public int historyPage;
    public PanelState panelState;
    public int historyTotal;
    public PanelSession session;
    public int visibleCount;
    public int selectedTab;
    public LocalDate rangeStart;
    public LocalDate rangeEnd;
    public AppSession appSession;
    public boolean loading;
    public ScrollView scrollView;
    public long lastQuoteTime;
    public int savedScrollY;
    public long lastPollTime;
    public long lastSummaryTime;
    public long lastHistoryTime;
    public boolean requestInFlight;
    public boolean closing;
    public int quoteSeq;
    public TextToSpeech tts;
    public int positionSeq;
    public boolean ttsReady;
    public TextView titleView;
    public int orderSeq;
    public int spokenCount;
    public TextView subtitleView;
    public String lastSpoken;
    public TextView balanceView;
    public TextView profitView;
    public boolean historyLoading;
    public boolean detailExpanded;
    public int chartRange;
    public boolean chartVisible;
    public int chartWidth;
    public int markerIndex;
    public int chartHeight;
    public int markerStart;
    public int markerEnd;
    public PanelTicker ticker;
    public LinearLayout statusBar;
    public TextView statusText;
    public ProgressBar progressBar;
    public JSONObject resultJson;
    public JSONObject sessionJson;
    public PositionListView positionList;
    public boolean accountLoaded;
    public OrderListView orderList;
    public TextView marketPriceView;
    public TextView detailView;
    public TextView conditionHintView;
    public LinearLayout actionBar;
    public JSONObject recordJson;
    public HistoryListView historyList;
    public long lastRequestTime;
    public LinearLayout positionsLayout;
    public boolean refreshing;
    public LinearLayout ordersLayout;
    public LinearLayout orderFormLayout;
    public LinearLayout extraLayout;
    public JSONArray positions;
    public JSONArray orders;
    public TextView priceView;
    public JSONArray records;
    public EditText priceInput;
    public JSONObject activeOrder;
    public boolean selectable = true;
    public String rechargeHint = "game-daily-summary";
    public String requestUrl = "";
    public final HashMap cache = new HashMap<>();
    public final Bitmap[] actionIcons = new Bitmap[3];
    public int selectedIndex = -1;
    public boolean firstLoad = true;
    public long availableBalance = -1L;
    public long pollInterval = 10000L;
    public int[] leverageOptions;
    public final Handler handler;
    public final ChatActionRunnable3 refreshTask;
    public final ChatActionRunnable3 statusTask;
    public final HashMap actionMap;
    public final ArrayList cachedViews;
    public boolean followLatest;
    public List items;
    public String selectedValue;
    public final TextView[] triggerPriceViews;
    public final TextView[] triggerAmountViews;
    public String toastMessage;
    public int maxStopBps;
    public int maxProfitBps;
    public boolean longSide;
    public int defaultLeverage;
    public int lots;
    public int leverage;
    public int lowLeverage;
    public int highLeverage;
    public boolean showPositions;
    public boolean showOrders;
    public String orderNote;
    public final NativeChatActivity activity;
    public final ApiClient3 accountApi;
    public final ApiClient3 api;
    public final boolean batchConfirm;
    public final AssetBonusBanner bonusRequester;
    public final TradeGameView gameHost;
    public final GameRecordsView orderStore;
    public final GameSettingsView footerPanel;
    public boolean gameMode;
    public final FundPanel fundPanel;
    public final SharedPreferences prefs;
    public int selectedProduct;
    public int retryCount;
    public int refreshCount;
    public int defaultQuantity;
    public boolean showStopLoss;
    public boolean showTakeProfit;

    static {
        Locale locale = Locale.ROOT;
        // The locale and zone are fixed, so formatted times do not depend on the device's
        // settings. The zone also lets these formatters format Instant values.
        SHORT_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm", locale).withZone(ZoneId.of("Asia/Shanghai"));
        FULL_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", locale).withZone(ZoneId.of("Asia/Shanghai"));
        MINUTE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", locale).withZone(ZoneId.of("Asia/Shanghai"));
        // Sample signal cards
        ArrayList<Object> signals = new ArrayList<>(3);
        signals.add(sampleSignal("\u5c0f\u6797\u8c08\u884c\u60c5", "BTCUSDT", "long", 59200.0, 59500.0, 61000.0, 58300.0, 1,
                "+3.12%", "\u4eca\u5929 10:28"));
        signals.add(sampleSignal("\u8d8b\u52bf\u7814\u7a76\u5458", "XAUUSD", "short", 4198.0, 4205.0, 4168.0, 4218.0, 2,
                "+0.84%", "\u4eca\u5929 09:15"));
        signals.add(sampleSignal("\u6052\u6307\u89c2\u5bdf", "HSI", "long", 25830.0, 25880.0, 26200.0, 25600.0, 2,
                "+1.46%", "\u6628\u5929 21:40"));
        // The sample list is read-only once the class is initialised.
        SAMPLE_SIGNALS = Collections.unmodifiableList(signals);
    }

    public TradePanel(NativeChatActivity activity, ApiClient3 accountApi, ApiClient3 gameApi) {
        super(activity);
        leverageOptions = LEVERAGE_OPTIONS;
        // The handler is bound to the main looper, so anything it posts runs on the UI thread.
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
        this.bonusRequester = new AssetBonusBanner(activity, accountApi, gameApi, new ActionConsumer2(this, 0));
        TradeGameView tg = new TradeGameView(activity, new ChatActionRunnable3(this, 10), gameApi, new ChatActionRunnable3(this, 8), new PriceMapper(this, 0));
        this.gameHost = tg;
        this.orderStore = new GameRecordsView(activity, new PriceMapper(this, 1), new PriceMapper(this, 2), new ActionConsumer2(this, 1), new DispatchConsumer(3, tg));
        this.footerPanel = new GameSettingsView(activity, new ActionConsumer2(this, 3), new PriceMapper(this, 3));
        this.gameMode = true;
        FundPanel fp = new FundPanel(activity, new ChatActionRunnable3(this, 3), new ChatActionRunnable3(this, 5), new SelectionConsumer(this, 0), new TaskDispatcher(28, this.bonusRequester));
        this.fundPanel = fp;
        fp.withdrawConfig = gameApi;
        fp.gameCallback = new ChatActionRunnable3(this, 8);
        // Mode 0 is MODE_PRIVATE. The keys read below all live in this file.
        this.prefs = activity.getSharedPreferences("simulated-trade-settings", 0);
        this.defaultLeverage = 2;
        // Restore saved trade settings
        int savedProduct = Math.max(0, Math.min(2, prefs.getInt("product", 0)));
        this.selectedProduct = savedProduct;
        this.retryCount = savedProduct;
        if (this.gameMode && savedProduct == 2) {
            this.selectedProduct = 3;
        }
        this.refreshCount = this.selectedProduct;
        this.defaultQuantity = prefs.getInt("order_type", 0) == 1 ? 1 : 0;
        this.leverage = prefs.getInt("leverage", LEVERAGE_OPTIONS[0]);
        // If no leverage option satisfies the matcher, the saved leverage is replaced by the first
        // option.
        if (Arrays.stream(this.leverageOptions).noneMatch(new ValueMatcher(this, 0))) {
            this.leverage = this.leverageOptions[0];
        }
        // Both bps settings are clamped to 1..5000, that is 0.01% to 50%, so a saved 0 or an
        // out-of-range value cannot pass through.
        this.maxStopBps = Math.max(1, Math.min(5000, prefs.getInt("stop_bps", 25)));
        this.maxProfitBps = Math.max(1, Math.min(5000, prefs.getInt("profit_bps", 50)));
        this.showStopLoss = prefs.getBoolean("stop_default", false);
        this.showTakeProfit = prefs.getBoolean("profit_default", false);
        this.retryCount = this.selectedProduct;
        this.selectedProduct = this.refreshCount;
        setOrientation(1);
        setBackgroundColor(-329226);
        rebuild();
    }

    public static String formatPercent(long value, long total) {
        // A zero or negative total returns a placeholder instead of dividing by zero. For example,
        // 25 of 200 gives "12.50%", always with a dot separator.
        if (total <= 0L) {
            return "\u2014";
        }
        return String.format(Locale.US, "%.2f%%", Double.valueOf(value * 100.0 / total));
    }

    public static Instrument findInstrument(String code) {
        // The bound is hard-coded to the four INSTRUMENTS entries and must change if the array
        // changes. An unknown code, including "oil" from categoryOf, returns null.
        for (int index = 0; index < 4; index++) {
            Instrument instrument = INSTRUMENTS[index];
            if (instrument.code.equals(code)) {
                return instrument;
            }
        }
        return null;
    }

    public static String formatSignedAmount(long amount) {
        // The sign is chosen from the original value, and the magnitude is formatted separately.
        // For example, -1234 becomes a minus sign followed by ¥12.34.
        return new StringBuilder().append(amount > 0L ? "+" : amount < 0L ? "\u2212" : "")
                .append(formatYuan(Math.abs(amount))).toString();
    }

    public static JSONObject sampleSignal(String analyst, String symbol, String direction, double low, double high,
            double target, double stop, int state, String returnText, String timeLabel) {
        JSONObject post = Json.of("symbol", symbol, "direction", direction, "low", low, "high", high,
                "targets", new JSONArray(Collections.singletonList(target)), "stop", stop);
        return Json.of("analyst", analyst, "state", state, "return", returnText, "timeLabel", timeLabel,
                "post", post);
    }

    public static String formatYuan(long cents) {
        // The input is cents with scale 2. For example, 1234 gives ¥12.34 and 5 gives ¥0.05.
        return "\u00a5" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    public static String categoryOf(String symbol) {
        // The checks run in order, so a symbol containing BTC wins over any later match. "GC" and
        // "CL" must match exactly, to avoid hitting substrings of other symbols.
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

    public static String formatQuantity(double value) {
        // NaN, infinities, zero and negative values all show a dash. Otherwise the value is
        // grouped with up to six decimals, for example 1234.5 gives "1,234.5".
        if (Double.isFinite(value) && value > 0.0) {
            return new DecimalFormat("#,##0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        }
        return "\u2014";
    }

    // Returns the positive decimal in plain form, or "" when the input is not a valid amount.
    public static String normalizeAmount(String input) {
        // A null input throws here.
        String trimmed = input.trim();
        // Up to 8 integer digits and up to 6 decimals are accepted, with no sign, exponent or
        // grouping. "0" and "0.000" pass the pattern but fail the signum check.
        if (!trimmed.matches("\\d{1,8}(?:\\.\\d{1,6})?")) {
            return "";
        }
        BigDecimal decimal = new BigDecimal(trimmed);
        if (decimal.signum() > 0) {
            // toPlainString keeps stripped values readable. For example, "0012.500" becomes "12.5"
            // and "100" stays "100", not "1E+2".
            return (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                    .toPlainString();
        }
        return "";
    }

    public static String errorMessage(String fallback, Throwable error) {
        // A null error or a null message returns the fallback. Otherwise three fixed substrings
        // are replaced, in order, with one common text.
        String message = error == null ? null : error.getMessage();
        if (message == null) {
            return fallback;
        }
        return message.replace("\u6a21\u62df\u4f59\u989d", "\u4ea4\u6613\u4f59\u989d")
                .replace("\u6d4b\u8bd5\u4f59\u989d", "\u4ea4\u6613\u4f59\u989d")
                .replace("\u6a21\u62df\u8d26\u6237", "\u4ea4\u6613\u8d26\u6237");
    }

    public static String formatBps(int bps) {
        BigDecimal decimal = BigDecimal.valueOf(bps, 2);
        // The zero branch yields "0%" rather than a scaled zero. Other values are bps / 100. For
        // example, 25 gives "0.25%" and 5000 gives "50%".
        return new StringBuilder().append((decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                : decimal.stripTrailingZeros()).toPlainString()).append("%").toString();
    }

    public static void addWeightedRow(LinearLayout row, LinearLayout child, float weight) {
        LayoutHelper.addWeightedLayout(0, -2, weight, row, child);
    }

    public static String displaySymbol(Instrument instrument) {
        // Every code other than nq, btc and gold falls through to HK50, including hsi and unknown
        // codes.
        switch (instrument.code) {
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

    public static String describeTrigger(Instrument instrument, double price, long amount, boolean isLong,
            boolean isStop, int bps) {
        // Zero bps means the trigger is off. It returns the fixed unset text instead of a price.
        if (bps == 0) {
            return "\u672a\u8bbe\u7f6e";
        }
        return new StringBuilder()
                .append(Double.isFinite(price)
                        ? instrument.formatPrice(((isLong != isStop ? 1 : -1) * bps / 10000.0 + 1.0) * price).concat(" \u00b7 ")
                        : "")
                .append(isStop ? "\u2212" : "+").append(formatYuan(Math.round(amount * bps / 10000.0))).toString();
    }

    public static void addWeighted(LinearLayout row, View child) {
        row.addView(child, new LinearLayout.LayoutParams(0, -2, 1.0F));
    }

    public final void requestEstimate(int leverage, String symbol, String title, String direction, String entryText,
            String extraText, String target) {
        // This shares the in-flight flag with postTradeRequest. While it is set, both methods drop
        // new calls silently.
        if (requestInFlight) {
            return;
        }
        boolean empty = target.isEmpty();
        boolean hasTarget = !empty;
        boolean batchConfirm = this.batchConfirm;
        // Stop and profit bps are sent to the callback only when batchConfirm and the matching
        // toggle are both on. Otherwise they are 0, which renders as unset.
        int stopBps = batchConfirm && showStopLoss ? maxStopBps : 0;
        int profitBps = batchConfirm && showTakeProfit ? maxProfitBps : 0;
        boolean isLong = "long".equals(direction);
        Instrument instrument = currentInstrument();
        // The flag is set before the post, so a second call made before the callback runs is
        // ignored.
        requestInFlight = true;
        // The "target" key is omitted entirely when the target is empty. The target must not be
        // null.
        JSONObject body = !empty
                ? Json.of("symbol", symbol, "direction", direction, "leverage", Integer.valueOf(leverage), "target", target)
                : Json.of("symbol", symbol, "direction", direction, "leverage", Integer.valueOf(leverage));
        EstimateCallback callback = new EstimateCallback(this, symbol, instrument, isLong, stopBps, profitBps, title,
                leverage, entryText, direction, target, hasTarget, extraText);
        api.post("/chat/trading/estimate", body, callback);
    }

    public final void styleChip(int radius, View view, boolean selected) {
        NativeChatActivity activity = this.activity;
        GradientDrawable drawable;
        if (selected) {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-16744114, -16755402});
        } else {
            drawable = Ui.roundRect(activity, -855054, radius);
        }
        // The corner is set after either branch, so both the gradient and the plain chip get the
        // same radius.
        drawable.setCornerRadius(Ui.dp(activity, radius));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), drawable, null));
        // The selected state is set alongside the background so selectors on the view see it.
        view.setSelected(selected);
    }

    public final void buildOrderForm() {
        // Clearing first lets the form be rebuilt in place without duplicating rows.
        orderFormLayout.removeAllViews();
        NativeChatActivity activity = this.activity;
        LinearLayout typeRow = Ui.row(activity);
        typeRow.addView(label("\u4ea4\u6613\u7c7b\u578b", 10, -15195617, true));
        String[] types = {"\u5e02\u4ef7", "\u9650\u4ef7", "\u6761\u4ef6\u5355"};
        for (int index = 0; index < 3; index++) {
            String type = types[index];
            boolean selected = defaultQuantity == index;
            TextView chip = chip(type, new IndexClickListener(this, index, 3), selected);
            chip.setTextSize(10.0F);
            addWeighted(typeRow, chip);
        }
        orderFormLayout.addView(typeRow);
        // The hint reference is reset on each build so a view from an earlier build is not kept.
        // The hint exists only for non-zero order types when api is null.
        conditionHintView = null;
        int orderType = defaultQuantity;
        ApiClient3 api = this.api;
        if (orderType != 0 && api == null) {
            conditionHintView = label(conditionHint(), 11, -9076616, false);
            padDp(conditionHintView, 0, 5, 0, 5);
            orderFormLayout.addView(conditionHintView);
        }
        // The lots stepper and the trigger rows appear only without api. With api, a fixed text
        // explains that the size is calculated automatically.
        if (api == null) {
            orderFormLayout.addView(stepperRow("\u624b\u6570", lots, new ChatActionRunnable3(this, 6),
                    new ChatActionRunnable3(this, 7)));
        } else {
            orderFormLayout.addView(label("\u6309\u53ef\u7528\u4f59\u989d\u81ea\u52a8\u8ba1\u7b97\u6ee1\u4ed3", 11,
                    -9076616, false));
        }
        LinearLayout leverageRow = Ui.row(activity);
        leverageRow.addView(label("\u6760\u6746", 11, -15195617, false),
                new LinearLayout.LayoutParams(Ui.dp(activity, 47.0F), -2));
        for (int option : leverageOptions) {
            String text = option + "\u500d";
            boolean selected = leverage == option;
            TextView chip = chip(text, new IndexClickListener(this, option, 4), selected);
            chip.setTextSize(11.0F);
            addWeighted(leverageRow, chip);
        }
        orderFormLayout.addView(leverageRow);
        if (api == null) {
            orderFormLayout.addView(triggerRow(true));
            orderFormLayout.addView(triggerRow(false));
        }
        LinearLayout marginRow = Ui.row(activity);
        LayoutHelper.addWeightedView(1.0F, 0, -2, marginRow, label("\u53ef\u7528\u4fdd\u8bc1\u91d1", 10, -15195617, false));
        long balance = availableBalance;
        marginRow.addView(label(balance < 0L ? "\u2014" : formatYuan(balance), 10, -9076616, true));
        padDp(marginRow, 0, 5, 0, 7);
        orderFormLayout.addView(marginRow);
        if (api == null) {
            LinearLayout usageRow = Ui.row(activity);
            LayoutHelper.addWeightedView(1.0F, 0, -2, usageRow, label("\u9884\u8ba1\u5360\u7528", 10, -15195617, false));
            usageRow.addView(label("\u2014", 10, -9076616, true));
            orderFormLayout.addView(usageRow);
        }
    }

    public final void postTradeRequest(String path, String successText, JSONObject body) {
        if (requestInFlight) {
            return;
        }
        requestInFlight = true;
        // Success and failure are handled by the callback. Until the flag clears, further posts
        // are dropped.
        TradeResultCallback callback = new TradeResultCallback(this, successText, 15);
        api.post(path, body, callback);
    }

    public final void addDivider(LinearLayout row) {
        NativeChatActivity activity = this.activity;
        View divider = new View(activity);
        divider.setBackgroundColor(-1775644);
        row.addView(divider, new LinearLayout.LayoutParams(Ui.dp(activity, 1.0F), Ui.dp(activity, 30.0F)));
    }

    public final void buildModeHeader() {
        NativeChatActivity activity = this.activity;
        LinearLayout header = Ui.row(activity);
        padDp(header, 4, 0, 1, 0);
        LayoutHelper.addWeightedView(1.0F, 0, -2, header,
                label(gameMode ? "\u4ea4\u6613\u6e38\u620f" : "\u5408\u7ea6\u4ea4\u6613", 10, -9076616, true));
        View switchView = label(gameMode ? "\u8fdb\u5165\u5408\u7ea6\u4ea4\u6613 \u203a" : "\u8fd4\u56de\u4ea4\u6613\u6e38\u620f \u203a",
                11, -16749245, true);
        padDp(switchView, 8, 4, 8, 4);
        switchView.setFocusable(true);
        switchView.setOnClickListener(new PanelClickListener(this, 3));
        header.addView(switchView, new LinearLayout.LayoutParams(-2, Ui.dp(activity, 30.0F)));
        addSection(header, 3);
    }

    public final void updateTriggerLabels(boolean isStop, boolean enabled, int bps, double price) {
        // Index 0 holds the stop-loss views and index 1 the take-profit views, matching the
        // two-slot arrays.
        int index = !isStop ? 1 : 0;
        triggerPriceViews[index].setText(!enabled ? "\u672a\u8bbe\u7f6e"
                : new StringBuilder()
                .append(!Double.isFinite(price) ? "\u2014"
                        : currentInstrument().formatPrice(((longSide != isStop ? 1 : -1) * bps / 10000.0 + 1.0) * price))
                .append("  ").append(isStop ? "\u2212" : "+").append(formatBps(bps)).toString());
        // A negative balance means it is not known yet, so a dash is shown instead of an amount.
        String amount = availableBalance >= 0L
                ? new StringBuilder().append(isStop ? "\u2212" : "+")
                .append(formatYuan(Math.round((double) availableBalance * leverage * bps / 10000.0))).toString()
                : "\u2014";
        triggerAmountViews[index].setText(enabled ? amount : "\u672a\u8bbe\u7f6e");
    }

    public final boolean canOpenPosition() {
        // With an active order this always returns true. Without one, it returns false while
        // positions are still null or once they reach 100.
        if (activeOrder == null) {
            JSONArray positions = this.positions;
            if (positions == null || positions.length() >= 100) {
                return false;
            }
        }
        return true;
    }

    public final Switch settingSwitch(String key, boolean defaultValue) {
        NativeChatActivity activity = this.activity;
        Switch toggle = new Switch(activity);
        toggle.setTag("trade-setting-".concat(key));
        GradientDrawable thumb = Ui.roundRect(activity, -1, 12);
        thumb.setSize(Ui.dp(activity, 18.0F), Ui.dp(activity, 18.0F));
        thumb.setStroke(Ui.dp(activity, 1.0F), -1577238);
        toggle.setThumbDrawable(thumb);
        GradientDrawable trackOn = Ui.roundRect(activity, -16749245, 14);
        GradientDrawable trackOff = Ui.roundRect(activity, -3418929, 14);
        trackOn.setSize(Ui.dp(activity, 40.0F), Ui.dp(activity, 22.0F));
        trackOff.setSize(Ui.dp(activity, 40.0F), Ui.dp(activity, 22.0F));
        StateListDrawable track = new StateListDrawable();
        // The checked state comes first because a StateListDrawable uses the first matching entry.
        // The empty state set is the catch-all.
        track.addState(new int[]{android.R.attr.state_checked}, trackOn);
        track.addState(new int[0], trackOff);
        toggle.setTrackDrawable(track);
        toggle.setSplitTrack(false);
        toggle.setSwitchMinWidth(Ui.dp(activity, 40.0F));
        // The initial state is read from prefs when the switch is built. The tag and the listener
        // both carry the same key.
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new SettingToggleListener(this, key, 1));
        return toggle;
    }

    public final FrameLayout iconButton(String iconName, String description, Runnable action) {
        NativeChatActivity activity = this.activity;
        FrameLayout button = new FrameLayout(activity);
        // Gravity 17 is CENTER, which centres the 16dp icon in the button.
        button.addView(icon(-16749245, iconName),
                new FrameLayout.LayoutParams(Ui.dp(activity, 16.0F), Ui.dp(activity, 16.0F), 17));
        // The content is null and the rounded rect is only the mask, so the ripple is clipped to
        // the rounded shape and nothing is drawn at rest.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(574335360), null, Ui.roundRect(activity, -1, 15)));
        button.setFocusable(true);
        button.setContentDescription(description);
        button.setOnClickListener(new RunnableClickListener(26, action));
        return button;
    }
}
