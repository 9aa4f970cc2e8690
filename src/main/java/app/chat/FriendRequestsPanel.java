/*
 * Builds and runs a friend-requests screen: a header with back and add-friend controls, a search
 * box, two tabs, and a scrolling list of request rows built from the JSON objects in
 * receivedRequests and sentRequests. render() throws away and rebuilds the whole list from that
 * state, and addSection() builds one card of rows filtered by the search text. Dialogs go through
 * showDialog(), which records them so close() can dismiss them. loadRequests(), respondToRequest()
 * and openProfile() call ApiClient with callback objects. The dialog and network entry points all
 * check isActive() first, so nothing new is shown or sent after close() or once the activity is
 * finishing.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.capture.TaskDispatcher;
import app.media.SortComparator;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendRequestsPanel implements AutoCloseable {
    public final Activity activity;
    public final ApiClient apiClient;
    public final FlagSupplier sessionHolder;
    public final Runnable onFinish;
    public final FriendProfileConsumer callbacks;
    public final Consumer resultConsumer;
    public final LinearLayout rootLayout;
    public final IconTextView pendingTab;
    public final IconTextView allTab;
    public final LinearLayout listContainer;
    public final EditText searchInput;
    /**
     * Loads avatar images for the rows; close() shuts it down together with the panel.
     */
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * Avatars handed to imageLoader during the last render; the next render calls loadThumbnail on
     * each of them before dropping the list.
     */
    public final ArrayList avatarViews = new ArrayList<>();
    /**
     * Dialogs opened through showDialog(), kept so close() can dismiss any still on screen.
     */
    public final ArrayList dialogs = new ArrayList<>();
    /**
     * Ids of requests with a respond call in flight. addSection dims their status pills to half
     * opacity and gives them no click listeners.
     */
    public final HashSet busyIds = new HashSet<>();
    public boolean closed;
    /**
     * Received and sent requests as JSON objects. addSection decides a row's direction by checking
     * membership in sentRequests.
     */
    public ArrayList receivedRequests = new ArrayList<>();
    public ArrayList sentRequests = new ArrayList<>();
    public boolean loaded;
    /**
     * True when the all-records tab is selected, false for the pending tab.
     */
    public boolean showingAll;
    /**
     * Shown by render in the pending tab label, as 待处理（n）.
     */
    public int pendingCount;
    /**
     * Raised by each loadRequests() call and by close(), so the number an earlier load carries no
     * longer matches the current value.
     */
    public int requestSeq;
    public Dialog dialog;
    /**
     * Filter in the all-records tab: 0 shows both lists, 1 only received, 2 only sent, following
     * the checks in render.
     */
    public int filterIndex;
    public Runnable dismissCallback;

    public FriendRequestsPanel(NativeChatActivity activity, ApiClient apiClient, FlagSupplier sessionHolder, Runnable onFinish,
            FriendProfileConsumer callbacks, Consumer resultConsumer) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.sessionHolder = sessionHolder;
        this.onFinish = onFinish;
        this.callbacks = callbacks;
        this.resultConsumer = resultConsumer;
        this.rootLayout = new LinearLayout(activity);
        // Orientation 1 is vertical, so the header, search box, tabs, divider and scroll area
        // stack top to bottom.
        this.rootLayout.setOrientation(1);
        this.rootLayout.setBackgroundColor(-460298);
        this.rootLayout.setPadding(0, dp(8), 0, 0);
        FrameLayout header = new FrameLayout(activity);
        IconView2 back = new IconView2(activity, "back", -15652805);
        back.setPadding(dp(14), dp(14), dp(14), dp(14));
        back.setContentDescription("返回联系人");
        back.setImportantForAccessibility(1);
        back.setOnClickListener(new CloseClickListener(this, 1));
        // Gravity 8388627 is start plus vertical center, which pins the back button to the left of
        // the header.
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(dp(48), dp(52), 8388627);
        backLayoutParams.leftMargin = dp(4);
        header.addView(back, backLayoutParams);
        TextView title = createText(20, -15652805, "新朋友");
        title.setGravity(17);
        title.setTypeface(null, 1);
        // The title is centered in the header (gravity 17), and the add-friend row is placed at
        // the right end (gravity 8388629, end plus vertical center).
        header.addView(title, new FrameLayout.LayoutParams(dp(92), dp(52), 17));
        LinearLayout addFriend = createCenteredRow();
        addFriend.setGravity(17);
        addFriend.addView(new IconView2(activity, "add", -16294836), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView addText = createText(14, -16294836, "添加好友");
        addText.setPadding(dp(5), 0, 0, 0);
        addFriend.addView(addText);
        // The row and its label share one dispatcher, so tapping either runs the same add-friend
        // action.
        TaskDispatcher showAddDialog = new TaskDispatcher(25, this);
        addFriend.setContentDescription("添加好友");
        addFriend.setOnClickListener(new RunOnClickListener(showAddDialog, 0));
        addText.setOnClickListener(new RunOnClickListener(showAddDialog, 1));
        FrameLayout.LayoutParams addFriendLayoutParams = new FrameLayout.LayoutParams(dp(100), dp(48), 8388629);
        addFriendLayoutParams.rightMargin = dp(12);
        header.addView(addFriend, addFriendLayoutParams);
        this.rootLayout.addView(header, new LinearLayout.LayoutParams(-1, dp(68)));
        LinearLayout searchBox = createCenteredRow();
        searchBox.setPadding(dp(12), 0, dp(10), 0);
        searchBox.setBackground(roundedBackground(-1183508, 14));
        searchBox.addView(new IconView2(activity, "search", -8880510), new LinearLayout.LayoutParams(dp(22), dp(22)));
        this.searchInput = new EditText(activity);
        this.searchInput.setSingleLine(true);
        this.searchInput.setTextSize(15.0f);
        this.searchInput.setTextColor(-15652805);
        this.searchInput.setHintTextColor(-8880510);
        this.searchInput.setHint("搜索昵称或期聊号");
        this.searchInput.setBackgroundColor(0);
        this.searchInput.setPadding(dp(10), dp(12), 0, dp(12));
        // Caps search text at 100 characters, which bounds the string matched against every row on
        // each render.
        this.searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        searchBox.addView(this.searchInput, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(-1, dp(48));
        searchLayoutParams.setMargins(dp(16), dp(16), dp(16), dp(10));
        this.rootLayout.addView(searchBox, searchLayoutParams);
        LinearLayout tabRow = createCenteredRow();
        this.pendingTab = createTabButton("待处理（0）", false);
        this.allTab = createTabButton("全部记录", true);
        tabRow.addView(this.pendingTab, new LinearLayout.LayoutParams(0, dp(54), 1.0f));
        tabRow.addView(this.allTab, new LinearLayout.LayoutParams(0, dp(54), 1.0f));
        tabRow.setPadding(dp(16), 0, dp(16), 0);
        this.rootLayout.addView(tabRow);
        View divider = new View(activity);
        divider.setBackgroundColor(-1643281);
        this.rootLayout.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        ScrollView scrollView = new ScrollView(activity);
        this.listContainer = new LinearLayout(activity);
        this.listContainer.setOrientation(1);
        this.listContainer.setPadding(dp(16), dp(18), dp(16), dp(24));
        scrollView.setFillViewport(true);
        scrollView.addView(this.listContainer);
        // Height 0 with weight 1 lets the scroll area take all the vertical space left below the
        // fixed header, search box and tabs.
        this.rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The watcher is attached only after listContainer exists, because text changes lead to
        // rebuilding the list.
        this.searchInput.addTextChangedListener(new ChangeWatcher(14, this));
        // The first render runs with loaded still false, so it shows only the loading placeholder.
        // It has to stay after every view field is assigned, because render uses all of them.
        render();
    }

    /**
     * Keeps only the entries that are JSON objects, in their original order. A null array gives an
     * empty list. For example, [{a}, 5, null, {b}] gives two objects, because optJSONObject
     * returns null for non-object entries.
     */
    public static ArrayList toJsonObjectList(JSONArray array) {
        ArrayList list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    list.add(array.optJSONObject(i));
                }
            }
        }
        return list;
    }

    /**
     * Takes the corner radius in dp and converts it to pixels, so the corners look the same on
     * every screen density.
     */
    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * A sent request gets a two-button dialog: cancel, or withdraw the request. A received request
     * also gets a neutral reject button next to accept. The dialog goes through showDialog so that
     * close() can dismiss it.
     */
    public final void showRequestActionDialog(JSONObject request, boolean sent) {
        if (!isActive()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setTitle(sent ? "撤销好友申请？" : "处理好友申请")
                .setMessage(request.optString("name"))
                .setNegativeButton("取消", null)
                .setPositiveButton(sent ? "撤销申请" : "接受",
                        new DialogClickHandler(3, this, request, sent));
        if (!sent) {
            builder.setNeutralButton("拒绝", new DialogChoiceListener(this, request, 15));
        }
        showDialog(builder.create());
    }

    public final void respondToRequest(String action, JSONObject request) {
        // Each request id is handled at most once while it is in flight.
        if (isActive() && this.busyIds.add(request.optString("id"))) {
            // Renders right away so the row's pill is dimmed and loses its listeners before the
            // server answers.
            render();
            // The id is URI-encoded so that any character in it stays one path segment.
            String path = "/chat/friend-requests/" + Uri.encode(request.optString("id"));
            JSONObject body = ApiClient.jsonOf("action", action);
            ResultDispatcher callback = new ResultDispatcher(this, request, 14);
            this.apiClient.post("POST", path, body, callback);
        }
    }

    @Override
    public final void close() {
        // Guarded by the closed flag so repeated close() calls do nothing after the first one.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.requestSeq++;
        // Loops over a copy of dialogs, so listeners fired by dismiss() can change the list
        // without breaking the iteration.
        Iterator it = new ArrayList(this.dialogs).iterator();
        while (it.hasNext()) {
            ((Dialog) it.next()).dismiss();
        }
        this.dialogs.clear();
        // The image loader is closed only here. Once closed is set, isActive() is false, so no
        // later dialog or request will run.
        this.imageLoader.close();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding. For example, at
     * density 2.75, dp(14) is 38.5, which rounds to 39.
     */
    public final int dp(int value) {
        return Math.round(value * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void loadRequests() {
        if (!isActive()) {
            return;
        }
        // The sequence number identifies this load to its callback.
        int version = ++this.requestSeq;
        ResponseDispatcher callback = new ResponseDispatcher(this,
                version, 5);
        this.apiClient.get("/chat/friend-requests", callback);
    }

    /**
     * Rebuilds every list view from the current fields: tab styling, then either a loading
     * placeholder, the filtered all-records list, or the pending section plus recent history. It
     * ends with a footer note.
     */
    public final void render() {
        Iterator it = this.avatarViews.iterator();
        while (it.hasNext()) {
            this.imageLoader.loadThumbnail((ImageView) it.next(), "");
        }
        this.avatarViews.clear();
        this.listContainer.removeAllViews();
        this.pendingTab.setText("待处理（" + this.pendingCount + "）");
        this.pendingTab.setTextColor(this.showingAll ? -8880510 : -16294836);
        this.allTab.setTextColor(this.showingAll ? -16294836 : -8880510);
        this.pendingTab.setTypeface(null, !this.showingAll ? 1 : 0);
        this.allTab.setTypeface(null, this.showingAll ? 1 : 0);
        // Bold and selected state follow showingAll, so exactly one of the two tabs looks active.
        this.pendingTab.setSelected(!this.showingAll);
        this.allTab.setSelected(this.showingAll);
        if (!this.loaded) {
            TextView loading = createText(14, -8880510, "正在加载申请…");
            loading.setPadding(0, dp(14), 0, dp(14));
            this.listContainer.addView(loading);
            // Returns before the footer note, so while loading only the placeholder is shown.
            return;
        }
        if (this.showingAll) {
            ArrayList allRequests = new ArrayList();
            LinearLayout segmented = createCenteredRow();
            String[] labels = { "全部", "收到的", "发出的" };
            // Builds the three filter chips. The selected chip is filled and the others get a 1dp
            // outline. The first chip is narrower (62dp against 76dp).
            for (int i = 0; i < 3; i++) {
                String label = labels[i];
                TextView item = createText(14, this.filterIndex == i ? -16294836 : -8880510, label);
                item.setGravity(17);
                GradientDrawable background = roundedBackground(this.filterIndex == i ? -1970721 : -460298, 20);
                if (this.filterIndex != i) {
                    background.setStroke(dp(1), -1907230);
                }
                item.setBackground(background);
                item.setOnClickListener(new IndexedClickListener(this, i, 2));
                item.setSelected(this.filterIndex == i);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dp(i == 0 ? 62 : 76), dp(36));
                itemParams.rightMargin = dp(8);
                segmented.addView(item, itemParams);
            }
            LinearLayout.LayoutParams segmentedParams = new LinearLayout.LayoutParams(-1, -2);
            segmentedParams.bottomMargin = dp(18);
            this.listContainer.addView(segmented, segmentedParams);
            if (this.filterIndex != 2) {
                allRequests.addAll(this.receivedRequests);
            }
            if (this.filterIndex != 1) {
                allRequests.addAll(this.sentRequests);
            }
            // After merging, both directions are sorted together. Passing an empty title to
            // addSection means no heading is drawn.
            allRequests.sort(new SortComparator(2));
            addSection("", allRequests);
        } else {
            ArrayList pending = new ArrayList();
            ArrayList history = new ArrayList();
            // The pending tab looks only at received requests. Each one goes to pending or history
            // depending on whether its status is exactly "pending".
            Iterator it3 = this.receivedRequests.iterator();
            while (it3.hasNext()) {
                JSONObject request = (JSONObject) it3.next();
                if (request.optString("status").equals("pending")) {
                    pending.add(request);
                } else {
                    history.add(request);
                }
            }
            history.sort(new SortComparator(3));
            // The empty-inbox banner appears only when nothing is pending and the search box is
            // empty. With search text and nothing pending, addSection instead shows its no-match
            // message.
            if (pending.isEmpty() && this.searchInput.getText().length() == 0) {
                LinearLayout empty = createCenteredRow();
                empty.setPadding(dp(14), 0, dp(14), 0);
                empty.setBackground(roundedBackground(-1380119, 12));
                empty.addView(new IconView2(this.activity, "requestInbox", -16294836),
                        new LinearLayout.LayoutParams(dp(20), dp(20)));
                TextView emptyText = createText(14, -10389650, "暂无待处理申请");
                emptyText.setPadding(dp(12), 0, 0, 0);
                empty.addView(emptyText);
                this.listContainer.addView(empty, new LinearLayout.LayoutParams(-1, dp(40)));
            } else {
                addSection("待处理", pending);
            }
            // Only the first three sorted history entries are passed on, and the search filter
            // runs afterwards, so with 5 history items and a search, only those 3 are matched.
            // With 2 items, both pass; with 0, the section shows 暂无记录.
            addSection("最近记录", history.subList(0, Math.min(history.size(), 3)));
        }
        TextView note = createText(12, -8880510, "仅展示最近收到和发出的各100条申请。");
        note.setPadding(dp(5), dp(16), dp(5), 0);
        this.listContainer.addView(note);
    }

    public final LinearLayout createCenteredRow() {
        LinearLayout row = new LinearLayout(this.activity);
        row.setGravity(16);
        return row;
    }

    /**
     * Adds an optional heading and then one rounded card. The card holds a row for each request
     * that matches the search, with a divider between rows, or a single empty-state line if no
     * request matches.
     */
    public final void addSection(String title, List requests) {
        if (!title.isEmpty()) {
            TextView heading = createText(14, -8880510, title);
            heading.setPadding(0, dp(22), 0, dp(10));
            this.listContainer.addView(heading);
        }
        LinearLayout section = new LinearLayout(this.activity);
        section.setOrientation(1);
        section.setPadding(dp(12), 0, dp(8), 0);
        GradientDrawable background = roundedBackground(-1, 12);
        background.setStroke(dp(1), -1972510);
        section.setBackground(background);
        Iterator it = requests.iterator();
        int added = 0;
        while (it.hasNext()) {
            JSONObject request = (JSONObject) it.next();
            // Match the search text against name and handle.
            if (!(request.optString("name") + " " + ApiClient.optStringOrEmpty("handle", request)).toLowerCase(Locale.ROOT)
                    .contains(ChatUtils.textOf(this.searchInput).toLowerCase(Locale.ROOT))) {
                continue;
            }
            // added counts only rows that passed the filter. That way the divider goes before
            // every matched row except the first one, and the empty message depends on matches,
            // not on list size.
            int added2 = added + 1;
            if (added > 0) {
                View divider = new View(this.activity);
                divider.setBackgroundColor(-1643281);
                section.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            }
            boolean sent = this.sentRequests.contains(request);
            LinearLayout row = createCenteredRow();
            row.setGravity(16);
            row.setPadding(0, dp(14), 0, dp(14));
            row.setMinimumHeight(dp(82));
            row.setOnClickListener(new ClickAction(this, request, sent, 0));
            CircleImageView avatar = new CircleImageView(this.activity, false, 9);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String image = ApiClient.optStringOrEmpty("image", request);
            // The cache key is the other party's id: the recipient for a sent request and the
            // sender for a received one.
            String cacheKey = request.optString(sent ? "recipient_id" : "sender_id");
            this.imageLoader.loadSmall(avatar, image, cacheKey);
            // Recorded so the next render can run loadThumbnail on this view before discarding it.
            this.avatarViews.add(avatar);
            avatar.setContentDescription("查看" + request.optString("name") + "资料");
            avatar.setOnClickListener(new ClickAction(this, request, sent, 1));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(46), dp(48)));
            LinearLayout info = new LinearLayout(this.activity);
            info.setOrientation(1);
            info.setPadding(dp(10), 0, dp(4), 0);
            // Falls back to 用户 when the request has no name.
            TextView nameText = createText(16, -15652805, request.optString("name", "用户"));
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setTypeface(null, 1);
            nameText.setOnClickListener(new ClickAction(this, request, sent, 2));
            info.addView(nameText);
            String message = ApiClient.optStringOrEmpty("message", request);
            if (message.isEmpty()) {
                // With no message in the request, the subtitle uses a default text that depends on
                // the request's direction.
                message = sent ? "你发送了好友申请" : "请求添加你为好友";
            }
            TextView subtitle = createText(13, -8880510, message);
            subtitle.setMaxLines(1);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPadding(0, dp(4), 0, 0);
            info.addView(subtitle);
            long updatedAt = request.optLong("updated_at");
            // updated_at is read as epoch milliseconds. A missing value or one at or below zero
            // leaves the time blank.
            String relativeTime = updatedAt > 0
                    ? new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(updatedAt))
                    : "";
            StringBuilder timeLabel = new StringBuilder();
            // The 发出/收到 direction prefix is shown only in the all-records tab, where both
            // directions are mixed together.
            String direction = this.showingAll ? (sent ? "发出 · " : "收到 · ") : "";
            TextView timeText = createText(12, -8880510, ChatUtils.concat(timeLabel, direction, relativeTime));
            timeText.setPadding(0, dp(4), 0, 0);
            timeText.setSingleLine(true);
            timeText.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(timeText);
            ChatUtils.addSized(0, -2, 1.0f, row, info);
            boolean pendingStatus = request.optString("status").equals("pending");
            String status = request.optString("status");
            boolean acceptedStatus = status.equals("accepted");
            int statusTextColor = acceptedStatus ? -16294836 : (pendingStatus && sent ? -10330284 : (pendingStatus ? -1 : -8880510));
            LinearLayout statusPill = createCenteredRow();
            statusPill.setGravity(17);
            statusPill.setBackground(roundedBackground(acceptedStatus ? -1576731 : (pendingStatus && sent ? -921883 : (pendingStatus ? -16294836 : -986642)), 18));
            // Only accepted requests (check icon) and pending sent requests (clock icon) get an
            // icon. The label gets left padding only in those cases, to leave room for the icon.
            if (acceptedStatus || (pendingStatus && sent)) {
                statusPill.addView(new IconView2(this.activity, acceptedStatus ? "requestCheck" : "requestClock", statusTextColor),
                        new LinearLayout.LayoutParams(dp(13), dp(13)));
            }
            String statusLabel = request.optString("status");
            statusLabel.getClass();
            String pillText;
            // A pending request reads 等待验证 when it was sent and 接受 when received, and any status
            // not listed reads 状态未知.
            switch (statusLabel) {
                case "accepted":
                    pillText = "已通过";
                    break;
                case "pending":
                    pillText = sent ? "等待验证" : "接受";
                    break;
                case "rejected":
                    pillText = "已拒绝";
                    break;
                case "cancelled":
                    pillText = "已撤销";
                    break;
                default:
                    pillText = "状态未知";
                    break;
            }
            TextView pillLabel = createText(12, statusTextColor, pillText);
            pillLabel.setGravity(17);
            if (acceptedStatus || (pendingStatus && sent)) {
                pillLabel.setPadding(dp(4), 0, 0, 0);
            }
            statusPill.addView(pillLabel);
            statusPill.setAlpha(this.busyIds.contains(request.optString("id")) ? 0.5f : 1.0f);
            // Only pending, non-busy requests get click listeners on the pill and its label.
            // Finished requests, and requests with a call in flight, show a pill that does nothing
            // when tapped.
            if (pendingStatus && !this.busyIds.contains(request.optString("id"))) {
                statusPill.setOnClickListener(new ClickAction(this, request, sent, 3));
                pillLabel.setOnClickListener(new ClickAction(this, request, sent, 4));
            }
            StringBuilder pillDescription = new StringBuilder();
            String statusDesc = request.optString("status");
            statusDesc.getClass();
            String descText;
            // The content description uses the same label text as the pill, followed by the name,
            // for screen readers.
            switch (statusDesc) {
                case "accepted":
                    descText = "已通过";
                    break;
                case "pending":
                    descText = sent ? "等待验证" : "接受";
                    break;
                case "rejected":
                    descText = "已拒绝";
                    break;
                case "cancelled":
                    descText = "已撤销";
                    break;
                default:
                    descText = "状态未知";
                    break;
            }
            pillDescription.append(descText).append(" ").append(request.optString("name"));
            statusPill.setContentDescription(pillDescription.toString());
            // The pill is 62dp wide for a received pending request and 70dp in all other cases.
            row.addView(statusPill, new LinearLayout.LayoutParams(dp(pendingStatus && !sent ? 62 : 70), dp(28)));
            IconView2 chevron = new IconView2(this.activity, "back", -8880510);
            // The chevron reuses the back icon turned 180 degrees, so it points right.
            chevron.setRotation(180.0f);
            chevron.setPadding(dp(3), dp(12), 0, dp(12));
            row.addView(chevron, new LinearLayout.LayoutParams(dp(16), dp(40)));
            section.addView(row);
            added = added2;
        }
        if (added == 0) {
            // With search text, the message says there are no matching records; otherwise it says
            // there are no records.
            TextView noRecords = createText(14, -8880510, this.searchInput.getText().length() > 0 ? "没有匹配记录" : "暂无记录");
            noRecords.setPadding(dp(8), dp(20), dp(8), dp(20));
            section.addView(noRecords);
        }
        this.listContainer.addView(section);
    }

    /**
     * When the panel is inactive, the dialog is neither recorded nor shown. Otherwise it is
     * recorded before show(), and its dismiss handler is attached then, so close() can reach it.
     */
    public final void showDialog(AlertDialog dialog) {
        if (!isActive()) {
            return;
        }
        this.dialogs.add(dialog);
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 8));
        dialog.show();
    }

    /**
     * The showAll flag is bound to the click handler. The gray color set here is replaced by
     * render, which styles both tabs on every pass.
     */
    public final IconTextView createTabButton(String text, boolean showAll) {
        IconTextView button = new IconTextView(this, this.activity);
        button.setText(text);
        button.setTextSize(16.0f);
        button.setTextColor(-8880510);
        button.setGravity(17);
        button.setOnClickListener(new ClickHandler2(this, showAll, 2));
        return button;
    }

    public final TextView createText(int textSize, int color, String text) {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        return view;
    }

    /**
     * Active means not closed, the activity not finishing, and the dialog manager held in
     * sessionHolder allowing dialogs to show. All three must hold.
     */
    public final boolean isActive() {
        return !this.closed && !this.activity.isFinishing()
                && ((ChatDialogManager) this.sessionHolder.target).canShow();
    }

    public final void openProfile(String userId) {
        if (!isActive()) {
            return;
        }
        // Requests the relationship record for the given user, with the id URI-encoded into the
        // path.
        String path = "/chat/relationships/" + Uri.encode(userId);
        ResponseHandler callback = new ResponseHandler(10, this);
        this.apiClient.get(path, callback);
    }
}
