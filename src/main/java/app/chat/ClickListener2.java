/*
 * A single click listener in which kind selects the action, and three untyped fields are cast to
 * the types that kind expects. Callers must pass objects that match the kind. The actions cover
 * requesting a phone OTP, switching account, showing an information dialog, sending a report or a
 * suggestion, choosing from a popup menu, creating or renaming a contact label, and entering a
 * small amount. Before posting, the network actions set a busy flag or disable their button so
 * repeated taps send nothing more.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import app.chat.widget.AppSession;

import java.math.BigDecimal;
import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class ClickListener2 implements android.view.View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The parameters come in the order second, first, third, which differs from the order of the
     * fields.
     */
    public ClickListener2(Object second, Object first, Object third, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
        this.third = third;
    }
    /**
     * Always uses kind 8, which the default branch handles: first is the amount field, second the
     * dialog to dismiss and third the consumer.
     */
    public ClickListener2(AlertDialog alertDialog, EditText editText, IntConsumer intConsumer) {
        this.kind = 8;
        this.first = editText;
        this.second = alertDialog;
        this.third = intConsumer;
    }
    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                ProfilePage fragment = (ProfilePage) this.second;
                EditText phoneEditText = (EditText) this.first;
                PhoneBindDialog bindDialog = (PhoneBindDialog) this.third;

                // saving is set before the request, so further taps are ignored while it stays
                // true.
                if (fragment.isActive() && !fragment.saving) {
                    // The +86 prefix is added before validation, so the user types 11 digits that
                    // start with 1 and then 3–9; 13812345678 becomes +8613812345678. The next
                    // check treats loadedAt as a deadline on the elapsedRealtime clock.
                    String phone = "+86" + phoneEditText.getText().toString().trim();
                    if (!phone.matches("\\+861[3-9][0-9]{9}")) phoneEditText.setError("请输入正确的 11 位手机号");
                    else if (SystemClock.elapsedRealtime() < fragment.loadedAt)
                        fragment.showAlert("请稍候",
                                "验证码已发送，请 60 秒后重试。");
                    else {
                        fragment.saving = true;
                        bindDialog.setBusy(true);
                        fragment.api.post(
                                "POST", "/auth/phone-number/send-otp",
                                ApiClient.jsonOf("phoneNumber", phone),
                                new VerifyCodeCallback(fragment, bindDialog, 1));
                    }
                }
                break;
            }
            case 1: {
                AccountSwitchDialog dialog = (AccountSwitchDialog) this.second;
                ActivityConsumer accountSwitchAction = (ActivityConsumer) this.first;
                String cookie = (String) this.third;
                // shown is set on the first tap, so later taps do nothing. Both buttons are
                // disabled and the system dialog is made non-cancelable before the switch starts.
                if (!dialog.isValid() || dialog.shown) break;
                dialog.shown = true;
                dialog.loginButton.setEnabled(false);
                dialog.cancelButton.setEnabled(false);
                dialog.statusText.setText("正在切换…");
                Dialog systemDialog = dialog.systemDialog;
                if (systemDialog != null) systemDialog.setCancelable(false);
                accountSwitchAction.accept(cookie, new SwitchResultConsumer(dialog, 1));
                break;
            }
            case 2: {
                AppSession session = (AppSession) this.second;
                String title = (String) this.first;
                String message = (String) this.third;
                // Shows the given title and message with a single close button.
                new AlertDialog.Builder((Activity) session.activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("\u5173\u95ed", null)
                        .show();
                break;
            }
            case 3: {
                final ChatSettingsPanel screen = (ChatSettingsPanel) this.second;
                EditText editText = (EditText) this.first;
                AlertDialog sendDialog = (AlertDialog) this.third;

                if (screen.isActive()) {
                    String body = ChatUtils.textOf(editText);
                    // Reports under five characters are rejected, counting the characters
                    // ChatUtils.textOf returns.
                    if (body.length() < 5) editText.setError("请至少填写5个字");
                    else {
                        // The send button is disabled before posting, and the body is prefixed
                        // with the conversation id.
                        sendDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        screen.jsonHelper.post(
                                "POST", "/chat/feedback",
                                ApiClient.jsonOf("category", "report", "body", "会话 " +
                                        screen.conversation.optString("id") + "：" + body,
                                        "device", "Android"),
                                new ResultDispatcher(screen, sendDialog, 4));
                    }
                }
                break;
            }
            case 4: {
                PopupWindow popupWindow = (PopupWindow) this.second;
                ChatResultConsumer callback = (ChatResultConsumer) this.first;
                String value = (String) this.third;

                // The popup is dismissed first, then the chosen value is passed to the callback.
                popupWindow.dismiss();
                callback.accept(value);
                break;
            }
            case 5: {
                PopupWindow popupWindow = (PopupWindow) this.second;
                MessageActionConsumer callback = (MessageActionConsumer) this.first;
                String value = (String) this.third;

                popupWindow.dismiss();
                callback.accept(value);
                break;
            }
            case 6: {
                ProfileView profile = (ProfileView) this.second;
                EditText editText = (EditText) this.first;
                AlertDialog sendDialog = (AlertDialog) this.third;

                String body = ChatUtils.textOf(editText);
                if (body.length() < 5) editText.setError("请至少填写 5 个字");
                else {
                    sendDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    ApiClient session = profile.session;
                    // The device string has the form "Android <release> · <app> <versionName>". If
                    // the package info lookup throws, a fixed label replaces the version.
                    StringBuilder device = new StringBuilder("Android ").append(Build.VERSION.RELEASE)
                            .append(" · QingChat ");
                    Context context = profile.activity;
                    String versionName = "内测版";
                    try {
                        versionName = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {}
                    session.post("POST", "/chat/feedback",
                            ApiClient.jsonOf("category", "suggestion", "body", body,
                                    "device", device.append(versionName).toString()),
                            new ResultDispatcher(profile, sendDialog, 11));
                }
                break;
            }
            case 7: {
                ContactLabelsPage page = (ContactLabelsPage) this.second;
                EditText editText = (EditText) this.first;
                JSONObject label = (JSONObject) this.third;
                String name = editText.getText().toString().trim();
                // An empty name is rejected. A null label creates one with POST; otherwise PUT
                // renames it and sends the old name as "from".
                if (name.isEmpty()) editText.setError("请输入标签名称");
                else page.postLabels(label == null ? "POST" : "PUT",
                        label == null ? ApiClient.jsonOf("name", name)
                                : ApiClient.jsonOf("name", name, "from", label.optString("name")));
                break;
            }
            default: {
                EditText editText = (EditText) this.first;
                AlertDialog passwordDialog = (AlertDialog) this.second;
                IntConsumer callback = (IntConsumer) this.third;

                // Amount in cents; invalid input leaves it at 0 and is rejected below
                int amountFen;
                // BigDecimal parsing is exact, so "12.34" becomes 1234. Input with more than two
                // decimals, such as "0.001" (0.1 after the shift), makes intValueExact throw, and
                // so does overflow; both leave 0.
                try {
                    amountFen = new BigDecimal(editText.getText().toString().trim())
                            .movePointRight(2).intValueExact();
                } catch (ArithmeticException | NumberFormatException ignored) {
                    amountFen = 0;
                }
                // Only 1 to 5000 cents (0.01 to 50.00) is accepted. The dialog is dismissed before
                // the consumer receives the amount.
                if (amountFen < 1 || amountFen > 5000) {
                    editText.setError("请输入 0.01 到 50，最多两位小数");
                } else {
                    passwordDialog.dismiss();
                    callback.accept(amountFen);
                }
                break;
            }
        }
    }
}
