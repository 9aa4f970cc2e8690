/*
 * Builds a market-quote screen entirely in code: a header with a back button, five category tabs,
 * a list toolbar with update time and a refresh button, a sortable column header, and one row per
 * visible market. The category, sortIndex and descending fields plus the quotes JSON drive
 * everything. rebuildList reads them to restyle tabs and sort markers and to recreate every row,
 * and bindRow fills one row's labels from the matching quote item. requestQuotes starts a load
 * through loader only while resumed and not already refreshing. onResume and onPause toggle the
 * refresher's timeout task, and the saved-instance bundle carries category and sort state across
 * recreation.
 */
package cn.cyvenor.qingchat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.DismissClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.chat.AccountSyncState;
import app.chat.ActionClickListener3;
import app.chat.ActionClickListener5;
import app.chat.ActionClickListener7;
import app.chat.ApiClient;
import app.chat.BrandIconView;
import app.chat.FinanceDataCallback;
import app.chat.FinanceMarketRunnable;
import app.chat.FinanceTabListener;
import app.chat.IconView2;
import app.chat.IconView4;
import app.chat.QuadTextHolder;
import app.chat.QuoteUtils;
import app.chat.RoomInfo;
import app.chat.TickerRefresher;
import app.chat.ChatUtils;

import org.json.JSONObject;

public final class FinanceMarketActivity extends Activity {
    /**
     * Order matches the tab index and the category values tested in buildVisibleList, so
     * reordering names changes which filter a tab applies.
     */
    public static final String[] categoryNames = new String[]{"全部", "黄金", "原油", "股指", "热门"};
    public static final String[] sortLabels = new String[]{"交易品种", "最新价格", "涨跌额", "涨跌幅"};
    /**
     * Indexed by sortIndex and read as JSON field names by getSortValue; slot 0 stays empty
     * because column 0 gets no click listener and sortIndex 0 means unsorted.
     */
    public static final String[] sortKeys = new String[]{"", "price", "change", "changePercent"};
    public final TickerRefresher loader = new TickerRefresher();
    /**
     * Maps a boxed market index to its row's QuadTextHolder; cleared and refilled on every
     * rebuildList, so it only holds rows currently on screen.
     */
    public final LinkedHashMap rowViews = new LinkedHashMap();
    public final ApiClient subscriptions = new ApiClient();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by the tab loop in onCreate; rebuildList dereferences every slot, so it must not run
     * before that loop completes.
     */
    public final TextView[] categoryViews = new TextView[5];
    public final LinearLayout[] categoryTabs = new LinearLayout[5];
    public final TextView[] sortHeaders = new TextView[4];
    /**
     * Created at the start of onCreate; onResume, onPause and onDestroy all dereference it.
     */
    public AccountSyncState refresher;
    public LinearLayout listContainer;
    public TextView updateTimeView;
    /**
     * Tab index 0 to 4; any other value makes buildVisibleList return an empty list.
     */
    public int category;
    /**
     * 0 keeps the markets array order, 1 to 3 pick a value column and its sortKeys entry.
     */
    public int sortIndex;
    /**
     * Defaults to true both here and when a restored bundle lacks the key.
     */
    public boolean descending = true;
    public boolean resumed;
    /**
     * Set by requestQuotes and blocks further requests until it is cleared again.
     */
    public boolean refreshing;
    /**
     * Still unset when onCreate first calls rebuildList, so the first draw shows every market
     * without a quote.
     */
    public JSONObject quotes;
    /**
     * Same runnable mode as the refresh button; requestQuotes and onPause remove its pending posts
     * from handler, so a scheduled run cannot overlap a request that is already starting or fire
     * after pausing.
     */
    public final FinanceMarketRunnable refreshTask = new FinanceMarketRunnable(this, 1);

    /**
     * Shrinks text uniformly in 1sp steps from maxSize down to minSize to fit one line, then ends
     * it with an ellipsis; the header title, for example, can go from 23sp to 15sp before it is
     * cut.
     */
    public static void setupAutoSize(final TextView view, final int minSize, final int maxSize) {
        view.setMaxLines(1);
        view.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Width 0 lets weight alone split the row: 1.46 + 1.03 + 0.84 + 0.84 = 4.17, so the name
     * column gets about 35%. Header and rows both use this, which keeps their columns aligned.
     */
    public static LinearLayout.LayoutParams createColumnParams(final int column) {
        float weight = 0.84f;
        if (column == 0) {
            weight = 1.46f;
        } else if (column == 1) {
            weight = 1.03f;
        }
        return new LinearLayout.LayoutParams(0, -1, weight);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the layout so the lifecycle callbacks always find it; it receives a mode-0
        // runnable.
        this.refresher = new AccountSyncState(this, new FinanceMarketRunnable(this, 0));
        // Restores the last tab and sort choice; getInt falls back to 0, meaning the first tab and
        // no sorting.
        if (savedInstanceState != null) {
            this.category = savedInstanceState.getInt("category");
            this.sortIndex = savedInstanceState.getInt("sort");
            this.descending = savedInstanceState.getBoolean("descending", true);
        }
        final ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(-461329);
        // Fill-viewport lets a short list still stretch the content to the screen height.
        scrollView.setClipToPadding(false);
        final LinearLayout root = ChatUtils.createVerticalLayout(this);
        root.setPadding(ChatUtils.dpToPx(this, 6), ChatUtils.dpToPx(this, 6), ChatUtils.dpToPx(this, 6), ChatUtils.dpToPx(this, 14));
        scrollView.addView(root);

        final FrameLayout header = new FrameLayout(this);
        header.setBackground(ChatUtils.createRoundedBackground(this, -16366536, 13));
        // Clipping to the rounded background keeps the full-size brand icon drawn underneath
        // inside the header's corners.
        header.setClipToOutline(true);
        header.addView(new BrandIconView(this), new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout headerTitle = ChatUtils.createVerticalLayout(this);
        headerTitle.setGravity(16);
        // The 38dp start padding leaves room for the 36dp back button placed at the start edge.
        headerTitle.setPadding(ChatUtils.dpToPx(this, 38), 0, ChatUtils.dpToPx(this, 82), 0);
        final TextView title = createTextView("国际期货行情", 23, -4140, true);
        setupAutoSize(title, 15, 23);
        headerTitle.addView(title, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 31)));
        final TextView subtitle = createTextView("全球热门品种 · 行情参考", 11, -1839135, false);
        setupAutoSize(subtitle, 9, 11);
        headerTitle.addView(subtitle, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 20)));
        header.addView(headerTitle, new FrameLayout.LayoutParams(-1, -1));

        final FrameLayout backButton = this.createIconButton("返回", new IconView2(this, "back", -4140), new FinanceMarketRunnable(this, 2));
        // 8388611 is Gravity.START, pinning the back button to the leading edge in both text
        // directions.
        header.addView(backButton, new FrameLayout.LayoutParams(ChatUtils.dpToPx(this, 36), -1, 8388611));
        root.addView(header, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 86)));

        final LinearLayout tabs = ChatUtils.createCenteredRow(this);
        final LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 58));
        tabsParams.topMargin = ChatUtils.dpToPx(this, 8);
        root.addView(tabs, tabsParams);
        // Each index gets its own icon; the last tab uses a text glyph instead of a drawn view.
        for (int index = 0; index < 5; ++index) {
            final LinearLayout tabBody = ChatUtils.createVerticalLayout(this);
            tabBody.setGravity(17);
            tabBody.setElevation(ChatUtils.dpToPx(this, 1));
            View icon;
            switch (index) {
                case 0:
                    icon = new IconView2(this, "marketBars", -16221625);
                    break;
                case 1:
                    icon = new IconView4(this, 0);
                    break;
                case 2:
                    icon = new IconView4(this, 1);
                    break;
                case 3:
                    icon = new IconView4(this, 2);
                    break;
                default:
                    icon = this.createTextView("\ud83d\udd25", 19, -15590632, false);
                    break;
            }
            // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO; the tab's content description already names the
            // category.
            icon.setImportantForAccessibility(2);
            tabBody.addView(icon, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 26), ChatUtils.dpToPx(this, 26)));
            final TextView label = this.createTextView(categoryNames[index], 13, -15590632, true);
            label.setGravity(17);
            tabBody.addView(label, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 19)));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
            // The margin goes only between tabs, so the row stays flush with both edges.
            if (index > 0) {
                params.leftMargin = ChatUtils.dpToPx(this, 5);
            }
            tabs.addView(tabBody, params);
            tabBody.setContentDescription(categoryNames[index]);
            tabBody.setFocusable(true);
            // Category tabs use listener mode 1 with their index; sort headers below use mode 0
            // with their column.
            tabBody.setOnClickListener(new FinanceTabListener(this, index, 1));
            this.categoryTabs[index] = tabBody;
            this.categoryViews[index] = label;
        }

        final LinearLayout list = ChatUtils.createCenteredRow(this);
        final View marker = new View(this);
        marker.setBackground(ChatUtils.createRoundedBackground(this, -16221625, 3));
        list.addView(marker, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 3), ChatUtils.dpToPx(this, 15)));
        final TextView listTitle = createTextView("行情列表", 17, -15590632, true);
        listTitle.setPadding(ChatUtils.dpToPx(this, 5), 0, 0, 0);
        setupAutoSize(listTitle, 12, 17);
        list.addView(listTitle, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(this, 32), 1.0f));
        final TextView disclaimer = createTextView("ⓘ 数据仅供参考", 10, -10984353, false);
        disclaimer.setGravity(17);
        disclaimer.setFocusable(true);
        disclaimer.setOnClickListener(new ActionClickListener3(7, this));
        list.addView(disclaimer, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 87), -1));
        this.updateTimeView = createTextView("更新 —", 10, -10984353, false);
        this.updateTimeView.setGravity(17);
        setupAutoSize(this.updateTimeView, 9, 10);
        list.addView(this.updateTimeView, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 79), -1));
        final TextView refreshIcon = this.createTextView("⟳", 23, -16221625, true);
        refreshIcon.setGravity(17);
        // A new mode-1 runnable, the same mode as refreshTask.
        list.addView(this.createIconButton("刷新报价", refreshIcon, new FinanceMarketRunnable(this, 1)), new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 36), -1));
        root.addView(list, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 46)));

        final LinearLayout sortHeader = ChatUtils.createCenteredRow(this);
        sortHeader.setPadding(ChatUtils.dpToPx(this, 6), 0, ChatUtils.dpToPx(this, 4), 0);
        sortHeader.setBackground(ChatUtils.createRoundedBackground(this, -987931, 8));
        root.addView(sortHeader, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 31)));
        // Column 0 is a label only; just the three value columns get focus and a click listener.
        for (int column = 0; column < 4; ++column) {
            final TextView columnLabel = this.createTextView(sortLabels[column], 11, -15590632, true);
            columnLabel.setGravity(column == 0 ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END | Gravity.CENTER_VERTICAL);
            columnLabel.setPadding(0, 0, ChatUtils.dpToPx(this, 5), 0);
            setupAutoSize(columnLabel, 9, 11);
            sortHeader.addView(columnLabel, createColumnParams(column));
            this.sortHeaders[column] = columnLabel;
            if (column > 0) {
                columnLabel.setFocusable(true);
                columnLabel.setOnClickListener(new FinanceTabListener(this, column, 0));
            }
        }

        this.listContainer = ChatUtils.createVerticalLayout(this);
        this.listContainer.setBackground(ChatUtils.createRoundedBackground(this, -197898, 9));
        root.addView(this.listContainer, new LinearLayout.LayoutParams(-1, -2));
        // Runs last because it needs the tabs, sort headers, update label and list container all
        // assigned.
        this.rebuildList();

        ChatUtils.setupSystemBars(this, scrollView, false);
    }

    /**
     * The icon is centred at 23dp and hidden from accessibility, so only the container's
     * description is announced and only the container takes clicks.
     */
    public final FrameLayout createIconButton(final String description, final View icon, final Runnable action) {
        final FrameLayout container = new FrameLayout(this);
        final int size = ChatUtils.dpToPx(this, 23);
        container.addView(icon, new FrameLayout.LayoutParams(size, size, 17));
        container.setContentDescription(description);
        container.setFocusable(true);
        container.setOnClickListener(new ActionClickListener7(4, action));
        icon.setImportantForAccessibility(2);
        return container;
    }

    /**
     * Gravity 16 centres text vertically; typeface style 1 is bold.
     */
    public final TextView createTextView(final String text, final int sizeSp, final int color, final boolean bold) {
        final TextView view = ChatUtils.createTextView(this, text, sizeSp, color);
        view.setIncludeFontPadding(false);
        view.setGravity(16);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, 1);
        }
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting keeps at most one pending copy of the timeout task, however
        // often onResume runs.
        this.refresher.open = true;
        this.refresher.handler.removeCallbacks(this.refresher.timeoutTask);
        this.refresher.handler.post(this.refresher.timeoutTask);
        this.resumed = true;
        // Redraws from the quotes already held before asking for fresh ones, so the list is not
        // blank while the request is in flight.
        this.rebuildList();
        this.requestQuotes();
    }

    @Override
    public final void onPause() {
        // Mirrors onResume: the timeout task and any scheduled refresh are dropped, and resumed
        // turns false so requestQuotes ignores calls.
        this.refresher.open = false;
        this.refresher.handler.removeCallbacks(this.refresher.timeoutTask);
        this.resumed = false;
        this.handler.removeCallbacks(this.refreshTask);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Closes the refresher and the API client that onCreate and the field initialisers opened.
        this.refresher.close();
        this.subscriptions.close();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the reads in onCreate; renaming one side loses that value on recreation.
        outState.putInt("category", this.category);
        outState.putInt("sort", this.sortIndex);
        outState.putBoolean("descending", this.descending);
    }

    public final void requestQuotes() {
        // Both guards must pass: a paused screen never loads, and a second call while refreshing
        // is dropped rather than queued.
        if (!this.resumed || this.refreshing) {
            return;
        }
        this.refreshing = true;
        this.handler.removeCallbacks(this.refreshTask);
        // Monotonic milliseconds since boot, unaffected by wall-clock changes, handed to the
        // callback to identify this request.
        final long requestId = SystemClock.elapsedRealtime();
        this.loader.refresh(this.subscriptions, new FinanceDataCallback(this, requestId));
    }

    public final void rebuildList() {
        // Selected tab gets white text on the first gradient pair; the others get dark text on the
        // second pair.
        for (int index = 0; index < 5; ++index) {
            final boolean selected = index == this.category;
            this.categoryTabs[index].setSelected(selected);
            this.categoryViews[index].setTextColor(selected ? -1 : -15590632);
            this.categoryTabs[index].setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, selected ? new int[]{-14837920, -16760009} : new int[]{-132364, -987931}));
            // Reads back the drawable just set so its corners can be rounded.
            final GradientDrawable background = (GradientDrawable) this.categoryTabs[index].getBackground();
            background.setCornerRadius(ChatUtils.dpToPx(this, 11));
        }
        for (int column = 1; column < 4; ++column) {
            // The active column shows ▾ or ▴ by direction, the rest show ↕; for example sortIndex
            // 2 descending gives 涨跌额 ▾.
            final String marker = this.sortIndex == column ? (this.descending ? " ▾" : " ▴") : " ↕";
            this.sortHeaders[column].setText(sortLabels[column] + marker);
        }
        this.updateTimeView.setText("更新 " + QuoteUtils.latestSourceTime(this.quotes));

        final ArrayList visibleRows = this.buildVisibleList();
        // Every rebuild discards all rows and their holders, so rowViews never keeps views from an
        // earlier build.
        this.listContainer.removeAllViews();
        this.rowViews.clear();
        // With no rows the placeholder is the only child, and the loop below adds nothing.
        if (visibleRows.isEmpty()) {
            final TextView empty = this.createTextView("暂无行情品种", 13, -10984353, false);
            empty.setGravity(17);
            this.listContainer.addView(empty, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 74)));
        }
        for (int position = 0; position < visibleRows.size(); ++position) {
            // Dividers go only between rows, never above the first one.
            if (position > 0) {
                final View divider = new View(this);
                divider.setBackgroundColor(-1119516);
                this.listContainer.addView(divider, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 1)));
            }
            // Elements were added as boxed ints in buildVisibleList and are unboxed here.
            final int marketIndex = (Integer) visibleRows.get(position);
            final RoomInfo market = QuoteUtils.markets[marketIndex];
            final LinearLayout row = ChatUtils.createCenteredRow(this);
            row.setPadding(ChatUtils.dpToPx(this, 6), 0, ChatUtils.dpToPx(this, 4), 0);
            // No content or mask layer, so the row only shows a ripple on touch.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(403208775), null, null));
            row.setFocusable(true);
            row.setOnClickListener(new ActionClickListener5(this, market, 13));

            final LinearLayout identity = ChatUtils.createCenteredRow(this);
            // Markets tied to one country show its flag; the rest get a drawn icon
            final String emoji;
            switch (market.roomId) {
                case "dow":
                case "sp500":
                    emoji = "\ud83c\uddfa\ud83c\uddf8";
                    break;
                case "dax":
                    emoji = "\ud83c\udde9\ud83c\uddea";
                    break;
                case "nikkei":
                    emoji = "\ud83c\uddef\ud83c\uddf5";
                    break;
                case "a50":
                    emoji = "\ud83c\udde8\ud83c\uddf3";
                    break;
                default:
                    emoji = "";
                    break;
            }
            final View marketIcon;
            // An empty emoji means the market has no flag, so a drawn icon is chosen by id, with
            // type 3 as the fallback.
            if (emoji.isEmpty()) {
                final int iconType;
                switch (market.roomId) {
                    case "gold":
                        iconType = 0;
                        break;
                    case "oil":
                        iconType = 1;
                        break;
                    case "hsi":
                        iconType = 2;
                        break;
                    case "btc":
                        iconType = 4;
                        break;
                    case "nq":
                        iconType = 5;
                        break;
                    default:
                        iconType = 3;
                        break;
                }
                marketIcon = new IconView4(this, iconType);
            } else {
                marketIcon = this.createTextView(emoji, 21, -15590632, false);
            }
            marketIcon.setImportantForAccessibility(2);
            identity.addView(marketIcon, new LinearLayout.LayoutParams(ChatUtils.dpToPx(this, 24), ChatUtils.dpToPx(this, 24)));
            final LinearLayout text = ChatUtils.createVerticalLayout(this);
            text.setGravity(16);
            text.setPadding(ChatUtils.dpToPx(this, 5), 0, 0, 0);
            final TextView titleView = this.createTextView(market.title, 14, -15590632, true);
            setupAutoSize(titleView, 10, 14);
            text.addView(titleView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 20)));
            final TextView subtitleView = this.createTextView("", 10, -10984353, false);
            setupAutoSize(subtitleView, 8, 10);
            text.addView(subtitleView, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 14)));
            ChatUtils.addSized(0, -1, 1.0f, identity, text);
            row.addView(identity, createColumnParams(0));

            final TextView priceView = this.createTextView("", 16, -15590632, true);
            priceView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            priceView.setPadding(0, 0, ChatUtils.dpToPx(this, 5), 0);
            setupAutoSize(priceView, 9, 16);
            row.addView(priceView, createColumnParams(1));
            final TextView changeView = this.createTextView("", 13, -10984353, true);
            changeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            changeView.setPadding(0, 0, ChatUtils.dpToPx(this, 5), 0);
            setupAutoSize(changeView, 9, 13);
            row.addView(changeView, createColumnParams(2));
            final FrameLayout percentFrame = new FrameLayout(this);
            final TextView percentBadge = this.createTextView("", 12, -10984353, true);
            percentBadge.setGravity(17);
            setupAutoSize(percentBadge, 9, 12);
            final FrameLayout.LayoutParams percentBadgeParams = new FrameLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 23), 17);
            percentBadgeParams.leftMargin = ChatUtils.dpToPx(this, 3);
            percentFrame.addView(percentBadge, percentBadgeParams);
            row.addView(percentFrame, createColumnParams(3));

            // bindRow writes through the holder's fields by their own names; which view each name
            // reaches is fixed by the argument order here.
            final QuadTextHolder labels = new QuadTextHolder(subtitleView, percentBadge, priceView, changeView);
            // Keyed by market index, not row position, so a sorted list still finds the right
            // holder.
            this.rowViews.put(marketIndex, labels);
            // Filled right after creation so a new row never appears empty while quotes are held.
            this.bindRow(marketIndex, labels);
            this.listContainer.addView(row, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(this, 47)));
        }
    }

    public final ArrayList buildVisibleList() {
        final ArrayList indexes = new ArrayList();
        // Assumes QuoteUtils.markets has at least ten entries; only the first ten are ever listed.
        for (int index = 0; index < 10; ++index) {
            final String id = QuoteUtils.markets[index].roomId;
            boolean visible;
            // Category 3 holds the stock indices, category 4 the first four markets
            switch (this.category) {
                case 0:
                    visible = true;
                    break;
                case 1:
                    visible = id.equals("gold");
                    break;
                case 2:
                    visible = id.equals("oil");
                    break;
                case 3:
                    // Everything except gold, oil and btc counts as an index here.
                    visible = !id.equals("gold") && !id.equals("oil") && !id.equals("btc");
                    break;
                case 4:
                    visible = index < 4;
                    break;
                default:
                    visible = false;
                    break;
            }
            if (visible) {
                indexes.add(index);
            }
        }
        // With sortIndex 0 the indexes stay in markets array order.
        if (this.sortIndex > 0) {
            indexes.sort(new DismissClickListener(2, this));
        }
        return indexes;
    }

    /**
     * Looks up the quote by the market's id; example: sortIndex 3 reads changePercent. Unavailable
     * items give NaN, as does optDouble for a missing or non-numeric field.
     */
    public final double getSortValue(final int marketIndex) {
        final JSONObject item = QuoteUtils.findItemById(QuoteUtils.markets[marketIndex].roomId, this.quotes);
        if (QuoteUtils.isAvailable(item)) {
            return item.optDouble(sortKeys[this.sortIndex]);
        }
        return Double.NaN;
    }

    public final void bindRow(final int marketIndex, final QuadTextHolder views) {
        final RoomInfo market = QuoteUtils.markets[marketIndex];
        final JSONObject item = QuoteUtils.findItemById(market.roomId, this.quotes);
        final boolean available = QuoteUtils.isAvailable(item);
        // Falls back to the market's cover text when there is no usable quote.
        String subtitle = available ? QuoteUtils.kindLabel(item) : market.cover;
        // optString returns an empty string for a missing field, so only an explicit close status
        // appends the status label.
        if (available && "close".equals(item.optString("status"))) {
            subtitle = subtitle + " · " + QuoteUtils.statusLabel(item);
        }
        views.titleView.setText(market.host + "  " + subtitle);
        // Without a quote the price cell shows a grey placeholder instead of a number.
        views.timeView.setText(available ? QuoteUtils.formatNumber("price", item) : "暂无报价");
        views.timeView.setTextColor(available ? -15590632 : -10984353);
        final double change = available ? item.optDouble("changePercent") : Double.NaN;
        // Every comparison with NaN is false, so a missing value gets the neutral colour; -1.2
        // takes the first colour, 0.0 the neutral one.
        final int changeColor = change < 0.0 ? -1755852 : (change > 0.0 ? -16221625 : -10984353);
        views.statusView.setText(QuoteUtils.changeText(item));
        views.statusView.setTextColor(changeColor);
        final String percent = QuoteUtils.formatValue("changePercent", "%+.2f%%", item);
        // A dash result means no percentage, which gives the badge grey text on a light fill
        // instead of white text on the change colour.
        final boolean noData = percent.equals("—");
        views.subtitleView.setText(percent);
        views.subtitleView.setTextColor(noData ? -10984353 : Color.WHITE);
        views.subtitleView.setBackground(ChatUtils.createRoundedBackground(this, noData ? -1119517 : changeColor, 7));
    }

}
