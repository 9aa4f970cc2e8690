/*
 * Tests the QR scanner under Robolectric. A back camera and camera permission are prepared before
 * each test. The home screen opens the scanner, and helpers either feed the camera's preview
 * callback a frame holding a generated QR code, or answer the album request with a generated PNG.
 * The scanner's result is then handed back to the home screen by hand, and the tests check where
 * the app goes: a user's profile, a desktop-login prompt, a group invite, a plain text page or a
 * toast. The same setup covers the torch, the help dialog, the user's own QR code and the academy
 * page served through the WebView client.
 */
package cn.cyvenor.qingchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import app.chat.AcademyJsBridge;
import app.chat.ApiClient;
import backend.Backend;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner (Robolectric's camera, real journeyapps and zxing), my QR code and the academy. */
public class ScanTest extends AppTest {
    /**
     * Controller of the scanner opened last; returnFrom takes it through pause, stop and destroy.
     */
    ActivityController<QingScanActivity> scanning;

    @Before public void device() {
        // Camera 0 is registered as back-facing so the scanner has a camera to open, and CAMERA is
        // granted so no permission prompt appears.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
    }

    /** Ann, signed in, on the app's home screen. */
    Backend.User home() {
        Backend.User ann = signedIn("13812345678", "Ann");
        start("暂不开启");
        Ui.click("暂不开启");
        return ann;
    }

    /** The scanner the app opened, its preview running (the display hands the view its texture). */
    QingScanActivity scanner() {
        // The home activity only records the start request, so the test builds the scanner itself
        // from that intent; the class check fails fast if another screen was opened.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(QingScanActivity.class.getName(), intent.getComponent().getClassName());
        scanning = Robolectric.buildActivity(QingScanActivity.class, intent).setup();
        QingScanActivity scan = scanning.get();
        Ui.idle();
        // Robolectric gives the TextureView no surface, so one is attached and its listener told
        // it is available, which lets journeyapps open the camera and start the preview.
        TextureView view = (TextureView) scan.barcodeView.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        Ui.waitFor("the camera preview", scan.barcodeView::isPreviewActive);
        return scan;
    }

    /** The device camera the scanner opened (journeyapps keeps it in its camera manager). */
    static Camera camera(QingScanActivity scan) {
        // The device Camera sits two private fields deep, in the camera instance's manager; the
        // lookup depends on those field names.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan.barcodeView.getCameraInstance(), "cameraManager"), "camera");
    }

    /** Holds a QR code of the text before the camera until the scanner has read it. */
    static void show(QingScanActivity scan, String text) throws Exception {
        Camera camera = camera(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = scan.barcodeView.getPreviewFramingRect();
        // The code is a square of the framing rect's shorter side, so a 400×300 rect yields a
        // 300×300 code.
        int side = Math.min(frame.width(), frame.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size luma plane followed by a half-size chroma plane, hence
        // width×height×3/2 bytes; a 640×480 preview needs 460800. Filling with 0xFF makes the luma
        // white.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) if (code.get(x, y)) nv21[(frame.top + y) * size.width + frame.left + x] = 0;
        // The frame is fed again every 20 ms, with the main looper idled each time, until the
        // scanner finishes or 15 s pass.
        long end = System.currentTimeMillis() + 15_000;
        while (!scan.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue("the scanner read the code", scan.isFinishing());
    }

    /** Hands the scanner's result back to the home screen, as the result launcher does. */
    void returnFrom(QingScanActivity scan) {
        // The scanner is torn down first, so the home screen receives the result only after the
        // scanner is gone.
        scanning.pause().stop().destroy();
        // The request is matched by the scanner's own start intent, and the result code and data
        // are whatever the scanner set.
        shadowOf(home.get()).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Ui.idle();
    }

    @Test public void scanHandleFromPlusMenuOpensThatUser() throws Exception {
        home();
        // Bob gets a handle after he is created, so the scanned bare handle can be found by
        // search.
        backend.user(backend.addUser("13900001111", null, "secret1", "Bob").id).handle = "bob_trader";
        QingScanActivity scan = plusScanner();
        show(scan, "bob_trader");
        assertEquals("bob_trader", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
        returnFrom(scan);
        Ui.waitForText("期聊号：bob_trader");
        assertNotNull(Ui.find("添加好友"));
    }

    @Test public void scanDesktopLoginFromAddFriendAsksThenApproves() throws Exception {
        Backend.User ann = home();
        String token = backend.desktopQr();
        Ui.click("添加");
        Ui.click("添加好友");
        Ui.click("扫一扫");
        QingScanActivity scan = scanner();
        // The link is on the app's own API origin, with the desktop token in the fragment.
        show(scan, ApiClient.origin() + "/#desktopLogin=" + token);
        returnFrom(scan);
        Ui.waitForText("登录电脑端期聊");
        // Before confirmation the backend reports no user for the token (an empty string); after
        // it, the token maps to Ann's id.
        assertEquals("", backend.desktopLogin(token));
        Ui.click("确认登录");
        Ui.waitFor("the approval", () -> "已确认电脑登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ann.id, backend.desktopLogin(token));
        assertFalse(Ui.showsText("登录电脑端期聊"));
    }

    @Test public void scanLinksOpenContactJoinGroupOrShowText() throws Exception {
        Backend.User ann = home();
        Backend.User bob = backend.addUser("13900001111", null, "secret1", "Bob");
        String invite = backend.social.groupInvite(bob.id, "黄金交流群");
        scanFromPlusMenu(ApiClient.origin() + "/#contact=" + bob.id);
        Ui.waitForText("期聊号：" + bob.handle);
        Ui.click("返回");

        scanFromPlusMenu(ApiClient.origin() + "/#groupInvite=" + invite);
        // The invite page shows the group with one member before joining and two after.
        Ui.waitForText("黄金交流群 · 1 位成员");
        Ui.click("确认加入");
        Ui.waitForText("2 位成员");
        // Joining also gives Ann a conversation titled with the group's name.
        assertTrue(backend.chat.conversationsOf(ann.id).stream().anyMatch(c -> "黄金交流群".equals(c.get("title"))));
        Ui.click("‹");

        // Text that is neither a known link nor a handle ends on the result page, which shows it
        // unchanged.
        scanFromPlusMenu("BTC 68000");
        Ui.waitForText("扫描结果");
        assertTrue(Ui.showsText("BTC 68000"));
    }

    /** 添加 → 扫一扫: the scanner it opens. */
    QingScanActivity plusScanner() {
        Ui.click("添加");
        Ui.click("扫一扫");
        return scanner();
    }

    void scanFromPlusMenu(String text) throws Exception {
        QingScanActivity scan = plusScanner();
        show(scan, text);
        returnFrom(scan);
    }

    /** Picks a photo in the album the scanner opened: a PNG of the text's QR code, or a blank one. */
    void pick(QingScanActivity scan, String text) throws Exception {
        Intent request = shadowOf(scan).getNextStartedActivity();
        // The scanner asks for an image with GET_CONTENT; the test answers that request with a
        // file URI instead of a picker.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 800; y++) for (int x = 0; x < 600; x++) image.setRGB(x, y, 0xFFFFFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 500, 500);
            // A 500×500 code at (50,150) inside the 600×800 white image leaves 50 px of white on
            // each side and 150 px above and below, since 600−550=50 and 800−650=150.
            for (int y = 0; y < 500; y++) for (int x = 0; x < 500; x++) if (code.get(x, y)) image.setRGB(50 + x, 150 + y, 0);
        }
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", file);
        shadowOf(scan).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The scanner's busy flag stays set while the photo is read; waiting for it keeps the next
        // assertions from running early.
        Ui.waitFor("the photo read", () -> !scan.busy);
    }

    @Test public void decodeQrFromAlbumPhoto() throws Exception {
        home();
        QingScanActivity scan = plusScanner();
        Ui.click("相册");
        // Opening the album stops the preview. A failed read shows a toast and restarts both the
        // preview and the overlay's scanning state.
        assertFalse(scan.barcodeView.isPreviewActive());
        pick(scan, null);
        assertEquals("未识别到二维码，请选择清晰图片", ShadowToast.getTextOfLatestToast());
        Ui.waitFor("the camera again", scan.barcodeView::isPreviewActive);
        assertTrue(scan.overlayView.scanning);
        Ui.click("相册");
        pick(scan, "see you at the gold desk");
        returnFrom(scan);
        Ui.waitForText("扫描结果");
        assertTrue(Ui.showsText("see you at the gold desk"));
    }

    @Test public void scanRulesCancelUnknownHandleAndTooLong() throws Exception {
        home();
        QingScanActivity scan = plusScanner();
        Ui.click("返回");
        returnFrom(scan);
        // Leaving the scanner with its back button returns no usable result, and nothing is
        // toasted.
        assertNull(ShadowToast.getTextOfLatestToast());

        scanFromPlusMenu("nobody_here");
        // An unknown handle is searched on the backend before the not-found toast appears, so the
        // test waits for it.
        Ui.waitFor("the search", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未找到这个期聊号对应的用户", ShadowToast.getTextOfLatestToast());

        scan = plusScanner();
        Ui.click("相册");
        // 4097 characters are refused after the result reaches the home screen: a toast appears
        // and no result page opens.
        pick(scan, "A".repeat(4097));
        returnFrom(scan);
        assertEquals("二维码内容过长", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.showsText("扫描结果"));
    }

    @Test public void torchAndScanHelpWithItsSettings() throws Exception {
        home();
        QingScanActivity scan = plusScanner();
        Ui.click("切换手电筒");
        // By default Robolectric reports no flash feature, so the first tap only toasts and the
        // label keeps its off text.
        assertEquals("设备不支持闪光灯", ShadowToast.getTextOfLatestToast());
        assertEquals("轻触照亮", scan.torchLabel.getText().toString());

        // Once the feature is reported, the tap sets flash mode "on" on the device camera,
        // asynchronously, and the label switches to its off action.
        shadowOf(scan.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        Ui.click("切换手电筒");
        Camera camera = camera(scan);
        Ui.waitFor("the torch", () -> "on".equals(camera.getParameters().getFlashMode()));
        assertEquals("轻触关闭", scan.torchLabel.getText().toString());

        Ui.click("扫码帮助");
        Ui.waitForText("保持二维码完整、光线充足");
        // The help dialog pauses the overlay and stops the preview. Its settings button opens this
        // package's app-details screen, closes the dialog, restarts the preview and resets the
        // torch label.
        assertFalse(scan.overlayView.scanning);
        Ui.waitFor("the camera to stop", () -> !scan.barcodeView.isPreviewActive());
        Ui.click("系统设置");
        Intent settings = shadowOf(scan).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + scan.getPackageName(), settings.getDataString());
        assertNull(scan.dialog);
        Ui.waitFor("the camera again", scan.barcodeView::isPreviewActive);
        assertEquals("轻触照亮", scan.torchLabel.getText().toString());
    }

    /** The text of the QR code the shown dialog draws. */
    static String qrShown() throws Exception {
        Bitmap bitmap = null;
        // The last ImageView showing a bitmap wins. Its pixels go through zxing's binarizer and QR
        // reader, which recover the encoded text.
        for (View v : Ui.shown()) if (v instanceof ImageView i && i.getDrawable() instanceof BitmapDrawable d) bitmap = d.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test public void myQrCodeInScannerAndOnAddFriend() throws Exception {
        Backend.User ann = home();
        QingScanActivity scan = plusScanner();
        Ui.click("我的二维码");
        Ui.waitForText(ann.handle);
        assertEquals(ann.handle, qrShown());
        assertFalse(scan.overlayView.scanning);
        Ui.click("关闭");
        Ui.waitFor("the camera again", scan.barcodeView::isPreviewActive);
        Ui.click("返回");
        returnFrom(scan);

        Ui.click("添加");
        Ui.click("添加好友");
        Ui.waitForText("我的期聊号：" + ann.handle);
        Ui.click("我的二维码");
        Ui.waitForText("关闭");
        assertEquals(ann.handle, qrShown());
    }

    @Test public void myQrCodeWithoutHandle() throws Exception {
        // Clearing the handle on the backend user makes add-friend show no handle and refuse the
        // QR dialog.
        home().handle = "";
        Ui.click("添加");
        Ui.click("添加好友");
        Ui.waitForText("尚未设置期聊号");
        Ui.click("我的二维码");
        assertEquals("请等待期聊号加载后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.showsText("关闭"));

        Ui.click("扫一扫");
        QingScanActivity scan = scanner();
        Ui.click("我的二维码");
        // In the scanner the profile is fetched first, which sets busy; the hint text then
        // replaces any dialog.
        Ui.waitFor("the profile", () -> !scan.busy);
        assertEquals("请先设置期聊号", scan.hintView.getText().toString());
        assertNull(scan.dialog);
    }

    @Test public void tradingAcademyOpensFromHomeCardAndItsBackCloses() throws Exception {
        home();
        Ui.click("交易学院");
        AcademyActivity academy = next(AcademyActivity.class);
        ShadowWebView web = shadowOf(academy.webView);
        // The academy is opened at a fixed address served by the WebView client itself.
        assertEquals("https://academy.app.example/academy.html", web.getLastLoadedUrl());
        // What the WebView gets for that address: the bundled page, whose back button calls the bridge.
        String html = new String(fetch(academy, web.getLastLoadedUrl()).getData().readAllBytes(), "UTF-8");
        assertTrue(html.contains("<h1>交易学院</h1>") && html.contains("\"AcademyBridge\""));
        // Other paths under the same host get a 404, and outside addresses are taken over by
        // shouldOverrideUrlLoading returning true, so the WebView does not load them.
        assertEquals(404, fetch(academy, "https://academy.app.example/other.html").getStatusCode());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(academy.webView, request("https://example.com/")));

        ((AcademyJsBridge) web.getJavascriptInterface("AcademyBridge")).back();
        // The bridge's back is called directly, as the page's button would call it through the
        // JavaScript interface; the activity finishes after the looper idles.
        Ui.idle();
        assertTrue(academy.isFinishing());
    }

    static WebResourceResponse fetch(AcademyActivity academy, String url) {
        return shadowOf(academy.webView).getWebViewClient().shouldInterceptRequest(academy.webView, request(url));
    }

    static WebResourceRequest request(String url) {
        // Builds a request whose only varying part is the URL; the other getters return fixed
        // main-frame GET values with no gesture, redirect or headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
