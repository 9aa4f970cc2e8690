/*
 * Runs one settings action picked by the int action, mostly by calling owner.notifySelected,
 * owner.startIntent, owner.confirm or ChatUtils.showLegalDialog. Several actions build further
 * SettingsActionTask instances for other codes, so one dialog's buttons come back through this
 * same switch. Actions 0, 12 and 13 build dialogs and return without showing anything when
 * owner.canShow() is false. Any code not listed, including 15 and above, falls to the
 * storage-space confirmation.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvenor.qingchat.R;

/** 期聊 设置操作任务 */
public final class SettingsActionTask implements Runnable {
    public final int action;
    public final SettingsPage owner;
    public SettingsActionTask(SettingsPage owner, int action) { this.owner = owner; this.action = action; }
    @Override public void run() {
        switch (action) {
            case 0: {
            Activity activity = owner.activity;
            // Fallback label kept when the package lookup throws.
            String version = "内测版";
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            // Checked after the version lookup but before any view is built, so nothing is created
            // when the page cannot show a dialog.
            if (!owner.canShow()) return;
            // Action codes for the list rows: 4 sends "update", 5 shows terms, 6 shows privacy and
            // 7 sends "feedback".
            Runnable openFeedback = new SettingsActionTask(owner, 4);
            Runnable openTerms = new SettingsActionTask(owner, 5);
            Runnable openPrivacy = new SettingsActionTask(owner, 6);
            Runnable openComplaint = new SettingsActionTask(owner, 7);
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // dp values become pixels by multiplying by density: at density 3, 20 dp gives 60 px
            // of side padding.
            int pad = (int) (20 * density);
            content.setPadding(pad, (int) (6 * density), pad, (int) (18 * density));
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setColor(Color.WHITE);
            cardBackground.setCornerRadius(24f * density);
            content.setBackground(cardBackground);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).create();
            TextView close = ChatUtils.createActivityLabel(activity, "×", 27, 0xFF808789);
            close.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            close.setContentDescription("关闭关于期聊");
            content.addView(close, new LinearLayout.LayoutParams(-1, (int) (40 * density)));
            close.setOnClickListener(new DismissClickListener(dialog, 0));
            ImageView logo = new CircleImageView(activity, false, 14);
            logo.setImageResource(R.drawable.app_icon);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                    (int) (70 * density), (int) (70 * density));
            logoParams.gravity = Gravity.CENTER;
            content.addView(logo, logoParams);
            TextView title = ChatUtils.createActivityLabel(activity, "期聊", 24, 0xFF112535);
            title.setTypeface(null, Typeface.BOLD);
            ChatUtils.addPaddedView(content, title, density, 12);
            ChatUtils.addPaddedView(content,
                    ChatUtils.createActivityLabel(activity,
                            "期聊 — 让交流更有价值，让交易更有方向。", 15, 0xFF808789),
                    density, 6);
            ChatUtils.addPaddedView(content,
                    ChatUtils.createActivityLabel(activity,
                            "当前版本 " + StyledScrollView.parseVersion(version), 13, 0xFF808789),
                    density, 12);
            // Starts hidden; it is handed to the update request's result handler below.
            TextView update = ChatUtils.createActivityLabel(activity, "", 14, 0xFF112535);
            update.setVisibility(TextView.GONE);
            update.setPadding(0, (int) (12 * density), 0, (int) (8 * density));
            content.addView(update, new LinearLayout.LayoutParams(-1, -2));
            ChatUtils.addDivider(activity, content, density);
            String[] labels = {"检查更新", "用户协议", "隐私政策", "意见反馈"};
            String[] icons = {"history", "file", "shield", "message"};
            // Index i ties each label and icon to the action at the same index, so the first row,
            // "检查更新", runs action 4, which sends "update".
            Runnable[] actions = {openFeedback, openTerms, openPrivacy, openComplaint};
            for (int i = 0; i < labels.length; i++) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(new IconView2(activity, icons[i], 0xFF075C4C),
                        new LinearLayout.LayoutParams((int) (23 * density), (int) (23 * density)));
                TextView name = ChatUtils.createActivityLabel(activity, labels[i], 16, 0xFF112535);
                name.setPadding((int) (16 * density), 0, 0, 0);
                ChatUtils.addWeighted(1, 0, -2, row, name);
                row.addView(ChatUtils.createActivityLabel(activity, "›", 24, 0xFF808789));
                content.addView(row, new LinearLayout.LayoutParams(-1, (int) (49 * density)));
                row.setContentDescription(labels[i]);
                // ClickHandler gets the dialog, the whole action array and this row's index.
                row.setOnClickListener(new ClickHandler(dialog, actions, i));
                ChatUtils.addDivider(activity, content, density);
            }
            ChatUtils.addPaddedView(content,
                    ChatUtils.createActivityLabel(activity, "期聊 · 让连接更简单", 12, 0xFF808789),
                    density, 16);
            TextView done = ChatUtils.createActivityLabel(activity, "完成", 17, 0xFF075C4C);
            done.setGravity(Gravity.CENTER);
            GradientDrawable buttonBackground = new GradientDrawable();
            buttonBackground.setColor(0xFFDEEEE5);
            buttonBackground.setCornerRadius(12f * density);
            done.setBackground(buttonBackground);
            LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(-1, (int) (44 * density));
            doneParams.topMargin = (int) (16 * density);
            content.addView(done, doneParams);
            done.setOnClickListener(new DismissClickListener(dialog, 1));
            dialog.show();
            // The dismiss listener is attached before the request starts and is given the same
            // ApiClient.
            ApiClient updateRequest = new ApiClient();
            dialog.setOnDismissListener(new DismissListener(0, updateRequest));
            updateRequest.get("/terminal-config/app",
                    new ResultDispatcher(dialog, update, 0));
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Width is the smaller of 350 dp and the screen width minus 40 dp: at density 2 on
                // a 600 px wide screen, min(700, 520) gives 520 px.
                dialog.getWindow().setLayout(
                        Math.min((int) (350 * density), activity.getResources()
                                .getDisplayMetrics().widthPixels - (int) (40 * density)),
                        Math.min((int) (570 * density), activity.getResources()
                                .getDisplayMetrics().heightPixels - (int) (80 * density)));
            }
            // Recorded in owner.dialogs once the dialog is shown.
            owner.dialogs.add(dialog);
            break;
        }
            case 1: owner.notifySelected("switch"); break;
            case 2: { // 跳应用详情页，存储用量在那里一清二楚
            // Opens the system details page for this app's own package.
            owner.startIntent(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + owner.activity.getPackageName())));
            break; }
            case 3: owner.startIntent(new Intent(Settings.ACTION_DISPLAY_SETTINGS)); break;
            case 4: owner.notifySelected("update"); break;
            case 5: ChatUtils.showLegalDialog(owner.activity, "terms"); break;
            case 6: ChatUtils.showLegalDialog(owner.activity, "privacy"); break;
            case 7: owner.notifySelected("feedback"); break;
            case 8: owner.notifySelected("logout"); break;
            case 9: owner.notifySelected("security"); break;
            case 10: owner.notifySelected("privacy"); break;
            case 11: owner.notifySelected("devices"); break;
            case 12: { // 新消息通知：弹窗 / 声音 / 正文 三开关 + 系统通知设置入口
            Context context = owner.activity;
            SharedPreferences preferences = context.getSharedPreferences("message-alerts", Context.MODE_PRIVATE);
            String[] keys = {"popup", "sound", "preview"};
            String[] names = {"消息弹窗提醒", "消息提示音", "显示消息正文"
            };
            boolean[] values = new boolean[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Missing keys default to true for popup and sound (i < 2) and false for preview.
                values[i] = preferences.getBoolean(keys[i], i < 2);
            }
            if (!owner.canShow()) return;
            // The multi-choice listener gets the same preferences and keys, so a tick's index maps
            // to the key at that index.
            owner.track(new AlertDialog.Builder(context).setTitle("新消息通知")
                    .setMultiChoiceItems(names, values, new PrefChoiceListener(owner, preferences, keys))
                    .setPositiveButton("完成", null)
                    .setNeutralButton("系统通知设置",
                            new DialogClickListener(13, owner))
                    .create());
            break; }
            case 13: { // 聊天设置
            String[] labels = {"查找聊天记录", "管理收藏", "置顶与免打扰说明"
            };
            // The chosen item index goes through DialogChoiceListener to this consumer.
            IndexConsumer open = new IndexConsumer(1, owner);
            if (!owner.canShow()) return;
            owner.track(new AlertDialog.Builder(owner.activity).setTitle("聊天设置")
                    .setItems(labels, new DialogChoiceListener(owner, open, 16))
                    .setNegativeButton("关闭", null).create());
            break; }
            // Confirming runs action 3, which opens the system display settings.
            case 14: owner.confirm("字体大小",
                    "界面文字跟随手机系统字号。调整会同时影响其他使用系统字号的应用，返回后可查看效果。",
                    "前往设置", new SettingsActionTask(owner, 3)); break;
            default: // 存储空间：说明 + 跳到系统应用详情
            // Confirming runs action 2, which opens the app details page.
            owner.confirm("存储空间",
                    "在系统应用详情中查看期聊实际占用的存储空间。"
                            + "清除应用数据会退出登录，并移除本机草稿和缓存；"
                            + "云端消息不会因此删除。",
                    "查看存储", new SettingsActionTask(owner, 2));
                    break;
        }
    }
}
