package app.chat;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import chatscreenhost.UrlBuilder;
import cn.cyvenor.qingchat.NativeChatActivity;
import app.chat.EmojiUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TradePanel extends LinearLayout {
  public TradeSession session;
  public LocalDate historyDate;
  public boolean loadingHistory;
  public long lastRefreshAt;
  public int marketType;
  public int activeTab;
  public boolean priceVisible;
  public int historyPage;
  public int historyCount;
  public LinearLayout historyLayout;
  public ChartController chartController;
  public boolean refreshing;
  public TextView balanceView;
  public TextView statusView;
  public LinearLayout positionsLayout;
  public LinearLayout ordersLayout;
  public LinearLayout orderFormLayout;
  public LinearLayout batchOrderLayout;
  public JSONArray orders;
  public TextView marketPriceView;
  public EditText priceInput;
  public JSONObject account;
  public boolean firstLoad = true;
  public final HashMap symbolCache = new HashMap<>();
  public final Bitmap[] iconBitmaps = new Bitmap[3];
  public long availableBalance = -1L;
  public int[] leverageOptions;
  public final Handler handler;
  public List items;
  public String lastError;
  public boolean isLongSelected;
  public int leverage;
  public final NativeChatActivity activity;
  public final TradeApi api;
  public final boolean batchConfirm;
  public final TradeGameView gameHost;
  public final GameRecordsView orderStore;
  public final TradeFooterView footerPanel;
  public boolean gameMode;
  public int selectedIndex2;
  public int orderTypeIndex;

  public final void rebuildContent() {
    if (gameHost != null) buildGamePanel();

    LinearLayout tabs2 = ChatUtils.createCenteredRow(activity);
    // Game mode counts positions from orderStore. Otherwise countOpenOrders supplies the number.
    int positionCount = gameMode ? orderStore.positions.size() : countOpenOrders();
    int pendingCount;
    if (gameMode) {
      pendingCount = (int) orderStore.orders.stream().filter(new OrderStatusFilter(0)).count();
    } else if (orders != null) {
      pendingCount = 0;
      for (int i = 0; i < orders.length(); i++) {
        JSONObject o = orders.optJSONObject(i);
        if (o != null && "pending".equals(o.optString("status"))) pendingCount++;
      }
    } else {
      pendingCount = 0;
    }
    // The order of titles fixes the tab meaning: 0 is order entry or game, 1 positions, 2 pending
    // orders, 3 history. The loop below assumes exactly four entries.
    String[] titles = {gameMode ? "交易游戏" : "交易下单", UrlBuilder.format(positionCount, "持仓(", ")"), UrlBuilder.format(pendingCount, "委托(", ")"), "历史"};
    tabs2.setTag("trade-order-tabs");
    for (int i = 0; i < 4; i++) {
      LinearLayout tabItem = ChatUtils.createVerticalLayout(activity);
      // marketType doubles as the selected tab index. Its values 0 to 3 line up with the four
      // entries of titles.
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
      // The game tab carries an icon plus text, so it gets a little more width. With weights 1.17,
      // 1, 1, 1 it takes about 28% of the row.
      float weight = (i == 0 && gameMode) ? 1.17f : 1.0f;
      tabs2.addView(tabItem, new LayoutParams(0, -2, weight));
    }
    // The tab row is added before any tab content, so content always sits beneath it.
    addWithTopMargin(tabs2, 4);

    if (marketType > 0 && gameMode) {
      View frag = orderStore;
      ViewParent oldP = frag.getParent();
      // A View can have only one parent, so the long-lived orderStore is detached from the
      // previous build before it is added again. Adding it while still attached throws
      // IllegalStateException.
      if (oldP instanceof ViewGroup) ((ViewGroup) oldP).removeView(frag);
      orderStore.setTab(marketType);
      addWithTopMargin(frag, 6);
      // Game mode returns here and on the game page, so neither tab reaches the shared buy/sell
      // row below.
      return;
    }
    if (marketType == 0 && gameMode) {
      TradeGameView gamePage = gameHost;
      ViewParent oldParent = gamePage.getParent();
      // Same rule for the reused gameHost. It survives rebuilds and must be detached first.
      if (oldParent instanceof ViewGroup) ((ViewGroup) oldParent).removeView(gamePage);

      SymbolInfo symbol = getCurrentSymbol();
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
      tradeAssetPill.addView(pn, EmojiUtil.addFlexChild(1f, 0, -2, pn, ns));
      tradeAssetPill.addView(gamePage.createText("⌄", 15, 0xff035735, true));

      tradeAssetPill.setContentDescription("切换交易品种");
      tradeAssetPill.setOnClickListener(new DialogClickListener3(gamePage, 2));

      // Together with the price panel's 1.11, these weights sum to 2.0. The pill takes about 44.5%
      // of the width left after the 7dp spacer.
      priceRow.addView(tradeAssetPill, new LayoutParams(0, gamePage.dp(49), 0.89f));

      gamePage.addSpacer(priceRow, 7);

      FrameLayout pPanel = new FrameLayout(context);
      pPanel.setBackground(gamePage.roundedBackground(0xfff0f5f0, 9, 0xffe4e8e3));
      // Clips the corner chart to the panel's rounded background.
      pPanel.setClipToOutline(true);
      // 右下角迷你走势图
      gamePage.overlayFrame = new FrameLayout(context);
      FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
        gamePage.dp(64), gamePage.dp(36), Gravity.END | Gravity.BOTTOM);
      overlayLp.rightMargin = gamePage.dp(3);
      overlayLp.bottomMargin = gamePage.dp(4);
      pPanel.addView(gamePage.overlayFrame, overlayLp);
      // The frame was created just above, so this always holds here. The trend chart fills the
      // whole 64x36dp box.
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
      // An empty sourceName shows the market-order label. Otherwise the stored limit value follows
      // "限价 ".
      TextView trust = gamePage.createText(gamePage.sourceName.isEmpty() ? "市价开单   ▾" : UrlBuilder.join(new StringBuilder("限价 "), gamePage.sourceName, "   ▾"), 11, 0xff035735, true);
      gamePage.setPaddingDp(trust, 7, 4, 7, 4);
      trust.setBackground(gamePage.roundedBackground(0xfff0f5f0, 8, 0xffe4e8e3));
      limitRow.addView(trust);

      trust.setOnClickListener(new ActionClickListener(gamePage, trust, 5));
      gamePage.addSpacedView(card, limitRow, 6);

      // 3. 目标分区
      ViewGroup targetRow = gamePage.createIconLabel("选择目标点数", "gameTarget");

      TextView del = gamePage.createText("按点数试算", 10, 0xff56605a, false);
      gamePage.setPaddingDp(del, 5, 0, 0, 0);
      targetRow.addView(del);
      gamePage.addSpacedView(card, targetRow, 10);

      // 4. 目标点数选择
      LinearLayout tabsRow = gamePage.createRow();
      // Exactly three target options are built. pointLabels, profitLabels, tabViews and
      // tabCheckIcons must each hold at least three slots.
      for (int i = 0; i < 3; i++) {
        LinearLayout item = gamePage.createColumn();
        item.setGravity(Gravity.CENTER);
        gamePage.setPaddingDp(item, 3, 4, 3, 4);

        LinearLayout point = gamePage.createRow();
        point.setGravity(Gravity.CENTER);
        point.addView(new IconView2(context, "gameTarget", 0xff035735), new LayoutParams(gamePage.dp(16), gamePage.dp(16)));
        TextView p = gamePage.createText("", 13, 0xff131a18, true);
        // The labels start empty and are stored by index so they can be filled in later. Only the
        // views from the latest rebuild are referenced.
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

        // A spacer goes before every item except the first, so there is no leading gap.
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
      // chipButtons must be at least as long as chipValues. The visible text is formatted through
      // BigDecimal, while the accessibility text uses the raw value.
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
      // Weights 1.39, 1 and 1 make the stepper column the widest, about 41% of the row.
      EmojiUtil.addFlexRow(0, -2, 1.39f, totalRow, k);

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
      EmojiUtil.addFlexRow(0, -2, 1f, totalRow, amountPanel);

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
      EmojiUtil.addFlexRow(0, -2, 1f, totalRow, profitPanel);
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
      // Runs only after every label and button field above points at this build's views.
      gamePage.refreshView();
      refreshPrice();
      // The game page is added last, below the tab row added earlier.
      addWithTopMargin(gamePage, 6);
      return;
    }
    if (marketType == 0 && batchConfirm) {
      LinearLayout card = createCard();
      LinearLayout limitPanel = ChatUtils.createCenteredRow(activity);
      LinearLayout paramsPanel = ChatUtils.createVerticalLayout(activity);
      LinearLayout protectCol = ChatUtils.createVerticalLayout(activity);
      limitPanel.setGravity(Gravity.TOP);
      // Kept in a field because the shared action row at the end of this method is appended into
      // this card rather than into the panel.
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
      EmojiUtil.addFlexRow(0, -2, 1f, limitPanel, protectCol);
      card.addView(limitPanel);
      paramsPanel.addView(createIconLabel("交易参数", "layers"), new LayoutParams(-1, ChatUtils.dpToPx(activity, 38)));
      LinearLayout tt = ChatUtils.createCenteredRow(activity);
      // Order matters: orderTypeIndex 0 is market and 1 is limit.
      String[] orderTypes = {"市价", "限价"};
      for (int i = 0; i < orderTypes.length; i++) {
        TextView orderTypeButton = createSmallButton(orderTypes[i], orderTypeIndex == i, false, new TabClickListener2(this, i, 0));
        orderTypeButton.setTextSize(10);
        addWeighted(tt, orderTypeButton);
      }
      addSection(paramsPanel, tt, 36);

      marketPriceView = createStyledText("—", 11, 0xff18221f, true);
      marketPriceView.setGravity(Gravity.CENTER_VERTICAL);
      setPaddingDp(marketPriceView, 5, 0, 5, 0);
      marketPriceView.setMaxLines(1);
      marketPriceView.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1,
        TypedValue.COMPLEX_UNIT_SP);
      // selectedIndex2 of 2 switches the suffix to HKD. Every other value shows USDT.
      String quoteLabel = selectedIndex2 == 2 ? "HKD" : "USDT";
      LinearLayout limit = ChatUtils.createCenteredRow(activity);
      limit.setBackground(createBorderedBackground(0xfff1f3f6, 7, 0xffe0e4e8));
      // Index 1 is "限价" in orderTypes. Only then is an editable price created. The market branch
      // shows marketPriceView instead.
      if (orderTypeIndex == 1) {
        priceInput = new EditText(activity);
        priceInput.setTag("order-limit-price");
        priceInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setSingleLine(true);
        priceInput.setTextSize(11);
        priceInput.setTextColor(0xff18221f);
        priceInput.setBackgroundColor(Color.TRANSPARENT);
        priceInput.setHint("输入价格");
        priceInput.setText(lastError);
        priceInput.setSelectAllOnFocus(true);
        setPaddingDp(priceInput, 5, 0, 2, 0);
        limit.addView(priceInput, new LayoutParams(0, -1, 1f));
        priceInput.addTextChangedListener(new ChangeWatcher(17, this));
      } else {
        EmojiUtil.addFlexView(1f, 0, -1, limit, marketPriceView);
      }
      TextView suffix = createStyledText(quoteLabel, 8, 0xff758078, true);
      setPaddingDp(suffix, 0, 0, 4, 0);
      limit.addView(suffix);
      addLabeledView(paramsPanel, "入场价", limit, 34);

      LinearLayout lev = ChatUtils.createCenteredRow(activity);
      // leverageOptions must be non-null. Each button passes the leverage value itself, not its
      // index, and is highlighted when it equals leverage.
      for (int v : leverageOptions) {
        TextView leverageButton = createSmallButton(v + "x", leverage == v, false, new TabClickListener2(this, v, 1));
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
      EmojiUtil.addFlexView(1f, 0, -2, balanceLine, createStyledText("可用余额", 9, 0xff758078, true));
      long balance = availableBalance;
      // availableBalance starts at -1, which shows a dash until a value arrives. Zero is a real
      // balance and is formatted.
      String balanceText = balance >= 0L ? formatYuan(balance) : "—";
      balanceLine.addView(createStyledText(balanceText, 11, 0xff006d43, true));
      LayoutParams balanceLp = new LayoutParams(-1, -2);
      balanceLp.bottomMargin = ChatUtils.dpToPx(activity, 3);
      balanceCol.addView(balanceLine, balanceLp);
      ProgressBar sl = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      // The bar is always drawn full, matching the highlighted 100% label. It is not tied to any
      // input.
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
      addSection(protectCol, createStopRow(false), 36);
      addSection(protectCol, createStopRow(true), 34);
      LinearLayout est = ChatUtils.createCenteredRow(activity);
      addWeighted(est, createSmallButton("做多预估", isLongSelected, false, new ChatActionRunnable3(this, 0)));
      addWeighted(est, createSmallButton("做空预估", !isLongSelected, false, new ChatActionRunnable3(this, 1)));
      addSection(protectCol, est, 36);
      addSection(protectCol, createForecastRow(false), 36);
      ViewGroup vb = new FrameLayout(activity);
      vb.addView(createForecastRow(true), new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(activity, 36), Gravity.TOP));
      addSection(protectCol, vb, 44);

      addWithTopMargin(card, 6);
      // Runs after the card is attached and marketPriceView, priceInput and the stop rows exist.
      refreshTradeFields();
    } else if (marketType == 0) {
      LinearLayout form = ChatUtils.createCenteredRow(activity);
      form.setGravity(Gravity.TOP);

      orderFormLayout = createCard2();
      orderFormLayout.setTag("trade-order-form");
      setPaddingDp(orderFormLayout, 8, 7, 8, 9);
      // Form weight 1.48 against the book's 1 gives the form about 60% of the row, before the
      // book's 8dp left margin.
      EmojiUtil.addFlexRow(0, -1, 1.48f, form, orderFormLayout);

      LinearLayout book = createCard2();
      setPaddingDp(book, 7, 7, 7, 9);
      LinearLayout bookTabs = ChatUtils.createCenteredRow(activity);
      addWeighted(bookTabs, createTabButton("盘口", new ChatActionRunnable3(this, 2), activeTab == 0));
      addWeighted(bookTabs, createTabButton("成交", new ChatActionRunnable3(this, 4), activeTab == 1));
      book.addView(bookTabs);
      LinearLayout head = ChatUtils.createCenteredRow(activity);
      EmojiUtil.addFlexView(1f, 0, -2, head, createStyledText(activeTab == 0 ? "价格" : "成交价", 10, 0xff18221f, false));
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
      // Shows the price as formatted at build time. Later refreshes change it through this field.
      statusView = createStyledText(formatCurrentPrice(), 18, 0xff006d43, true);
      book.addView(statusView);
      book.setTag("trade-order-book");
      LayoutParams rightLp = new LayoutParams(0, -1, 1f);
      rightLp.leftMargin = ChatUtils.dpToPx(activity, 8);
      form.addView(book, rightLp);
      // Must follow the assignment of orderFormLayout above, which this build fills.
      buildOrderPanel();
      addWithTopMargin(form, 6);
    } else {
      // Without an api, list tabs show a preview card: tab 1 positions, tab 2 pending orders, any
      // other history.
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
    // Batch mode shows the action buttons only on the order tab. batchOrderLayout is assigned only
    // when tab 0 is built, so adding the buttons on other tabs would target a layout from an
    // earlier build, or null.
    if (batchConfirm && marketType != 0) {
      return;
    }
    LinearLayout bottom = ChatUtils.createCenteredRow(activity);
    TextView sellButton = createTabButton("↓  做空", new ChatActionRunnable3(this, 16), true);
    TextView buyButton = createTabButton("↑  做多", new ChatActionRunnable3(this, 17), true);
    sellButton.setTextSize(17);
    buyButton.setTextSize(17);
    // Only the buy button uses the shared choice style. The sell button gets its own red gradient
    // below.
    styleChoiceButton(12, buyButton, true);
    GradientDrawable tonalGrad = new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[]{0xffff3338, 0xffbf101c});
    RippleDrawable r = new RippleDrawable(
      ColorStateList.valueOf(0x44ffffff), tonalGrad, null);
    sellButton.setBackground(r);
    // The cast holds because layer 0 of the ripple just set is tonalGrad. Rounding it here rounds
    // the visible sell background.
    GradientDrawable sellGdRef = (GradientDrawable) ((RippleDrawable) sellButton.getBackground()).getDrawable(0);
    sellGdRef.setCornerRadius(ChatUtils.dpToPx(activity, 12));
    bottom.setTag("trade-order-actions");
    // The batch card is compact, so its buttons are 38dp tall. Standalone buttons are 58dp.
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
      // Goes into the card built on tab 0 of this same rebuild.
      batchOrderLayout.addView(bottom, aLp);
      return;
    }
    addWithTopMargin(bottom, 10);
  }
}
