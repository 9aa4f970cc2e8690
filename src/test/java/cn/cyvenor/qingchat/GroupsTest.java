/*
 * Exercises group chats from the app's start. friend makes befriended users, group creates groups
 * with members, and groupOf and members read a group's stored state back from backend.chat for me.
 * Each test seeds data, opens the home list with home, walks the create, invite, info, management
 * and search screens, and compares the shown text with the stored group. toggle and saved wait for
 * the app's reply before the next step, and scanned answers the scan the app has just started with
 * a chosen text. qr reads back the group code the app draws.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import backend.Backend;
import backend.Json;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Groups, from the app's start, on a tall screen so whole lists show. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class GroupsTest extends AppTest {
    /**
     * The signed-in user, set before each test; groupOf looks groups up among this user's
     * conversations.
     */
    Backend.User me;

    @org.junit.Before public void signIn() {
        me = signedIn("13812345678", "Ann");
    }

    NativeChatActivity home() {
        // The app's first screen offers '暂不开启', which is tapped so the home list is reachable.
        NativeChatActivity a = start("暂不开启");
        Ui.click("暂不开启");
        return a;
    }

    Backend.User friend(String phone, String name) {
        // Unlike a bare addUser, each friend is befriended with me right away and shares the
        // password secret1.
        Backend.User u = backend.addUser(phone, null, "secret1", name);
        backend.social.befriend(me.id, u.id);
        return u;
    }

    /** A group the user makes through the backend, with the given members. */
    String group(Backend.User owner, String title, Backend.User... members) throws Exception {
        // The owner is not passed among the members, but the created group counts the owner:
        // group(me, '读书会', bob, cat) holds 3 members, which is why adding Dan later shows 4.
        Map<String, Object> reply = as(owner, "POST", "/chat/conversations", Json.obj("kind", "group", "title", title,
                "members", java.util.Arrays.stream(members).map(u -> u.id).toList()));
        // The whole reply is the failure message, so a refused creation shows the backend's
        // answer.
        assertNotNull(reply.toString(), reply.get("id"));
        return (String) reply.get("id");
    }

    Map<String, Object> groupOf(String id) {
        // Null when me is not, or no longer, a member of the group, which the leave test relies
        // on.
        return backend.chat.conversationsOf(me.id).stream().filter(c -> id.equals(c.get("id"))).findFirst().orElse(null);
    }

    @Test public void createGroupFromContacts() {
        Backend.User bob = friend("13900001111", "Bob");
        friend("13900002222", "Cat");
        home();
        Ui.click("添加");
        Ui.click("发起群聊");
        Ui.waitForText("Cat");
        Ui.click("Bob");
        // The button counts the selected friends; one friend plus me makes 2 members, and the
        // default title is '新群聊'.
        Ui.click("创建群聊（1）");
        Ui.waitForText("2 位成员");
        Map<String, Object> g = backend.chat.conversationsOf(bob.id).stream().filter(c -> "group".equals(c.get("kind"))).findFirst().orElseThrow();
        assertEquals("新群聊", g.get("title"));
        assertEquals(me.id, g.get("owner"));
        assertEquals(2L, ((Number) g.get("member_count")).longValue());
    }

    @Test public void joinGroupByInvite() throws Exception {
        Backend.User bob = friend("13900001111", "Bob"), cat = backend.addUser("13900002222", null, "secret1", "Cat");
        backend.social.befriend(bob.id, cat.id);
        String id = group(bob, "读书会", cat);
        String token = (String) as(bob, "POST", "/chat/groups/" + id + "/invite", Json.obj()).get("token");
        NativeChatActivity a = home();
        Ui.click("添加");
        Ui.click("扫一扫");
        // The scanned text is the backend URL followed by '#groupInvite=' and the token, the same
        // form a group code holds.
        scanned(a, backend.url() + "/#groupInvite=" + token);
        // The preview shows the title and the current count of 2 before joining; joining makes 3.
        Ui.waitForText("读书会 · 2 位成员");
        Ui.click("确认加入");
        Ui.waitForText("3 位成员");
        assertEquals(3L, ((Number) groupOf(id).get("member_count")).longValue());
    }

    @Test public void groupList() throws Exception {
        Backend.User bob = friend("13900001111", "Bob"), cat = friend("13900002222", "Cat");
        backend.social.befriend(bob.id, cat.id);
        group(bob, "跑步群", me, cat);
        group(me, "读书会", bob);
        home();
        Ui.click("联系人");
        // Waiting for the contact count makes sure the tab has loaded before switching to groups.
        Ui.waitForText("2 位联系人");
        Ui.click("群聊");
        Ui.waitForText("我加入的群聊（2）");
        assertNotNull(Ui.find("3位成员"));
        assertEquals(1, Ui.shown().stream().filter(v -> Ui.label(v).equals("群主")).count());
        Ui.click("跑步群");
        Ui.waitForText("3 位成员");
        assertEquals("跑步群", home.get().currentConversation.optString("title"));
    }

    /** Hands the scanner's result back to the app, as the scanner screen does. */
    static void scanned(NativeChatActivity a, String text) {
        // Takes the intent the app started for scanning and answers it with RESULT_OK and the text
        // under 'SCAN_RESULT'. It must follow the tap that starts scanning, since it answers the
        // next started intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Opens the group's chat from the home list and its info page. */
    void openInfo(String title) {
        Ui.waitForText(title);
        Ui.click(title);
        // '位成员' is part of every member count line, such as '3 位成员', so any group's chat matches.
        Ui.waitForText("位成员");
        Ui.click("···");
        Ui.waitForText("群资料");
        Ui.waitForText("查看全部成员");
    }

    @SuppressWarnings("unchecked")
    List<String> members(String id) {
        // Ids come in the order the stored group lists them; groupInfoEdits relies on that order
        // being me, Cat, Dan after Bob's removal. groupOf must find the group, or this throws.
        return ((List<Map<String, Object>>) groupOf(id).get("group_members")).stream().map(m -> (String) m.get("id")).toList();
    }

    @Test public void groupInfoEdits() throws Exception {
        Backend.User bob = friend("13900001111", "Bob"), cat = friend("13900002222", "Cat"), dan = friend("13900003333", "Dan");
        String id = group(me, "读书会", bob, cat);
        String other = group(bob, "跑步群", me);
        home();
        openInfo("读书会");
        Ui.click("群聊名称");
        Ui.type("群名称", "读书会二");
        saved();
        assertEquals("读书会二", groupOf(id).get("title"));
        // The next edit sends the version the page reloads after this one, as a user would see it.
        Ui.waitFor("the page to reload", () -> Ui.find("读书会") == null);
        Ui.click("群公告");
        Ui.type("填写群公告", "周五晚上八点");
        // Also turns on showing the announcement above the chat, which is checked later through
        // '群公告：周五晚上八点'.
        Ui.click("在群消息顶部显示公告");
        saved();
        Ui.waitForText("周五晚上八点");
        Ui.click("添加成员");
        Ui.waitForText("添加成员 · 最多50人");
        // Adding Dan raises the count from 3 to 4.
        Ui.clickRow("Dan");
        Ui.click("添加");
        Ui.waitForText("4 位成员");
        assertTrue(members(id).contains(dan.id));
        Ui.click("移除成员");
        Ui.clickRow("Bob");
        Ui.click("确认");
        // Bob's removal is confirmed by his name leaving the page; the stored members are then me,
        // Cat and Dan in that order.
        Ui.waitFor("Bob to leave the page", () -> Ui.find("Bob") == null);
        assertEquals(List.of(me.id, cat.id, dan.id), members(id));

        Ui.click("返回聊天");
        Ui.waitForText("群公告：周五晚上八点");
        assertNotNull(Ui.find("读书会二"));
        Ui.click("‹");
        // Leaving 跑步群 must remove it both from my backend conversations and from the home list.
        openInfo("跑步群");
        Ui.click("退出群聊");
        Ui.click("确认");
        Ui.waitFor("the chat list", () -> groupOf(other) == null && Ui.find("跑步群") == null);
    }

    /** Flips a switch of the info page and waits for the reply (the page disables its switches meanwhile). */
    static void toggle(String label) {
        Ui.click(label);
        Ui.waitFor(label, () -> Ui.find(label).isEnabled());
    }

    /** Confirms an edit dialog and waits until the reply closes it. */
    static void saved() {
        Ui.click("确定");
        // A refused edit keeps the dialog open, so it never meets this wait.
        Ui.waitFor("the edit to save", () -> Ui.find("确定") == null);
    }

    /** Reads the QR code an ImageView in a dialog shows. */
    static String qr() throws Exception {
        for (android.view.View v : Ui.shown())
            if (v instanceof android.widget.ImageView i && i.getDrawable() instanceof android.graphics.drawable.BitmapDrawable d && d.getBitmap().getWidth() == 320) {
                android.graphics.Bitmap bmp = d.getBitmap();
                // The pixels are copied into an ARGB array and decoded with ZXing's QRCodeReader
                // through a hybrid binarizer; the decoded text is returned.
                int[] px = new int[bmp.getWidth() * bmp.getHeight()];
                bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                        new com.google.zxing.RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
            }
        // The failure lists every shown text.
        throw new AssertionError("no QR code in:\n" + Ui.texts());
    }

    @Test public void inviteQrTransferOwnerAndDissolve() throws Exception {
        Backend.User bob = friend("13900001111", "Bob");
        String id = group(me, "读书会", bob), other = group(me, "跑步群", bob);
        home();
        openInfo("读书会");
        Ui.click("群二维码");
        // '确认' agrees to make the code, which the page then shows as valid for 7 days.
        Ui.click("确认");
        Ui.waitForText("群二维码 · 7天有效");
        String link = qr();
        // 13 is the length of '#groupInvite=', so the substring is the token after it.
        String token = link.substring(link.indexOf("#groupInvite=") + 13);
        // Bob reading the invite by its token gets the group's title, so the code holds a live
        // invite.
        assertEquals("读书会", as(bob, "GET", "/chat/group-invites/" + token, null).get("title"));
        Ui.click("关闭");
        Ui.click("群管理");
        // After ownership passes to Bob, the page reloads as a member's page, which shows '群成员'.
        Ui.clickRow("转让群主");
        Ui.clickRow("Bob");
        Ui.click("确认");
        Ui.waitFor("the page as a member's", () -> Ui.find("群成员") != null);
        assertEquals(bob.id, groupOf(id).get("owner"));

        Ui.click("返回聊天");
        Ui.click("‹");
        openInfo("跑步群");
        Ui.click("群管理");
        Ui.clickRow("解散群聊");
        // Dissolving needs the exact title typed; the group is then marked dissolved rather than
        // removed from the group lookup.
        Ui.type("输入完整群名确认", "跑步群");
        Ui.click("确定");
        Ui.waitFor("the chat list", () -> Ui.find("群资料") == null);
        assertEquals(true, ((Map<?, ?>) as(me, "GET", "/chat/groups/" + other, null).get("group")).get("dissolved"));
    }

    @Test public void nicknameShowNamesPinAndMute() throws Exception {
        Backend.User bob = friend("13900001111", "Bob");
        String id = group(bob, "读书会", me);
        home();
        openInfo("读书会");
        Ui.click("我在群里的昵称");
        Ui.type("群昵称（最多30字）", "小安");
        saved();
        Ui.waitForText("小安");
        toggle("显示群成员昵称");
        // Turning off member names stores showNames false next to the nickname in my preferences
        // for the group.
        assertEquals(Json.obj("nickname", "小安", "showNames", false), as(me, "GET", "/chat/groups/" + id, null).get("preferences"));
        toggle("置顶聊天");
        toggle("消息免打扰");
        // Pin and mute are stored on my conversation as 1.
        assertEquals(1, ((Number) groupOf(id).get("pinned")).intValue());
        assertEquals(1, ((Number) groupOf(id).get("muted")).intValue());
    }

    /** Another user's file upload into a conversation, as the app's multipart upload sends it; returns the file id. */
    String upload(Backend.User user, String conversation, String name, String mime, byte[] data) throws Exception {
        // The request is sent with the cookie signIn gives for the user, so the upload counts as
        // that user's.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api/chat/conversations/" + conversation + "/files").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", backend.signIn(user.id));
        // A single part named 'file' with the fixed boundary 'xx'; the data is written raw, so it
        // must not contain '\r\n--xx'.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The id of the reply's JSON is the file id; an error status makes getInputStream throw,
        // which fails the test.
        return (String) ((Map<?, ?>) Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))).get("id");
    }

    /** Taps a dialog's entry that jumps in the chat and waits, the clock running, for the message's row in the chat list's view. */
    void jumpsTo(String entry, String body) {
        // Climbs from the found text view to the list's direct child and requires that row to
        // overlap the list's visible height. For example, a row spanning 900–960 in a 1000-high
        // list counts, and one at 1010–1070 does not.
        androidx.recyclerview.widget.RecyclerView list = home.get().messageList;
        Ui.tapRow(entry);
        ChatTest.await("\"" + body + "\" in the chat list's view", () -> {
            View row = Ui.find(body);
            while (row != null && row.getParent() instanceof View parent && parent != list) row = parent;
            return row != null && row.getParent() == list && row.getBottom() > 0 && row.getTop() < list.getHeight();
        });
    }

    @Test public void historySearchSharedFilesBannerAndMentions() throws Exception {
        Backend.User bob = friend("13900001111", "Bob");
        String id = group(bob, "读书会", me);
        // The pinned announcement is set before the app starts, so the banner shows when the chat
        // opens.
        as(bob, "PATCH", "/chat/groups/" + id, Json.obj("title", "读书会", "announcement", "周五读书", "announcementPinned", true, "version", 1));
        backend.chat.send(id, bob.id, "@Ann 明天开会");
        // Fourteen later messages put the mention well before the newest one, so jumping to it
        // moves the chat away from the end.
        for (int i = 0; i < 14; i++) backend.chat.send(id, bob.id, "消息" + i);
        String file = upload(bob, id, "合影.png", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // An empty body with attachmentId posts the uploaded picture as a message, which the
        // shared files page then lists.
        as(bob, "POST", "/chat/conversations/" + id + "/messages", Json.obj("body", "", "attachmentId", file, "clientId", "k1"));
        home();
        Ui.waitForText("读书会");
        Ui.click("读书会");
        Ui.waitForText("群公告：周五读书");
        // The chat reloads while it marks the messages read; a reload asked for at the latest message goes back there.
        ChatTest.settle();
        // The mentions entry lists Bob's '@Ann' message, and tapping it must bring that message
        // into the visible chat.
        Ui.click("查看提及我的群消息");
        Ui.waitForText("最近提及我的消息");
        jumpsTo("Bob：@Ann 明天开会", "@Ann 明天开会");

        Ui.click("···");
        Ui.waitForText("查找聊天记录");
        Ui.click("查找聊天记录");
        // The search finds '消息13' among the 14 numbered messages, and tapping the result jumps to
        // it.
        Ui.type("搜索消息或文件名", "消息13");
        Ui.click("确定");
        Ui.waitForText("Bob：消息13");
        jumpsTo("Bob：消息13", "消息13");

        Ui.click("···");
        Ui.waitForText("共享文件与图片");
        Ui.click("共享文件与图片");
        Ui.waitForText("Bob：合影.png");
        Ui.clickRow("Bob：合影.png");
        Ui.waitForText("下载");
    }

    @Test public void createTakesOneToFortyNineFriendsAndAJoinNeedsALiveInvite() throws Exception {
        // Fifty friends, F10 to F59.
        for (int i = 10; i < 60; i++) friend("139000000" + i, "F" + i);
        NativeChatActivity a = home();
        Ui.click("添加");
        Ui.click("发起群聊");
        Ui.waitForText("F10");
        // Creating with none selected makes no group at all.
        Ui.click("创建群聊（0）");
        assertTrue(backend.chat.conversationsOf(me.id).stream().noneMatch(c -> "group".equals(c.get("kind"))));
        // F10 to F58 is 49 friends; the 50th, F59, is refused with a toast, and the count stays
        // 49.
        for (int i = 10; i < 59; i++) {
            Ui.type("搜索联系人", "F" + i);
            Ui.click("F" + i);
        }
        Ui.type("搜索联系人", "F59");
        Ui.click("F59");
        assertEquals("最多选择49位好友", ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find("创建群聊（49）"));
        Ui.click("取消");

        Ui.click("添加");
        Ui.click("扫一扫");
        // A token the backend never issued is reported as an invite that is no longer valid.
        scanned(a, backend.url() + "/#groupInvite=" + "0".repeat(64));
        Ui.waitForText("邀请已失效，请联系群主重新生成");
    }

    @Test public void groupInfoRefusals() throws Exception {
        java.util.List<Backend.User> many = new java.util.ArrayList<>();
        for (int i = 10; i < 60; i++) many.add(friend("139000000" + i, "F" + i));
        // 48 friends plus me make 49 members, one below the 50 cap.
        String full = group(me, "大群", many.subList(0, 48).toArray(new Backend.User[0]));
        home();
        openInfo("大群");
        Ui.click("群聊名称");
        // An empty name is refused with an error on the name field.
        Ui.type("群名称", "");
        Ui.click("确定");
        assertEquals("请输入群名称", Ui.error("群名称"));
        Ui.click("取消");
        Ui.click("添加成员");
        Ui.waitForText("添加成员 · 最多50人");
        // Adding with no friend chosen is refused with a toast.
        Ui.click("添加");
        assertEquals("请选择好友", ShadowToast.getTextOfLatestToast());
        // F58 and F59 would make 49 + 2 = 51, over 50, so the add is refused.
        Ui.clickRow("F58");
        Ui.clickRow("F59");
        Ui.click("添加");
        assertEquals("群成员不能超过50人", ShadowToast.getTextOfLatestToast());
        Ui.click("取消");
        // The owner cannot leave before transferring ownership; the page explains this instead of
        // leaving.
        Ui.click("退出群聊");
        Ui.waitForText("在群管理中完成群主转让后即可退出。");
        Ui.click("知道了");
        Ui.click("群管理");
        Ui.clickRow("解散群聊");
        // '大 群' with a space is not the exact title, so the dissolve is refused.
        Ui.type("输入完整群名确认", "大 群");
        Ui.click("确定");
        assertEquals("群名不匹配", Ui.error("输入完整群名确认"));
        // The refusals changed nothing: the title and the 49 members stay as created.
        Map<String, Object> g = groupOf(full);
        assertEquals("大群", g.get("title"));
        assertEquals(49L, ((Number) g.get("member_count")).longValue());
    }
}
