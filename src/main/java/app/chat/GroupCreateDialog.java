/*
 * Builds and drives a picker for starting a group chat: a search field, a strip of chosen friends,
 * a contact list split into letter sections with an index bar, and a bottom bar with a count and a
 * create button. loadContacts requests /chat/contacts and hands the reply to a ResponseHandler.
 * filterContacts regroups the matches from allContacts into filteredContacts and sectionIndex for
 * the adapter and the index bar. toggleSelection edits the ordered selected map, and
 * refreshSelection redraws the strip and the create button. The closed and creating flags, read
 * through isAvailable, gate loading and selection, and close releases resources once.
 */
package app.chat;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.widget.MomentsAdapter;
import layout.LayoutChangeListener;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** 发起群聊专用选择器——大片联系人列表 + 索引滚动条 + 顶部已选横条 + 底部创建条。 */
public final class GroupCreateDialog implements AutoCloseable {
    /**
     * Not assigned in the constructor. close dismisses it only when it is set and showing.
     */
    public Dialog dialog;
    /**
     * closed makes close a one-time action and makes isAvailable false. creating blocks loading
     * and selection, and it switches the create button to its in-progress label.
     */
    public boolean closed, creating;
    public final ImageLoader imageLoader = new ImageLoader();
    public final MomentsAdapter adapter = new MomentsAdapter(2, this);
    /**
     * Full contact list. Filtering reads it without changing it, and toggleSelection searches it
     * by id.
     */
    public final ArrayList<JSONObject> allContacts = new ArrayList<>();
    /**
     * Holds a String section letter followed by the JSONObject contacts placed after it, in the
     * order the adapter shows them.
     */
    public final ArrayList<Object> filteredContacts = new ArrayList<>();
    /**
     * Keyed by contact id. Insertion order is kept, so the strip shows friends in the order they
     * were picked.
     */
    public final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();
    /**
     * Maps each section letter to the position of its header in filteredContacts, in first-seen
     * order, and also drives the letters of the index bar.
     */
    public final LinkedHashMap<String, Integer> sectionIndex = new LinkedHashMap<>();
    public final NativeChatActivity activity;
    public final ApiClient api;
    public final ChatActiveCheck isActive;
    public final NativeChatConsumer onSelectedListener;
    public final NativeChatConsumer onCreatedListener;
    public final LinearLayout root;
    public final EditText searchInput;
    public final LinearLayout selectedBar;
    public final TextView emptyView;
    public final RecyclerView contactList;
    public final LinearLayout indexBar;
    public final TextView selectedCountView;
    public final TextView createButton;

    /**
     * Builds the whole view tree into root and leaves dialog unset. The selection strip starts
     * hidden and the create button starts disabled.
     */
    public GroupCreateDialog(NativeChatActivity activity, ApiClient api, ChatActiveCheck isActive, NativeChatConsumer onSelectedListener, NativeChatConsumer onCreatedListener) {
        this.activity = activity; this.api = api; this.isActive = isActive;
        this.onSelectedListener = onSelectedListener; this.onCreatedListener = onCreatedListener;
        root = col(); root.setBackgroundColor(0xffffffff);

        // 顶栏
        LinearLayout header = row();
        TextView cancel = text(18, 0xff006b59, "取消"); cancel.setGravity(Gravity.CENTER); cancel.setOnClickListener(new ClickHandler3(this, 0));
        header.addView(cancel, new LinearLayout.LayoutParams(dp(72), dp(56)));
        TextView title = text(21, 0xff112337, "发起群聊"); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        // An empty 72dp spacer matches the cancel button's width, so the title stays centred in
        // the header.
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(72), 1));
        root.addView(header);

        LinearLayout search = row();
        search.setPadding(dp(14), 0, dp(12), 0); search.setBackground(rounded(0xfff0f4f5, 12));
        search.addView(new IconView2(activity, "search", 0xff7d8998), new LinearLayout.LayoutParams(dp(23), dp(23)));
        searchInput = new EditText(activity);
        searchInput.setSingleLine();
        searchInput.setHint("搜索联系人");
        searchInput.setTextSize(16);
        searchInput.setTextColor(0xff112337);
        searchInput.setHintTextColor(0xff7d8998);
        searchInput.setBackgroundColor(0);
        searchInput.setPadding(dp(12), 0, 0, 0);
        search.addView(searchInput, new LinearLayout.LayoutParams(0, dp(44), 1));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, -2);
        searchParams.setMargins(dp(16), dp(6), dp(16), dp(10));
        root.addView(search, searchParams);

        // 已选横条（空时隐藏）
        selectedBar = col(); selectedBar.setPadding(dp(14), dp(10), dp(14), dp(10));
        selectedBar.setBackground(rounded(0xffffffff, 12)); selectedBar.setElevation(dp(2));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.setMargins(dp(16), 0, dp(16), dp(12)); root.addView(selectedBar, slp);

        // 列表 + 索引条
        emptyView = text(14, 0xff7d8998, "正在加载联系人…"); emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(dp(16), dp(8), dp(16), dp(8)); root.addView(emptyView);
        emptyView.setOnClickListener(new ClickHandler3(this, 1));
        LinearLayout listRow = row();
        contactList = new RecyclerView(activity);
        contactList.setLayoutManager(new LinearLayoutManager(activity));
        contactList.setAdapter(adapter);
        // Item animations are off because every change refreshes the whole list with
        // notifyDataSetChanged.
        contactList.setItemAnimator(null);
        contactList.addItemDecoration(new ChatDividerDecoration(0, this));
        listRow.addView(contactList, new LinearLayout.LayoutParams(0, -1, 1));
        indexBar = col(); indexBar.setGravity(Gravity.CENTER);
        indexBar.addOnLayoutChangeListener(new LayoutChangeListener(2, this));
        listRow.addView(indexBar, new LinearLayout.LayoutParams(dp(26), -1));
        ChatUtils.addSized(-1, 0, 1.0f, root, listRow);

        // 底部创建条
        LinearLayout bar = col(); bar.setPadding(dp(18), dp(12), dp(18), dp(14)); bar.setBackground(rounded(0xfffcfdfd, 0));
        LinearLayout barRow = row();
        selectedCountView = text(15, 0xff7d8998, "已选 0 人"); barRow.addView(selectedCountView, new LinearLayout.LayoutParams(0, dp(48), 1)); selectedCountView.setGravity(Gravity.CENTER_VERTICAL);
        createButton = text(16, 0xffffffff, "创建群聊（0）"); createButton.setGravity(Gravity.CENTER); createButton.setTypeface(null, Typeface.BOLD);
        createButton.setPadding(dp(16), 0, dp(16), 0); createButton.setBackground(rounded(0xff006b59, 10)); createButton.setOnClickListener(new ClickHandler3(this, 2));
        barRow.addView(createButton, new LinearLayout.LayoutParams(-2, dp(46)));
        bar.addView(barRow); TextView hint = text(12, 0xff7d8998, "创建后可设置群名称、公告和群二维码。"); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(12), 0, 0); bar.addView(hint);
        root.addView(bar);
        // The watcher is attached only after every view it may touch exists. refreshSelection then
        // draws the empty initial state.
        searchInput.addTextChangedListener(new ChangeWatcher(6, this));
        refreshSelection();
    }

    public final CircleImageView avatar(JSONObject friend) {
        CircleImageView avatar = new CircleImageView(activity, false, 10);
        avatar.setBackground(rounded(0xffe6efeb, 10));
        String image = ApiClient.optStringOrEmpty("image", friend);
        // With an empty image string, no load starts and the rounded background stays as the
        // placeholder.
        if (!image.isEmpty()) imageLoader.loadThumbnail(avatar, image);
        return avatar;
    }

    public final GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        // The radius argument is in dp and is converted to pixels here.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public final LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    @Override public final void close() {
        // Repeated calls do nothing, so the image loader is closed only once.
        if (!closed) {
            closed = true;
            imageLoader.close();
            Dialog dialog = this.dialog;
            if (dialog != null && dialog.isShowing()) this.dialog.dismiss();
        }
    }

    public final int dp(float value) {
        // Example: at density 2.75, dp(46) is round(126.5), which is 127 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void loadContacts() {
        // Does nothing while a group is being created or once the picker is unusable. The loading
        // text is reset before each request.
        if (isAvailable() && !creating) {
            emptyView.setText("正在加载联系人…");
            api.get("/chat/contacts", new ResponseHandler(5, this));
        }
    }

    /** 按搜索词重建分组列表（首字母标题 + 联系人）和右侧索引条。 */
    public final void filterContacts() {
        filteredContacts.clear();
        sectionIndex.clear();
        // Matching is delegated to ChatUtils with the current search text. The order of the
        // matches sets the order of the sections.
        ArrayList matches = ChatUtils.filterByKeyword(searchInput.getText().toString(), allContacts);
        int size = matches.size();
        for (int i = 0; i < size; i++) {
            JSONObject friend = (JSONObject) matches.get(i);
            String letter = ChatUtils.indexLetter(ChatUtils.getDisplayName(friend));
            // A header is added only at a letter's first appearance, so contacts sit under their
            // own header only when matches arrive grouped by letter. Example: if indexLetter gives
            // A, A, B for Alice, Amy and Bob, filteredContacts becomes [A, Alice, Amy, B, Bob] and
            // sectionIndex becomes {A=0, B=3}.
            if (!sectionIndex.containsKey(letter)) {
                sectionIndex.put(letter, filteredContacts.size());
                filteredContacts.add(letter);
            }
            filteredContacts.add(friend);
        }
        adapter.notifyDataSetChanged();
        // When there are no contacts at all, the first message is chosen. Otherwise an empty
        // result means the search matched no one. The blank text covers the non-empty case, where
        // the view is hidden anyway.
        emptyView.setText(allContacts.isEmpty() ? "暂无好友，请先添加好友" : filteredContacts.isEmpty() ? "没有找到匹配的联系人" : "");
        emptyView.setVisibility(filteredContacts.isEmpty() ? View.VISIBLE : View.GONE);
        // The index bar is rebuilt from sectionIndex, so its letters always match the current
        // filter result.
        indexBar.removeAllViews();
        for (String letter : sectionIndex.keySet()) {
            TextView view = text(11, 0xff7d8998, letter);
            view.setGravity(Gravity.CENTER);
            view.setContentDescription("跳转到" + letter);
            view.setOnClickListener(new ActionClickListener5(this, letter, 10));
            indexBar.addView(view, new LinearLayout.LayoutParams(-1, dp(18)));
        }
    }

    public final LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final TextView text(int size, int color, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final void toggleSelection(String id) {
        // Uses the same gate as loading, so taps are ignored while creating or after close.
        if (isAvailable() && !creating) {
            if (!selected.containsKey(id)) {
                // Only adding is capped. With 49 already picked, a new id is refused with a toast
                // and nothing is redrawn, while removal still works.
                if (selected.size() >= 49) {
                    Toast.makeText(activity, "最多选择49位好友", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A linear search of allContacts finds the contact object. An id that is not in
                // the list is silently not selected, but the views below are still refreshed.
                JSONObject match = null;
                for (JSONObject friend : allContacts) {
                    if (id.equals(friend.optString("id"))) { match = friend; break; }
                }
                if (match != null) selected.put(id, match);
            } else {
                selected.remove(id);
            }
            refreshSelection();
            // The whole list is refreshed so its rows can reflect the changed selection.
            adapter.notifyDataSetChanged();
        }
    }

    public final void refreshSelection() {
        // The strip is rebuilt from scratch on every change instead of being updated in place.
        selectedBar.removeAllViews();
        // An empty selection hides the bar entirely, even though its views are still rebuilt.
        selectedBar.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        selectedBar.addView(text(13, 0xff7d8998, "已选择 " + selected.size() + " 位好友"));
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = row();
        strip.setPadding(0, dp(10), 0, 0);
        for (JSONObject friend : selected.values()) {
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            FrameLayout frame = new FrameLayout(activity);
            CircleImageView avatar = avatar(friend);
            FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(dp(46), dp(46));
            avatarParams.gravity = Gravity.CENTER;
            frame.addView(avatar, avatarParams);
            TextView remove = text(17, 0xffffffff, "×");
            remove.setGravity(Gravity.CENTER);
            remove.setBackground(rounded(0xff8b959e, 20));
            frame.addView(remove, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT));
            item.addView(frame, new LinearLayout.LayoutParams(dp(60), dp(52)));
            TextView name = text(13, 0xff112337, ChatUtils.getDisplayName(friend));
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            item.addView(name, new LinearLayout.LayoutParams(dp(64), dp(24)));
            item.setContentDescription("取消选择" + ChatUtils.getDisplayName(friend));
            item.setOnClickListener(new ActionClickListener5(this, friend, 9));
            strip.addView(item, new LinearLayout.LayoutParams(dp(72), -2));
        }
        scroll.addView(strip, new FrameLayout.LayoutParams(-2, dp(90)));
        selectedBar.addView(scroll);
        selectedCountView.setText("已选 " + selected.size() + " 人");
        // While creating, the in-progress label replaces the count. The button is enabled only
        // with at least one pick and no creation running, and it is dimmed to 40% alpha otherwise.
        createButton.setText(creating ? "创建中…" : "创建群聊（" + selected.size() + "）");
        createButton.setEnabled(!creating && !selected.isEmpty());
        createButton.setAlpha(createButton.isEnabled() ? 1.0f : 0.4f);
    }

    public final boolean isAvailable() {
        // All three must hold: not closed, the activity not finishing, and the caller-supplied
        // check returning true.
        return !closed && !activity.isFinishing() && isActive.getAsBoolean();
    }
}
