/*
 * Drives the live-room screens from the app's start against the in-process backend. Each test
 * seeds users and rooms through `backend` and taps through the UI by visible text or description.
 * It then checks both the views and the backend's room state. Most tests start with onAir, which
 * fills the ann, host and room fields, and then openLiveTab, which returns only once the seeded
 * chat message is shown. Time on the main looper is advanced by hand so that delayed work the
 * screens schedule, such as watch reports, room checks and chat reloads, gets to run.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import app.chat.ApiClient;
import backend.Backend;
import backend.Live;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Live rooms, from the app's start: the 直播 tab opens the room on air. */
@Config(qualifiers = "w400dp-h1600dp")
public class LiveTest extends AppTest {
    /**
     * Set by onAir, or directly by a test, and read by the assertions after the UI has acted on
     * the backend.
     */
    Backend.User ann, host;
    Live.Room room;

    /** Ann signed in; 王老师's room 黄金早盘 is on air with one chat message. */
    void onAir() {
        ann = signedIn("13800000001", "Ann");
        host = backend.addUser("13800000009", null, "secret123", "王老师");
        // The room is created already in state "live" with the host as owner, so the tab finds it
        // on air.
        room = backend.live.addRoom("黄金早盘", "live", host.id);
        room.playbackUrl = "https://app.example/live/gold.mp4";
        // The single seeded message: openLiveTab waits for its body, and tests that count messages
        // start from a size of 1.
        room.messages.add(Map.of("name", "王老师", "body", "早上好，今天看黄金", "image", "", "owner_id", host.id, "deleted", false));
    }

    LiveDemoActivity openLiveTab() {
        // The first prompt is dismissed with 暂不开启 before the tab bar can be used.
        start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("直播");
        // next returns the activity that the tap on the 直播 tab started.
        LiveDemoActivity live = next(LiveDemoActivity.class);
        // Waiting for the seeded message means the room and its chat have loaded before a test
        // acts on them.
        Ui.waitForText("早上好，今天看黄金");
        return live;
    }

    @Test public void liveTabShowsTheRoomOnAirAndPlaysIt() {
        onAir();
        LiveDemoActivity live = openLiveTab();
        assertTrue(Ui.showsText("● 直播中"));
        assertTrue(Ui.showsText("黄金早盘"));
        assertTrue(Ui.showsText("王老师"));
        // The native video view is handed the room's playbackUrl unchanged.
        assertEquals("https://app.example/live/gold.mp4", shadowOf(live.videoView).getVideoURIString());
    }

    @Test public void roomChatReadsAndSends() {
        onAir();
        LiveDemoActivity live = openLiveTab();
        Ui.type("说点什么…", "看多");
        Ui.click("发送");
        // Sending reaches the backend asynchronously, so the test waits for the room's list to
        // grow from 1 to 2.
        Ui.waitFor("the message", () -> room.messages.size() == 2);
        // The chat shows the new message and the input is emptied only after the send has gone
        // through.
        Ui.waitFor("the reload", () -> Ui.find("看多") != null && live.inputField.getText().length() == 0);
        Map<String, Object> last = room.messages.get(room.messages.size() - 1);
        assertEquals("看多", last.get("body"));
        assertEquals(ann.id, last.get("owner_id"));
        assertEquals("", live.inputField.getText().toString());
    }

    @Test public void emptyOrOverlongMessagesAreNotSent() {
        onAir();
        LiveDemoActivity live = openLiveTab();
        Ui.type("说点什么…", "   ");
        // Whitespace-only text counts as empty, so the send button stays hidden.
        assertEquals(View.GONE, live.sendButton.getVisibility());
        Ui.type("说点什么…", "长".repeat(250));
        // 250 characters typed are cut to 200, so the field enforces the limit itself.
        assertEquals(200, live.inputField.getText().length());
        Ui.type("说点什么…", "");
        Ui.click("互动表情");
        Ui.type("说点什么…", "长".repeat(199));
        // With 199 characters already typed, the free like from the emoji panel is refused with
        // the 200-character toast. The text is kept and the room still holds only its seeded
        // message.
        Ui.click("点赞，免费");
        assertEquals("直播消息最多200字", ShadowToast.getTextOfLatestToast());
        assertEquals(199, live.inputField.getText().length());
        assertEquals(1, room.messages.size());
    }

    @Test public void followUnfollowAndWatchProgress() {
        onAir();
        LiveDemoActivity live = openLiveTab();
        Ui.click("＋ 关注");
        // Follow state is checked both in the backend's followers set and in the button's label
        // switching to 已关注.
        Ui.waitFor("the follow", () -> room.followers.contains(ann.id) && Ui.find("已关注") != null);
        Ui.click("已关注");
        Ui.waitFor("the unfollow", () -> !room.followers.contains(ann.id) && Ui.find("已关注") == null);

        // The player has the stream ready: it plays, and after a while of watching the progress is reported.
        shadowOf(live.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(live.videoView.isPlaying());
        // Nothing is reported at the start of playback; only after 16 s of looper time does
        // room.watched gain Ann's id.
        assertFalse(room.watched.containsKey(ann.id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Ui.waitFor("the watch report", () -> room.watched.containsKey(ann.id));
    }

    @Test public void shareTheRoomToAChatWhereItOpensAsACard() {
        onAir();
        Backend.User bob = backend.addUser("13800000002", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        String chat = backend.chat.direct(ann.id, bob.id);
        // Bob's message makes the chat hold one message, so the shared link becomes the second
        // (index 1).
        backend.chat.send(chat, bob.id, "在吗");
        LiveDemoActivity live = openLiveTab();
        Ui.click("选择聊天");
        Ui.waitForText("Bob");
        Ui.clickRow("Bob");
        Ui.click("发送");
        Ui.waitFor("the shared link", () -> backend.chat.messagesOf(chat).size() == 2);
        // The shared body is the room's title, a line break, then the app origin followed by
        // "/#live=" and the room id.
        assertEquals(room.title + "\n" + ApiClient.origin() + "/#live=" + room.id, backend.chat.messagesOf(chat).get(1).get("body"));
        Ui.waitForText("直播间已分享给 1 个聊天");
        Ui.click("关闭发送成功提示");
        // Closing the live screen goes back to the main screen, where the chat list shows Bob.
        live.finish();

        // In the chat the link is a card with the room's details; Bob sends it back, and his card opens the room.
        Ui.click("Bob");
        // Ann's shared link already shows as a card naming the host.
        Ui.waitForText("王老师 · 交流分享");
        backend.chat.send(chat, bob.id, room.title + "\n" + ApiClient.origin() + "/#live=" + room.id);
        String card = "邀请你观看直播：黄金早盘，点击进入直播间";
        // The chat reloads 30 ms after the change event; each card and its message view carry the description.
        Ui.waitFor("Bob's card", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // Four matches means both cards, Ann's and Bob's, each counted along with its message
            // view. Each poll advances the looper 30 ms so the delayed reload can run.
            return Ui.shown().stream().filter(v -> Ui.label(v).equals(card)).count() == 4;
        });
        Ui.click(card);
        LiveDemoActivity opened = next(LiveDemoActivity.class);
        // Opening the card hands the screen the fragment "live=<id>", the same form the link
        // carries after '#'.
        assertEquals("live=" + room.id, opened.getIntent().getStringExtra("fragment"));
        // liveInfo stays null until the room's details have loaded.
        Ui.waitFor("the room", () -> opened.liveInfo != null);
        assertEquals("https://app.example/live/gold.mp4", shadowOf(opened.videoView).getVideoURIString());
    }

    @Test public void withNoRoomOnAirTheTabWaitsThenShowsTheCoverAndConnectsWhenLive() {
        ann = signedIn("13800000001", "Ann");
        start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("直播");
        LiveDemoActivity live = next(LiveDemoActivity.class);
        // With no room at all, the tab shows a waiting notice instead of a player.
        Ui.waitForText("当前暂无开播场次，开播后自动连接");

        room = backend.live.addRoom("原油夜盘", "scheduled", null);
        // After 15 s of looper time the tab has checked again and found the scheduled room, so it
        // shows the cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Ui.waitForText("直播尚未开始，开播后自动连接");
        assertEquals(View.VISIBLE, live.coverView.getVisibility());

        // On air in the provider's web player.
        room.state = "live";
        room.playbackProvider = "talkfun";
        // 2.5 s later the tab sees the room is live. Since a playbackProvider is set, it loads the
        // app's web player page and hides the video view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Ui.waitFor("the web player", () -> live.webView != null);
        assertEquals(ApiClient.origin() + "/live-player/" + room.id, shadowOf(live.webView).getLastLoadedUrl());
        assertEquals(View.GONE, live.videoView.getVisibility());
    }

    @Test public void calendarPage() {
        ann = signedIn("13800000001", "Ann");
        start("暂不开启");
        Ui.click("暂不开启");
        Ui.click("财经日历");
        LiveDemoActivity calendar = next(LiveDemoActivity.class);
        // The calendar uses the same activity class, told apart by the fragment extra "calendar".
        assertEquals("calendar", calendar.getIntent().getStringExtra("fragment"));
        Ui.waitForText("期聊财经日历");
    }
}
