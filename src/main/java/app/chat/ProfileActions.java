/*
 * Runs one profile-page action chosen by kind: editing text fields, picking a gender, opening the
 * user's moments full screen, phone binding, copying the user id, email and password dialogs, or
 * the QR action. Each dialog it creates is added to page.dialogs. Several branches first check
 * that page data such as loaded, authInfo or accountInfo is present. If it is not, they stop, show
 * an alert or reload instead.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

public final class ProfileActions implements Runnable {
    public final ProfilePage page;
    public final int kind;
    public ProfileActions(ProfilePage page, int kind) {
        this.kind = kind;
        this.page = page;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Kinds 0, 1, 2 and 4 all go through showEditDialog. They differ only in the
                // numeric first argument, the title and the user field key ("name", "handle",
                // "bio", "region").
                page.showEditDialog(40, "昵称", "name");
                break;
            case 1:
                page.showEditDialog(20, "期聊号", "handle");
                break;
            case 2:
                page.showEditDialog(200, "个人简介", "bio");
                break;
            case 3: {
                // values lines up with the choice labels: index 0 saves an empty gender, 1 saves
                // "male" and 2 saves "female".
                String[] values = new String[] {"", "male", "female"};
                // selected is a one-element array, so the list listener can write the current
                // choice and the save listener can read it. A stored "female" starts at index 2,
                // and any unrecognised value starts at 0.
                int[] selected = new int[] {ApiClient.optStringOrEmpty("gender", page.user).equals("male") ? 1 : ApiClient.optStringOrEmpty("gender", page.user).equals("female") ? 2 : 0};
                AlertDialog dialog = new AlertDialog.Builder(page.activity).setTitle("性别")
                        .setSingleChoiceItems(new String[] {"未设置", "男", "女"}, selected[0], new DialogClickListener(0, selected))
                        .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
                page.dialogs.add(dialog); dialog.show();
                // The positive button exists only after show(). Its view click listener is
                // replaced so that saving goes through DialogClickListener2 rather than the
                // builder's default dismissal.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogClickListener2(page, values, selected, dialog, 0));
                break;
            }
            case 4:
                page.showEditDialog(80, "地区", "region");
                break;
            case 5: {
                Activity activity = page.activity;
                // Moments open only for an active, loaded page whose user has a non-empty id.
                if (!page.isActive() || !page.loaded) break;
                if (page.user.optString("id").isEmpty()) {
                    break;
                }
                // A full-screen light dialog hosts a header whose back arrow dismisses it. A 52dp
                // spacer on the right mirrors the arrow's width so the weighted title stays
                // centred.
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                LinearLayout root = page.createColumn(); root.setBackgroundColor(0xfff7faf7);
                ViewGroup header = page.createRow();
                TextView back = page.createTextView(32, 0xff005b4b, "‹");
                back.setGravity(Gravity.CENTER); back.setContentDescription("返回"); back.setOnClickListener(new DismissOnClickListener(dialog, 0));
                header.addView(back, new LinearLayout.LayoutParams(page.dp(52), page.dp(56)));
                TextView title = page.createTextView(20, 0xff005b4b, "我的朋友圈"); title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, page.dp(56), 1));
                header.addView(new View(activity), new LinearLayout.LayoutParams(page.dp(52), 1)); root.addView(header);
                // author bundles id, name, image and bio for the moments view. bio is taken from
                // page.bio, not from the user object.
                JSONObject author = ApiClient.jsonOf("id", page.user.optString("id"), "name", page.user.optString("name"), "image", ApiClient.optStringOrEmpty("image", page.user), "bio", page.bio);
                MomentsView view = new MomentsView(page.activity, page.api, page.imageLoader, page.user, new DialogShowingCheck(page, dialog, 0), new ClassInitTask(9), new ResultConsumer(page, 1));
                view.author = author;
                root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
                // The dismiss listener is registered before show(), so every way of closing,
                // including the back arrow, reaches DialogDismissListener2 with the moments view.
                dialog.setContentView(root); page.dialogs.add(dialog); dialog.setOnDismissListener(new DialogDismissListener2(page, view, dialog, 0)); dialog.show();
                Window window = dialog.getWindow();
                // Window styling runs after show() and is skipped if the dialog has no window. It
                // fills the screen and colours both system bars with the root background value.
                if (window != null) {
                    window.setLayout(-1, -1); WindowCompat.setDecorFitsSystemWindows(window, true);
                    window.setStatusBarColor(0xfff7faf7); window.setNavigationBarColor(0xfff7faf7);
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
                }
                // The first load of moments starts only once the dialog is on screen.
                view.loadMoments(true);
                break;
            }
            case 6:
                // Checks run in order. Missing auth or account data shows an alert and reloads. A
                // false "phone" flag in authInfo, or an already bound phone, shows an alert. Only
                // then is the bind dialog opened.
                if (page.authInfo == null || page.accountInfo == null)
                { page.showAlert("手机号", "账号状态未加载完成，请稍后重试。"); page.reload(); }
                else if (!page.authInfo.optBoolean("phone"))
                    page.showAlert("手机号", "短信验证服务暂未开通，当前无法绑定或更换手机号。");
                else if (!ApiClient.optStringOrEmpty("phone", page.accountInfo).isEmpty())
                    page.showAlert("手机号", page.phoneLabel().concat("\n已绑定。当前内测版暂不支持更换。"));
                else {
                    PhoneBindDialog setup = new PhoneBindDialog(page.activity);
                    page.dialogs.add(setup);
                    setup.show();
                    // The countdown is seeded from page.loadedAt. Any queued countdownTask is
                    // removed before it runs once right away, so repeated setups do not stack
                    // scheduled runs.
                    setup.cooldownUntil = page.loadedAt;
                    setup.handler.removeCallbacks(setup.countdownTask);
                    setup.countdownTask.run();
                    // The send-code button gets the phone input; the confirm button gets both the
                    // phone and code inputs.
                    setup.sendCodeButton.setOnClickListener(new ClickListener2(page, setup.phoneInput, setup, 0));
                    setup.confirmButton.setOnClickListener(new DialogClickListener2(page, setup.phoneInput, setup.codeInput, setup, 2));
                }
                break;
            case 7:
                // public_id is preferred and id is the fallback. When both are empty, nothing is
                // copied and no toast is shown.
                String id = ApiClient.optStringOrEmpty("public_id", page.user).isEmpty() ? ApiClient.optStringOrEmpty("id", page.user) : ApiClient.optStringOrEmpty("public_id", page.user); Activity activityx = page.activity;
                if (!id.isEmpty()) { ((ClipboardManager) activityx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("用户 ID", id)); Toast.makeText(activityx, "已复制", Toast.LENGTH_SHORT).show(); } break;
            case 8:
                page.showAlert("邮箱", ApiClient.optStringOrEmpty("email", page.user) + "\n当前暂不支持修改登录邮箱。");
                break;
            case 9:
                // Without account info the page only reloads. The password form is offered only
                // when the account has the "credential" provider.
                if (page.accountInfo == null)
                    page.reload();
                else if (!page.hasProvider("credential")) page.showAlert("登录密码", "当前账号未设置密码，请继续使用原有登录方式。设置密码功能尚未开放。");
                else {
                    LinearLayout form = page.createColumn();
                    EditText current = page.addEditText(form, "当前密码", "", 128, true);
                    EditText replace = page.addEditText(form, "新密码（至少 10 位）", "", 128, true);
                    EditText repeat = page.addEditText(form, "再次输入新密码", "", 128, true);
                    form.addView(page.createTextView(12, 0xff7d879e, "修改后其他设备将退出登录。"));
                    AlertDialog dialog = page.showDialog(form, "修改登录密码", "确认修改");
                    // FLAG_SECURE keeps the password dialog out of screenshots and screen
                    // recordings.
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    // All three fields go to FormActionListener, which replaces the confirm
                    // button's default dismissal.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new FormActionListener(page, current, replace, repeat, dialog, 0));
                }
                break;
            default:
                // Every other kind runs qrAction only while the page is active and the action is
                // set.
                if (page.isActive() && page.qrAction != null) {
                    page.qrAction.run();
                }
                break;
        }
    }
}
