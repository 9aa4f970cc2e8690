/*
 * Drives the contacts tab from the app's start through the backend object. Each test signs in as
 * Ann, seeds users, friendships and requests in the backend, and opens the tab with contacts. It
 * then walks the tab's pages and checks both the shown text and the relation the backend records
 * between me and the other user. contacts must come first in a test because it makes the
 * friendships before the app starts and returns only once the first list has loaded. pick chooses
 * rows in list dialogs and pickers.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import backend.Backend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Contacts and friends, from the app's start, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h914dp")
public class ContactsTest extends AppTest {
    /**
     * The signed-in user, set before every test by signIn; its id is the first side of every
     * relation the tests check, and its handle is compared with the add-friend page.
     */
    Backend.User me;

    @Before public void signIn() {
        me = signedIn("13812345678", "Ann");
    }

    /** Starts the app signed in with the given friends and opens the contacts tab. */
    NativeChatActivity contacts(Backend.User... friends) {
        // Friendships are made in the backend before the app starts, so the first contacts load
        // already includes them.
        for (Backend.User f : friends) backend.social.befriend(me.id, f.id);
        NativeChatActivity a = start("联系人");
        // The app's first screen offers '暂不开启', which is tapped before switching to the contacts
        // tab.
        Ui.click("暂不开启");
        Ui.click("联系人");
        // Waiting on the count line makes the method return only after the list has loaded; for
        // example, two friends wait for '2 位联系人', and no friends wait for the empty text.
        Ui.waitForText(friends.length == 0 ? "暂无联系人" : friends.length + " 位联系人");
        return a;
    }

    Backend.User user(String phone, String name) {
        // Users made here are strangers to me until contacts() or the test befriends them; all
        // share the password secret1.
        return backend.addUser(phone, null, "secret1", name);
    }

    @Test public void contactsTabListsIndexesSearchesAndOpensItsMenu() {
        // Cat is left out of contacts(bob, amy), so it stays a stranger whose request later shows
        // as pending.
        Backend.User bob = user("13900001111", "Bob"), amy = user("13900002222", "Amy"), cat = user("13900003333", "Cat");
        NativeChatActivity a = contacts(bob, amy);
        assertTrue(Ui.showsText("Amy") && Ui.showsText("Bob"));
        // After the tap, the index strip's B entry must report itself selected.
        Ui.click("跳到 B 分组");
        assertTrue(Ui.find("跳到 B 分组").isSelected());

        Ui.click("搜索联系人");
        Ui.type("搜索联系人", "bo");
        // Searching 'bo' narrows the two contacts to Bob alone, so the count line changes to '1
        // 位联系人'.
        Ui.click("搜索");
        Ui.waitForText("1 位联系人");
        assertTrue(Ui.showsText("Bob") && !Ui.showsText("Amy"));

        // Cat's request is made only in the backend, so the app has to notice it by itself.
        backend.social.request(cat.id, me.id);
        // Advances the main looper's clock by 15 seconds, so delayed main-thread work due within
        // that time runs before the badges are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Both the tab badge and the menu row's spoken label must count the one pending request.
        Ui.waitFor("the badge", () -> a.badgeView.getText().toString().equals("1"));
        Ui.waitFor("the menu badge", () -> Ui.find("新朋友，1 个待处理申请") != null);

        // Each menu page is opened and left again through '返回联系人'. The empty texts show that
        // chat-only, blacklist, groups and labels all start empty for a new account.
        Ui.click("新朋友，1 个待处理申请");
        Ui.waitForText("Cat");
        Ui.click("返回联系人");
        Ui.click("仅聊天");
        Ui.waitForText("暂无仅聊天好友");
        Ui.click("返回联系人");
        Ui.click("黑名单");
        Ui.waitForText("黑名单为空");
        Ui.click("返回联系人");
        Ui.click("群聊");
        Ui.waitForText("我加入的群聊（0）");
        Ui.click("返回联系人");
        Ui.click("标签");
        Ui.waitForText("我的标签（0）");
    }

    /**
     * Checks the add-friend page: copying my handle, refusing a partial number, and finding users
     * by handle and by a spaced phone number.
     */
    @Test public void addFriendByPhoneOrIdAndCopyMyId() {
        Backend.User bob = user("13900001111", "Bob"), cat = user("13900003333", "Cat");
        NativeChatActivity a = contacts();
        // The contacts header's plus button.
        Ui.click("添加好友");
        Ui.waitForText("我的期聊号：" + me.handle);
        Ui.click("复制我的期聊号");
        // The copied text is read back from the system clipboard, and its first item must equal
        // the handle.
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.handle, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // '12345' is neither a full phone number nor a 6–20 character handle, so the field shows
        // the error and the hint text stays.
        Ui.type("手机号 / 期聊号", "12345");
        Ui.click("搜索");
        assertEquals("请输入完整手机号，或6–20位期聊号", Ui.error("手机号 / 期聊号"));
        assertTrue(Ui.showsText("输入完整手机号或期聊号，搜索后发送好友申请。"));

        Ui.type("手机号 / 期聊号", cat.handle);
        Ui.click("搜索");
        Ui.waitForText("Cat");
        // Spaces inside the phone number are accepted; the search finds Bob, and the earlier
        // result, Cat, is no longer shown.
        Ui.type("手机号 / 期聊号", "139 0000 1111");
        Ui.click("搜索");
        Ui.waitForText("Bob");
        assertFalse(Ui.showsText("Cat"));
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("添加好友");
        Ui.waitForText("已发送申请");
        // The request is recorded only as 'outgoing' from me to Bob; Bob is not a friend yet.
        assertEquals("outgoing", backend.social.relation(me.id, bob.id));
    }

    @Test public void friendRequestsAcceptRejectAndWithdraw() {
        Backend.User cat = user("13900003333", "Cat"), eve = user("13900005555", "Eve"), dan = user("13900004444", "Dan");
        // Two incoming requests and one outgoing request, so the pending count starts at 2 and the
        // outgoing one sits under the sent tab.
        backend.social.request(cat.id, me.id);
        backend.social.request(eve.id, me.id);
        backend.social.request(me.id, dan.id);
        contacts();
        Ui.click("新朋友");
        Ui.waitForText("待处理（2）");
        // The row is chosen by its '接受 Cat' label, and '接受' then confirms; the wait ends when the
        // backend relation is friend.
        Ui.click("接受 Cat");
        Ui.click("接受");
        Ui.waitFor("the accept", () -> backend.social.relation(me.id, cat.id).equals("friend"));
        Ui.click("接受 Eve");
        // A rejection leaves no relation at all, so the backend reports 'none'.
        Ui.click("拒绝");
        Ui.waitFor("the reject", () -> backend.social.relation(me.id, eve.id).equals("none"));
        // With both requests handled, the pending count is 0 and both outcomes stay listed.
        // Accepting Cat raised the contact count to one.
        Ui.waitForText("待处理（0）");
        assertTrue(Ui.showsText("已通过") && Ui.showsText("已拒绝"));
        Ui.waitForText("1 位联系人");
        Ui.click("全部记录");
        Ui.click("发出的");
        // The sent tab lists the request to Dan as awaiting verification; withdrawing it removes
        // the relation and marks the entry as withdrawn.
        Ui.click("等待验证 Dan");
        Ui.click("撤销申请");
        Ui.waitFor("the withdrawal", () -> backend.social.relation(me.id, dan.id).equals("none"));
        Ui.waitForText("已撤销");
        // 添加好友 hands over to the add-friend page.
        Ui.click("添加好友");
        Ui.waitForText("我的期聊号：" + me.handle);
    }

    /** Taps the row of a list (a list dialog's item, a picker's row) that shows the text. */
    static void pick(String text) {
        // Every shown view whose label equals the text is walked up its parents, and each ancestor
        // whose parent is a ListView becomes the row. If several views match, or lists are nested,
        // the last match and the outermost list's direct child win.
        View row = null;
        for (View v : Ui.shown())
            if (Ui.label(v).equals(text)) for (View r = v; r.getParent() instanceof View p; r = p) if (p instanceof ListView) row = r;
        // The failure lists every shown text so a missing item can be spotted.
        if (row == null) throw new AssertionError("no item " + text + " in:\n" + Ui.texts());
        ListView list = (ListView) row.getParent();
        // getPositionForView maps the row to its adapter position, so the position and id passed
        // to the list's item click match the item shown even when the list is scrolled.
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        Ui.idle();
    }

    @Test public void profileCardSetsRemarkAndTagsBlocksDeletesAndUnblocks() {
        Backend.User bob = user("13900001111", "Bob"), cat = user("13900003333", "Cat");
        contacts(bob, cat);
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("备注与标签，设置备注");
        Ui.type("备注名", "Bobby");
        // The two tags are separated by a full-width comma and are shown back joined by '、'.
        Ui.type("标签，用逗号分隔", "同事，球友");
        Ui.click("保存");
        Ui.waitFor("the save", () -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitForText("同事、球友");
        Ui.click("更多资料操作");
        // pick chooses the action from the menu list; the second tap on the same words confirms it
        // in the following dialog.
        pick("加入黑名单");
        Ui.click("加入黑名单");
        // Blocking drops Bob from the contact count but keeps the relation as 'blocked'.
        Ui.waitForText("1 位联系人");
        assertEquals("blocked", backend.social.relation(me.id, bob.id));
        Ui.click("Cat");
        Ui.waitForText("个人资料");
        Ui.click("更多资料操作");
        pick("删除好友");
        Ui.click("删除好友");
        // Deleting Cat leaves no contacts and no relation.
        Ui.waitForText("暂无联系人");
        assertEquals("none", backend.social.relation(me.id, cat.id));

        // A blocked user found again by phone offers unblocking on the profile; unblocking sets
        // the relation back to 'none', not to friend.
        Ui.click("添加好友");
        Ui.type("手机号 / 期聊号", bob.phone);
        Ui.click("搜索");
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitForText("移出黑名单");
        Ui.click("移出黑名单");
        Ui.click("移出黑名单");
        Ui.waitFor("the unblock", () -> backend.social.relation(me.id, bob.id).equals("none"));
    }

    @Test public void profileCardOpensTheAlbumCallsMessagesAndSharesAsCard() {
        Backend.User bob = user("13900001111", "Bob"), cat = user("13900003333", "Cat");
        // Bob's post is made before the app starts, so his album already holds it.
        backend.social.moment(bob.id, "周末去爬山");
        NativeChatActivity a = contacts(bob, cat);
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("朋友圈，");
        Ui.waitForText("周末去爬山");
        // '‹' goes back from the album to the profile.
        Ui.click("‹");

        Ui.click("语音 / 视频通话");
        // Choosing the voice call must start CallActivity with kind 'audio' and Bob's id under
        // 'portraitPeer'. The intent is only peeked while waiting, then taken off the queue.
        pick("语音通话");
        Ui.waitFor("the call", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("audio", call.getStringExtra("kind"));
        assertEquals(bob.id, call.getStringExtra("portraitPeer"));

        // Under Robolectric the started call activity is only recorded, so the contacts screen is
        // still there to open Bob again.
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("发消息");
        // Sending a message opens the one-to-one conversation whose peer_id is Bob.
        Ui.waitFor("the chat", () -> a.currentConversation != null);
        assertEquals(bob.id, a.currentConversation.optString("peer_id"));
        Ui.click("更多聊天功能");
        Ui.click("名片");
        Ui.waitForText("选择联系人名片");
        pick("Cat");
        Ui.waitForText("发送联系人名片");
        Ui.click("发送");
        // The conversation was empty, so the card is message 0; its body starts with Cat's name
        // and handle and ends with a '#contact=' link holding Cat's id.
        String conv = a.currentConversation.optString("id");
        Ui.waitFor("the card", () -> !backend.chat.messagesOf(conv).isEmpty());
        String card = (String) backend.chat.messagesOf(conv).get(0).get("body");
        assertTrue(card.startsWith("[期聊名片] Cat\n期聊号：" + cat.handle) && card.endsWith("#contact=" + cat.id));
    }

    @Test public void tagsOverTwentyCharactersOrASixthTagAreRefusedAndStrangersHaveNoRemark() {
        Backend.User bob = user("13900001111", "Bob"), cat = user("13900003333", "Cat");
        contacts(bob);
        Ui.click("Bob");
        Ui.waitForText("个人资料");
        Ui.click("备注与标签，设置备注");
        // The second tag has 21 characters, one over the 20-character limit.
        Ui.type("标签，用逗号分隔", "同事，" + "长".repeat(21));
        Ui.click("保存");
        assertEquals("单个标签不能超过 20 字", Ui.error("标签，用逗号分隔"));
        // Six tags split by ASCII commas, one over the five-tag limit; ASCII commas split tags
        // just as full-width ones do.
        Ui.type("标签，用逗号分隔", "一,二,三,四,五,六");
        Ui.click("保存");
        assertEquals("最多添加 5 个标签", Ui.error("标签，用逗号分隔"));
        // Cancelling leaves the remark unset, so the row still reads '设置备注'.
        Ui.click("取消");
        assertTrue(Ui.showsText("设置备注"));

        Ui.click("返回");
        Ui.click("添加好友");
        // For a stranger, the remark row reads '添加好友后设置' and only explains that remarks and tags
        // come after befriending.
        Ui.type("手机号 / 期聊号", cat.phone);
        Ui.click("搜索");
        Ui.waitForText("Cat");
        Ui.click("Cat");
        Ui.waitForText("个人资料");
        Ui.click("备注与标签，添加好友后设置");
        Ui.waitForText("成为好友后可以设置私人备注和标签。");
    }

    @Test public void contactLabelsCreateRenameSetMembersAndDelete() {
        Backend.User bob = user("13900001111", "Bob"), cat = user("13900003333", "Cat");
        contacts(bob, cat);
        Ui.click("标签");
        Ui.waitForText("我的标签（0）");
        Ui.click("新建");
        // Saving an empty name is refused with an error on the name field.
        Ui.click("保存");
        assertEquals("请输入标签名称", Ui.error("标签名称（最多20字）"));
        Ui.type("标签名称（最多20字）", "同事");
        Ui.click("保存");
        Ui.waitFor("the label", () -> Ui.find("同事，0位联系人") != null);

        // Each management step goes through lists: '管理' opens the label list, pick chooses the
        // label, then the action.
        Ui.click("管理");
        pick("同事");
        pick("重命名");
        Ui.type("标签名称（最多20字）", "球友");
        Ui.click("保存");
        Ui.waitFor("the rename", () -> Ui.find("球友，0位联系人") != null);

        Ui.click("管理");
        pick("球友");
        pick("管理成员");
        // Both friends are picked in the member picker, and after saving the label's row counts 2
        // contacts.
        pick("Bob");
        pick("Cat");
        Ui.click("保存");
        Ui.waitFor("the members", () -> Ui.find("球友，2位联系人") != null);

        Ui.click("管理");
        pick("球友");
        pick("删除标签");
        // '删除' confirms the deletion, and the label count returns to 0.
        Ui.click("删除");
        Ui.waitForText("我的标签（0）");
    }

    @Test public void chatOnlyAndBlockListsAddAndRemove() {
        Backend.User bob = user("13900001111", "Bob");
        contacts(bob);
        Ui.click("仅聊天");
        Ui.waitForText("暂无仅聊天好友");
        Ui.click("添加");
        Ui.waitForText("选择仅聊天好友");
        pick("Bob");
        // '确认' commits the choice, and '1 位好友' shows Bob is now chat-only; '恢复 Bob' with a
        // confirmation takes him off the list again.
        Ui.click("确认");
        Ui.waitForText("1 位好友");
        Ui.click("恢复 Bob");
        Ui.click("确认");
        Ui.waitForText("暂无仅聊天好友");
        Ui.click("返回联系人");

        Ui.click("黑名单");
        Ui.waitForText("黑名单为空");
        Ui.click("添加");
        Ui.waitForText("选择要拉黑的好友");
        pick("Bob");
        Ui.click("确认");
        Ui.waitForText("1 位用户");
        // Blocking from the blacklist records 'blocked' and also removes Bob from the contacts
        // list.
        assertEquals("blocked", backend.social.relation(me.id, bob.id));
        Ui.waitForText("暂无联系人");
        // Taking Bob off the blacklist leaves no relation, not a restored friendship.
        Ui.click("移出 Bob");
        Ui.click("确认");
        Ui.waitForText("黑名单为空");
        assertEquals("none", backend.social.relation(me.id, bob.id));
    }
}
