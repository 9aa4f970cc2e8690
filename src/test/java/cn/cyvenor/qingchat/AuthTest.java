/*
 * Drives the login screen end to end under Robolectric against the in-process backend. Each test
 * starts the app signed out, opens MainActivity from the welcome screen with open(), and checks
 * either the screen's status line or the backend's stored users, codes, sessions and push devices.
 * The helpers share one rhythm: a click starts a request, then a wait on the activity's busy flag
 * (or on its finishing) lets the reply land before any assertion reads the status text. A
 * successful sign-in is confirmed by returnTo(), which replays the login screen's result into the
 * home screen and then waits for the contact list.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.webkit.CookieManager;

import app.chat.ApiClient;
import backend.Backend;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up, sign-in, recovery and sign-out, from the app's start. */
public class AuthTest extends AppTest {
    /**
     * The backend keys its verification codes by the international form, so every lookup below
     * prepends "+86" to this number.
     */
    static final String PHONE = "13812345678";

    /**
     * The wait passes either when the screen is navigating or when it shows the config text. So
     * open() returns whether the login config loaded or failed, and withoutConfigSmsLoginIsRefused
     * depends on the failing case.
     */
    MainActivity open(String button) {
        Ui.click(button);
        MainActivity login = next(MainActivity.class);
        Ui.waitFor("the login config", () -> login.navigating || Ui.showsText("登录配置"));
        return login;
    }

    /**
     * Starts on the welcome screen, which is recognised by its register button, then follows the
     * login link.
     */
    MainActivity login() {
        start("注册新账号");
        return open("登录  →");
    }

    /**
     * Every send-code and submit flow below needs this consent first; without it the status shows
     * the agreement prompt instead, as smsCodesForLoginRegistrationAndRecoveryWaitSixtySeconds
     * checks.
     */
    static void agree() {
        Ui.click("同意用户协议与隐私政策");
    }

    static String status(MainActivity a) {
        return a.statusText.getText().toString();
    }

    static void sendCode(MainActivity a, String phone) {
        Ui.type("请输入手机号", phone);
        Ui.click("获取验证码");
        // Waiting on busy rather than on a particular text lets the caller assert whichever
        // message the reply produced.
        Ui.waitFor("the code", () -> !a.busy);
    }

    static void submit(MainActivity a, String button) {
        Ui.click(button);
        // isFinishing also ends the wait, so a sign-in that closes the screen returns here too.
        Ui.waitFor("the reply", () -> !a.busy || a.isFinishing());
    }

    /** Hands the login screen's result back to the home screen, as the activity-result launcher does. */
    void returnTo(MainActivity a) {
        // The result code and intent are read from the shadow only after the screen has finished,
        // so both have been set; the final wait for 联系人 shows the home screen accepted them.
        Ui.waitFor("login to finish", a::isFinishing);
        shadowOf(home.get()).receiveResult(new Intent(home.get(), MainActivity.class), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        Ui.waitForText("联系人");
    }

    @Test public void startSignedOutShowsWelcome() {
        start("注册新账号");
        assertNotNull(Ui.find("登录  →"));
        // A signed-out start leaves no cookie for the API origin.
        assertTrue(CookieManager.getInstance().getCookie(ApiClient.origin()) == null);
    }

    @Test public void loginScreenLoadsConfigAndShowsItsChannels() {
        MainActivity a = login();
        // All three flags are set once the screen has loaded its config; an empty status below
        // means no error was shown.
        assertTrue(a.navigating && a.wasShown && a.restored);
        assertNotNull(Ui.find("手机号登录"));
        assertNotNull(Ui.find("账号密码"));
        assertEquals("", status(a));
    }

    @Test public void withoutConfigSmsLoginIsRefused() {
        start("注册新账号");
        // Stopping the backend before the screen opens makes the config fetch fail, so SMS login
        // is refused while the password channel is still offered.
        backend.stop();
        MainActivity a = open("登录  →");
        assertEquals("登录配置暂未读取成功，可使用账号密码登录", status(a));
        agree();
        Ui.type("请输入手机号", PHONE);
        Ui.click("获取验证码");
        assertEquals("短信登录暂不可用，请切换账号密码登录", status(a));
    }

    @Test public void smsCodesForLoginRegistrationAndRecoveryWaitSixtySeconds() {
        backend.addUser(PHONE, null, "secret1", "Ann");
        MainActivity a = login();
        Ui.type("请输入手机号", PHONE);
        Ui.click("获取验证码");
        // Rules are checked in order: consent before number format. With consent given, "12345"
        // fails the mainland-number check, and no code reaches the backend.
        assertEquals("请先阅读并同意用户协议和隐私政策", status(a));
        agree();
        Ui.type("请输入手机号", "12345");
        Ui.click("获取验证码");
        assertEquals("请输入正确的中国大陆手机号", status(a));
        assertNull(backend.lastCode("+86" + PHONE));

        sendCode(a, PHONE);
        assertEquals("验证码已发送，5 分钟内有效", status(a));
        String first = backend.lastCode("+86" + PHONE);
        // A sent code starts a 60-second countdown on the button. A click during it sends nothing,
        // so the last code is unchanged; 61 s on the main looper's clock runs past the countdown
        // and restores the label.
        assertEquals("60秒后重发", a.sendCodeButton.getText().toString());
        a.sendCodeButton.performClick();
        Ui.idle();
        assertEquals(first, backend.lastCode("+86" + PHONE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", a.sendCodeButton.getText().toString());

        // The same send-code path serves registration and recovery. Recovery answers with a
        // conditional message instead of confirming that the account exists.
        Ui.click("没有账号？  立即注册");
        agree();
        sendCode(a, "13900001111");
        assertNotNull(backend.lastCode("+8613900001111"));

        Ui.click("已有账号？  去登录");
        Ui.click("账号密码");
        Ui.click("忘记密码？");
        agree();
        sendCode(a, PHONE);
        assertTrue(status(a).startsWith("若手机号已验证绑定且账号可用"));
    }

    @Test public void registerThenSignInWithThePassword() {
        start("注册新账号");
        MainActivity a = open("注册新账号");
        agree();
        sendCode(a, PHONE);
        Ui.type("请输入验证码", backend.lastCode("+86" + PHONE));
        // "abc" is below the 6-character minimum, so the first submit is refused with the combined
        // hint; "secret1" then creates the user.
        Ui.type("设置密码", "abc");
        submit(a, "注册账号");
        assertEquals("请获取手机号验证码，并填写6–18位密码", status(a));
        Ui.type("设置密码", "secret1");
        submit(a, "注册账号");
        assertEquals("注册成功，请使用手机号和刚设置的密码登录", status(a));
        assertNotNull(backend.findUser(PHONE));

        // After registering, the same activity stays open on the login form, so the password is
        // typed into it directly. returnTo then confirms exactly one session was opened.
        agree();
        Ui.type("请输入密码", "secret1");
        submit(a, "登录");
        returnTo(a);
        assertEquals(1, backend.sessions().size());
    }

    @Test public void signInBySmsCode() {
        backend.addUser(PHONE, null, "secret1", "Ann");
        MainActivity a = login();
        agree();
        sendCode(a, PHONE);
        // A 5-digit code fails the 6-digit rule on the screen before anything is sent.
        Ui.type("请输入验证码", "12345");
        submit(a, "登录");
        assertEquals("请先获取当前手机号的验证码并填写 6 位验证码", status(a));
        Ui.type("请输入验证码", backend.lastCode("+86" + PHONE));
        submit(a, "登录");
        returnTo(a);
    }

    @Test public void signInByPasswordShowsTheServersError() {
        backend.addUser(PHONE, "ann@example.com", "secret1", "Ann");
        MainActivity a = login();
        Ui.click("账号密码");
        agree();
        Ui.type("邮箱或用户名", "ann@example.com");
        Ui.type("请输入密码", "wrong-password");
        // The wrong password is rejected by the server, and the status shows that reply's message.
        submit(a, "登录");
        assertEquals("账号或密码错误", status(a));
        Ui.type("请输入密码", "secret1");
        submit(a, "登录");
        returnTo(a);
    }

    @Test public void recoverBySmsAndByRecoveryCode() {
        Backend.User ann = backend.addUser(PHONE, "ann@example.com", "secret1", "Ann");
        MainActivity a = login();
        Ui.click("账号密码");
        Ui.click("忘记密码？");
        agree();
        sendCode(a, PHONE);
        Ui.type("请输入验证码", backend.lastCode("+86" + PHONE));
        Ui.type("设置密码", "newpass1");
        submit(a, "重置密码");
        assertTrue(status(a).startsWith("密码已重置"));
        // The backend user object is read directly to confirm each reset took effect.
        assertEquals("newpass1", ann.password);

        Ui.click("账号密码");
        Ui.click("忘记密码？");
        Ui.click("恢复码找回");
        agree();
        Ui.type("邮箱地址", "ann@example.com");
        // "short" fails the screen's recovery-code check; the backend then supplies Ann's valid
        // code for the second submit.
        Ui.type("一次性恢复码", "short");
        Ui.type("设置密码", "newpass2");
        submit(a, "重置密码");
        assertEquals("请填写邮箱、有效恢复码及6–18 位新密码", status(a));
        Ui.type("一次性恢复码", backend.recoveryCode(ann.id));
        submit(a, "重置密码");
        assertTrue(status(a).startsWith("密码已重置"));
        assertEquals("newpass2", ann.password);
    }

    @Test public void legalDialogsPasswordToggleAndSwitching() {
        MainActivity a = login();
        Ui.click("账号密码");
        assertNotNull(Ui.find("忘记密码？"));
        Ui.type("请输入密码", "secret1");
        // The password field starts masked, and 显示密码 removes the masking transformation.
        assertTrue(a.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod);
        Ui.click("显示密码");
        assertFalse(a.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod);
        Ui.click("没有账号？  立即注册");
        assertTrue(Ui.showsText("注册期聊"));
        Ui.click("邮箱注册");
        // Email registration shows a not-yet-open notice, so the test switches back to the phone
        // tab before opening the legal links.
        assertTrue(Ui.showsText("邮箱验证码注册暂未开放"));
        Ui.click("手机号注册");
        Ui.clickLink("《用户协议》");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Ui.showsText("1. 协议范围"));
        // The first dialog is dismissed so that getLatestDialog afterwards refers to the privacy
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        Ui.clickLink("《隐私政策》");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Ui.showsText("1. 我们收集的信息"));
    }

    @Test public void logoutDropsPushDeviceAndSession() {
        Backend.User ann = signedIn(PHONE, "Ann");
        start("联系人");
        // The home screen registers a push device once signed in. 暂不开启 dismisses a prompt before
        // the tabs are used, and logout must remove that device and all of Ann's sessions.
        Ui.waitFor("the push device", () -> !backend.pushDevices().isEmpty());
        Ui.click("暂不开启");
        Ui.click("我的");
        Ui.waitForText("设置");
        Ui.click("设置");
        Ui.click("退出登录");
        Ui.click("退出");
        Ui.waitForText("注册新账号");
        assertTrue(backend.pushDevices().isEmpty());
        assertTrue(backend.sessionsOf(ann.id).isEmpty());
    }
}
