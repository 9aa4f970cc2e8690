/*
 * Builds a group profile screen entirely in code and keeps it in step with the server. The
 * constructor creates a fixed header and a scrollable `content` column. render() wipes and
 * rebuilds that column from the `group`, `selfMember` and `conversation` JSON each time it runs.
 * Network work goes through `api` with callback objects. `generation` tags group fetches so
 * close() can invalidate them, and `busy` lets only one change request run at a time. Dialogs are
 * recorded in `dialogs` so close() can dismiss them, and isAlive() gates network requests and
 * dialogs once the page is closed or its activity is finishing.
 */
package app.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupInfoPage implements AutoCloseable {

    public final NativeChatActivity activity;

    public final ApiClient api;

    public final JSONObject conversation;

    public final String groupId;

    public final String userId;

    public final NativeChatConsumer onSave;

    public final NativeChatConsumer onLeave;

    public final NativeChatConsumer onMute;

    public final NativeChatConsumer onReport;

    /**
     * Checked on every isAlive() call, so the page stops issuing requests and dialogs as soon as
     * this reports false.
     */
    public final SessionMatchCondition canShow;

    /**
     * Loads every avatar on the page and is closed by close(), so no image work should be started
     * through it after the page is closed.
     */
    public final ImageLoader imageLoader = new ImageLoader();

    public final LinearLayout root;

    public final LinearLayout content;

    /**
     * Dialogs opened through showDialog(); close() dismisses each one that is still here.
     */
    public final ArrayList<Dialog> dialogs = new ArrayList<>();

    /**
     * Each avatar built by avatarView() since the last render(); render() resets and forgets them
     * before building new ones.
     */
    public final ArrayList<ImageView> avatarViews = new ArrayList<>();

    public final ActionConsumer host;

    public final ChatActionRunnable router;

    /**
     * Held apart from `dialogs`; close() dismisses it only if it is non-null and still showing.
     */
    public Dialog dialog;

    public boolean closed;

    /**
     * Raised by refreshGroup() for each fetch and by close(), so a response carrying an older
     * token no longer matches the current value.
     */
    public int generation;

    /**
     * Starts empty; render() reads `title`, `members`, `owner`, `restricted` and `announcement`
     * from it.
     */
    public JSONObject group = new JSONObject();

    /**
     * The current user's own member record; render() reads `nickname` and `showNames` from it.
     */
    public JSONObject selfMember = new JSONObject();

    /**
     * Until true, render() shows only a loading line, and isOwner() and canEdit() both return
     * false.
     */
    public boolean loaded;

    /**
     * Set by sendPatch() before a request; while true, the member add and remove cells and all
     * switches are built disabled.
     */
    public boolean busy;

    public GroupInfoPage(
            NativeChatActivity activity,
            ApiClient api,
            JSONObject conversation,
            String userId,
            SessionMatchCondition canShow,
            ActionConsumer host,
            ChatActionRunnable router,
            NativeChatConsumer onSave,
            NativeChatConsumer onLeave,
            NativeChatConsumer onMute,
            NativeChatConsumer onReport) {
        this.activity = activity;
        this.api = api;
        this.conversation = conversation;
        // optString yields an empty string when the conversation has no `id`, so later paths would
        // then end in an empty segment.
        groupId = conversation.optString("id");
        this.userId = userId;
        this.canShow = canShow;
        this.host = host;
        this.router = router;
        this.onSave = onSave;
        this.onLeave = onLeave;
        this.onMute = onMute;
        this.onReport = onReport;

        this.root = newColumn();
        root.setBackgroundColor(0xFFF6F9F5);
        LinearLayout header = newRow();
        TextView back = textView(32, 0xFF075C4C, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回聊天");
        // The back arrow and the "view all members" link share ActionClickListener6 and differ
        // only in the selector value passed.
        back.setOnClickListener(new ActionClickListener6(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView title = textView(22, 0xFF075C4C, "群资料");
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Balances the back button so the title stays centred.
        View headerSpacer = new View(activity);
        header.addView(headerSpacer, new LinearLayout.LayoutParams(dp(52), dp(52)));
        root.addView(header);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        content = newColumn();
        content.setPadding(dp(14), dp(12), dp(14), dp(20));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll view fill whatever height the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // `loaded` is still false here, so the first render shows only the loading text.
        render();
    }

    public final void refreshGroup() {
        if (!isAlive()) {
            return;
        }
        // The token is captured before the request so the response can be compared against the
        // latest `generation`.
        int token = ++generation;
        api.get("/chat/groups/" + Uri.encode(groupId),
                new ResponseDispatcher(this, token, 1));
    }

    public static String displayName(JSONObject member) {
        // A non-empty nickname wins; otherwise `name` is used, and "成员" when neither is present.
        // Example: {"name":"Lin"} gives "Lin", and {} gives "成员".
        String nickname = ApiClient.optStringOrEmpty("nickname", member);
        return nickname.isEmpty() ? member.optString("name", "成员") : nickname;
    }

    public final boolean isOwner() {
        // True only after load, and only when `owner` equals this user's id exactly.
        return loaded && userId.equals(group.optString("owner"));
    }

    public final boolean canEdit() {
        // A missing `restricted` flag reads as false, so a loaded group is editable unless the
        // server marks it restricted.
        return loaded && !group.optBoolean("restricted");
    }

    public final void render() {
        // Each old avatar is pointed at an empty source before the list is dropped, so loads aimed
        // at views about to be discarded are replaced.
        for (ImageView view : avatarViews) {
            imageLoader.loadThumbnail(view, "");
        }
        avatarViews.clear();
        content.removeAllViews();
        if (!loaded) {
            TextView loading = textView(16, 0xFF7C8797, "正在读取群资料…");
            loading.setPadding(dp(14), dp(24), 0, 0);
            content.addView(loading);
            return;
        }

        LinearLayout profileCard = newCard();
        LinearLayout top = newRow();
        GridLayout avatarGrid = new GridLayout(activity);
        avatarGrid.setColumnCount(3);
        avatarGrid.setBackground(roundedBox(0xFFE3ECE4, 12));
        avatarGrid.setPadding(dp(4), dp(4), dp(4), dp(4));
        ArrayList<JSONObject> all = toObjectList(group.optJSONArray("members"));
        // Shows up to nine members in a 3-column grid. Each cell is 20dp plus 1dp margins on both
        // sides, so 22dp per cell: 66dp plus 8dp padding, which fits the 76dp box.
        for (int i = 0; i < Math.min(9, all.size()); i++) {
            CircleImageView avatar = avatarView(4, all.get(i));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(20);
            params.height = dp(20);
            params.setMargins(dp(1), dp(1), dp(1), dp(1));
            avatarGrid.addView(avatar, params);
        }
        top.addView(avatarGrid, new LinearLayout.LayoutParams(dp(76), dp(76)));

        LinearLayout titleBlock = newColumn();
        titleBlock.setPadding(dp(14), 0, 0, 0);
        TextView name = textView(19, 0xFF122636, group.optString("title"));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        titleBlock.addView(name);
        // Counts only entries that toObjectList() kept, that is, the JSON objects in `members`.
        TextView count = textView(14, 0xFF7C8797, all.size() + " 位成员");
        count.setPadding(0, dp(5), 0, 0);
        top.addView(titleBlock, ChatUtils.addWithParams(1.0F, 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, titleBlock, count));
        profileCard.addView(top);

        // Copied into a new list so the preview does not stay a view over `all`.
        ArrayList<JSONObject> preview = new ArrayList<>(all.subList(0, Math.min(6,
                all.size())));
        // Owners get both an add and a remove cell; other members get only add.
        int actionCount = isOwner() ? 2 : 1;
        int total = preview.size() + actionCount;
        int columns = 4;
        // Lays out preview members, then action cells, four per row. Example: an owner with 6
        // members gives total 8, which is two full rows. A non-owner with 6 members gives total 7,
        // so the second row has 3 cells and one spacer.
        for (int rowStart = 0; rowStart < total; rowStart += columns) {
            LinearLayout row = newRow();
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < columns; column++) {
                int index = rowStart + column;
                if (index >= total) {
                    // An empty weighted spacer keeps the last row's columns the same width as full
                    // rows.
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0,
                            dp(91), 1));
                    continue;
                }
                LinearLayout cell = newColumn();
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, dp(10), 0, dp(4));
                View icon;
                String label;
                if (index < preview.size()) {
                    JSONObject member = preview.get(index);
                    label = displayName(member);
                    icon = avatarView(9, member);
                    cell.setOnClickListener(new ActionClickListener5(this, member, 17));
                } else {
                    // The first index past the members is the add cell; the one after it, which
                    // exists only for owners, is remove.
                    boolean add = index == preview.size();
                    label = add ? "添加成员" : "移除成员";
                    TextView addRemove = textView(31, 0xFF075C4C, add ? "＋" : "⊖");
                    icon = addRemove;
                    addRemove.setGravity(Gravity.CENTER);
                    GradientDrawable background = roundedBox(0xFFF6F9F5, 10);
                    background.setStroke(dp(1), 0xFF9DBDAF, dp(3), dp(3));
                    addRemove.setBackground(background);
                    cell.setOnClickListener(new ClickHandler2(this, add, 1));
                    // Only action cells are disabled; member cells stay clickable even while a
                    // request is running.
                    cell.setEnabled(canEdit() && !busy);
                }
                cell.addView(icon, new LinearLayout.LayoutParams(dp(50),
                        dp(50)));
                TextView labelView = textView(12, index < preview.size() ?
                        0xFF122636 : 0xFF7C8797, label);
                labelView.setGravity(Gravity.CENTER);
                labelView.setMaxLines(1);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                labelView.setPadding(dp(2), dp(5), dp(2), 0);
                cell.addView(labelView, new LinearLayout.LayoutParams(-1,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                cell.setContentDescription(label);
                ChatUtils.addSized(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F, row, cell);
            }
            profileCard.addView(row);
        }
        addDivider(profileCard);
        TextView allMembers = textView(14, 0xFF7C8797,
                "查看全部成员  ›");
        allMembers.setGravity(Gravity.CENTER);
        allMembers.setPadding(0, dp(12), 0, dp(6));
        allMembers.setOnClickListener(new ActionClickListener6(this, 1));
        profileCard.addView(allMembers);
        addSection(profileCard);

        // Each row action is a GroupActionRunnable or GroupActionConsumer holding this page and a
        // selector value.
        GroupActionRunnable modifyName =
                new GroupActionRunnable(this, 4);
        GroupActionRunnable openQr = new GroupActionRunnable(this, 5);
        GroupActionRunnable announcement =
                new GroupActionRunnable(this, 6);
        GroupActionRunnable manage =
                new GroupActionRunnable(this, 7);
        GroupActionRunnable myNick =
                new GroupActionRunnable(this, 8);
        GroupActionConsumer toggleNames =
                new GroupActionConsumer(this, 1);
        GroupActionRunnable findHistory =
                new GroupActionRunnable(this, 2);
        GroupActionRunnable openFiles =
                new GroupActionRunnable(this, 3);
        GroupActionConsumer togglePinned =
                new GroupActionConsumer(this, 2);
        GroupActionConsumer toggleMuted =
                new GroupActionConsumer(this, 0);
        LinearLayout section = newCard();
        section.addView(menuRow("edit", "群聊名称",
                group.optString("title"), modifyName));
        addDivider(section);
        section.addView(menuRow("qr", "群二维码", "", openQr));
        addDivider(section);
        String announcementText =
                ApiClient.optStringOrEmpty("announcement", group);
        section.addView(menuRow("announcement", "群公告",
                announcementText.isEmpty() ? "暂无公告" : announcementText,
                announcement));
        addDivider(section);
        section.addView(menuRow("settings", "群管理",
                isOwner() ? "群主" : "群成员", manage));
        addDivider(section);
        section.addView(menuRow("person", "我在群里的昵称",
                ApiClient.optStringOrEmpty("nickname",
                        selfMember).isEmpty() ? "未设置" :
                        ApiClient.optStringOrEmpty("nickname", selfMember),
                myNick));
        addDivider(section);
        // A missing `showNames` flag reads as on.
        section.addView(switchRow("group", "显示群成员昵称",
                selfMember.optBoolean("showNames", true), toggleNames));
        addSection(section);

        section = newCard();
        section.addView(switchRow("pin", "置顶聊天",
                conversation.optInt("pinned") != 0,
                togglePinned));
        addDivider(section);
        section.addView(switchRow("bell", "消息免打扰",
                conversation.optInt("muted") != 0, toggleMuted));
        addSection(section);

        section = newCard();
        section.addView(menuRow("search", "查找聊天记录", "",
                findHistory));
        addDivider(section);
        section.addView(menuRow("photo", "共享文件与图片", "",
                openFiles));
        addSection(section);

        section = newCard();
        TextView leave = textView(17, 0xFFD43632, "退出群聊");
        leave.setGravity(Gravity.CENTER);
        leave.setPadding(0, dp(6), 0, dp(6));
        // The leave handler gets the full member list, not just the preview.
        leave.setOnClickListener(new ActionClickListener5(this, all, 18));
        section.addView(leave);
        addSection(section);
    }

    public final void editTitle(boolean announcement) {
        // Non-owners, and owners of a restricted or unloaded group, get a read-only dialog instead
        // of an editor.
        if (!isOwner() || !canEdit()) {
            showInfo(announcement ? "群公告" : "群名称", announcement ?
                    ApiClient.optStringOrEmpty("announcement", group).isEmpty
                            () ? "暂无公告" : ApiClient.optStringOrEmpty("announcement", group) :
                    group.optString("title"));
            return;
        }
        // An announcement allows 2000 characters over six lines; a title allows 60 on a single
        // line.
        EditText input = newEditText(announcement ? 2000 : 60,
                announcement ? 6 : 1, announcement ? "填写群公告" : "群名称");
        input.setText(group.optString(announcement ? "announcement" :
                "title"));
        // The checkbox is always built and passed to the confirm task, but it is added to the
        // dialog only for announcements.
        CheckBox pin = new CheckBox(activity);
        pin.setText("在群消息顶部显示公告");
        pin.setChecked(group.optBoolean("announcementPinned"));
        showEditDialog(announcement ? "群公告" : "群名称", input, announcement ?
                pin : null, new ChatActionTask(this, input, announcement, pin, 1));
    }

    public final void togglePreference(boolean pinned, boolean value) {
        // `pinned` picks which preference `value` replaces; the other keeps its current
        // conversation value. Example: pinned=false, value=true with conversation pinned=1 sends
        // {pinned:true, muted:true}.
        boolean nextPinned = pinned ? value : conversation.optInt("pinned") !=
                0;
        boolean nextMuted = pinned ? conversation.optInt("muted") != 0 :
                value;
        JSONObject body = ApiClient.jsonOf("pinned", nextPinned,
                "muted", nextMuted);
        // Both flags are always sent together, so the server receives the full preference pair.
        sendPatch("PATCH", ChatUtils.concat(new StringBuilder("/chat/conversations/"), groupId,
                "/preferences"), body, new GroupActionTask(this, body, 1));
    }

    public final void addSection(LinearLayout section) {
        LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        content.addView(section, params);
    }

    public final void addDivider(LinearLayout section) {
        View divider = new View(activity);
        divider.setBackgroundColor(0xFFE8ECEF);
        section.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    public final LinearLayout menuRow(String icon, String title, String value,
                                      Runnable action) {
        LinearLayout row = newRow();
        row.setMinimumHeight(dp(48));
        row.addView(new IconView2(activity, icon, 0xFF075C4C),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView label = textView(15, 0xFF122636, title);
        label.setPadding(dp(12), 0, dp(6), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
        TextView detail = textView(12, 0xFF7C8797, value);
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setGravity(Gravity.END);
        // The weighted detail text takes the spare width and pushes the arrow to the row's end.
        ChatUtils.addWeighted(1.0F, 0, LinearLayout.LayoutParams.WRAP_CONTENT, row, detail);
        TextView arrow = textView(24, 0xFF7C8797, "›");
        arrow.setPadding(dp(10), 0, 0, 0);
        row.addView(arrow);
        // The whole row is the click target, not just the arrow.
        row.setOnClickListener(new ActionClickListener8(this, action, 0));
        return row;
    }

    public final LinearLayout switchRow(String icon, String title, boolean checked,
                                        Consumer listener) {
        LinearLayout row = newRow();
        row.setMinimumHeight(dp(48));
        row.addView(new IconView2(activity, icon, 0xFF075C4C),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView label = textView(15, 0xFF122636, title);
        label.setPadding(dp(12), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(activity);
        toggle.setContentDescription(title);
        toggle.setShowText(false);
        toggle.setSwitchMinWidth(dp(44));
        toggle.setSplitTrack(false);
        GradientDrawable thumb = roundedBox(0xFFFFFFFF, 20);
        thumb.setSize(dp(22), dp(22));
        toggle.setThumbDrawable(thumb);
        GradientDrawable track = roundedBox(0xFFCBD0D4, 20);
        track.setSize(dp(44), dp(26));
        toggle.setTrackDrawable(track);
        // The state is set before the change listener is attached, so building the row does not
        // fire a toggle.
        toggle.setChecked(checked);
        // Disabled while busy, matching sendPatch(), which ignores new requests until the current one
        // finishes.
        toggle.setEnabled(!busy);
        toggle.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        // The first matching state wins: a checked switch gets the green track and any other state
        // gets grey.
        toggle.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xFF129960, 0xFFCBD0D4}));
        toggle.setOnCheckedChangeListener(new CheckChangeHandler(this, listener, 0));
        row.addView(toggle);
        return row;
    }

    public final LinearLayout newCard() {
        LinearLayout card = newColumn();
        card.setPadding(dp(13), dp(8), dp(13), dp(8));
        card.setBackground(roundedBox(0xFFFFFFFF, 14));
        return card;
    }

    public final LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final TextView textView(int textSize, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        return view;
    }

    public final EditText newEditText(int maxLength, int lines, String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextSize(16);
        input.setMaxLines(lines);
        if (lines == 1) {
            input.setSingleLine(true);
        }
        // setFilters replaces any existing filters, so the length cap is the only filter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                maxLength)});
        return input;
    }

    public final CircleImageView avatarView(int sizeDp, JSONObject member) {
        // The same view goes to loadPortrait with the member's `image` and `id`.
        CircleImageView avatar = new CircleImageView(activity, false, sizeDp);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.loadPortrait(avatar, ApiClient.optStringOrEmpty("image",
                        member), member.optString("id"));
        // Registered so the next render() can reset it.
        avatarViews.add(avatar);
        return avatar;
    }

    public static ArrayList<JSONObject> toObjectList(JSONArray array) {
        ArrayList<JSONObject> values = new ArrayList<>();
        // A null array yields an empty list, and entries that are not JSON objects are skipped.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    values.add(array.optJSONObject(i));
                }
            }
        }
        return values;
    }

    public final GradientDrawable roundedBox(int color, int radiusDp) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel. Example: at density 2.75, dp(52) is 143.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final boolean isAlive() {
        return !closed && !activity.isFinishing() && canShow.getAsBoolean();
    }

    public final void showDialog(AlertDialog dialog) {
        if (!isAlive()) {
            return;
        }
        dialogs.add(dialog);
        // Each dialog gets a DismissHandler built with this page and the dialog itself.
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 5));
        // Registered before show(), so close() can find the dialog even if it closes right after.
        dialog.show();
    }

    public final void sendPatch(String method, String path, JSONObject body, Runnable onDone) {
        // Calls made while the page is closed or already busy are dropped without notice, and
        // onDone is not run.
        if (isAlive() && !busy) {
            busy = true;
            // Re-rendered before the request goes out, so the add and remove cells and the
            // switches are shown disabled.
            render();
            api.post(method, path, body, new GenericCallback(this, path, onDone, 2));
        }
    }

    @Override
    public final void close() {
        if (!closed) {
            // Setting `closed` first makes close() run its body only once and makes isAlive()
            // false from here on.
            closed = true;
            // Invalidates group responses still in flight.
            generation++;
            // Works on a copy in case dismiss callbacks change `dialogs` during the loop.
            ArrayList<Dialog> open = new ArrayList<>(dialogs);
            for (Dialog dialog : open) {
                dialog.dismiss();
            }
            dialogs.clear();
            imageLoader.close();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public final void loadMessages(boolean sharedFiles, String query, long before) {
        if (!isAlive()) {
            return;
        }
        // Example: sharedFiles=false, query "a b", before 0 gives
        // /chat/conversations/ID/messages?before=0&q=a%20b. Shared files omit the query from the
        // path, though the callback still receives it.
        String path = new StringBuilder("/chat/conversations/").append(groupId)
                .append(sharedFiles ? "/shared-files" : "/messages")
                .append("?before=").append(before)
                .append(sharedFiles ? "" : "&q=" + Uri.encode(query)).toString();
        api.get(path, new ResultCallback3(0, this, query, sharedFiles));
    }

    public final void pickMember(String title, Consumer onPick, boolean excludeOwner) {
        if (!isAlive()) {
            return;
        }
        ArrayList<JSONObject> candidates = new ArrayList<>();
        for (JSONObject member : toObjectList(group.optJSONArray("members"))) {
            // With excludeOwner set, the owner's record is left out by matching `id` against
            // `owner`.
            if (excludeOwner && member.optString("id").equals(group.optString("owner"))) {
                continue;
            }
            candidates.add(member);
        }
        // An empty list shows a notice instead of a dialog with no items.
        if (candidates.isEmpty()) {
            showInfo(title, "暂无可选成员。");
            return;
        }
        // `names` runs parallel to `candidates`, so the chosen item's index selects the matching
        // member.
        String[] names = new String[candidates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayName(candidates.get(i));
        }
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(names, new DialogChoiceListener3(this, onPick, candidates, 0))
                .setNegativeButton("关闭", null).create());
    }

    public final void confirm(String title, String message, Runnable action) {
        if (isAlive()) {
            showDialog(new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认", new DialogChoiceListener(this, action, 6))
                    .create());
        }
    }

    public final void showEditDialog(String title, EditText input, CheckBox option, Runnable onConfirm) {
        LinearLayout layout = newColumn();
        layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        layout.addView(input);
        if (option != null) {
            layout.addView(option);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        showDialog(dialog);
        // showDialog() skips showing when the page is no longer alive, and then getButton() would
        // have no button to wire.
        if (!dialog.isShowing()) {
            return;
        }
        // A listener set directly on the button replaces the default one that closes the dialog,
        // so the dialog stays open when OK is tapped and closing it is left to onConfirm.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new ActionClickListener8(this, onConfirm, 1));
    }

    public final void showInfo(String title, String message) {
        if (isAlive()) {
            // A single acknowledge button with no listener, so tapping it only closes the dialog.
            showDialog(new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("知道了", null)
                    .create());
        }
    }
}
