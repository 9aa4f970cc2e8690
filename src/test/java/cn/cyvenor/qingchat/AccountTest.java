/*
 * Drives the signed-in account features of the app end to end under Robolectric, against the
 * backend that AppTest starts for each test, and checks both what the screen shows and what the
 * backend recorded. Most tests place a session cookie in the cookie jar before the activity is
 * built, then walk the UI by its visible text through Ui and wait for asynchronous replies with
 * Ui.waitFor. The helpers build on one another: mine signs in and opens the 我的 tab, settings goes
 * one tap further, and security signs in with its own account and opens the security center.
 * Activities the app launches are taken one by one, in launch order, from the shadow's
 * started-activity queue. Push state kept in static UserSession fields is reset before each test.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ApiClient;
import app.chat.AppUpdateManager;
import app.chat.SavedAccountStore;
import app.chat.UserSession;
import backend.Backend;
import cn.jpush.android.api.NotificationMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab and the account: push binding, profile, security, privacy, devices, help, settings, update. */
public class AccountTest extends AppTest {
    /**
     * Phone number of the main user in most tests; every other user a test adds gets a different
     * number.
     */
    static final String PHONE = "13812345678";

    @Before public void freshProcess() {
        keystore.AndroidKeyStore.install();
        // Each test is a new app process: push is set up again (its channels are per process).
        UserSession.initialized = false;
    }

    /** Starts signed in as a new user and opens the 我的 tab. */
    Backend.User mine(String phone, String name) {
        // signedIn puts the session cookie in the jar first, so the app starts already signed in.
        Backend.User me = signedIn(phone, name);
        start("联系人");
        // The 暂不开启 prompt is dismissed before the tab bar is used.
        Ui.click("暂不开启");
        Ui.click("我的");
        // The 我的 tab counts as loaded once its 期聊号： label shows.
        Ui.waitForText("期聊号：");
        return me;
    }

    /**
     * Always uses PHONE and the name Ann; the caller waits for whichever settings row it needs.
     */
    Backend.User settings() {
        Backend.User me = mine(PHONE, "Ann");
        Ui.click("设置");
        return me;
    }

    /**
     * Reads the first item of the primary clip as text; getPrimaryClip returns null if nothing was
     * copied, so a missing copy surfaces as a NullPointerException rather than a failed assertion.
     */
    static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    Intent started() {
        // getNextStartedActivity removes the intent it returns, so successive calls step through
        // launches in order, and it returns null once none are left.
        return shadowOf(home.get()).getNextStartedActivity();
    }

    /** The login screen the app opened, once it has. */
    ActivityController<MainActivity> loginScreen() {
        // peekNextStartedActivity leaves the intent queued, so started() can then take it and the
        // login activity is built from the same intent and extras the app sent.
        Ui.waitFor("the login screen", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, started()).setup();
    }

    /**
     * Builds the payload the push receiver reads from notificationExtras: the recipient, the type,
     * an expiry 60 000 ms from now, and one extra key such as conversationId or callId.
     */
    static NotificationMessage push(String recipient, String type, String key, String value) throws Exception {
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = new JSONObject().put("recipientId", recipient).put("type", type)
                .put("expiresAt", System.currentTimeMillis() + 60_000).put(key, value).toString();
        return message;
    }

    // ---- 1. signed-in start ----

    @Test public void signedInStartSavesTheAccountAndBindsPush() {
        Backend.User ann = signedIn(PHONE, "Ann");
        NativeChatActivity app = start("联系人");
        // Push registration happens asynchronously, so the test waits until the backend lists a
        // device before reading it.
        Ui.waitFor("the push device", () -> !backend.pushDevices().isEmpty());
        assertEquals(ann.id, backend.pushDevices().get(0).userId());
        assertEquals(ann.id, UserSession.prefs(app).getString("owner", ""));
        assertTrue(UserSession.pushEnabled);
        // The channel is looked up by its exact id, so renaming the channel in the app breaks this
        // check.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("messages-pc-chime-v1"));
        // The account is saved asynchronously after sign-in, so the saved-accounts JSON is polled
        // until it contains the user's id.
        Ui.waitFor("the saved account", () -> new SavedAccountStore((Context) app).getAccountsJson().toString().contains(ann.id));
    }

    @Test public void tappedNotificationOpensItsChatOrCall() throws Exception {
        Backend.User ann = signedIn(PHONE, "Ann");
        Backend.User bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        String chat = backend.chat.direct(ann.id, bob.id);
        backend.chat.send(chat, bob.id, "晚上一起吃饭？");
        NativeChatActivity app = start("联系人");
        Ui.click("暂不开启");
        // Waits until push is bound to this user before opening pushes addressed to that user.
        Ui.waitFor("the push owner", () -> ann.id.equals(UserSession.prefs(app).getString("owner", "")));
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is handed the application context, so the activity it starts is queued on
        // the application's shadow rather than on the home activity's; the test delivers that
        // intent to the running activity with newIntent.
        new QingPushReceiver().onNotifyMessageOpened(context, push(ann.id, "message", "conversationId", chat));
        home.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Ui.waitFor("the chat", () -> chat.equals(app.currentConversationId()));
        // A call id the backend does not know; the test expects the app to look it up and show the
        // 通话已结束 toast.
        new QingPushReceiver().onNotifyMessageOpened(context, push(ann.id, "call", "callId", "call_gone"));
        home.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Ui.waitFor("the call lookup", () -> "通话已结束".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- 2. notification settings ----

    @Test public void notificationSettingsResyncThePushDevice() {
        settings();
        Ui.click("新消息通知");
        Ui.clickRow("消息提示音");
        // Turning off the message sound re-sends the device with sound false, so the device stays
        // registered.
        Ui.waitFor("sound off", () -> !backend.pushDevices().isEmpty() && !backend.pushDevices().get(0).sound());
        Ui.clickRow("消息弹窗提醒");
        // Turning off message pop-ups removes the push device entirely, and turning them back on
        // registers it again.
        Ui.waitFor("the device dropped", () -> backend.pushDevices().isEmpty());
        Ui.clickRow("消息弹窗提醒");
        Ui.waitFor("the device back", () -> !backend.pushDevices().isEmpty());
        Ui.click("系统通知设置");
        // The system notification settings screen is reached through an intent from the home
        // activity.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());
    }

    // ---- 3. profile ----

    void edit(String row, String value) {
        // Opens a profile row, types the new value, saves, then waits for the field to close and
        // the value to show.
        Ui.click(row);
        Ui.type(row, value);
        Ui.click("保存");
        // Ui.field returning null means the edit field has closed; the value must also be visible
        // on the profile screen.
        Ui.waitFor(row + " saved", () -> Ui.field(row) == null && Ui.showsText(value));
    }

    @Test public void profileFieldsAreSaved() {
        Backend.User ann = mine(PHONE, "Ann");
        Ui.click("编辑个人资料");
        Ui.waitForText("点击更换头像");
        edit("昵称", "Annie");
        edit("期聊号", "annie_2024");
        edit("个人简介", "喜欢爬山");
        edit("地区", "上海");
        Ui.click("性别");
        Ui.clickRow("女");
        Ui.click("保存");
        // The assertions read the backend's user object that mine returned, which the backend
        // updates as each save arrives.
        Ui.waitFor("the gender", () -> ann.gender.equals("female"));
        assertEquals("Annie", ann.name);
        assertEquals("annie_2024", ann.handle);
        assertEquals("喜欢爬山", ann.bio);
        assertEquals("上海", ann.region);
        Ui.click("返回");
        // The 我的 tab's label reflects the handle that was just saved.
        Ui.waitForText("期聊号：annie_2024");
    }

    /** The document provider a picked photo comes from: only its type is asked for here. */
    public static final class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Gives the picked URI an image type; the photo's bytes come from the stream registered on
         * the shadow content resolver in avatarIsUploadedAndSaved, since query returns null.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void avatarIsUploadedAndSaved() {
        Backend.User ann = mine(PHONE, "Ann");
        // The authority test.photos matches the one the Photos provider is created under on the
        // next line.
        Uri photo = Uri.parse("content://test.photos/1");
        Robolectric.buildContentProvider(Photos.class).create("test.photos");
        // The registered stream supplies the bytes the app reads when it opens the picked URI.
        shadowOf(home.get().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
        Ui.click("编辑个人资料");
        Ui.waitForText("点击更换头像");
        Ui.click("更换头像");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // receiveResult hands the app the picked URI as if the user had chosen it in the document
        // picker.
        shadowOf(home.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // Done once the backend stores an avatar path under its moment-images endpoint.
        Ui.waitFor("the new avatar", () -> ann.image.startsWith("/api/chat/moment-images/"));
    }

    @Test public void handleQrAndUserIdAreCopied() {
        Backend.User ann = mine(PHONE, "Ann");
        Ui.click("我的期聊号二维码");
        Ui.waitForText("扫码后复制期聊号");
        Ui.click("复制期聊号");
        assertEquals(ann.handle, clip());
        Ui.click("编辑个人资料");
        Ui.waitForText("点击更换头像");
        // Tapping the 用户 ID row copies the id and shows the 已复制 toast.
        Ui.click("用户 ID");
        assertEquals(ann.id, clip());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test public void profileEditsAreCheckedBeforeAndBySaving() {
        // Another user already holds taken_name, so only the backend can reject that handle.
        backend.addUser("13900001111", null, "secret123", "Bob").handle = "taken_name";
        Backend.User ann = mine(PHONE, "Ann");
        Ui.click("编辑个人资料");
        Ui.waitForText("点击更换头像");
        Ui.click("昵称");
        // A nickname of spaces only is refused locally with a field error, and no request is sent.
        Ui.type("昵称", "  ");
        Ui.click("保存");
        assertEquals("请输入昵称", Ui.error("昵称"));
        Ui.click("取消");
        Ui.click("期聊号");
        // 1abc is too short and starts with a digit, so the local check refuses it before saving.
        Ui.type("期聊号", "1abc");
        Ui.click("保存");
        assertEquals("期聊号需为 6–20 位，以字母开头，支持字母、数字和下划线", Ui.error("期聊号"));
        // taken_name passes the local rules, so the refusal comes asynchronously from the backend
        // and is waited for.
        Ui.type("期聊号", "taken_name");
        Ui.click("保存");
        Ui.waitForText("该期聊号已被使用");
        // Neither the refused nickname nor the refused handle reached the backend's user.
        assertEquals("Ann", ann.name);
        assertFalse(ann.handle.equals("taken_name"));
    }

    // ---- 4. security center ----

    Backend.User security(String phone) {
        // A null phone adds a user with no phone bound; the password is 11 characters, which meets
        // the app's 10-character minimum for the password-change checks.
        Backend.User ann = backend.addUser(phone, "ann@example.com", "secret12345", "Ann");
        // Signs in directly rather than through signedIn, because this user has an email and a
        // different password.
        CookieManager.getInstance().setCookie(ApiClient.origin(), backend.signIn(ann.id));
        start("联系人");
        Ui.click("暂不开启");
        Ui.click("我的");
        Ui.waitForText("期聊号：");
        Ui.click("设置");
        Ui.click("账号与安全");
        // The security rows depend on both authInfo and accountInfo, so the sheet is waited on
        // until both have loaded.
        Ui.waitFor("the account state", () -> home.get().profileView.settingsSheet.authInfo != null
                && home.get().profileView.settingsSheet.accountInfo != null);
        return ann;
    }

    @Test public void securityCenterBindsPhoneChangesPasswordAndAsksForDeletion() {
        Backend.User ann = security(null);
        // Adds a second session so the password change has another device to sign out: two
        // sessions before the change, one after.
        backend.signIn(ann.id);
        Ui.click("手机号");
        Ui.type("手机号", "13700002222");
        Ui.click("获取验证码");
        Ui.waitForText("验证码已发送，5 分钟内有效。");
        // The resend cooldown starts at 60 seconds.
        assertTrue(Ui.showsText("60秒后重发"));
        Ui.click("取消");
        Ui.click("手机号");
        // Reopening the dialog still shows the countdown, so the cooldown outlives the dialog.
        assertTrue(Ui.showsText("秒后重发"));
        Ui.type("手机号", "13700002222");
        // lastCode returns the code the backend issued for that number.
        Ui.type("6 位验证码", backend.lastCode("13700002222"));
        Ui.click("绑定");
        Ui.waitForText("+8613700002222 · 点击查看绑定功能");
        // The bound phone is stored with the +86 prefix.
        assertEquals("+8613700002222", ann.phone);

        Ui.click("修改密码");
        Ui.type("当前密码", "secret12345");
        Ui.type("新密码（至少 10 位）", "new-secret-1");
        Ui.type("再次输入新密码", "new-secret-1");
        Ui.click("确认修改");
        Ui.waitForText("其他设备需要使用新密码重新登录。");
        assertEquals("new-secret-1", ann.password);
        // Of the two sessions, only the app's own remains after the change.
        assertEquals(1, backend.sessionsOf(ann.id).size());
        Ui.click("知道了");

        Ui.click("注销账户");
        Ui.click("提交");
        Ui.waitFor("the request", () -> !backend.account.feedback().isEmpty());
        // The deletion request arrives as a feedback entry whose body starts with 账号与数据处理申请.
        assertTrue(backend.account.feedback().get(0).get("body").toString().startsWith("账号与数据处理申请"));
    }

    @Test public void phoneBindingAndPasswordChangeRefuseMistakes() {
        Backend.User ann = security(null);
        Ui.click("手机号");
        // Each malformed input here is refused locally with a field error before any request is
        // made.
        Ui.type("手机号", "123");
        Ui.click("获取验证码");
        assertEquals("请输入正确的 11 位手机号", Ui.error("手机号"));
        Ui.type("手机号", "13700002222");
        Ui.type("6 位验证码", "12");
        Ui.click("绑定");
        assertEquals("请填写正确手机号和 6 位验证码", Ui.error("6 位验证码"));
        // 000000 is well formed, so the backend is the one that rejects it.
        Ui.type("6 位验证码", "000000");
        Ui.click("绑定");
        Ui.waitForText("验证码错误或已过期");
        Ui.click("取消");

        Ui.click("修改密码");
        Ui.click("确认修改");
        // An empty current password is reported on the new-password field.
        assertEquals("请输入当前密码", Ui.error("新密码（至少 10 位）"));
        Ui.type("当前密码", "secret12345");
        Ui.type("新密码（至少 10 位）", "short");
        Ui.click("确认修改");
        assertEquals("新密码需为 10–128 位", Ui.error("新密码（至少 10 位）"));
        Ui.type("新密码（至少 10 位）", "secret12345");
        Ui.click("确认修改");
        assertEquals("新密码不能与当前密码相同", Ui.error("新密码（至少 10 位）"));
        Ui.type("新密码（至少 10 位）", "new-secret-1");
        Ui.type("再次输入新密码", "new-secret-2");
        Ui.click("确认修改");
        assertEquals("两次新密码不一致", Ui.error("新密码（至少 10 位）"));
        // Every local rule now passes, so only the backend can detect the wrong current password.
        Ui.type("当前密码", "wrong-secret");
        Ui.type("再次输入新密码", "new-secret-1");
        Ui.click("确认修改");
        Ui.waitForText("当前密码不正确");
        // Nothing changed: the password is the original, and the phone is still empty because the
        // user was added without one.
        assertEquals("secret12345", ann.password);
        assertEquals("", ann.phone);
    }

    @Test public void boundPhoneIsNotRebound() {
        security(PHONE);
        Ui.click("手机号");
        // A user who already has a phone cannot bind a different one from this dialog.
        assertTrue(Ui.showsText("已绑定。当前内测版暂不支持更换。"));
    }

    // ---- 5. privacy ----

    @Test public void privacySwitchesListsAndPermissions() {
        Backend.User ann = settings();
        Backend.User bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        Ui.click("隐私与权限");
        // The switches are disabled while loading, so the test waits until 向好友展示手机号 is enabled.
        Ui.waitFor("the switches", () -> Ui.find("向好友展示手机号") != null && Ui.find("向好友展示手机号").isEnabled());
        Ui.click("允许通过手机号找到我");
        // Index 0 of phonePrivacy is 允许通过手机号找到我 and index 1 is 向好友展示手机号; the second switch is
        // tapped only after the first switch's reply has re-enabled it.
        Ui.waitFor("the first switch's reply", () -> !backend.account.phonePrivacy(ann.id)[0] && Ui.find("向好友展示手机号").isEnabled());
        Ui.click("向好友展示手机号");
        // After both taps the account is not findable by phone, but its phone is shown to friends.
        Ui.waitFor("the settings", () -> !backend.account.phonePrivacy(ann.id)[0] && backend.account.phonePrivacy(ann.id)[1]);

        Ui.click("黑名单");
        Ui.click("添加");
        Ui.waitForText("选择要拉黑的好友");
        Ui.clickRow("Bob");
        Ui.click("确认");
        // A 移出 button appearing means the friend is on the block list.
        Ui.waitFor("Bob on the block list", () -> Ui.find("移出") != null);
        Ui.click("移出");
        Ui.click("确认");
        Ui.waitForText("黑名单为空");
        Ui.click("‹");

        backend.social.befriend(ann.id, bob.id);
        Ui.click("仅聊天的好友");
        Ui.click("添加");
        Ui.waitForText("选择仅聊天好友");
        Ui.clickRow("Bob");
        Ui.click("确认");
        // A 恢复 button appearing means the friend is on the chat-only list.
        Ui.waitFor("Bob chat-only", () -> Ui.find("恢复") != null);
        Ui.click("恢复");
        Ui.click("确认");
        Ui.waitForText("暂无仅聊天好友");
        Ui.click("‹");

        Ui.click("麦克风");
        Ui.click("系统设置");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for the app's own package, through a package: URI.
        assertEquals("package:cn.cyvenor.qingchat", details.getDataString());
    }

    // ---- 6. devices ----

    @Test public void devicesListSignOutOneThenAllOthers() {
        Backend.User ann = mine(PHONE, "Ann");
        // Three extra sessions on top of the app's own, so the list shows three other devices.
        backend.signIn(ann.id);
        backend.signIn(ann.id);
        backend.signIn(ann.id);
        Ui.click("我的设备");
        Ui.waitForText("其他登录设备（3）");
        Ui.click("退出登录");
        Ui.click("确认退出");
        // After one device is signed out, two others are listed and the backend holds three
        // sessions: the app's plus two.
        Ui.waitForText("其他登录设备（2）");
        assertEquals(3, backend.sessionsOf(ann.id).size());
        Ui.click("退出其他所有设备");
        Ui.click("确认退出");
        Ui.waitForText("没有其他登录设备。");
        // Only the app's own session remains, and with no other devices the sign-out-all button is
        // disabled.
        assertEquals(1, backend.sessionsOf(ann.id).size());
        assertFalse(Ui.find("退出其他所有设备").isEnabled());
    }

    // ---- 7. help ----

    @Test public void helpByCategoryAndSearch() {
        mine(PHONE, "Ann");
        Ui.click("帮助与反馈");
        Ui.waitForText("常见问题");
        // The default category lists the sign-in question but not the privacy one.
        assertTrue(Ui.showsText("如何注册和登录期聊？"));
        assertFalse(Ui.showsText("如何拉黑他人？"));
        Ui.click("隐私安全");
        assertTrue(Ui.showsText("如何拉黑他人？"));
        assertFalse(Ui.showsText("如何注册和登录期聊？"));
        // Answers stay hidden until their question is tapped.
        assertFalse(Ui.showsText("可以将其加入黑名单"));
        Ui.click("如何拉黑他人？");
        assertTrue(Ui.showsText("可以将其加入黑名单"));
        Ui.click("查看全部分类");
        // Search runs across all categories once 查看全部分类 is chosen.
        Ui.type("搜索问题或关键词", "撤回");
        assertTrue(Ui.showsText("消息可以撤回吗？"));
        assertFalse(Ui.showsText("如何拉黑他人？"));
        Ui.type("搜索问题或关键词", "没有这个问题");
        assertTrue(Ui.showsText("没有找到相关问题"));
    }

    // ---- 8. feedback ----

    /** Types into the last text field shown (the top dialog's). */
    static void write(String value) {
        EditText field = null;
        // Keeps the last EditText in Ui.shown order, taken to be the top dialog's; if none is
        // shown, field stays null and setText throws.
        for (View v : Ui.shown()) if (v instanceof EditText e) field = e;
        field.setText(value);
        // Lets the text-change handlers run before the next tap.
        Ui.idle();
    }

    @Test public void feedbackIsSentAndListed() {
        Backend.User ann = mine(PHONE, "Ann");
        Ui.click("帮助与反馈");
        Ui.click("问题反馈");
        write("卡顿");
        Ui.click("提交");
        // 卡顿 is 2 characters, below the 5-character minimum; the field is found by the text it now
        // holds.
        assertEquals("请至少填写 5 个字", String.valueOf(((TextView) Ui.find("卡顿")).getError()));
        write("视频通话时声音断断续续");
        Ui.click("提交");
        Ui.waitFor("the toast", () -> "反馈已提交".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.account.feedback().size());
        // Feedback from this screen is filed with the category suggestion.
        assertEquals("suggestion", backend.account.feedback().get(0).get("category"));
        assertEquals(ann.id, backend.account.feedback().get(0).get("userId"));
        Ui.click("我的反馈");
        // The new entry is listed with the status 处理中 above its text.
        Ui.waitForText("处理中\n视频通话时声音断断续续");
    }

    @Test @Config(qualifiers = "w411dp-h914dp") public void aChatIsReported() {
        Backend.User ann = signedIn(PHONE, "Ann");
        Backend.User bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        NativeChatActivity app = start("联系人");
        Ui.click("暂不开启");
        Ui.click("联系人");
        Ui.waitForText("1 位联系人");
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("发消息");
        Ui.waitFor("the chat", () -> app.currentConversation != null);
        Ui.click("聊天详情与设置");
        Ui.click("投诉");
        // 广告 is 2 characters, below the 5-character minimum for a complaint.
        Ui.type("请描述投诉原因（至少5个字）", "广告");
        Ui.click("提交");
        assertEquals("请至少填写5个字", Ui.error("请描述投诉原因（至少5个字）"));
        Ui.type("请描述投诉原因（至少5个字）", "反复发送课程广告");
        Ui.click("提交");
        Ui.waitFor("the report", () -> !backend.account.feedback().isEmpty());
        assertEquals("report", backend.account.feedback().get(0).get("category"));
        // The report body begins with the conversation id, so the backend can tell which chat it
        // concerns.
        assertEquals("会话 " + app.currentConversationId() + "：反复发送课程广告", backend.account.feedback().get(0).get("body"));
    }

    // ---- 9. settings ----

    /** Taps a settings row, checks what it opened, and closes that again with the given button. */
    void row(String name, String shows, String close) {
        // Opens a settings row, checks that its screen shows, then closes it with the given
        // button.
        Ui.click(name);
        Ui.waitForText(shows);
        Ui.click(close);
    }

    @Test public void settingsRowsOpenTheirScreens() {
        // The notice and release are published before the app starts, so 关于期聊 shows them.
        backend.account.notice("本周六凌晨系统维护");
        backend.account.publishRelease(1, "1.0.0", "首个版本。", new byte[] {1});
        settings();
        Ui.click("关于期聊");
        Ui.waitForText("本周六凌晨系统维护");
        assertTrue(Ui.showsText("当前版本 v1.0.0"));
        row("用户协议", "1. 协议范围", "关闭");
        row("账号与安全", "安全中心", "返回");
        row("隐私与权限", "好友与联系", "返回");
        row("我的设备", "其他登录设备", "返回");
        row("新消息通知", "消息弹窗提醒", "完成");
        Ui.click("聊天设置");
        // Each choice from the 聊天设置 list closes it, so the list is reopened before every row.
        Ui.clickRow("管理收藏");
        Ui.waitForText("收藏");
        Ui.click("返回");
        Ui.click("聊天设置");
        Ui.clickRow("查找聊天记录");
        Ui.waitForText("聊天记录");
        Ui.click("返回");
        Ui.click("聊天设置");
        Ui.clickRow("置顶与免打扰说明");
        Ui.waitForText("可设置置顶聊天和消息免打扰");
        Ui.click("知道了");
        row("字体大小", "界面文字跟随手机系统字号", "前往设置");
        // 字体大小 hands off to the system display settings.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started().getAction());
        row("存储空间", "清除应用数据会退出登录", "查看存储");
        // 存储空间 hands off to the app's system details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        row("意见反馈", "描述遇到的问题或建议", "取消");
        row("用户协议", "1. 协议范围", "关闭");
        row("隐私政策", "1. 我们收集的信息", "关闭");
        row("检查更新", "已是最新版本", "知道了");
        row("切换账号", "登录其他账号", "取消");
    }

    // ---- 10. switch account ----

    JSONObject saved(String id) {
        // Scans the saved accounts for the given id and returns that entry, or null when it is not
        // saved.
        for (Object a : SavedAccountStore.toObjectList(new SavedAccountStore((Context) home.get()).getAccountsJson()))
            if (((JSONObject) a).optString("id").equals(id)) return (JSONObject) a;
        return null;
    }

    void openSwitcher() {
        // Starts from the 我的 tab, so it can be called from any tab.
        Ui.click("我的");
        Ui.waitForText("期聊号：");
        Ui.click("设置");
        Ui.click("切换账号");
    }

    @Test public void switchAccountsEachCheckedBeforeItsCookieIsUsed() {
        // The first user starts signed in; the second exists only on the backend until logging in
        // through the login screen.
        Backend.User bob = signedIn("13900001111", "Bob");
        Backend.User ann = backend.addUser(PHONE, null, "secret123", "Ann");
        NativeChatActivity app = start("联系人");
        Ui.click("暂不开启");
        // The first account must be saved before switching, or nothing would be left to switch
        // back to.
        Ui.waitFor("Bob saved", () -> saved(bob.id) != null);
        openSwitcher();
        Ui.click("登录其他账号");
        Ui.click("继续切换");
        ActivityController<MainActivity> login = loginScreen();
        MainActivity a = login.get();
        // Waits for the login screen to finish loading its configuration before it is used.
        Ui.waitFor("the login config", () -> a.navigating);
        Ui.click("账号密码");
        Ui.click("同意用户协议与隐私政策");
        Ui.type("邮箱或用户名", PHONE);
        Ui.type("请输入密码", "secret123");
        Ui.click("登录");
        Ui.waitFor("login to finish", a::isFinishing);
        // The login activity was built on its own, so its result is handed to the chat activity by
        // hand with receiveResult.
        shadowOf(app).receiveResult(new Intent(app, MainActivity.class), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        login.pause().stop().destroy();
        Ui.waitFor("Ann signed in", () -> ann.id.equals(app.currentUserId()));
        // Both accounts are saved after the switch.
        Ui.waitFor("Ann saved", () -> saved(ann.id) != null && saved(bob.id) != null);

        openSwitcher();
        // The switcher row shows the account's name with its handle on the next line.
        Ui.waitForText("Bob\n" + bob.handle);
        Ui.click("切换");
        Ui.waitFor("Bob back", () -> bob.id.equals(app.currentUserId()));
        // Switching back re-binds the push device to the switched-to user.
        Ui.waitFor("Bob's push", () -> !backend.pushDevices().isEmpty() && backend.pushDevices().get(0).userId().equals(bob.id));

        // Ending every session of the second user makes its saved cookie stale.
        backend.account.signOutEverywhere(ann.id);
        openSwitcher();
        Ui.waitForText("Ann\n" + ann.handle);
        Ui.click("切换");
        // Choosing an account whose cookie is stale removes its saved entry and keeps the current
        // user signed in.
        Ui.waitFor("Ann forgotten", () -> saved(ann.id) == null);
        assertEquals(bob.id, app.currentUserId());
        assertNotNull(saved(bob.id));
        Ui.click("取消");
        Ui.click("我的");
        Ui.waitForText("期聊号：");
        Ui.click("设置");
        Ui.click("退出登录");
        Ui.click("退出");
        Ui.waitForText("注册新账号");
        // Signing out removes the current account from the saved list and shows the login screen.
        assertEquals(null, saved(bob.id));
    }

    @Test public void leavingTheLoginScreenKeepsTheCurrentAccount() {
        Backend.User bob = signedIn("13900001111", "Bob");
        NativeChatActivity app = start("联系人");
        Ui.click("暂不开启");
        Ui.waitFor("Bob saved", () -> saved(bob.id) != null);
        openSwitcher();
        Ui.click("登录其他账号");
        Ui.click("继续切换");
        ActivityController<MainActivity> login = loginScreen();
        // While the login screen is open, the jar holds no session cookie.
        assertEquals("", SavedAccountStore.extractSessionCookie(CookieManager.getInstance().getCookie(ApiClient.origin())));
        Ui.click("‹");
        assertTrue(login.get().isFinishing());
        // Leaving the login screen returns RESULT_CANCELED with no data.
        shadowOf(app).receiveResult(new Intent(app, MainActivity.class), Activity.RESULT_CANCELED, null);
        login.pause().stop().destroy();
        // The previous account's cookie is restored to the jar.
        Ui.waitFor("Bob's cookie back", () -> !SavedAccountStore.extractSessionCookie(CookieManager.getInstance().getCookie(ApiClient.origin())).isEmpty());
        Ui.waitFor("Bob again", () -> bob.id.equals(app.currentUserId()) && Ui.showsText("联系人"));
        assertFalse(Ui.showsText("注册新账号"));
    }

    /**
     * Five accounts are saved first; signing in a sixth drops the earliest, Amy, leaving Ben, Cat,
     * Dan, Eve and the current user, five in all.
     */
    @Test public void atMostFiveAccountsAreKept() throws Exception {
        SavedAccountStore store = new SavedAccountStore(RuntimeEnvironment.getApplication());
        String[] names = {"Amy", "Ben", "Cat", "Dan", "Eve"};
        for (int i = 0; i < names.length; i++) {
            // The numbers 13900000000 to 13900000004 keep these users apart from PHONE.
            Backend.User u = backend.addUser("1390000000" + i, null, "secret123", names[i]);
            store.saveAccount(backend.signIn(u.id), new JSONObject(u.json()));
        }
        mine(PHONE, "Ann");
        Ui.click("设置");
        Ui.click("切换账号");
        Ui.waitForText("Eve");
        // The name is matched with a trailing newline so only the account rows match.
        for (String name : new String[] {"Ben", "Cat", "Dan", "Eve"}) assertTrue(name, Ui.showsText(name + "\n"));
        assertFalse(Ui.showsText("Amy"));
        assertEquals(5, store.getAccountsJson().length());
    }

    // ---- 11. app update ----

    /** The update's file in the download folder, with the given bytes already on disk. */
    static File partial(long code, byte[] apk, byte[] onDisk) throws Exception {
        // Writes the update file under the name QingChat-<code>-<SHA-256 hex of the full apk>.apk;
        // onDisk may be a prefix of the apk, to test resuming, or other bytes, to test corruption.
        String sha = AppUpdateManager.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        dir.mkdirs();
        File file = new File(dir, "QingChat-" + code + "-" + sha + ".apk");
        Files.write(file.toPath(), onDisk);
        // The platform's package parser reads the downloaded archive as this app's new version.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "cn.cyvenor.qingchat";
        archive.setLongVersionCode(code);
        // Makes the package manager report this path as an archive of this package at the given
        // version code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        return file;
    }

    @Test public void updateOnResumeResumesItsDownloadAndOffersTheInstall() throws Exception {
        byte[] apk = new byte[200_000];
        // The fixed seed makes the bytes the same on every run.
        new Random(7).nextBytes(apk);
        backend.account.publishRelease(2, "1.1.0", "修复消息提醒；提升启动速度。", apk);
        // 80 000 of the 200 000 bytes are already on disk, so the download resumes from there and
        // must end with a file identical to the apk.
        File file = partial(2, apk, Arrays.copyOf(apk, 80_000));
        signedIn(PHONE, "Ann");
        start("发现新版本");
        assertTrue(Ui.showsText("•  修复消息提醒"));
        Ui.click("立即更新");
        Ui.waitForText("更新已就绪");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        Ui.click("立即安装");
        // Without permission to install, the app sends the user to the unknown-sources settings.
        Ui.click("去设置");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        shadowOf(home.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission has been granted brings the ready update back.
        home.pause().resume();
        Ui.waitForText("更新已就绪");
        Ui.click("立即安装");
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is given a content URI for the file under cache/updates, not a file path.
        assertEquals("content://cn.cyvenor.qingchat.capture/cache/updates/" + file.getName(), install.getDataString());
    }

    @Test public void updateIsCheckedHourlyOnResumeOrByHand() {
        backend.account.publishRelease(2, "1.1.0", "修复消息提醒。", new byte[] {1, 2, 3});
        signedIn(PHONE, "Ann");
        start("发现新版本");
        Ui.click("稍后再说");
        backend.account.publishRelease(3, "1.2.0", "新增行情提醒。", new byte[] {4, 5, 6});
        // A resume within the hour does not check again: the count stays 1.
        home.pause().resume();
        assertEquals(1, backend.account.releaseChecks());
        // After 61 minutes the next resume checks again, making two checks.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        home.pause().resume();
        Ui.waitForText("v1.2.0");
        Ui.click("稍后再说");
        Ui.click("暂不开启");
        Ui.click("我的");
        Ui.click("设置");
        Ui.click("检查更新");
        Ui.waitForText("v1.2.0");
        // The manual check from settings is the third.
        assertEquals(3, backend.account.releaseChecks());
    }

    @Test public void updateRefusesWrongManifestsAndCorruptDownloads() throws Exception {
        byte[] apk = new byte[50_000];
        new Random(3).nextBytes(apk);
        backend.account.publishRelease(2, "1.1.0", "修复消息提醒。", apk);
        // A manifest naming another package is refused as not applying to this phone.
        backend.account.releaseField("packageName", "com.example.other");
        // 20 000 zero bytes, not a prefix of the apk, are already on disk.
        File file = partial(2, apk, new byte[20_000]);
        mine(PHONE, "Ann");
        Ui.click("设置");
        Ui.click("检查更新");
        Ui.waitForText("更新信息无效或不适用于这台手机，请稍后重试");
        Ui.click("知道了");
        backend.account.releaseField("packageName", "cn.cyvenor.qingchat");
        Ui.click("检查更新");
        Ui.waitForText("发现新版本");
        Ui.click("立即更新");
        Ui.waitForText("下载暂未完成");
        // The download fails the check, so the bad file is removed, and the retry then fetches the
        // whole apk.
        assertFalse(file.exists());
        Ui.click("重试下载");
        Ui.waitForText("更新已就绪");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    // ---- 12. account-state sync ----

    ActivityController<FinanceCandleActivity> market(String name) {
        // Tapping a market starts FinanceCandleActivity, built from the intent the app sent; the
        // page is ready once its favourite store knows the account id.
        Ui.click(name);
        ActivityController<FinanceCandleActivity> page =
                Robolectric.buildActivity(FinanceCandleActivity.class, started()).setup();
        Ui.waitFor("the account state", () -> !page.get().favoriteStore.accountId.isEmpty());
        return page;
    }

    @Test public void marketFavouritesSyncThroughAccountState() {
        Backend.User ann = signedIn(PHONE, "Ann");
        // The account already favours btc on the backend before the app starts.
        backend.account.setState(ann.id, "market.favorite.btc", true);
        // A favourite kept on this phone before favourites were synced moves to the account once.
        RuntimeEnvironment.getApplication().getSharedPreferences("market_favorites", Context.MODE_PRIVATE).edit().putBoolean("nq", true).commit();
        start("联系人");
        Ui.click("暂不开启");
        ActivityController<FinanceCandleActivity> gold = market("黄金");
        Ui.click("加入自选");
        Ui.waitFor("the favourite synced", () -> Boolean.TRUE.equals(backend.account.state(ann.id, "market.favorite.gold")));
        assertNotNull(Ui.find("移出自选"));
        gold.pause().stop().destroy();
        market("比特币");
        // The btc favourite comes from the account state, not from this phone.
        assertNotNull(Ui.find("移出自选"));
        Ui.waitFor("the phone's old favourite", () -> Boolean.TRUE.equals(backend.account.state(ann.id, "market.favorite.nq")));
    }

    @Test public void aChangeMadeMeanwhileOnAnotherDeviceWins() {
        Backend.User ann = signedIn(PHONE, "Ann");
        start("联系人");
        Ui.click("暂不开启");
        market("黄金");
        // Changed on the backend after the page loaded, so the app's add conflicts.
        backend.account.setState(ann.id, "market.favorite.gold", false);
        Ui.click("加入自选");
        Ui.waitFor("the conflict", () -> "其他设备已修改此项，已保留云端结果，请刷新后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The backend's value is kept after the conflict.
        assertEquals(Boolean.FALSE, backend.account.state(ann.id, "market.favorite.gold"));
    }
}
