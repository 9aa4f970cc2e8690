/*
 * Exercises moments (the feed, likes, comments and publishing), the daily check-in and the
 * membership card, from the app's start. Before each test Ann (me) signs in, and Bob is created
 * and made her friend. Data is seeded and checked through as, which calls the backend as a given
 * user. The UI is driven through Ui. Documents and picked together give the activity a file-picker
 * result: picked registers Documents under the authority "docs", supplies bytes for each uri and
 * wraps the uris in ClipData. addPhotos then hands that ClipData back as the result. profile waits
 * until the profile page stops rebuilding, so that dialogs opened afterwards stay open.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.Backend;
import backend.Json;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Moments, check-in and membership, from the app's start, on a tall screen so whole lists show. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class MomentsTest extends AppTest {
    /**
     * me is Ann and bob her friend, both set before each test.
     */
    Backend.User me, bob;

    @org.junit.Before public void signIn() {
        me = signedIn("13812345678", "Ann");
        bob = backend.addUser("13900001111", null, "secret1", "Bob");
        backend.social.befriend(me.id, bob.id);
    }

    /** A post by the user, published through the backend; returns its id. */
    @SuppressWarnings("unchecked")
    String post(Backend.User user, String body) throws Exception {
        // The reply's "post" map carries the new post's id.
        return (String) ((Map<String, Object>) as(user, "POST", "/chat/moments", Json.obj("body", body)).get("post")).get("id");
    }

    /** The texts of the top window. */
    static String top() {
        List<android.view.View> windows = Ui.windows(), views = new java.util.ArrayList<>();
        // The last window is the topmost one, such as a dialog over the activity, so only its text
        // views are read.
        Ui.collect(windows.get(windows.size() - 1), views);
        StringBuilder out = new StringBuilder();
        for (android.view.View v : views) if (v instanceof android.widget.TextView t && t.getText().length() > 0) out.append(t.getText()).append('\n');
        return out.toString();
    }

    /** Starts the app and opens moments from the profile tab. */
    NativeChatActivity moments() {
        NativeChatActivity a = start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("我的");
        Ui.waitForText("朋友圈");
        Ui.click("朋友圈");
        // The feed has loaded once the loading label is gone and the 全部动态 tab is shown.
        Ui.waitFor("the feed", () -> Ui.find("正在加载…") == null && Ui.find("全部动态") != null);
        return a;
    }

    /** Swipes the feed up as far as it goes. */
    static void swipeToEnd(NativeChatActivity a) {
        // Scrolling far past the end brings the last item into view, which is what makes the feed
        // fetch its next page.
        a.momentsView.recycler.scrollBy(0, 100_000);
        Ui.idle();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> reminders() {
        try {
            return (List<Map<String, Object>>) as(me, "GET", "/chat/moment-reminders", null).get("items");
        } catch (java.io.IOException e) {
            // Wrapped unchecked so that waitFor lambdas can call it.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test public void feedMineAnAuthorsPagesAndReminders() throws Exception {
        // 25 of Bob's posts plus 2 of Ann's make 27: the first page holds 20 and the next brings
        // the other 7.
        for (int i = 1; i <= 25; i++) post(bob, "Bob 的动态" + i);
        post(me, "我的动态一");
        String mine = post(me, "我的动态二");
        // Bob's like gives Ann a reminder to read later.
        as(bob, "PUT", "/chat/moments/" + mine + "/like", Json.obj("liked", true));
        NativeChatActivity a = moments();
        assertNotNull(Ui.find("Bob 的动态25"));
        assertEquals(20, a.momentsView.moments.size());
        swipeToEnd(a);
        Ui.waitFor("the earlier page", () -> a.momentsView.moments.size() == 27);
        swipeToEnd(a);
        Ui.waitForText("已显示全部 · 点击刷新");
        assertNotNull(Ui.find("Bob 的动态1"));

        // Back at the top, the tab row is on screen for the next tap.
        a.momentsView.recycler.scrollToPosition(0);
        Ui.idle();
        Ui.click("我的动态");
        Ui.waitFor("my posts", () -> Ui.find("Bob 的动态25") == null && Ui.find("我的动态一") != null);

        Ui.click("消息通知");
        Ui.waitForText("Bob 提醒你看动态");
        assertNotNull(Ui.find("赞了你的动态"));
        Ui.click("查看动态");
        // The reminder opens just that post, so 我的动态二 shows with Bob's like and 我的动态一 does not.
        Ui.waitFor("the post", () -> Ui.find("查看动态") == null && Ui.find("我的动态二") != null);
        assertNotNull(Ui.find("♥ Bob"));
        assertNull(Ui.find("我的动态一"));
        // Viewing the post marks every reminder read on the backend.
        Ui.waitFor("the reminder read", () -> reminders().stream().allMatch(x -> Boolean.TRUE.equals(x.get("read"))));
        Ui.click("消息通知");
        Ui.waitForText("暂无未读的 @ 提醒");

        Ui.click("全部动态");
        Ui.waitForText("Bob 的动态25");
        Ui.click("查看Bob的资料");
        Ui.waitForText("个人资料");
        Ui.click("朋友圈");
        // Bob's own moments list shows his posts and none of Ann's.
        Ui.waitFor("Bob's moments", () -> top().contains("Bob 的动态25"));
        assertTrue(!top().contains("我的动态二"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> postOf(Backend.User viewer, String id) throws Exception {
        return (Map<String, Object>) as(viewer, "GET", "/chat/moments/" + id, null).get("post");
    }

    @Test public void likeCommentAndDelete() throws Exception {
        String his = post(bob, "周末爬山");
        // 55 comments: the first page stops at 评论50 and the next one reaches 评论55.
        for (int i = 1; i <= 55; i++) as(bob, "POST", "/chat/moments/" + his + "/comments", Json.obj("body", "评论" + i));
        String mine = post(me, "今天下雨");
        moments();
        Ui.click("点赞");
        Ui.waitForText("♥ Ann");
        assertEquals(true, postOf(me, his).get("liked"));
        // The unlike button's description carries the like count, 1.
        Ui.click("取消点赞，1");
        Ui.waitFor("the unlike", () -> Ui.find("♥ Ann") == null);
        assertEquals(0L, postOf(me, his).get("likeCount"));

        Ui.click("评论，55");
        Ui.waitFor("the comments", () -> top().contains("Bob：评论50"));
        assertTrue(!top().contains("Bob：评论51"));
        Ui.click("加载更多评论");
        Ui.waitFor("the next page", () -> top().contains("Bob：评论55"));
        Ui.type("说点什么…", "好看");
        Ui.click("发送");
        Ui.waitForText("Ann：好看");
        // 55 of Bob's comments plus Ann's one make 56.
        assertEquals(56L, postOf(bob, his).get("commentCount"));

        Ui.click("我的动态");
        Ui.waitFor("mine", () -> Ui.find("周末爬山") == null && Ui.find("今天下雨") != null);
        Ui.click("动态更多操作");
        Ui.clickRow("删除动态");
        Ui.click("删除");
        Ui.waitFor("the post to go", () -> Ui.find("今天下雨") == null);
        // The deleted post is gone for its author too.
        assertEquals("动态不存在或已删除", ((Map<?, ?>) as(me, "GET", "/chat/moments/" + mine, null).get("error")).get("message"));
    }

    /** The system's document provider the picker hands files from: each file's name, size and type. */
    public static class Documents extends android.content.ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args, String order) {
            // Only name and size are given; the size is always 8, matching the bytes picked
            // supplies.
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            row.addRow(new Object[] {uri.getLastPathSegment(), 8});
            return row;
        }

        @Override public String getType(android.net.Uri uri) {
            // The type comes from the file extension, so a .png name gives an image type and
            // notes.txt does not.
            return java.net.URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // The provider only serves reads; writes are refused.
            throw new UnsupportedOperationException();
        }

        @Override public int delete(android.net.Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The picker's result: the named files, with 8 bytes each read through the resolver. */
    static Intent picked(NativeChatActivity a, String... names) {
        org.robolectric.Robolectric.setupContentProvider(Documents.class, "docs");
        android.content.ClipData clip = null;
        for (String name : names) {
            android.net.Uri uri = android.net.Uri.parse("content://docs/" + name);
            // Each open of the uri gets a fresh 8-byte stream.
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}));
            // The first name starts the ClipData, with that name as its label; later uris are
            // added as items.
            if (clip == null) clip = android.content.ClipData.newRawUri(name, uri);
            else clip.addItem(new android.content.ClipData.Item(uri));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Opens the picker from the composer and hands back the picked files. */
    void addPhotos(NativeChatActivity a, String... names) {
        Ui.click("添加照片");
        // The picker intent the tap started is answered with RESULT_OK and the ClipData.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked(a, names));
        Ui.idle();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> feedOf(Backend.User viewer) throws Exception {
        // With mine=0, the feed holds the viewer's friends' posts as well as the viewer's own.
        return (List<Map<String, Object>>) as(viewer, "GET", "/chat/moments?mine=0", null).get("items");
    }

    @Test public void publishWithPhotosLocationAndVisibility() throws Exception {
        NativeChatActivity a = moments();
        Ui.click("发布朋友圈");
        Ui.waitForText("最多 9 张照片");
        Ui.type("记录生活，分享此刻…", "春游");
        addPhotos(a, "a.png", "b.png");
        Ui.waitForText("已添加 2 张");
        Ui.click("所在位置");
        Ui.type("输入位置名称", "西湖");
        Ui.click("完成");
        Ui.click("谁可以看");
        // 仅自己 becomes the visibility "private", so Bob's feed stays empty.
        Ui.clickRow("仅自己");
        Ui.click("发布");
        Ui.waitFor("the post", () -> Ui.find("发朋友圈") == null && Ui.find("春游") != null);
        assertEquals("已发布", ShadowToast.getTextOfLatestToast());
        Map<String, Object> p = feedOf(me).get(0);
        assertEquals("春游", p.get("body"));
        assertEquals("西湖", p.get("location"));
        assertEquals("private", p.get("visibility"));
        assertEquals(2, ((List<?>) p.get("images")).size());
        assertNotNull(Ui.find("⌖ 西湖"));
        assertTrue(feedOf(bob).isEmpty());
    }

    /**
     * Starts the app and opens the profile tab, once it has settled: the page rebuilds itself
     * (closing its dialogs) when the account and the check-in status arrive.
     */
    NativeChatActivity profile() {
        NativeChatActivity a = start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("我的");
        // One-element arrays let the lambda keep state across polls.
        Object[] card = {null};
        int[] still = {0};
        Ui.waitFor("the profile to settle", () -> {
            // Counts consecutive polls in which the card object is unchanged and the volume line
            // is shown. Any rebuild resets the count, and the page is taken as settled after more
            // than 30 such polls.
            still[0] = a.profileView.membershipCard == card[0] && Ui.showsText("累计交易量") ? still[0] + 1 : 0;
            card[0] = a.profileView.membershipCard;
            return still[0] > 30;
        });
        return a;
    }

    /** The announcement the check-in dialog gives (its content's spoken description). */
    static String announced(NativeChatActivity a) {
        // The dialog's announcement is its content layout's description; with none set, an empty
        // string is returned.
        CharSequence d = a.profileView.membershipView.contentLayout.getContentDescription();
        return d == null ? "" : d.toString();
    }

    @Test public void dailyCheckIn() throws Exception {
        NativeChatActivity a = profile();
        assertNotNull(Ui.find("每日签到"));
        Ui.click("每日签到");
        Ui.waitForText("今日可领 ¥100.00 体验金");
        Ui.click("立即签到 · 领取体验金");
        Ui.waitForText("今日已领取 ¥100.00 体验金");
        assertEquals("签到成功，已到账 ¥100.00 体验金", announced(a));
        assertNotNull(Ui.find("可用体验金 ¥100.00"));
        Map<String, Object> bonus = as(me, "GET", "/chat/trading/game/bonus", null);
        assertEquals(true, bonus.get("claimed"));
        // Amounts are in cents: 10,000 shows as ¥100.00.
        assertEquals(10_000L, bonus.get("available"));
        Ui.click("×");
        Ui.waitForText("✓ 今日已签到");
    }

    @Test public void membershipCard() throws Exception {
        // 550,000 cents is ¥5,500. The next level's ¥4,500 gap puts it at ¥10,000, and 5,500 /
        // 10,000 gives the 55% shown.
        backend.trade.wallet(me.id).volume = 550_000;
        profile();
        assertNotNull(Ui.find("V0 普通会员"));
        assertNotNull(Ui.find("累计交易量  ¥5,500"));
        assertNotNull(Ui.find("距 V1 白银会员 还需 ¥4,500 · 55%"));
        Ui.click("会员中心 ›");
        Ui.waitForText("会员等级规则");
        assertNotNull(Ui.find("当前等级  V0 普通会员"));
        assertNotNull(Ui.find("≥¥500万"));
        assertNotNull(Ui.find("V5\n至尊"));
    }

    @Test public void aCommentNeedsTextAndAPostTextOrUpToNinePhotos() throws Exception {
        String his = post(bob, "周末爬山");
        NativeChatActivity a = moments();
        Ui.click("评论");
        Ui.waitForText("还没有评论");
        Ui.type("说点什么…", "  ");
        Ui.click("发送");
        // A whitespace-only comment is refused with an error on the field, and nothing is posted.
        assertEquals("请输入评论", Ui.error("说点什么…"));
        Ui.click("关闭");
        assertEquals(0L, postOf(bob, his).get("commentCount"));

        Ui.click("发布朋友圈");
        Ui.waitForText("最多 9 张照片");
        // Publish is disabled while the post is empty, and a tap on it shows the error.
        assertTrue(!Ui.find("发布").isEnabled());
        Ui.click("发布");
        assertEquals("写点什么或添加照片", Ui.error("记录生活，分享此刻…"));
        String[] ten = new String[10];
        for (int i = 0; i < 10; i++) ten[i] = "p" + i + ".png";
        // Ten photos are over the limit of nine, so all of them are refused with a toast.
        addPhotos(a, ten);
        assertEquals("每条动态最多 9 张照片", ShadowToast.getTextOfLatestToast());
        addPhotos(a, "notes.txt");
        // notes.txt has no image type, so it is refused with 请选择照片.
        Ui.waitFor("the refusal", () -> "请选择照片".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Ui.find("最多 9 张照片"));
        // The feed holds only Bob's post, so nothing of Ann's was published.
        assertEquals(1, feedOf(me).size());
    }

    @Test public void aSecondCheckInSendsNothing() throws Exception {
        // The check-in is made through the backend first, with the day the bonus status reports.
        as(me, "POST", "/chat/trading/game/bonus/check-in", Json.obj("day", as(me, "GET", "/chat/trading/game/bonus", null).get("day")));
        NativeChatActivity a = profile();
        Ui.click("✓ 今日已签到");
        Ui.waitForText("今日已领取 ¥100.00 体验金");
        // With today already claimed, the button is disabled.
        assertTrue(!Ui.find("今日已签到").isEnabled());
        Ui.click("今日已签到");
        assertNull(Ui.find("领取中…"));
        // A tap on the disabled button starts no claim and makes no announcement.
        assertTrue(!a.profileView.membershipView.claiming);
        assertEquals("", announced(a));
        // A single lot means only one check-in was credited.
        assertEquals(1, ((List<?>) as(me, "GET", "/chat/trading/game/bonus", null).get("lots")).size());
    }
}
