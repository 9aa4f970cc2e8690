/*
 * Builds a full-screen dialog page that lists users from one of two server lists, chosen by
 * chatOnly, with a search field and a per-row action button that asks for confirmation before
 * acting. The constructor lays out the whole view tree once; show() puts it in a dialog and calls
 * reload(), which fetches the list through ApiClient and hands a fresh requestId to its
 * ResponseDispatcher. render() rebuilds the rows from friends, filtered by the search text.
 * isInteractive() gates the public entry points, and close() bumps requestId, dismisses the
 * tracked dialogs and the page, and releases the avatar loader.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import androidx.core.view.WindowInsetsControllerCompat;

public final class BlockListPage implements AutoCloseable {
    public final Activity activity;
    public final ApiClient api;
    public final boolean chatOnly;
    public final BooleanSupplier isActive;
    public final Runnable onDone;
    public final Consumer onResult;
    public final ImageLoader avatarLoader = new ImageLoader();
    /**
     * ImageViews whose portraits were requested by the last render(); the next render() hands each
     * to loadThumbnail with an empty URL before dropping them.
     */
    public final ArrayList avatarViews = new ArrayList();
    /**
     * Confirmation dialogs opened through showDialog, kept so close() can dismiss them.
     */
    public final ArrayList dialogs = new ArrayList();
    public final EditText searchInput;
    public final TextView statusView;
    public final TextView countView;
    public final LinearLayout listContainer;
    public final LinearLayout root;
    /**
     * The full-screen page dialog, null until show() runs while the page is interactive.
     */
    public Dialog dialog;
    /**
     * render() walks this list and casts every item to a JSONObject user; its size is also the
     * total shown in the status and count texts.
     */
    public ArrayList friends = new ArrayList();
    /**
     * Set once by close() and never reset, so isInteractive() stays false afterwards.
     */
    public boolean closed;
    /**
     * While true, confirmToggle returns at once and render() creates every row button disabled.
     */
    public boolean loading;
    /**
     * reload() pre-increments this and passes the new value to its ResponseDispatcher; close()
     * also increments it, so an id captured before close no longer equals the current value.
     */
    public int requestId;

    public BlockListPage(
            Activity activity, ApiClient api, boolean chatOnly, BooleanSupplier isActive,
            Runnable onDone, Consumer onResult) {
        this.activity = activity;
        this.api = api;
        this.chatOnly = chatOnly;
        this.isActive = isActive;
        this.onDone = onDone;
        this.onResult = onResult;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF6FAF8);

        // Header row: a 52dp back control, a title that takes the remaining width through weight
        // 1, and a 64dp add control.
        LinearLayout header = createRow();
        TextView close = createText(32, 0xFF075C4C, "\u2039");
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("\u8fd4\u56de\u8054\u7cfb\u4eba");
        // ButtonClickHandler kind 2 serves the back control and kind 0 the add control below; what
        // each kind does is decided in that class.
        close.setOnClickListener(new ButtonClickHandler(this, 2));
        header.addView(close, new LinearLayout.LayoutParams(dp(52), dp(52)));
        TextView title = createText(22, 0xFF122B3B, chatOnly ? "\u4ec5\u804a\u5929" : "\u9ed1\u540d\u5355");
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView add = createText(17, 0xFF075C4C, "\u6dfb\u52a0");
        add.setGravity(Gravity.CENTER);
        add.setOnClickListener(new ButtonClickHandler(this, 0));
        header.addView(add, new LinearLayout.LayoutParams(dp(64), dp(52)));
        root.addView(header);

        // Only the ScrollView gets zero height with weight 1, so the header stays on top and
        // countView stays pinned at the bottom while the middle scrolls.
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches a short content column to the full scroll height.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(18), dp(16), dp(18));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout notice = createRow();
        notice.setPadding(dp(18), dp(18), dp(18), dp(18));
        notice.setBackground(roundedBackground(0xFFEAF6F0, 14, false));
        notice.addView(
                new IconView2(activity, chatOnly ? "chatlock" : "shield",
                        0xFF075C4C),
                new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView noticeText = createText(
                14,
                0xFF122B3B,
                chatOnly ? "\u804a\u5929\u4e0d\u53d7\u5f71\u54cd\u3002\n\u53cc\u65b9\u4e92\u76f8\u770b\u4e0d\u5230\u670b\u53cb\u5708\u52a8\u6001\u3002"
                        : "\u5df2\u62c9\u9ed1\u7684\u4eba\u65e0\u6cd5\u5411\u4f60\u53d1\u9001\u79c1\u804a\u6216\u53d1\u8d77\u901a\u8bdd\u3002\n"
                        + "\u5728\u5171\u540c\u7fa4\u804a\u4e2d\uff0c\u4ecd\u53ef\u80fd\u770b\u5230\u5bf9\u65b9\u7684\u6d88\u606f\u3002");
        noticeText.setPadding(dp(14), 0, 0, 0);
        noticeText.setLineSpacing(dp(4), 1f);
        ChatUtils.addWeighted(1f, 0, LinearLayout.LayoutParams.WRAP_CONTENT, notice, noticeText);
        content.addView(notice);

        LinearLayout searchRow = createRow();
        searchRow.setPadding(dp(12), 0, dp(10), 0);
        searchRow.setBackground(roundedBackground(0xFFEFF3F5, 14, false));
        searchRow.addView(new IconView2(activity, "search", 0xFF7C8999),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        searchInput = new EditText(activity);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(16);
        searchInput.setTextColor(0xFF122B3B);
        searchInput.setHintTextColor(0xFF7C8999);
        searchInput.setHint(chatOnly ? "\u641c\u7d22\u4ec5\u804a\u5929\u7684\u597d\u53cb" : "\u641c\u7d22\u9ed1\u540d\u5355\u7528\u6237");
        searchInput.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        searchInput.setPadding(dp(10), dp(10), 0, dp(10));
        // Caps search input at 100 characters.
        searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = dp(16);
        content.addView(searchRow, searchParams);

        // Placeholder text until render() replaces it with the section heading and count.
        statusView = createText(14, 0xFF7C8999, "\u6b63\u5728\u52a0\u8f7d\u2026");
        statusView.setPadding(dp(2), dp(22), 0, dp(12));
        content.addView(statusView);

        listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(dp(12), dp(4), dp(12), dp(4));
        listContainer.setBackground(roundedBackground(0xFFFFFFFF, 16, false));
        content.addView(listContainer);

        TextView note = createText(
                13,
                0xFF7C8999,
                chatOnly ? "\u6062\u590d\u540e\uff0c\u5c06\u6309\u5404\u81ea\u7684\u670b\u53cb\u5708\u53ef\u89c1\u8303\u56f4\u5c55\u793a\u52a8\u6001\uff1b"
                        + "\u5bf9\u65b9\u8bbe\u7f6e\u7684\u4ec5\u804a\u5929\u4ecd\u4f1a\u751f\u6548\u3002"
                        : "\u79fb\u51fa\u540e\u4e0d\u4f1a\u81ea\u52a8\u6062\u590d\u597d\u53cb\u5173\u7cfb\uff0c\u9700\u91cd\u65b0\u6dfb\u52a0\u597d\u53cb\u540e\u624d\u80fd\u79c1\u804a\u3002");
        note.setPadding(dp(4), dp(16), dp(4), dp(8));
        content.addView(note);

        // Added to root rather than content, so it sits below the scroll area and does not scroll.
        countView = createText(14, 0xFF7C8999, "");
        countView.setGravity(Gravity.CENTER);
        countView.setPadding(0, dp(10), 0, dp(16));
        root.addView(countView);

        // Attached only after every final view field has been assigned.
        searchInput.addTextChangedListener(new ChangeWatcher(4, this));
    }

    /**
     * Converts the radius from dp to pixels and adds a 1dp stroke only when border is set; for
     * example, radius 14 at density 2.0 becomes 28px.
     */
    public final GradientDrawable roundedBackground(int color, int dp, boolean border) {
        GradientDrawable background = ChatUtils.solidDrawable(color);
        background.setCornerRadius(dp(dp));
        if (border) {
            background.setStroke(dp(1), 0xFF075C4C);
        }
        return background;
    }

    /**
     * Picks one of four title and message pairs from chatOnly and block, with the display name
     * inserted where needed, and shows them in a confirm dialog. The positive button carries user
     * and block into DialogClickHandler kind 0; the negative button has no listener and just
     * closes the dialog. Nothing is shown while loading or when the page is not interactive.
     */
    public final void confirmToggle(JSONObject user, boolean block) {
        if (!isInteractive() || loading) return;
        String name = ChatUtils.getDisplayName(user);
        String title;
        String message;
        if (chatOnly) {
            title = block ? "\u8bbe\u4e3a\u4ec5\u804a\u5929\uff1f" : "\u6062\u590d\u670b\u53cb\u5708\u6743\u9650\uff1f";
            message = block
                    ? ChatUtils.concat("\u4e0e ", name,
                    " \u7684\u804a\u5929\u4e0d\u53d7\u5f71\u54cd\uff0c\u53cc\u65b9\u5c06\u65e0\u6cd5\u67e5\u770b\u5f7c\u6b64\u7684\u670b\u53cb\u5708\u52a8\u6001\u3002")
                    : "\u4ec5\u79fb\u9664\u4f60\u8bbe\u7f6e\u7684\u9650\u5236\uff1b"
                            + "\u5bf9\u65b9\u8bbe\u7f6e\u548c\u52a8\u6001\u539f\u6709\u53ef\u89c1\u8303\u56f4\u4ecd\u7136\u751f\u6548\u3002";
        } else {
            title = block ? "\u52a0\u5165\u9ed1\u540d\u5355\uff1f" : "\u79fb\u51fa\u9ed1\u540d\u5355\uff1f";
            message = block
                    ? ChatUtils.concat("\u5c06\u89e3\u9664\u4e0e ", name,
                    " \u7684\u597d\u53cb\u5173\u7cfb\uff0c\u5c4f\u853d\u79c1\u804a\u548c\u901a\u8bdd\u3002\u5171\u540c\u7fa4\u804a\u4e2d\u7684\u6d88\u606f\u4ecd\u7136\u53ef\u89c1\u3002")
                    : ChatUtils.concat("\u5c06\u4e0d\u518d\u5c4f\u853d ", name,
                    "\uff0c\u4f46\u4e0d\u4f1a\u81ea\u52a8\u6062\u590d\u597d\u53cb\u5173\u7cfb\u3002");
        }
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u786e\u8ba4", new DialogClickHandler(0, this, user, block))
                .create());
    }

    /**
     * Scales by the display density and rounds to the nearest pixel; for example, 52 at density
     * 2.75 gives 143, and 1 at density 0.75 rounds up to 1.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void close() {
        // Repeat calls return here, so the teardown runs once.
        if (closed) return;
        closed = true;
        // Invalidates the id held by any request still in flight.
        requestId += 1;
        // A copy is iterated so the loop is unaffected if dismiss listeners change dialogs while
        // it runs.
        ArrayList dialogsCopy = new ArrayList(this.dialogs);
        int dialogIndex = 0;
        int dialogSize = dialogsCopy.size();
        while (dialogIndex < dialogSize) {
            Object item = dialogsCopy.get(dialogIndex);
            dialogIndex++;
            Dialog item1 = (Dialog) item;
            item1.dismiss();
        }
        dialogs.clear();
        avatarLoader.close();
        // The page dialog is dismissed last, after the confirmation dialogs that sit above it.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Registers the dialog in dialogs before showing it so close() can reach it; when the page is
     * not interactive the dialog is dropped without being shown.
     */
    public final void showDialog(AlertDialog next) {
        if (!isInteractive()) return;
        dialogs.add(next);
        // DismissHandler kind 3 is given both the page and this dialog instance.
        next.setOnDismissListener(new DismissHandler(this, next, 3));
        next.show();
    }

    /**
     * Each call uses a new id; after two reloads the current id is 2, so a reply carrying 1 came
     * from the earlier request. The endpoint follows chatOnly.
     */
    public final void reload() {
        if (!isInteractive()) return;
        int id = ++requestId;
        api.get(chatOnly ? "/chat/chat-only" : "/chat/blocks", new ResponseDispatcher(this, id, 0));
    }

    public final void render() {
        int index = 0;
        int size = avatarViews.size();
        // Avatars from the previous pass get an empty-URL thumbnail request before their rows are
        // removed below.
        while (index < size) {
            Object item = avatarViews.get(index);
            index++;
            ImageView item1 = (ImageView) item;
            avatarLoader.loadThumbnail(item1, "");
        }
        avatarViews.clear();
        listContainer.removeAllViews();
        // Lowercased with Locale.ROOT so matching does not vary with the device locale; an empty
        // filter matches every user, because contains("") is always true.
        String filter = ChatUtils.textOf(searchInput).toLowerCase(Locale.ROOT);
        int matches = 0;
        int friendIndex = 0;
        int friendSize = friends.size();
        while (friendIndex < friendSize) {
            Object item2 = friends.get(friendIndex);
            friendIndex++;
            JSONObject user = (JSONObject) item2;
            String name = ChatUtils.getDisplayName(user);
            // A user is kept when the filter occurs in either the display name or the raw name
            // field; optString yields an empty string when name is absent.
            if (!name.toLowerCase(Locale.ROOT).contains(filter)
                    && !user.optString("name").toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            matches++;
            // Dividers go only before the second and later matches, so n visible rows get n-1
            // dividers.
            if (matches > 1) {
                View divider = new View(activity);
                divider.setBackgroundColor(0xFFE4EAEE);
                listContainer.addView(divider,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            }
            LinearLayout row = createRow();
            row.setPadding(0, dp(12), 0, dp(12));
            // An empty image value gets a static icon; otherwise a CircleImageView is loaded and
            // tracked in avatarViews for the next render.
            String avatar = ApiClient.optStringOrEmpty("image", user);
            if (avatar.isEmpty()) {
                IconView2 fallback = new IconView2(activity, "personFilled", 0xFFA1B7AD);
                fallback.setBackground(roundedBackground(0xFFE5EEE8, 10, false));
                fallback.setPadding(dp(8), dp(8), dp(8), dp(8));
                row.addView(fallback, new LinearLayout.LayoutParams(dp(52), dp(52)));
            } else {
                CircleImageView avatarView = new CircleImageView(activity, false, 10);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarLoader.loadPortrait(
                        avatarView, ApiClient.optStringOrEmpty("image", user), user.optString("id"));
                avatarViews.add(avatarView);
                row.addView(avatarView, new LinearLayout.LayoutParams(dp(52), dp(52)));
            }

            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(12), 0, dp(6), 0);
            TextView nameView = createText(16, 0xFF122B3B, name);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTypeface(null, Typeface.BOLD);
            text.addView(nameView);
            text.addView(createText(13, 0xFF7C8999, chatOnly ? "\u4ec5\u804a\u5929" : "\u5df2\u52a0\u5165\u9ed1\u540d\u5355"));
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            Button action = new Button(activity);
            action.setText(chatOnly ? "\u6062\u590d" : "\u79fb\u51fa");
            action.setTextSize(14);
            action.setTextColor(0xFF075C4C);
            action.setAllCaps(false);
            action.setMinWidth(0);
            action.setMinimumWidth(0);
            action.setPadding(0, 0, 0, 0);
            action.setBackground(roundedBackground(0xFFFFFFFF, 22, true));
            // Matches the loading guard in confirmToggle, so rows built during a request cannot
            // start another.
            action.setEnabled(!loading);
            action.setContentDescription((chatOnly ? "\u6062\u590d " : "\u79fb\u51fa ") + name);
            // The click handler is bound to this row's user object.
            action.setOnClickListener(new ActionClickListener5(this, user, 6));
            row.addView(action, new LinearLayout.LayoutParams(dp(64), dp(40)));
            listContainer.addView(row);
        }

        // The bracketed total is always the full list size; the match count is appended only when
        // a filter is set. For example, 5 users with a filter matching 2 show 5 in brackets plus 2
        // found.
        String section = (chatOnly ? "\u5df2\u8bbe\u7f6e\u7684\u597d\u53cb" : "\u5df2\u52a0\u5165\u9ed1\u540d\u5355") + "\uff08" + friends.size()
                + "\uff09" + (filter.isEmpty() ? "" : ChatUtils.concat(matches, " \u00b7 \u627e\u5230 ", " \u4f4d"));
        statusView.setText(section);
        countView.setText(friends.size() + (chatOnly ? " \u4f4d\u597d\u53cb" : " \u4f4d\u7528\u6237"));
        // With no visible rows the empty text distinguishes an empty list (no filter) from a
        // filter with no match.
        if (matches == 0) {
            TextView empty = createText(15, 0xFF7C8999,
                    filter.isEmpty() ? (chatOnly ? "\u6682\u65e0\u4ec5\u804a\u5929\u597d\u53cb" : "\u9ed1\u540d\u5355\u4e3a\u7a7a")
                            : "\u6ca1\u6709\u627e\u5230\u5339\u914d\u7528\u6237");
            empty.setPadding(dp(10), dp(30), dp(10), dp(30));
            empty.setGravity(Gravity.CENTER);
            listContainer.addView(empty);
        }
    }

    public final void show() {
        if (!isInteractive()) return;
        // The dialog uses a light full-screen theme and hosts root as its content.
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DismissListener(6, this));
        dialog.show();
        // Window layout and bar colors are applied after show(), once the dialog has a window; a
        // null window skips the styling.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(0xFFF6FAF8);
            window.setNavigationBarColor(0xFFF6FAF8);
            // Light bar appearance gives dark status and navigation icons on the light page
            // background.
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        }
        // The first load starts only after the dialog is up; reload() checks isInteractive again.
        reload();
    }

    public final TextView createText(int sp, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Checks are evaluated left to right, so isActive is not consulted once the page is closed or
     * the activity is finishing.
     */
    public final boolean isInteractive() {
        return !closed && !activity.isFinishing() && isActive.getAsBoolean();
    }
}
