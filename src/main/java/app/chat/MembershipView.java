/*
 * Builds the membership widget as a vertical LinearLayout. The constructor draws a small clickable
 * summary row. render() rebuilds contentLayout into stacked cards: a larger summary, a six-tier
 * ladder, a scrollable benefits table and a rules note, all from the membershipInfo JSON. Both
 * paths share the membershipInfo and contentLayout fields, so callers must assign them before
 * calling render(). dp, roundedGradient, makeText, newRow, newColumn, addCard and addCell are the
 * shared view factories for every section.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MembershipView extends LinearLayout {
    /**
     * Start, end and row colors for each tier, indexed by the tier's position 0..5. render()
     * indexes them with its loop counters, which is why it demands exactly six tiers.
     */
    public static final int[] tierStartColors = {-7547974, -1060424, -2760986, -9860, -4860161, -1914625};
    public static final int[] tierEndColors = {-15632043, -7712714, -11378064, -5082355, -15312463, -10670929};
    public static final int[] tierRowColors = {-1509907, -397594, -1183244, -4666, -1576964, -989188};

    public final Activity activity;
    public final DeferredAction callback;
    /**
     * Never assigned in this class, but render() clears it and addCard appends to it, so it must
     * be set before render() runs.
     */
    public LinearLayout contentLayout;
    /**
     * Keys read from this object are tier, tiers, next, volume, progress and remaining; while it
     * is null, addSummary shows its placeholder and render() shows the retry text.
     */
    public JSONObject membershipInfo;
    public String label;
    public Dialog dialog;

    public MembershipView(NativeChatActivity activity, DeferredAction callback) {
        super(activity);
        this.label = "";
        this.activity = activity;
        this.callback = callback;
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dp(14), dp(4), dp(14), dp(14));
        setBackground(roundedGradient(-1818, -7007, 20));
        setOnClickListener(new ProfileDialogClickListener(this, 0));
        setFocusable(true);
        // membershipInfo is still null at this point, so this always draws the placeholder "会员等级"
        // row plus the no-data message.
        addSummary(this, false);
    }

    // Amounts are in cents; whole yuan amounts are shown without decimals.
    public static String formatYuan(long amount) {
        // For example, 12345 has remainder 45 and gives "¥123.45", while 100000 gives "¥1,000".
        // Locale.US keeps the comma grouping and the dot decimal separator.
        return String.format(Locale.US, amount % 100L == 0L ? "¥%,.0f" : "¥%,.2f", Double.valueOf(amount / 100.0));
    }

    public static String formatTierName(JSONObject tier) {
        // For example, level 2 with name N yields "V2 N会员".
        return "V" + tier.optInt("level") + " " + tier.optString("name") + "会员";
    }

    public void addCell(LinearLayout rowLayout, String rawText, int foregroundColor, int backgroundColor, boolean bold, int minWidthDp, boolean leadingDivider) {
        String text = rawText;

        TextView textCell = makeText(text, 11, foregroundColor, bold);
        textCell.setGravity(17);
        textCell.setMinHeight(dp(38));
        textCell.setBackgroundColor(backgroundColor);
        textCell.setPadding(dp(2), dp(4), dp(2), dp(4));
        // minWidthDp is the fixed width and the height is MATCH_PARENT. With leadingDivider true
        // the weight is 1, so level cells share spare width while the 99dp label column stays
        // fixed.
        rowLayout.addView(textCell, new LinearLayout.LayoutParams(dp(minWidthDp), -1, leadingDivider ? 1.0f : 0.0f));
    }

    public LinearLayout addCard(GradientDrawable fillDrawable) {
        GradientDrawable cardBackground = fillDrawable;

        LinearLayout cardLayout = newColumn();
        cardLayout.setPadding(dp(10), dp(10), dp(10), dp(12));
        cardLayout.setBackground(cardBackground);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = dp(10);
        // Each card is appended to contentLayout with a 10dp gap below, so cards appear in the
        // order they are created.
        contentLayout.addView(cardLayout, cardParams);
        return cardLayout;
    }

    public LinearLayout newColumn() {
        LinearLayout columnLayout = new LinearLayout(activity);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        return columnLayout;
    }

    public int dp(int value) {
        // Converts dp to pixels and rounds half up; for example, at density 2.75, dp(14) gives
        // round(38.5) = 39.
        return Math.round(((float) value) * getResources().getDisplayMetrics().density);
    }

    public GradientDrawable roundedGradient(int topLeftColor, int bottomRightColor, int radiusDp) {
        int startColor = topLeftColor;
        int endColor = bottomRightColor;

        // The gradient runs from the top-left corner to the bottom-right corner, and its corner
        // radius is also converted from dp.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        gradientDrawable.setCornerRadius((float) dp(radiusDp));
        return gradientDrawable;
    }

    public TextView makeText(String str, int size, int color, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(str);
        textView.setTextSize((float) size);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        return textView;
    }

    public void render() {
        LinearLayout linearLayout = contentLayout;
        // Cleared first so that calling render() again replaces the cards instead of stacking
        // them.
        linearLayout.removeAllViews();
        LinearLayout summaryCard = addCard(roundedGradient(-1559, -9334, 18));
        addSummary(summaryCard, true);
        JSONArray tiersArray = membershipInfo == null ? null : membershipInfo.optJSONArray("tiers");
        // Any count other than six stops after the summary card with a retry text, because the
        // color arrays and the column loops assume six tiers.
        if (tiersArray == null || tiersArray.length() != 6) {
            TextView retryText = makeText("重新加载", 15, -16296897, true);
            retryText.setGravity(17);
            retryText.setMinHeight(dp(48));
            retryText.setOnClickListener(new ProfileDialogClickListener(this, 1));
            summaryCard.addView(retryText);
            return;
        }
        // The level is compared directly with column indices, so it is treated as the zero-based
        // position in tiers.
        int currentLevel = membershipInfo.optJSONObject("tier").optInt("level");
        LinearLayout tiersCard = addCard(roundedGradient(-1, -1, 16));
        tiersCard.addView(makeText("会员等级规则", 18, -15456736, true));
        LinearLayout tiersRow = newRow();
        tiersRow.setGravity(48);
        int tierIndex = 0;
        while (tierIndex < tiersArray.length()) {
            JSONObject tierObject = tiersArray.optJSONObject(tierIndex);
            LinearLayout tierColumn = newColumn();
            tierColumn.setGravity(1);
            // Only the column whose index equals currentLevel gets the "当前" tag; the others get an
            // empty text of the same 19dp height so that all columns stay aligned.
            tierColumn.addView(makeText(tierIndex == currentLevel ? "当前" : "", 11, tierEndColors[tierIndex], true), new LinearLayout.LayoutParams(-2, dp(19)));
            tierColumn.addView(new IconView4(activity, tierIndex), new LinearLayout.LayoutParams(dp(36), dp(42)));

            FrameLayout trackFrame = new FrameLayout(activity);
            View trackLine = new View(activity);
            // Track segments up to and including the current level use one color and later ones
            // another, so together they read as a filled progress line.
            trackLine.setBackgroundColor(tierIndex <= currentLevel ? -12343164 : -3809579);
            // Gravity 17 centers the 2dp line and the 8dp marker on top of each other inside the
            // 17dp frame.
            trackFrame.addView(trackLine, new FrameLayout.LayoutParams(-1, dp(2), 17));
            View tierMarker = new View(activity);
            tierMarker.setBackground(roundedGradient(tierStartColors[tierIndex], tierEndColors[tierIndex], 5));
            trackFrame.addView(tierMarker, new FrameLayout.LayoutParams(dp(8), dp(8), 17));
            tierColumn.addView(trackFrame, new LinearLayout.LayoutParams(-1, dp(17)));

            TextView nameText = makeText(tierObject.optString("name"), 12, tierEndColors[tierIndex], true);
            nameText.setGravity(17);
            tierColumn.addView(nameText);

            // The threshold is in cents and 1万 yuan is 1,000,000 cents, so 5000000 gives "≥¥5万".
            // Integer division truncates, so 1500000 shows "≥¥1万".
            String thresholdLabel = tierIndex == 0 ? "<¥1万" : "≥¥" + (tierObject.optLong("threshold") / 1000000L) + "万";
            TextView thresholdText = makeText(thresholdLabel, 11, -16296897, true);
            thresholdText.setGravity(17);
            tierColumn.addView(thresholdText, new LinearLayout.LayoutParams(-1, -2));

            tiersRow.addView(tierColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
            tierIndex++;
        }
        tiersCard.addView(tiersRow, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout benefitsCard = addCard(roundedGradient(-1, -1, 16));
        benefitsCard.addView(makeText("会员权益对比", 18, -15456736, true));
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        // fillViewport stretches the table to the card width when it is narrower, and the scroll
        // view lets it scroll sideways when it is wider.
        scrollView.setFillViewport(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout benefitsContent = newColumn();
        String[] benefitLabels = {"权益内容", "手续费折扣", "每日签到奖励", "每日免费提现额度", "专属客服", "优先审核"};
        int benefitIndex = 0;
        while (benefitIndex < benefitLabels.length) {
            LinearLayout benefitRow = newRow();
            // Row 0 is the header, so its label cell gets header colors and bold text; the other
            // rows use plain colors.
            addCell(benefitRow, benefitLabels[benefitIndex], benefitIndex == 0 ? -1 : -15456736, benefitIndex == 0 ? -16296897 : -722955, benefitIndex == 0, 99, false);

            int levelIndex = 0;
            while (levelIndex < tiersArray.length()) {
                JSONObject tierObject = tiersArray.optJSONObject(levelIndex);
                String cellText;
                int feePercent = tierObject.optInt("feePercent");
                if (benefitIndex == 0) {
                    cellText = ChatUtils.builderOf(levelIndex, "V", "\n").append(tierObject.optString("name")).toString();
                } else if (benefitIndex == 1) {
                    // A value of 100 means no discount; otherwise the value is shown divided by
                    // ten, so 85 gives "8.5折".
                    cellText = feePercent == 100 ? "无" : String.format(Locale.ROOT, "%.1f折", (double) feePercent / 10.0);
                } else if (benefitIndex == 2) {
                    cellText = formatYuan(tierObject.optLong("dailyReward"));
                } else if (benefitIndex == 3) {
                    cellText = formatYuan(tierObject.optLong("feeFreeWithdrawal"));
                } else {
                    boolean flag = benefitIndex == 4 ? tierObject.optBoolean("dedicatedSupport") : tierObject.optBoolean("priorityReview");
                    cellText = flag ? "✓" : "—";
                }
                // Header-row cells and cells in the current-level column use that tier's colors
                // and bold text. Other cells alternate their background between even and odd rows.
                addCell(benefitRow, cellText, benefitIndex == 0 || levelIndex == currentLevel ? tierEndColors[levelIndex] : -15456736, benefitIndex == 0 || levelIndex == currentLevel ? tierRowColors[levelIndex] : benefitIndex % 2 == 0 ? -460040 : -1, benefitIndex == 0 || levelIndex == currentLevel, 43, true);
                levelIndex++;
            }
            benefitsContent.addView(benefitRow, new LinearLayout.LayoutParams(-1, -2));
            benefitIndex++;
        }
        scrollView.addView(benefitsContent);
        benefitsCard.addView(scrollView);

        TextView benefitsNote = makeText("手续费折扣适用于交易游戏。免费提现额度、专属客服和优先审核暂未开放。", 12, -11048863, false);
        benefitsNote.setPadding(0, dp(9), 0, 0);
        benefitsCard.addView(benefitsNote);

        LinearLayout noteCard = addCard(roundedGradient(-1181969, -591113, 16));
        noteCard.addView(makeText("ⓘ  规则说明", 16, -16296897, true));
        String[] noteLines = {
                "1. 交易量累计已开仓的账户资金投入。混合资金订单仅计入账户资金部分，合约按开仓保证金计入。",
                "2. 达到门槛后自动升级，会员中心随账户数据刷新。",
                "3. 规则及权益如有调整，将提前公告。"
        };
        int noteLineIndex = 0;
        while (noteLineIndex < noteLines.length) {
            TextView noteLineView = makeText(noteLines[noteLineIndex], 13, -11048863, false);
            noteLineView.setPadding(0, dp(7), 0, 0);
            noteCard.addView(noteLineView);
            noteLineIndex++;
        }
    }

    public void addSummary(LinearLayout containerLayout, boolean isLargeSummary) {
        // A value of true selects the larger layout: a 48x52 icon, 17sp text and a 58x47 crown,
        // with no "会员中心 ›" link. The constructor passes false and render() passes true.
        boolean compactSummary = isLargeSummary;

        JSONObject summaryTier = membershipInfo == null ? null : membershipInfo.optJSONObject("tier");
        LinearLayout summaryRow = newRow();
        if (summaryTier != null) {
            IconView4 iconView = new IconView4(activity, summaryTier.optInt("level"));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(compactSummary ? 48 : 28), dp(compactSummary ? 52 : 32));
            iconParams.rightMargin = dp(8);
            summaryRow.addView(iconView, iconParams);
        }

        String summaryText = summaryTier == null ? "会员等级" : (compactSummary ? "当前等级  " : "") + formatTierName(summaryTier);
        summaryRow.addView(makeText(summaryText, compactSummary ? 17 : 15, -11587319, true), new LinearLayout.LayoutParams(0, -2, 1.0f));

        ImageView crownView = new ImageView(activity);
        crownView.setImageResource(R.drawable.membership_crown);
        // A value of 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the decorative
        // crown.
        crownView.setImportantForAccessibility(2);
        summaryRow.addView(crownView, new LinearLayout.LayoutParams(dp(compactSummary ? 58 : 38), dp(compactSummary ? 47 : 32)));

        if (!compactSummary) {
            TextView hintText = makeText("会员中心 ›", 13, -8826869, true);
            hintText.setPadding(dp(5), 0, 0, 0);
            summaryRow.addView(hintText);
        }

        summaryRow.setMinimumHeight(dp(42));
        containerLayout.addView(summaryRow);
        // Without tier data, the section stops after the placeholder message and shows no volume
        // or progress bar.
        if (summaryTier == null) {
            containerLayout.addView(makeText("暂未获取等级数据", 13, -11048863, false));
            return;
        }

        containerLayout.addView(makeText("累计交易量  " + formatYuan(membershipInfo.optLong("volume")), 14, -15456736, true));

        // Clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        int progressPercent = Math.max(0, Math.min(100, membershipInfo.optInt("progress")));
        JSONObject nextTier = membershipInfo.optJSONObject("next");
        LinearLayout progressRow = newRow();
        // The fill and the empty part get weights progressPercent and 100 minus it, so 30 fills
        // 30% of the width. A part with zero weight is skipped, so 0 or 100 adds only one view.
        if (progressPercent > 0) {
            View progressFill = new View(activity);
            progressFill.setBackground(roundedGradient(-11151, -2979309, 8));
            progressRow.addView(progressFill, new LinearLayout.LayoutParams(0, dp(8), progressPercent));
        }
        if (progressPercent < 100) {
            View progressRemaining = new View(activity);
            progressRow.addView(progressRemaining, new LinearLayout.LayoutParams(0, dp(8), 100 - progressPercent));
        }
        progressRow.setBackground(roundedGradient(-518, -2856, 8));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(8));
        progressParams.topMargin = dp(9);
        progressParams.bottomMargin = dp(6);
        containerLayout.addView(progressRow, progressParams);

        // A missing "next" object means the top tier. Otherwise the text names the next tier, the
        // remaining amount in cents and the percentage.
        String progressText = nextTier == null ? "已达到最高等级" : "距 " + formatTierName(nextTier) + " 还需 " + formatYuan(membershipInfo.optLong("remaining")) + " · " + progressPercent + "%";
        TextView progressLabel = makeText(progressText, 12, -8826869, false);
        // 8388613 is Gravity.END, so the progress text aligns to the trailing edge.
        progressLabel.setGravity(8388613);
        containerLayout.addView(progressLabel, new LinearLayout.LayoutParams(-1, -2));
    }

    public LinearLayout newRow() {
        LinearLayout rowLayout = new LinearLayout(activity);
        // Gravity 16 centers children vertically, which aligns the icon, texts and crown in
        // summary rows and the cells in table rows.
        rowLayout.setGravity(16);
        return rowLayout;
    }
}
