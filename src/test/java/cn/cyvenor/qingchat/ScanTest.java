package cn.cyvenor.qingchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.chat.ApiClient;
import backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The QR scanner (Robolectric's camera, real journeyapps and zxing), my QR code and the academy. */
public class ScanTest extends AppTest {
    org.robolectric.android.controller.ActivityController<QingScanActivity> scanning;

    @Before public void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
    }

    NativeChatActivity home(String phone, String name) {
        signedIn(phone, name);
        NativeChatActivity a = start("暂不开启");
        Ui.click("暂不开启");
        return a;
    }

    /** The scanner the app opened, its preview running (the display hands the view its texture). */
    QingScanActivity scanner() {
        android.content.Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(QingScanActivity.class.getName(), intent.getComponent().getClassName());
        scanning = org.robolectric.Robolectric.buildActivity(QingScanActivity.class, intent).setup();
        QingScanActivity scan = scanning.get();
        Ui.idle();
        TextureView view = (TextureView) scan.barcodeView.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        Ui.waitFor("the camera preview", scan.barcodeView::isPreviewActive);
        return scan;
    }

    /** Holds a QR code of the text before the camera until the scanner has read it. */
    static void show(QingScanActivity scan, String text) throws Exception {
        java.lang.reflect.Field manager = scan.barcodeView.getCameraInstance().getClass().getDeclaredField("cameraManager");
        manager.setAccessible(true);
        Object cameraManager = manager.get(scan.barcodeView.getCameraInstance());
        java.lang.reflect.Field field = cameraManager.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(cameraManager);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = scan.barcodeView.getPreviewFramingRect();
        int side = Math.min(frame.width(), frame.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) if (code.get(x, y)) nv21[(frame.top + y) * size.width + frame.left + x] = 0;
        long end = System.currentTimeMillis() + 10_000;
        while (!scan.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue("the scanner read the code", scan.isFinishing());
    }

    /** Hands the scanner's result back to the home screen, as the result launcher does. */
    void returnFrom(QingScanActivity scan) {
        scanning.pause().stop().destroy();
        shadowOf(home.get()).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Ui.idle();
    }

    @Test public void scanHandleFromPlusMenuOpensThatUser() throws Exception {
        home("13812345678", "Ann");
        backend.user(backend.addUser("13900001111", null, "secret1", "Bob").id).handle = "bob_trader";
        Ui.click("添加");
        Ui.click("扫一扫");
        QingScanActivity scan = scanner();
        show(scan, "bob_trader");
        assertEquals("bob_trader", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
        returnFrom(scan);
        Ui.waitForText("期聊号：bob_trader");
        assertNotNull(Ui.find("添加好友"));
    }

    @Test public void scanDesktopLoginFromAddFriendAsksThenApproves() throws Exception {
        Backend.User ann = signedIn("13812345678", "Ann");
        start("暂不开启");
        Ui.click("暂不开启");
        String token = backend.desktopQr();
        Ui.click("添加");
        Ui.click("添加好友");
        Ui.click("扫一扫");
        QingScanActivity scan = scanner();
        show(scan, ApiClient.origin() + "/#desktopLogin=" + token);
        returnFrom(scan);
        Ui.waitForText("登录电脑端期聊");
        assertEquals("", backend.desktopLogin(token));
        Ui.click("确认登录");
        Ui.waitFor("the approval", () -> "已确认电脑登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ann.id, backend.desktopLogin(token));
        assertFalse(Ui.showsText("登录电脑端期聊"));
    }

    @Test public void scanLinksOpenContactJoinGroupOrShowText() throws Exception {
        Backend.User ann = signedIn("13812345678", "Ann");
        Backend.User bob = backend.addUser("13900001111", null, "secret1", "Bob");
        String invite = backend.social.groupInvite(bob.id, "黄金交流群");
        start("暂不开启");
        Ui.click("暂不开启");
        scanFromPlusMenu(ApiClient.origin() + "/#contact=" + bob.id);
        Ui.waitForText("期聊号：" + bob.handle);
        Ui.click("返回");

        scanFromPlusMenu(ApiClient.origin() + "/#groupInvite=" + invite);
        Ui.waitForText("黄金交流群 · 1 位成员");
        Ui.click("确认加入");
        Ui.waitForText("2 位成员");
        assertTrue(backend.chat.conversationsOf(ann.id).stream().anyMatch(c -> "黄金交流群".equals(c.get("title"))));
        Ui.click("‹");

        scanFromPlusMenu("BTC 68000");
        Ui.waitForText("扫描结果");
        assertTrue(Ui.showsText("BTC 68000"));
    }

    void scanFromPlusMenu(String text) throws Exception {
        Ui.click("添加");
        Ui.click("扫一扫");
        QingScanActivity scan = scanner();
        show(scan, text);
        returnFrom(scan);
    }
}
