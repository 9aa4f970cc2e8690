/*
 * Shows a daily check-in entry (either a bonus-balance row with a check-in pill, or a calendar
 * icon with an unclaimed dot) and a dialog that switches between a check-in panel and a rules
 * panel. The status JSON drives everything: the constructor may seed it from the ApiClient's
 * cached snapshot, requestStatus and claim send network calls, and updateStatus stores the reply
 * back into that cache. buildEntry redraws the entry and render redraws the dialog content from
 * the current status, mode, claiming flag, retryHint and announcement. Requests are only sent
 * while the view is attached, visible, logged in and the host activity is alive.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.capture.ActionCallback;
import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 每日签到入口 + 签到弹窗（签到面板 / 「签到规则」面板）。
 *
 * 两种入口布局：compact（体验金金额 + 签到胶囊）/ 图标入口（日历图标 + 未签到红点）。
 * 签到状态通过 GET /chat/trading/game/bonus 拉取，签到通过 POST /chat/trading/game/bonus/check-in 提交。
 */
public final class CheckinView extends FrameLayout {
    public static final int DEFAULT_FLAGS = 0;

    public final Activity host;
    public final SavedAccountStore store;
    public final ApiClient api;
    public final boolean compact;
    public final BooleanSupplier loggedIn;
    public Consumer membershipListener = new EventSink(1);

    /**
     * Current status snapshot; null until it is seeded from the cache or loaded, and every null
     * check in buildEntry and render shows a placeholder in that case.
     */
    public JSONObject status;
    /**
     * True from the moment claim() sends its POST; it blocks a second claim and any status fetch,
     * and render shows the button as "领取中…" and disabled.
     */
    public boolean claiming;
    public boolean fetching;
    public boolean attached;
    /**
     * Incremented for each status fetch, and also by claim() and on detach, so any id captured
     * earlier by a pending GET no longer matches the current value.
     */
    public int requestId;
    /**
     * Empty means no error; when it is not empty, render adds a "· 重试" button at the top and the
     * loading label reads "unavailable" instead of "loading".
     */
    public String retryHint = "";
    /**
     * Key of the last built entry; buildEntry compares against it to skip rebuilding when nothing
     * it shows has changed.
     */
    public String stateKey = "";

    public AlertDialog dialog;
    public LinearLayout contentLayout;
    /**
     * Dialog panel: "rules" selects the rules pane, and any other value shows the check-in panel.
     */
    public String mode = "checkin";
    /**
     * Accessibility text that render announces after it finishes drawing the check-in panel;
     * open() and claim() clear it.
     */
    public String announcement = "";
    public BonusDetailDialog bonusDialog;

    /**
     * Posted by scheduleRefresh, and removed on detach and whenever the window stops being
     * visible.
     */
    public final DeferredAction refreshTask = new DeferredAction(this, 2);

    public CheckinView(NativeChatActivity host, ApiClient api, BooleanSupplier loggedIn, boolean compactEntry) {
        super(host);
        this.host = host;
        this.api = api;
        this.loggedIn = loggedIn;
        this.compact = compactEntry;

        // 采纳预取的签到状态：仅当预取时记录的 Cookie 与当前账户一致时才采纳；
        // 若自预取起已过了重置时间，则按「今日未领」处理。
        JSONObject pm = api.pendingMe;
        // The cache is adopted only when a snapshot exists and the cookie that updateStatus
        // recorded with it equals the current cookie, so a cached status is never shown for a
        // different login.
        if (pm != null && Objects.equals(api.lastPath, ApiClient.currentCookie())) {
            try {
                // Round-trip through a string so the "claimed" override below changes a copy, not
                // the cached object.
                JSONObject seeded = new JSONObject(api.pendingMe.toString());
                // Milliseconds since updateStatus stored the snapshot, on the same elapsedRealtime
                // clock.
                long waited = SystemClock.elapsedRealtime() - api.lastRequestAt;
                // Example: serverNow 1000 and nextResetAt 61000 give untilReset 60000; a reset
                // already past clamps to 0, so any elapsed wait forces "unclaimed".
                long untilReset = Math.max(0L, seeded.optLong("nextResetAt") - seeded.optLong("serverNow"));
                // If 70000 ms have passed since the snapshot, the daily reset happened in between,
                // so the cached "claimed" is no longer valid for today.
                if (waited >= untilReset) seeded.put("claimed", false);
                // On any JSON failure, status stays null and the entry starts in its empty state.
                status = seeded;
            } catch (Exception ignored) {}
        }

        this.store = new SavedAccountStore(host);
        // Drawing the entry here means a seeded status shows immediately, before any network call.
        buildEntry();
    }

    // ───────────────────────────── 入口 ─────────────────────────────

    /** 根据签到态构建入口（状态未变时不重建）。 */
    public final void buildEntry() {
        // Only balance and claimed state form the key, e.g. "12345:true", or "empty" with no
        // status; changes to other fields do not rebuild the entry.
        String next = (status == null) ? "empty" : (status.optLong("available") + ":" + status.optBoolean("claimed"));
        if (next.equals(stateKey)) return;
        stateKey = next;
        // The entry is rebuilt from scratch each time, so every child and listener below is
        // recreated.
        removeAllViews();
        boolean claimed = (status != null && status.optBoolean("claimed"));

        if (compact) {
            // compact 入口：体验金 + 「明细 ›」 + 签到状态胶囊。
            LinearLayout nav = createRow();
            nav.setPadding(dp(14), dp(8), dp(14), dp(8));
            nav.setMinimumHeight(dp(64));
            nav.setBackground(roundedBackground(0xfff5faf7, 14));

            // 主区：图标 + 标签/金额。
            LinearLayout balance = createRow();
            balance.setMinimumHeight(dp(48));
            balance.setFocusable(true);
            balance.setContentDescription("我的体验金，查看体验金明细");
            balance.setOnClickListener(new CheckinNavListener(this, 4));

            // 体验金图标徽（圆框 + 星）。
            FrameLayout iconBadge = new FrameLayout(host);
            GradientDrawable bd = roundedBackground(0, 16);
            bd.setStroke(dp(1), 0xffe4b42e);
            iconBadge.setBackground(bd);
            iconBadge.addView(new IconView2(host, "star", 0xffe4b42e), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
            balance.addView(iconBadge, new LinearLayout.LayoutParams(dp(27), dp(27)));

            TextView balanceLabel = createLabel(12, 0xff87949d, "体验金");
            balanceLabel.setPadding(dp(7), 0, dp(6), 0);
            balance.addView(balanceLabel);
            // 金额：单行，超出 89dp 时自动缩字。
            TextView value = createLabel(20, 0xff07584a,
                    status == null ? "—" : formatAmount(status.optLong("available")));
            value.setTypeface(null, Typeface.BOLD);
            value.setSingleLine(true);
            value.setMaxWidth(dp(89));
            // Auto-size shrinks the text in 1sp steps from 20sp down to 11sp so large balances fit
            // the 89dp cap on one line.
            value.setAutoSizeTextTypeUniformWithConfiguration(11, 20, 1, TypedValue.COMPLEX_UNIT_SP);
            balance.addView(value);

            TextView detailTxt = createLabel(12, 0xff07584a, "明细 ›");
            detailTxt.setPadding(dp(5), 0, 0, 0);
            nav.addView(balance, ChatUtils.addWithParams(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, balance, detailTxt));

            // 签到胶囊按钮：32dp 高，12dp 水平内边距。
            FrameLayout ctaSlot = new FrameLayout(host);
            // Three labels: no status yet → "查看签到", claimed → "✓ 今日已签到", otherwise "每日签到".
            String ctaLabel = (status == null) ? "查看签到" : (claimed ? "✓ 今日已签到" : "每日签到");
            TextView cta = createButton(ctaLabel, new DeferredAction(this, 4));
            cta.setTextSize(12);
            cta.setTextColor(0xff18745b);
            cta.setBackground(roundedBackground(0xffe2f4eb, 20));
            cta.setPadding(dp(12), 0, dp(12), 0);
            cta.setMinHeight(dp(32));
            ctaSlot.addView(cta, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32), Gravity.CENTER));
            // The slot is 48dp tall around a 32dp pill, which enlarges the touch area without
            // enlarging the pill.
            ctaSlot.setMinimumHeight(dp(48));
            ctaSlot.setOnClickListener(new CheckinNavListener(this, 5));
            nav.addView(ctaSlot);
            // MATCH_PARENT width and WRAP_CONTENT height; the return skips the container-level
            // description and click listener, which apply only to the icon entry.
            addView(nav, new FrameLayout.LayoutParams(-1, -2));
            return;
        }

        // 图标入口：日历图标 + 今日未签到红点。
        {
            IconView2 icon = new IconView2(host, "calendarCheck", 0xff07584a);
            addView(icon, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
            // The red dot appears only when status is known and unclaimed; with no status nothing
            // suggests a pending check-in.
            if (status != null && !claimed) {
View dot = new View(host); dot.setBackground(roundedBackground(0xffff7949, 4)); dot.setContentDescription("今日未签到"); FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.END);
                prm.topMargin = dp(6); prm.rightMargin = dp(6);
                    addView(dot, prm);
            }
        }
        // Only the icon entry reaches here, so the whole container is the focusable, clickable
        // target.
        setContentDescription(claimed ? "签到，今日已领取" : "每日签到");
        setFocusable(true);
        setOnClickListener(new CheckinNavListener(this, 0));
    }

    // ─────────────────────── 签到弹窗 ───────────────────────

    /** 打开签到弹窗（mode=rules/checkin）并拉取今日状态；"history" 打开体验金明细。 */
    public final void open(String target) {
        // "history" opens the ledger dialog instead of the check-in dialog and leaves mode
        // untouched.
        if (target.equals("history")) {
            // Dismiss any ledger this view opened before, so repeated taps leave at most one open.
            if (bonusDialog != null) {
                Dialog previous = bonusDialog.dialog;
                if (previous != null) previous.dismiss();
            }
            ActionCallback apiCallback = new ActionCallback(9, api);
            ActionCallback viewCallback = new ActionCallback(10, this);
            FlagSupplier adapter = new FlagSupplier(4, this);
            DeferredAction retry = new DeferredAction(this, 0);
            (bonusDialog = new BonusDetailDialog(host, apiCallback, viewCallback, adapter, retry)).show();
            return;
        }
        // Resetting the announcement keeps a stale result message from being re-announced in the
        // new panel.
        mode = target; announcement = "";
        // A showing dialog is reused, so switching between rules and check-in only redraws
        // contentLayout; a new one is built only when none is showing, with contentLayout as the
        // target that render fills.
        if (dialog == null || !dialog.isShowing()) { ScrollView scroll = new ScrollView(host); scroll.setVerticalScrollBarEnabled(false); scroll.setBackground(store.roundedBackground(0xffffffff, 0xfffafaf3, 25)); scroll.setClipToOutline(true); contentLayout = createColumn(); scroll.addView(contentLayout); dialog = new AlertDialog.Builder(host).create(); dialog.setView(scroll, 0, 0, 0, 0); dialog.show(); store.styleDialog(dialog, 510);}
        // Render first so the dialog shows the cached or loading state right away; the fetch
        // result arrives later.
        render(); requestStatus();
    }

    public final void requestStatus() {
        // Skips when requests aren't allowed, while a claim is pending, or while a fetch is
        // already running, so at most one GET is in flight.
        if (!canRequest() || claiming || fetching) return;
        // The id is passed with the callback; claim() and detach bump requestId, so this captured
        // id stops matching after either.
        fetching = true; int currentId = ++requestId;
        api.get("/chat/trading/game/bonus", new ResponseDispatcher(this, currentId, 6));
    }

    public final void claim() {
        // No claim before status has loaded, after today is already claimed, or while one is
        // already in flight.
        if (claiming || status == null || status.optBoolean("claimed")) return;
        claiming = true;
        // Clearing fetching and bumping requestId means the id of any GET still in flight no
        // longer matches.
        fetching = false;
        requestId++;
        // Redraw at once so the button switches to its disabled "领取中…" state before the POST
        // returns.
        retryHint = ""; announcement = ""; render();
        // 请求体携带当日 day。
        api.post("POST", "/chat/trading/game/bonus/check-in", ApiClient.jsonOf("day", status.optString("day")), new ResponseHandler(12, this));
    }

    // ───────────────────────── 渲染 ─────────────────────────

    public final void render() {
        // Does nothing until open() has created the dialog content.
        if (contentLayout == null) return;
        // Clearing the description keeps an earlier announcement from sticking to the redrawn
        // content.
        contentLayout.removeAllViews(); contentLayout.setContentDescription(null);
        boolean rules = mode.equals("rules");

        // 弹窗顶部：标题 + 副标题 + 关闭钮。
        {
            FrameLayout head = new FrameLayout(host); head.setBackground(new WaveDrawable(false));
            LinearLayout top = createColumn(); store.setPaddingDp(top, 16, 15, 10, 5);
            LinearLayout titleRow = createRow();
            store.addAvatar(titleRow, "calendarCheck", 0xff07584a, 33, 8);
            ChatUtils.addWeighted(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, titleRow, store.createTextView(rules ? "签到规则" : "每日签到", 26, 0xff07584a, true));
            // The close action captures the dialog current at render time.
            AlertDialog d = dialog; titleRow.addView(store.createCloseButton(new TaskDispatcher(16, d)),
                    new LinearLayout.LayoutParams(dp(42), dp(42)));
            top.addView(titleRow);
            if (!rules) {
                // 副标题行：说明文字 + 「签到规则 ›」链接。
                LinearLayout dayGroup = createRow(); store.setPaddingDp(dayGroup, 3, 0, 6, 0);
                dayGroup.addView(store.createTextView("每日签到领体验金，助力交易游戏", 12, 0xff626964, true), new LinearLayout.LayoutParams(0, -2, 1));
                    TextView rulesLink = createButton("签到规则 ›", new DeferredAction(this, 3)); rulesLink.setTextSize(12); dayGroup.addView(rulesLink);
                top.addView(dayGroup);
            }
            head.addView(top, new FrameLayout.LayoutParams(-1, -2));
            contentLayout.addView(head);
        }

        if (rules) {
        {
            LinearLayout pane = createColumn(); pane.setTag("checkin-rules-cards"); store.setPaddingDp(pane, 12, 9, 12, 16);
            // Falls back to 10000 cents (¥100) when status is missing or has no dailyReward.
            long dailyAmountCents = (status != null) ? status.optLong("dailyReward", 10000) : 10000;
            String dailyAmount = formatAmountTrimmed(dailyAmountCents);
            // With 10000 cents: daily ¥100, capital threshold ×3 = ¥300, profit cap ×2 = ¥200, all
            // trimmed by formatAmountTrimmed.
            String capitalAmount = formatAmountTrimmed(dailyAmountCents * 3);
            String profitCap = formatAmountTrimmed(dailyAmountCents * 2);
            LinearLayout rewardCard = addSection(pane, "pointsGift", "签到奖励");
            {
                // The amount string is highlighted inside the sentence; it must appear verbatim in
                // the formatted text.
                LinearLayout content = createRow(); content.addView(createHighlightedText(String.format("每天 00:00（北京时间）刷新，每个账号每日可签到 1 次，签到成功可获得 %s 体验金。", dailyAmount), dailyAmount), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(dp(60), dp(60)); imageLayout.leftMargin = dp(6);
                    content.addView(store.createIcon(R.drawable.checkin_rules_calendar), imageLayout); rewardCard.addView(content);
            }
            LinearLayout bonusDaySection = addSection(pane, "marketBars", "收益结算");
            bonusDaySection.addView(createHighlightedText(String.format("每日奖励单独记账。该笔体验金结算后的余额达到 %s，可随时申请提现，累计最多可提 %s 净利润。", capitalAmount, profitCap), capitalAmount, profitCap));
            LinearLayout noticeCard = addSection(pane, "tradeShieldCheck", "重要说明");
            String[] noteItems = {
                "体验金仅用于交易游戏，本金不能提现。",
                "提现申请需经平台审核，审核通过后由人工打款。",
                "每个账号每日仅可领取一次，严禁多账号、刷单等违规行为。"
            };
            for (int i = 0; i < noteItems.length; i++) {
                final String text = noteItems[i];
                LinearLayout row = createRow(); row.setGravity(Gravity.TOP);
                TextView bullet = store.createTextView("•", 16, 0xff07584a, true); store.setPaddingDp(bullet, 0, 0, 6, 0);
                    row.addView(bullet); row.addView(createHighlightedText(text), new LinearLayout.LayoutParams(0, -2, 1));
                noticeCard.addView(row, new LinearLayout.LayoutParams(-1, -2)); store.addSpacer(noticeCard, 4);
            }
            TextView confirm = createButton("我知道了", new DeferredAction(this, 1)); confirm.setTextSize(16); confirm.setTextColor(0xffffffff); confirm.setTypeface(null, Typeface.BOLD); confirm.setBackground(store.roundedBackground(0xff267659, 0xff07533b, 13));
            LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(-1, -2); confirmLayout.topMargin = dp(9); pane.addView(confirm, confirmLayout);
            contentLayout.addView(pane);
        }
            // The rules pane ends the render, so the balance strip, reward card and claim button
            // are not drawn.
            return;
        }

        // 签到面板：重试提示 + 体验金入口 + 奖励卡 + 签到按钮 + 刷新说明。
        if (!retryHint.isEmpty()) contentLayout.addView(createButton(retryHint + " · 重试", new DeferredAction(this, 0)));

        {   // 「可用体验金 · 体验金明细 ›」入口条。
            LinearLayout accountEntry = createRow(); store.setPaddingDp(accountEntry, 9, 6, 8, 6); accountEntry.setBackground(store.roundedBackground(0xffeff6ea, 0xffe4f0e4, 26));
            accountEntry.setOnClickListener(new CheckinNavListener(this, 1)); accountEntry.setFocusable(true);
            store.addAvatar(accountEntry, "gameRulesFee", 0xff07584a, 18, 5);
            // Balance shows "—" until status has loaded.
            ChatUtils.addWeighted(1, 0, -2, accountEntry, store.createTextView("可用体验金 " + (status == null ? "—" : formatAmount(status.optLong("available"))), 13, 0xff07584a, true));
            store.addDivider(accountEntry, 19);
            TextView accountEntryDetail = store.createTextView("体验金明细 ›", 12, 0xff07584a, true); store.setPaddingDp(accountEntryDetail, 7, 0, 3, 0);
            accountEntry.addView(accountEntryDetail);
            ViewGroup.MarginLayoutParams accountEntryLayout = new LinearLayout.LayoutParams(-1, -2); accountEntry.setMinimumHeight(dp(44)); accountEntryLayout.setMargins(dp(15), 0, dp(15), 0);
                    contentLayout.addView(accountEntry, accountEntryLayout);
        }

        // Without status, only the header, retry and balance strip are drawn; the label depends on
        // whether a retry hint is set.
        if (status == null) {
            TextView loadingLabel = store.createTextView(retryHint.isEmpty() ? "正在加载签到状态…" : "签到状态暂不可用", 14, 0xff818581, false); store.setPaddingDp(loadingLabel, 16, 13, 16, 20);
                    contentLayout.addView(loadingLabel);
            return;
        }

        boolean claimed = status.optBoolean("claimed");

        {   // 奖励卡：波纹背景；左礼物插画，右「今日可领 ¥xx 体验金」+「签到体验金可用于交易游戏」。
            FrameLayout panel = new FrameLayout(host); panel.setBackground(new WaveDrawable(true));
            LinearLayout content = createRow(); store.setPaddingDp(content, 14, 5, 15, 2);
            content.addView(store.createIcon(R.drawable.bonus_checkin_gift), new LinearLayout.LayoutParams(dp(93), dp(92)));
            LinearLayout bonusContent = createColumn(); store.setPaddingDp(bonusContent, 8, 0, 0, 0);
            // Unlike the rules pane there is no default here, so a missing dailyReward formats as
            // ¥0.00.
            String rewardText = formatAmount(status.optLong("dailyReward"));
            String statusText = (claimed ? "今日已领取 " : "今日可领 ") + rewardText + " 体验金";
            TextView rewardLabel = store.createTextView(statusText, 16, 0xff07584a, true);
            SpannableString rewardSpannable = new SpannableString(statusText);
            // rewardText is always a substring of statusText because statusText is built from it,
            // so indexOf never returns −1; only the amount is enlarged 1.18×.
            int rewardStart = statusText.indexOf(rewardText); rewardSpannable.setSpan(new RelativeSizeSpan(1.18f), rewardStart, rewardStart + rewardText.length(), 0);
            rewardLabel.setText(rewardSpannable); rewardLabel.setMaxLines(1); rewardLabel.setGravity(Gravity.CENTER_VERTICAL);
            // Auto-size from 16sp down to 10sp keeps the single line inside the fixed 26dp row.
            rewardLabel.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, TypedValue.COMPLEX_UNIT_SP); rewardLabel.setTag("checkin-reward-fitted");
            bonusContent.addView(rewardLabel, new LinearLayout.LayoutParams(-1, dp(26)));
            TextView hint = store.createTextView("签到体验金可用于交易游戏", 12, 0xff686e68, true); store.setPaddingDp(hint, 0, 4, 0, 0);
                    content.addView(bonusContent, ChatUtils.addWithParams(1, 0, ViewGroup.LayoutParams.WRAP_CONTENT, bonusContent, hint));
            panel.addView(content, new FrameLayout.LayoutParams(-1, -2));
            contentLayout.addView(panel);
        }

        {   // 签到按钮：已领或领取中时禁用。
            // Disabled while claiming or after today's claim; colors, focusability and the label
            // all follow this flag.
            boolean ctaEnabled = !claiming && !claimed;
            LinearLayout cta = createRow(); cta.setGravity(Gravity.CENTER); store.applyCardBackground(cta, ctaEnabled);
            int ctaColor = ctaEnabled ? 0xffffffff : 0xff07584a;
            store.addAvatar(cta, "gameConfirm", ctaColor, 23, 7);
            TextView ctaText = store.createTextView(claiming ? "领取中…" : (claimed ? "今日已签到" : "立即签到 · 领取体验金"), 18, ctaEnabled ? 0xffffffff : 0xff07584a, true); ctaText.setEnabled(ctaEnabled);
                    cta.addView(ctaText);
            cta.setEnabled(ctaEnabled); cta.setFocusable(ctaEnabled);
            // The row and its text get separate listeners with different codes, so a tap on either
            // reaches a handler.
            cta.setOnClickListener(new CheckinNavListener(this, 2)); ctaText.setOnClickListener(new CheckinNavListener(this, 3));
            cta.setMinimumHeight(dp(49)); store.setPaddingDp(cta,9,7,9,7);
            ViewGroup.MarginLayoutParams ctaLayout = new LinearLayout.LayoutParams(-1, -2); ctaLayout.setMargins(dp(17), 0, dp(17), 0);
                    contentLayout.addView(cta, ctaLayout);
        }

        {   // 底部说明：刷新时间。
            LinearLayout history = createRow(); history.setGravity(Gravity.CENTER); store.setPaddingDp(history, 10, 13, 10, 16);
            store.addAvatar(history, "history", 0xff818581, 17, 5);
            history.addView(store.createTextView("每日 00:00（北京时间）刷新", 12, 0xff69706d, false));
                contentLayout.addView(history);
        }

        // Set only on the check-in panel path, since the rules and no-status paths return earlier.
        if (!announcement.isEmpty()) { contentLayout.setContentDescription(announcement); contentLayout.announceForAccessibility(announcement); }
    }

    // ───────────────────────── 工具 ─────────────────────────

    /** 文字按钮：最小 44dp 高，点击执行 action。 */
    public final TextView createButton(String text, Runnable action) {
        TextView button = createLabel(14, 0xff07584a, text);
        button.setPadding(dp(6), dp(12), dp(6), dp(12));
        button.setMinHeight(dp(44));
        button.setGravity(Gravity.CENTER);
        // The action is wrapped in a click listener, so any Runnable, e.g. a DeferredAction, works
        // as the handler.
        button.setOnClickListener(new ActionClickListener7(15, action));
        button.setFocusable(true);
        button.setAccessibilityDelegate(new AccessibilityButtonDelegate(1));
        return button;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public final int dp(int value) {
        // Converts dp to pixels, e.g. 14dp at density 2.75 is 38.5, which rounds to 39px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /** 正文文本，highlights 中的片段加粗并着主题色。 */
    public final TextView createHighlightedText(String text, String... highlights) {
        TextView view = store.createTextView(text, 13, 0xff101a16, false);
        view.setLineSpacing(dp(2), 1.0f);
        SpannableString spannable = new SpannableString(text);
        for (String highlight : highlights) {
            // Only the first occurrence of each highlight is styled; each highlight must occur in
            // text, since a −1 start would be an invalid span range.
            int start = text.indexOf(highlight);
            int end = highlight.length() + start;
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            spannable.setSpan(new ForegroundColorSpan(0xff07584a), start, end, 0);
        }
        view.setText(spannable);
        return view;
    }

    /** 规则卡片：图标 + 标题，加入 parent 并返回卡片容器。 */
    public final LinearLayout addSection(LinearLayout parent, String icon, String title) {
        LinearLayout section = createColumn();
        store.setPaddingDp(section, 11, 9, 11, 9);
        GradientDrawable background = store.roundedBackground(0xffe4f3eb, 0xfff7f9f7, 12);
        background.setStroke(dp(1), 0xffe4efe9);
        section.setBackground(background);
        section.setElevation(dp(1));
        LinearLayout header = createRow();
        store.addAvatar(header, icon, 0xff07584a, 21, 7);
        header.addView(store.createTextView(title, 16, 0xff101a16, true));
        section.addView(header);
        store.addSpacer(section, 6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(9);
        parent.addView(section, params);
        return section;
    }

    /** 按下次重置时间调度刷新（100ms～30s）。 */
    public final void scheduleRefresh() {
        // Removing the pending task first keeps at most one refresh scheduled.
        removeCallbacks(refreshTask);
        // Nothing is scheduled when requests aren't allowed or the window isn't visible;
        // onWindowVisibilityChanged refetches when it becomes visible again.
        if (!canRequest() || getWindowVisibility() != VISIBLE) return;
        JSONObject snapshot = status;
        // Waits until just past the next reset, clamped to 100 ms–30 s: a 5000 ms gap gives 5050,
        // 2 minutes gives 30000, an overdue reset gives 100, and no status gives 30000.
        long delay = (snapshot != null) ? Math.max(100, Math.min(30_000, snapshot.optLong("nextResetAt") - snapshot.optLong("serverNow") + 50)) : 30_000;
        postDelayed(refreshTask, delay);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // attached must be set first, because canRequest checks it.
        requestStatus();
    }

    @Override public final void onDetachedFromWindow() {
        // Clearing fetching and bumping requestId mark any pending GET stale and let a later
        // re-attach fetch again.
        attached = false; fetching = false; requestId++;
        if (bonusDialog != null) {
            Dialog ledger = bonusDialog.dialog;
            if (ledger != null) ledger.dismiss();
        }
        removeCallbacks(refreshTask);
        // Both dialogs are dismissed so none stays open after the view leaves the window.
        if (dialog != null) dialog.dismiss();
        super.onDetachedFromWindow();
    }

    @Override public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Refetch on every return to visible while attached; any other change cancels the pending
        // refresh.
        if (attached && visibility == VISIBLE) requestStatus(); else removeCallbacks(refreshTask);
    }

    public final TextView createLabel(int sizeSp, int color, String text) {
        TextView label = new TextView(host);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        return label;
    }

    /** 应用签到状态快照：写回 ApiClient 的预取缓存并通知会员回调。 */
    public final void updateStatus(JSONObject snapshot) {
        // The same snapshot becomes both the live status and the cache that a later constructor
        // may adopt.
        this.status = snapshot;
        api.pendingMe = snapshot;
        // Timestamp and cookie recorded here are the exact values the constructor checks for
        // expiry and account match.
        api.lastRequestAt = SystemClock.elapsedRealtime();
        api.lastPath = ApiClient.currentCookie();
        // membership may be absent, in which case optJSONObject passes null to the listener.
        membershipListener.accept(snapshot.optJSONObject("membership"));
    }

    /**
     * Cents shown with two decimals: 12345 → "¥123.45", 10000 → "¥100.00".
     */
    public static String formatAmount(long cents) { return "¥" + BigDecimal.valueOf(cents, 2).toPlainString(); }

    /** 紧凑金额：去掉末尾的 0（¥100、¥100.5）。 */
    public static String formatAmountTrimmed(long cents) {
        BigDecimal a = BigDecimal.valueOf(cents, 2);
        // 10000 → "¥100" (toPlainString avoids "1E+2"), 10050 → "¥100.5"; zero is mapped
        // explicitly to "¥0".
        return "¥" + (a.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : a.stripTrailingZeros()).toPlainString();
    }

    /**
     * Requires attachment, a login, and a host activity that is neither finishing nor destroyed,
     * so no request starts for a dead screen.
     */
    public final boolean canRequest() { return attached && loggedIn.getAsBoolean() && !host.isFinishing() && !host.isDestroyed(); }
}
