/*
 * Builds a full-screen QR scanner entirely in code: a camera preview with an overlay, a top bar,
 * hint texts, a torch button and a bottom menu, with clicks and results routed to helper listener
 * objects that each take this activity and a small integer. Camera access is checked on every
 * resume, and live decoding starts only while the activity is resumed, not finished, not busy, has
 * no dialog showing and holds the camera permission. Pausing releases the camera and resets the
 * torch. A decoded text leaves through finishWithResult, at most once, and decodeQrFromBitmap
 * decodes a still image independently of the camera.
 */
package cn.cyvenor.qingchat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.lifecycle.f_2;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.journeyapps.barcodescanner.BarcodeView;

import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.ApiClient;
import app.chat.CameraStateListener;
import app.chat.IconView2;
import app.chat.QrScanCallback;
import app.chat.ScanActionRunnable;
import app.chat.ScanActivityClickListener;
import app.chat.ScanLayoutListener;
import app.chat.ScanOverlayView;
import app.chat.TaggedClickListener;

import app.chat.ChatUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;

import com.journeyapps.barcodescanner.camera.CameraSettings;

import com.google.zxing.common.HybridBinarizer;

public final class QingScanActivity extends ComponentActivity {
    /**
     * Shut down with shutdownNow in onDestroy, so queued tasks are dropped and running ones are
     * interrupted when the screen goes away.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Closed in onDestroy; it is never reopened, so it must not be used after the activity is
     * destroyed.
     */
    public final ApiClient resources = new ApiClient();
    public ActivityResultLauncher permissionLauncher;
    public ActivityResultLauncher photoLauncher;
    public BarcodeView barcodeView;
    public ScanOverlayView overlayView;
    public TextView hintView;
    public TextView torchLabel;
    public Dialog dialog;
    /**
     * Persisted under the key "requested" and restored in onCreate, so a recreated activity does
     * not prompt for the camera a second time.
     */
    public boolean permissionRequested;
    /**
     * Set true only between onResume and onPause; both startScanning and finishWithResult refuse
     * to act while it is false.
     */
    public boolean resumed;
    public boolean busy;
    public boolean torchOn;
    /**
     * Set by onDestroy and by finishWithResult; once true, no new scan can start and no second
     * result can be delivered.
     */
    public boolean finished;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionRequested = savedInstanceState != null && savedInstanceState.getBoolean("requested");
        // Launchers are registered in onCreate because AndroidX only accepts registration before
        // the activity reaches STARTED.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new QrScanCallback(this, 0));
        photoLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new QrScanCallback(this, 2));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF202825);
        FrameLayout cameraArea = new FrameLayout(this);
        barcodeView = new BarcodeView(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // The decoder accepts QR_CODE only, tries harder, and decodes payload bytes as UTF-8.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE), hints, "UTF-8", 2));
        CameraSettings settings = barcodeView.getCameraSettings();
        settings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        // The settings are written back here, before startScanning first resumes the view and
        // opens the camera.
        barcodeView.setCameraSettings(settings);
        cameraArea.addView(barcodeView, new FrameLayout.LayoutParams(-1, -1));
        overlayView = new ScanOverlayView(this);
        // Added after the BarcodeView, so the overlay draws on top of the preview; -1 is
        // MATCH_PARENT.
        cameraArea.addView(overlayView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(cameraArea, new FrameLayout.LayoutParams(-1, -1));
        root.addOnLayoutChangeListener(new ScanLayoutListener(this, cameraArea));

        LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = createTextView(0x22, "\u2039");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(new ScanActivityClickListener(this, 0));
        // Values are dp converted by dpToPx; 0x38 is 56 dp, or 154 px at density 2.75.
        top.addView(back, new LinearLayout.LayoutParams(dpToPx(0x38), dpToPx(0x38)));
        TextView title = createTextView(0x16, "扫一扫");
        title.setGravity(Gravity.CENTER);
        // A width of 0 with weight 1.0 lets the title take all space left between the two 56 dp
        // buttons, which keeps it centred.
        top.addView(title, new LinearLayout.LayoutParams(0, dpToPx(0x38), 1.0F));
        FrameLayout help = new FrameLayout(this);
        help.addView(new IconView2(this, "help", -0x1), new FrameLayout.LayoutParams(dpToPx(0x1a), dpToPx(0x1a), Gravity.CENTER));
        help.setContentDescription("扫码帮助");
        help.setOnClickListener(new ScanActivityClickListener(this, 1));
        top.addView(help, new LinearLayout.LayoutParams(dpToPx(0x38), dpToPx(0x38)));
        ui.addView(top);

        View spacerTop = new View(this);
        // This weighted spacer absorbs the free height, pushing the hint, torch and bottom menu to
        // the bottom of the screen.
        ui.addView(spacerTop, new LinearLayout.LayoutParams(1, 0, 1.0F));
        hintView = createTextView(0x10, "将二维码放入框内，即可自动识别");
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dpToPx(0x10), dpToPx(0x8), dpToPx(0x10), dpToPx(0x5));
        ui.addView(hintView);
        TextView sub = createTextView(0xd, "支持好友期聊号及群聊邀请二维码");
        sub.setTextColor(-0x333334);
        sub.setGravity(Gravity.CENTER);
        ui.addView(sub);

        LinearLayout torchWrap = new LinearLayout(this);
        torchWrap.setOrientation(LinearLayout.VERTICAL);
        torchWrap.setGravity(Gravity.CENTER);
        torchWrap.setPadding(0, dpToPx(0x16), 0, dpToPx(0x14));
        FrameLayout torch = new FrameLayout(this);
        GradientDrawable torchBg = ChatUtils.solidDrawable(0x22444444);
        torchBg.setCornerRadius(dpToPx(0x1e));
        torchBg.setStroke(dpToPx(1), -0x4b4046);
        torch.setBackground(torchBg);
        torch.addView(new IconView2(this, "torch", -0x1), new FrameLayout.LayoutParams(dpToPx(0x1c), dpToPx(0x1c), Gravity.CENTER));
        torch.setContentDescription("切换手电筒");
        torch.setOnClickListener(new ScanActivityClickListener(this, 2));
        torchWrap.addView(torch, new LinearLayout.LayoutParams(dpToPx(0x38), dpToPx(0x38)));
        torchLabel = createTextView(0xd, "轻触照亮");
        torchLabel.setGravity(Gravity.CENTER);
        torchLabel.setPadding(0, dpToPx(0x8), 0, 0);
        torchWrap.addView(torchLabel);
        ui.addView(torchWrap);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bottomBg = new GradientDrawable();
        bottomBg.setColor(-0x4aefeaed);
        // The eight radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top corners are rounded, at 22 dp.
        bottomBg.setCornerRadii(new float[]{
            dpToPx(0x16), dpToPx(0x16), dpToPx(0x16), dpToPx(0x16), 0f, 0f, 0f, 0f
        });
        bottom.setBackground(bottomBg);
        bottom.setPadding(dpToPx(0xc), dpToPx(0x16), dpToPx(0xc), dpToPx(0x1e));
        addMenuItem(bottom, new ScanActionRunnable(this, 0), "photo", "相册", false);
        addMenuItem(bottom, new ScanActionRunnable(this, 1), "scan", "扫一扫", true);
        addMenuItem(bottom, new ScanActionRunnable(this, 2), "qr", "我的二维码", false);
        ui.addView(bottom);
        root.addView(ui, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // With decor fitting off, content draws under the system bars, so the insets listener
        // attached to ui has to keep the controls out from under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        f_2 insets = new f_2(0x10);
        ViewCompat.setOnApplyWindowInsetsListener(ui, insets);
        getWindow().setStatusBarColor(0xFF202825);
        getWindow().setNavigationBarColor(-0xefeaed);
        // Light status bar and light navigation bar appearance both switched off
        Window window = getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        Window navigationWindow = getWindow();
        new WindowInsetsControllerCompat(navigationWindow, navigationWindow.getDecorView()).setAppearanceLightNavigationBars(false);
        // The state listener is attached last, after every view it may touch has been created.
        barcodeView.addStateListener(new CameraStateListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // 0 is PackageManager.PERMISSION_GRANTED. Without it, the system prompt is launched only
        // once, and afterwards the hint text reports the refusal instead.
        if (checkSelfPermission("android.permission.CAMERA") == 0) {
            startScanning();
        } else if (!permissionRequested) {
            permissionRequested = true;
            permissionLauncher.launch("android.permission.CAMERA");
        } else {
            hintView.setText("未允许相机，可点击扫一扫重试或使用相册");
        }
    }

    @Override
    public final void onPause() {
        // resumed is cleared before the camera stops, so a decode result arriving during the pause
        // is rejected by finishWithResult.
        resumed = false;
        stopScanning();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("requested", permissionRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Setting finished first makes any late startScanning or finishWithResult call a no-op.
        finished = true;
        executor.shutdownNow();
        resources.close();
        if (dialog != null) {
            // Dismissing here keeps an open dialog from outliving its window.
            dialog.dismiss();
        }
        super.onDestroy();
    }

    public final void startScanning() {
        // Each guard lets this method be called freely from callbacks; it quietly does nothing
        // unless scanning can really start.
        if (!resumed || finished || busy) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (checkSelfPermission("android.permission.CAMERA") != 0) {
            return;
        }
        // Restores the default hint, replacing any permission-refusal message shown earlier.
        hintView.setText("将二维码放入框内，即可自动识别");
        barcodeView.resume();
        // decodeSingle delivers only one result and then stops decoding, so each call arms exactly
        // one scan.
        barcodeView.decodeSingle(new QrScanCallback(this, 1));
        overlayView.scanning = true;
        // Redraws the overlay so it reflects the scanning flag.
        overlayView.invalidate();
    }

    public final void stopScanning() {
        // The null checks tolerate a call before onCreate has built the views.
        if (barcodeView != null) {
            barcodeView.setTorch(false);
            barcodeView.pause();
        }
        // The torch is turned off before pausing, so the flag and label are reset to match the
        // hardware state.
        torchOn = false;
        if (torchLabel != null) {
            torchLabel.setText("轻触照亮");
        }
        if (overlayView != null) {
            overlayView.scanning = false;
        }
    }

    public final void finishWithResult(String result) {
        if (finished || !resumed || busy) {
            return;
        }
        // The flag is set before anything else, so a duplicate decode callback returns at the
        // first guard.
        finished = true;
        stopScanning();
        Intent intent = new Intent()
            .putExtra("SCAN_RESULT", result)
            .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The caller receives the decoded text under SCAN_RESULT, with SCAN_RESULT_FORMAT fixed to
        // QR_CODE.
        setResult(RESULT_OK, intent);
        finish();
    }

    public final int dpToPx(int value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales dp by screen density and rounds; for example, 22 dp at density 1.5 gives 33 px,
        // and 0 stays 0.
        return Math.round(value * metrics.density);
    }

    public final TextView createTextView(int sp, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        // The int overload takes scaled pixels, so sp values are used as given.
        view.setTextSize(sp);
        // -0x1 has all 32 bits set, which is opaque white.
        view.setTextColor(-0x1);
        return view;
    }

    public final void addMenuItem(
        LinearLayout parent,
        Runnable action,
        String icon,
        String label,
        boolean selected
    ) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // The icon and label share one colour, so a selected item is tinted consistently.
        int color = selected ? -0xae1a49 : -0x1;
        item.addView(new IconView2(this, icon, color), new LinearLayout.LayoutParams(dpToPx(0x1b), dpToPx(0x1b)));
        TextView text = createTextView(0xe, label);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(color);
        text.setPadding(0, dpToPx(0xa), 0, 0);
        item.addView(text);
        item.setContentDescription(label);
        item.setOnClickListener(new TaggedClickListener(this, action, 0x3));
        ChatUtils.addSized(0, -2, 1f, parent, item);
    }

    /**
     * Static and independent of activity state; it throws NotFoundException only when both the
     * normal and the inverted pass find no QR code.
     */
    public static String decodeQrFromBitmap(Bitmap bitmap) throws NotFoundException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Copies ARGB pixels row by row with a stride equal to the width; a 4000×3000 image needs
        // 12 million ints, about 48 MB.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // HybridBinarizer thresholds in local blocks, which copes with the uneven lighting
            // common in photos.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException exception) {
            // Retry with inverted colors for light-on-dark codes
            reader.reset();
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new InvertedLuminanceSource(source))), hints).getText();
        }
    }
}
