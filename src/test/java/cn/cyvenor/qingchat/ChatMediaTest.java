package cn.cyvenor.qingchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
}
