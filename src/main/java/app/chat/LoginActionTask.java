/*
 * Runs one of four actions on MainActivity's login screen, selected by action. Action 0 leaves the
 * current page. Action 1 opens phone recovery. Action 2 validates the form and sends the matching
 * sign-in, registration or recovery request. Any other value switches between the login and
 * registration pages. On submit, mode and channel pick one of five endpoints. A failed check
 * writes a message to statusText and stops; otherwise the activity is marked busy and the reply
 * goes to a JsonResponseHandler.
 */
package app.chat;

import android.util.Patterns;

import cn.cyvenor.qingchat.MainActivity;

import org.json.JSONObject;

public final class LoginActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public LoginActionTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject body;
        String path;
        String account;
        int action = this.action;
        // Defaults "login" and "phone"; nextTab's value also serves as the phone channel name that
        // action 2 compares channel against.
        String nextMode = "login";
        String nextTab = "phone";
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // While busy nothing happens; otherwise recovery returns to the password login
                // page and any other mode finishes the activity.
                if (!mainActivity.busy) {
                    if (mainActivity.mode.equals("recover")) {
                        mainActivity.setAuthPage("login", "password");
                        return;
                    } else {
                        mainActivity.finish();
                        return;
                    }
                }
                return;
            case 1:
                mainActivity.setAuthPage("recover", nextTab);
                return;
            case 2:
                if (mainActivity.busy) {
                    return;
                }
                // Checks run in order: agreement box, non-empty account, then the mode-specific
                // checks; the first failure shows its message and returns without sending
                // anything.
                if (!mainActivity.agreeBox.isChecked()) {
                    mainActivity.statusText.setText("请先阅读并同意用户协议和隐私政策");
                    return;
                }
                if (MainActivity.textOf(mainActivity.phoneInput).isEmpty()) {
                    mainActivity.statusText.setText("请填写账号");
                    return;
                }
                if (mainActivity.mode.equals("register")) {
                    if (!mainActivity.channel.equals(nextTab)) {
                        mainActivity.statusText.setText("邮箱验证码注册暂未开放");
                        return;
                    }
                    // Registration accepts only the phone channel; the full number must be +86,
                    // then 1, a digit from 3 to 9 and nine more digits, must still equal
                    // currentAccount, with a 6-digit code and a 6 to 18 character password.
                    if (!mainActivity.getFullPhone().matches("\\+861[3-9]\\d{9}") || !mainActivity.currentAccount.equals(mainActivity.getFullPhone()) || !MainActivity.textOf(mainActivity.codeInput).matches("\\d{6}") || mainActivity.passwordInput.length() < 6 || mainActivity.passwordInput.length() > 18 || mainActivity.passwordInput.length() > 18) {
                        mainActivity.statusText.setText("请获取手机号验证码，并填写6–18位密码");
                        return;
                    } else {
                        body = ApiClient.jsonOf("phoneNumber", mainActivity.getFullPhone(), "code", MainActivity.textOf(mainActivity.codeInput), "password", mainActivity.passwordInput.getText().toString());
                        path = "/chat-access/register/sms";
                    }
                } else if (mainActivity.mode.equals("recover") && mainActivity.channel.equals(nextTab)) {
                    // Phone recovery also needs restored to be true, but unlike registration it
                    // does not check the number pattern.
                    if (!mainActivity.restored || !mainActivity.currentAccount.equals(mainActivity.getFullPhone()) || !MainActivity.textOf(mainActivity.codeInput).matches("\\d{6}") || mainActivity.passwordInput.length() < 6 || mainActivity.passwordInput.length() > 18) {
                        mainActivity.statusText.setText("请获取绑定手机号的验证码，并填写6–18位新密码");
                        return;
                    } else {
                        body = ApiClient.jsonOf("phoneNumber", mainActivity.getFullPhone(), "code", MainActivity.textOf(mainActivity.codeInput), "password", mainActivity.passwordInput.getText().toString());
                        path = "/chat-access/recover/sms";
                    }
                } else if (mainActivity.mode.equals("recover")) {
                    // Email recovery needs a valid address in the account field and a code of at
                    // least 20 characters rather than 6 digits.
                    if (!Patterns.EMAIL_ADDRESS.matcher(MainActivity.textOf(mainActivity.phoneInput)).matches() || MainActivity.textOf(mainActivity.codeInput).length() < 20 || mainActivity.passwordInput.length() < 6 || mainActivity.passwordInput.length() > 18) {
                        mainActivity.statusText.setText("请填写邮箱、有效恢复码及6–18 位新密码");
                        return;
                    } else {
                        body = ApiClient.jsonOf("email", MainActivity.textOf(mainActivity.phoneInput), "code", MainActivity.textOf(mainActivity.codeInput), "password", mainActivity.passwordInput.getText().toString());
                        path = "/chat-access/recover";
                    }
                } else if (mainActivity.channel.equals(nextTab)) {
                    // SMS login is refused unless both navigating and wasShown are true.
                    if (!mainActivity.navigating || !mainActivity.wasShown) {
                        mainActivity.statusText.setText("短信登录暂不可用，请切换账号密码登录");
                        return;
                    } else if (!mainActivity.currentAccount.equals(mainActivity.getFullPhone()) || !MainActivity.textOf(mainActivity.codeInput).matches("\\d{6}")) {
                        mainActivity.statusText.setText("请先获取当前手机号的验证码并填写 6 位验证码");
                        return;
                    } else {
                        // The verify request carries intent "login" and updatePhoneNumber false.
                        body = ApiClient.jsonOf("phoneNumber", mainActivity.getFullPhone(), "code", MainActivity.textOf(mainActivity.codeInput), "intent", nextMode, "updatePhoneNumber", Boolean.FALSE);
                        path = "/auth/phone-number/verify";
                    }
                } else {
                    // Remaining case is email and password login: only an empty password is
                    // rejected, and the account text is sent as the email without a format check.
                    if (mainActivity.passwordInput.length() == 0) {
                        mainActivity.statusText.setText("请输入密码");
                        return;
                    }
                    body = ApiClient.jsonOf("email", MainActivity.textOf(mainActivity.phoneInput), "password", mainActivity.passwordInput.getText().toString());
                    path = "/auth/sign-in/email";
                }
                // Mode, channel and account are passed to the handler as values read at submit
                // time, so later page changes do not alter what it receives.
                String mode = mainActivity.mode;
                String tab = mainActivity.channel;
                account = MainActivity.textOf(mainActivity.phoneInput);
                // While busy, later action 0 and action 2 runs return early.
                mainActivity.setBusy(true);
                mainActivity.statusText.setText("");
                mainActivity.client.resource.post("POST", path, body, new JsonResponseHandler(mainActivity, account, mode, tab, 3));
                return;
            default:
                // Login becomes register, while register and recover both lead to login; recover
                // also switches the tab to password, the other modes to phone.
                if (!mainActivity.mode.equals("recover") && !mainActivity.mode.equals("register")) {
                    nextMode = "register";
                }
                if (mainActivity.mode.equals("recover")) {
                    nextTab = "password";
                }
                mainActivity.setAuthPage(nextMode, nextTab);
                return;
        }
    }
}
