/*
 * Builds the add-friend screen in code and reacts to its controls. The constructor lays out a back
 * header, then a scrolling column with a search row, status line, result area, a row showing the
 * user's chat id, and entry rows for scanning, showing the user's QR code and opening new-friend
 * requests. search validates the typed phone number or chat id, then sends a POST or GET through
 * ApiClient with a SearchResultHandler carrying the current searchSeq. canSearch gates both search
 * and copyMyChatId. close raises searchSeq, closes the dialog manager and image loader, and
 * dismisses open dialogs.
 */
package app.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.capture.CaptureDispatcher;
import cn.cyvenor.qingchat.NativeChatActivity;

import java.util.ArrayList;

/** Controller for the add-friend screen. */
public final class FriendAddView implements java.lang.AutoCloseable {
    public final NativeChatActivity activity;
    public final ApiClient api;
    public final ChatDialogManager searchController;
    public final ImageLoader notifier;
    public final ChatActiveCheck canOperate;
    public final LinearLayout root;
    public final LinearLayout content;
    public final EditText phoneInput;
    public final TextView searchButton;
    public final TextView statusText;
    public final LinearLayout resultContainer;
    public final TextView myIdText;
    /**
     * Starts empty. While it stays empty, copyMyChatId requests /chat/me instead of copying.
     */
    public String myChatId = "";
    /**
     * Raised by every search and by close; the value at send time goes into each
     * SearchResultHandler.
     */
    public int searchSeq;
    /**
     * Set once by close; canSearch then returns false, and a second close returns early.
     */
    public boolean closed;
    public final ArrayList<Dialog> dialogs = new ArrayList<>();
    public Dialog dialog;

    public FriendAddView(NativeChatActivity activity, ApiClient api,
            ChatActiveCheck canOperate, ChatActionRunnable openScanner, ChatActionRunnable openMyCode,
            NativeChatConsumer openNewFriends, NativeChatConsumer openContact) {
        this.activity = activity;
        this.api = api;
        this.canOperate = canOperate;
        this.notifier = new ImageLoader();
        this.searchController = new ChatDialogManager(
                activity,
                api,
                new FlagSupplier(0, this),
                openMyCode,
                new ActionConsumer(this, openNewFriends, 0),
                openContact);

        // Layout params of -1 mean MATCH_PARENT and -2 mean WRAP_CONTENT throughout this
        // constructor.
        root = newColumn();
        root.setBackgroundColor(0xFFF5FCF9);
        ViewGroup header = newRow();
        TextView back = newText(32, 0xFF13263C, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(new ToolbarClickListener(this, 3));
        header.addView(back, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView title = newText(22, 0xFF13263C, "添加好友");
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        // An empty 56 dp view on the right balances the back button, so the weighted title stays
        // centered.
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(56), 1));
        root.addView(header);

        ScrollView scrollView = new ScrollView(activity);
        // Fill-viewport together with the weighted spacer added later pushes the footer to the
        // bottom when the content is shorter than the screen.
        scrollView.setFillViewport(true);
        content = newColumn();
        content.setPadding(dp(16), dp(16), dp(16), dp(24));
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the scroll area take all height left below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout searchRow = newRow();
        searchRow.setPadding(dp(14), 0, dp(10), 0);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(0xFFF0F4F7);
        inputBg.setCornerRadius(dp(14));
        searchRow.setBackground(inputBg);
        searchRow.addView(new IconView2(activity, "search", 0xFF7E8CA4),
                new LinearLayout.LayoutParams(dp(24), dp(24)));

        phoneInput = new EditText(activity);
        phoneInput.setSingleLine(true);
        phoneInput.setTextSize(16);
        phoneInput.setTextColor(0xFF13263C);
        phoneInput.setHintTextColor(0xFF7E8CA4);
        phoneInput.setHint("手机号 / 期聊号");
        phoneInput.setBackgroundColor(Color.TRANSPARENT);
        phoneInput.setPadding(dp(12), 0, dp(8), 0);
        // Caps the input at 24 characters, enough for a "+86" number with spaces or a 20-character
        // chat id.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        phoneInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The keyboard shows a search action, handled by the EditorActionListener registered
        // below.
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchController.pendingAction = new QrCodeAction(this, 2);
        searchRow.addView(phoneInput, new LinearLayout.LayoutParams(0, dp(48), 1));

        searchButton = newText(16, 0xFF087E6D, "搜索");
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setMinWidth(dp(48));
        searchButton.setMinHeight(dp(48));
        searchButton.setOnClickListener(new ToolbarClickListener(this, 0));
        searchRow.addView(searchButton);
        content.addView(searchRow);
        phoneInput.setOnEditorActionListener(new EditorActionListener(0, this));
        phoneInput.addTextChangedListener(new ChangeWatcher(0, this));

        statusText = newText(13, 0xFF7E8CA4,
                "输入完整手机号或期聊号，搜索后发送好友申请。");
        statusText.setPadding(0, dp(10), 0, dp(20));
        content.addView(statusText);

        resultContainer = newColumn();
        content.addView(resultContainer);

        LinearLayout codeSection = addSection();
        LinearLayout codeRow = newRow();
        codeRow.setPadding(dp(16), dp(17), dp(16), dp(17));
        myIdText = newText(16, 0xFF13263C, "我的期聊号：加载中…");
        ChatUtils.setLongClickCopy(myIdText, new FieldValueSupplier(this, 0));
        myIdText.setOnClickListener(new ToolbarClickListener(this, 1));
        codeRow.addView(myIdText, new LinearLayout.LayoutParams(0, -2, 1));
        codeRow.addView(new IconView2(activity, "copy", 0xFF087E6D),
                new LinearLayout.LayoutParams(dp(23), dp(23)));
        codeRow.setContentDescription("复制我的期聊号");
        codeRow.setFocusable(true);
        codeRow.setOnClickListener(new ToolbarClickListener(this, 2));
        ChatUtils.setLongClickCopy(codeRow, new FieldValueSupplier(this, 1));
        codeSection.addView(codeRow);

        LinearLayout qrSection = addSection();
        addEntryRow(qrSection, "scan", "扫一扫", "扫描朋友的二维码",
                new CaptureDispatcher(this, openScanner, 22));
        View divider = new View(activity);
        divider.setBackgroundColor(0xFFE9EEF1);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.setMargins(dp(18), 0, dp(18), 0);
        qrSection.addView(divider, dividerParams);
        addEntryRow(qrSection, "qr", "我的二维码", "出示二维码，让朋友添加你", new QrCodeAction(this, 0));

        LinearLayout requestsSection = addSection();
        addEntryRow(requestsSection, "add", "新朋友", "查看好友申请", new QrCodeAction(this, 1));

        // A 0-height, weight-1 spacer that takes any spare height so the footer lands at the
        // bottom.
        content.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout footer = newColumn();
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, dp(56), 0, dp(42));
        footer.addView(new IconView2(activity, "brand", 0xFF70B4A7),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView slogan = newText(14, 0xFF7E8CA4, "认识新朋友，从一次交流开始。");
        slogan.setPadding(0, dp(18), 0, 0);
        slogan.setGravity(Gravity.CENTER);
        footer.addView(slogan);
        content.addView(footer);
    }

    /**
     * False once closed, while the activity is finishing, or when canOperate reports false;
     * copyMyChatId and search do nothing in those cases.
     */
    public final boolean canSearch() {
        return !closed && !activity.isFinishing() && canOperate.getAsBoolean();
    }

    /**
     * Each section is a white card with 16 dp corners and a 14 dp gap above it, appended to the
     * end of content.
     */
    public final LinearLayout addSection() {
        LinearLayout section = newColumn();
        GradientDrawable bg = ChatUtils.solidDrawable(0xFFFFFFFF);
        bg.setCornerRadius(dp(16));
        section.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(14);
        content.addView(section, params);
        return section;
    }

    public final void addEntryRow(LinearLayout section, String iconName, String title,
            String subtitle, Runnable action) {
        LinearLayout row = newRow();
        row.setPadding(dp(20), dp(18), dp(18), dp(18));
        row.addView(
                new IconView2(activity, iconName, 0xFF087E6D),
                new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout textBox = newColumn();
        textBox.addView(newText(18, 0xFF13263C, title));
        TextView subtitleView = newText(13, 0xFF7E8CA4, subtitle);
        subtitleView.setPadding(0, dp(5), 0, 0);
        LinearLayout.LayoutParams textParams = ChatUtils.addWithParams(1, 0, LinearLayout.LayoutParams.WRAP_CONTENT, textBox, subtitleView);
        textParams.leftMargin = dp(22);
        row.addView(textBox, textParams);
        row.addView(newText(27, 0xFF7E8CA4, "›"));
        row.setContentDescription(title);
        row.setFocusable(true);
        // The row's click goes through ActionClickListener5 wrapping the given action, and the row
        // is focusable with the title as its description for accessibility.
        row.setOnClickListener(new ActionClickListener5(this, action, 1));
        section.addView(row);
    }

    public final void copyMyChatId() {
        if (!canSearch()) return;
        // With no id loaded yet, this tap only sends a /chat/me request and copies nothing.
        if (myChatId.isEmpty()) {
            api.get("/chat/me", new ResponseHandler(1, this));
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("期聊号", myChatId));
        Toast.makeText(activity, "期聊号已复制", Toast.LENGTH_SHORT).show();
    }

    public final void search() {
        if (!canSearch()) return;
        String value = ChatUtils.textOf(phoneInput);
        // Accept a mainland mobile number (optionally +86) or a chat id starting with a letter.
        String compact = value.replace(" ", "").replace("-", "");
        // Spaces and dashes are dropped only for the phone check. For example, "138 1234-5678"
        // compacts to "13812345678" and matches, as does "+8613812345678".
        boolean isPhone = compact.matches("(?:\\+86)?1[3-9]\\d{9}");
        // A chat id is checked on the raw text: one letter then 5 to 19 letters, digits or
        // underscores, so 6 to 20 characters. "abc_12" passes; "1abcde" and "abc" fail.
        if (!isPhone && !value.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) {
            phoneInput.setError("请输入完整手机号，或6–20位期聊号");
            return;
        }
        // Taken before the request is sent, so the callback holds the sequence of this search.
        final int seq = ++searchSeq;
        // The button is disabled and old results are cleared while the request is pending.
        searchButton.setEnabled(false);
        statusText.setText("正在搜索…");
        resultContainer.removeAllViews();
        InputMethodManager im =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
        SearchResultHandler callback = new SearchResultHandler(this, seq, isPhone, value);
        if (isPhone) {
            // Phone searches go as a POST body, and chat ids go as a URL-encoded query; both land
            // on ApiClient's contactPool.
            api.post("POST", "/chat/people/phone", ApiClient.jsonOf("phoneNumber", value), callback);
        } else {
            api.get("/chat/people?q=" + Uri.encode(value), callback);
        }
    }

    public final TextView newText(int size, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final LinearLayout newRow() {
        LinearLayout layout = new LinearLayout(activity);
        // LinearLayout defaults to horizontal, so only vertical centering is set here.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(56) = 154.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override public final void close() {
        if (closed) return;
        closed = true;
        // Bumping the sequence means the callback of a search still in flight no longer holds the
        // current value.
        searchSeq++;
        searchController.close();
        notifier.close();
        // Iterates over a copy, so the loop is unaffected if dismissing a dialog changes the list.
        for (Dialog activeDialog : new ArrayList<>(dialogs)) activeDialog.dismiss();
        dialogs.clear();
        if (dialog != null) dialog.dismiss();
    }
}
