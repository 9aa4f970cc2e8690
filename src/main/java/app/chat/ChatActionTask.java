/*
 * Runs one of five deferred UI actions, chosen by kind, after casting the three Object slots and
 * the flag to what that kind needs. Kind 0 shows an app-update prompt for an AppUpdateManager.
 * Kind 1 saves a group's title or announcement. Kind 2 shares a trading position. Kind 3 edits a
 * stop-loss or take-profit percentage. Any other kind swaps the active camera session on a host.
 * Callers must pass objects of the types the chosen kind casts to, or run throws
 * ClassCastException.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import camera.Timebase;
import cameracore.SurfaceRequest;
import r0.b0_2;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class ChatActionTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;

    public ChatActionTask(Object first, Object second, Object third, boolean flag, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    /**
     * Fills the same fields as the other constructor but takes flag before third. That different
     * parameter order is what lets both overloads exist side by side.
     */
    public ChatActionTask(Object first, Object second, boolean flag, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppUpdateManager m = (AppUpdateManager) first;
                UpdateInfo info = (UpdateInfo) second;
                PackageInfo cur = (PackageInfo) third;
                // When f is true, the prompt appears at most once per calendar day for each
                // version, and a result with no update stays silent. When f is false, the prompt
                // or message is always shown.
                boolean f = flag;

                NativeChatActivity a = m.activity;
                // Clears the manager's busy state and its current dialog before deciding what to
                // show.
                m.busy = false;
                m.dismissDialog();
                long currentCode = AppUpdateManager.versionCodeOf(cur);
                // Only a strictly higher remote versionCode counts as an update. An equal code
                // falls through to the up-to-date branch.
                if (info.versionCode > currentCode) {
                    // The reminder key is per version, for example shown-42 for versionCode 42, so
                    // a newer version starts its own daily reminder.
                    String reminderKey = "shown-" + info.versionCode;
                    SharedPreferences reminders = a.getSharedPreferences("update-reminders", Activity.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    // Formatted with Locale.ROOT so the stored day string compares equal whatever
                    // the user's locale is. The day boundary follows the default time zone.
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now));
                    // Shows the prompt unless f is true and today's day string is already stored
                    // under this version's key. A key that has never been written never matches.
                    if (!f || !date.equals(reminders.getString(reminderKey, ""))) {
                        RetryDownloadTask retry = new RetryDownloadTask(0, m, info);

                        // Every size below is a dp value multiplied by the display density, so 20
                        // dp becomes 60 px at density 3.
                        float d = a.getResources().getDisplayMetrics().density;
                        LinearLayout page = new LinearLayout(a);
                        page.setOrientation(LinearLayout.VERTICAL);
                        int h = (int) (20 * d), v = (int) (8 * d), gap = (int) (12 * d);
                        page.setPadding(h, v, h, gap);
                        GradientDrawable bg = new GradientDrawable();
                        bg.setColor(0xFFFAF8F1);
                        bg.setCornerRadius(24 * d);
                        page.setBackground(bg);
                        ScrollView scrollView = new ScrollView(a);
                        scrollView.addView(page);
                        // The dialog is created before its controls so that the close, install and
                        // later listeners can each hold a reference to it.
                        AlertDialog dialog = new AlertDialog.Builder(a).setView(scrollView).create();

                        TextView close = ChatUtils.createActivityText(a, "×", 28, 0xFF858B87);
                        close.setContentDescription("关闭更新提醒");
                        close.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        int closeSize = (int) (40 * d);
                        page.addView(close, new LinearLayout.LayoutParams(-1, closeSize));
                        close.setFocusable(true);
                        // The close mark and the later text both dismiss through
                        // DismissClickListener, using modes 5 and 6 respectively.
                        close.setOnClickListener(new DismissClickListener(dialog, 5));

                        ImageView icon = new ImageView(a);
                        icon.setImageResource(R.drawable.app_icon);
                        icon.setContentDescription("期聊");
                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        GradientDrawable iconBg = new GradientDrawable();
                        iconBg.setColor(0xFF175749);
                        iconBg.setCornerRadius(14 * d);
                        icon.setBackground(iconBg);
                        // Clips the icon image to the rounded outline of its background.
                        icon.setClipToOutline(true);
                        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int) (64 * d), (int) (64 * d));
                        ip.gravity = Gravity.CENTER;
                        page.addView(icon, ip);

                        TextView title = ChatUtils.createActivityText(a, "发现新版本", 22, 0xFF175749);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setPadding(0, gap, 0, v);
                        page.addView(title);
                        LinearLayout versionRow = new LinearLayout(a);
                        versionRow.setGravity(Gravity.CENTER);
                        versionRow.setOrientation(LinearLayout.HORIZONTAL);
                        // A single leading v or V is stripped from whatever parseVersion returns,
                        // then a lowercase v is prepended. If parseVersion yields V2.1, the badge
                        // reads v2.1.
                        TextView versionBadge = ChatUtils.createActivityText(a, "v" + StyledScrollView.parseVersion(info.versionName).replaceFirst("^[vV]", ""), 13, 0xFFFFFFFF);
                        versionBadge.setPadding(gap, (int) (3 * d), gap, (int) (3 * d));
                        GradientDrawable versionBg = new GradientDrawable();
                        versionBg.setColor(0xFF7DAB88);
                        versionBg.setCornerRadius(18 * d);
                        versionBadge.setBackground(versionBg);
                        versionRow.addView(versionBadge);
                        versionRow.addView(ChatUtils.createActivityText(a, "  推荐更新", 13, 0xFF858B87));
                        page.addView(versionRow);
                        TextView changeTitle = ChatUtils.createActivityText(a, "本次更新", 16, 0xFF175749);
                        changeTitle.setPadding(0, (int) (22 * d), 0, (int) (10 * d));
                        page.addView(changeTitle);
                        // Adds one bullet row per highlight, with each entry cast to String. An
                        // empty highlights list adds no rows.
                        for (Object note : info.highlights) {
                            TextView item = ChatUtils.createActivityText(a, "•  " + (String) note, 14, 0xFF3C4840);
                            item.setPadding(0, 0, 0, gap);
                            page.addView(item);
                        }
                        // An invisible view 1 px wide adds 18 dp of space above the install
                        // button.
                        page.addView(new View(a), new LinearLayout.LayoutParams(1, (int) (18 * d)));
                        Button install = new Button(a);
                        install.setText("立即更新");
                        install.setAllCaps(false);
                        install.setTextColor(0xFFFFFFFF);
                        install.setTextSize(17);
                        GradientDrawable installBg = new GradientDrawable();
                        installBg.setColor(0xFF175749);
                        installBg.setCornerRadius(13 * d);
                        install.setBackground(installBg);
                        page.addView(install, new LinearLayout.LayoutParams(-1, (int) (44 * d)));
                        // TaggedClickListener mode 7 receives both the dialog and the retry
                        // download task built earlier.
                        install.setOnClickListener(new TaggedClickListener(dialog, retry, 7));
                        TextView later = ChatUtils.createActivityText(a, "稍后再说", 15, 0xFF858B87);
                        later.setGravity(Gravity.CENTER);
                        page.addView(later, new LinearLayout.LayoutParams(-1, (int) (48 * d)));
                        later.setFocusable(true);
                        later.setOnClickListener(new DismissClickListener(dialog, 6));
                        dialog.show();
                        // The window is sized after show(). Its width is 340 dp, capped at the
                        // screen width minus the close size. At density 3 on a 1080 px screen this
                        // gives min(1020, 1080 - 120) = 960 px, with the height wrapping its
                        // content.
                        if (dialog.getWindow() != null) {
                            // A transparent window background lets the page's rounded corners show
                            // through.
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.getWindow().setLayout(Math.min((int) (340 * d), a.getResources().getDisplayMetrics().widthPixels - closeSize), -2);
                        }
                        // The day is recorded only after the prompt is shown. It is formatted
                        // again from the same now value, so it equals the string compared above.
                        m.progressDialog = dialog;
                        reminders.edit().putString(reminderKey, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now))).apply();
                    }
                } else if (!f) {
                    // Reached only when no newer version exists and f is false. The message names
                    // the installed version.
                    m.showMessage("已是最新版本", "当前版本：" + StyledScrollView.parseVersion(cur.versionName));
                }
                break;
            }
            case 1: {
                GroupInfoPage controller = (GroupInfoPage) first;
                EditText name = (EditText) second;
                CheckBox pinned = (CheckBox) third;
                // The flag picks what is edited. False edits the title from the text box. True
                // edits the announcement from the text box and its pinned state from the checkbox.
                boolean clear = flag;

                String next = ChatUtils.textOf(name);
                // An empty title is rejected with an inline error, but an empty announcement is
                // allowed and clears it.
                if (!clear && next.isEmpty()) {
                    name.setError("请输入群名称");
                    break;
                }
                // The PATCH always sends title, announcement, pinned state and the group's
                // version. Fields not being edited are copied from the cached group JSON.
                // DeferredTask2 mode 0 receives the new text and the flag to handle the reply.
                controller.sendPatch("PATCH", "/chat/groups/" + controller.groupId,
                        ApiClient.jsonOf("title", clear ? controller.group.optString("title") : next,
                                "announcement", clear ? next : controller.group.optString("announcement"),
                                "announcementPinned", clear ? pinned.isChecked() : controller.group.optBoolean("announcementPinned"),
                                "version", controller.group.optInt("version")),
                        new DeferredTask2(0, controller, next, clear));
                break;
            }
            case 2: {
                TradePanel panel = (TradePanel) first;
                MarketSnapshot s = (MarketSnapshot) second;
                JSONObject position = (JSONObject) third;
                boolean longSide = flag;

                // The shared text joins the app name, the symbol, 多 for long or 空 for short, and
                // the leverage, so a short position at leverage 10 ends in · 空 · 10x.
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "期聊持仓 · " + TradePanel.tradingSymbol(s) + " · "
                                + (longSide ? "多" : "空") + " · " + position.optInt("leverage") + "x");
                panel.activity.startActivity(Intent.createChooser(share, "分享持仓"));
                break;
            }
            case 3: {
                TradePanel panel = (TradePanel) first;
                JSONObject position = (JSONObject) second;
                String pid = (String) third;
                boolean isStop = flag;

                // The flag picks stop-loss or take-profit, which sets the dialog title and the
                // initial value. The initial value is stopBps or profitBps, read as 0 when absent.
                // ProtectionBpsConsumer then receives the entered value for this position id.
                panel.showPercentInputDialog(isStop ? "修改止损幅度" : "修改止盈幅度",
                        position.optInt(isStop ? "stopBps" : "profitBps"), new ProtectionBpsConsumer(0, pid, panel, isStop));
                break;
            }
            default: {
                b0_2 host = (b0_2) first;
                SurfaceRequest session = (SurfaceRequest) second;
                Timebase listener = (Timebase) third;
                boolean forwarded = flag;

                SurfaceRequest current = host.activeSession;
                // Any unfinished active session is finished first. After that, the new session,
                // its listener and the forwarded flag are installed on the host and attached.
                if (current != null && !current.isFinished()) current.finish();
                host.keepAlive = forwarded;
                host.activeSession = session;
                host.sessionListener = listener;
                host.attachSession(session, listener, true);
                break;
            }
        }
    }
}
