package cn.cyvenor.qingchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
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
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Chat II: images, files, voice, attachments, message menu, forwarding, multi-select, favorites, search, settings. */
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest extends AppTest {
    Backend.User ann, bob;
    String conv;

    /** Ann signed in, Bob her friend; the app open on their chat. */
    NativeChatActivity openChat() {
        ann = signedIn("13812345678", "Ann");
        bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        conv = backend.chat.direct(ann.id, bob.id);
        backend.chat.send(conv, bob.id, "你好");
        NativeChatActivity a = start("联系人");
        Ui.click("暂不开启");
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitForText("你好");
        return a;
    }

    /** A small file the picker hands back, as a content uri of the app's file provider. */
    Uri file(NativeChatActivity a, String name, byte[] data) throws Exception {
        File f = new File(a.getCacheDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return FileProvider.getUriForFile(a, a.getPackageName() + ".capture", f);
    }

    /** An MP4's start: its movie header says it lasts this many seconds. */
    static byte[] mp4(int seconds) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(3000);
        b.putInt(0).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    static byte[] jpeg(int w, int h) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Answers the picker the app started last with these uris. */
    void pick(NativeChatActivity a, Uri... uris) {
        Intent started = shadowOf(a).getNextStartedActivity();
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        Ui.idle();
    }

    /** Taps an item of the attach panel, opening the panel first if it is closed. */
    static void attach(String item) {
        if (Ui.find(item) == null) Ui.click("更多聊天功能");
        Ui.click(item);
    }

    List<Map<String, Object>> sent() {
        return backend.chat.messagesOf(conv).stream().filter(m -> m.get("sender_id").equals(ann.id)).toList();
    }

    @Test public void sendImagesReencodedOrOriginalAndFiles() throws Exception {
        NativeChatActivity a = openChat();
        byte[] photo = jpeg(40, 30);
        attach("相册");
        pick(a, file(a, "one.jpg", photo), file(a, "two.jpg", jpeg(30, 40)));
        Ui.click("发送");
        Ui.waitFor("two images", () -> sent().size() == 2);
        assertTrue(sent().stream().allMatch(m -> m.get("file_name").toString().startsWith("photo-") && m.get("file_mime").equals("image/jpeg")));

        attach("相册");
        pick(a, file(a, "three.jpg", photo));
        Ui.click("原图（文件较大，发送更慢）");
        Ui.click("发送");
        Ui.waitFor("the original", () -> sent().size() == 3);
        assertEquals("three.jpg", sent().get(2).get("file_name"));
        assertEquals((long) photo.length, ((Number) sent().get(2).get("file_size")).longValue());

        attach("文件");
        pick(a, file(a, "notes.txt", "hello".getBytes()));
        assertTrue(Ui.showsText("notes.txt · 5 B"));
        Ui.click("发送");
        Ui.waitFor("the file", () -> sent().size() == 4);
        assertEquals("notes.txt", sent().get(3).get("file_name"));
        Ui.waitForText("notes.txt");
        System.out.println(Ui.texts());
    }

    /** Presses the view, holds it for ms while the microphone hears something, moves up by dy pixels and lifts. */
    static void hold(NativeChatActivity a, String label, long ms, float dy) throws Exception {
        View v = Ui.find(label);
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 500, 0));
        Ui.idle();
        File[] clips = new File(a.getCacheDir(), "capture").listFiles((d, n) -> n.startsWith("voice-"));
        if (clips != null) for (File clip : clips) try (FileOutputStream out = new FileOutputStream(clip)) { out.write(new byte[2048]); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, 500 - dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 500 - dy, 0));
        Ui.idle();
    }

    static void longClick(String text) {
        View v = Ui.find(text);
        if (v == null) throw new AssertionError("no view \"" + text + "\" in:\n" + Ui.texts());
        while (!v.isLongClickable() && v.getParent() instanceof View parent) v = parent;
        v.performLongClick();
        Ui.idle();
    }

    @Test public void recordSendPlayAndTranscribeVoice() throws Exception {
        NativeChatActivity a = openChat();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.click("切换语音输入");
        hold(a, "按住说话", 2200, 0);
        Ui.waitFor("the clip", () -> sent().size() == 1);
        assertTrue(sent().get(0).get("file_name").toString().startsWith("语音-2秒-"));
        Ui.waitForText("▶ 语音 2″");

        String clip = backend.chat.sendFile(conv, bob.id, "语音-3秒-1.m4a", "audio/mp4", new byte[4096], "明天见");
        arrives("▶ 语音 3″");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Ui.click("▶ 语音 3″");
        Ui.waitForText("播放中");
        assertTrue(a.getSharedPreferences("voice-heard-" + conv, 0).getBoolean(clip, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(Ui.showsText("▶ 语音 3″"));

        longClick("▶ 语音 3″");
        Ui.click("转文字");
        Ui.waitForText("明天见");
    }

    @Test public void voiceNeedsTheMicrophoneAtLeastOneSecondAndIsCancelledBySlidingUp() throws Exception {
        NativeChatActivity a = openChat();
        Ui.click("切换语音输入");
        hold(a, "按住说话", 0, 0);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("发送语音需要麦克风权限", ShadowToast.getTextOfLatestToast());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hold(a, "按住说话", 600, 0);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        hold(a, "按住说话", 2000, a.dp(80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.waitFor("the uploads", () -> !a.uploading);
        assertEquals(0, sent().size());
        assertEquals(0, new File(a.getCacheDir(), "capture").listFiles().length);
    }

    /** Waits for the text while the main looper's clock runs on, so the app's delayed work (the debounced reload after a pushed change) runs. */
    static void arrives(String text) {
        Ui.waitFor(text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Ui.showsText(text);
        });
    }


    /** Two fingers on the view spread apart, as a pinch to zoom in. */
    static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 150 - 10 * step; at[0].y = 300;
            at[1].x = 210 + 10 * step; at[1].y = 300;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Where the user chooses to save: a content uri the app writes to. */
    Uri place(NativeChatActivity a, String name) throws Exception {
        return file(a, "saved-" + name, new byte[0]);
    }

    static byte[] read(NativeChatActivity a, Uri uri) throws Exception {
        try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test public void openAttachments() throws Exception {
        NativeChatActivity a = openChat();
        byte[] photo = jpeg(60, 40), report = "quarterly".getBytes();
        backend.chat.sendFile(conv, bob.id, "pic.jpg", "image/jpeg", photo, "");
        backend.chat.sendFile(conv, bob.id, "report.txt", "text/plain", report, "");
        byte[] video = mp4(3);
        backend.chat.sendFile(conv, bob.id, "clip.mp4", "video/mp4", video, "");
        arrives("report.txt");

        Ui.click("图片");
        ZoomableImageView image = (ZoomableImageView) Ui.shown().stream().filter(v -> v instanceof ZoomableImageView).findFirst().get();
        Ui.waitFor("the picture", () -> image.getDrawable() != null);
        pinch(image);
        assertTrue(image.scale > 1);
        Ui.click("下载");
        Uri saved = place(a, "pic.jpg");
        pick(a, saved);
        Ui.waitFor("the copy", () -> { try { return read(a, saved).length > 0; } catch (Exception e) { return false; } });
        assertArrayEquals(photo, read(a, saved));
        Ui.click("‹ 返回");

        Ui.click("report.txt");
        Ui.waitFor("the viewer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(report, read(a, view.getData()));

        Ui.waitForText("0:03");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Ui.click("视频消息，点击播放");
        TextureView screen = (TextureView) Ui.shown().stream().filter(v -> v instanceof TextureView).findFirst().get();
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        arrives(" / 0:03");
        // The media engine reads the video through the player's source, 256 KiB ranges at a time.
        byte[] head = new byte[16];
        assertEquals(video.length, a.audioController.source.getSize());
        a.audioController.source.readAt(0, head, 0, 16);
        assertArrayEquals(java.util.Arrays.copyOf(video, 16), head);
        dump();
        System.out.println(Ui.texts());
    }

    static void dump() {
        for (View v : Ui.shown()) if (!Ui.label(v).isEmpty() || v instanceof android.widget.ImageView) System.out.println(v.getClass().getSimpleName() + " [" + Ui.label(v) + "] " + v.isClickable() + " " + v.getWidth() + "x" + v.getHeight());
    }
}
