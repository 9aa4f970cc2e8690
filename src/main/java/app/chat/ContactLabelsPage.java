/*
 * Builds and runs a contact labels screen. The constructor lays out a header bar, a search box, an
 * explanation card, a counted list and an add button, wires their clicks to ActionClickListener2
 * modes, and wires the search box to a ChangeWatcher. reload() fetches labels with a GET tagged by
 * a fresh generation number, and renderLabels() redraws the list from the labels field.
 * editLabel(), showMembersDialog() and postLabels() drive edits through dialogs and POST requests.
 * Each of these entry points first checks isActive(), and dialogs are tracked in a shared list so
 * close() can dismiss them all.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Closing is one-way: once close() sets closed, isActive() is false and every guarded entry point
 * returns early.
 */
public final class ContactLabelsPage implements AutoCloseable {
    public final Activity activity;
    public final ApiClient api;
    public final FlagSupplier host;
    public final Runnable onChanged;
    public final FriendProfileConsumer listener;
    public final Consumer errorHandler;
    public final LinearLayout rootLayout;
    public final EditText searchField;
    public final TextView countView;
    public final LinearLayout listContainer;
    /**
     * Loads avatar pictures for list rows; close() closes it.
     */
    public final ImageLoader imageLoader = new ImageLoader();
    /**
     * Avatar views that loadSmall() was called on during the latest render; renderLabels() resets
     * each one before the next rebuild.
     */
    public final ArrayList loadedImages = new ArrayList();
    /**
     * Label JSONObjects, each read for "name" and a "users" array; renderLabels() draws from this
     * list.
     */
    public ArrayList labels = new ArrayList();
    /**
     * Contacts offered in the member dialog, read for "id" and display name; their order fixes the
     * order of the dialog's items.
     */
    public ArrayList members = new ArrayList();
    /**
     * Dialogs opened through showDialog() that are still open; DismissHandler mode 11 removes each
     * one when it is dismissed.
     */
    public final ArrayList dialogs = new ArrayList();

    /**
     * Kept apart from dialogs; close() dismisses it when it is set.
     */
    public Dialog dialog;
    public boolean closed;
    /**
     * Set by postLabels(). While it is set, new edit and member dialogs and further submits are
     * refused.
     */
    public boolean busy;
    // Request counter: bumped on every load and on close.
    public int generation;

    /**
     * Builds the whole view tree once, with rootLayout at the top. The four click targets share
     * ActionClickListener2 and differ only by mode: 0 for back, 1 for the header create text, 2
     * for manage and 3 for the dashed add button.
     */
    public ContactLabelsPage(final NativeChatActivity a, ApiClient c, FlagSupplier h, Runnable r, FriendProfileConsumer l, Consumer e) {
        this.activity = a; this.api = c; this.host = h; this.onChanged = r; this.listener = l; this.errorHandler = e;
        rootLayout = newColumn(); rootLayout.setBackgroundColor(0xFFF8FCFA);
        LinearLayout bar = newRow();
        TextView back = newText(32, 0xFF087B69, "\u2039"); back.setContentDescription("\u8fd4\u56de\u8054\u7cfb\u4eba"); back.setGravity(Gravity.CENTER);
        // Equal 60x52 dp side cells keep the weighted title between them centred.
        back.setOnClickListener(new ActionClickListener2(this, 0)); bar.addView(back, new LinearLayout.LayoutParams(dp(60), dp(52)));
        TextView title = newText(22, 0xFF11263B, "\u6807\u7b7e"); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1f));
        TextView create = newText(17, 0xFF087B69, "\u65b0\u5efa"); create.setGravity(Gravity.CENTER);
        create.setOnClickListener(new ActionClickListener2(this, 1)); bar.addView(create, new LinearLayout.LayoutParams(dp(60), dp(52)));
        rootLayout.addView(bar);
        // Height 0 with weight 1 gives the scroll area all the height left below the bar, so the
        // bar stays in place while the content scrolls.
        ScrollView scroll = new ScrollView(a); LinearLayout content = newColumn(); content.setPadding(dp(16), dp(18), dp(16), dp(24)); scroll.addView(content); rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout search = newRow(); search.setPadding(dp(12), 0, dp(10), 0); search.setBackground(rect(0xFFEFF4F6, 14));
        search.addView(new IconView2(a, "search", 0xFF7D8DA2), new LinearLayout.LayoutParams(dp(25), dp(25)));
        // A length filter caps search input at 20 characters, the same cap editLabel() puts on
        // label names.
        searchField = new EditText(a); searchField.setSingleLine(true); searchField.setTextSize(16); searchField.setTextColor(0xFF11263B); searchField.setHintTextColor(0xFF7D8DA2); searchField.setHint("\u641c\u7d22\u6807\u7b7e"); searchField.setBackgroundColor(Color.TRANSPARENT); searchField.setPadding(dp(12), dp(12), 0, dp(12)); searchField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); search.addView(searchField, new LinearLayout.LayoutParams(0, -2, 1f)); content.addView(search);
        LinearLayout explain = newRow(); explain.setPadding(dp(16), dp(18), dp(16), dp(18)); explain.setBackground(rect(0xFFE9F7F2, 14));
        explain.addView(new IconView2(a, "tag", 0xFF087B69), new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout copy = newColumn(); copy.setPadding(dp(14), 0, 0, 0); copy.addView(newText(16, 0xFF087B69, "\u7ed9\u670b\u53cb\u5206\u7c7b\uff0c\u627e\u4eba\u66f4\u65b9\u4fbf\u3002")); copy.addView(newText(13, 0xFF7D8DA2, "\u6807\u7b7e\u4ec5\u81ea\u5df1\u53ef\u89c1\u3002")); explain.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams eb = new LinearLayout.LayoutParams(-1, -2); eb.topMargin = dp(16); content.addView(explain, eb);
        // countView starts with a loading text, and each render replaces it with the label count.
        LinearLayout listHeader = newRow(); listHeader.setPadding(0, dp(24), 0, dp(10)); countView = newText(15, 0xFF7D8DA2, "\u6b63\u5728\u52a0\u8f7d\u2026"); ChatUtils.addWeighted(1.0F, 0, -2, listHeader, countView);
        TextView manage = newText(15, 0xFF087B69, "\u7ba1\u7406"); manage.setPadding(dp(10), dp(8), 0, dp(8)); manage.setOnClickListener(new ActionClickListener2(this, 2)); listHeader.addView(manage); content.addView(listHeader);
        listContainer = newColumn(); listContainer.setPadding(dp(12), dp(2), dp(12), dp(2)); listContainer.setBackground(rect(0xFFFFFFFF, 16)); content.addView(listContainer);
        TextView add = newText(17, 0xFF087B69, "\u2295   \u65b0\u5efa\u6807\u7b7e"); add.setGravity(Gravity.CENTER); add.setPadding(0, dp(15), 0, dp(15));
        // The border is dashed: 1 dp wide, with 4 dp dashes and 3 dp gaps.
        GradientDrawable addBack = rect(Color.TRANSPARENT, 12); addBack.setStroke(dp(1), 0xFFADD7CA, dp(4), dp(3)); add.setBackground(addBack); add.setOnClickListener(new ActionClickListener2(this, 3));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2); ap.topMargin = dp(16); content.addView(add, ap);
        TextView note = newText(13, 0xFF7D8DA2, "\u4e00\u4e2a\u8054\u7cfb\u4eba\u53ef\u4ee5\u6dfb\u52a0\u591a\u4e2a\u6807\u7b7e\uff08\u6700\u591a5\u4e2a\uff09\u3002"); note.setPadding(0, dp(16), 0, 0); content.addView(note);
        // Search edits go to ChangeWatcher mode 15; renderLabels() reads the query back from
        // searchField.
        searchField.addTextChangedListener(new ChangeWatcher(15, this));
    }

    /** Non-null objects of the array; a missing array gives an empty list. */
    public static ArrayList objectsOf(JSONArray array) {
        ArrayList list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for null entries and non-objects, so an array like
                // [{...}, 5, null] yields a one-item list.
                if (array.optJSONObject(i) != null) {
                    list.add(array.optJSONObject(i));
                }
            }
        }
        return list;
    }

    /**
     * Solid rounded background; the radius is given in dp.
     */
    public final GradientDrawable rect(int color, int radius) { GradientDrawable d = ChatUtils.solidDrawable(color); d.setCornerRadius(dp(radius)); return d; }
    public final LinearLayout newColumn() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Converts dp to pixels with rounding: for example, 16 at density 2.75 gives 44, and 1 at
     * density 1.5 gives 2.
     */
    public final int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    @Override
    public final void close() {
        // Repeat calls do nothing.
        if (closed) return;
        closed = true;
        // The bump means the number carried by any reload() request still in flight no longer
        // matches the current value.
        generation++;
        // Copy first: dismissing removes the dialog from the list.
        ArrayList open = new ArrayList(dialogs);
        for (Object shown : open) ((Dialog) shown).dismiss();
        dialogs.clear();
        imageLoader.close();
        if (dialog != null) dialog.dismiss();
    }

    /** Creates a label when {@code label} is null, otherwise renames it. */
    public final void editLabel(JSONObject label) {
        // Refused while a submit is pending or while the page cannot show dialogs.
        if (!isActive() || busy) return;
        TextView input = new EditText(activity);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        input.setHint("\u6807\u7b7e\u540d\u79f0\uff08\u6700\u591a20\u5b57\uff09");
        // A rename starts from the current name; a new label starts empty and shows the hint.
        if (label != null) input.setText(label.optString("name"));
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(label == null ? "\u65b0\u5efa\u6807\u7b7e" : "\u91cd\u547d\u540d\u6807\u7b7e")
                .setView(input).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u4fdd\u5b58", null)
                .create();
        showDialog(d);
        // The button is looked up after showDialog() because AlertDialog creates its buttons only
        // when shown. A listener set directly on the button replaces the builder's default, so
        // Save no longer closes the dialog by itself. ClickListener2 mode 7 gets the input and the
        // label, which is null when creating.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickListener2(this, input, label, 7));
    }

    public final void reload() {
        if (!isActive()) return;
        // Pre-increment means the request carries the new value: generation 4 sends request 5 and
        // leaves the field at 5.
        int request = ++generation;
        // ResponseDispatcher mode 7 receives the reply together with that request number.
        api.get("/chat/contact-labels", new ResponseDispatcher(this, request, 7));
    }

    public final void showMembersDialog(JSONObject label) {
        if (!isActive() || busy) return;
        HashSet selectedIds = new HashSet();
        ArrayList current = objectsOf(label.optJSONArray("users"));
        for (Object user : current) selectedIds.add(((JSONObject) user).optString("id"));
        // checked and names run parallel to members, so index i is member i. A member whose id is
        // among the label's users starts ticked; label users missing from members get no item.
        boolean[] checked = new boolean[members.size()];
        String[] names = new String[members.size()];
        for (int i = 0; i < names.length; i++) {
            JSONObject member = (JSONObject) members.get(i);
            names[i] = ChatUtils.getDisplayName(member);
            checked[i] = selectedIds.contains(member.optString("id"));
        }
        // The same checked array goes to the dialog, to MultiChoiceCheckListener and to
        // DialogChoiceListener3, which also gets the label.
        showDialog(new AlertDialog.Builder(activity).setTitle("\u7ba1\u7406\u6210\u5458 \u00b7 " + label.optString("name"))
                .setMultiChoiceItems(names, checked, new MultiChoiceCheckListener(checked, 1)).setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u4fdd\u5b58", new DialogChoiceListener3(this, checked, label, 3)).create());
    }

    /** Rebuilds the label list, filtered by the search text. */
    public final void renderLabels() {
        // Each avatar loaded in the last render is passed back to the loader with an empty source
        // before its row is dropped, and the list then restarts empty for this render.
        for (Object image : loadedImages) imageLoader.loadThumbnail((ImageView) image, "");
        loadedImages.clear();
        listContainer.removeAllViews();
        // Shows the total number of labels, not the number that match the search.
        countView.setText("\u6211\u7684\u6807\u7b7e\uff08" + labels.size() + "\uff09");
        // Both the query and each name are lowercased in the root locale, so matching ignores case
        // and device language; an empty query matches every name.
        String query = ChatUtils.textOf(searchField).toLowerCase(Locale.ROOT);
        int shown = 0;
        for (Object item : labels) {
            JSONObject label = (JSONObject) item;
            String name = label.optString("name");
            if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
            // Dividers go only between rows, never above the first row shown.
            if (shown > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(0xFFE6ECEF);
                listContainer.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            }
            LinearLayout row = newRow();
            row.setPadding(0, dp(12), 0, dp(12));
            // A few fixed names get their own icon; every other name uses the tag icon.
            IconView2 icon = new IconView2(activity,
                    name.equals("\u5bb6\u4eba") ? "home"
                    : name.equals("\u670b\u53cb") ? "group"
                    : name.equals("\u540c\u4e8b") ? "briefcase"
                    : name.equals("\u5ba2\u6237") ? "handshake" : name.equals("\u5185\u6d4b\u7528\u6237") ? "flask" : "tag",
                    0xFF087B69);
            FrameLayout iconBox = new FrameLayout(activity);
            iconBox.setBackground(rect(0xFFE9F5EF, 12));
            iconBox.addView(icon, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
            row.addView(iconBox, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout texts = newColumn();
            texts.setPadding(dp(14), 0, dp(5), 0);
            TextView nameView = newText(17, 0xFF11263B, name);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTypeface(null, Typeface.BOLD);
            texts.addView(nameView);
            ArrayList users = objectsOf(label.optJSONArray("users"));
            texts.addView(newText(13, 0xFF7D8DA2, users.size() + " \u4f4d\u8054\u7cfb\u4eba"));
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
            // Up to three overlapping avatars.
            ViewGroup avatars = new FrameLayout(activity);
            // Each avatar is 28 dp wide and offset 20 dp per index (0, 20, 40), so neighbours
            // overlap by 8 dp and the third ends at 68 dp, the width given to the box below.
            for (int i = 0; i < Math.min(3, users.size()); i++) {
                JSONObject user = (JSONObject) users.get(i);
                View avatar;
                // Users without an image get a person icon on a round background instead of a
                // loaded picture.
                if (ApiClient.optStringOrEmpty("image", user).isEmpty()) {
                    avatar = new IconView2(activity, "personFilled", 0xFF9FB6AB);
                    avatar.setBackground(rect(0xFFE4EEE7, 30));
                } else {
                    CircleImageView image = new CircleImageView(activity, true, 30);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Only views that go through the loader are tracked for reset.
                    imageLoader.loadSmall(image, ApiClient.optStringOrEmpty("image", user), user.optString("id"));
                    loadedImages.add(image);
                    avatar = image;
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(28), dp(28));
                lp.leftMargin = dp(i * 20);
                avatars.addView(avatar, lp);
            }
            row.addView(avatars, new LinearLayout.LayoutParams(dp(68), dp(28)));
            TextView arrow = newText(24, 0xFF7D8DA2, "\u203a");
            arrow.setPadding(dp(6), 0, 0, 0);
            row.addView(arrow);
            row.setContentDescription(name + "\uff0c" + users.size() + "\u4f4d\u8054\u7cfb\u4eba");
            // TaggedClickListener mode 4 gets this row's label object.
            row.setOnClickListener(new TaggedClickListener(this, label, 4));
            listContainer.addView(row);
            shown++;
        }
        // The empty text depends on the query: one message when there are no labels at all,
        // another when the search matches none.
        if (shown == 0) {
            TextView empty = newText(14, 0xFF7D8DA2,
                    query.isEmpty()
                    ? "\u8fd8\u6ca1\u6709\u6807\u7b7e\uff0c\u70b9\u51fb\u65b0\u5efa\u5f00\u59cb\u5206\u7c7b\u3002"
                    : "\u6ca1\u6709\u5339\u914d\u6807\u7b7e");
            empty.setPadding(dp(8), dp(24), dp(8), dp(24));
            listContainer.addView(empty);
        }
    }

    public final LinearLayout newRow() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Refused once inactive. Otherwise the dialog is registered before show() so close() can
     * dismiss it, and DismissHandler mode 11 removes it again on dismiss.
     */
    public final void showDialog(AlertDialog d) { if (!isActive()) return; dialogs.add(d); d.setOnDismissListener(new DismissHandler(this, d, 11)); d.show(); }
    public final TextView newText(int size, int color, String value) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(color); return t; }
    /**
     * False once closed, while the activity is finishing, or when the host's dialog manager
     * refuses to show; host.target must be a ChatDialogManager.
     */
    public final boolean isActive() { return !closed && !activity.isFinishing() && ((ChatDialogManager) host.target).canShow(); }

    public final void postLabels(String method, JSONObject body) {
        if (!isActive() || busy) return;
        // Raised before the post is sent, so a second submit arriving meanwhile is dropped by the
        // guard above. method is passed through to api.post(), and the reply goes to
        // ResponseHandler mode 15.
        busy = true;
        api.post(method, "/chat/contact-labels", body, new ResponseHandler(15, this));
    }
}
