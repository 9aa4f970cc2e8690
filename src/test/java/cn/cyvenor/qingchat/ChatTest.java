/*
 * Robolectric tests of NativeChatActivity's home, conversation list and conversation screen,
 * checked against the test backend's view of the same data. Each test installs the device key
 * store, then home() or its own setup creates Ann, Bob and their direct chat and stores them in
 * ann, bob and direct. pass(), await() and settle() move the main looper's clock so that polls,
 * debounces and event-stream work run. restartWithTheServerHeld() rebuilds the activity while
 * holding the backend's monitor, so anything shown during its check comes from the device cache.
 * The menu helpers keep long-pressing until the menu offers its item.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;
import backend.Json;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Chat I: home, conversation list and actions, messages, sending, drafts, read marks, presence, typing, events, alerts. */
@Config(qualifiers = "w400dp-h1600dp")
public class ChatTest extends AppTest {
    /**
     * Set by home() or by the test's own setup; annSees() reads the direct chat through them.
     */
    Backend.User ann, bob;
    String direct;

    /** The device's key store, which the app's encrypted cache of lists, chats and drafts needs. */
    @Before public void keyStore() {
        // Runs before each test; the app's encrypted cache of lists, chats and drafts depends on
        // it.
        keystore.AndroidKeyStore.install();
    }

    /** Ann (signed in) and her friend Bob, whose direct chat holds one message from Bob. */
    NativeChatActivity home() {
        ann = signedIn("13812345678", "Ann");
        bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        direct = backend.chat.direct(ann.id, bob.id);
        backend.chat.send(direct, bob.id, "hello ann");
        // Bob's greeting exists before the app starts, so his row opens with one unread message.
        NativeChatActivity a = start("hello ann");
        Ui.click("暂不开启");
        return a;
    }

    Map<String, Object> conversation(String userId, String id) {
        // A linear scan that returns null once Ann no longer has the conversation, which is what
        // the delete test checks.
        for (Map<String, Object> c : backend.chat.conversationsOf(userId)) if (c.get("id").equals(id)) return c;
        return null;
    }

    /** Ui.waitFor with the main looper's clock following the wall clock, so delayed work runs too. */
    static void await(String what, BooleanSupplier condition) {
        Ui.waitFor(what, () -> {
            // Each poll moves the looper on by 10 ms, so timers fire while the wait goes on.
            pass(10);
            return condition.getAsBoolean();
        });
    }

    static void awaitText(String part) {
        await(part, () -> Ui.showsText(part));
    }

    /** The body of the conversation's newest message on the server. */
    String last(String conversationId) {
        List<Map<String, Object>> all = backend.chat.messagesOf(conversationId);
        // An empty chat gives an empty string rather than an index error.
        return all.isEmpty() ? "" : (String) all.get(all.size() - 1).get("body");
    }

    /** A field of Ann's chat with Bob as the server holds it. */
    long annSees(String field) {
        // The field is widened to long; a conversation Ann no longer has causes a
        // NullPointerException here.
        return ((Number) conversation(ann.id, direct).get(field)).longValue();
    }

    /** Lets this much time pass on the main looper's clock (polls run). */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the loads under way finish (and no poll start), so what comes next comes by the event stream. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 20 ms looper time plus a 20 ms real sleep, roughly 400 ms of each, so
        // background loads can finish.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) pass(20);
    }

    /** Starts the app again; once its account is in, the server is held (its replies wait) while the check runs. */
    void restartWithTheServerHeld(Runnable check) throws InterruptedException {
        // The old activity is torn down first, so only the rebuilt one talks to the backend.
        home.pause().stop().destroy();
        synchronized (backend) {
            // The activity is built while the backend's monitor is held, so server work that locks
            // the same object waits.
            home = Robolectric.buildActivity(NativeChatActivity.class).setup();
        }
        // Every 5 ms the loop takes the monitor again and idles; once an account is set, the check
        // runs while still holding it and the method returns, letting held replies go through
        // afterwards.
        for (NativeChatActivity a = home.get(); ; Thread.sleep(5)) {
            synchronized (backend) {
                Ui.idle();
                if (a.currentUser == null) continue;
                check.run();
                return;
            }
        }
    }

    /** Whether the first view is shown before (above) the second. */
    static boolean above(String first, String second) {
        List<View> shown = Ui.shown();
        // Compares positions in the list of shown views; a view that is not found gets index -1.
        return shown.indexOf(Ui.find(first)) < shown.indexOf(Ui.find(second));
    }

    /** Long-presses the row until its menu offers the item (no menu while its last action is pending), then taps it. */
    static void menu(String row, String item) {
        longPress(row, item);
        Ui.click(item);
    }

    static void longPress(String row, String item) {
        // The menu is withheld while the row's last action is pending, so the long press is
        // repeated on every poll until the item appears.
        Ui.waitFor(item, () -> {
            View v = Ui.find(row);
            if (v == null) return false;
            while (!v.isLongClickable() && v.getParent() instanceof View parent) v = parent;
            v.performLongClick();
            Ui.idle();
            return Ui.find(item) != null;
        });
    }

    @Test public void homeShowsBottomBarCardsAndTheAssistantPage() {
        home();
        // Every bottom tab and home card must be present by its label.
        for (String tab : List.of("消息", "联系人", "交易游戏", "直播", "我的")) assertNotNull(tab, Ui.find(tab));
        for (String card : List.of("期货行情，多品种看盘", "交易学院，策略教学 · 课程", "财经日历，重要数据 · 提醒")) assertNotNull(card, Ui.find(card));
        Ui.click("联系人");
        Ui.waitForText("新朋友");
        Ui.click("交易游戏");
        Ui.waitForText("多空情绪");
        Ui.click("我的");
        Ui.waitForText("期聊号：" + ann.handle);
        Ui.click("直播");
        // The live tab starts LiveDemoActivity with the fragment extra "default-live" and does not
        // change the page in this activity.
        Intent live = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LiveDemoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("default-live", live.getStringExtra("fragment"));
        Ui.click("消息");
        Ui.waitForText("hello ann");
        Ui.click("AI助手，行情解读 · 问答");
        Ui.waitForText("AI 分析");
        WebView page = null;
        for (View v : Ui.shown()) if (v instanceof WebView w) page = w;
        // The assistant page loads the backend's AI index with native=android.
        assertEquals(backend.url() + "/home/ai/index.html?native=android", shadowOf(page).getLastLoadedUrl());
        // The back key leaves the assistant for the chat list, as its header's back does.
        home.get().getOnBackPressedDispatcher().onBackPressed();
        Ui.waitForText("hello ann");
    }

    @Test public void listFiltersByTabUnreadAndTitleAndStartsFromItsCache() throws Exception {
        home();
        Backend.User cat = backend.addUser("13900002222", null, "secret123", "Cat");
        backend.social.befriend(ann.id, cat.id);
        backend.chat.send(backend.chat.direct(ann.id, cat.id), cat.id, "看直播\n" + backend.url() + "/live/demo/#room=gold");
        // A group with Bob and Cat, created through the API with Ann's session.
        call(backend.signIn(ann.id), "POST", "/chat/conversations", Json.obj("kind", "group", "title", "Team", "members", List.of(bob.id, cat.id)));
        awaitText("Team");
        Ui.click("群聊");
        // The group tab hides Bob's direct row.
        Ui.waitFor("only the group", () -> Ui.find("Bob，1条未读") == null && Ui.find("Team") != null);
        Ui.click("直播通知");
        // The live tab keeps only Cat, whose message contains a live link.
        Ui.waitFor("the live share", () -> Ui.find("Cat") != null && Ui.find("Team") == null && Ui.find("Bob，1条未读") == null);
        Ui.click("交易动态");
        Ui.waitForText("暂无交易动态消息");
        Ui.click("全部消息");
        Ui.waitForText("Team");
        Ui.click("筛选未读消息");
        // The unread filter keeps Bob and hides the read group.
        Ui.waitFor("unread only", () -> Ui.find("Team") == null && Ui.find("Bob，1条未读") != null);
        Ui.click("显示全部已读及未读消息");
        Ui.waitForText("Team");
        Ui.click("搜索期聊");
        Ui.type("搜索会话、联系人或群组", "TEA");
        Ui.click("搜索");
        // The search "TEA" matches "Team" regardless of case and leaves out Bob.
        Ui.waitFor("the search", () -> Ui.find("Bob，1条未读") == null && Ui.find("Team") != null);

        // A new start shows the stored list while the server's is still on its way.
        backend.chat.send(direct, bob.id, "second");
        // While the server is held, the cached list already shows Bob's first message; the new one
        // arrives once the server is released.
        restartWithTheServerHeld(() -> Ui.waitForText("hello ann"));
        awaitText("second");
    }

    @Test public void anAgentAnswersAndSeesOnlyTheVisitorCasesUntilTheRoleIsTakenAway() throws Exception {
        ann = signedIn("13812345678", "Ann");
        // Ann is a service agent, with two visitor cases; one of them is hidden through the API.
        backend.chat.serviceAgent(ann.id, true);
        Backend.User vic = backend.addUser("13900002222", null, "secret123", "Vic"), val = backend.addUser("13900003333", null, "secret123", "Val");
        bob = backend.addUser("13900001111", null, "secret123", "Bob");
        String visitor = backend.chat.direct(ann.id, vic.id);
        backend.chat.visitorCase(visitor, "case-1");
        String hidden = backend.chat.direct(ann.id, val.id);
        backend.chat.visitorCase(hidden, "case-2");
        call(backend.signIn(ann.id), "PATCH", "/chat/conversations/" + hidden + "/visibility", Json.obj("hidden", true));
        direct = backend.chat.direct(ann.id, bob.id);
        backend.chat.send(direct, bob.id, "hello ann");
        start("hello ann");
        Ui.click("暂不开启");
        Ui.click("游客中心");
        // The visitor tab lists both cases, the hidden one included, and neither Bob's chat nor
        // the assistant.
        Ui.waitFor("the visitor cases", () -> Ui.find("Vic") != null && Ui.find("Val") != null && Ui.find("Bob，1条未读") == null && Ui.find("文件助手") == null);
        Ui.click("Vic");
        Ui.type("发消息…", "您好，请上传身份证");
        Ui.click("发送");
        // The reply is stored in Vic's case conversation.
        Ui.waitFor("the reply in the case", () -> last(visitor).equals("您好，请上传身份证"));
        home.get().getOnBackPressedDispatcher().onBackPressed();

        // Once the role is removed, the next list shows the normal tabs with Bob at 2 unread and
        // Vic, drops the hidden Val, and selects the all-messages tab.
        backend.chat.serviceAgent(ann.id, false);
        backend.chat.send(direct, bob.id, "the next list");
        await("all", () -> Ui.find("交易动态") != null && Ui.find("Bob，2条未读") != null && Ui.find("Vic") != null && Ui.find("Val") == null);
        assertTrue(Ui.find("全部消息").isSelected());
    }

    @Test public void longPressMarksPinsHidesAndDeletes() throws Exception {
        home();
        menu("Bob，1条未读", "标为已读");
        // Marking read clears unread on the server; marking unread sets manual_unread, which the
        // row shows as 1 unread.
        Ui.waitFor("read", () -> annSees("unread") == 0);
        menu("Bob", "标为未读");
        Ui.waitFor("unread", () -> annSees("manual_unread") == 1);
        assertNotNull(Ui.find("Bob，1条未读"));
        menu("Bob，1条未读", "置顶该聊天");
        // Pinning moves Bob above the assistant row, and unpinning moves him back below it.
        Ui.waitFor("pinned", () -> annSees("pinned") == 1 && above("Bob，1条未读", "文件助手"));
        menu("Bob，1条未读", "取消置顶");
        Ui.waitFor("unpinned", () -> annSees("pinned") == 0 && above("文件助手", "Bob，1条未读"));
        menu("Bob，1条未读", "不显示该聊天");
        // Hiding removes the row and sets hidden on the server.
        Ui.waitFor("hidden", () -> annSees("hidden") == 1 && Ui.find("Bob，1条未读") == null);
        longPress("文件助手", "置顶该聊天");
        // The assistant's menu offers pin, but neither hide nor delete.
        assertNull(Ui.find("不显示该聊天"));
        assertNull(Ui.find("删除该聊天"));

        backend.chat.send(direct, bob.id, "back again");
        // A new message from Bob brings the hidden chat back into the list.
        awaitText("back again");
        menu("Bob，1条未读", "删除该聊天");
        assertTrue(Ui.showsText("将清理你自己的聊天记录，对方的记录不受影响。"));
        Ui.click("删除");
        // Deleting removes the chat from Ann's list, while the server keeps both messages.
        Ui.waitFor("deleted", () -> conversation(ann.id, direct) == null && Ui.find("back again") == null);
        assertEquals(2, backend.chat.messagesOf(direct).size());
    }

    @Test public void openAConversationLoadEarlierPagesAndJumpToAQuotedMessage() {
        home();
        String second = "";
        // m1 to m250; m250 quotes m2, whose id is stored when i is 2.
        for (int i = 1; i <= 250; i++) {
            String id = backend.chat.send(direct, bob.id, "m" + i, i == 250 ? second : "");
            if (i == 2) second = id;
        }
        awaitText("m250");
        // 251 unread: the greeting plus 250 messages.
        Ui.click("Bob，251条未读");
        Ui.waitForText("Bob：m2");
        assertNotNull(Ui.find("m250"));
        RecyclerView list = home.get().messageList;
        // A tap while another load runs is merged into that load's reload: tap until the page loads.
        Ui.waitFor("the earlier page to load", () -> {
            TextView more = (TextView) Ui.find("查看更早消息");
            more.performClick();
            return more.getText().toString().equals("正在加载更早消息…");
        });
        // After the earlier page the list holds 200 items, m51 to m250, which is why m50 must be
        // absent at the top.
        Ui.waitFor("the earlier page", () -> list.getAdapter().getItemCount() == 200);
        // Scrolled as a finger would, again if a reload that started at the bottom brings it back.
        Ui.waitFor("the top", () -> {
            list.scrollToPosition(0);
            Ui.idle();
            return Ui.find("m51") != null;
        });
        assertNull(Ui.find("m50"));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Ui.waitFor("the latest", () -> Ui.find("m250") != null);
        // Tapping the quote on m250 loads and shows m2, which was outside the loaded pages.
        Ui.click("Bob：m2");
        Ui.waitFor("the quoted message", () -> Ui.find("m2") != null);
    }

    @Test public void sendTextEmojiAndReplyAndRetryAFailedSend() throws Exception {
        home();
        Ui.click("Bob，1条未读");
        Ui.type("发消息…", "hi bob");
        Ui.click("发送");
        Ui.waitFor("the text", () -> last(direct).equals("hi bob"));
        Ui.type("发消息…", "abc");
        Ui.field("发消息…").setSelection(3, 1); // "bc", chosen from the end backwards
        Ui.click("选择表情");
        Ui.click("大笑");
        Ui.click("发送");
        // The emoji replaces the selected "bc", so "a😀" is sent.
        Ui.waitFor("the emoji in place of the selection", () -> last(direct).equals("a😀"));

        longPress("hello ann", "引用");
        Ui.click("引用");
        assertTrue(Ui.showsText("引用 Bob：hello ann"));
        Ui.type("发消息…", "yes");
        Ui.click("发送");
        Ui.waitFor("the reply", () -> last(direct).equals("yes"));
        // Index 3 is "yes", after the greeting, "hi bob" and "a😀"; its reply_to is the greeting's
        // id.
        Map<String, Object> reply = backend.chat.messagesOf(direct).get(3);
        assertEquals(backend.chat.messagesOf(direct).get(0).get("id"), reply.get("reply_to"));
        Ui.waitForText("Bob：hello ann");

        String bobs = backend.signIn(bob.id);
        // Bob blocks Ann, so her next send fails and shows the retry label.
        call(bobs, "POST", "/chat/relationships/" + ann.id, Json.obj("action", "block"));
        Ui.type("发消息…", "still there?");
        Ui.click("发送");
        Ui.waitForText("发送失败，点击重试");
        call(bobs, "POST", "/chat/relationships/" + ann.id, Json.obj("action", "unblock"));
        backend.social.befriend(ann.id, bob.id); // a block ends the friendship
        Ui.click("发送失败，点击重试");
        Ui.waitFor("the retry", () -> last(direct).equals("still there?") && Ui.find("发送失败，点击重试") == null);
        // The retry sends the message once: five messages in total, with no duplicate.
        assertEquals(5, backend.chat.messagesOf(direct).size());
    }

    /** Text is measured and broken into lines as on a device. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aReplyShowsItsWholeTextUnderAShortQuote() {
        home();
        String text = "早，今天看多还是看空？".repeat(3);
        backend.chat.send(direct, bob.id, text, (String) backend.chat.messagesOf(direct).get(0).get("id"));
        awaitText(text);
        Ui.click("Bob，2条未读");
        Ui.waitForText("Bob：hello ann");
        // The lines that fit in the laid-out view hold the whole text.
        TextView body = (TextView) Ui.find(text);
        android.text.Layout lines = body.getLayout();
        int fit = 0;
        while (fit < lines.getLineCount() && lines.getLineBottom(fit) <= body.getHeight() - body.getTotalPaddingTop() - body.getTotalPaddingBottom()) fit++;
        // The loop above counts the lines whose bottom fits in the content height; the text up to
        // the last of those lines must be the whole text, so the quote above does not crop the
        // body.
        assertEquals(text, text.substring(0, fit == 0 ? 0 : lines.getLineEnd(fit - 1)));
    }

    @Test public void blankTextSendsNothingTextStopsAt4000AndTwentyUnsentBlockMoreWhileTheServerIsGone() throws Exception {
        home();
        Ui.click("Bob，1条未读");
        Ui.type("发消息…", "   ");
        // Text that is only spaces shows no send button.
        assertNull(Ui.find("发送"));
        Ui.type("发消息…", "x".repeat(4001));
        Ui.click("选择表情");
        Ui.click("大笑");
        // The pasted 4001 characters are cut to 4000, and adding the emoji is refused with a
        // toast.
        assertEquals("消息最多4000字", ShadowToast.getTextOfLatestToast());
        Ui.click("发送");
        Ui.waitFor("the long text", () -> last(direct).equals("x".repeat(4000)));

        // With the server stopped, all twenty sends fail and stay in the list as failed.
        backend.stop();
        for (int i = 1; i <= 20; i++) {
            Ui.type("发消息…", "unsent " + i);
            Ui.click("发送");
        }
        Ui.waitFor("twenty failures", () -> home.get().messages.stream().filter(m -> "failed".equals(((JSONObject) m).optString("local_status"))).count() == 20);
        assertTrue(Ui.showsText("网络不稳定，请检查连接后重试"));
        Ui.type("发消息…", "one more");
        Ui.click("发送");
        // A twenty-first send is refused while the failed ones remain, and its text stays in the
        // input.
        assertEquals("请先重试未发送的消息", ShadowToast.getTextOfLatestToast());
        assertEquals("one more", home.get().inputField.getText().toString());
        // The server holds only the greeting and the 4000-character message.
        assertEquals(2, backend.chat.messagesOf(direct).size());
    }

    @Test public void draftsAreKeptPerConversationAndRestoredAfterARestart() throws Exception {
        home();
        Ui.click("Bob，1条未读");
        Ui.type("发消息…", "draft for bob");
        Ui.click("返回消息列表");
        Ui.click("文件助手");
        Ui.waitForText("文件助手");
        // Drafts are per chat: the assistant chat starts empty while Bob's draft is kept.
        assertEquals("", home.get().inputField.getText().toString());
        Ui.type("发送文字或文件…", "a note");
        Ui.click("返回消息列表");
        Ui.click("Bob");
        Ui.waitFor("Bob's chat and draft", () -> Ui.find("hello ann") != null && Ui.showsText("draft for bob"));

        // After a restart, the chat and its draft come from the device while the server's page is on its way.
        restartWithTheServerHeld(() -> {
            Ui.waitFor("the stored list", () -> Ui.find("Bob") != null);
            Ui.click("Bob");
            Ui.waitFor("the stored chat", () -> Ui.find("hello ann") != null && Ui.showsText("draft for bob"));
        });
        Ui.click("返回消息列表");
        Ui.click("文件助手");
        // The assistant's draft survives the restart as well.
        Ui.waitFor("the note", () -> Ui.showsText("a note"));
    }

    @Test public void readMarksPresenceAndTypingBetweenTwoUsers() throws Exception {
        home();
        String bobs = backend.signIn(bob.id), composing = "/chat/conversations/" + direct + "/composing";
        Ui.click("Bob，1条未读");
        // Before Bob reports any presence, the header says his last time online is unknown.
        Ui.waitForText("最近上线时间未知");
        Ui.waitFor("the read mark", () -> annSees("unread") == 0);

        // Bob's session reports an active tab, and 15 s of looper time lets the next poll show him
        // online.
        call(bobs, "POST", "/chat/presence", Json.obj("tab", "bob", "active", true, "version", 1));
        pass(15_000);
        Ui.waitForText("● 在线");
        // Typing is reported with a version; version 2 (idle) replaces version 1 (typing).
        call(bobs, "POST", composing, Json.obj("tab", "bob", "version", 1, "kind", "typing"));
        pass(1_500);
        Ui.waitForText("对方正在输入…");
        call(bobs, "POST", composing, Json.obj("tab", "bob", "version", 2, "kind", "idle"));
        // The inactive report replaces the active one, so the header changes to recently online.
        call(bobs, "POST", "/chat/presence", Json.obj("tab", "bob", "active", false, "version", 2));
        pass(15_000);
        Ui.waitForText("刚刚在线");

        Ui.type("发消息…", "hm");
        // Typing in Ann's input is reported to the server, where Bob's session reads it back as
        // typing.
        Ui.waitFor("Ann typing", () -> {
            try { return "typing".equals(((Map<?, ?>) call(bobs, "GET", composing, null)).get("kind")); } catch (Exception e) { throw new AssertionError(e); }
        });
        backend.chat.send(direct, bob.id, "still there?");
        awaitText("still there?");
        // A message that arrives in the open chat is marked read as well.
        Ui.waitFor("the next read mark", () -> annSees("unread") == 0);
    }

    @Test public void theEventStreamBringsMessagesRecallsAndHidesFromElsewhere() throws Exception {
        home();
        Ui.click("Bob，1条未读");
        Ui.waitFor("the read mark", () -> annSees("unread") == 0);
        // After settling, no poll is due, so the updates below come through the event stream.
        settle();
        String bobs = backend.signIn(bob.id), annsPhone = backend.signIn(ann.id);
        String news = backend.chat.send(direct, bob.id, "news");
        awaitText("news");
        call(bobs, "POST", "/chat/conversations/" + direct + "/messages/" + news + "/action", Json.obj("action", "recall"));
        // Bob's recall replaces the message with a notice.
        awaitText("Bob撤回了一条消息");
        assertNull(Ui.find("news"));
        String first = (String) backend.chat.messagesOf(direct).get(0).get("id");
        // The hide comes from Ann's other session and still removes the greeting here.
        call(annsPhone, "POST", "/chat/conversations/" + direct + "/messages/" + first + "/action", Json.obj("action", "hide"));
        await("the hidden message", () -> Ui.find("hello ann") == null);
        assertTrue(Ui.showsText("Bob撤回了一条消息"));
    }

    @Test public void newMessagesRaiseANotificationOrAPopupWithAChime() throws Exception {
        NativeChatActivity a = home();
        settle();
        // Away from the app, with no push channel bound for the device, a new message raises a notification.
        home.pause();
        // The push channel is marked unbound, so the app itself raises the notification.
        a.getSharedPreferences("qing-push", 0).edit().putBoolean("bound", false).commit();
        backend.chat.send(direct, bob.id, "pong");
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        Ui.waitFor("the notification", () -> {
            pass(100);
            return !shadowOf(notifications).getAllNotifications().isEmpty();
        });
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你收到一条新消息，点击查看", n.extras.getString(Notification.EXTRA_TEXT));
        // Its tap brings the app back on that chat.
        home.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        Ui.waitFor("the chat", () -> Ui.showsText("pong") && Ui.find("返回消息列表") != null);
        Ui.click("返回消息列表");
        for (int i = 0; i < 50; i++, Thread.sleep(10)) pass(100); // the next poll sees the chat read

        // In the app: a popup and the chime (which Robolectric's player is told of).
        Uri chime = Uri.parse("android.resource://" + a.getPackageName() + "/2131492865");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, chime),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        backend.chat.send(direct, bob.id, "ping");
        Ui.waitFor("the popup", () -> {
            pass(100);
            return Ui.find("关闭消息提醒") != null;
        });
        assertTrue(Ui.showsText("你收到一条新消息，点击查看"));
        // The popup's presenter holds a player, which shows the chime was started.
        assertNotNull(a.tipPresenter.player);
        Ui.click("你收到一条新消息，点击查看");
        Ui.waitForText("ping");
        // Tapping the popup opens the chat and closes the popup.
        assertNull(Ui.find("关闭消息提醒"));
    }

    @Test public void theListSaysWhenNothingMatches() {
        home();
        Ui.click("群聊");
        Ui.waitForText("暂无群聊");
        Ui.click("直播通知");
        Ui.waitForText("暂无直播分享消息");
        Ui.click("全部消息");
        Ui.waitForText("hello ann");
        Ui.click("Bob，1条未读");
        // Bob's chat must be read before the unread filter can show its empty state.
        Ui.waitFor("the read mark", () -> annSees("unread") == 0);
        Ui.click("返回消息列表");
        Ui.click("筛选未读消息");
        Ui.waitForText("暂无未读消息");
        Ui.click("显示全部已读及未读消息");
        Ui.click("搜索期聊");
        Ui.type("搜索会话、联系人或群组", "nobody");
        Ui.click("搜索");
        Ui.waitForText("没有找到匹配的聊天");
        Ui.click("搜索期聊");
        Ui.click("清除搜索");
        Ui.waitForText("hello ann");
    }

    @Test public void aSessionEndedElsewhereGoesBackToSignIn() throws Exception {
        home();
        Ui.click("Bob，1条未读");
        // A second session of Ann's revokes every other session, including the app's.
        call(backend.signIn(ann.id), "POST", "/auth/revoke-other-sessions", Json.obj());
        Ui.type("发消息…", "hi");
        Ui.click("发送");
        Ui.waitForText("登录  →");
        // The next send returns the app to sign-in; only the revoking session remains.
        assertEquals(1, backend.sessionsOf(ann.id).size());
    }
}
