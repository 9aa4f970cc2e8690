/*
 * Builds the device-management view in code: a header with back and help actions, and a scrolling
 * column that receives device rows, section headers or a retry line. refreshSessions passes a
 * fresh generation value to its SessionListCallback. close increments the counter again, so
 * afterwards no outstanding request's id equals it. Dialogs opened by confirmLogout and
 * showMessage are kept in dialogs so close can dismiss them with the main dialog. canShow gates
 * dialogs and requests on the panel not being closed, the activity not finishing and the owning
 * ProfileView being able to show.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.NativeChatActivity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONObject;

/* Page listing the devices signed in to this account. */
public final class DeviceListPanel implements AutoCloseable {
    /**
     * Dismissed by close when set; no code in this class assigns it.
     */
    public Dialog dialog;
    /**
     * Set once by close; from then on canShow returns false and further close calls return
     * immediately.
     */
    public boolean closed;
    /**
     * While true, confirmLogout does nothing; this class only reads it.
     */
    public boolean busy;
    /**
     * Incremented by each refreshSessions and once by close, so the current value matches only the
     * most recent request.
     */
    public int generation;
    /**
     * Holds dialogs from confirmLogout and showMessage so close can dismiss any still open.
     */
    public final ArrayList dialogs = new ArrayList<>();
    public String currentFilter = "";
    public final Activity activity;
    public final ApiClient api;
    public final FlagSupplier session;
    /**
     * Receives the exception passed to showError, after the retry line is already in place.
     */
    public final Consumer onError;
    public final LinearLayout content;
    /**
     * Inner column of the scroll view that rows, headers and the error line are added to or
     * cleared from.
     */
    public final LinearLayout list;

    public DeviceListPanel(NativeChatActivity activity, ApiClient api, FlagSupplier session, Consumer onError) {
        this.activity = activity;
        this.api = api;
        this.session = session;
        this.onError = onError;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF8FCFA);
        /* Title row: back arrow, heading and help icon. */
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = createLabel(32, 0xFF11263B, "‹");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        // The back arrow and the help icon both use ActionClickListener with this panel and differ
        // only by action code, 2 here and 3 below.
        back.setOnClickListener(new ActionClickListener(this, 2));
        header.addView(back, new LinearLayout.LayoutParams(dp(60), dp(52)));
        TextView heading = createLabel(18, 0xFF11263B, "我的设备");
        heading.setTypeface(null, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
        TextView help = createLabel(24, 0xFF7D8DA2, "ⓘ");
        help.setGravity(Gravity.CENTER);
        help.setContentDescription("设备管理说明");
        help.setOnClickListener(new ActionClickListener(this, 3));
        header.addView(help, new LinearLayout.LayoutParams(dp(60), dp(52)));
        content.addView(header);
        /* Scrollable column that actual device rows are added to. */
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout deviceList = new LinearLayout(activity);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        list = deviceList;
        list.setPadding(dp(16), dp(18), dp(16), dp(24));
        scrollView.addView(list);
        // A height of 0 with weight 1 lets the scroll view fill all the height left under the 52dp
        // header.
        content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /* Format an ISO-8601 timestamp as "MM月dd日 HH:mm" for the session-update line. */
    public static String formatTime(String value) {
        try {
            // Instant.parse needs a full ISO-8601 instant with an offset such as a trailing Z.
            // Null, empty or malformed text throws and falls back to the placeholder. The output
            // uses the device's default time zone.
            return DateFormat.format("MM月dd日 HH:mm",
                    new Date(Instant.parse(value).toEpochMilli())).toString();
        } catch (Exception ignored) {
            return "暂无记录";
        }
    }

    /* Rounded rectangle used for the device rows and icon boxes. */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable background = ChatUtils.solidDrawable(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    /* Build one device row; non-current devices also get a logout button. */
    public final void addDeviceRow(JSONObject device, boolean current) {
        Activity activity = this.activity;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(15), dp(14), dp(15));
        row.setBackground(roundedBackground(0xFFFFFFFF, 16));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(roundedBackground(0xFFE7F7EF, 12));
        // A label containing either of the two mobile platform names selects the mobile icon;
        // anything else gets the generic devices icon.
        boolean mobile = ProfileView.deviceLabel(device).contains("Android")
                || ProfileView.deviceLabel(device).contains("iPhone");
        iconBox.addView(new IconView2(activity, mobile ? "mobile" : "devices", 0xFF087B69),
                new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        top.addView(iconBox, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(16), 0, 0, 0);
        TextView name = createLabel(17, 0xFF11263B, ProfileView.deviceLabel(device));
        name.setTypeface(null, Typeface.BOLD);
        info.addView(name);
        info.addView(createLabel(13, current ? 0xFF087B69 : 0xFF7D8DA2, current ? "当前设备" : "登录会话"));
        info.addView(createLabel(12, 0xFF7D8DA2, "会话更新：" + formatTime(device.optString("updatedAt"))));
        ChatUtils.addSized(0, -2, 1, top, info);
        row.addView(top);
        // Tapping the row and tapping the logout text both use SessionDetailClickListener with the
        // same device, with mode 0 for the row and mode 1 for logout.
        row.setOnClickListener(new SessionDetailClickListener(this, device, 0));
        // The current device gets no logout link, so this list never offers to log out its own
        // session.
        if (!current) {
            TextView logout = createLabel(15, 0xFF087B69, "退出登录");
            logout.setGravity(Gravity.RIGHT);
            logout.setPadding(0, dp(16), 0, 0);
            logout.setOnClickListener(new SessionDetailClickListener(this, device, 1));
            row.addView(logout);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        list.addView(row, params);
    }

    /* Confirm before logging out another device (device == null means all others). */
    public final void confirmLogout(JSONObject device) {
        // Returns without a dialog while busy or when the panel can no longer show one.
        if (!canShow() || busy) {
            return;
        }
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(device == null ? "退出其他所有设备？" : "退出此设备？")
                .setMessage("对方需要重新登录，当前设备会保持登录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认退出", new DialogChoiceListener(this, device, 3))
                .create();
        // Checked again after building; if it fails, the dialog is dropped untracked and never
        // shown.
        if (!canShow()) {
            return;
        }
        // Tracked before show so close can dismiss it even if it is still open; the dismiss
        // handler receives this same instance.
        dialogs.add(dialog);
        dialog.setOnDismissListener(new DismissHandler(this, dialog, 4));
        dialog.show();
    }

    @Override
    public final void close() {
        // A repeat call returns here, so the counter moves and the dialogs are dismissed only
        // once.
        if (closed) {
            return;
        }
        closed = true;
        // Moves the counter past every id already given to a SessionListCallback.
        generation++;
        ArrayList dialogs = this.dialogs;
        // Iterates over a copy so the loop is unaffected if the list changes while dialogs are
        // being dismissed.
        final Iterator iterator = new ArrayList<>(dialogs).iterator();
        while (iterator.hasNext()) {
            ((Dialog) iterator.next()).dismiss();
        }
        dialogs.clear();
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final int dp(int value) {
        // Scales by screen density and rounds; for example, 16 dp at density 2.75 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /* Replace the rows with a tap-to-retry line and report the error. */
    public final void showError(Exception error) {
        ViewGroup errorPanel = list;
        // Clears every existing row first so the retry line is the only content left.
        errorPanel.removeAllViews();
        TextView retry = createLabel(16, 0xFF087B69, "加载失败，点击重试");
        retry.setPadding(0, dp(30), 0, dp(30));
        retry.setOnClickListener(new ActionClickListener(this, 0));
        errorPanel.addView(retry);
        onError.accept(error);
    }

    public final void addHeader(String text) {
        TextView label = createLabel(17, 0xFF11263B, text);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(0, dp(22), 0, dp(12));
        list.addView(label);
    }

    /* Show an informational dialog. */
    public final void showMessage(String content) {
        if (!canShow()) {
            return;
        }
        Dialog message = new AlertDialog.Builder(activity)
                .setTitle("设备管理")
                .setMessage(content)
                .setPositiveButton("知道了", null)
                .create();
        if (!canShow()) {
            return;
        }
        dialogs.add(message);
        message.setOnDismissListener(new DismissHandler(this, message, 4));
        message.show();
    }

    /* Fetch the session list; the generation counter identifies the current request. */
    public final void refreshSessions() {
        if (!canShow()) {
            return;
        }
        // Pre-increment, so the first refresh uses id 1 and the next uses 2. A callback still
        // holding 1 then no longer equals the counter.
        final int requestId = ++generation;
        SessionListCallback done = new SessionListCallback(this, requestId, 0);
        api.get("/auth/get-session", done);
    }

    public final TextView createLabel(int size, int color, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final boolean canShow() {
        // All three conditions must hold. The cast requires session.target to be a ProfileView;
        // anything else throws ClassCastException.
        return !closed
                && !activity.isFinishing()
                && ((ProfileView) session.target).canShow();
    }
}
