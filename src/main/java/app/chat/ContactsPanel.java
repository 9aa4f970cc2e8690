/*
 * Shows contacts in a vertical panel: a hidden search field, a RecyclerView fed from a flat rows
 * list, a 28-entry letter index laid over the list, and a small centered view. rebuildList filters
 * contacts by the search text, puts a letter header before each group and records each header's
 * position. scrollToLetter and highlightLetter use those positions to jump to a group and mark its
 * letter. updateIndexLayout keeps the index below the header row and sizes its labels to fit the
 * space left.
 */
package app.chat;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.widget.MomentsAdapter;
import app.chat.widget.ScrollWatcher;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ContactsPanel extends LinearLayout {

    public final ImageLoader imageLoader;
    public final ChatCallback controller;
    public final EditText searchBox;
    public final RecyclerView contactList;
    public final InterceptLayout letterIndex;
    public final TextView emptyView;
    /**
     * Adapter data, rebuilt by rebuildList: an Integer 0 placeholder, then String letter headers
     * each followed by their JSONObject contacts, then a final String status line.
     */
    public final ArrayList rows = new ArrayList();
    public ArrayList contacts = new ArrayList();
    /**
     * Maps each letter to the row index of its header in rows. It is refilled on each rebuild.
     */
    public final LinkedHashMap letterPositions = new LinkedHashMap();
    public final MomentsAdapter adapter = new MomentsAdapter(1, this);
    /**
     * Number of pending requests shown on the first entry row. Only values above 0 show a badge,
     * so the starting -1 shows none.
     */
    public int requestCount = -1;
    public boolean indexUpdatePaused;
    public boolean contactsLoaded;
    public HashMap peerStatus = new HashMap();
    /**
     * When this is not empty, its text wins over every other status line in rebuildList.
     */
    public String errorMessage = "";

    public ContactsPanel(NativeChatActivity nativeChatActivity, ImageLoader imageLoader, ChatCallback callback) {
        super(nativeChatActivity);
        this.imageLoader = imageLoader;
        this.controller = callback;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(-656649);
        
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setGravity(16);
        linearLayout.setPadding(dp(14), 0, dp(10), 0);
        linearLayout.setBackground(roundedBackground(-920331, 12));
        linearLayout.addView(new IconView2(nativeChatActivity, "search", -9207414), new LinearLayout.LayoutParams(dp(22), dp(22)));
        
        this.searchBox = new EditText(nativeChatActivity);
        this.searchBox.setSingleLine(true);
        this.searchBox.setTextSize(15f);
        this.searchBox.setTextColor(-15718858);
        this.searchBox.setHintTextColor(-8812912);
        this.searchBox.setHint("搜索联系人");
        this.searchBox.setContentDescription("搜索联系人，支持备注和昵称");
        this.searchBox.setBackgroundColor(0);
        this.searchBox.setPadding(dp(12), 0, 0, 0);
        linearLayout.addView(this.searchBox, new LinearLayout.LayoutParams(0, dp(44), 1.0f));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(18), dp(2), dp(18), dp(8));
        // The search bar is built but kept hidden
        linearLayout.setVisibility(GONE);
        addView(linearLayout, lp);
        
        ViewGroup listFrame = new EndAlignedLayout(this, nativeChatActivity, 0);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        addView(listFrame, layoutParams1);

        this.contactList = new RecyclerView(nativeChatActivity);
        this.contactList.setLayoutManager(new LinearLayoutManager(nativeChatActivity));
        this.contactList.setAdapter(this.adapter);
        this.contactList.setItemAnimator(null);
        this.contactList.setPadding(0, dp(2), 0, dp(12));
        this.contactList.setClipToPadding(false);
        listFrame.addView(this.contactList, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.letterIndex = new InterceptLayout(nativeChatActivity);
        this.letterIndex.setOrientation(LinearLayout.VERTICAL);
        this.letterIndex.setGravity(17);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(dp(26), dp(448), 8388661);
        layoutParams2.topMargin = dp(8);
        layoutParams2.bottomMargin = dp(8);
        listFrame.addView(this.letterIndex, layoutParams2);

        this.emptyView = createLabel(32, -16755385, "");
        this.emptyView.setGravity(17);
        this.emptyView.setBackground(roundedBackground(-2034966, 16));
        this.emptyView.setVisibility(GONE);
        listFrame.addView(this.emptyView, new FrameLayout.LayoutParams(dp(64), dp(64), 17));

        // Adds one label for each character of the 28-character index string. The star goes back
        // to the top and the other labels jump to that letter's header.
        for (int i = 0; i < 28; i++) {
            String letter = "☆ABCDEFGHIJKLMNOPQRSTUVWXYZ#".substring(i, i + 1);
            TextView letterLabel = createLabel(11, -8812912, letter);
            letterLabel.setIncludeFontPadding(false);
            letterLabel.setGravity(17);
            letterLabel.setContentDescription(letter.equals("☆") ? "返回联系人顶部" : "跳到 " + letter + " 分组");
            letterLabel.setOnClickListener(new ActionClickListener5(this, letter, 7));
            this.letterIndex.addView(letterLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }
        
        this.letterIndex.setOnTouchListener(new ModeTouchListener(this, 1));
        this.contactList.addOnScrollListener(new ScrollWatcher(1, this));
        this.searchBox.addTextChangedListener(new ChangeWatcher(5, this));
        // This first rebuild has no contacts and contactsLoaded is false, so it shows only the
        // placeholder and the loading status.
        rebuildList();
    }

    public final void rebuildList() {
        this.rows.clear();
        this.letterPositions.clear();
        // Row 0 is always this placeholder. The star entry scrolls to position 0, and
        // updateIndexLayout measures the view at position 0.
        this.rows.add(0);
        String query = this.searchBox.getText().toString();
        ArrayList filteredList = ChatUtils.filterByKeyword(query, this.contacts);
        String currentLetter = "";
        // A header is added whenever a contact's letter differs from the one before it, so each
        // letter forms a single group only if the filtered list is ordered by letter. Example: if
        // indexLetter gives A, A, B for Alice, Amy and Bob, rows become [0, A, Alice, Amy, B, Bob,
        // status], with A at 1 and B at 4.
        for (Object item : filteredList) {
            JSONObject contact = (JSONObject) item;
            String letter = ChatUtils.indexLetter(ChatUtils.getDisplayName(contact));
            if (!letter.equals(currentLetter)) {
                this.letterPositions.put(letter, this.rows.size());
                this.rows.add(letter);
                currentLetter = letter;
            }
            this.rows.add(contact);
        }
        
        // The status line is the first case that applies: the error plus a retry hint, the loading
        // text, a no-match or no-contacts text depending on whether a query is typed, or the
        // contact count.
        String emptyMsg;
        if (!this.errorMessage.isEmpty()) {
            emptyMsg = ChatUtils.concat(new StringBuilder(), this.errorMessage, " · 点击重试");
        } else if (!this.contactsLoaded) {
            emptyMsg = "正在加载联系人…";
        } else if (filteredList.isEmpty()) {
            emptyMsg = query.length() > 0 ? "没有找到联系人" : "暂无联系人，点击右上角添加好友";
        } else {
            emptyMsg = filteredList.size() + " 位联系人";
        }
        this.rows.add(emptyMsg);
        
        this.adapter.notifyDataSetChanged();
        boolean isEmpty = filteredList.isEmpty();
        // The index is hidden when nothing matches, and the selection goes back to the star entry.
        this.letterIndex.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        highlightLetter("☆");
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable roundedBg = ChatUtils.solidDrawable(color);
        roundedBg.setCornerRadius(dp(radius));
        return roundedBg;
    }

    public final TextView createLabel(int textSize, int color, String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        return textView;
    }

    /**
     * Turns dp into pixels, rounded to the nearest pixel. At density 2.75, dp(14) is 38.5, which
     * rounds to 39.
     */
    public final int dp(int size) {
        return Math.round(size * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a bordered card of entry rows for indexes from fromIndex up to, but not including,
     * toIndex, so both must stay within the five labels. Each row gets an icon, a label, an
     * optional badge and an arrow, and a click reports the row's index through
     * IndexedClickListener.
     */
    public final LinearLayout createEntryRow(int fromIndex, int toIndex) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackground(roundedBackground(-1, 12));
        GradientDrawable gradientDrawable = roundedBackground(-1, 12);
        gradientDrawable.setStroke(dp(1), -1446165);
        linearLayout.setBackground(gradientDrawable);
        
        String[] labels = {"新朋友", "仅聊天", "黑名单", "群聊", "标签"};
        String[] icons = {"add", "chatlock", "shield", "group", "tag"};
        
        for (int i = fromIndex; i < toIndex; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(16);
            row.setPadding(dp(16), dp(6), dp(12), dp(6));
            row.setMinimumHeight(dp(50));
            int icColor = i == 4 ? -10966677 : -16755385;
            row.addView(new IconView2(getContext(), icons[i], icColor), new LinearLayout.LayoutParams(dp(20), dp(20)));
            
            TextView textView = createLabel(15, -15718858, labels[i]);
            textView.setTypeface(null, 0);
            textView.setPadding(dp(14), 0, 0, 0);
            ChatUtils.addWeighted(1.0f, 0, -2, row, textView);
            
            if (i == 0) {
                int count = this.requestCount;
                if (count > 0) {
                    // Counts above 99 show as 99+, so 150 is shown as 99+.
                    TextView badge = createLabel(12, -1, count > 99 ? "99+" : String.valueOf(count));
                    badge.setGravity(17);
                    badge.setBackground(roundedBackground(-40357, 16));
                    row.addView(badge, new LinearLayout.LayoutParams(dp(22), dp(22)));
                }
            }
            TextView arrow = createLabel(24, -5458498, "›");
            arrow.setGravity(17);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));
            
            row.setOnClickListener(new IndexedClickListener(this, i, 0));
            // For the first entry, the spoken description also gives the pending count when it is
            // above 0.
            row.setContentDescription(new StringBuilder().append(labels[i])
                    .append(i == 0 && this.requestCount > 0
                            ? ChatUtils.concat(new StringBuilder("，"), this.requestCount, " 个待处理申请") : "")
                    .toString());
            row.setFocusable(true);
            linearLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // Separators go only between rows, never after the last one.
            if (i < toIndex - 1) {
                View separator = new View(getContext());
                separator.setBackgroundColor(-1446416);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                layoutParams.leftMargin = dp(16);
                layoutParams.rightMargin = dp(16);
                linearLayout.addView(separator, layoutParams);
            }
        }
        return linearLayout;
    }

    /**
     * Compares each label's text with the letter, styles the match as selected and resets all the
     * others. A letter with no label leaves none selected.
     */
    public final void highlightLetter(String letter) {
        InterceptLayout interceptLayout = this.letterIndex;
        for (int i = 0; i < interceptLayout.getChildCount(); i++) {
            TextView childAt = (TextView) interceptLayout.getChildAt(i);
            boolean selected = childAt.getText().toString().equals(letter);
            childAt.setTextColor(selected ? -1 : -8812912);
            childAt.setBackground(selected ? roundedBackground(-16755385, 7) : null);
            childAt.setSelected(selected);
        }
    }

    /**
     * The star maps to row 0. A letter with no header in the current rows maps to -1, and then
     * neither the scroll nor the highlight changes.
     */
    public final void scrollToLetter(String letter) {
        int position;
        if (letter.equals("☆")) {
            position = 0;
        } else {
            Integer num = (Integer) this.letterPositions.getOrDefault(letter, -1);
            position = num;
        }
        if (position >= 0) {
            ((LinearLayoutManager) this.contactList.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            highlightLetter(letter);
        }
    }

    public final void updateIndexLayout() {
        if (this.indexUpdatePaused) {
            return;
        }
        RecyclerView recyclerView = this.contactList;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int i = 0;
        // findViewByPosition returns null when row 0 is scrolled off or not laid out, and then
        // anchorTop stays 0.
        View findViewByPosition = layoutManager.findViewByPosition(0);
        int anchorTop = 0;
        if (findViewByPosition instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) findViewByPosition;
            if (frameLayout.getChildCount() > 0) {
                LinearLayout linearLayout = (LinearLayout) frameLayout.getChildAt(0);
                LinearLayout linearLayout2 = (LinearLayout) linearLayout.getChildAt(0);
                View childAt = linearLayout2.getChildAt(2);
                // Adds up the tops of the nested views down to child 2 of the header's inner row,
                // which gives that view's top relative to the list, then adds 12dp. The index
                // starts there while the header is visible.
                anchorTop = findViewByPosition.getTop() + linearLayout.getTop() + linearLayout2.getTop() + childAt.getTop() + dp(12);
            }
        }
        // The index never starts above 8dp and keeps an 8dp gap at the bottom. Its height never
        // goes below 0.
        int indexTop = Math.max(dp(8), anchorTop);
        int indexHeight = Math.max(0, (recyclerView.getHeight() - indexTop) - dp(8));
        InterceptLayout interceptLayout = this.letterIndex;
        // Each label's size is its share of the height in dp minus 2, kept between 8 and 11. The
        // max with 1 avoids dividing by zero. Example: 1120px over 28 labels at density 2.5 is
        // 16dp, which gives 14 and then 11; 560px gives 8dp, then 6, then 8.
        float height = indexHeight / Math.max(1.0f, interceptLayout.getChildCount()) / getResources().getDisplayMetrics().density;
        while (i < interceptLayout.getChildCount()) {
            ((TextView) interceptLayout.getChildAt(i)).setTextSize(Math.min(11.0f, Math.max(8.0f, height - 2.0f)));
            i++;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) interceptLayout.getLayoutParams();
        // Params are set again only when they change, because each call to setLayoutParams
        // requests a new layout.
        if (layoutParams.topMargin != indexTop || layoutParams.height != indexHeight) {
            layoutParams.topMargin = indexTop;
            layoutParams.height = indexHeight;
            interceptLayout.setLayoutParams(layoutParams);
        }
    }
}
