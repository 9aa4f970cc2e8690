/*
 * Builds a contact's profile screen in code from a JSON contact record and keeps it in step with
 * that record. The constructor creates a fixed header, a scrolling section area and a bottom
 * button bar, then calls populate(), which clears and rebuilds the sections and buttons from the
 * contact's state. The record's state ("friend", "outgoing", "incoming", "blocked" or other)
 * decides which details, labels and buttons are shown. loadProfile() starts a refresh that is
 * tagged with requestSeq. close() stops further work by cancelling the pending request, bumping
 * requestSeq and dismissing every dialog it tracked. Dialogs are shown only while isActive()
 * holds.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactProfileView implements AutoCloseable {
    /**
     * Colours are signed ARGB ints; COLOR_TEXT is used both as the primary button fill and as the
     * outline stroke colour.
     */
    private static final int COLOR_PAGE = -787209;
    private static final int COLOR_TEXT = -16294836;
    private static final int COLOR_SECONDARY = -15653579;
    private static final int COLOR_MUTED = -8616041;

    public final Activity activity;
    public final ApiClient api;
    /**
     * Not final, so a new record can replace it; populate() then rebuilds the screen from it.
     */
    public JSONObject contact;
    public final FlagSupplier session;
    public final Runnable onClose;
    public final Consumer onAction;
    public final FriendProfileConsumer navigator;
    public final Consumer onEvent;
    public final LinearLayout root;
    public final LinearLayout sectionContainer;
    public final LinearLayout bottomBar;
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * showDialog() adds to this list so that close() can dismiss every dialog it has shown.
     */
    public final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Image views filled by the loader during the last populate(); they are reset before the next
     * rebuild.
     */
    public final ArrayList<ImageView> avatarViews = new ArrayList<>();
    public Dialog dialog;
    /**
     * Closed by close() so a request still in flight is cancelled with the view.
     */
    public BlockListPage pendingRequest;
    /**
     * loadProfile() passes the new value to ResponseDispatcher. close() also increments it, so any
     * number captured earlier stops matching the current one.
     */
    public int requestSeq;
    /**
     * Read by populate() to disable the primary and call buttons while set.
     */
    public boolean busy;
    /**
     * Makes close() run only once and makes isActive() false afterwards.
     */
    public boolean closed;

    public ContactProfileView(NativeChatActivity act, ApiClient apiClient, JSONObject current, FlagSupplier chatSession,
                            Runnable closeCallback, Consumer actionCallback,
                            FriendProfileConsumer profileNavigator, Consumer eventCallback) {
        activity = act;
        api = apiClient;
        contact = current;
        session = chatSession;
        onClose = closeCallback;
        onAction = actionCallback;
        navigator = profileNavigator;
        onEvent = eventCallback;
        // The constructor fills the root column top to bottom: header row, scrolling sections,
        // then bottom bar.
        root = createColumn();
        root.setBackgroundColor(COLOR_PAGE);
        LinearLayout header = createHorizontalRow();
        header.setPadding(dp(10), 0, dp(10), 0);
        TextView back = createTextView(32, COLOR_TEXT, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(new UserProfileActionListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(52)));
        TextView title = createTextView(18, COLOR_TEXT, "个人资料");
        // Style 1 is Typeface.BOLD.
        title.setTypeface(null, 1);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1.0F));
        TextView more = createTextView(27, COLOR_TEXT, "···");
        more.setGravity(Gravity.CENTER);
        more.setContentDescription("更多资料操作");
        more.setOnClickListener(new UserProfileActionListener(this, 1));
        header.addView(more, new LinearLayout.LayoutParams(dp(44), dp(52)));
        root.addView(header);
        ScrollView scroller = new ScrollView(act);
        scroller.setFillViewport(false);
        sectionContainer = createColumn();
        sectionContainer.setPadding(dp(14), dp(12), dp(14), dp(8));
        scroller.addView(sectionContainer);
        // Zero height with weight 1 lets the scroller take all the space left over, which keeps
        // the bottom bar at the bottom of the screen.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        bottomBar = createColumn();
        bottomBar.setPadding(dp(14), dp(8), dp(14), dp(12));
        root.addView(bottomBar);
        // Must run last, because it fills sectionContainer and bottomBar, which are assigned just
        // above.
        populate();
    }

    /**
     * A non-empty remark wins over the name, and the name falls back to a default label; remark ""
     * with name "A" gives "A".
     */
    public static String displayName(JSONObject contact) {
        String remark = ApiClient.optStringOrEmpty("remark", contact);
        return remark.isEmpty() ? contact.optString("name", "用户") : remark;
    }

    public final void addSection(LinearLayout section) {
        // The section fills the width (-1), wraps its height (-2) and gets a 12dp gap below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        sectionContainer.addView(section, params);
    }

    /**
     * stroke adds a 1dp COLOR_TEXT outline to the rounded fill.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp, boolean stroke) {
        GradientDrawable background = ChatUtils.solidDrawable(color);
        background.setCornerRadius(dp(radiusDp));
        if (stroke) {
            background.setStroke(dp(1), COLOR_TEXT);
        }

        return background;
    }

    public final Button createButton(String label, boolean primary) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setContentDescription(label);
        // 1 is IMPORTANT_FOR_ACCESSIBILITY_YES.
        button.setImportantForAccessibility(1);
        button.setFocusable(true);
        button.setTextSize(16.0F);
        // A primary button gets white text on a COLOR_TEXT fill; a secondary one gets COLOR_TEXT
        // on white with an outline.
        button.setTextColor(primary ? -1 : COLOR_TEXT);
        button.setBackground(roundedBackground(primary ? COLOR_TEXT : -1, 12, !primary));
        return button;
    }

    @Override
    public final void close() {
        if (!closed) {
            closed = true;
            if (pendingRequest != null) {
                pendingRequest.close();
            }

            // Increments the counter so no earlier request number equals the current one any more.
            ++requestSeq;
            // Works through a copy so the list can change during dismissal without breaking the
            // loop.
            Iterator<Dialog> iterator = (new ArrayList<>(dialogs)).iterator();

            while(iterator.hasNext()) {
                Dialog item = iterator.next();
                item.dismiss();
            }

            dialogs.clear();
            imageLoader.close();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    public final LinearLayout createCard() {
        LinearLayout card = createColumn();
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setBackground(roundedBackground(-1, 14, false));
        return card;
    }

    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(activity);
        // 1 is LinearLayout.VERTICAL.
        layout.setOrientation(1);
        return layout;
    }

    public final void confirmAction(final String action) {
        // "block" and "delete" have their own labels, and any other action is treated as unblock.
        // Only unblock gets the fixed note; the others put the display name in front of the
        // warning.
        String label = action.equals("block") ? "加入黑名单" : (action.equals("delete") ? "删除好友" : "移出黑名单");
        AlertDialog _dialog = (new AlertDialog.Builder(activity)).setTitle(label + "？")
                                    .setMessage(action.equals("unblock") ? "解除屏蔽后不会自动恢复好友关系。" : displayName(contact) + "：此操作会解除好友关系，需要重新申请才能恢复。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton(label, new DialogChoiceListener(this, action, 22))
                                    .create();
        showDialog(_dialog);
    }

    public final int dp(int value) {
        // Converts dp to pixels by multiplying by the screen density and rounding; 14dp at density
        // 2.75 gives 38.5, which rounds to 39.
        return Math.round((float)value * activity.getResources().getDisplayMetrics().density);
    }

    public final boolean isFriend() {
        // True only when state is exactly "friend"; a missing state reads as "" and gives false.
        return contact.optString("state").equals("friend");
    }

    public final boolean isActive() {
        // Needs three things at once: not closed, the activity not finishing, and the chat dialog
        // manager behind session.target allowing dialogs.
        return !closed && !activity.isFinishing() && ((ChatDialogManager) session.target).canShow();
    }

    public final void showAlert(String title, String message) {
        // Does nothing, with no error, once the view is closed or the activity is finishing.
        if (isActive()) {
            AlertDialog _dialog = (new AlertDialog.Builder(activity)).setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton("知道了", null)
                                        .create();
            showDialog(_dialog);
        }
    }

    /**
     * Each row is an icon, a label and a right-hand value that takes the rest of the width. info
     * adds a trailing arrow, and a non-null action makes the row clickable.
     */
    public final LinearLayout createRow(String icon, String title, String trailing, boolean info, Runnable action) {
        LinearLayout row = createHorizontalRow();
        row.setMinimumHeight(dp(46));
        row.addView(new IconView2(activity, icon, COLOR_TEXT), new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView label = createTextView(16, COLOR_SECONDARY, title);
        label.setPadding(dp(14), 0, dp(6), 0);
        row.addView(label, new LinearLayout.LayoutParams(-2, -2));
        TextView value = createTextView(13, COLOR_MUTED, trailing);
        // 8388613 is Gravity.END, so the value sits at the row's end edge.
        value.setGravity(8388613);
        value.setMaxLines(2);
        value.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(value, new LinearLayout.LayoutParams(0, -2, 1.0F));
        if (info) {
            TextView arrow = createTextView(25, COLOR_MUTED, "›");
            arrow.setPadding(dp(10), 0, 0, 0);
            row.addView(arrow);
        }

        if (action != null) {
            row.setOnClickListener(new TaggedClickListener(this, action, 8));
            // Only clickable rows get an accessibility description, made from the title and value.
            row.setContentDescription(title + "，" + trailing);
        }

        return row;
    }

    public final void loadProfile() {
        // Refreshes only for friends, and only while the view is active.
        if (isActive() && isFriend()) {
            // Pre-increment: this request takes the new current number.
            int seq = ++requestSeq;
            // The contact id is URL-encoded so any character is safe in the path.
            String path = "/chat/contacts/" + Uri.encode(contact.optString("id")) + "/profile";
            api.get(path, new ResponseDispatcher(this, seq, 8));
        }
    }

    public final void populate() {
        // populate() can run many times. Each image view from the previous build gets an empty
        // source before the list is cleared and the old views are removed.
        Iterator<ImageView> avatars = avatarViews.iterator();
        ImageView avatarView;
        boolean largeAvatar;
        while (avatars.hasNext()) {
            avatarView = avatars.next();
            imageLoader.loadThumbnail(avatarView, "");
        }
        avatarViews.clear();
        sectionContainer.removeAllViews();
        bottomBar.removeAllViews();
        LinearLayout identity = createCard();
        LinearLayout prof = createHorizontalRow();
        // 48 is Gravity.TOP, so the avatar and details line up at the top.
        prof.setGravity(48);
        largeAvatar = false;
        avatarView = new CircleImageView(activity, largeAvatar, 12);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.loadPortrait(avatarView, ApiClient.optStringOrEmpty("image", contact), contact.optString("id"));
        avatarViews.add(avatarView);
        prof.addView(avatarView, new LinearLayout.LayoutParams(dp(86), dp(86)));
        LinearLayout details = createColumn();
        details.setPadding(dp(14), 0, 0, 0);
        TextView nameView = createTextView(23, COLOR_SECONDARY, displayName(contact));
        nameView.setTypeface(null, 1);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(nameView);
        String qingchatId = ApiClient.optStringOrEmpty("handle", contact);
        // An empty handle shows a placeholder, but a long press still copies the raw handle, which
        // may be empty.
        TextView aliasView = createTextView(13, COLOR_MUTED, "期聊号：" + (qingchatId.isEmpty() ? "暂无记录" : qingchatId));
        ChatUtils.setLongClickCopy(aliasView, new ValueSupplier(qingchatId, 1));
        aliasView.setMaxLines(2);
        aliasView.setPadding(0, dp(3), 0, 0);
        details.addView(aliasView);
        StringBuilder phoneText = new StringBuilder("手机号：");
        JSONObject boundPhone = contact.optJSONObject("boundPhone");
        String phoneValue = "对方未公开";
        // No boundPhone means "not public"; state "unbound" means "not bound". Otherwise the
        // number is shown only when state is "visible" and the value is non-empty, so
        // {state:"visible", value:""} still shows "not public".
        if (boundPhone != null) {
            if (boundPhone.optString("state").equals("unbound")) {
                phoneValue = "未绑定";
            } else {
                phoneValue = ApiClient.optStringOrEmpty("value", boundPhone);
                if (!boundPhone.optString("state").equals("visible") || phoneValue.isEmpty()) {
                    phoneValue = "对方未公开";
                }
            }
        }
        phoneText.append(phoneValue);
        TextView phoneView = createTextView(13, COLOR_MUTED, phoneText.toString());
        phoneView.setPadding(0, dp(3), 0, 0);
        details.addView(phoneView);
        String signature = ApiClient.optStringOrEmpty("bio", contact);
        if (signature.isEmpty()) {
            // A friend with no bio gets a placeholder; anyone else gets empty text.
            signature = isFriend() ? "还没有填写个人简介" : "";
        }

        TextView signatureView = createTextView(13, COLOR_MUTED, signature);
        signatureView.setMaxLines(2);
        signatureView.setEllipsize(TextUtils.TruncateAt.END);
        signatureView.setPadding(0, dp(4), 0, dp(5));
        String state = contact.optString("state");
        // The badge is chosen in this order: friend, outgoing request, incoming request, blocked,
        // then not added.
        String badgeText = isFriend() ? "♧  已是好友" : (state.equals("outgoing") ? "已发送好友申请" : (state.equals("incoming") ? "待处理好友申请" : (state.equals("blocked") ? "已加入黑名单" : "尚未添加好友")));
        TextView badge = createTextView(12, COLOR_TEXT, badgeText);
        badge.setPadding(dp(9), dp(3), dp(9), dp(3));
        badge.setBackground(roundedBackground(-2165269, 20, false));
        details.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        // This call replaces the padding set on signatureView earlier, so its top padding becomes
        // 9dp.
        signatureView.setPadding(0, dp(9), 0, 0);
        prof.addView(details, ChatUtils.addWithParams(1.0F, 0, -2, details, signatureView));
        identity.addView(prof);
        addSection(identity);
        LinearLayout tagsCard = createCard();
        String tagText;
        if (isFriend()) {
            JSONArray tags = contact.optJSONArray("tags");
            ArrayList<String> labels = new ArrayList<>();
            if (tags != null) {
                // Reads at most the first five tags and skips empty ones; ["a","","b"] gives
                // "a、b".
                for(int index = 0; index < Math.min(tags.length(), 5); ++index) {
                    String tag = tags.optString(index);
                    if (!tag.isEmpty()) {
                        labels.add(tag);
                    }
                }
            }

            tagText = TextUtils.join("、", labels);
        } else {
            tagText = "添加好友后设置";
        }

        // When the joined text is empty, whether from no tags or all blank ones, the row shows a
        // prompt to set a remark.
        tagsCard.addView(createRow("tag", "备注与标签", tagText.isEmpty() ? "设置备注" : tagText, true, new ContactActionTask(this, 1)));
        View divider = new View(activity);
        divider.setBackgroundColor(-1577745);
        tagsCard.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        tagsCard.addView(createRow("shield", "朋友权限", "仅聊天设置", true, new ContactActionTask(this, 2)));
        addSection(tagsCard);
        LinearLayout momentsCard = createCard();
        momentsCard.addView(createRow("momentsAlbum", "朋友圈", "", true, new ContactActionTask(this, 3)));
        JSONArray photos;
        if (isFriend()) {
            photos = contact.optJSONArray("photos");
        } else {
            photos = null;
        }

        // Non-friends always get the empty-state text, because photos is null for them.
        if (photos != null && photos.length() > 0) {
            LinearLayout photosRow = createHorizontalRow();

            // Looks only at the first three positions; entries that are not objects are skipped.
            for(int index = 0; index < Math.min(3, photos.length()); ++index) {
                JSONObject photo = photos.optJSONObject(index);
                if (photo != null) {
                    CircleImageView image = new CircleImageView(activity, false, 8);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackgroundColor(-1380118);
                    imageLoader.loadIntoView(image, "/api/chat/moment-images/" + Uri.encode(photo.optString("id")), 256, false);
                    // Kept in avatarViews so the next populate() resets these thumbnails as well.
                    avatarViews.add(image);
                    image.setContentDescription("查看朋友圈图片 " + (index + 1));
                    image.setOnClickListener(new UserProfileActionListener(this, 2));
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(72), dp(72));
                    if (index > 0) {
                        imageParams.leftMargin = dp(8);
                    }

                    photosRow.addView(image, imageParams);
                }
            }

            momentsCard.addView(photosRow);
        } else {
            TextView empty = createTextView(13, COLOR_MUTED, isFriend() ? "暂无对你可见的图片" : "添加好友后可查看对你可见的动态");
            empty.setPadding(0, dp(10), 0, dp(12));
            momentsCard.addView(empty);
        }

        addSection(momentsCard);
        LinearLayout sourceCard = createCard();
        String source;
        if (isFriend()) {
            source = ApiClient.optStringOrEmpty("source", contact);
            source = source.isEmpty() ? "暂无记录" : source;
        } else {
            source = "暂无记录";
        }

        sourceCard.addView(createRow("calendar", "来源", source, false, null));
        View sourceDivider = new View(activity);
        sourceDivider.setBackgroundColor(-1577745);
        sourceCard.addView(sourceDivider, new LinearLayout.LayoutParams(-1, dp(1)));
        String addedText = "暂无记录";
        if (isFriend()) {
            long addedAt = contact.optLong("addedAt");
            if (addedAt > 0L) {
                // Only a positive addedAt, in epoch milliseconds, is formatted; a missing or zero
                // value keeps the placeholder.
                addedText = (new SimpleDateFormat("yyyy年M月d日", Locale.CHINA)).format(new Date(addedAt));
            }
        }
        sourceCard.addView(createRow("history", "添加时间", addedText, false, null));
        addSection(sourceCard);
        String actionTitle;
        if (isFriend()) {
            actionTitle = "发消息";
        } else {
            actionTitle = state.equals("outgoing") ? "已发送申请" : (state.equals("incoming") ? "查看好友申请" : (state.equals("blocked") ? "移出黑名单" : "添加好友"));
        }

        Button primaryButton = createButton(actionTitle, true);
        // Disabled while busy or while our own friend request is still pending.
        primaryButton.setEnabled(!busy && !state.equals("outgoing"));
        primaryButton.setOnClickListener(new UserProfileActionListener(this, 3));
        bottomBar.addView(primaryButton, new LinearLayout.LayoutParams(-1, dp(48)));
        Button callButton = createButton("语音 / 视频通话", false);
        // Calling is offered only to friends, and not while busy.
        callButton.setEnabled(isFriend() && !busy);
        callButton.setOnClickListener(new UserProfileActionListener(this, 4));
        LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(-1, dp(48));
        callParams.topMargin = dp(8);
        bottomBar.addView(callButton, callParams);
        TextView footnote = createTextView(11, COLOR_MUTED, "备注与标签仅自己可见。");
        footnote.setGravity(Gravity.CENTER);
        footnote.setPadding(0, dp(12), 0, 0);
        bottomBar.addView(footnote);
    }

    public final LinearLayout createHorizontalRow() {
        LinearLayout layout = new LinearLayout(activity);
        // 16 is Gravity.CENTER_VERTICAL; the orientation stays at the default, horizontal.
        layout.setGravity(16);
        return layout;
    }

    public final void showDialog(AlertDialog dialog) {
        if (isActive()) {
            // Added to the list before it is shown so close() can always find it.
            dialogs.add(dialog);
            dialog.show();
        }
    }

    public final TextView createTextView(int sp, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize((float)sp);
        view.setTextColor(color);
        return view;
    }
}
