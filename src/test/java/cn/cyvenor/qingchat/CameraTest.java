/*
 * Tests the chat's capture screen, ChatCaptureActivity. openCamera seeds a direct chat, opens the
 * camera from the chat's 拍摄 entry, builds the activity from the recorded intent and waits until
 * its image capture exists. The shutter is driven with raw touch events: a quick press takes a
 * photo, and a held press records a video when the microphone is granted. returnFrom ends the
 * screen and replays its result into the home screen, and the backend's message list then shows
 * whether anything was sent.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import backend.Backend;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The in-app camera (ChatCaptureActivity on the CameraX stand-in): photo, video, switch, cancel. */
@Config(qualifiers = "w360dp-h1600dp")
public class CameraTest extends AppTest {
    Backend.User ann, bob;
    String conv;
    ActivityController<ChatCaptureActivity> camera;

    /** Ann signed in on her chat with Bob; the chat's 拍摄 opens the camera. */
    ChatCaptureActivity openCamera() {
        // Camera permission is granted up front so opening shows no prompt; only some tests also
        // grant RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ann = signedIn("13812345678", "Ann");
        bob = backend.addUser("13900001111", null, "secret123", "Bob");
        backend.social.befriend(ann.id, bob.id);
        conv = backend.chat.direct(ann.id, bob.id);
        backend.chat.send(conv, bob.id, "你好");
        start("联系人");
        Ui.click("暂不开启");
        Ui.waitForText("Bob");
        Ui.click("Bob");
        Ui.waitForText("你好");
        Ui.click("更多聊天功能");
        Ui.click("拍摄");
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChatCaptureActivity.class.getName(), intent.getComponent().getClassName());
        camera = Robolectric.buildActivity(ChatCaptureActivity.class, intent).setup();
        ChatCaptureActivity cam = camera.get();
        Ui.waitFor("the camera", () -> cam.imageCapture != null);
        return cam;
    }

    /** A touch on the view (the shutter), then the main looper runs what is due. */
    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // The event lands at (1, 1) with equal down and event times, so the length of a press
        // comes only from the looper time idled between the two touches.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        Ui.idle();
    }

    /** Hands the camera's result back to the chat, as the result launcher does. */
    void returnFrom(ChatCaptureActivity cam) {
        // The screen's lifecycle is ended before its result is replayed. The home screen receives
        // the camera's own intent as the request, along with the code and data the screen set.
        camera.pause().stop().destroy();
        shadowOf(home.get()).receiveResult(cam.getIntent(), shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        Ui.idle();
    }

    @Test public void takePhotoAndSendIt() throws Exception {
        ChatCaptureActivity cam = openCamera();
        View shutter = Ui.find("拍摄");
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        Ui.waitForText("照片已拍好");
        assertTrue(cam.outputFile.length() > 0);
        Ui.click("发送");
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // The result grants only read access to the captured file's URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, shadowOf(cam).getResultIntent().getFlags());
        returnFrom(cam);
        Ui.waitFor("the photo sent", () -> backend.chat.messagesOf(conv).size() == 2);
        // Index 1 is the new message after Bob's greeting at index 0.
        assertEquals("image/jpeg", backend.chat.messagesOf(conv).get(1).get("file_mime"));
    }

    @Test public void recordVideoByLongPressAndSendIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatCaptureActivity cam = openCamera();
        View shutter = Ui.find("拍摄");
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Holding for 400 ms already starts recording (see the next test). At 1500 ms the hint
        // reports one whole second recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(cam.recording);
        assertEquals("录制 1 秒 · 松开发送前预览", cam.hintText.getText().toString());
        touch(shutter, MotionEvent.ACTION_UP);
        Ui.waitForText("视频已录好，发送前可预览");
        assertTrue(cam.outputFile.getName().endsWith(".mp4"));
        Ui.click("发送");
        returnFrom(cam);
        Ui.waitFor("the video sent", () -> backend.chat.messagesOf(conv).size() == 2);
        assertEquals("video/mp4", backend.chat.messagesOf(conv).get(1).get("file_mime"));
    }

    @Test public void switchCameraIgnoredWhileRecordingAndCancel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatCaptureActivity cam = openCamera();
        assertEquals("0", cam.imageCapture.camera);
        Ui.click("切换摄像头");
        assertEquals("1", cam.imageCapture.camera);

        View shutter = Ui.find("拍摄");
        touch(shutter, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(cam.recording);
        // A switch during recording is ignored: the front flag and the video capture's camera stay
        // as they were.
        Ui.click("切换摄像头");
        assertTrue(cam.frontCamera);
        assertEquals("1", cam.videoCapture.camera);
        // A cancelled press throws the recording away: the hint returns to its default and no
        // output file is kept.
        touch(shutter, MotionEvent.ACTION_CANCEL);
        assertEquals(ChatCaptureActivity.HINT, cam.hintText.getText().toString());
        assertNull(cam.outputFile);

        Ui.click("关闭");
        assertTrue(cam.isFinishing());
        returnFrom(cam);
        // Closing sends nothing, so only the greeting remains.
        assertEquals(1, backend.chat.messagesOf(conv).size());
    }

    @Test public void captureRulesUploadRunningOtherChatAndNoMicrophone() throws Exception {
        ChatCaptureActivity cam = openCamera();
        View shutter = Ui.find("拍摄");
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Without the microphone, a held press records nothing; it shows a hint and asks for both
        // camera and microphone together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(cam.recording);
        assertEquals("录像需要麦克风权限，请允许后重新长按", cam.hintText.getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(cam).getLastRequestedPermission().requestedPermissions);
        touch(shutter, MotionEvent.ACTION_UP);

        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        Ui.waitForText("照片已拍好");
        Ui.click("发送");
        // The file is kept in a local first, and the checks below show that going back after 发送
        // deletes it and sends nothing.
        File photo = cam.outputFile;
        Ui.click("‹");
        returnFrom(cam);
        assertFalse(photo.exists());
        assertEquals(1, backend.chat.messagesOf(conv).size());

        // Marks the home screen as uploading. Clearing started activities first means any camera
        // start would appear as a new intent; instead the entry is refused with a toast.
        home.get().uploading = true;
        shadowOf(home.get()).clearNextStartedActivities();
        Ui.click("Bob");
        Ui.click("更多聊天功能");
        Ui.click("拍摄");
        assertEquals("文件正在上传，请稍候", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }
}
