package app.chat;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import app.chat.EmojiUtil;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel views built on the hosting NativeChatActivity; amounts are longs passed to formatAmount,
 * formatYuan and formatPercent, and prefs holds the protection basis points.
 */
public final class TradePanel extends LinearLayout {
    public static final List DEFAULTS;
    public List items;
    public final HashMap actionMap;
    public final SharedPreferences prefs;
    public long availableBalance = -1L;
    public int selectedIndex = -1;
    public int activeTab;
    public TextView titleView;
    public final NativeChatActivity activity;
    public boolean dirty;
    public boolean expanded;
    public LocalDate endDate;
    public long entrustMargin;
    public int pageIndex;
    public Action account;
    public boolean active2;
    public boolean dirty2;
    public long lastBonusMillis;
    public long floatingProfit;
    public boolean active;
    public JSONObject accountJson;
    public long lastRefreshMillis;
    public JSONObject accountSummary;
    public JSONArray positions;
    public JSONArray historyList;
    public long defaultLimit = 10000L;
    public boolean amountsHidden;
    public LocalDate date;
    public boolean loaded;

    public final LinearLayout createSectionHeader(String text) {
        LinearLayout card = createCard();
        LinearLayout header = ViewHelper.createCenteredRow(activity);
        setPaddingDp(header, 1, 2, 0, 6);

        View bar = new View(activity);
        bar.setBackground(ViewHelper.createRoundedBackground(activity, 0xFF079654, 3));
        header.addView(bar, new LayoutParams(ViewHelper.dpToPx(activity, 4), ViewHelper.dpToPx(activity, 17)));

        TextView title = createStyledText(text, 16, 0xFF18221F, true);
        setPaddingDp(title, 7, 0, 0, 0);
        header.addView(title);

        card.addView(header);
        return card;
    }

    public final IconView createIcon(int color, String name) {
        return new IconView(activity, name, color);
    }


    public final LinearLayout createSegmentedControl(String[] labels, int selectedIndex, IntConsumer onSelected) {
        LinearLayout control = ViewHelper.createCenteredRow(activity);
        for (int i = 0; i < labels.length; i++) {
            TextView button = createActionButton(labels[i], i == selectedIndex, false, new IntConsumerTask(onSelected, i, 2));
            // Buttons are 38dp wide when there are more than two labels, otherwise 50dp; only
            // buttons after the first get a 3dp gap.
            LayoutParams params = new LayoutParams(ViewHelper.dpToPx(activity, labels.length > 2 ? 38 : 50), ViewHelper.dpToPx(activity, 29));
            if (i > 0) {
                params.leftMargin = ViewHelper.dpToPx(activity, 3);
            }
            control.addView(button, params);
        }
        return control;
    }

    public final void showPercentInputDialog(String title, int currentBps, IntConsumer consumer) {
        EditText input = new EditText(activity);
        input.setHint("\u4ef7\u683c\u53d8\u52a8\u5e45\u5ea6\uff08%\uff09");
        // Basis points shown as a plain percentage without trailing zeros
        String text;
        if (currentBps == 0) {
            text = "";
        } else {
            // Scale 2 turns basis points into percent: 250 becomes 2.50, stripped to "2.5"; 1000
            // becomes 10.00, and toPlainString prints "10", not "1E+1".
            BigDecimal percent = BigDecimal.valueOf(currentBps, 2);
            text = (percent.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : percent.stripTrailingZeros())
                    .toPlainString();
        }
        input.setText(text);
        // 8194 is the number input class (2) with the decimal flag (8192), so a fractional percent
        // can be typed.
        input.setInputType(8194);
        ViewGroup container = ViewHelper.createVerticalLayout(activity);
        setPaddingDp(container, 20, 8, 20, 0);
        container.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(container)
                .setNegativeButton("\u53d6\u6d88", null)
                .setNeutralButton("\u4e0d\u8bbe\u7f6e", new DialogClickListener(16, consumer))
                .setPositiveButton("\u4fdd\u5b58", null)
                .create();
        // Save is built with a null listener; its handling comes from DialogShowListener, which
        // gets the dialog, the input and the consumer.
        dialog.setOnShowListener(new DialogShowListener(dialog, input, consumer));
        dialog.show();
    }

    public final LinearLayout createBpsAdjuster(boolean stopLoss) {
        String key = stopLoss ? "stop_bps" : "profit_bps";
        // Defaults when nothing is stored: 25 bps (0.25%) for stop loss, 50 bps (0.50%) for take
        // profit.
        int fallback = stopLoss ? 25 : 50;
        int current = prefs.getInt(key, fallback);
        LinearLayout adjuster = ViewHelper.createCenteredRow(activity);
        ProtectionBpsConsumer consumer = new ProtectionBpsConsumer(1, key, this, stopLoss);
        // The step tasks capture current by value, so after a change the row must be rebuilt to
        // step from the new value.
        TextView minus = createActionButton("\u2212", false, false, new StepAdjustTask(consumer, current, 0));
        // Locale.US keeps a '.' decimal point on every device; 25 bps shows as "0.25%".
        TextView value = createTabButton(String.format(Locale.US, "%.2f%%", current / 100.0), new StopRatioNotifier(this, stopLoss, current, consumer), false);
        value.setTextSize(11);
        value.setBackground(createBorderedBackground(0xFFF4F6F5, 7, 0xFFE5EBE7));
        TextView plus = createActionButton("+", false, false, new StepAdjustTask(consumer, current, 1));
        adjuster.addView(minus, new LayoutParams(ViewHelper.dpToPx(activity, 25), ViewHelper.dpToPx(activity, 27)));
        LayoutParams valueParams = new LayoutParams(ViewHelper.dpToPx(activity, 64), ViewHelper.dpToPx(activity, 27));
        valueParams.setMargins(ViewHelper.dpToPx(activity, 4), 0, ViewHelper.dpToPx(activity, 4), 0);
        adjuster.addView(value, valueParams);
        adjuster.addView(plus, new LayoutParams(ViewHelper.dpToPx(activity, 25), ViewHelper.dpToPx(activity, 27)));
        return adjuster;
    }

    public final void addSettingRow(LinearLayout parent, String label, String iconName, View control) {
        View line = new View(activity);
        line.setBackgroundColor(0xFFEDF1EE);
        // A 1dp divider goes above every row, including the first one added to parent.
        parent.addView(line, new LayoutParams(-1, ViewHelper.dpToPx(activity, 1)));

        LinearLayout row = ViewHelper.createCenteredRow(activity);
        setPaddingDp(row, 1, 0, 1, 0);
        row.addView(createIcon(0xFF006D43, iconName), new LayoutParams(ViewHelper.dpToPx(activity, 18), ViewHelper.dpToPx(activity, 18)));
        TextView text = createStyledText(label, 12, 0xFF18221F, true);
        setPaddingDp(text, 8, 0, 4, 0);
        EmojiUtil.addWeightedView(1, 0, -2, row, text);
        // Only a Switch gets the label as its content description.
        if (control instanceof Switch) {
            control.setContentDescription(label);
        }
        row.addView(control, new LayoutParams(-2, -2));
        parent.addView(row, new LayoutParams(-1, ViewHelper.dpToPx(activity, 41)));
    }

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
        // Non-drawn symbols pick by the icon field, not the name. rank is used as the colour of
        // both the gold icon and the text badge.
        if ("gold".equals(symbolCode)) {
            return createIcon(size, "tradeGold");
        }
        TextView iconView = createStyledText(symbolCode, 17, 0xFFFFFFFF, true);
        // 17 is Gravity.CENTER, centring the code text in the badge.
        iconView.setGravity(17);
        iconView.setBackground(ViewHelper.createRoundedBackground(activity, size, 30));
        return iconView;
    }

    public final String formatFundsBalance(long balance) {
        // Checks run in order: hidden amounts mask first, then the room check, then the summary
        // principal, and only then the history sum.
        if (amountsHidden) return "\u2022\u2022\u2022\u2022";
        if (!hasRoomForOrder()) return "\u2014";
        if (accountSummary != null) return formatPercent(balance, accountSummary.optLong("principal"));
        // With no history, or 50 or more entries, show a dash instead of summing. Credits 1000 and
        // 500 with an approved withdrawal of 300 give a base of 1200; other kinds are ignored.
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

    public final String formatCurrentPrice() {
        return formatPrice(getCurrentPrice());
    }

    public final String formatSignedChange(long amount) {
        if (amountsHidden) return "\u2022\u2022\u2022\u2022";
        if (!hasRoomForOrder()) return "\u2014";
        // Only positive amounts get an added "+"; zero and negatives are passed through as
        // formatted.
        return (amount > 0 ? "+" : "") + formatYuan(amount);
    }

    public final double getCurrentPrice() {
        MarketSnapshot contract = getCurrentSymbol();
        JSONObject quote = getValidQuote(contract.name);
        // A live quote wins. Without one, use the height of the last PricePoint, and NaN when
        // items is empty.
        if (quote != null) return quote.optDouble("price");
        return items.isEmpty() ? Double.NaN : (double) ((PricePoint) items.get(items.size() - 1)).height;
    }

    public final void showAccountOverview(long initialAmount) {
        AccountTokenUtil helper = new AccountTokenUtil(activity);
        LinearLayout root2 = createDialog2("asset-account-overview");
        root2.setBackground(ViewHelper.createRoundedBackground(activity, 0xFFFFFFFF, 23));
        AlertDialog dialog = createDialog(root2);

        LinearLayout head = ViewHelper.createCenteredRow(activity);
        helper.addAvatar(head, "layers", 0xFF006D43, 29, 9);
        head.addView(createStyledText("\u8d26\u6237\u6982\u89c8", 23, 0xFF18221F, true), new LayoutParams(0, -2, 1));
        head.addView(helper.createCloseButton(new TaskDispatcher(16, dialog)), new LayoutParams(ViewHelper.dpToPx(activity, 42), ViewHelper.dpToPx(activity, 42)));
        root2.addView(head);
        helper.addSpacer(root2, 8);

        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(helper.roundedBackground(0xFFEAF5EE, 0xFFEAF7EF, 15));
        FrameLayout wave = new FrameLayout(activity);
        wave.setBackground(new WaveDrawable(true));
        // 80 is Gravity.BOTTOM, pinning the 68dp wave to the bottom of the hero card.
        hero.addView(wave, new FrameLayout.LayoutParams(-1, ViewHelper.dpToPx(activity, 68), 80));
        // Clips the wave to the rounded background so it does not spill past the corners.
        hero.setClipToOutline(true);
        ViewGroup heroContent = ViewHelper.createVerticalLayout(activity);
        setPaddingDp(heroContent, 15, 11, 15, 11);
        hero.addView(heroContent);
        LinearLayout heroHead = ViewHelper.createCenteredRow(activity);
        heroHead.addView(createStyledText("\u8d26\u9762\u603b\u8d44\u4ea7", 14, 0xFF18221F, true));
        FrameLayout eye = new FrameLayout(activity);
        eye.setFocusable(true);
        eye.addView(createIcon(0xFF006D43, amountsHidden ? "tradeEyeClosed" : "tradeEye"), new FrameLayout.LayoutParams(ViewHelper.dpToPx(activity, 18), ViewHelper.dpToPx(activity, 18), 17));
        eye.setContentDescription(amountsHidden ? "\u663e\u793a\u8d44\u4ea7\u91d1\u989d" : "\u9690\u85cf\u8d44\u4ea7\u91d1\u989d");
        eye.setOnClickListener(new ToggleDialogClickListener(this, dialog, initialAmount));
        heroHead.addView(eye, new LayoutParams(ViewHelper.dpToPx(activity, 42), ViewHelper.dpToPx(activity, 35)));
        heroContent.addView(heroHead);
        TextView total = createStyledText(formatAmount(initialAmount), 32, 0xFF006D43, true);
        total.setMaxLines(1);
        // Shrinks text from 32 down to 14 in steps of 1; unit 2 is SP, so the one-line total fits
        // long amounts.
        total.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, 2);
        heroContent.addView(total, new LayoutParams(-1, ViewHelper.dpToPx(activity, 42)));
        root2.addView(hero);
        helper.addSpacer(root2, 8);

        addAmountRow(root2, "tradeWallet", "\u53ef\u7528\u4f59\u989d", availableBalance);
        addAmountRow(root2, "shield", "\u6301\u4ed3\u4fdd\u8bc1\u91d1", lastBonusMillis);
        addAmountRow(root2, "gameRulesFee", "\u59d4\u6258\u4fdd\u8bc1\u91d1", entrustMargin);
        // Clamped at zero so this row never shows a negative amount.
        addAmountRow(root2, "lock", "\u63d0\u73b0\u51bb\u7ed3", Math.max(0L, floatingProfit - lastRefreshMillis));
        // This extra row appears only when the value is positive.
        if (lastRefreshMillis > 0) addAmountRow(root2, "gamepad", "\u6e38\u620f\u8ba2\u5355\u51bb\u7ed3", lastRefreshMillis);

        helper.addSpacer(root2, 12);
        LinearLayout tip = ViewHelper.createCenteredRow(activity);
        // 48 is Gravity.TOP, keeping the icon level with the first line of the two-line tip.
        tip.setGravity(48);
        setPaddingDp(tip, 10, 9, 10, 9);
        tip.setBackground(helper.roundedBackground(0xFFEDF7EF, 0xFFE5F3E9, 12));
        helper.addAvatar(tip, "gameRulesInfo", 0xFF006D43, 17, 6);
        EmojiUtil.addWeightedView(1, 0, -2, tip, createStyledText("\u76c8\u4e8f\u6309\u7ed3\u7b97\u65e5\u8ba1\u5165\uff0c\u542b\u5f00\u5e73\u4ed3\u624b\u7eed\u8d39\u3002\n\u6536\u76ca\u7387\u6309\u51c0\u5165\u91d1\u8ba1\u7b97\u3002", 12, 0xFF758078, false));
        root2.addView(tip);
        showDialog(dialog);
    }

    public final JSONObject getValidQuote(String symbol) {
        JSONObject quote = (JSONObject) actionMap.get(symbol);
        // Returns null unless QuoteUtils reports the quote available, so callers fall back to
        // local data.
        if (QuoteUtils.isAvailable(quote)) return quote;
        return null;
    }

}
