/*
 * Builds an emoji picker: a row of five tabs, a search box that starts hidden, and a scrolling
 * grid that refresh() rebuilds from the emoji catalog. The grid shows catalog entries filtered by
 * search text, or by the selected category when there is none. In full mode it is preceded by up
 * to eight recently used emojis read from SharedPreferences under a per-picker key. Compact mode
 * draws icon tabs but adds neither the tab row nor the search box to this layout. Tab clicks, text
 * changes and layout changes reach this view through helper listener objects built with a
 * reference to it.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;

import layout.LayoutChangeListener;

public final class EmojiPickerView extends LinearLayout {
    public final boolean compact;
    public final ScrollView scrollView;
    public final LinearLayout gridContainer;
    public final EditText searchBox;
    public final Predicate emojiFilter;
    public final String recentKey;
    public final Runnable onPicked;
    public final Activity activity;

    /**
     * Holds "all", "hearts" or "gestures"; refresh() compares against these exact strings.
     */
    public String selectedCategory = "all";
    /**
     * Positions match tabLabels order 0 to 4, and refresh() restyles only positions 1 to 3.
     */
    public final ArrayList tabViews = new ArrayList();
    /**
     * Number of cells per grid row used by addEmojiRows.
     */
    public int columnCount = 7;

    public EmojiPickerView(Activity activity, String recentKey, Predicate emojiFilter, Runnable onPicked, boolean compact) {
        super(activity);
        this.compact = compact;
        this.activity = activity;
        this.recentKey = recentKey;
        this.emojiFilter = emojiFilter;
        this.onPicked = onPicked;

        setOrientation(VERTICAL);

        // Search box
        searchBox = new EditText(activity);
        // Tab row
        LinearLayout categoryBar = new LinearLayout(activity);
        categoryBar.setGravity(Gravity.CENTER_VERTICAL);
        String[] tabLabels = {"搜索", "所有表情", "心意", "手势", "收起"};

        // Each of the five tabs is a text label in full mode, or in compact mode a frame holding a
        // centred 20dp icon.
        for (int i = 0; i < 5; i++) {
            View tab;
            if (compact) {
                FrameLayout iconTab = new FrameLayout(activity);
                ActionButton iconView = new ActionButton(
                        0xFF075B45, activity,
                        new String[]{"search", "smile", "heart", "like", "close"}[i]);
                iconTab.addView(iconView, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
                tab = iconTab;
            } else {
                tab = createTabLabel(13, tabLabels[i]);
                ((TextView) tab).setGravity(Gravity.CENTER);
            }
            // The content description is set in both modes, so compact icon tabs still carry the
            // label text.
            tab.setContentDescription(tabLabels[i]);
            tab.setOnClickListener(new ClickHandler(this, i, onPicked, 1));
            tabViews.add(tab);
            // Width 0 with weight 1 makes the five tabs share the bar width equally.
            categoryBar.addView(tab, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        // In compact mode the tabs are still built and stored in tabViews, so refresh() can style
        // them, but the bar is not added here.
        if (!compact) addView(categoryBar);

        // Search edit text setup
        searchBox.setSingleLine(true);
        searchBox.setTextSize(14);
        searchBox.setHint(compact ? "" : "搜索：开心、谢谢、吃瓜");
        searchBox.setContentDescription("搜索表情");
        searchBox.setVisibility(GONE);
        if (!compact) addView(searchBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));

        // Scroll grid
        scrollView = new ScrollView(activity);
        gridContainer = new LinearLayout(activity);
        gridContainer.setOrientation(VERTICAL);
        scrollView.addView(gridContainer);
        // The grid scrolls in whatever height remains under the tabs and search box.
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Listeners
        searchBox.addTextChangedListener(new ChangeWatcher(7, this));
        addOnLayoutChangeListener(new LayoutChangeListener(3, this));

        // Runs only after every child view exists, because refresh() touches the tabs, search box,
        // grid and scroll view.
        refresh();
    }

    // ── Grid ──

    public final void refresh() {
        if (gridContainer == null) return;
        gridContainer.removeAllViews();
        // The search text is read once and drives tab state, recents, section title and filtering
        // below.
        String search = ChatUtils.textOf(searchBox);

        // Category tabs
        for (int i = 1; i <= 3; i++) {
            // Tabs 1 to 3 map to all, hearts and gestures. Any non-empty search deselects all
            // three, and tabs 0 and 4 are never restyled.
            boolean active;
            if (search.isEmpty()) {
                String cat = i == 1 ? "all" : i == 2 ? "hearts" : "gestures";
                active = selectedCategory.equals(cat);
            } else {
                active = false;
            }
            View tab = (View) tabViews.get(i);
            tab.setSelected(active);
            if (compact) {
                // Compact tabs show selection as a tinted rounded background (transparent colour 0
                // when inactive), and full tabs show it through text colour.
                tab.setBackground(ChatUtils.createRoundedBackground(activity, active ? 0xFFE2EEE7 : 0, 10));
            } else {
                ((TextView) tab).setTextColor(active ? 0xFF087F5B : 0xFF7A8580);
            }
        }

        // Recent section (only in full mode, no search)
        if (!compact && search.isEmpty()) {
            // Recents keep stored recency order, because the outer loop walks the recent list and
            // the inner loop finds each value in the catalog. At most the first 8 of up to 24
            // stored values are used.
            ArrayList recentEmojis = new ArrayList();
            for (String r : (List<String>) loadRecentEmojis().subList(0, Math.min(8, loadRecentEmojis().size()))) {
                for (AssetItem emoji : (List<AssetItem>) EmojiRenderer.loadCatalog(activity)) {
                    if (emoji.value.equals(r)) recentEmojis.add(emoji);
                }
            }
            if (!recentEmojis.isEmpty()) {
                if (!compact) gridContainer.addView(createTabLabel(12, "最近使用"));
                addEmojiRows(recentEmojis);
            }
        }

        // Section label
        if (!compact) {
            // The title follows the same priority as the filter: search results first, then the
            // chosen category.
            String sectionTitle;
            if (!search.isEmpty()) {
                sectionTitle = "搜索结果";
            } else if (selectedCategory.equals("all")) {
                sectionTitle = "所有表情";
            } else {
                sectionTitle = selectedCategory.equals("hearts") ? "心意" : "手势";
            }
            gridContainer.addView(createTabLabel(12, sectionTitle));
        }

        // Filter and render emojis
        String cat = selectedCategory;
        List emojis = EmojiRenderer.emojis;
        ArrayList filtered = new ArrayList();
        // Search text is trimmed and lower-cased. A whitespace-only search still counts as a
        // search above (tabs deselected, recents hidden, results title), but here the needle is
        // empty, so the category filter applies.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (AssetItem emoji : (List<AssetItem>) EmojiRenderer.loadCatalog(activity)) {
            boolean match = !needle.isEmpty()
                    ? emoji.keywords.toLowerCase(Locale.ROOT).contains(needle) || emoji.value.equals(needle)
                    : cat.equals("all") || emoji.category.equals(cat);
            // With a needle, category is ignored: an emoji matches when its keywords contain the
            // needle case-insensitively, or when its value equals the needle exactly.
            if (match) filtered.add(emoji);
        }
        addEmojiRows(filtered);
        // The empty notice goes after the zero rows, directly under the section title.
        if (filtered.isEmpty()) {
            gridContainer.addView(createTabLabel(14, "没有找到，换个词试试"));
        }
        // Each rebuild jumps back to the top of the grid.
        scrollView.scrollTo(0, 0);
    }

    public final void addEmojiRows(ArrayList emojis) {
        // Items are laid out columnCount to a row, and the last row is padded with blank cells of
        // equal weight so widths stay aligned. For example, 17 emojis in 7 columns give rows
        // starting at 0, 7 and 14, and the last row has 3 emojis and 4 blanks.
        for (int rowStart = 0; rowStart < emojis.size(); rowStart += columnCount) {
            LinearLayout row = new LinearLayout(activity);
            for (int col = 0; col < columnCount; col++) {
                int index = rowStart + col;
                if (index >= emojis.size()) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, dp(44), 1));
                    continue;
                }
                AssetItem emoji = (AssetItem) emojis.get(index);
                ImageView img = new ImageView(activity);
                img.setImageBitmap(EmojiRenderer.renderEmoji(activity, emoji));
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setPadding(dp(9), dp(8), dp(9), dp(8));
                img.setContentDescription(emoji.label);
                img.setOnClickListener(new ActionClickListener5(this, emoji, 12));
                row.addView(img, new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            gridContainer.addView(row);
        }
    }

    public final TextView createTabLabel(int size, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(0xFF75847D);
        tv.setPadding(dp(4), dp(4), dp(4), dp(4));
        return tv;
    }

    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ── Recent emojis storage ──

    public final ArrayList loadRecentEmojis() {
        // Reads a JSON array stored under "recent." plus recentKey in the "chat-emoji"
        // preferences, defaulting to an empty array. It keeps only values still in the catalog,
        // drops repeats and stops at 24 accepted entries. Any exception returns what was collected
        // so far, which is empty if the stored text is not a JSON array.
        Context ctx = activity;
        ArrayList recent = new ArrayList();
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("chat-emoji", Context.MODE_PRIVATE);
            JSONArray array = new JSONArray(prefs.getString("recent." + recentKey, "[]"));
            HashSet valid = new HashSet();
            for (AssetItem e : (List<AssetItem>) EmojiRenderer.loadCatalog(ctx)) valid.add(e.value);
            for (int i = 0; i < array.length() && recent.size() < 24; i++) {
                String val = array.optString(i);
                if (valid.contains(val) && !recent.contains(val)) recent.add(val);
            }
        } catch (Exception e) { }
        return recent;
    }
}
