package app.chat;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

// Panel for the user's funds, market quotes and open positions.
public final class TradePanel extends LinearLayout {

    /**
     * Order must match labels, modes and the icons cache in buildActions.
     */
    public static final int[] actionIcons = {cn.cyvenor.qingchat.R.drawable.fund_action_recharge,
            cn.cyvenor.qingchat.R.drawable.fund_action_withdraw, cn.cyvenor.qingchat.R.drawable.fund_action_records};
    public static final List defaultItems;
    public JSONObject accountJson2;
    public final HashMap actionMap;
    public LayoutSpec dataSource;
    public final NativeChatActivity activity;
    public final AssetBonusBanner bonusRequester;
    public long defaultLimit = 10000L;
    public boolean active2;
    public ChatActionRunnable account;
    public TextView balanceView;
    public final Bitmap[] icons = new Bitmap[3];
    public int focusMode;
    public List items;
    public final ArrayList cachedViews;
    public TextView titleView;
    public ProgressBar loadingBar;
    public FloatPair buttonStyler;
    public int maxOrderCount;
    public int retryCount;
    public int refreshCount;
    public boolean expanded;
    public boolean active;
    public JSONObject accountJson;
    public CandleChartView candleChart;
    public int defaultLeverage;
    public final TradeGameView gameHost;
    public final GameSettingsView footerPanel;
    public int activeTab;
    public boolean amountsHidden;
    public boolean autoRefresh = true;
    public TradeSection gameState;
    public boolean dirty;
    public int selectedIndex2;
    public int selectedIndex = -1;
    public JSONArray positions;
    public String lastError;
    public String tabFilter;

    /**
     * Keeps the old account only to compare "lots" and "requests". Focus is restored on tabs 2 and
     * 4 only when one of them changed or there was no earlier account, so unrelated balance
     * updates leave focus alone.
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
            // A missing "minimumStake" falls back to 1000; a missing "available" gives 0.
            gameView.startTimeMs = data.optLong("available");
            gameView.minTotal = data.optLong("minimumStake", 1000L);
            gameView.refreshSourceLabel();
            // refreshView runs only once countLabel exists.
            if (gameView.countLabel != null) {
                gameView.refreshView();
            }
        }
        if (focusMode == 1) {
            int tab = activeTab;
            if ((tab == 4 || tab == 2) && (previous == null || !Objects.equals(previous.optString("lots"), data.optString("lots"))
                    || !Objects.equals(previous.optString("requests"), data.optString("requests")))) {
                restoreFocus();
            }
        }
    }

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
     * Non-primary buttons get an inset of 2dp horizontally and 5dp vertically. Primary ones keep
     * the tab button's 1dp/5dp inset and gain another 1dp per side, so both kinds end at 2dp by
     * 5dp.
     */
    public final TextView createButton(String text, boolean isPrimary, boolean active, Runnable action) {
        TextView button = createTabButton(text, action, isPrimary);
        button.setTextSize(11.0f);
        if (!isPrimary) {
            int trackColor = active ? -459527 : -986382;
            int textColor = active ? -16749245 : -11640728;
            // When inactive, the border matches the track colour, so no outline shows.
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
        // setHeight fixes both the minimum and maximum height, so it replaces the 44dp minimum set
        // by createTabButton.
        button.setHeight(ChatUtils.dpToPx(activity, 40.0f));
        setPaddingDp(button, 3, 3, 3, 3);
        return button;
    }

    public final void buildActions(boolean isHeader) {
        LinearLayout row = ChatUtils.createCenteredRow(activity);
        row.setTag("asset-actions");
        
        String[] labels = {"充值", "提现", "资金明细"};
        // Index i links a label, its mode, an icon in actionIcons and a slot in icons; all four
        // must stay the same length.
        int[] modes = {1, 2, 4};
        
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            int mode = modes[i];
            
            LinearLayout actionCard = card2();
            actionCard.setOrientation(LinearLayout.HORIZONTAL);
            actionCard.setGravity(Gravity.CENTER);
            actionCard.setMinimumHeight(ChatUtils.dpToPx(activity, 50.0f));
            setPaddingDp(actionCard, 5, 5, 5, 5);
            
            ImageView imageView = new ImageView(activity);
            imageView.setTag("fund-action-" + i);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The decode happens once per panel; later rebuilds reuse the cached bitmap.
            if (icons[i] == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of the width and height, which is one sixteenth of the
                // pixels, for a 31dp slot.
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
            
            // Zero width with weight 1 splits the row into equal thirds. Only cards after the
            // first get a left gap.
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
     * Amount is in hundredths: 123456 shows as "¥1,234.56". Hidden amounts are masked before the
     * sign check, so negatives are masked too.
     */
    public final String formatAmount(long amount) {
        if (amountsHidden) {
            return "••••••";
        }
        if (amount < 0) {
            return "—";
        }
        // Locale.US keeps comma grouping and a dot decimal on every device.
        return String.format(Locale.US, "¥%,.2f", BigDecimal.valueOf(amount, 2));
    }

    public final int countOpenOrders() {
        JSONArray positions = this.positions;
        if (positions == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject order = positions.optJSONObject(i);
            // isNull is true for a missing key as well as an explicit null. Entries that are not
            // objects are skipped.
            if (order != null && order.isNull("closedAt")) {
                count++;
            }
        }
        return count;
    }

    public final GradientDrawable createBorderedBackground(int color, int width, int borderColor) {
        GradientDrawable drawable = ChatUtils.createRoundedBackground(activity, color, width);
        drawable.setStroke(ChatUtils.dpToPx(activity, 1.0f), borderColor);
        return drawable;
    }

    /**
     * Back first leaves the game, then returns to the previous tab, then drops focus mode. It
     * returns false only when none of these apply.
     */
    public final boolean handleBack() {
        if (gameState != null) {
            account.run();
            return true;
        }
        if (activeTab != 0) {
            // maxOrderCount holds the tab to go back to and is cleared once used.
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
        rebuild();
        return true;
    }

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
     * With no valid quote, the order's own currentPrice is used only if actionMap lacks the
     * symbol, and it is NaN if that is also absent. A quote that is not realtime gives NaN.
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
            // Long orders are valued at bid, others at ask.
            String key = "long".equals(order.optString("direction")) ? "bid" : "ask";
            return quote.optDouble(key);
        }
        return Double.NaN;
    }

    public final void applyRipple(View view) {
        // Selected views keep their current background.
        if (view.isSelected()) {
            return;
        }
        ColorStateList color = ColorStateList.valueOf(574335360);
        GradientDrawable bg = ChatUtils.createRoundedBackground(activity, 0, 14);
        RippleDrawable ripple = new RippleDrawable(color, bg, null);
        view.setBackground(ripple);
    }

    public final LinearLayout card2() {
        LinearLayout card = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(card, 12, 12, 12, 12);
        card.setBackground(ChatUtils.createRoundedBackground(activity, -1, 18));
        card.setElevation(ChatUtils.dpToPx(activity, 1.5f));
        return card;
    }

    public final LinearLayout createInfoRow(int valueColor, String label, String value) {
        LinearLayout row = ChatUtils.createVerticalLayout(activity);
        setPaddingDp(row, 0, 5, 3, 5);
        row.addView(createStyledText(label, 10, -10325138, false));
        TextView valueText = createStyledText(value, 12, valueColor, true);
        setPaddingDp(valueText, 0, 3, 0, 0);
        valueText.setSingleLine(true);
        // Shrinks from 12sp down to 9sp in 1sp steps so a long value stays on one line.
        valueText.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        row.addView(valueText);
        return row;
    }

    public final void refreshPrice() {
        SymbolInfo info = getCurrentSymbol();
        JSONObject quote = getValidQuote(info.name);
        
        double rate = Double.NaN;
        long updateMs = 0;
        
        if (quote != null) {
            rate = quote.optDouble("price");
        }
        // Price is taken from any valid quote, but validUntil only from a realtime one; otherwise
        // updateMs stays 0.
        if (quote != null && "realtime".equals(quote.optString("status"))) {
            updateMs = quote.optLong("validUntil");
        }
        
        gameHost.lastRate = rate;
        gameHost.lastUpdateMs = updateMs;
        TextView hintLabel = gameHost.hintLabel;
        if (hintLabel != null) {
            String text = "—";
            if (Double.isFinite(rate)) {
                // "hsi" shows one decimal: 18234.56 becomes "18,234.6".
                String format = gameHost.gameType.equals("hsi") ? "%,.1f" : "%,.2f";
                text = String.format(Locale.US, format, rate);
            }
            hintLabel.setText(text);
        }
    }

    public final void setMode(int tabIndex, int type) {
        int currentTab = selectedIndex2;
        // Nothing happens when both the tab and the type are unchanged.
        if (tabIndex == currentTab && type == defaultLeverage) {
            return;
        }
        if (tabIndex != currentTab) {
            // The filter is cleared only on a tab change, not on a type change alone.
            tabFilter = "";
        }
        reset();
        selectedIndex2 = tabIndex;
        // The tab is recorded in refreshCount or retryCount depending on active2.
        if (active2) {
            refreshCount = tabIndex;
        } else {
            retryCount = tabIndex;
        }
        defaultLeverage = type;
        // Cached list, error, chart and data source are dropped before rebuild so the new mode
        // does not show the old mode's data.
        items = Collections.EMPTY_LIST;
        lastError = "";
        candleChart = null;
        buttonStyler = null;
        dataSource = null;
        rebuild();
    }
}
