/*
 * Builds the chat home header that sits in a RecyclerView as one item: a row of four shortcut
 * cards, a quote panel with four market cells, and a row of four message tabs plus an unread
 * filter button, followed by an empty-state text. Clicks go to the ChatCallback through
 * ActionClickListener4 and ToggleClickListener, tagged with an index and a group number. Quotes
 * are refreshed through sessionState with an ApiClient that exists only between attach and detach.
 * requestSeq and loading keep refreshes from overlapping, and pollRunnable is removed whenever the
 * view is hidden or detached. refreshTabs restyles the tabs, the filter button and the empty text
 * from one set of arguments.
 */
package app.chat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.k_2;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.TaskDispatcher;

import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatHomeView extends LinearLayout {
  /**
   * Shared by every instance and keyed by drawable resource id; a maximum of 4 matches the four
   * shortcut icons. This class only reads it.
   */
  public static final LruCache<Integer, Bitmap> bitmapCache = new LruCache<>(4);
  /**
   * One worker thread shared by every instance, so icon decodes run one after another rather than
   * in parallel.
   */
  public static final ExecutorService imageExecutor =
      Executors.newSingleThreadExecutor(new DaemonThreadFactory());
  public final FrameLayout filterButton;
  public ApiClient session;
  public final TickerRefresher sessionState = new TickerRefresher();
  /**
   * Passed into each QuoteCallback and incremented on detach, so a request started before detach
   * carries an older value than the field.
   */
  public long requestSeq;
  /**
   * Set when a refresh starts and cleared on detach; while it is true, startPolling does nothing.
   */
  public boolean loading;
  /**
   * Only changes the empty text shown for tab 3, and only when refreshTabs runs again.
   */
  public boolean guestMode;
  public final TextView emptyView;
  /**
   * All four arrays are indexed 0..3 in the order their loops fill them: tabViews follows the tab
   * names, and the other three follow QuoteUtils.markets.
   */
  public final TextView[] tabViews = new TextView[4];
  public final TextView[] priceViews = new TextView[4];
  public final TextView[] changeViews = new TextView[4];
  public final View[] rowViews = new View[4];
  /**
   * Removed from the view's queue before each refresh, on detach and when the window stops being
   * visible, so no poll stays queued for a hidden view.
   */
  public final TaskDispatcher pollRunnable = new TaskDispatcher(18, this);

  public ChatHomeView(NativeChatActivity activity, ChatCallback callback) {
    super(activity);
    setOrientation(VERTICAL);
    setPadding(0, dp(12), 0, 0);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the header is laid out as a
    // RecyclerView row.
    setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

    String[] function_title = new String[]{"\u671f\u8d27\u884c\u60c5",
                                           "\u4ea4\u6613\u5b66\u9662",
                                           "\u8d22\u7ecf\u65e5\u5386",
                                           "AI\u52a9\u624b"};
    String[] function_subtitle = new String[]{"\u591a\u54c1\u79cd\u770b\u76d8",
                                              "\u7b56\u7565\u6559\u5b66 \u00b7 \u8bfe\u7a0b",
                                              "\u91cd\u8981\u6570\u636e \u00b7 \u63d0\u9192",
                                              "\u884c\u60c5\u89e3\u8bfb \u00b7 \u95ee\u7b54"};
    int[] function_drawable = new int[]{R.drawable.home_market,
                                        R.drawable.home_academy,
                                        R.drawable.home_calendar,
                                        R.drawable.home_assistant};
    LinearLayout cards = ChatUtils.createCenteredRow(activity);
    for (int i = 0; i < 4; ++i) {
      LinearLayout tab = ChatUtils.createVerticalLayout(activity);
      tab.setGravity(17);
      tab.setPadding(dp(3), dp(4), dp(3), dp(12));
      tab.setBackground(ChatUtils.createRoundedBackground(activity, -519, 17));
      tab.setElevation(dp(2));
      ImageView icon = new ImageView(activity);
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the icon; the whole tab
      // carries a combined title and subtitle description instead.
      icon.setImportantForAccessibility(2);
      int iconHeight = dp(50);
      tab.addView(icon, new LinearLayout.LayoutParams(-1, iconHeight));
      final int drawable = function_drawable[i];
      // The key is the resource id boxed to Integer. A hit sets the bitmap at once; a miss leaves
      // the ImageView empty here and passes resources, id and view to a task on imageExecutor.
      Bitmap cached = bitmapCache.get(drawable);
      if (cached != null) {
        icon.setImageBitmap(cached);
      } else {
        // Decode the icon off the main thread
        final Resources r = getResources();
        imageExecutor.execute(new k_2(r, drawable, icon, 4));
      }
      TextView text = createText(function_title[i], 12, -15456735, true);
      text.setGravity(17);
      text.setMaxLines(1);
      text.setEllipsize(TextUtils.TruncateAt.END);
      int textHeight = dp(22);
      tab.addView(text, new LinearLayout.LayoutParams(-1, textHeight));
      tab.setContentDescription(function_title[i] + "\uff0c" + function_subtitle[i]);
      tab.setFocusable(true);
      // The shortcut cards, market cells and message tabs all pass indexes 0..3 and differ only in
      // the group argument: 0, 1 and 2.
      tab.setOnClickListener(new ActionClickListener4(callback, i, 0));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
      // The first card gets a 2 dp left margin and the others 6 dp, each with 2 dp on the right.
      // That makes gaps between cards 8 dp and the outer edges 2 dp.
      lp.setMargins(dp(i == 0 ? 2 : 6), 0, dp(2), dp(4));
      cards.addView(tab, lp);
    }
    addView(cards, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout panel = ChatUtils.createVerticalLayout(activity);
    panel.setBackground(ChatUtils.createRoundedBackground(activity, -519, 17));
    panel.setElevation(dp(2));
    FrameLayout titleLayout = new FrameLayout(activity);
    // A full-size IconView4 sits behind the title row in the same FrameLayout, so the row is drawn
    // on top of it.
    titleLayout.addView(new IconView4(activity, -2), new FrameLayout.LayoutParams(-1, -1));
    LinearLayout titleRow = ChatUtils.createCenteredRow(activity);
    titleRow.setPadding(dp(14), 0, dp(10), 0);
    IconView4 marketIcon = new IconView4(activity, -1);
    int dp22 = dp(22);
    titleRow.addView(marketIcon, new LinearLayout.LayoutParams(dp22, dp22));
    TextView title = createText("\u70ed\u95e8\u884c\u60c5", 16, -15524840, true);
    title.setPadding(dp(8), 0, 0, 0);
    ChatUtils.addWeighted(1.0f, 0, -1, titleRow, title);
    title.setGravity(16);
    TextView moreMarket = createText("\u66f4\u591a\u54c1\u79cd \u203a", 12, -10129044, false);
    moreMarket.setGravity(17);
    moreMarket.setOnClickListener(new ToggleClickListener(callback, 0));
    moreMarket.setFocusable(true);
    titleRow.addView(moreMarket, new LinearLayout.LayoutParams(dp(76), -1));
    titleLayout.addView(titleRow, new FrameLayout.LayoutParams(-1, -1));
    panel.addView(titleLayout, new LinearLayout.LayoutParams(-1, dp(44)));

    LinearLayout marketStrip = ChatUtils.createCenteredRow(activity);
    marketStrip.setPadding(dp(7), dp(10), dp(7), dp(10));
    marketStrip.setBackground(ChatUtils.createRoundedBackground(activity, -260, 17));
    for (int i = 0; i < 4; ++i) {
      // Requires QuoteUtils.markets to hold at least four entries; fewer would throw
      // ArrayIndexOutOfBoundsException.
      RoomInfo market = QuoteUtils.markets[i];
      // A divider goes before every cell but the first, giving three 1 dp lines between four
      // cells.
      if (i > 0) {
        View line = new View(activity);
        line.setBackgroundColor(-1579809);
        marketStrip.addView(line, new LinearLayout.LayoutParams(dp(1), dp(70)));
      }
      LinearLayout cell = ChatUtils.createVerticalLayout(activity);
      cell.setGravity(17);
      cell.setPadding(dp(3), 0, dp(3), 0);
      LinearLayout header = ChatUtils.createCenteredRow(activity);
      header.setGravity(17);
      // Icon kind for each known market
      int iconID4;
      // A switch on a String compares with equals. Any roomId other than the five listed falls
      // back to icon kind 3.
      switch (market.roomId) {
        case "nq":
          iconID4 = 5;
          break;
        case "btc":
          iconID4 = 4;
          break;
        case "hsi":
          iconID4 = 2;
          break;
        case "oil":
          iconID4 = 1;
          break;
        case "gold":
          iconID4 = 0;
          break;
        default:
          iconID4 = 3;
          break;
      }
      IconView4 iconV = new IconView4(activity, iconID4);
      header.addView(iconV, new LinearLayout.LayoutParams(dp(20), dp(20)));
      TextView label = createText(market.title, 11, -15327461, true);
      label.setPadding(dp(3), 0, dp(2), 0);
      label.setMaxLines(1);
      header.addView(label);
      TextView source = createText(market.host, 9, -10328222, false);
      source.setMaxLines(1);
      header.addView(source);
      cell.addView(header, new LinearLayout.LayoutParams(-1, dp(23)));
      // Price and change both start as a dash and are kept in priceViews and changeViews for later
      // updates.
      TextView price = createText("\u2014", 18, -15498419, true);
      price.setGravity(17);
      price.setMaxLines(1);
      // Auto-size shrinks the price text from 18 down to 10 in steps of 1; the unit 2 is
      // TypedValue.COMPLEX_UNIT_SP.
      price.setAutoSizeTextTypeUniformWithConfiguration(10, 18, 1, 2);
      cell.addView(price, new LinearLayout.LayoutParams(-1, dp(34)));
      TextView change = createText("\u2014", 12, -1, true);
      change.setGravity(17);
      change.setMaxLines(1);
      GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13322646, -16743357});
      bg.setCornerRadius(dp(14));
      change.setBackground(bg);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(22));
      lp.setMargins(dp(5), 0, dp(5), 0);
      cell.addView(change, lp);

      priceViews[i] = price;
      changeViews[i] = change;
      rowViews[i] = cell;
      String title4 = market.title;
      // concat appends a fixed suffix to the market title as the initial accessibility text; a
      // null title would throw here.
      cell.setContentDescription(title4.concat("\uff0c\u6b63\u5728\u540c\u6b65\u62a5\u4ef7"));
      cell.setFocusable(true);
      cell.setOnClickListener(new ActionClickListener4(callback, i, 1));
      marketStrip.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }

    panel.addView(marketStrip);
    LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(-1, -2);
    panelLp.setMargins(dp(1), dp(13), dp(1), 0);
    addView(panel, panelLp);

    LinearLayout tabs_container = ChatUtils.createCenteredRow(activity);
    String[] tab_name = new String[]{"\u5168\u90e8\u6d88\u606f",
                                     "\u7fa4\u804a",
                                     "\u76f4\u64ad\u901a\u77e5",
                                     "\u4ea4\u6613\u52a8\u6001"};
    for (int i = 0; i < 4; i++) {
      TextView tab = createText(tab_name[i], 13, -10129044, true);
      tab.setMaxLines(1);
      tab.setGravity(17);
      tab.setEllipsize(TextUtils.TruncateAt.END);
      tab.setFocusable(true);
      tab.setOnClickListener(new ActionClickListener4(callback, i, 2));
      tabViews[i] = tab;
      // The first tab gets weight 1.25 and the others 1.0. After the fixed 36 dp filter button,
      // the remaining width splits 1.25:1:1:1, so the first tab gets 1.25/4.25 of it.
      tabs_container.addView(tab, new LinearLayout.LayoutParams(0, dp(44), i == 0 ? 1.25f : 1.0f));
    }
    FrameLayout tabs_filterButton = new FrameLayout(activity);
    IconView2 filter = new IconView2(activity, "filter", -16752057);
    tabs_filterButton.addView(filter, new FrameLayout.LayoutParams(dp(20), dp(20), 17));
    tabs_filterButton.setContentDescription("\u7b5b\u9009\u672a\u8bfb\u6d88\u606f");
    tabs_filterButton.setFocusable(true);
    tabs_filterButton.setOnClickListener(new ToggleClickListener(callback, 1));
    filterButton = tabs_filterButton;
    tabs_container.addView(filterButton, new LinearLayout.LayoutParams(dp(36), dp(44)));
    addView(tabs_container);
    emptyView = createText("", 13, -10129044, false);
    emptyView.setGravity(17);
    emptyView.setPadding(dp(18), dp(30), dp(18), dp(30));
    emptyView.setVisibility(GONE);
    addView(emptyView, new LinearLayout.LayoutParams(-1, -2));
    addView(new View(activity), new LinearLayout.LayoutParams(-1, dp(8)));
    // Initial state is tab 0 selected, with no unread filter and no search. The unread count of -1
    // keeps the empty text hidden.
    refreshTabs(0, -1, false, false);
  }

  public final int dp(int dpValue) {
    return ChatUtils.dpToPx(getContext(), dpValue);
  }

  public final TextView createText(String text, int textSize, int color, boolean bold) {
    TextView textView = ChatUtils.createTextView(getContext(), text, textSize, color);
    textView.setIncludeFontPadding(false);
    if (bold) {
      textView.setTypeface(null, Typeface.BOLD);
    }
    return textView;
  }

  public final void startPolling() {
    // Starts a refresh only when a session exists (between attach and detach), no refresh is in
    // flight, and the window visibility is VISIBLE (0).
    if (session != null && !loading && getWindowVisibility() == 0) {
      loading = true;
      // Drops any queued poll so the refresh started here is the only pending work.
      removeCallbacks(pollRunnable);
      // The sequence number and start time are captured now and handed to the callback, so its
      // result can later be compared with requestSeq after a detach.
      final long seq = requestSeq;
      final long now = SystemClock.elapsedRealtime();
      final ApiClient session = this.session;
      QuoteCallback callback = new QuoteCallback(this, seq, now);
      sessionState.refresh(session, callback);
    }
  }

  /**
   * Call whenever the selection, unread count, filter or search state changes. For example,
   * refreshTabs(1, 0, false, false) selects tab 1, shows the empty view because the count is 0,
   * and picks the selectedIndex == 1 message, since neither searching nor unreadOnly is set.
   */
  public final void refreshTabs(int selectedIndex, int unreadCount, boolean unreadOnly, boolean searching) {
    for (int i = 0; i < tabViews.length; ++i) {
      boolean flag1 = i == selectedIndex;
      tabViews[i].setSelected(flag1);
      tabViews[i].setTextColor(flag1 ? -1 : -10129044);
      Drawable selectedBackground = ChatUtils.createRoundedBackground(getContext(), flag1 ? -16752057 : 0, 16);
      // Selected tabs get a filled rounded background and unselected ones color 0 (fully
      // transparent); both are inset 6 dp top and bottom so the pill is shorter than the 44 dp
      // tab.
      tabViews[i].setBackground(new InsetDrawable(selectedBackground, 0, dp(6), 0, dp(6)));
    }

    filterButton.setSelected(unreadOnly);
    // isSelected is read back right after it is set, so the background and description both follow
    // unreadOnly.
    filterButton.setBackground(ChatUtils.createRoundedBackground(getContext(), filterButton.isSelected() ? -2298141 : 0, 20));
    filterButton.setContentDescription(filterButton.isSelected() ? "\u663e\u793a\u5168\u90e8\u5df2\u8bfb\u53ca\u672a\u8bfb\u6d88\u606f" : "\u7b5b\u9009\u672a\u8bfb\u6d88\u606f");
    // 8 is GONE and 0 is VISIBLE: the empty text shows only when unreadCount is exactly 0, and a
    // negative count such as -1 hides it.
    emptyView.setVisibility(unreadCount != 0 ? 8 : 0);
    String emptyMessage;
    // Searching takes priority over unreadOnly, which takes priority over the tab-specific text.
    // Tab 0 and any index outside 1..3 use the last message.
    if (searching) {
      emptyMessage = "\u6ca1\u6709\u627e\u5230\u5339\u914d\u7684\u804a\u5929";
    } else if (unreadOnly) {
      emptyMessage = "\u6682\u65e0\u672a\u8bfb\u6d88\u606f";
    } else if (selectedIndex == 1) {
      emptyMessage = "\u6682\u65e0\u7fa4\u804a";
    } else if (selectedIndex == 2) {
      emptyMessage = "\u6682\u65e0\u76f4\u64ad\u5206\u4eab\u6d88\u606f";
    } else if (selectedIndex == 3) {
      emptyMessage = guestMode ? "\u6682\u65e0\u5206\u914d\u7ed9\u4f60\u7684\u7f51\u9875\u6e38\u5ba2" : "\u6682\u65e0\u4ea4\u6613\u52a8\u6001\u6d88\u606f";
    } else {
      emptyMessage = "\u6682\u65e0\u804a\u5929\uff0c\u70b9\u51fb\u53f3\u4e0a\u89d2\uff0b\u6dfb\u52a0\u670b\u53cb";
    }
    emptyView.setText(emptyMessage);
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A fresh ApiClient is made on every attach and paired with close on detach, so a reattached
    // view never reuses a closed client.
    session = new ApiClient();
    startPolling();
  }

  @Override
  public final void onDetachedFromWindow() {
    // Invalidate any in-flight quote request
    requestSeq += 1L;
    // loading is reset so the next attach can poll again. Clearing the session also makes
    // startPolling a no-op until the view is reattached.
    loading = false;
    removeCallbacks(pollRunnable);
    ApiClient session = this.session;
    if (session != null) {
      session.close();
    }
    this.session = null;
    super.onDetachedFromWindow();
  }

  @Override
  public final void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // VISIBLE resumes polling at once. Any other visibility only drops the queued poll and leaves
    // loading and the session unchanged.
    if (visibility == 0) {
      startPolling();
      return;
    }
    removeCallbacks(pollRunnable);
  }
}
