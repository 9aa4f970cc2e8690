package app.chat;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import actions.OpenDetailsAction;
import callbacks.DialogAction;

import cn.cyvenor.qingchat.NativeChatActivity;

import formats.CountLabelFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import widgets.ViewUtils;

public final class TradePanel extends LinearLayout {
    public static final DateTimeFormatter DATE_FORMATTER;
    public static final List SETTINGS_LIST;
    public LocalDate selectedDay;
    public int loadingCount;
    public boolean busy;
    public int openDialogCount;
    public TextToSpeech tts;
    public boolean ttsReady;
    public int ttsInitSeq;
    public String pendingSpeech;
    public boolean amountsHidden;
    public boolean holdingVisible;
    public boolean detailExpanded;
    public int pageIndex;
    public int chartWidth;
    public ToggleState detailPanel;
    public LinearLayout extraLayout;
    public TextView statusView;
    public JSONObject accountJson;
    public JSONObject settingsJson;
    public KLineChartView candleChart;
    public TextView titleView;
    public JSONObject dailySummary;
    public boolean positionsLoaded;
    public LinearLayout chartContainer;
    public JSONArray orders;
    public EditText priceInput;
    public JSONObject positionJson;
    public String dailySummaryKey = "game-daily-summary";
    public String lastMessage = "";
    public long availableBalance = -1L;
    public boolean active;
    public List items;
    public String priceText;
    public int defaultLeverage;
    public int quantity;
    public int leverage;
    public int stopLossPoints;
    public int takeProfitPoints;
    public boolean stopLossEnabled;
    public boolean takeProfitEnabled;
    public final NativeChatActivity activity;
    public final ChatResultHandler account;
    public final ChatResultHandler api;
    public final boolean liveMode;
    public final TradeGameView gameHost;
    public final GameRecordsView orderStore;
    public final GameSettingsView footerPanel;
    public boolean ready;
    public final TradeStore tradeStore;
    public final SharedPreferences prefs;
    public int selectedIndex;
    public int selectedCoinIndex;
    public int orderTypeIndex;

    // Shows yesterday's settlement once per day, when no other dialog or load is pending.
    public final void showDailySettlementBanner() {
        // The banner needs all of these at once: the panel active and attached, the data ready, no
        // load running and no other dialog open. If any is false, nothing is shown or recorded, so
        // a later call can still show it.
        if (active && isAttachedToWindow() && ready && loadingCount == 0 && openDialogCount == 0) {
            NativeChatActivity activity = this.activity;
            if (!activity.isFinishing() && dailySummary != null) {
                JSONObject settings = this.settingsJson;
                // A missing "dailyAlerts" counts as enabled, but a null settingsJson blocks the
                // banner. A summary with a count of zero is never shown.
                if (settings != null && settings.optBoolean("dailyAlerts", true) && dailySummary.optInt("count") > 0) {
                    ZoneId zone = FundPanel.ZONE;
                    LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate();
                    LocalDate summaryDay = Instant.ofEpochMilli(dailySummary.optLong("day")).atZone(zone).toLocalDate();
                    // Only a summary for exactly yesterday, in FundPanel.ZONE, qualifies. Older
                    // summaries are skipped.
                    if (summaryDay.equals(today.minusDays(1L))) {
                        SharedPreferences prefs = this.prefs;
                        // The preference holds the date of the last showing as a LocalDate string,
                        // which limits the banner to one showing per calendar day.
                        if (!today.toString().equals(prefs.getString(dailySummaryKey, ""))) {
                            TaggedCallback stakeCallback = new TaggedCallback(3, gameHost);
                            boolean hidden = amountsHidden;
                            FundPanel panel = new FundPanel(activity, account, stakeCallback, hidden);
                            long net = dailySummary.optLong("net");
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                FrameLayout banner = new FrameLayout(activity);
                                banner.setTag("game-daily-settlement-banner");
                                UiKit ui = panel.ui;
                                Drawable[] layers = {ui.gradientBackground(-1, -1, 24), new OverlayDrawable(true)};
                                banner.setBackground(new LayerDrawable(layers));
                                banner.setClipToOutline(true);
                                AlertDialog dialog = new AlertDialog.Builder(activity).setView(banner).create();
                                LinearLayout row = ui.createRow();
                                ui.setPaddingDp(row, 10, 4, 4, 4);
                                ui.addIcon(row, "calendarCheck", -16295873, 22, 5);
                                row.addView(ui.createText("\u6628\u65e5\u7ed3\u7b97", 14, -16295873, true));
                                LinearLayout column = ui.createColumn();
                                column.setGravity(16);
                                ui.setPaddingDp(column, 6, 0, 3, 0);
                                column.addView(ui.createText("\u51c0\u76c8\u4e8f", 9, -10129044, false));
                                TextView netView = ui.createText(panel.formatMoney(net, true), 13,
                                        net < 0L && !hidden ? -4447192 : -16295873, true);
                                FundPanel.fitText(netView, 13);
                                column.addView(netView, new LinearLayout.LayoutParams(-1, ui.dp(20)));
                                row.addView(column, new LinearLayout.LayoutParams(0, ui.dp(36), 1.0F));
                                View details = panel.createActionButton("\u67e5\u770b\u8be6\u60c5 \u203a",
                                        new OpenDetailsAction(panel, dialog, summaryDay, 7));
                                details.setBackground(ui.gradientBackground(-1378578, -2035482, 22));
                                row.addView(details, new LinearLayout.LayoutParams(-2, ui.dp(35)));
                                View close = ui.createCloseButton(new DialogAction(16, dialog));
                                close.setBackgroundColor(0);
                                row.addView(close, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));
                                banner.addView(row, new FrameLayout.LayoutParams(-1, -2));
                                dialog.show();
                                // Width and dim are applied after show(), because window
                                // attributes set earlier can be replaced when the dialog is laid
                                // out on showing.
                                ui.setDialogWidth(dialog, 530);
                                dialog.getWindow().setDimAmount(0.26F);
                                // The day is recorded only after the dialog is actually shown. If
                                // the activity is finishing, it is not marked, and the next call
                                // tries again.
                                prefs.edit().putString(this.dailySummaryKey, today.toString()).apply();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This compares the previous list (arr) with the current one (arr2) by "id". It alerts when an
     * item's field changes into the value `from`. Items without an earlier entry are ignored, and
     * at most one alert is spoken per call.
     */
    public final void alertOnStatusChange(JSONArray arr, JSONArray arr2, String field, String from, String to) {
        if (arr != null && arr2 != null && active && isAttachedToWindow()) {
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                // With duplicate ids in arr, the last occurrence wins.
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

    public final ImageView createIconView(int resId) {
        ImageView img = new ImageView(activity);
        img.setImageResource(resId);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(ChatUtils.createRoundedBackground(activity, -593176, 100));
        img.setClipToOutline(true);
        // The image is decorative, so screen readers skip it.
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return img;
    }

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

    public final void addDetailRow(LinearLayout parent, String label, String value) {
        // A divider goes only between rows, and only the first row has no leading padding.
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

    public final TextView createSmallButton(String text, boolean primary, boolean enabled, Runnable onClick) {
        TextView button = createButton(text, primary, enabled, onClick);
        button.setHeight(ChatUtils.dpToPx(activity, 32f));
        return button;
    }

    public final TextView createStyledText(String text, int sp, int color, boolean bold) {
        TextView tv = ChatUtils.createTextView(activity, text, sp, color);
        tv.setIncludeFontPadding(false);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    public final void addValueRow(LinearLayout parent, String label, double value, boolean highlight) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        setPaddingDp(row, 4, 0, 4, 0);
        row.setBackground(ChatUtils.createRoundedBackground(activity, highlight ? -201493 : -1575701, 6));
        int col = highlight ? -1100744 : -16749245;
        ViewUtils.addWeightedChild(1.0F, 0, -2, row, createStyledText(label, 9, col, true));
        row.addView(createStyledText(formatPrice(value), 9, col, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 21f));
        p.topMargin = ChatUtils.dpToPx(activity, 4f);
        parent.addView(row, p);
    }

    public final void showOrderDialog(boolean isBuy) {
        // Without an api, only a preview dialog is shown and no request is made. orderTypeIndex
        // must then be 0 to 2, or the array lookup throws.
        if (api == null) {
            showDemoDialog("\u8ba2\u5355\u9884\u89c8", getCurrentSymbol().code + " \u00b7 " + getCurrentSymbol().market
                + "\n" + (isBuy ? "\u505a\u591a" : "\u505a\u7a7a") + "  " + quantity + " \u624b \u00b7 \u5168\u4ed3 " + leverage + "\u500d\n"
                + new String[]{"\u5e02\u4ef7", "\u9650\u4ef7", "\u6761\u4ef6\u5355"}[orderTypeIndex] + " \u00b7 " + buildStatusText()
                + "\n\u6b62\u635f\uff1a" + (stopLossEnabled ? CountLabelFormat.appendCount(new StringBuilder(), stopLossPoints, " \u70b9") : "\u672a\u542f\u7528")
                + "    \u6b62\u76c8\uff1a" + (takeProfitEnabled ? CountLabelFormat.appendCount(new StringBuilder(), takeProfitPoints, " \u70b9") : "\u672a\u542f\u7528"));
            return;
        }
        // Taps are ignored while a request is in flight.
        if (busy) return;
        String symbol = getCurrentSymbol().name;
        String code = getCurrentSymbol().code;
        String side = isBuy ? "long" : "short";
        int indexA = orderTypeIndex;
        // An index of 1 means limit, 2 means trigger, and any other value is treated as market.
        String btype = indexA == 1 ? "limit" : (indexA == 2 ? "trigger" : "market");
        String ptype = indexA == 1 ? "\u9650\u4ef7" : (indexA == 2 ? "\u6761\u4ef6" : "\u5e02\u4ef7");
        boolean needLimit = indexA != 0;
        // Leverage is captured once, so later changes do not affect this order.
        final int SquadLen = leverage;
        // Market orders need no price and go straight to the estimate with an empty price string.
        if (!needLimit) {
            requestEstimate(SquadLen, symbol, code, side, btype, ptype, "");
            return;
        }
        // Trigger orders always ask for a price in a dialog. Limit orders use the dialog outside
        // live mode, and use the inline priceInput in live mode.
        if (!liveMode || indexA != 1) {
            LinearLayout box = ChatUtils.createVerticalLayout(activity);
            setPaddingDp(box, 20, 8, 20, 4);
            box.addView(createStyledText(ViewUtils.join(code, " \u00b7 ").append(isBuy ? "\u505a\u591a" : "\u505a\u7a7a")
                    .append(" \u00b7 ").append(SquadLen).append("\u500d").toString(), 14, -15195617, true));
            EditText et = new EditText(activity);
            if (needLimit) {
                et.setHint(orderTypeIndex == 1 ? "\u9650\u4ef7" : "\u89e6\u53d1\u4ef7");
                et.setInputType(8194);
                box.addView(et);
                box.addView(createStyledText(ViewUtils.concat("\u62a5\u4ef7",
                        (orderTypeIndex == 1 ? isBuy : !isBuy) ? "\u4e0d\u9ad8\u4e8e" : "\u4e0d\u4f4e\u4e8e",
                        "\u8bbe\u5b9a\u4ef7\u683c\u65f6\u8fdb\u5165\u6210\u4ea4"), 12, -9076616, false));
            }
            // Both buttons are created without listeners. AlertDialog buttons exist only once it
            // is shown, so the positive action is attached in the show listener.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(ptype.concat("\u59d4\u6258")).setView(box)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u9884\u4f30\u6ee1\u4ed3", null).create();
            dialog.setOnShowListener(new OrderDialogListener(SquadLen, dialog, et, symbol, code, side, btype, ptype, this));
            dialog.show();
        } else {
            EditText et = priceInput;
            if (et == null) return;
            // An empty result from normalizePrice blocks the request and keeps focus on the field.
            String raw = normalizePrice(priceText);
            if (raw.isEmpty()) {
                et.setError("\u8bf7\u8f93\u5165\u5927\u4e8e 0 \u7684\u9650\u4ef7\uff0c\u6700\u591a\u516d\u4f4d\u5c0f\u6570");
                et.requestFocus();
                return;
            }
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            // The keyboard is closed and focus cleared before the estimate is requested.
            if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            et.clearFocus();
            requestEstimate(SquadLen, symbol, code, side, btype, ptype, raw);
        }
    }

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

    public final void addWeightedChild(LinearLayout parent, LinearLayout child, float weight, int leftMarginDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, weight);
        p.leftMargin = ChatUtils.dpToPx(activity, leftMarginDp);
        parent.addView(child, p);
    }

    public final void addLabeledView(LinearLayout parent, String label, View view, int heightDp) {
        ViewGroup row = ChatUtils.createCenteredRow(activity);
        TextView lb = createStyledText(label, 10, -15195617, true);
        setPaddingDp(lb, 0, 0, 3, 0);
        row.addView(lb, new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 53f), -2));
        row.addView(view, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(activity, 32f), 1f));
        addSection(parent, row, heightDp);
    }

    public final void addAmountRow(LinearLayout parent, String iconRes, String label, long value) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        setPaddingDp(row, 8, 4, 8, 4);
        row.setMinimumHeight(ChatUtils.dpToPx(activity, 39f));
        row.addView(createIcon(-16749245, iconRes), new LinearLayout.LayoutParams(ChatUtils.dpToPx(activity, 20f), ChatUtils.dpToPx(activity, 20f)));
        TextView nameView = createStyledText(label, 14, -15195617, false);
        setPaddingDp(nameView, 8, 0, 4, 0);
        ViewUtils.addWeightedChild(1.0F, 0, -2, row, nameView);
        // While availableBalance is still the initial -1, every row passes -1 instead of its own
        // value.
        row.addView(createStyledText(formatAmount(availableBalance < 0L ? -1L : value), 15, -15195617, true));
        parent.addView(row);
        View divider = new View(activity);
        divider.setBackgroundColor(-1840154);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 1f)));
    }

    public final void speakAlert(String text) {
        // Voice is used only in live mode and when the "alert_voice" preference is on. The toast
        // is always shown.
        showMessage(text, true, liveMode && prefs.getBoolean("alert_voice", false));
    }

    public final void addSection(LinearLayout parent, ViewGroup view, int heightDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, heightDp));
        p.topMargin = ChatUtils.dpToPx(activity, 4f);
        parent.addView(view, p);
    }

    public final void setPaddingDp(View view, int l, int t, int r, int b) {
        view.setPadding(ChatUtils.dpToPx(activity, l), ChatUtils.dpToPx(activity, t), ChatUtils.dpToPx(activity, r), ChatUtils.dpToPx(activity, b));
    }

    public final void showMessage(String text, boolean toast, boolean voice) {
        if (toast) ChatUtils.showToast(activity, text);
        // Speech requires the panel to be active and attached, while the toast does not.
        if (voice && active && isAttachedToWindow()) {
            if (ttsReady) {
                // QUEUE_ADD lets consecutive alerts play in order instead of cutting each other
                // off.
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());
                return;
            }
            // Spoken once the engine finishes initializing.
            pendingSpeech = text;
            // The engine is created only once. Each new engine gets a fresh sequence number for
            // its listener, so a callback from an older engine can be told apart. Only the latest
            // pending text is kept.
            if (tts == null) {
                int seq = ++ttsInitSeq;
                tts = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(this, seq));
            }
        }
    }

    public final void bindSettings(JSONObject settings) {
        this.settingsJson = settings;
        GameSettingsView footerPanel = this.footerPanel;
        // "hsi" is no longer offered and falls back to "nq".
        String symbol = "hsi".equals(settings.optString("symbol")) ? "nq" : settings.optString("symbol");
        // If no code matches, the previous selection stays. If several match, the last one wins.
        for (int indexA = 0; indexA < 3; indexA++) {
            if (GameSettingsView.coinCodes[indexA].equals(symbol)) footerPanel.selectedCoin = indexA;
        }
        for (int indexA = 0; indexA < 3; indexA++) {
            if (GameSettingsView.coinLimits[indexA] == settings.optLong("stakeCents")) footerPanel.selectedAmount = indexA;
        }
        footerPanel.startMinutes = settings.optInt("startMinute", -1);
        footerPanel.endMinutes = settings.optInt("endMinute", -1);
        // Cents become a two-decimal amount with trailing zeros removed. For example, 1000000
        // becomes 10000.00, shown as "10000", and 300000 is shown as "3000". Zero is replaced with
        // a scale-0 zero so it shows as "0".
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
        // Non-positive or oversized stakes leave the stake picker unchanged. With a unit of at
        // least 1, the cap keeps unitCount at or below 999999999, which fits in an int.
        if (stakeCents > 0L && stakeCents <= 99999999900L) {
            // Picks the largest unit that divides the stake evenly.
            for (int unit = gameHost.stakeUnits.length - 1; unit >= 0; unit--) {
                // For example, with units of 10 and 50, a stake of 15000 cents is divisible by
                // 5000, giving the unit of 50 and a count of 3.
                long unitCents = gameHost.stakeUnits[unit] * 100L;
                if (stakeCents % unitCents != 0L) continue;
                gameHost.unitIndex = unit;
                gameHost.unitCount = (int) (stakeCents / unitCents);
                // Counts are updated even before the stake view exists, but it is refreshed only
                // when present.
                if (gameHost.stakeView != null) {
                    gameHost.updateStake();
                }
                break;
            }
        }
        // Unlike the footer lookup above, a missing symbol here defaults to "btc".
        String coin = settings.optString("symbol", "btc");
        if ("hsi".equals(coin)) coin = "nq";
        for (int indexA = 0; indexA < 4; indexA++) {
            if (instruments[indexA].name.equals(coin)) {
                // The coin is rebound only when the panel is ready and the choice changed. The
                // selected index is stored either way.
                if (ready && selectedIndex != indexA) {
                    bindCoin(indexA, defaultLeverage);
                }
                this.selectedCoinIndex = indexA;
                break;
            }
        }
        // Runs last, so the banner uses the newly bound settings, including "dailyAlerts".
        showDailySettlementBanner();
    }
}
