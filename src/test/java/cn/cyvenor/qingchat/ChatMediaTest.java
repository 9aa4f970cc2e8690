/*
 * Robolectric tests that drive NativeChatActivity through its screens in a tall portrait window
 * with native graphics, then check the results against the test backend. seed() creates Ann, her
 * friend Bob and their direct chat, and stores them in ann, bob and conv; open() then walks the UI
 * into that chat. Because sent(), seat() and bodies() read those fields, seed must run first in
 * every test. Other helpers fake the app's system partners: picker results as file-provider uris,
 * MP4 and JPEG bytes, touch gestures and date dialogs. Where the app schedules delayed work, the
 * main looper's clock is moved forward by hand.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.Manifest;

import androidx.core.content.FileProvider;

import app.chat.ZoomableImageView;
import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Chat II: images, files, voice, attachments, message menu, forwarding, multi-select, favorites, search, settings. */
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest extends AppTest {
    /**
     * Set by seed(); every helper that filters by ann.id or reads conv depends on them.
     */
    Backend.User ann, bob;
    String conv;

    /** Ann signed in, Bob her friend; the app open on their chat, where Bob said 你好 and more. */
    NativeChatActivity openChat(String... more) {
        // Seeding comes before opening because open() waits for the newest message text, which
        // only exists once seed has sent it.
        seed(more);
        // With no extra texts it waits for Bob's greeting; openChat("明天开会", "会议纪要 …") waits
        // instead for "会议纪要 …", the last one sent.
        return open(more.length > 0 ? more[more.length - 1] : "你好");
    }

    void seed(String... more) {
        ann = signedIn("13812345678", "Ann");
        bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        conv = backend.chat.direct(ann.id, bob.id);
        // The greeting is sent first, so tests read messagesOf(conv).get(0) as this message and
        // later ones from index 1 on.
        backend.chat.send(conv, bob.id, "你好");
        for (String text : more) backend.chat.send(conv, bob.id, text);
    }

    NativeChatActivity open(String last) {
        NativeChatActivity a = start("联系人");
        // The prompt offered at start is declined first; otherwise it would cover the contacts tab
        // that the next clicks need.
        Ui.click("暂不开启");
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitForText(last);
        return a;
    }

    /** A small file the picker hands back, as a content uri of the app's file provider. */
    Uri file(NativeChatActivity a, String name, byte[] data) throws Exception {
        // Each picked file sits under cache/picked, and the parent directory is created when it is
        // missing.
        File f = new File(a.getCacheDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        // The authority must match a provider the app declares for this directory, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(a, a.getPackageName() + ".capture", f);
    }

    /** An MP4's start: its movie header says it lasts this many seconds. */
    static byte[] mp4(int seconds) {
        // The 3000-byte buffer stays zero after the header, so a reader sees a file of that size.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(3000);
        // Big-endian mvhd box, version 0: size 0, type, version/flags, creation and modification
        // times, timescale 1000 units per second, then the duration. mp4(3) therefore stores 3000
        // units, which is 3 s and appears as "0:03".
        b.putInt(0).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    static byte[] jpeg(int w, int h) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank w×h bitmap at JPEG quality 100; jpeg(40, 30) and jpeg(30, 40) give two different
        // images to send.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Answers the picker the app started last with these uris. */
    void pick(NativeChatActivity a, Uri... uris) {
        // Taking the started intent consumes it, and receiveResult answers exactly that request,
        // so each pick() answers the most recently started picker.
        Intent started = shadowOf(a).getNextStartedActivity();
        // The first uri always goes in data; with several, a ClipData holds them all, with the
        // first one as item 0 as well.
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // RESULT_OK carries the chosen uris; Ui.idle() then lets the activity handle the result
        // before the test goes on.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        Ui.idle();
    }

    /** Taps an item of the attach panel, opening the panel first if it is closed. */
    static void attach(String item) {
        // A null find means the item is not on screen, so the panel is opened through "更多聊天功能"
        // before the item is tapped.
        if (Ui.find(item) == null) Ui.click("更多聊天功能");
        Ui.click(item);
    }

    List<Map<String, Object>> sent() {
        // Only Ann's messages, in the order the backend returns them, so sent().get(i) is her
        // (i+1)-th message.
        return backend.chat.messagesOf(conv).stream().filter(m -> m.get("sender_id").equals(ann.id)).toList();
    }

    void send(String text) {
        Ui.type("发消息…", text);
        Ui.click("发送");
        // Done only when the backend has the text, the list shows it, and no bubble still reads
        // "发送中…", so the next step starts from a settled list.
        Ui.waitFor("the message", () -> sent().stream().anyMatch(m -> m.get("body").equals(text)) && Ui.showsText(text) && !Ui.showsText("发送中…"));
    }

    /** Long-presses the message and picks the menu item. */
    static void menu(String message, String item) {
        longClick(message);
        Ui.click(item);
    }

    static void longClick(String text) {
        View v = Ui.find(text);
        // On failure the error lists every visible text, which shows what was on screen instead.
        if (v == null) throw new AssertionError("no view \"" + text + "\" in:\n" + Ui.texts());
        while (!v.isLongClickable() && v.getParent() instanceof View parent) v = parent;
        // The loop above climbs from the text view to its nearest long-clickable ancestor, so a
        // label inside a bubble still opens that bubble's menu.
        v.performLongClick();
        Ui.idle();
    }

    /** Waits for the text while the main looper's clock runs on, so the app's delayed work (the debounced reload after a pushed change) runs. */
    static void arrives(String text) {
        arrives(text, () -> Ui.showsText(text));
    }

    static void arrives(String what, BooleanSupplier condition) {
        Ui.waitFor(what, () -> {
            // Each poll first moves the main looper on by 100 ms, so debounced reloads and other
            // delayed work can run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Presses the view, holds it for ms while the microphone hears something, moves up by dy pixels and lifts. */
    static void hold(NativeChatActivity a, String label, long ms, float dy) throws Exception {
        View v = Ui.find(label);
        // The finger goes down at (10, 500); the move and lift below use the same x and shift y by
        // dy.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 500, 0));
        Ui.idle();
        // Each voice- file created in cache/capture after the press gets 2048 zero bytes, so a
        // clip of real length exists when the finger lifts.
        File[] clips = new File(a.getCacheDir(), "capture").listFiles((d, n) -> n.startsWith("voice-"));
        if (clips != null) for (File clip : clips) try (FileOutputStream out = new FileOutputStream(clip)) { out.write(new byte[2048]); }
        // The hold time passes on the looper clock: hold(a, label, 2200, 0) gives a clip named
        // "语音-2秒-…".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // A dy of a.dp(80) moves the finger 80 dp up before the lift, which is the slide-up cancel
        // gesture; a dy of 0 sends the clip.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, 500 - dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 500 - dy, 0));
        Ui.idle();
    }

    /** Two fingers on the view spread apart, as a pinch to zoom in. */
    static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        // Pointer 0 keeps id 0 and pointer 1 gets id 1, so the two fingers can be told apart
        // across events.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers start at x 150 and 210, 60 px apart, and each step moves each one 10 px
            // outward; at step 10 they are at 50 and 310, 260 px apart.
            at[0].x = 150 - 10 * step; at[0].y = 300;
            at[1].x = 210 + 10 * step; at[1].y = 300;
            // Step 0 puts the second finger down: POINTER_DOWN with index 1 in the action's
            // pointer-index bits. Later steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // ACTION_DOWN is sent once with a pointer count of 1, so only the first finger is down
            // before the second one joins.
            if (step == 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // Event times advance 20 ms per step, so the whole spread takes 200 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static byte[] read(NativeChatActivity a, Uri uri) throws Exception {
        // Reads through the content resolver, so file-provider uris and the viewer's data uri both
        // resolve the same way.
        try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    /** Picks a day in the date dialog on top, days from today. */
    static void pickDay(int days) {
        // The newest dialog must be a DatePickerDialog, or the cast throws ClassCastException.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // days is an offset from today: 0 is today and -1 is yesterday.
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button commits the date; without it the dialog's listener never sees the
        // choice.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    Map<String, Object> seat() {
        // get() throws NoSuchElementException if Ann no longer has this conversation.
        return backend.chat.conversationsOf(ann.id).stream().filter(c -> c.get("id").equals(conv)).findFirst().get();
    }

    List<Object> bodies(String conversation) {
        // Bodies in the backend's message order, so forwarding tests compare them as ordered
        // lists.
        return backend.chat.messagesOf(conversation).stream().map(m -> m.get("body")).toList();
    }

    String assistant() {
        // The first conversation of kind assistant, the "文件助手" row that forwards can target.
        return backend.chat.conversationsOf(ann.id).stream().filter(c -> c.get("kind").equals("assistant")).findFirst().get().get("id").toString();
    }

    // ---- the jobs, one test each ----

    @Test public void sendImagesReencodedOrOriginalAndFiles() throws Exception {
        // Two photos picked at once are re-encoded, so each is stored as photo-… with type
        // image/jpeg, whatever its original name.
        NativeChatActivity a = openChat();
        byte[] photo = jpeg(40, 30);
        attach("相册");
        pick(a, file(a, "one.jpg", photo), file(a, "two.jpg", jpeg(30, 40)));
        Ui.click("发送");
        Ui.waitFor("two images", () -> sent().size() == 2);
        assertTrue(sent().stream().allMatch(m -> m.get("file_name").toString().startsWith("photo-") && m.get("file_mime").equals("image/jpeg")));

        attach("相册");
        pick(a, file(a, "three.jpg", photo));
        // With the original option on, the file keeps its name and byte count: three.jpg with
        // photo.length bytes.
        Ui.click("原图（文件较大，发送更慢）");
        Ui.click("发送");
        Ui.waitFor("the original", () -> sent().size() == 3);
        assertEquals("three.jpg", sent().get(2).get("file_name"));
        assertEquals((long) photo.length, ((Number) sent().get(2).get("file_size")).longValue());

        attach("文件");
        pick(a, file(a, "notes.txt", "hello".getBytes()));
        // The draft row shows the name and size; the five bytes of "hello" read as "5 B".
        assertTrue(Ui.showsText("notes.txt · 5 B"));
        Ui.click("发送");
        Ui.waitFor("the file", () -> sent().size() == 4);
        assertEquals("notes.txt", sent().get(3).get("file_name"));
        Ui.waitForText("notes.txt");
    }

    @Test public void recordSendPlayAndTranscribeVoice() throws Exception {
        NativeChatActivity a = openChat();
        // The microphone permission is granted up front, so the press records instead of asking.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.click("切换语音输入");
        // Holding for 2.2 s gives a clip labelled 2 s in both its file name and its bubble.
        hold(a, "按住说话", 2200, 0);
        Ui.waitFor("the clip", () -> sent().size() == 1);
        assertTrue(sent().get(0).get("file_name").toString().startsWith("语音-2秒-"));
        Ui.waitForText("▶ 语音 2″");

        // Bob's clip carries a transcript ("明天见") and a 3 s length in its name, which the bubble
        // shows as 3″.
        String clip = backend.chat.sendFile(conv, bob.id, "语音-3秒-1.m4a", "audio/mp4", new byte[4096], "明天见");
        arrives("▶ 语音 3″");
        // Robolectric's player gets a 3000 ms duration, so playback can prepare and finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Ui.click("▶ 语音 3″");
        Ui.waitForText("播放中");
        // Playing marks the clip as heard in the preferences file "voice-heard-" + conv, keyed by
        // the message id.
        assertTrue(a.getSharedPreferences("voice-heard-" + conv, 0).getBoolean(clip, false));
        // 3.5 s of looper time passes the 3 s end, after which the bubble goes back to its play
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(Ui.showsText("▶ 语音 3″"));

        longClick("▶ 语音 3″");
        // The transcribe item shows the transcript the clip was sent with.
        Ui.click("转文字");
        Ui.waitForText("明天见");
    }

    @Test public void openAttachments() throws Exception {
        NativeChatActivity a = openChat();
        // Bob sends a 60×40 photo, a text file and a 3 s video; the test waits for the file row
        // before going on.
        byte[] photo = jpeg(60, 40), report = "quarterly".getBytes();
        backend.chat.sendFile(conv, bob.id, "pic.jpg", "image/jpeg", photo, "");
        backend.chat.sendFile(conv, bob.id, "report.txt", "text/plain", report, "");
        byte[] video = mp4(3);
        backend.chat.sendFile(conv, bob.id, "clip.mp4", "video/mp4", video, "");
        arrives("report.txt");

        Ui.click("图片");
        // The viewer's image is the first ZoomableImageView on screen; its drawable loads after
        // the tap, hence the wait.
        ZoomableImageView image = (ZoomableImageView) Ui.shown().stream().filter(v -> v instanceof ZoomableImageView).findFirst().get();
        Ui.waitFor("the picture", () -> image.getDrawable() != null);
        pinch(image);
        // The spread gesture in pinch() must raise the view's scale above 1.
        assertTrue(image.scale > 1);
        Ui.click("下载");
        // Saving goes through a picker; the test answers with a fresh empty file and waits until
        // the app has written into it.
        Uri saved = file(a, "saved.jpg", new byte[0]);
        pick(a, saved);
        Ui.waitFor("the copy", () -> { try { return read(a, saved).length > 0; } catch (Exception e) { return false; } });
        // The saved copy is byte-for-byte the photo Bob sent, so downloading does not re-encode.
        assertArrayEquals(photo, read(a, saved));
        Ui.click("‹ 返回");

        // A file that is neither image, voice nor video is handed to another app through
        // ACTION_VIEW.
        Ui.click("report.txt");
        Ui.waitFor("the viewer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's uri must open to the exact bytes of report.txt.
        assertArrayEquals(report, read(a, view.getData()));

        // "0:03" comes from the duration in the mvhd header written by mp4(3).
        Ui.waitForText("0:03");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Ui.click("视频消息，点击播放");
        TextureView screen = (TextureView) Ui.shown().stream().filter(v -> v instanceof TextureView).findFirst().get();
        // The TextureView's listener is called by hand with a 360×640 surface, which lets the
        // player attach to it.
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        arrives(" / 0:03");
        // The media engine reads the video through the player's source, 256 KiB ranges at a time.
        byte[] head = new byte[16];
        // The source's size equals the whole 3000-byte array, and its first 16 bytes match the
        // video's.
        assertEquals(video.length, a.audioController.source.getSize());
        a.audioController.source.readAt(0, head, 0, 16);
        assertArrayEquals(java.util.Arrays.copyOf(video, 16), head);
    }

    @Test public void messageMenuCopiesFavoritesQuotesDeletesAndRecalls() throws Exception {
        NativeChatActivity a = openChat();
        // The id of Bob's greeting, the first message of the chat.
        String hello = backend.chat.messagesOf(conv).get(0).get("id").toString();
        menu("你好", "复制");
        // Copying puts the bubble text as item 0 of the primary clip.
        assertEquals("你好", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu("你好", "收藏");
        Ui.waitFor("the favorite", () -> backend.chat.favoritesOf(ann.id).contains(hello));
        // Quoting shows a bar above the input; the next message sent carries reply_to set to the
        // greeting's id.
        menu("你好", "引用");
        assertTrue(Ui.showsText("引用 Bob：你好"));
        send("你也好");
        assertEquals(hello, sent().get(0).get("reply_to"));

        send("说错了");
        // Ann's second message ("说错了", sent().get(1)) is recalled; the backend marks it with
        // recalled_at.
        menu("说错了", "撤回");
        Ui.waitFor("the recall", () -> sent().get(1).containsKey("recalled_at"));
        menu("你好", "删除");
        // The second "删除" confirms the dialog; the message is then hidden for Ann only.
        Ui.click("删除");
        Ui.waitFor("the delete", () -> backend.chat.hiddenFor(hello, ann.id));
        // The list shows the recall notice in place of her message, and the greeting disappears.
        arrives("the recall and the delete", () -> Ui.showsText("你撤回了一条消息") && !Ui.showsText("你好"));
    }

    @Test public void forwardToChatsAndBatchActions() throws Exception {
        // Bob's chat holds 你好, 一 and 二; Cy's chat gets a message of its own so it shows in the
        // forward picker.
        seed("一", "二");
        Backend.User cy = backend.addUser("13900002222", null, "secret123", "Cy");
        backend.social.befriend(ann.id, cy.id);
        String toCy = backend.chat.direct(ann.id, cy.id);
        backend.chat.send(toCy, cy.id, "在吗");
        open("二");
        menu("你好", "转发");
        Ui.clickRow("Cy");
        Ui.click("发送");
        Ui.waitFor("the forward", () -> !Ui.showsText("选择聊天"));
        // A single forward appends the greeting to Cy's chat after Cy's own message.
        assertEquals(List.of("在吗", "你好"), bodies(toCy));
        menu("你好", "转发");
        // The next forward offers a recent-targets section that includes the chat just used.
        assertTrue(Ui.showsText("最近转发"));
        Ui.click("返回");

        // Multi-select starts with 一 selected from the menu; tapping 二 adds it, making 2.
        menu("一", "多选");
        Ui.click("二");
        assertTrue(Ui.showsText("已选择 2 条"));
        Ui.click("转发");
        // Inside the picker, "多选" allows several targets; "发送 (2)" counts the chosen chats and the
        // next "发送" confirms.
        Ui.click("多选");
        Ui.clickRow("Cy");
        Ui.clickRow("文件助手");
        Ui.click("发送 (2)");
        Ui.click("发送");
        Ui.waitFor("the forwards", () -> !Ui.showsText("选择聊天"));
        // Both targets get 一 then 二, in selection order, after what they already held.
        assertEquals(List.of("在吗", "你好", "一", "二"), bodies(toCy));
        assertEquals(List.of("一", "二"), bodies(assistant()));

        // Message 0 is 你好, so indexes 1 and 2 are 一 and 二.
        String one = backend.chat.messagesOf(conv).get(1).get("id").toString(), two = backend.chat.messagesOf(conv).get(2).get("id").toString();
        menu("一", "多选");
        Ui.click("二");
        Ui.click("收藏");
        // The second "收藏" confirms; the wait ends once the selection bar and the busy label are
        // both gone.
        Ui.click("收藏");
        Ui.waitFor("the favorites", () -> !Ui.showsText("已选择") && !Ui.showsText("正在处理"));
        // The favorites list is expected to hold 二 before 一.
        assertEquals(List.of(two, one), backend.chat.favoritesOf(ann.id));
        menu("一", "多选");
        Ui.click("二");
        Ui.click("删除");
        Ui.click("删除");
        Ui.waitFor("the deletes", () -> !Ui.showsText("已选择") && !Ui.showsText("正在处理"));
        // The batch delete hides both messages for Ann.
        assertTrue(backend.chat.hiddenFor(one, ann.id) && backend.chat.hiddenFor(two, ann.id));
    }

    @Test public void sendLocationAndContactCard() throws Exception {
        NativeChatActivity a = openChat();
        Backend.User cy = backend.addUser("13900002222", null, "secret123", "Cy");
        backend.social.befriend(ann.id, cy.id);
        attach("位置");
        // Adding a location asks for permissions; the test grants whatever was asked and answers
        // with two grants, one per permission requested.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(ask.requestedPermissions);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // Robolectric's location manager is given a GPS fix of 31.2304, 121.4737 with 20 m
        // accuracy.
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(here);
        Ui.idle();
        Ui.type("位置名称（可选）", "外滩");
        Ui.click("发送");
        Ui.waitFor("the location", () -> sent().size() == 1);
        // The body gives the optional name, both coordinates to 6 decimals, the accuracy in metres
        // and a geo: line built from the same numbers.
        assertEquals("[位置] 外滩\n纬度 31.230400，经度 121.473700\n精度约 20 米（WGS84）\ngeo:31.230400,121.473700", sent().get(0).get("body"));

        attach("名片");
        Ui.waitForText("选择联系人名片");
        Ui.clickRow("Cy");
        Ui.waitForText("发送联系人名片");
        Ui.click("发送");
        Ui.waitFor("the card", () -> sent().size() == 2);
        // A card body gives the name, the handle and a contact link built from the backend url and
        // the user id.
        assertEquals("[期聊名片] Cy\n期聊号：" + cy.handle + "\n" + backend.url() + "/#contact=" + cy.id, sent().get(1).get("body"));

        backend.chat.send(conv, bob.id, sent().get(1).get("body").toString());
        // Bob echoes the card text, so two bubbles carry the card label: Ann's and Bob's.
        arrives("Bob's card", () -> Ui.shown().stream().filter(v -> Ui.label(v).equals("Cy的期聊名片，点击查看资料")).count() == 2);
        Ui.click("Cy的期聊名片，点击查看资料");
        // Tapping a card opens the profile of the user whose id is in its link.
        Ui.waitForText("个人资料");
        assertTrue(Ui.showsText("期聊号：" + cy.handle));
    }

    @Test public void chatSettingsPinMuteBackgroundAndClearHistory() throws Exception {
        NativeChatActivity a = openChat();
        Ui.click("聊天详情与设置");
        Ui.click("消息免打扰");
        // Each switch waits both for the backend field and for the pin row to be enabled again, so
        // the next tap is not ignored.
        Ui.waitFor("mute", () -> seat().get("muted").equals(1) && Ui.find("置顶聊天").isEnabled());
        Ui.click("置顶聊天");
        Ui.waitFor("pin", () -> seat().get("pinned").equals(1) && Ui.find("置顶聊天").isEnabled());
        Ui.click("设置聊天背景");
        Ui.clickRow("浅绿");
        // The chosen colour is stored in the preferences file "chat-background-" + ann.id under
        // the conversation id.
        int green = a.getSharedPreferences("chat-background-" + ann.id, 0).getInt(conv, 0);
        assertEquals(green, ((ColorDrawable) a.messageList.getBackground()).getColor());
        // Zero is the default used when nothing was stored, so a non-zero value shows the choice
        // was saved.
        assertTrue(green != 0);
        Ui.click("清空聊天记录");
        Ui.click("清空");
        // After clearing, the backend's preview for Ann is empty and the greeting leaves the list.
        Ui.waitFor("the clear", () -> seat().get("preview").equals(""));
        Ui.waitFor("the list", () -> !Ui.showsText("你好"));
    }

    @Test public void searchArchiveAndFavorites() throws Exception {
        // Bob's three messages are 你好, "明天开会" and a link message, which is why the unfiltered
        // search finds 3.
        NativeChatActivity a = openChat("明天开会", "会议纪要 http://example.com");
        menu("明天开会", "收藏");
        menu("会议纪要 http://example.com", "收藏");
        Ui.waitFor("the favorites", () -> backend.chat.favoritesOf(ann.id).size() == 2);
        Ui.click("返回消息列表");
        Ui.click("我的");
        Ui.waitForText("设置");
        Ui.click("设置");
        Ui.click("聊天设置");
        Ui.clickRow("查找聊天记录");
        Ui.waitForText("找到 3 条相关记录");
        // Typing "会议" narrows the search to 1 match, and the link filter also finds exactly 1, the
        // message with a link.
        Ui.type("搜索聊天记录", "会议");
        arrives("找到 1 条相关记录");
        Ui.click("清除搜索");
        Ui.click("链接");
        arrives("找到 1 条相关记录");
        assertTrue(Ui.showsText("会议纪要 http://example.com"));
        Ui.click("全部");
        arrives("找到 3 条相关记录");
        // Opening a result goes to its chat, which then becomes the current conversation.
        Ui.click("明天开会");
        Ui.waitForText("会议纪要 http://example.com");
        assertEquals(conv, a.currentConversationId());

        Ui.click("返回消息列表");
        Ui.click("我的");
        Ui.click("设置");
        Ui.click("聊天设置");
        Ui.clickRow("管理收藏");
        Ui.waitForText("收藏 2 条");
        // Among the two favorites, the link filter and the text search "明天" each leave one.
        Ui.click("链接");
        arrives("收藏 1 条");
        Ui.click("全部");
        Ui.type("搜索收藏内容", "明天");
        arrives("收藏 1 条");
        Ui.click("清除搜索");
        arrives("收藏 2 条");
        Ui.click("收藏操作");
        Ui.clickRow("取消收藏");
        // Removing goes through the row menu and a confirm dialog, leaving only the link message.
        Ui.click("取消收藏");
        Ui.waitFor("the unfavorite", () -> backend.chat.favoritesOf(ann.id).size() == 1);
        arrives("收藏 1 条");
        assertFalse(Ui.showsText("明天开会"));
        Ui.click("会议纪要 http://example.com");
        // "查看原聊天" opens the favorite's chat again.
        Ui.click("查看原聊天");
        Ui.waitFor("the chat", () -> conv.equals(a.currentConversationId()) && Ui.showsText("你好"));
        // The attach panel's favorites list sends the chosen favorite's text as a new message from
        // Ann.
        attach("收藏");
        arrives("收藏 1 条");
        Ui.click("会议纪要 http://example.com");
        Ui.click("发送");
        Ui.waitFor("the favorite sent", () -> sent().size() == 1 && sent().get(0).get("body").equals("会议纪要 http://example.com"));
    }

    // ---- the rules the jobs rest on ----

    @Test public void uploadsKeepTheSizeLimits() throws Exception {
        NativeChatActivity a = openChat();
        // A 1 MB limit: the empty file and the file of 1 MiB + 1 byte below are both refused.
        backend.chat.uploadLimitMB = 1;
        attach("文件");
        pick(a, file(a, "empty.txt", new byte[0]));
        Ui.click("发送");
        // uploading turning false marks the end of each attempt, so the next pick does not overlap
        // it.
        Ui.waitFor("the refusal", () -> !a.uploading);
        attach("文件");
        pick(a, file(a, "big.bin", new byte[(1 << 20) + 1]));
        Ui.click("发送");
        Ui.waitFor("the refusal", () -> !a.uploading);
        assertEquals(0, sent().size());
        // Nothing reached the server, and the error text is on screen.
        assertTrue(Ui.showsText("网络不稳定，请检查连接后重试"));
    }

    @Test public void voiceNeedsTheMicrophoneAtLeastOneSecondAndIsCancelledBySlidingUp() throws Exception {
        NativeChatActivity a = openChat();
        Ui.click("切换语音输入");
        // Pressing without the permission asks for it; a denial shows the microphone toast.
        hold(a, "按住说话", 0, 0);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("发送语音需要麦克风权限", ShadowToast.getTextOfLatestToast());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hold(a, "按住说话", 600, 0);
        // A 600 ms hold is under the 1 s minimum, so the clip is dropped with the too-short toast.
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        // A 2 s hold that slides 80 dp up cancels; after another second, no upload happened and
        // cache/capture is empty.
        hold(a, "按住说话", 2000, a.dp(80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.waitFor("the uploads", () -> !a.uploading);
        assertEquals(0, sent().size());
        assertEquals(0, new File(a.getCacheDir(), "capture").listFiles().length);
    }

    @Test public void onlyOwnMessagesOfTheLastTwoMinutesRecall() throws Exception {
        seed();
        // Ann's message is back-dated by 121 s, one second past the two-minute recall window.
        backend.chat.backdate(backend.chat.send(conv, ann.id, "早安"), 121_000);
        open("早安");
        longClick("你好");
        // Bob's greeting is not Ann's, so its menu offers delete but no recall.
        assertTrue(Ui.showsText("删除") && !Ui.showsText("撤回"));
        // Copying closes the first menu before the second long press.
        Ui.click("复制");
        longClick("早安");
        assertTrue(Ui.showsText("删除") && !Ui.showsText("撤回"));
    }

    @Test public void selectionAndForwardLimits() throws Exception {
        String[] many = new String[100];
        for (int i = 0; i < 100; i++) many[i] = "m" + i;
        // The chat holds 101 messages: 你好 plus m0 to m99.
        seed(many);
        for (int i = 0; i < 10; i++) {
            // Ten more friends, each with a direct chat, so the forward picker has more than nine
            // chats to choose from.
            Backend.User u = backend.addUser("1390000" + (3000 + i), null, "secret123", "友" + i);
            backend.social.befriend(ann.id, u.id);
            backend.chat.direct(ann.id, u.id);
        }
        NativeChatActivity a = open("m99");
        ChatTest.settle(); // a reload asked for at the latest message would take the list back down
        // m99 is selected through the menu and tapped again, which leaves nothing selected, so
        // forwarding is refused with a toast.
        menu("m99", "多选");
        Ui.click("m99");
        Ui.click("转发");
        assertEquals("请先选择消息", ShadowToast.getTextOfLatestToast());
        // Each message is scrolled into view before it is tapped; the 100 taps select m0 to m99.
        for (int i = 0; i < 100; i++) {
            a.messageList.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Ui.click("m" + i);
        }
        assertTrue(Ui.showsText("已选择 100 条"));
        a.messageList.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Loading older messages brings in the greeting; as the 101st pick it is refused with a
        // toast and the count stays at 100.
        Ui.click("查看更早消息");
        Ui.waitForText("你好");
        Ui.click("你好");
        assertEquals("一次最多选择100条", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.showsText("已选择 100 条"));
        Ui.click("转发");
        Ui.click("多选");
        // Picking ten chats is refused at the tenth, so nine stay chosen.
        for (int i = 0; i < 10; i++) Ui.clickRow("友" + i);
        assertEquals("一次最多选择9个聊天", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.showsText("发送 (9)"));
    }

    @Test public void locationNeedsThePermission() {
        NativeChatActivity a = openChat();
        attach("位置");
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        // Both permissions are denied, so a toast explains why and the send-location screen does
        // not open.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("发送当前位置需要定位权限", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.showsText("发送位置"));
    }

    @Test public void archiveDateRangeCannotEndBeforeItStarts() {
        openChat();
        Ui.click("聊天详情与设置");
        Ui.click("查找聊天记录");
        Ui.waitForText("找到 1 条相关记录");
        Ui.click("日期范围 ⌄");
        Ui.clickRow("选择日期范围");
        // Start today and end yesterday: the end is refused with a toast and the range label stays
        // unchanged.
        pickDay(0);
        pickDay(-1);
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.showsText("日期范围 ⌄"));
        Ui.click("日期范围 ⌄");
        Ui.clickRow("选择日期范围");
        // Two days ago to yesterday is accepted and excludes today's greeting, so 0 records are
        // found and the label changes to "已选日期 ⌄".
        pickDay(-2);
        pickDay(-1);
        Ui.waitForText("找到 0 条相关记录");
        assertTrue(Ui.showsText("已选日期 ⌄"));
    }
}
