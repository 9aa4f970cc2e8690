/*
 * Builds a scrolling moments feed inside a FrameLayout: a RecyclerView backed by MomentsAdapter,
 * plus helpers that create rows, buttons, dialogs and the post editor's image grid. Network calls
 * go through ApiClient with callback objects that receive this view, so they can read and change
 * its shared fields such as moments, generation, loadingMoments and likingIds. Every dialog is
 * shown through trackDialog, which records it so that close can dismiss it later. close sets
 * closed and increments generation; after that isAlive is false, so loadMoments and trackDialog
 * return without doing anything. The editor fields start out null, and updateUi returns early
 * until publishButton has been assigned.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.RecyclerView;
import app.chat.widget.ScrollWatcher;
import app.chat.widget.MomentsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsView extends FrameLayout implements AutoCloseable {
    public static final int MODE_ALL = 0;
    public final Activity activity;
    public final ApiClient api;
    public final ImageLoader imageLoader;
    public final JSONObject config;
    public final java.util.function.BooleanSupplier canShow;
    public final Runnable onClose;
    public final java.util.function.Consumer<Exception> onError;
    public final RecyclerView recycler;
    public final MomentsAdapter adapter = new MomentsAdapter(4, this);
    public final ArrayList<JSONObject> moments = new ArrayList<>();
    /**
     * Ids of moments that have a like request in progress. toggleLike adds an id before sending,
     * so a second tap on the same moment is ignored while the id is still in the set.
     */
    public final HashSet<String> likingIds = new HashSet<>();
    /**
     * Dialogs currently shown through trackDialog. Each one removes itself when dismissed, and
     * close dismisses whatever is left.
     */
    public final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    public int selectedTab = 0;
    /**
     * Incremented by every reset load and by close. loadMoments captures the current value for
     * each request, so an older captured value means the list was reset or the view was closed
     * after that request was sent.
     */
    public int generation = 0;
    public JSONObject author;
    /**
     * loadingMoments blocks overlapping non-reset loads. It is set to true as soon as a request is
     * sent.
     */
    public boolean loadingMoments = false, listEnd = false, closed = false;
    public boolean hasMore = false;
    public String pendingQuery = "";
    public AlertDialog editDialog;
    public EditText bodyInput, titleInput;
    public Spinner visibilitySpinner;
    public LinearLayout imageGrid;
    public TextView addPhotoButton, publishButton, statusText, emptyText, loadingText, counterText;
    public final ArrayList<JSONObject> selectedImages = new ArrayList<>();
    /**
     * A value of 0 means posts can carry text only, which the status line in updateUi reports. The
     * add-photo button is disabled once selectedImages reaches this size.
     */
    public int maxImages = 9;
    public boolean loaded = false;
    public boolean paused = false;
    public String cursor;
    public boolean uploading = false, publishing = false;
    public NativeChatConsumer listener;

    public MomentsView(android.app.Activity activity, ApiClient api, ImageLoader imageLoader, JSONObject config,
                       java.util.function.BooleanSupplier canShow, Runnable onClose, java.util.function.Consumer<Exception> onError) {
        super(activity);
        this.activity = activity; this.api = api; this.imageLoader = imageLoader; this.config = config;
        this.canShow = canShow; this.onClose = onClose; this.onError = onError;
        setBackgroundColor(Color.WHITE);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        addView(recycler, new LayoutParams(-1, -1));
        recycler.addOnScrollListener(new ScrollWatcher(2, this));
    }
    /**
     * Keeps only the entries that are JSON objects. A null array gives an empty list, and
     * [{"a":1}, 5] gives a single element.
     */
    public static ArrayList<JSONObject> toObjectList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array != null) { for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item != null) list.add(item); } }
        return list;
    }
    public static String momentImagePath(JSONObject image) { return "/api/chat/moment-images/" + image.optString("id"); }
    public final LinearLayout horizontalLayout() { LinearLayout row = new LinearLayout(activity); row.setGravity(16); return row; }
    /**
     * When the view is no longer alive, the dialog is neither shown nor tracked. Callers can
     * detect this by checking isShowing afterwards.
     */
    public final void trackDialog(AlertDialog dialog) { if (!isAlive()) return; dialogs.add(dialog); dialog.setOnDismissListener(value -> dialogs.remove(dialog)); dialog.show(); }
    public final TextView createText(int size, int color, String text) { TextView view = new TextView(activity); view.setText(text); view.setTextSize(size); view.setTextColor(color); return view; }
    public final void loadMoment(JSONObject moment) { api.get("/chat/moments/" + moment.optString("id"), new PostResponseCallback(this, moment, 2)); }
    /**
     * All three checks must pass: the view is not closed, the activity is not finishing, and the
     * caller's canShow supplier agrees.
     */
    public final boolean isAlive() { return !closed && !activity.isFinishing() && canShow.getAsBoolean(); }
    public final TextView linkText(String text, Runnable action) {
        TextView button = createText(14, -16754871, text);
        button.setPadding(dp(10), dp(10), dp(10), dp(10)); button.setMinimumHeight(dp(44)); button.setGravity(17);
        button.setOnClickListener(v -> action.run()); button.setFocusable(true);
        return button;
    }
    // Resets every ImageView in the tree to an empty image.
    public final void clearImages(View view) {
        if (view instanceof ImageView) { imageLoader.loadThumbnail((ImageView) view, ""); return; }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) clearImages(group.getChildAt(i)); }
    }
    /**
     * close iterates over a copy of dialogs, because each dismiss runs a listener that removes
     * that dialog from the live list.
     */
    @Override public void close() { closed = true; generation++; for (AlertDialog d : new ArrayList<>(dialogs)) d.dismiss(); dialogs.clear(); }
    /**
     * Discarding is refused while a photo upload or a publish is running, and the user sees a
     * toast instead.
     */
    public final void confirmDiscard() {
        if (!uploading && !publishing) {
            Dialog editor = editDialog;
            if (editor == null) return;
            // If the body, the title and the images are all empty, there is nothing to lose, so
            // the editor closes without asking.
            if (bodyInput.length() <= 0 && selectedImages.isEmpty() && titleInput.length() <= 0) { editor.dismiss(); return; }
            trackDialog(new AlertDialog.Builder(activity).setTitle("放弃这条动态？").setMessage("尚未发布的内容将被清除。")
                    .setNegativeButton("继续编辑", null).setPositiveButton("放弃", (dialogInterface, which) -> editor.dismiss()).create());
            return;
        }
        Toast.makeText(activity, "正在处理，请稍候", Toast.LENGTH_SHORT).show();
    }
    public final LinearLayout createColumn() { LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); return column; }
    public final void showCommentDialog(JSONObject moment) {
        LinearLayout content = createColumn(); content.setPadding(dp(18), dp(10), dp(18), 0);
        ScrollView scroll = new ScrollView(activity); LinearLayout list = createColumn(); scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, dp(240)));
        EditText input = new EditText(activity); input.setHint("说点什么…"); input.setMaxLines(4); input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(500)});
        content.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("评论").setView(content).setNegativeButton("关闭", null).setPositiveButton("发送", null).create();
        // Returns early if trackDialog declined to show the dialog. One requestId is created each
        // time the dialog opens and is handed to the send listener. Comments are then loaded from
        // after=0.
        trackDialog(dialog); if (!dialog.isShowing()) return; String requestId = UUID.randomUUID().toString(); loadComments(moment, list, 0L, dialog);
        // AlertDialog buttons exist only after show(). Replacing the positive button's listener
        // here also stops the default behaviour, so the dialog stays open when "发送" is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new FormActionListener(this, input, dialog, moment, requestId));
    }
    public final GradientDrawable createRoundedBackground(int color, int radius) { GradientDrawable background = ChatUtils.solidDrawable(color); background.setCornerRadius(dp(radius)); return background; }
    public final void addMenuRow(LinearLayout parent, String label, String icon, TextView value, Runnable action) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(16);
        row.addView(new IconView2(activity, icon, -15324367), new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = createText(16, -15324367, label); title.setPadding(dp(12), 0, 0, 0);
        ChatUtils.addWeighted(1.0F, 0, -2, row, title);
        value.setMaxLines(1); value.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(value, new LinearLayout.LayoutParams(dp(100), -2));
        TextView arrow = createText(24, -8484453, "›"); arrow.setGravity(5);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(20), -2));
        parent.addView(row, new LinearLayout.LayoutParams(-1, dp(54)));
        row.setContentDescription(label); row.setOnClickListener(v -> action.run());
    }
    /**
     * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(10) is 27.5,
     * which rounds to 28.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Reports the error to the owner first, then shows its message, or a generic retry text when
     * the message is null.
     */
    public final void onError(Exception e) {
        onError.accept(e);
        String message = e.getMessage() == null ? "操作失败，请重试" : e.getMessage();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
    /**
     * The count label is added only when count > 0. The same condition decides whether the count
     * is appended to the accessibility description. The active flag selects one shared colour for
     * both the icon and the count.
     */
    public final LinearLayout actionButton(String icon, int count, String label, boolean active, Runnable action) {
        LinearLayout button = horizontalLayout(); button.setMinimumWidth(dp(44)); button.setMinimumHeight(dp(44)); button.setPadding(dp(8), 0, dp(2), 0);
        int color = active ? -16754871 : -8484453;
        button.addView(new IconView2(activity, icon, color), new LinearLayout.LayoutParams(dp(22), dp(22)));
        if (count > 0) { TextView counter = createText(12, color, String.valueOf(count)); counter.setPadding(dp(4), 0, 0, 0); button.addView(counter); }
        button.setContentDescription(label + (count > 0 ? ChatUtils.concat(count, "，") : ""));
        button.setFocusable(true); button.setOnClickListener(v -> action.run());
        return button;
    }
    public final void toggleLike(JSONObject moment) {
        String id = moment.optString("id");
        // HashSet.add returns false when the id is already present, and that duplicate case ends
        // the method. The request sends the opposite of the moment's current liked value.
        if (!likingIds.add(id)) return;
        api.post("PUT", ChatUtils.concat("/chat/moments/", id, "/like"), ApiClient.jsonOf("liked", !moment.optBoolean("liked")), new GenericCallback(this, id, moment, 4));
    }
    public final void addDivider(LinearLayout parent) { View divider = new View(activity); divider.setBackgroundColor(-1577746); parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1))); }
    public final void loadMoments(boolean reset) {
        if (!isAlive()) return;
        // A reset always goes ahead, even while an earlier load is still running. A load that only
        // appends is dropped if another load is in progress.
        if (loadingMoments && !reset) return;
        // A reset clears the list and the paging flags, and increments generation so that the
        // earlier request's captured value no longer matches.
        if (reset) { generation++; moments.clear(); hasMore = false; listEnd = false; }
        // 9007199254740991 is 2^53 - 1, the first page starts before it.
        loadingMoments = true; pendingQuery = ""; final int requestGeneration = generation, requestMode = selectedTab; long before = moments.isEmpty() ? 9007199254740991L : moments.get(moments.size()-1).optLong("seq"); adapter.notifyDataSetChanged();
        // Tab 2 loads the reminders path and ignores paging and author. The other tabs page by
        // seq. For example, tab 1 with a last seq of 120 and no author gives
        // "/chat/moments?mine=1&before=120".
        String path = selectedTab == 2 ? "/chat/moment-reminders" : "/chat/moments?mine=" + (selectedTab == 1 ? 1 : 0) + "&before=" + before + (author == null ? "" : "&author=" + Uri.encode(author.optString("id")));
        api.get(path, new LoadCallback(this, requestGeneration, requestMode, 1));
    }
    public final void loadComments(JSONObject moment, LinearLayout list, long after, AlertDialog dialog) {
        api.get("/chat/moments/" + moment.optString("id") + "/comments?after=" + after, new CommentLoader(this, dialog, list, moment, after));
    }
    /**
     * Rebuilds the whole grid from selectedImages each time the selection changes, then refreshes
     * the publish controls.
     */
    public final void renderImages() {
        imageGrid.removeAllViews();
        ViewGroup row = null; int index = 0;
        for (JSONObject image : new ArrayList<>(selectedImages)) {
            // A new row starts at indices 0, 3, 6 and so on, so the first image always creates row
            // before it is used. For example, five images give rows of 3 and 2.
            if (index % 3 == 0) { row = new LinearLayout(activity); imageGrid.addView(row); }
            index++;
            FrameLayout cell = new FrameLayout(activity);
            ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.loadThumbnail(preview, momentImagePath(image));
            cell.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            TextView remove = createText(22, -1, "×"); remove.setBackgroundColor(-1728053248); remove.setGravity(17);
            remove.setContentDescription("移除照片 " + image.optString("name"));
            // Each cell's remove button holds a reference to its own image object.
            remove.setOnClickListener(new MessageItemClick(this, image, 0));
            cell.addView(remove, new FrameLayout.LayoutParams(dp(28), dp(28), 8388661));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(80), dp(80)); params.rightMargin = dp(6); params.bottomMargin = dp(8);
            row.addView(cell, params);
        }
        updateUi();
    }
    public final CircleImageView avatarView(JSONObject user, String userId, int size) {
        CircleImageView avatar = new CircleImageView(activity, true); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.loadSmall(avatar, ApiClient.optStringOrEmpty("image", user), userId);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        avatar.setContentDescription("查看" + user.optString("name") + "的资料");
        avatar.setOnClickListener(new ActionClickListener5(this, userId, 27));
        return avatar;
    }
    public final void updateUi() {
        if (publishButton == null) return;
        // Publishing needs the status to be loaded, no upload or publish running, and either a
        // body that is not blank or at least one image. A body of "  " with no images trims to
        // empty and leaves the button disabled.
        boolean canPublish = loaded && !uploading && !publishing && (!bodyInput.getText().toString().trim().isEmpty() || !selectedImages.isEmpty());
        publishButton.setEnabled(canPublish); publishButton.setBackground(createRoundedBackground(canPublish ? -16754871 : -4600387, 10));
        publishButton.setText(publishing ? "发布中…" : "发布"); bodyInput.setEnabled(!publishing);
        addPhotoButton.setEnabled(loaded && !uploading && !publishing && selectedImages.size() < maxImages);
        // The message is chosen in priority order: uploading, then not yet loaded (paused or still
        // reading), then text only when maxImages is 0, then limits. For example, with maxImages 9
        // and two images selected, it reads "最多 9 张照片 · 已添加 2 张".
        statusText.setText(uploading ? "正在上传照片…" : !loaded ? (paused ? "当前暂停发布动态" : "正在读取发布状态…")
                : maxImages == 0 ? "当前仅支持文字动态" : "最多 " + maxImages + " 张照片" + (selectedImages.isEmpty() ? "" : " · 已添加 " + selectedImages.size() + " 张"));
    }
}
