package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Contacts and friends (issue 7), from the app's start, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h914dp")
public class ContactsTest extends AppTest {
    Backend.User me;

    /** Signs in with the given friends, starts the app and opens the contacts tab. */
    NativeChatActivity contacts(Backend.User... friends) {
        me = signedIn("13812345678", "Ann");
        for (Backend.User f : friends) backend.social.befriend(me.id, f.id);
        NativeChatActivity a = start("联系人");
        Ui.click("暂不开启");
        Ui.click("联系人");
        Ui.waitForText(friends.length + " 位联系人");
        return a;
    }

    Backend.User user(String phone, String name) {
        return backend.addUser(phone, null, "secret1", name);
    }

    @Test public void contactsTabListsIndexesSearchesAndOpensItsMenu() {
        Backend.User bob = user("13900001111", "Bob"), amy = user("13900002222", "Amy"), cat = user("13900003333", "Cat");
        NativeChatActivity a = contacts(bob, amy);
        assertTrue(Ui.showsText("Amy") && Ui.showsText("Bob"));
        Ui.click("跳到 B 分组");
        assertTrue(Ui.find("跳到 B 分组").isSelected());

        Ui.click("搜索联系人");
        Ui.type("搜索联系人", "bo");
        Ui.click("搜索");
        Ui.waitForText("1 位联系人");
        assertTrue(Ui.showsText("Bob") && !Ui.showsText("Amy"));

        backend.social.request(cat.id, me.id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Ui.waitFor("the badge", () -> a.badgeView.getText().toString().equals("1"));

        Ui.waitFor("the menu badge", () -> Ui.find("新朋友，1 个待处理申请") != null);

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
}
