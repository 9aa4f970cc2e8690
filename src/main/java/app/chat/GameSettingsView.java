/*
 * Builds a vertical settings form from three cards: trade preferences (coin tabs, amount chips,
 * time-range chips and a save button), risk control (two decimal amount inputs, a loss-count
 * stepper and an auto-pause switch) and notifications (three switches). Clicks are handed to
 * SettingsAction, IndexedClickListener and TimeRangeConsumer objects built with this view and an
 * integer code. Selection lives in selectedCoin, selectedAmount, startMinutes, endMinutes and
 * pauseLossCount, and refreshState repaints the tabs and chips from those fields, so code that
 * changes them must call it afterwards. Card rows are created by the helper methods in a fixed
 * order, each one preceded by a one-dp divider.
 */
package app.chat;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.IntConsumer;

public final class GameSettingsView extends LinearLayout {
  /**
   * Index order is shared with coinTabs, coinMarkers, the coinNames labels and coinLimits;
   * selectedCoin indexes all of them.
   */
  public static final String[] coinCodes = new String[] {"btc", "gold", "nq"};
  /**
   * Parallel to coinCodes by index.
   */
  public static final long[] coinLimits = new long[] {10_000L, 20_000L, 50_000L};
  public final NativeChatActivity activity;
  public final ActionConsumer2 host;
  public final FrameLayout[] coinTabs = new FrameLayout[coinCodes.length];
  public final View[] coinMarkers = new View[coinCodes.length];
  /**
   * One chip per amount option in display order; the chip at index selectedAmount is drawn as
   * active.
   */
  public final TextView[] amountButtons;
  public final TextView[] timeButtons;
  public final EditText dailyLimitInput;
  public final EditText dailyLossInput;
  public final TextView saveButton;
  public final TextView lossCountView;
  public final Switch autoPauseSwitch;
  public final Switch orderAlertSwitch;
  public final Switch voiceSwitch;
  public final Switch dailySettleSwitch;
  /**
   * Defaults to 0, so the first coin tab and the first amount chip start selected.
   */
  public int selectedCoin;
  public int selectedAmount;
  /**
   * A negative start means the full day and selects the first time chip. Otherwise both fields are
   * minutes since midnight: 570 is shown as 09:30.
   */
  public int startMinutes = -1;
  public int endMinutes = -1;
  /**
   * Starts at 3 to match the initial "3" text of lossCountView.
   */
  public int pauseLossCount = 3;

  public GameSettingsView(
      NativeChatActivity context,
      ActionConsumer2 callback,
      PriceMapper iconForCode) {
    super(context);
    activity = context;
    host = callback;
    setOrientation(VERTICAL);
    setTag("game-settings");

    LinearLayout tradeSection = createCard("交易偏好", "gameTarget");
    // Relies on createCard adding the header row as child 0, so the save button is placed in the
    // header.
    LinearLayout tradeHeader = (LinearLayout) tradeSection.getChildAt(0);
    // Passing primary true styles the save button as an active chip.
    saveButton = createButton("保存", new SettingsAction(this, 0), true);
    tradeHeader.addView(saveButton, new LayoutParams(dp(58), dp(36)));
    LinearLayout coinRow = newRow();
    String[] coinNames = new String[] {"BTC", "黄金", "纳指"};
    for (int i = 0; i < coinCodes.length; i++) {
      FrameLayout tab = new FrameLayout(context);
      coinTabs[i] = tab;
      tab.setOnClickListener(new IndexedClickListener(this, i, 4));
      tab.setFocusable(true);
      tab.setContentDescription(coinNames[i]);
      LinearLayout tabContent = newRow();
      tabContent.setGravity(Gravity.CENTER);
      // The mapper's result is cast to View, so it must return a View for each code or a
      // ClassCastException ends construction.
      tabContent.addView(
          (View) iconForCode.apply(coinCodes[i]),
          new LayoutParams(dp(15), dp(15)));
      TextView tabLabel = createLabel(coinNames[i], 11, 0xff182722, true);
      tabLabel.setPadding(dp(4), 0, 0, 0);
      tabContent.addView(tabLabel);
      tab.addView(tabContent, new FrameLayout.LayoutParams(-1, -1));
      FrameLayout tabCheck = new FrameLayout(context);
      // Markers stay invisible except on the selected tab; refreshState toggles them.
      coinMarkers[i] = tabCheck;
      tabCheck.setBackground(roundedBox(0xff087849, 8, 0xff087849));
      tabCheck.addView(
          new IconView2(context, "requestCheck", 0xffffffff),
          new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.CENTER));
      tab.addView(
          tabCheck,
          new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.TOP | Gravity.END));
      // Zero width with weight 1 gives the tabs equal widths; the 4 dp left margin puts gaps
      // between tabs but not before the first.
      LayoutParams tabParams = new LayoutParams(0, dp(36), 1);
      if (i > 0) {
        tabParams.leftMargin = dp(4);
      }
      coinRow.addView(tab, tabParams);
    }
    addRow(tradeSection, "交易品种", coinRow);
    // Code 0 marks the amount chips and code 1 the time chips; each chip also passes its own
    // index.
    amountButtons =
        addOptionRow(
            tradeSection,
            "投入金额",
            new String[] {"¥100", "¥200", "¥500"},
            new TimeRangeConsumer(this, 0));
    timeButtons =
        addOptionRow(
            tradeSection,
            "交易时段",
            new String[] {"全天交易", "自定义时段 ›"},
            new TimeRangeConsumer(this, 1));
    // Only the first card gets no top margin; the later cards are spaced 9 dp apart.
    addSection(tradeSection, 0);

    LinearLayout riskSection = createCard("风险控制", "shield");
    dailyLimitInput = addAmountInput(riskSection, "单日投入上限", "10000");
    dailyLossInput = addAmountInput(riskSection, "单日亏损上限", "3000");
    LinearLayout lossRow = newRow();
    TextView decreaseButton = createButton("−", new SettingsAction(this, 1), false);
    lossRow.addView(decreaseButton, new LayoutParams(dp(36), dp(36)));
    // Set again only through setPauseLossCount, which keeps the label and pauseLossCount in step.
    lossCountView = createLabel("3", 14, 0xff182722, true);
    lossCountView.setGravity(Gravity.CENTER);
    lossRow.addView(lossCountView, new LayoutParams(dp(40), dp(36)));
    TextView increaseButton = createButton("+", new SettingsAction(this, 2), false);
    lossRow.addView(increaseButton, new LayoutParams(dp(36), dp(36)));
    TextView holdLabel = createLabel("次后暂停", 11, 0xff56615b, false);
    holdLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    lossRow.addView(holdLabel, new LayoutParams(0, dp(36), 1));
    addRow(riskSection, "连续亏损次数", lossRow);
    autoPauseSwitch =
        addSwitch(riskSection, "触发后自动暂停", "达到上限后暂停当日新开单", true);
    addSection(riskSection, 9);

    LinearLayout alertSection = createCard("通知提醒", "bell");
    orderAlertSwitch =
        addSwitch(alertSection, "订单提醒", "应用内开单、结算和盈亏提醒", true);
    voiceSwitch =
        addSwitch(alertSection, "语音播报", "应用内播报订单结算结果", false);
    dailySettleSwitch =
        addSwitch(alertSection, "每日结算提醒", "进入交易页时显示上一日汇总", true);
    addSection(alertSection, 9);
    // Must come last: refreshState reads coinTabs, amountButtons and timeButtons, which are only
    // filled by the steps above.
    refreshState();
  }

  /**
   * The header row is always child 0 with a fixed 43 dp height; the constructor depends on that
   * index to add the save button.
   */
  public LinearLayout createCard(String title, String iconName) {
    NativeChatActivity context = activity;
    LinearLayout card = new LinearLayout(context);
    card.setOrientation(VERTICAL);
    card.setElevation(dp(1));
    card.setBackground(roundedBox(0xfffdfbf7, 15, 0xffeeeee8));
    card.setPadding(dp(11), dp(6), dp(11), dp(6));
    LinearLayout header = newRow();
    header.addView(
        new IconView2(context, iconName, 0xff087849),
        new LayoutParams(dp(19), dp(19)));
    TextView titleView = createLabel(title, 16, 0xff182722, true);
    titleView.setPadding(dp(7), 0, 0, 0);
    header.addView(titleView, new LayoutParams(0, -2, 1));
    card.addView(header, new LayoutParams(-1, dp(43)));
    return card;
  }

  /**
   * Each chip gets an IntConsumerTask with its index and 1. The chips share the row width equally,
   * and the array is returned in the order of options.
   */
  public TextView[] addOptionRow(
      LinearLayout section,
      String label,
      String[] options,
      IntConsumer onSelected) {
    LinearLayout row = newRow();
    TextView[] buttons = new TextView[options.length];
    for (int i = 0; i < options.length; i++) {
      buttons[i] =
          createButton(options[i], new IntConsumerTask(onSelected, i, 1), false);
      LayoutParams buttonParams = new LayoutParams(0, dp(36), 1);
      if (i > 0) {
        buttonParams.leftMargin = dp(4);
      }
      row.addView(buttons[i], buttonParams);
    }
    addRow(section, label, row);
    return buttons;
  }

  /**
   * The input type allows digits and a decimal point; parseAmount validates the text. value is
   * only the initial text, and the "元" label follows the field as a suffix.
   */
  public EditText addAmountInput(
      LinearLayout section,
      String label,
      String value) {
    LinearLayout field = newRow();
    field.setBackground(roundedBox(0xfff9faf8, 9, 0xffe6e8e2));
    field.setPadding(dp(7), 0, dp(7), 0);
    EditText input = new EditText(activity);
    input.setTextSize(13);
    input.setTextColor(0xff182722);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    input.setBackground(null);
    input.setPadding(0, 0, 0, 0);
    input.setText(value);
    input.setContentDescription(label);
    field.addView(input, new LayoutParams(0, dp(36), 1));
    field.addView(createLabel("元", 11, 0xff56615b, false));
    addRow(section, label, field);
    return input;
  }

  /**
   * Returns the switch so the caller can read its checked state later. The title and hint labels
   * share the weighted width to the left of the switch.
   */
  public Switch addSwitch(
      LinearLayout section,
      String title,
      String hint,
      boolean checked) {
    NativeChatActivity context = activity;
    View divider = new View(context);
    divider.setBackgroundColor(0xffeeeee8);
    section.addView(divider, new LayoutParams(-1, dp(1)));
    LinearLayout row = newRow();
    LinearLayout labels = new LinearLayout(context);
    labels.setOrientation(VERTICAL);
    labels.addView(createLabel(title, 12, 0xff182722, true));
    row.addView(
        labels,
        ChatUtils.addWithParams(1.0F, 0, -2, labels, createLabel(hint, 10, 0xff56615b, false)));
    Switch switchView = new Switch(context);
    switchView.setContentDescription(title);
    switchView.setChecked(checked);
    switchView.setSwitchMinWidth(dp(40));
    // ColorStateList uses the first state set that matches, so the empty set, which matches
    // everything, must stay last as the unchecked fallback.
    switchView.setTrackTintList(
        new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
            new int[] {0xff087849, 0xffaab4ad}));
    row.addView(switchView, new LayoutParams(-2, dp(44)));
    section.addView(row, new LayoutParams(-1, -2));
    return switchView;
  }

  public void addSection(LinearLayout section, int topMargin) {
    LayoutParams sectionParams = new LayoutParams(-1, -2);
    sectionParams.topMargin = dp(topMargin);
    addView(section, sectionParams);
  }

  /**
   * Rebuilds the background drawables of every tab and chip on each call instead of mutating them.
   */
  public void refreshState() {
    for (int i = 0; i < coinTabs.length; i++) {
      boolean selected = i == selectedCoin;
      coinTabs[i].setSelected(selected);
      coinTabs[i].setBackground(
          roundedBox(selected ? 0xffe7f3e9 : 0xfff9faf8, 18, selected ? 0xff087849 : 0xffe6e8e2));
      coinMarkers[i].setVisibility(selected ? VISIBLE : INVISIBLE);
    }
    int limitIndex = selectedAmount;
    for (int i = 0; i < amountButtons.length; i++) {
      boolean selected = i == limitIndex;
      amountButtons[i].setSelected(selected);
      styleChip(amountButtons[i], selected);
    }
    // Any negative startMinutes selects "full day" (index 0); any other value selects the custom
    // chip (index 1).
    int selectedTimeIndex = startMinutes < 0 ? 0 : 1;
    for (int i = 0; i < timeButtons.length; i++) {
      boolean selected = i == selectedTimeIndex;
      timeButtons[i].setSelected(selected);
      styleChip(timeButtons[i], selected);
    }
    // Locale.US keeps the digits ASCII on any device locale; start 570 and end 1020 give
    // "09:30–17:00 ›".
    timeButtons[1].setText(
        startMinutes < 0
            ? "自定义时段 ›"
            : String.format(
                Locale.US,
                "%02d:%02d–%02d:%02d ›",
                startMinutes / 60,
                startMinutes % 60,
                endMinutes / 60,
                endMinutes % 60));
  }

  /**
   * Returns the amount in hundredths: "12.5" gives 1250 and "3000" gives 300000. The regex allows
   * 1 to 9 integer digits and at most two decimals, so signs, "1." and three decimals are
   * rejected. The largest value, 99,999,999,999, fits in a long, so longValueExact cannot throw.
   * Zero, such as "0.00", is rejected too. On rejection the error is shown on the field and -1 is
   * returned.
   */
  public static long parseAmount(EditText input) {
    String value = ChatUtils.textOf(input);
    if (value.matches("[0-9]{1,9}(\\.[0-9]{1,2})?")) {
      long result = new BigDecimal(value).movePointRight(2).longValueExact();
      if (result > 0) {
        return result;
      }
    }
    input.setError("请输入大于零的金额，最多两位小数");
    return -1;
  }

  /**
   * Clamps to 1..30: 0 becomes 1 and 31 becomes 30.
   */
  public void setPauseLossCount(int count) {
    pauseLossCount = Math.max(1, Math.min(30, count));
    lossCountView.setText(Integer.toString(pauseLossCount));
  }

  /**
   * Active chips get white text on the accent fill; inactive ones get dark text on a light fill.
   * Both use an 18 dp radius.
   */
  public void styleChip(TextView view, boolean active) {
    view.setTextColor(active ? 0xffffffff : 0xff182722);
    view.setBackground(
        roundedBox(active ? 0xff087849 : 0xfff9faf8, 18, active ? 0xff087849 : 0xffe6e8e2));
  }

  /**
   * The label shrinks from 12 sp down to 8 sp in 1 sp steps so it fits on one line. The primary
   * flag sets only the starting chip style.
   */
  public TextView createButton(String text, Runnable action, boolean primary) {
    TextView view = createLabel(text, 12, 0xff182722, true);
    view.setGravity(Gravity.CENTER);
    view.setMaxLines(1);
    view.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
    view.setOnClickListener(new ActionClickListener7(25, action));
    styleChip(view, primary);
    return view;
  }

  /**
   * setTextSize takes sp. Turning off font padding keeps text vertically centered in the
   * fixed-height rows.
   */
  public TextView createLabel(
      String text,
      int size,
      int color,
      boolean bold) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  public LinearLayout newRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  /**
   * Each row is 44 dp tall, with the title in a fixed 91 dp column of up to two lines and the
   * control filling the rest.
   */
  public void addRow(
      LinearLayout section,
      String title,
      LinearLayout control) {
    View divider = new View(activity);
    divider.setBackgroundColor(0xffeeeee8);
    section.addView(divider, new LayoutParams(-1, dp(1)));
    LinearLayout row = newRow();
    TextView label = createLabel(title, 12, 0xff182722, true);
    label.setMaxLines(2);
    LayoutParams labelParams = new LayoutParams(dp(91), -2);
    row.addView(label, labelParams);
    row.addView(control, new LayoutParams(0, -2, 1));
    section.addView(row, new LayoutParams(-1, dp(44)));
  }

  /**
   * radius is in dp. The 1 dp stroke is also converted, so borders keep their width across screen
   * densities.
   */
  public GradientDrawable roundedBox(
      int color,
      int radius,
      int strokeColor) {
    GradientDrawable box = ChatUtils.solidDrawable(color);
    box.setCornerRadius(dp(radius));
    box.setStroke(dp(1), strokeColor);
    return box;
  }

  public int dp(int value) {
    return ChatUtils.dpToPx(activity, value);
  }
}
