/*
 * Builds and refreshes a rounded, vertical Android card for a trade game. It shows three point
 * tabs with gross profit percentages, five chip amounts, a hand-count stepper, the total stake,
 * its profit and the reverse profit, a minimum-stake hint and a fund-source label. Static helpers
 * do the money math in BigDecimal and format yuan strings. refreshView reads the mutable state
 * fields (selectedTab, selectedChip, betCount, chipValues, gameType, pointsConfig, fundSource) and
 * rewrites every label, so its label arrays and stepper views must be populated first. The
 * remaining methods build texts, rows, cards and dialogs; showDialogSized sizes every dialog after
 * it is shown.
 */
package app.chat;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TradeGameView extends LinearLayout {
   /**
    * Point options per tab for each game type; getPoints falls back to these when pointsConfig has
    * no entry for the game type or index.
    */
   public static final int[] NQ_POINTS = new int[]{50, 100, 300};
   public static final int[] GOLD_POINTS = new int[]{5, 10, 20};
   public static final int[] HSI_POINTS = new int[]{50, 100, 200};
   public static final int[] DEFAULT_POINTS = new int[]{100, 300, 500};
   /**
    * Gross profit percent per tab, e.g. tab 1 means +60%; computeProfit, computeFee and the tab
    * labels all index this by tab.
    */
   public static final int[] PROFIT_PERCENTS = new int[]{20, 60, 100};
   /**
    * Chip amounts in whole yuan; refreshView multiplies the selected one by betCount to get the
    * total stake.
    */
   public static final int[] DEFAULT_CHIPS = new int[]{10, 100, 300, 1000, 3000};
   /**
    * Formats instants as month-day hour:minute in the Asia/Shanghai zone, independent of the
    * device zone.
    */
   public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
           .withZone(ZoneId.of("Asia/Shanghai"));
   public final NativeChatActivity activity;
   public final ChatActionRunnable3 userStore;
   public final ChatResultHandler chatClient;
   public final ChatActionRunnable3 gameStore;
   public final PriceMapper riskPolicy;
   /**
    * These arrays are sized to three tabs and five chips; refreshView loops over their lengths, so
    * each slot must hold a view before it runs.
    */
   public final TextView[] pointLabels = new TextView[3];
   public final LinearLayout[] tabViews = new LinearLayout[3];
   public final TextView[] profitLabels = new TextView[3];
   public final FrameLayout[] tabCheckIcons = new FrameLayout[3];
   public final TextView[] chipButtons = new TextView[5];
   public TextView decrementButton;
   public TextView incrementButton;
   public TextView countLabel;
   public TextView amountLabel;
   public TextView profitLabel;
   public TextView reverseProfitLabel;
   public TextView minTotalLabel;
   public TextView hintLabel;
   /**
    * Must hold at least five positive values: refreshView indexes it per chip button and divides
    * by the selected value, and getMinTotal reads entry 0.
    */
   public int[] chipValues = DEFAULT_CHIPS;
   public int selectedTab;
   public String gameType = "";
   public String gameTypeLabel = "";
   /**
    * Index into chipValues; the default 1 selects ¥100 with DEFAULT_CHIPS.
    */
   public int selectedChip = 1;
   /**
    * Number of hands; refreshView disables the decrement button at 1.
    */
   public int betCount = 1;
   /**
    * maxTotal and minTotal are in cents, as getMinTotal's callers treat them: 10000 shows as
    * ¥100.00 and 1000 as ¥10.00.
    */
   public long maxTotal = 10000L;
   public long unlimitedMarker = -1L;
   public long minTotal = 1000L;
   /**
    * A positive start time lets fund source 3 use minTotal in getMinTotal.
    */
   public long startTimeMs;
   public long quoteValidUntil;
   public JSONObject fundSourceConfig;
   public boolean hasMinTotal;
   /**
    * Fund source code; 2 and 3 change the minimum stake rule in getMinTotal and the label text
    * comes from ChatUtils.fundingLabel.
    */
   public int fundSource = 1;
   public double lastRate = Double.NaN;
   public TextView fundSourceLabel;
   public String sourceName = "";
   public JSONObject pointsConfig;
   public FrameLayout overlayFrame;
   public boolean isLoading;

   public TradeGameView(NativeChatActivity activity, ChatActionRunnable3 userStore, ChatResultHandler chatClient, ChatActionRunnable3 gameStore, PriceMapper riskPolicy) {
      super(activity);
      this.activity = activity;
      this.userStore = userStore;
      this.chatClient = chatClient;
      this.gameStore = gameStore;
      this.riskPolicy = riskPolicy;
      // Orientation 1 is vertical; the white rounded background plus setClipToOutline keeps child
      // views inside the 17dp corners.
      this.setOrientation(1);
      this.setTag("trade-game");
      this.setBackground(this.roundedBackground(-1, 17, -1775389));
      this.setClipToOutline(true);
      this.setElevation((float)this.dp(2));
   }

   /**
    * A negative amount gets the U+2212 minus sign, zero and positive get "+"; the digits are the
    * absolute value with grouping and two decimals, so the sign never appears twice.
    */
   public static String formatSigned(BigDecimal amount) {
      return ChatUtils.builderOf(amount.signum() < 0 ? "\u2212" : "+", "¥")
              .append(String.format(Locale.US, "%,.2f", amount.abs())).toString();
   }

   /**
    * Chooses decimals from the value: 100 strips to 1E+2 (scale -2) and prints "100", 1000 prints
    * "1,000", 12.5 keeps scale 1 and prints "12.50". Zero is swapped for a scale-0 value so it
    * prints "0", and the original amount is what gets formatted.
    */
   public static String formatAmount(BigDecimal amount) {
      return String.format(Locale.US,
              (amount.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : amount.stripTrailingZeros()).scale() > 0
              ? "%,.2f" : "%,.0f", amount);
   }

   // amount * profit percent of the tab * multiplier * micros / 1e6, divided and rounded up to cents
   public static BigDecimal computeFee(BigDecimal amount, int tabIndex, int divisor, BigDecimal multiplier, int micros) {
      // Example: amount 1000, tab 0, multiplier 1, micros 500000, divisor 1 gives 1000×20=20000,
      // moved left to 200.00, ×0.500000 = 100.00. CEILING rounds toward positive infinity, a zero
      // divisor throws ArithmeticException and a tab outside 0..2 throws an index error.
      return amount.multiply(BigDecimal.valueOf(PROFIT_PERCENTS[tabIndex])).movePointLeft(2).multiply(multiplier)
              .multiply(BigDecimal.valueOf(micros, 6)).divide(BigDecimal.valueOf(divisor), 2, RoundingMode.CEILING);
   }

   /**
    * Amount times the tab percent over 100, rounded half-up to cents: ¥100 on tab 1 is 60.00 and
    * 12.345 on tab 0 is 2.469, giving 2.47.
    */
   public static BigDecimal computeProfit(BigDecimal amount, int tabIndex) {
      return amount.multiply(BigDecimal.valueOf(PROFIT_PERCENTS[tabIndex])).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
   }

   public static String formatPlain(BigDecimal amount) {
      return String.format(Locale.US, "%,.2f", amount);
   }

   public final TextView createButton(String text, Runnable action) {
      // 19sp bold centered label on a white 14dp rounded background.
      TextView button = this.createText(text, 19, -15525352, true);
      button.setGravity(17);
      button.setBackground(this.roundedBackground(-1, 14, -1775389));
      button.setOnClickListener(new ActionClickListener7(21, action));
      return button;
   }

   public final LinearLayout createIconLabel(String text, String iconName) {
      LinearLayout label = this.createRow();
      // A 16dp icon followed by bold 12sp text padded 4dp from it.
      label.addView(new IconView2(this.activity, iconName, -16558283), new LayoutParams(this.dp(16), this.dp(16)));
      TextView textView = this.createText(text, 12, -15525352, true);
      this.setPaddingDp(textView, 4, 0, 0, 0);
      label.addView(textView);
      return label;
   }

   public final void refreshView() {
      // For each tab, the selected one gets the check icon (0 visible, 8 gone), the highlighted
      // border and colored profit text; points come from getPoints so config overrides show here.
      for (int index = 0; index < this.tabViews.length; index++) {
         boolean selected = index == this.selectedTab;
         this.tabViews[index].setSelected(selected);
         this.tabCheckIcons[index].setVisibility(selected ? 0 : 8);
         this.tabViews[index]
                 .setBackground(this.roundedBackground(selected ? -2297631 : -591626, 10, selected ? -15559856 : -1775389));
         this.pointLabels[index].setText(this.getPoints(index) + " 点");
         this.tabViews[index].setContentDescription(this.getPoints(index) + "点");
         this.profitLabels[index].setText("毛盈利 +" + PROFIT_PERCENTS[index] + "%");
         this.profitLabels[index].setTextColor(selected ? -16558283 : -11116454);
      }

      for (int index = 0; index < this.chipButtons.length; index++) {
         // formatAmount drops decimals for whole chip values, so a chip of 1000 shows "¥1,000".
         this.chipButtons[index].setText("¥" + formatAmount(BigDecimal.valueOf((long)this.chipValues[index])));
         this.chipButtons[index].setContentDescription("单手金额" + this.chipValues[index] + "元");
         boolean chipSelected = index == this.selectedChip;
         this.chipButtons[index].setSelected(chipSelected);
         this.chipButtons[index].setTextColor(chipSelected ? -1 : -15525352);
         if (chipSelected) {
            // Only the selected chip gets the gradient fill; the others get a flat rounded
            // background, so reselecting repaints every chip.
            GradientDrawable chipBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-16157876, -16562896});
            chipBg.setCornerRadius((float)this.dp(10));
            this.chipButtons[index].setBackground(chipBg);
         } else {
            this.chipButtons[index].setBackground(this.roundedBackground(-526089, 10, -1775389));
         }
      }

      boolean canDecrement = this.betCount > 1;
      this.decrementButton.setEnabled(canDecrement);
      this.decrementButton.setAlpha(canDecrement ? 1.0F : 0.55F);
      // Keeps chip value × count at or below 999,999,999: with a ¥3000 chip the count stops at
      // 333,333. A zero chip value would throw here.
      boolean canIncrement = this.betCount < 999999999 / this.chipValues[this.selectedChip];
      this.incrementButton.setEnabled(canIncrement);
      this.incrementButton.setAlpha(canIncrement ? 1.0F : 0.55F);
      // The multiplication is done in long so a large count times a chip cannot overflow int.
      BigDecimal totalYuan = BigDecimal.valueOf((long)this.chipValues[this.selectedChip] * this.betCount);
      this.countLabel.setText(String.format(Locale.US, "%,d 手", this.betCount));
      this.amountLabel.setText(String.format(Locale.US, "¥%,.2f", totalYuan));
      this.profitLabel.setText(formatSigned(computeProfit(totalYuan, this.selectedTab)));
      this.reverseProfitLabel
              .setText("反向 " + formatSigned(computeProfit(totalYuan, this.selectedTab).negate()));
      // getMinTotal is in cents, so BigDecimal.valueOf(1000, 2) prints ¥10.00.
      this.minTotalLabel.setText("最低总投入 " + String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(this.getMinTotal(), 2)));
      // The total is converted to cents before comparing; with defaults (source 1, no chip
      // minimum) the limit is maxTotal 10000, so one ¥100 chip hides the hint and one ¥10 chip
      // shows it.
      this.minTotalLabel.setVisibility(totalYuan.movePointRight(2).longValueExact() >= this.getMinTotal() ? View.GONE : View.VISIBLE);
      this.refreshSourceLabel();
   }

   public final TextView createAutoSizeText(String text, int textSizeSp, int color, boolean bold) {
      TextView textView = this.createText(text, textSizeSp, color, bold);
      textView.setMaxLines(1);
      // Shrinks the text in 1sp steps from textSizeSp down to 8sp (unit 2 is sp) so a single line
      // fits its width.
      textView.setAutoSizeTextTypeUniformWithConfiguration(8, textSizeSp, 1, 2);
      return textView;
   }

   /**
    * Three weighted columns (1.35, 0.85, 1.02) of 21dp; the right one is empty for a null fee,
    * otherwise it shows the fee negated, so a positive fee reads as a deduction.
    */
   public final void addFeeRow(LinearLayout parent, String start, String middle, int middleColor, BigDecimal feeValue) {
      LinearLayout row = this.createRow();
      TextView left = createAutoSizeText(start, 11, -15525352, false);
      left.setGravity(16);
      row.addView(left, new LayoutParams(0, this.dp(21), 1.35F));
      TextView center = createAutoSizeText(middle, 13, middleColor, true);
      center.setGravity(16);
      row.addView(center, new LayoutParams(0, this.dp(21), 0.85F));
      TextView right = createAutoSizeText(feeValue == null ? "" : "结算费  " + formatSigned(feeValue.negate()), 11, -15525352, false);
      // 8388629 is end plus vertical-center gravity, right-aligning the fee.
      right.setGravity(8388629);
      row.addView(right, new LayoutParams(0, this.dp(21), 1.02F));
      this.addSpacedView(parent, row, 0);
   }

   /**
    * Expects the tab's first child to be a FrameLayout or the cast throws; the circle is cleared
    * first so repeated calls never stack more than one 9dp dot.
    */
   public final void setTabSelected(LinearLayout tab, boolean selected) {
      tab.setSelected(selected);
      tab.setBackground(this.roundedBackground(selected ? -1379092 : -526604, 13, selected ? -15629493 : -1052949));
      FrameLayout circle = (FrameLayout)tab.getChildAt(0);
      circle.removeAllViews();
      circle.setBackground(this.roundedBackground(0, 10, selected ? -16558283 : -10196635));
      if (selected) {
         View dot = new View(this.activity);
         dot.setBackground(this.roundedBackground(-16558283, 6, -16558283));
         circle.addView(dot, new FrameLayout.LayoutParams(this.dp(9), this.dp(9), 17));
      }
   }

   /**
    * Two weighted columns (0.9 and 1.1) of 22dp, the linked value bold and right-aligned.
    */
   public final void addSplitRow(LinearLayout parent, String primary, String linked, int linkedColor) {
      LinearLayout row = this.createRow();
      TextView left = createAutoSizeText(primary, 11, -15525352, false);
      left.setGravity(16);
      row.addView(left, new LayoutParams(0, this.dp(22), 0.9F));
      TextView right = createAutoSizeText(linked, 13, linkedColor, true);
      right.setGravity(8388629);
      row.addView(right, new LayoutParams(0, this.dp(22), 1.1F));
      this.addSpacedView(parent, row, 0);
   }

   /**
    * Primary buttons use white text on a dark gradient; secondary ones use colored text on a light
    * gradient with a 1dp border. The 23dp radius makes a pill shape.
    */
   public final TextView createGradientButton(String text, Runnable action, boolean primary) {
      TextView button = this.createText(text, 15, primary ? -1 : -16558283, true);
      button.setGravity(17);
      button.setOnClickListener(new ActionClickListener7(23, action));
      GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, primary ? new int[]{-16155837, -16757968} : new int[]{-132107, -1379867});
      if (!primary) {
         background.setStroke(this.dp(1), -5388622);
      }

      background.setCornerRadius((float)this.dp(23));
      button.setBackground(background);
      return button;
   }

   public final void setPaddingDp(View view, int left, int top, int right, int bottom) {
      view.setPadding(this.dp(left), this.dp(top), this.dp(right), this.dp(bottom));
   }

   /**
    * A fixed-width, 1px-tall blank view used as horizontal spacing in a row.
    */
   public final void addSpacer(LinearLayout parent, int width) {
      View spacer = new View(this.activity);
      parent.addView(spacer, new LayoutParams(this.dp(width), 1));
   }

   /**
    * Looks up pointsConfig.points[gameType][index] and falls back to the type's built-in array
    * when the object, array or entry is missing. Example: "gold" with no config and index 2 gives
    * 20; an unknown type such as "" uses DEFAULT_POINTS. Index must be 0..2.
    */
   public final int getPoints(int index) {
      int[] defaults;
      switch (this.gameType) {
         case "gold":
            defaults = GOLD_POINTS;
            break;
         case "nq":
            defaults = NQ_POINTS;
            break;
         case "hsi":
            defaults = HSI_POINTS;
            break;
         default:
            defaults = DEFAULT_POINTS;
      }

      JSONObject pointConfig = this.pointsConfig == null ? null : this.pointsConfig.optJSONObject("points");
      JSONArray configured = pointConfig == null ? null : pointConfig.optJSONArray(this.gameType);
      return configured == null ? defaults[index] : configured.optInt(index, defaults[index]);
   }

   /**
    * A vertical 1dp by 33dp separator line.
    */
   public final void addDivider(LinearLayout parent) {
      View divider = new View(this.activity);
      divider.setBackgroundColor(-2563370);
      parent.addView(divider, new LayoutParams(this.dp(1), this.dp(33)));
   }

   /**
    * Primary and other buttons differ only in gradient and border colors; both are focusable and
    * raised 2dp.
    */
   public final TextView createDirectionButton(String text, boolean primary) {
      TextView button = this.createText(text, 14, -1, true);
      button.setGravity(17);
      GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, primary ? new int[]{-14966182, -16754891} : new int[]{-44464, -4384995});
      background.setCornerRadius((float)this.dp(16));
      background.setStroke(this.dp(1), primary ? -7613782 : -19290);
      button.setBackground(background);
      button.setElevation((float)this.dp(2));
      button.setFocusable(true);
      button.setOnClickListener(new ClickHandler2(this, primary, 4));
      return button;
   }

   public final void addSpacedView(LinearLayout parent, View view, int topMarginDp) {
      this.addMarginedView(parent, view, topMarginDp, -2);
   }

   /**
    * Width always matches the parent; a negative heightDp is passed through as a layout constant
    * (-2 wraps content), a nonnegative one is converted to pixels.
    */
   public final void addMarginedView(LinearLayout parent, View view, int topMarginDp, int heightDp) {
      LayoutParams params = new LayoutParams(-1, heightDp >= 0 ? this.dp(heightDp) : heightDp);
      params.topMargin = this.dp(topMarginDp);
      parent.addView(view, params);
   }

   /**
    * A header of a 21dp icon and 16sp bold title, then the body text in a tinted rounded box 5dp
    * below it.
    */
   public final void addSection(LinearLayout parent, String iconName, String title, String body) {
      LinearLayout header = this.createRow();
      header.addView(new IconView2(this.activity, iconName, -16558283), new LayoutParams(this.dp(21), this.dp(21)));
      TextView titleView = this.createText(title, 16, -15977689, true);
      this.setPaddingDp(titleView, 8, 0, 0, 0);
      header.addView(titleView);
      this.addSpacedView(parent, header, 0);
      TextView bodyView = this.createText(body, 13, -15525352, false);
      bodyView.setLineSpacing((float)this.dp(2), 1.0F);
      this.setPaddingDp(bodyView, 12, 7, 12, 7);
      bodyView.setBackground(this.roundedBackground(-1380123, 10, -1380123));
      this.addSpacedView(parent, bodyView, 5);
   }

   /**
    * cents are shown as yuan with a sign, e.g. 12345 becomes +¥123.45; the 27dp row is followed by
    * a 1dp rule line.
    */
   public final void addAmountRow(LinearLayout parent, String labelText, long cents, int amountColor) {
      LinearLayout row = this.createRow();
      this.setPaddingDp(row, 6, 0, 6, 0);
      ChatUtils.addWeighted(1.0F, 0, -2, row, this.createText(labelText, 13, -15525352, false));
      row.addView(this.createText(formatSigned(BigDecimal.valueOf(cents, 2)), 15, amountColor, true));
      this.addMarginedView(parent, row, 0, 27);
      View line = new View(this.activity);
      line.setBackgroundColor(-1316383);
      this.addMarginedView(parent, line, 0, 1);
   }

   public final LinearLayout createColumn() {
      LinearLayout column = new LinearLayout(this.activity);
      column.setOrientation(1);
      return column;
   }

   public final int dp(int value) {
      return ChatUtils.dpToPx(this.activity, value);
   }

   // The minimum total stake depends on the fund source and on whether a chip-based minimum applies
   public final long getMinTotal() {
      // && binds tighter than ||, so this is true for source 2, or for source 3 only once
      // startTimeMs is positive.
      boolean debugEnabled = this.fundSource == 2 || this.fundSource == 3 && this.startTimeMs > 0L;
      if (!this.hasMinTotal) {
         // Without a chip minimum, sources 2 and 3 use minTotal (default 1000 cents) and all other
         // sources use maxTotal (default 10000 cents).
         return debugEnabled ? this.minTotal : this.maxTotal;
      } else {
         // The smallest chip converted to cents: a ¥10 chip gives 1000, and sources 2 and 3 raise
         // that to minTotal if it is larger.
         long minimum = (long)this.chipValues[0] * 100L;
         return debugEnabled ? Math.max(minimum, this.minTotal) : minimum;
      }
   }

   public final void refreshSourceLabel() {
      // The label may not exist yet, so refreshView can run before the fund-source row is built.
      if (this.fundSourceLabel != null) {
         this.fundSourceLabel.setText("资金来源　" + ChatUtils.fundingLabel(this.fundSource) + "  ▾");
      }
   }

   /**
    * Selection changes fill, border, icon color, the trailing check mark and the spoken
    * description, which gains "，已选中".
    */
   public final LinearLayout createOptionItem(String title, String subtitle, String iconName, boolean selected, Runnable action) {
      LinearLayout item = this.createRow();
      this.setPaddingDp(item, 12, 4, 10, 4);
      item.setBackground(this.roundedBackground(selected ? -1641239 : -592398, 13, selected ? -15363252 : -1118743));
      item.setSelected(selected);
      item.setFocusable(true);
      item.setOnClickListener(new ActionClickListener7(22, action));
      item.setContentDescription(title + "，" + subtitle + (selected ? "，已选中" : ""));
      item.addView(new IconView2(this.activity, iconName, selected ? -16742077 : -15525352), new LayoutParams(this.dp(29), this.dp(29)));
      LinearLayout body = this.createColumn();
      this.setPaddingDp(body, 9, 0, 4, 0);
      body.addView(this.createText(title, 16, -15525352, true));
      this.addSpacedView(body, this.createText(subtitle, 11, -11116454, false), 3);
      item.addView(body, new LayoutParams(0, -2, 1.0F));
      FrameLayout mark = new FrameLayout(this.activity);
      mark.setBackground(this.roundedBackground(selected ? -16740538 : 0, 14, selected ? -16740538 : -4209217));
      if (selected) {
         mark.addView(new IconView2(this.activity, "requestCheck", -1), new FrameLayout.LayoutParams(this.dp(14), this.dp(14), 17));
      }

      item.addView(mark, new LayoutParams(this.dp(23), this.dp(23)));
      return item;
   }

   /**
    * The optional tag is a small pill filled with valueColor above the value; a null tag adds
    * nothing to the label row.
    */
   public final void addInfoRow(int valueColor, LinearLayout parent, String labelText, String valueText, String tag) {
      LinearLayout row = this.createColumn();
      this.setPaddingDp(row, 4, 0, 4, 0);
      LinearLayout labelRow = this.createRow();
      TextView label = createAutoSizeText(labelText, 10, -15525352, false);
      label.setGravity(16);
      labelRow.addView(label, new LayoutParams(0, this.dp(17), 1.0F));
      if (tag != null) {
         TextView tagView = this.createText(tag, 9, -1, true);
         this.setPaddingDp(tagView, 3, 1, 3, 1);
         tagView.setBackground(this.roundedBackground(valueColor, 6, valueColor));
         labelRow.addView(tagView);
      }

      row.addView(labelRow);
      TextView value = createAutoSizeText(valueText, 14, valueColor, true);
      this.addMarginedView(row, value, 3, 23);
      ChatUtils.addSized(0, -2, 1.0F, parent, row);
   }

   /**
    * The tag lets the card be found later; clipping keeps children inside its 21dp corners.
    */
   public final LinearLayout createCard(String tag) {
      LinearLayout card = this.createColumn();
      card.setTag(tag);
      card.setBackground(this.roundedBackground(-263950, 21, -263950));
      card.setClipToOutline(true);
      return card;
   }

   /**
    * Wraps the content in a ScrollView so content taller than the screen can scroll inside the
    * dialog.
    */
   public final AlertDialog createDialog(LinearLayout content) {
      ScrollView scrollView = new ScrollView(this.activity);
      scrollView.setVerticalScrollBarEnabled(false);
      scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
      return new AlertDialog.Builder(this.activity).setView(scrollView).create();
   }

   public final TextView createText(String value, int textSizeSp, int color, boolean bold) {
      TextView textView = new TextView(this.activity);
      textView.setText(value);
      textView.setTextSize((float)textSizeSp);
      textView.setTextColor(color);
      if (bold) {
         // Style 1 is bold; non-bold text keeps the TextView default typeface.
         textView.setTypeface(Typeface.DEFAULT, 1);
      }

      return textView;
   }

   public final LinearLayout createRow() {
      LinearLayout row = new LinearLayout(this.activity);
      // Gravity 16 centers children vertically in the default horizontal row.
      row.setGravity(16);
      return row;
   }

   /**
    * Every background gets a 1dp stroke; pass a fill or stroke of 0 for transparent.
    */
   public final GradientDrawable roundedBackground(int fillColor, int radiusDp, int strokeColor) {
      GradientDrawable background = ChatUtils.solidDrawable(fillColor);
      background.setCornerRadius((float)this.dp(radiusDp));
      background.setStroke(this.dp(1), strokeColor);
      return background;
   }

   /**
    * AlertDialog sets its window layout while showing, so the width and dimming are applied after
    * show(). Width is min(430dp, 86% of screen): on a 1080px, 3x-density screen that is min(1290,
    * 929) = 929px.
    */
   public final void showDialogSized(AlertDialog dialog) {
      dialog.show();
      android.view.Window window = dialog.getWindow();
      if (window != null) {
         int width = Math.min(this.dp(430), Math.round((float)this.getResources().getDisplayMetrics().widthPixels * 0.86F));
         window.setBackgroundDrawable(new ColorDrawable(0));
         // Flag 2 dims what is behind the dialog, by the 0.53 amount set next; the transparent
         // window background lets the card's rounded corners show.
         window.addFlags(2);
         window.setDimAmount(0.53F);
         window.setLayout(width, -2);
      }
   }

   public final void showResultDialog(String title, String message, boolean success) {
      LinearLayout card = this.createCard(success ? "game-success-dialog" : "game-insufficient-dialog");
      card.setBackground(this.roundedBackground(-1, 21, -1));
      // The dialog wraps the card before the card is filled, so the acknowledge button can be
      // given the dialog; views added to the card afterwards still appear in it.
      AlertDialog dialog = this.createDialog(card);
      NativeChatActivity host = this.activity;
      FrameLayout stage = new FrameLayout(host);
      // An 87dp stage stacks a full-size overlay, a 68dp ring and a 51dp gradient circle holding a
      // check icon on success or a centered "!" on failure.
      stage.addView(new ScanOverlayView(host, success), new FrameLayout.LayoutParams(-1, -1));
      FrameLayout ring = new FrameLayout(host);
      ring.setBackground(this.roundedBackground(success ? -1640212 : -6425, 34, success ? -1640212 : -6425));
      FrameLayout innerCircle = new FrameLayout(host);
      GradientDrawable innerBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
              success ? new int[]{-11154807, -16736943} : new int[]{-31351, -1169363});
      innerBg.setCornerRadius((float)this.dp(28));
      innerCircle.setBackground(innerBg);
      View icon = success ? new IconView2(host, "requestCheck", -1) : this.createText("!", 30, -1, true);
      if (!success) {
         ((TextView) icon).setGravity(17);
      }

      innerCircle.addView(icon, new FrameLayout.LayoutParams(this.dp(26), this.dp(39), 17));
      ring.addView(innerCircle, new FrameLayout.LayoutParams(this.dp(51), this.dp(51), 17));
      stage.addView(ring, new FrameLayout.LayoutParams(this.dp(68), this.dp(68), 17));
      this.addMarginedView(card, stage, 0, 87);
      LinearLayout content = this.createColumn();
      this.setPaddingDp(content, 21, 0, 21, 14);
      TextView titleView = createAutoSizeText(title, 22, -15525352, true);
      titleView.setGravity(17);
      this.addMarginedView(content, titleView, 0, 32);
      TextView messageView = this.createText(message, 14, -11116454, false);
      messageView.setGravity(17);
      this.addSpacedView(content, messageView, 5);
      View ack = this.createGradientButton("知道了", new TaskDispatcher(16, dialog), true);
      // Replaces the gradient from createGradientButton with a flat rounded fill.
      ack.setBackground(this.roundedBackground(-16743611, 24, -16743611));
      this.addMarginedView(content, ack, 15, 46);
      this.addSpacedView(card, content, 0);
      this.showDialogSized(dialog);
   }

   /**
    * A gradient header with an IconView filling it behind a row of a 31dp icon, the auto-sized
    * title taking the remaining width and a 44dp close button.
    */
   public final FrameLayout createDialogHeader(AlertDialog dialog, String title, String iconName) {
      NativeChatActivity host = this.activity;
      FrameLayout header = new FrameLayout(host);
      header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-593690, -395795}));
      header.addView(new IconView(host), new FrameLayout.LayoutParams(-1, -1));
      LinearLayout row = this.createRow();
      this.setPaddingDp(row, 17, 0, 12, 0);
      row.addView(new IconView2(host, iconName, -16558283), new LayoutParams(this.dp(31), this.dp(31)));
      TextView titleText = createAutoSizeText(title, 23, -16241630, true);
      this.setPaddingDp(titleText, 8, 0, 0, 0);
      ChatUtils.addWeighted(1.0F, 0, -2, row, titleText);
      TextView closeButton = this.createText("×", 28, -11116454, false);
      closeButton.setGravity(17);
      // The close button's spoken description is "关闭" followed by the dialog title.
      closeButton.setContentDescription("关闭" + title);
      closeButton.setOnClickListener(new DismissClickListener(dialog, 4));
      row.addView(closeButton, new LayoutParams(this.dp(44), this.dp(44)));
      header.addView(row, new FrameLayout.LayoutParams(-1, -1));
      return header;
   }
}
