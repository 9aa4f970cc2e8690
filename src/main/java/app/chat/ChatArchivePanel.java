/*
 * Builds and drives a full-screen dialog that lists either saved favorites or searchable chat
 * history, depending on the favorites flag. The constructor assembles the header, search box, type
 * tabs, optional session and date chips, status line and scrolling list; show() opens the dialog
 * and starts the first load. loadPage() sends the query to the ApiClient, and ItemsLoadCallback
 * receives the result together with the request's generation number. renderItems() rebuilds every
 * card from the items list, and openItem() routes taps to a send target, a jump into the
 * conversation, an attachment viewer or a detail dialog. All secondary dialogs go through
 * trackDialog() so that close() can dismiss them with the main dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import app.capture.TaskDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance serves one panel lifetime: once close() sets closed, isActive() stays false
 * and every entry point returns early.
 */
public final class ChatArchivePanel implements AutoCloseable {
    public final Activity activity;
    public final ImageLoader imageLoader = new ImageLoader();
    public final ArrayList<ImageView> loadedImages = new ArrayList<>();
    public final ArrayList<Dialog> openDialogs = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to mainHandler elsewhere; close() removes it so no queued run fires after the panel
     * is gone.
     */
    public final TaskDispatcher pendingTask = new TaskDispatcher(12, this);
    public final ApiClient api;
    public final boolean favorites;
    public final BooleanSupplier activeCheck;
    public final Consumer<JSONObject> onForward;
    public final Consumer<Exception> onClose;
    public final LinearLayout root;
    public final TextView titleView;
    public final TextView manageButton;
    public final EditText searchField;
    public final LinearLayout filterRow;
    public final TextView allSessionsLabel;
    public final TextView dateFilter;
    public final TextView statusText;
    public final LinearLayout listContainer;
    public final TextView loadMoreButton;
    /**
     * Rows of the current result set, appended across pages and cleared on a fresh load.
     */
    public final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * When non-null, taps hand the item to this consumer instead of opening it, and cards read
     * "选择并发送" instead of "查看上下文".
     */
    public ChatActionConsumer sendTarget;
    public Dialog mainDialog;
    public boolean closed;
    public boolean loading;
    /**
     * Switches the per-card action label between "···" and "取消收藏" on the next render.
     */
    public boolean pendingRemoval;
    /**
     * Holds one of the tab values from renderTypeFilters(); it is sent unencoded, so it must stay
     * a plain token.
     */
    public String typeFilter = "all";
    public String conversationId = "";
    public long fromTime;
    /**
     * Long.MAX_VALUE marks an open end date and is rewritten before it is put in the query.
     */
    public long toTime = Long.MAX_VALUE;
    public long snapshotTime;
    /**
     * Paging cursor; zero means there is no further page, which both hides the load-more button
     * and blocks loadPage(true).
     */
    public long beforeCursor;
    /**
     * Incremented by each load and by close(); the value captured at request time is passed to the
     * result callback.
     */
    public int generation;

    public ChatArchivePanel(
        Activity activity,
        ApiClient api,
        boolean favorites,
        BooleanSupplier activeCheck,
        Consumer<JSONObject> onForward,
        Consumer<Exception> onClose
    ) {
        this.activity = activity;
        this.api = api;
        this.favorites = favorites;
        this.activeCheck = activeCheck;
        this.onForward = onForward;
        this.onClose = onClose;
        // Every view is built once here and reused; only the list contents and the type tabs are
        // rebuilt later.
        root = createColumn();
        root.setBackgroundColor(0xFFF5F6F2);

        ViewGroup header = createRow();
        TextView back = createText(32, 0xFF172922, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(new FilterClickListener(this, 3));
        header.addView(back, new LinearLayout.LayoutParams(dp(60), dp(52)));
        titleView = createText(18, 0xFF172922, favorites ? "收藏" : "聊天记录");
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        header.addView(titleView, new LinearLayout.LayoutParams(0, dp(52), 1));
        // Outside favorites mode the button has empty text but keeps its 60dp slot, which keeps
        // the title centred between two equal side columns.
        manageButton = createText(16, 0xFF075B45, favorites ? "管理" : "");
        manageButton.setGravity(Gravity.CENTER);
        manageButton.setOnClickListener(new ClickHandler2(this, favorites, 0));
        header.addView(manageButton, new LinearLayout.LayoutParams(dp(60), dp(52)));
        root.addView(header);

        LinearLayout controls = createColumn();
        controls.setPadding(dp(16), dp(18), dp(16), 0);
        LinearLayout search = createRow();
        search.setBackground(roundedBackground(0xFFEFF4F6, 14));
        search.setPadding(dp(12), 0, dp(5), 0);
        search.addView(new IconView2(activity, "search", 0xFF7B827E), new LinearLayout.LayoutParams(dp(25), dp(25)));
        searchField = new EditText(activity);
        searchField.setTextSize(16);
        searchField.setSingleLine(true);
        // Caps the query at 200 characters before it is URL-encoded into the request.
        searchField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
        searchField.setTextColor(0xFF172922);
        searchField.setHintTextColor(0xFF7B827E);
        searchField.setHint(favorites ? "搜索收藏内容" : "搜索聊天记录");
        searchField.setBackgroundColor(Color.TRANSPARENT);
        searchField.setPadding(dp(12), dp(12), 0, dp(12));
        search.addView(searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView clear = createText(24, 0xFF7B827E, "×");
        clear.setGravity(Gravity.CENTER);
        clear.setContentDescription("清除搜索");
        // Clearing goes through setText so the text watcher registered at the end of the
        // constructor reacts as it does to typing.
        clear.setOnClickListener(value -> searchField.setText(""));
        search.addView(clear, new LinearLayout.LayoutParams(dp(36), dp(44)));
        controls.addView(search);

        filterRow = createRow();
        controls.addView(filterRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        renderTypeFilters();

        ViewGroup secondFilters = createRow();
        allSessionsLabel = createText(14, 0xFF7B827E, "全部会话 ⌄");
        dateFilter = createText(14, 0xFF7B827E, "日期范围 ⌄");
        for (TextView text : new TextView[] {allSessionsLabel, dateFilter}) {
            text.setPadding(dp(14), dp(10), dp(14), dp(10));
            text.setBackground(roundedBackground(0xFFFFFFFF, 22));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(8);
            secondFilters.addView(text, params);
        }
        allSessionsLabel.setOnClickListener(new FilterClickListener(this, 5));
        dateFilter.setOnClickListener(new FilterClickListener(this, 0));
        // The session and date chips are built in both modes but only attached outside favorites,
        // so their fields are never null.
        if (!favorites) controls.addView(secondFilters);

        statusText = createText(13, 0xFF7B827E, "正在加载…");
        statusText.setPadding(0, dp(16), 0, dp(10));
        controls.addView(statusText);
        root.addView(controls);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = createColumn();
        content.setPadding(dp(16), 0, dp(16), dp(24));
        listContainer = createColumn();
        content.addView(listContainer);
        loadMoreButton = createText(14, 0xFF075B45, "加载更多");
        loadMoreButton.setGravity(Gravity.CENTER);
        loadMoreButton.setPadding(0, dp(16), 0, dp(16));
        // Passing true appends the next page; loadPage ignores it while a load is running or when
        // the cursor is zero.
        loadMoreButton.setOnClickListener(value -> loadPage(true));
        content.addView(loadMoreButton);
        TextView hint = createText(12, 0xFF7B827E, favorites ? "收藏仅自己可见。原消息不可见后，收藏不再展示。" : "点击记录，可跳转到对应聊天位置。");
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(12), 0, dp(8));
        content.addView(hint);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Registered last, after all views exist and no text has been set programmatically, so
        // construction itself triggers no change callback.
        searchField.addTextChangedListener(new ChangeWatcher(1, this));
    }

    public void show() {
        // If the activity is finishing or activeCheck says no, nothing is shown and no request is
        // made.
        if (!isActive()) return;
        mainDialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        mainDialog.setContentView(root);
        // Any dismissal, including the system back button, runs close(); close() dismissing this
        // dialog again re-enters here and stops at the closed flag.
        mainDialog.setOnDismissListener(value -> close());
        mainDialog.show();
        Window window = mainDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(0xFFF5F6F2);
            window.setNavigationBarColor(0xFFF5F6F2);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        // The first page is requested only after the dialog is visible, so the status text "正在加载…"
        // is already on screen.
        loadPage(false);
    }

    @Override
    public void close() {
        // Makes close() idempotent, which matters because dismissing mainDialog below calls back
        // into close().
        if (closed) return;
        closed = true;
        // Bumping the generation leaves any in-flight request holding an older number than the
        // panel's current one.
        generation += 1;
        mainHandler.removeCallbacks(pendingTask);
        // Iterates over a copy because each dialog's dismiss listener removes itself from
        // openDialogs, and removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (Dialog dialog : new ArrayList<>(openDialogs)) dialog.dismiss();
        openDialogs.clear();
        imageLoader.close();
        if (mainDialog != null) mainDialog.dismiss();
    }

    /**
     * Turns a result item into the conversation descriptor expected by onForward, with
     * focus_message set to the item's own id so the chat can scroll to that message.
     */
    public void forwardItem(JSONObject completed) {
        if (!isActive()) return;
        JSONObject conversation = ApiClient.jsonOf(
            "id",
            completed.optString("conversation_id"),
            "title",
            completed.optString("title"),
            "kind",
            completed.optString("kind"),
            "focus_message",
            completed.optString("id"),
            "member_count",
            completed.optInt("member_count")
        );
        // The panel closes before onForward runs, so the receiver acts with the archive already
        // dismissed.
        close();
        onForward.accept(conversation);
    }

    /**
     * A fresh load (more false) resets the cursor, snapshot and list; a continuation sends the
     * stored before and snapshot values so the server can continue from the same point.
     */
    public void loadPage(boolean more) {
        // Fresh loads are not blocked by loading; a newer fresh load simply supersedes the older
        // one through the generation number.
        if (!isActive() || (more && (loading || beforeCursor == 0))) return;
        loading = true;
        final int requestGeneration = ++generation;
        // Re-enabling is left to the result path; renderItems shows or hides the button from
        // beforeCursor.
        loadMoreButton.setEnabled(false);
        if (!more) {
            beforeCursor = snapshotTime = 0;
            items.clear();
            // Rendering the empty list immediately removes stale cards and, since beforeCursor is
            // now zero, hides the load-more button.
            renderItems();
            statusText.setText("正在加载…");
        }
        // An open end date is sent as 2^53 - 1.
        String endpoint =
            "/chat/"
                + (favorites ? "favorites" : "archive")
                + "?q="
                + Uri.encode(searchField.getText().toString().trim())
                + "&type="
                + typeFilter
                + "&conversation="
                + Uri.encode(conversationId)
                + "&from="
                + fromTime
                + "&to="
                + (toTime == Long.MAX_VALUE ? 9007199254740991L : toTime)
                + (more ? "&before=" + beforeCursor + "&snapshot=" + snapshotTime : "");
        api.get(endpoint, new ItemsLoadCallback(this, requestGeneration, more));
    }

    /**
     * Rebuilds the whole list from items on every call, so callers mutate items first and then
     * call this.
     */
    public void renderItems() {
        // Each image view from the previous render is given an empty thumbnail address before the
        // tracking list is emptied, so loadedImages only ever holds views of the current render.
        for (ImageView image : loadedImages) imageLoader.loadThumbnail(image, "");
        loadedImages.clear();
        listContainer.removeAllViews();
        for (JSONObject item : items) {
            // Archive cards take this branch and end with continue; favorite cards use the simpler
            // layout further down.
            if (!favorites) {
                LinearLayout card = createColumn();
                card.setPadding(dp(14), dp(14), dp(14), dp(14));
                card.setBackground(roundedBackground(0xFFFFFFFF, 16));
                LinearLayout row = createRow();
                row.setGravity(Gravity.TOP);
                FrameLayout icon = new FrameLayout(activity);
                icon.setBackground(roundedBackground(0xFFE7F7EF, 12));
                String type = item.optString("type");
                // Unknown or empty types fall back to the file icon.
                IconView2 glyph = new IconView2(activity, type.equals("image") ? "photo" : type.equals("link") ? "globe" : type.equals("voice") ? "voice" : type.equals("text") ? "text" : "file", 0xFF075B45);
                icon.addView(glyph, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
                if (!favorites) {
                    JSONArray members = item.optJSONArray("group_members");
                    String peerImage = ApiClient.optStringOrEmpty("peer_image", item);
                    // Group conversations with members get a small avatar grid; otherwise a direct
                    // chat, or any item carrying a peer image, gets one full-size avatar; anything
                    // else keeps the type icon.
                    if (item.optString("kind").equals("group") && members != null && members.length() > 0) {
                        icon.removeAllViews();
                        // Up to four member avatars in a 2x2 grid.
                        for (int index = 0; index < Math.min(4, members.length()); index++) {
                            JSONObject member = members.optJSONObject(index);
                            if (member == null) continue;
                            ImageView avatar = new CircleImageView(activity, false, 4);
                            avatar.setScaleType(ScaleType.CENTER_CROP);
                            imageLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("image", member), member.optString("id"));
                            // Tracked so the next render can reset this view through the image
                            // loader.
                            loadedImages.add(avatar);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(20), dp(20));
                            params.leftMargin = dp((index % 2) * 21);
                            params.topMargin = dp((index / 2) * 21);
                            icon.addView(avatar, params);
                        }
                    } else if (item.optString("kind").equals("direct") || !peerImage.isEmpty()) {
                        icon.removeAllViews();
                        ImageView avatar = new CircleImageView(activity, false, 8);
                        avatar.setScaleType(ScaleType.CENTER_CROP);
                        imageLoader.loadSmall(avatar, peerImage, item.optString("peer_id"));
                        loadedImages.add(avatar);
                        icon.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                row.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
                LinearLayout text = createColumn();
                text.setPadding(dp(14), 0, 0, 0);
                String body = ApiClient.optStringOrEmpty("body", item);
                String fileName = ApiClient.optStringOrEmpty("file_name", item);
                String titleText = favorites ? (fileName.isEmpty() ? (body.isEmpty() ? "收藏消息" : body) : fileName) : item.optString("title", "聊天");
                TextView titleView = createText(17, 0xFF172922, titleText);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setMaxLines(2);
                text.addView(titleView);
                // Files show name and size in mebibytes with one decimal: a file_size of 3145728
                // gives "report.pdf · 3.0 MB"; a size of zero or less shows only the name, and
                // with no file name the body is shown.
                String detail = fileName.isEmpty() ? body : fileName + (item.optLong("file_size") > 0 ? " · " + String.format(Locale.ROOT, "%.1f MB", item.optLong("file_size") / 1048576d) : "");
                TextView detailView = createText(14, 0xFF7B827E, detail);
                detailView.setMaxLines(4);
                detailView.setPadding(0, dp(7), 0, dp(8));
                // Highlighting runs after the text is set because it rebuilds the text as a span
                // copy of the current content.
                highlightMatches(detailView);
                if (favorites && titleText.equals(body)) highlightMatches(titleView);
                else text.addView(detailView);
                if (type.equals("image") && !ApiClient.optStringOrEmpty("attachment_id", item).isEmpty()) {
                    ImageView preview = new CircleImageView(activity, false, 8);
                    preview.setScaleType(ScaleType.CENTER_CROP);
                    // The attachment id is URL-encoded into the file endpoint and the thumb
                    // variant is requested for the 124dp preview.
                    imageLoader.loadThumbnail(preview, ApiClient.origin() + "/api/chat/files/" + Uri.encode(item.optString("attachment_id")) + "?inline=1&variant=thumb");
                    loadedImages.add(preview);
                    text.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(124)));
                }
                // created_at is read as epoch milliseconds and formatted in the device time zone,
                // for example "张三 · 03月07日 14:05".
                TextView meta = createText(12, 0xFF7B827E, (favorites ? "来自 " : "") + item.optString(favorites ? "title" : "sender_name") + " · " + DateFormat.format("MM月dd日 HH:mm", new Date(item.optLong("created_at"))));
                meta.setPadding(0, dp(10), 0, dp(8));
                text.addView(meta);
                LinearLayout actions = createRow();
                TextView context = createText(14, 0xFF075B45, sendTarget != null ? "选择并发送 ›" : "查看上下文 ›");
                context.setPadding(0, dp(6), 0, dp(6));
                if (!favorites) context.setGravity(Gravity.RIGHT);
                // The action link and the whole card both call openItem, so either tap behaves the
                // same.
                context.setOnClickListener(event -> openItem(item));
                actions.addView(context, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (favorites) {
                    TextView manage = createText(14, 0xFF7B827E, pendingRemoval ? "取消收藏" : "···");
                    manage.setPadding(dp(10), dp(6), 0, dp(6));
                    manage.setContentDescription("取消收藏");
                    manage.setOnClickListener(event -> showItemMenu(item));
                    actions.addView(manage);
                }
                text.addView(actions);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                card.addView(row);
                card.setOnClickListener(value -> openItem(item));
                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                margin.bottomMargin = dp(12);
                listContainer.addView(card, margin);
                continue;
            }

            // Favorite card: preview text, then an image thumbnail or a file size line, then
            // sender, date and a menu button.
            LinearLayout card = createColumn();
            card.setPadding(dp(16), dp(16), dp(16), dp(10));
            card.setBackground(roundedBackground(0xFFFFFFFF, 12));
            String type = item.optString("type");
            String fileName = ApiClient.optStringOrEmpty("file_name", item);
            String body = ApiClient.optStringOrEmpty("body", item);
            // Preference order is file name, then body, then the fixed "收藏消息" placeholder when
            // both are empty.
            TextView previewText = createText(16, 0xFF172922, fileName.isEmpty() ? (body.isEmpty() ? "收藏消息" : body) : fileName);
            previewText.setMaxLines(3);
            previewText.setEllipsize(TextUtils.TruncateAt.END);
            highlightMatches(previewText);
            card.addView(previewText);
            if (type.equals("image") && !ApiClient.optStringOrEmpty("attachment_id", item).isEmpty()) {
                ImageView image = new CircleImageView(activity, false, 6);
                image.setScaleType(ScaleType.CENTER_CROP);
                imageLoader.loadThumbnail(image, ApiClient.origin() + "/api/chat/files/" + Uri.encode(item.optString("attachment_id")) + "?inline=1&variant=thumb");
                loadedImages.add(image);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(140), dp(105));
                params.topMargin = dp(10);
                card.addView(image, params);
            } else if (!fileName.isEmpty()) {
                int dot = fileName.lastIndexOf('.');
                // Takes the text after the last dot: "report.pdf" gives "PDF"; with no dot
                // lastIndexOf returns -1, max(0, 0) keeps the whole name, and a trailing dot gives
                // an empty extension.
                String extension = fileName.substring(Math.max(0, dot + 1)).toUpperCase(Locale.ROOT);
                TextView attachment = createText(12, 0xFF7B827E, ChatUtils.formatFileSize(item.optLong("file_size")) + " · " + extension);
                attachment.setPadding(0, dp(8), 0, 0);
                card.addView(attachment);
            }
            ViewGroup metaRow = createRow();
            // Falls back to the conversation title when the item has no sender name.
            String sender = item.optString("sender_name", item.optString("title"));
            // Uses the time the item was saved and falls back to its message time.
            long time = item.optLong("saved_at", item.optLong("created_at"));
            TextView meta = createText(12, 0xFF7B827E, sender + " · " + DateFormat.format("MM月dd日", new Date(time)));
            metaRow.addView(meta, new LinearLayout.LayoutParams(0, dp(40), 1));
            TextView more = ChatUtils.createButton(activity, pendingRemoval ? "取消收藏" : "···", new DeferredAction2(this, item, 0));
            more.setTextColor(0xFF7B827E);
            more.setContentDescription("收藏操作");
            metaRow.addView(more);
            card.addView(metaRow);
            card.setOnClickListener(value -> openItem(item));
            // Long-press goes straight to the unfavorite confirmation; returning true consumes the
            // event so no click follows.
            card.setOnLongClickListener(value -> {
                confirmUnfavorite(item);
                return true;
            });
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            margin.bottomMargin = dp(10);
            listContainer.addView(card, margin);
        }
        // An empty result shows guidance instead of a blank list; this also appears briefly while
        // a fresh load is pending.
        if (items.isEmpty()) {
            TextView empty = createText(14, 0xFF7B827E, favorites ? "暂无匹配收藏，长按聊天消息可收藏。" : "暂无匹配记录，试试其他关键词或筛选条件。");
            empty.setPadding(0, dp(28), 0, dp(28));
            listContainer.addView(empty);
        }
        loadMoreButton.setVisibility(beforeCursor > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Routing order: an active send target wins, then archive text items jump to their
     * conversation, then attachments open in NativeChatActivity, and anything else opens a detail
     * dialog.
     */
    public void openItem(JSONObject item) {
        if (sendTarget != null) {
            // With a send target set, an inactive panel swallows the tap rather than falling
            // through to the other routes.
            if (isActive()) sendTarget.accept(item);
            return;
        }
        // Runs before the isActive() check, but forwardItem performs its own check.
        if (!favorites && ApiClient.optStringOrEmpty("attachment_id", item).isEmpty()) {
            forwardItem(item);
            return;
        }
        if (!isActive()) return;
        // An attachment opened from a different activity type falls through to the text detail
        // dialog.
        if (!ApiClient.optStringOrEmpty("attachment_id", item).isEmpty() && activity instanceof NativeChatActivity) {
            ((NativeChatActivity) activity).openAttachment(item);
            return;
        }
        LinearLayout text = createColumn();
        text.setPadding(dp(24), dp(16), dp(24), dp(24));
        text.setBackgroundColor(0xFFF5F6F2);
        // Body text is selectable so the user can copy parts of a favorite.
        TextView body = createText(17, 0xFF172922, ApiClient.optStringOrEmpty("body", item));
        body.setTextIsSelectable(true);
        body.setLineSpacing(dp(5), 1.15f);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        text.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        text.addView(createText(12, 0xFF7B827E, "来自 " + item.optString("title")));
        text.addView(ChatUtils.createButton(activity, "转发", new DeferredAction2(this, item, 1)));
        text.addView(ChatUtils.createButton(activity, "查看原聊天", new DeferredAction2(this, item, 2)));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout container = createColumn();
        // The title bar's back action is a TaskDispatcher bound to this dialog rather than to the
        // panel.
        container.addView(ChatUtils.createTitleBar(activity, "收藏详情", new TaskDispatcher(11, dialog), null), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        container.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(container);
        // trackDialog shows the dialog, so the window size is applied after show, when getWindow()
        // reflects the live window.
        trackDialog(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void showItemMenu(JSONObject item) {
        if (!isActive()) return;
        // Choice order matters: DialogChoiceListener2 receives the tapped index for forward, view
        // original and unfavorite.
        trackDialog(new AlertDialog.Builder(activity)
            .setItems(new CharSequence[] {"转发", "查看原聊天", "取消收藏"}, new DialogChoiceListener2(this, item, 0))
            .create());
    }

    public void confirmUnfavorite(JSONObject item) {
        if (!isActive()) return;
        // The negative button has no listener and only dismisses; removal happens only through the
        // positive button's DialogChoiceListener2.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("取消收藏？")
            .setMessage("只移除收藏，不会删除聊天消息。")
            .setNegativeButton("取消", null)
            .setPositiveButton("取消收藏", new DialogChoiceListener2(this, item, 1))
            .create();
        trackDialog(dialog);
    }

    /**
     * Rebuilds all tabs so that only the tab matching typeFilter is coloured and underlined.
     */
    public void renderTypeFilters() {
        filterRow.removeAllViews();
        // labels and values are parallel arrays; index 2 is 图片/image in favorites but 文件/file in
        // the archive, so both must be edited together.
        String[] labels = favorites ? new String[] {"全部", "文字", "图片", "链接", "文件"} : new String[] {"全部", "图片", "文件", "链接", "语音"};
        String[] values = favorites ? new String[] {"all", "text", "image", "link", "file"} : new String[] {"all", "image", "file", "link", "voice"};
        for (int index = 0; index < values.length; index += 1) {
            String value = values[index];
            LinearLayout item = createColumn();
            TextView label = createText(16, typeFilter.equals(value) ? 0xFF075B45 : 0xFF7B827E, labels[index]);
            label.setGravity(Gravity.CENTER);
            item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            View line = new View(activity);
            line.setBackgroundColor(typeFilter.equals(value) ? 0xFF075B45 : Color.TRANSPARENT);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(28), dp(2));
            lineParams.gravity = Gravity.CENTER;
            item.addView(line, lineParams);
            item.setOnClickListener(event -> {
                typeFilter = value;
                renderTypeFilters();
                // Changing the tab restarts paging from the first page with the new type.
                loadPage(false);
            });
            filterRow.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The picker always opens on today's date; initialTime and endDate are only handed to
     * DateSelectListener2 for use when a date is chosen.
     */
    public void showDatePicker(long initialTime, boolean endDate) {
        Calendar initial = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
            activity,
            new DateSelectListener2(this, endDate, initialTime),
            initial.get(Calendar.YEAR),
            initial.get(Calendar.MONTH),
            initial.get(Calendar.DAY_OF_MONTH)
        );
        dialog.setTitle(endDate ? "结束日期" : "开始日期");
        trackDialog(dialog);
    }

    /**
     * Case-insensitive, non-overlapping highlight: keyword "aa" in "AAAA" marks 0 to 2 and 2 to 4,
     * because each search restarts after the previous match.
     */
    public void highlightMatches(TextView view) {
        String keyword = ChatUtils.textOf(searchField);
        String content = view.getText().toString();
        // Also required for termination: indexOf with an empty keyword returns the start index, so
        // the loop would never advance.
        if (keyword.isEmpty()) return;
        SpannableString spannable = new SpannableString(content);
        String lowerContent = content.toLowerCase(Locale.ROOT);
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        for (int index = lowerContent.indexOf(lowerKeyword); index >= 0; index = lowerContent.indexOf(lowerKeyword, index + lowerKeyword.length())) {
            // Math.min keeps the span end within the original text if lower-casing changed its
            // length.
            spannable.setSpan(new BackgroundColorSpan(0xFFD8F7E7), index, Math.min(content.length(), index + lowerKeyword.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    /**
     * Every secondary dialog goes through here so close() can find and dismiss it; when the panel
     * is inactive the dialog is neither tracked nor shown.
     */
    public void trackDialog(Dialog dialog) {
        if (!isActive()) return;
        openDialogs.add(dialog);
        // Overwrites any dismiss listener already set on the dialog, so callers must not rely on
        // their own.
        dialog.setOnDismissListener(value -> openDialogs.remove(dialog));
        dialog.show();
    }

    public TextView createText(int size, int color, String value) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    public LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable drawable = ChatUtils.solidDrawable(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Converts density-independent pixels to pixels with rounding: at density 2.75, dp(16) is 44.
     */
    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The panel counts as active only while not closed, the activity is not finishing, and the
     * caller's activeCheck still agrees.
     */
    public boolean isActive() {
        return !closed && !activity.isFinishing() && activeCheck.getAsBoolean();
    }
}
