/*
 * Shows a full-screen dialog where the user picks one or more chats as targets for the shared text
 * in shareContent, then confirms in a smaller second dialog. The chats passed to setChats are kept
 * in allChats. applyFilter rebuilds filteredChats by a case-insensitive title match, refreshes the
 * adapter and then calls updateControls, so the list, the empty hint and the buttons stay in step.
 * The chosen chats live in selectedChats, keyed by chat id. In single-select mode one tap replaces
 * the selection and opens the confirmation; in multi-select mode taps toggle chats, up to nine.
 * The recent-targets row is read from the "forward-recent" preferences under prefsKey, and it must
 * be built before applyFilter runs, because the filter checks how many children that row has.
 */
package app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.camera.lifecycle.f_2;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class ForwardDialog extends Dialog {
    public static final int INITIAL_MODE = 0;

    public final Activity host;
    public final String shareContent;
    public final ResultCallback listener;
    public final ImageLoader avatarLoader = new ImageLoader();
    /**
     * Holds every chat given to setChats as JSONObjects, in the caller's order; only setChats
     * replaces its contents.
     */
    public final ArrayList allChats = new ArrayList();
    /**
     * A subset of allChats in the same order, rebuilt from scratch on each applyFilter call.
     */
    public final ArrayList filteredChats = new ArrayList();
    /**
     * Keyed by the chat's "id" string. Insertion order decides which avatars the confirmation
     * dialog shows, since it takes the first four, and which title it shows when exactly one chat
     * is selected.
     */
    public final LinkedHashMap selectedChats = new LinkedHashMap();
    public final TextView multiSelectButton;
    public final TextView sendButton;
    public final EditText searchInput;
    public final LinearLayout recentContainer;
    public final LinearLayout bottomBar;
    public final TextView emptyHint;
    public final ChatListAdapter chatAdapter;
    /**
     * Starts as the chatId passed to the constructor and serves as the preferences key, so each
     * source chat reads its own list of recent targets.
     */
    public String prefsKey;
    public boolean multiSelect;
    /**
     * While true, taps and showSendConfirmDialog do nothing and the send button stays disabled;
     * the flag is not set anywhere in this class.
     */
    public boolean sending;
    public Dialog sendDialog;
    /**
     * Set to null by showLoading.
     */
    public Runnable pendingLoad;
    public final LinearLayout rootLayout;

    public ForwardDialog(Activity chatActivity, String chatId, ArrayList chats, String shareString, ResultCallback shareListener) {
        // The theme alone does not fill the screen; show() stretches the window to full width and
        // height afterwards.
        super(chatActivity, android.R.style.Theme_Material_Light_NoActionBar);
        this.host = chatActivity;
        this.prefsKey = chatId;
        this.shareContent = shareString;
        this.listener = shareListener;
        this.rootLayout = ChatUtils.createVerticalLayout(chatActivity);
        rootLayout.setBackgroundColor(-328968);
        // DialogRunnable2 is built with indices 0 to 3 across this class, one index per button
        // action.
        multiSelectButton = ChatUtils.createButton(chatActivity, "\u591a\u9009", new DialogRunnable2(this, 0));
        multiSelectButton.setTextColor(-15259358);
        View titleRow = ChatUtils.createTitleBar(chatActivity, "\u9009\u62e9\u804a\u5929", new DialogRunnable2(this, 1), multiSelectButton);
        rootLayout.addView(titleRow, new LinearLayout.LayoutParams(-1, ChatUtils.dpToPx(chatActivity, 56.0F)));
        LinearLayout searchRow = ChatUtils.createCenteredRow(chatActivity);
        searchRow.setPadding(ChatUtils.dpToPx(chatActivity, 12.0F), 0, ChatUtils.dpToPx(chatActivity, 10.0F), 0);
        searchRow.setBackground(ChatUtils.createRoundedBackground(chatActivity, -986642, 9));
        IconView2 searchIcon = new IconView2(chatActivity, "search", -7169646);
        searchRow.addView(searchIcon, new LinearLayout.LayoutParams(ChatUtils.dpToPx(chatActivity, 19.0F), ChatUtils.dpToPx(chatActivity, 19.0F)));
        searchInput = new EditText(chatActivity);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(15.0F);
        searchInput.setHint("\u641c\u7d22\u8054\u7cfb\u4eba\u6216\u7fa4\u804a");
        searchInput.setBackgroundColor(0);
        searchInput.setPadding(ChatUtils.dpToPx(chatActivity, 10.0F), 0, 0, 0);
        // Width 0 with weight 1 lets the input take all the row width left over after the icon.
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(chatActivity, 44.0F), 1.0F));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, -2);
        searchParams.setMargins(ChatUtils.dpToPx(chatActivity, 16.0F), ChatUtils.dpToPx(chatActivity, 8.0F), ChatUtils.dpToPx(chatActivity, 16.0F), ChatUtils.dpToPx(chatActivity, 14.0F));
        rootLayout.addView(searchRow, searchParams);
        recentContainer = ChatUtils.createVerticalLayout(chatActivity);
        recentContainer.setPadding(ChatUtils.dpToPx(chatActivity, 16.0F), ChatUtils.dpToPx(chatActivity, 12.0F), 0, ChatUtils.dpToPx(chatActivity, 14.0F));
        recentContainer.setBackgroundColor(-986642);
        rootLayout.addView(recentContainer);
        TextView recentTitle = ChatUtils.createTextView(chatActivity, "\u6700\u8fd1\u804a\u5929", 13, -8682882);
        recentTitle.setPadding(ChatUtils.dpToPx(chatActivity, 18.0F), ChatUtils.dpToPx(chatActivity, 16.0F), 0, ChatUtils.dpToPx(chatActivity, 8.0F));
        rootLayout.addView(recentTitle);
        // Starts with the loading text; applyFilter replaces it with one of its own hints, or with
        // an empty string.
        emptyHint = ChatUtils.createTextView(chatActivity, "\u6b63\u5728\u52a0\u8f7d\u804a\u5929\u2026", 14, -8682882);
        emptyHint.setGravity(17);
        emptyHint.setPadding(0, ChatUtils.dpToPx(chatActivity, 16.0F), 0, ChatUtils.dpToPx(chatActivity, 16.0F));
        emptyHint.setOnClickListener(new ActionClickListener3(8, this));
        rootLayout.addView(emptyHint);
        ListView listView = new ListView(chatActivity);
        listView.setDivider(null);
        listView.setClipToPadding(false);
        listView.setPadding(ChatUtils.dpToPx(chatActivity, 16.0F), 0, ChatUtils.dpToPx(chatActivity, 16.0F), 0);
        chatAdapter = new ChatListAdapter(this, chatActivity);
        listView.setAdapter(chatAdapter);
        listView.setOnItemClickListener(new ConversationClickListener(this));
        // Height 0 with weight 1 makes the list fill the space between the header rows and the
        // bottom bar.
        rootLayout.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        bottomBar = ChatUtils.createCenteredRow(chatActivity);
        bottomBar.setPadding(ChatUtils.dpToPx(chatActivity, 16.0F), ChatUtils.dpToPx(chatActivity, 10.0F), ChatUtils.dpToPx(chatActivity, 16.0F), ChatUtils.dpToPx(chatActivity, 10.0F));
        bottomBar.setBackgroundColor(-1);
        TextView bottomHint = ChatUtils.createTextView(chatActivity, "\u9009\u62e9\u804a\u5929\u540e\u786e\u8ba4\u53d1\u9001", 12, -8682882);
        bottomBar.addView(bottomHint, new LinearLayout.LayoutParams(0, -2, 1.0F));
        sendButton = ChatUtils.createButton(chatActivity, "\u53d1\u9001", new DialogRunnable2(this, 2));
        sendButton.setTextColor(-1);
        sendButton.setBackground(ChatUtils.createRoundedBackground(chatActivity, -16295099, 9));
        bottomBar.addView(sendButton, new LinearLayout.LayoutParams(ChatUtils.dpToPx(chatActivity, 104.0F), ChatUtils.dpToPx(chatActivity, 44.0F)));
        rootLayout.addView(bottomBar);
        setContentView(rootLayout);
        // The watcher is registered after setContentView, once every view it could touch already
        // exists.
        searchInput.addTextChangedListener(new ChangeWatcher(8, this));
        setOnDismissListener(new DismissListener(9, this));
        // setChats ends in applyFilter, which already calls updateControls; the call on the next
        // line runs it a second time with the same state.
        setChats(chats);
        updateControls();
    }

    // Display name of a chat: title, then peer name, then a generic fallback.
    public static String getTitle(JSONObject chat) {
        String title = ApiClient.optStringOrEmpty("title", chat);
        if (title.isEmpty()) {
            title = ApiClient.optStringOrEmpty("peer_name", chat);
        }
        if (title.isEmpty()) {
            return "\u804a\u5929";
        }
        return title;
    }

    // Builds the avatar view: an icon for the assistant, a member grid for groups without image, else a single image.
    public final View createAvatar(int size, JSONObject chat) {
        boolean assistant = chat.optString("kind").equals("assistant");
        if (assistant) {
            FrameLayout frame = new FrameLayout(host);
            frame.setBackground(ChatUtils.createRoundedBackground(host, -16284314, 7));
            frame.setLayoutParams(new LinearLayout.LayoutParams(ChatUtils.dpToPx(host, size), ChatUtils.dpToPx(host, size)));
            frame.addView(new IconView2(host, "file", -1), new FrameLayout.LayoutParams(ChatUtils.dpToPx(host, 24.0F), ChatUtils.dpToPx(host, 24.0F), 17));
            return frame;
        }
        JSONArray members = chat.optJSONArray("group_members");
        boolean group = chat.optString("kind").equals("group");
        // The member grid is used only for a group with no peer_image and at least one member; any
        // other group falls through to the single image below.
        if (group && ApiClient.optStringOrEmpty("peer_image", chat).isEmpty() && members != null && members.length() > 0) {
            GridLayout grid = new GridLayout(host);
            // The grid caps at nine cells: 3 members give 2 columns, 7 give 3 columns, and 12 are
            // cut to 9, making a 3x3 grid.
            int count = Math.min(9, members.length());
            int columns;
            if (count <= 4) {
                columns = 2;
            } else {
                columns = 3;
            }
            grid.setColumnCount(columns);
            grid.setBackground(ChatUtils.createRoundedBackground(host, -1774619, 7));
            grid.setLayoutParams(new LinearLayout.LayoutParams(ChatUtils.dpToPx(host, size), ChatUtils.dpToPx(host, size)));
            int padding = ChatUtils.dpToPx(host, 2.0F);
            grid.setPadding(padding, padding, padding, padding);
            for (int index = 0; index < count; index++) {
                JSONObject member = members.optJSONObject(index);
                // Entries that are not objects are skipped, so the grid can hold fewer cells than
                // count.
                if (member != null) {
                    ImageView cell = new CircleImageView(host, false, 2);
                    cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Each cell is an equal share of the inner width. For example, size 44 at
                    // density 2 gives 88px; minus 2×4px of padding that leaves 80px, which is 40px
                    // per cell with 2 columns.
                    int cellSize = (ChatUtils.dpToPx(host, size) - padding * 2) / columns;
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = cellSize;
                    params.height = cellSize;
                    grid.addView(cell, params);
                    avatarLoader.loadSmall(cell, ApiClient.optStringOrEmpty("image", member), member.optString("id"));
                }
            }
            return grid;
        }
        CircleImageView avatar = new CircleImageView(host, false, 7);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(ChatUtils.dpToPx(host, size), ChatUtils.dpToPx(host, size)));
        String peerImage = ApiClient.optStringOrEmpty("peer_image", chat);
        // The image is peer_image, or image when peer_image is empty. The second argument is
        // peer_id, falling back to the chat's own id.
        avatarLoader.loadSmall(avatar, peerImage.isEmpty() ? ApiClient.optStringOrEmpty("image", chat) : peerImage, chat.optString("peer_id", chat.optString("id")));
        return avatar;
    }

    // In single-select mode a tap sends right away; in multi-select mode it toggles the chat.
    public final void onChatClicked(JSONObject chat) {
        if (sending) {
            return;
        }
        if (!multiSelect) {
            // Clearing first means the confirmation covers only the tapped chat, even if a
            // selection was left over from multi-select mode.
            selectedChats.clear();
            selectedChats.put(chat.optString("id"), chat);
            showSendConfirmDialog();
            return;
        }
        String id = chat.optString("id");
        if (selectedChats.containsKey(id)) {
            selectedChats.remove(id);
        } else if (selectedChats.size() < 9) {
            selectedChats.put(id, chat);
        } else {
            ChatUtils.showToast(host, "\u4e00\u6b21\u6700\u591a\u9009\u62e99\u4e2a\u804a\u5929");
        }
        // Refreshing the filter here also redraws the check state in the list and updates the send
        // button's count through updateControls.
        applyFilter();
    }

    public final void showSendConfirmDialog() {
        if (!sending) {
            // With nothing selected no dialog is built, so a confirmation never lists zero
            // targets.
            if (!selectedChats.isEmpty()) {
                Context context = host;
                LinearLayout content = ChatUtils.createVerticalLayout(context);
                int padding = ChatUtils.dpToPx(context, 20.0F);
                content.setPadding(padding, padding, padding, padding);
                content.setBackground(ChatUtils.createRoundedBackground(context, -1, 16));
                content.addView(ChatUtils.createTextView(context, "\u53d1\u9001\u7ed9", 17, -15259358));
                LinearLayout targetsRow = ChatUtils.createCenteredRow(context);
                targetsRow.setPadding(0, ChatUtils.dpToPx(context, 16.0F), 0, ChatUtils.dpToPx(context, 16.0F));
                int shown = 0;
                for (JSONObject chat : (Collection<JSONObject>) selectedChats.values()) {
                    // next is computed before the break, but shown stops at 4. With 6 chats
                    // selected, the first four get avatars and the label shows the count 6.
                    int next = shown + 1;
                    if (shown == 4) {
                        break;
                    }
                    View avatar = createAvatar(36, chat);
                    targetsRow.addView(avatar);
                    ((LinearLayout.LayoutParams) avatar.getLayoutParams()).rightMargin = ChatUtils.dpToPx(context, 6.0F);
                    shown = next;
                }
                // One selected chat shows its title via getTitle; two or more show the size
                // followed by a fixed suffix.
                TextView targetsLabel = ChatUtils.createTextView(context,
                        selectedChats.size() == 1 ? getTitle((JSONObject) selectedChats.values().iterator().next()) : selectedChats.size() + "\u4e2a\u804a\u5929",
                        14, -15259358);
                targetsLabel.setMaxLines(2);
                targetsRow.addView(targetsLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
                content.addView(targetsRow);
                TextView preview = ChatUtils.createTextView(context, shareContent, 14, -8682882);
                preview.setMaxLines(4);
                preview.setEllipsize(TextUtils.TruncateAt.END);
                int previewPadding = padding / 2;
                preview.setPadding(previewPadding, previewPadding, previewPadding, previewPadding);
                preview.setBackground(ChatUtils.createRoundedBackground(context, -855057, 8));
                content.addView(preview, new LinearLayout.LayoutParams(-1, -2));
                // The error label starts empty and is passed to the confirm listener together with
                // both buttons.
                TextView errorLabel = ChatUtils.createTextView(context, "", 12, -4833216);
                content.addView(errorLabel);
                (sendDialog = new Dialog(context)).setContentView(content);
                ViewGroup buttons = ChatUtils.createCenteredRow(context);
                TextView cancelButton = ChatUtils.createButton(context, "\u53d6\u6d88", new DialogRunnable2(this, 3));
                TextView confirmButton = ChatUtils.createButton(context, "\u53d1\u9001", new ClassInitTask(2));
                confirmButton.setTextColor(-1);
                confirmButton.setBackground(ChatUtils.createRoundedBackground(context, -16295099, 8));
                buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(context, 44.0F), 1.0F));
                buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ChatUtils.dpToPx(context, 44.0F), 1.0F));
                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
                buttonsParams.topMargin = ChatUtils.dpToPx(context, 18.0F);
                content.addView(buttons, buttonsParams);
                // Android keeps one click listener per view, so this listener replaces the one
                // attached when the button was created.
                confirmButton.setOnClickListener(new DialogClickListener2(this, confirmButton, cancelButton, errorLabel, 3));
                sendDialog.show();
                // getWindow is checked for null, and the layout is set after show(), so the size
                // is applied to the dialog now on screen.
                Window window = sendDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    // The width is the smaller of 330dp and the screen width minus 40dp. On a
                    // 1080px-wide screen at density 3, that is min(990, 960) = 960px; the height
                    // wraps its content.
                    window.setLayout(Math.min(ChatUtils.dpToPx(context, 330.0F),
                            context.getResources().getDisplayMetrics().widthPixels - ChatUtils.dpToPx(context, 40.0F)), -2);
                }
                return;
            }
        }
    }

    public final void showLoading() {
        pendingLoad = null;
        emptyHint.setText("\u6b63\u5728\u52a0\u8f7d\u804a\u5929\u2026");
        // The loading hint is visible only while no chats have been loaded; otherwise it is hidden
        // with GONE.
        emptyHint.setVisibility(allChats.isEmpty() ? 0 : 8);
    }

    public final void updateControls() {
        String multiLabel = multiSelect ? "\u53d6\u6d88\u591a\u9009" : "\u591a\u9009";
        multiSelectButton.setText(multiLabel);
        // The bottom bar, with its send button, is shown only in multi-select mode; single-select
        // mode sends through the confirmation dialog instead.
        bottomBar.setVisibility(multiSelect ? 0 : 8);
        // The label carries the count once anything is selected, so three selected chats show the
        // base label followed by " (3)".
        String sendLabel = selectedChats.isEmpty() ? "\u53d1\u9001" : "\u53d1\u9001 (" + selectedChats.size() + ")";
        sendButton.setText(sendLabel);
        sendButton.setAlpha(selectedChats.isEmpty() ? 0.45F : 1.0F);
        // Alpha depends only on the selection, while enabled also needs sending to be false.
        // During a send, a non-empty selection therefore looks active but ignores taps.
        sendButton.setEnabled(!selectedChats.isEmpty() && !sending);
    }

    // Rebuilds the row of recently used forward targets from the stored id list.
    public final void loadRecentChats() {
        // Clearing first lets repeated calls rebuild the row instead of stacking new rows on old
        // ones.
        recentContainer.removeAllViews();
        Context context = host;
        // Mode 0 is the private preferences mode. With no stored value the default "[]" parses to
        // an empty list, and no row is shown.
        String stored = context.getSharedPreferences("forward-recent", 0).getString(prefsKey, "[]");
        try {
            JSONArray recentIds = new JSONArray(stored);
            ViewGroup row = ChatUtils.createCenteredRow(context);
            // Cells follow the order of the stored ids. An id with no match in allChats is
            // skipped, and a repeated id gives a repeated cell.
            for (int index = 0; index < recentIds.length(); index++) {
                String id = recentIds.optString(index);
                int size = allChats.size();
                for (int position = 0; position < size; position++) {
                    JSONObject chat = (JSONObject) allChats.get(position);
                    if (!id.equals(chat.optString("id"))) {
                        continue;
                    }
                    LinearLayout cell = ChatUtils.createVerticalLayout(context);
                    cell.setGravity(1);
                    cell.addView(createAvatar(44, chat));
                    TextView name = ChatUtils.createTextView(context, getTitle(chat), 12, -8682882);
                    name.setMaxLines(2);
                    name.setGravity(17);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setPadding(0, ChatUtils.dpToPx(context, 7.0F), 0, 0);
                    cell.addView(name, new LinearLayout.LayoutParams(ChatUtils.dpToPx(context, 64.0F), -2));
                    cell.setOnClickListener(new ActionClickListener5(this, chat, 14));
                    row.addView(cell, new LinearLayout.LayoutParams(ChatUtils.dpToPx(context, 76.0F), ChatUtils.dpToPx(context, 84.0F)));
                    // The break stops at the first chat with that id, so duplicate ids in allChats
                    // still produce a single cell.
                    break;
                }
            }
            // The title and the scroll view are added together, and only when at least one cell
            // matched. The container therefore holds either 0 or 2 children, which is what
            // applyFilter's child-count test relies on.
            if (row.getChildCount() > 0) {
                TextView title = ChatUtils.createTextView(context, "\u6700\u8fd1\u8f6c\u53d1", 13, -15259358);
                title.setPadding(0, 0, 0, ChatUtils.dpToPx(context, 12.0F));
                recentContainer.addView(title);
                HorizontalScrollView scroll = new HorizontalScrollView(context);
                scroll.setHorizontalScrollBarEnabled(false);
                scroll.addView(row);
                recentContainer.addView(scroll);
            }
        } catch (JSONException e) {
            // An unreadable recent list shows no recent chats.
        }
    }

    public final void applyFilter() {
        // Locale.ROOT keeps case folding independent of the device language. An empty query
        // matches every title, because contains("") is true.
        String query = ChatUtils.textOf(searchInput).toLowerCase(Locale.ROOT);
        filteredChats.clear();
        int size = allChats.size();
        for (int position = 0; position < size; position++) {
            JSONObject chat = (JSONObject) allChats.get(position);
            if (getTitle(chat).toLowerCase(Locale.ROOT).contains(query)) {
                filteredChats.add(chat);
            }
        }
        // No chats at all, chats but no match, and at least one match each get their own hint; the
        // last case uses an empty string.
        String hint = allChats.isEmpty() ? "\u6682\u65e0\u53ef\u8f6c\u53d1\u7684\u804a\u5929"
                : filteredChats.isEmpty() ? "\u6ca1\u6709\u5339\u914d\u7684\u804a\u5929" : "";
        emptyHint.setText(hint);
        // When allChats is empty, filteredChats is empty too, so the "no chats" hint is shown as
        // well.
        emptyHint.setVisibility(filteredChats.isEmpty() ? 0 : 8);
        boolean noQuery = query.isEmpty();
        // The recent row is only shown without a query and when it holds more than its title.
        recentContainer.setVisibility(!noQuery || recentContainer.getChildCount() <= 1 ? 8 : 0);
        chatAdapter.notifyDataSetChanged();
        updateControls();
    }

    public final void setChats(ArrayList chats) {
        allChats.clear();
        // The chats are copied into this class's own list, so later changes to the caller's list
        // do not reach the dialog until setChats runs again.
        allChats.addAll(chats);
        // Must run before applyFilter, which decides the recent row's visibility from the children
        // added here.
        loadRecentChats();
        applyFilter();
    }

    @Override
    public final void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // Both -1 values are MATCH_PARENT, so the dialog covers the whole screen.
            window.setLayout(-1, -1);
            // 16 is SOFT_INPUT_ADJUST_RESIZE, which shrinks the window for the keyboard so the
            // weighted list gives up the space and the bottom bar stays above the keyboard.
            window.setSoftInputMode(16);
            // With the window drawn behind the system bars, the root's insets listener is left to
            // handle the bar areas.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            f_2 insetsListener = new f_2(9);
            LinearLayout root = this.rootLayout;
            ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
            // Both system bars get light appearance.
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
            // Asks for insets to be dispatched now, so the listener registered above runs for the
            // bars already on screen and not only on the next change.
            ViewCompat.requestApplyInsets(root);
        }
    }
}
