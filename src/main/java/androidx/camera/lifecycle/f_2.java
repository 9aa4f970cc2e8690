/*
 * Bundles several callback interfaces into one class whose behavior is picked by the int a passed
 * to the constructor. apply maps values for a fixed set of codes, onApplyWindowInsets pads a view
 * by window insets, a hands a new Surface to a SurfaceRequest, and onRelease delegates to
 * EglThread. A code that a method does not list falls to that method's default branch.
 */
package androidx.camera.lifecycle;

import adapter.SurfaceCallback;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.View;

import cameracore.ModeListener;
import cameracore.SurfaceRequest;

import capture.CaptureTask;
import capture.ScreenFlashTask;

import cn.cyvenor.qingchat.AcademyActivity;
import cn.cyvenor.qingchat.NativeChatActivity;
import cn.cyvenor.qingchat.QingScanActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import util.WindowUtils;

import java.util.List;

import org.webrtc.EglThread;

import profile.ProfileRefresh;

public final class f_2 implements ProfileRefresh, androidx.arch.core.util.Function, ModeListener, OnApplyWindowInsetsListener, ActivityResultCallback, EglThread.ReleaseMonitor {

    /**
     * Code read by apply, d and onApplyWindowInsets; it is final, so an instance never changes
     * behavior.
     */
    public final int a;

    public f_2(int i) {
        this.a = i;
    }

    /**
     * The argument is ignored and the new instance always gets code 1.
     */
    public f_2(f_2 other) {
        this.a = 1;
    }

    private void e() {
    }

    /**
     * Case 1 ignores its input and returns the shared g_2 instance, and 3 returns its input. 17
     * always yields TRUE, and 20 yields TRUE only when the list holds a TRUE, so an empty list
     * gives FALSE. 22 and 23 yield FALSE whatever the capture result, while 18 and the default
     * yield null.
     */
    @Override
    public Object apply(Object obj) {
        switch (this.a) {
            case 1: {
                Void value = (Void) obj;
                return g_2.b;
            }
            case 3:
                return obj;
            case 17: {
                Void value = (Void) obj;
                return Boolean.TRUE;
            }
            case 18: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                return null;
            }
            case 20:
                return Boolean.valueOf(((List) obj).contains(Boolean.TRUE));
            case 22: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                int flag = ScreenFlashTask.g;
                return Boolean.FALSE;
            }
            case 23: {
                TotalCaptureResult result = (TotalCaptureResult) obj;
                int flag = CaptureTask.CLASS_INIT;
                return Boolean.FALSE;
            }
            default: {
                List list = (List) obj;
                return null;
            }
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult value = (ActivityResult) obj;
    }

    /**
     * Serves the request with a Surface backed by a new SurfaceTexture sized from request.b's
     * width and height. The texture is detached from GL right after creation so it is not tied to
     * any context current on this thread. The SurfaceCallback gets both surface and texture and is
     * given WindowUtils.executor().
     */
    @Override
    public void a(final SurfaceRequest surfaceRequest) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(surfaceRequest.b.getWidth(), surfaceRequest.b.getHeight());
        surfaceTexture.detachFromGLContext();
        final Surface surface = new Surface(surfaceTexture);
        surfaceRequest.b(surface, WindowUtils.executor(), new SurfaceCallback(surface, surfaceTexture, 0));
    }

    public void d() {
        switch (this.a) {
            case 11:
                break;
            default:
                return;
        }
    }

    /**
     * Pads the view by the chosen inset types and returns the insets unconsumed, so child views
     * still receive them. Codes 6 to 9, 12 and 13 share one type mask, and code 5 and the default
     * each use another.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.a) {
            case 5:
                Insets lstPadding = insets.getInsets(527);
                view.setPadding(lstPadding.left, lstPadding.top, lstPadding.right, lstPadding.bottom);
                return insets;
            case 6:
                Insets lstPadding2 = insets.getInsets(655);
                view.setPadding(lstPadding2.left, lstPadding2.top, lstPadding2.right, lstPadding2.bottom);
                return insets;
            case 7:
                Insets lstPadding3 = insets.getInsets(655);
                view.setPadding(lstPadding3.left, lstPadding3.top, lstPadding3.right, lstPadding3.bottom);
                return insets;
            case 8:
                Insets lstPadding4 = insets.getInsets(655);
                view.setPadding(lstPadding4.left, lstPadding4.top, lstPadding4.right, lstPadding4.bottom);
                return insets;
            case 9:
                Insets lstPadding5 = insets.getInsets(655);
                view.setPadding(lstPadding5.left, lstPadding5.top, lstPadding5.right, lstPadding5.bottom);
                return insets;
            case 12:
                Insets lstPadding6 = insets.getInsets(655);
                view.setPadding(lstPadding6.left, lstPadding6.top, lstPadding6.right, lstPadding6.bottom);
                return insets;
            case 13:
                Insets lstPadding7 = insets.getInsets(655);
                view.setPadding(lstPadding7.left, lstPadding7.top, lstPadding7.right, lstPadding7.bottom);
                return insets;
            default:
                Insets lstPadding8 = insets.getInsets(647);
                view.setPadding(lstPadding8.left, lstPadding8.top, lstPadding8.right, lstPadding8.bottom);
                return insets;
        }
    }

    /**
     * The release decision is left entirely to the static EglThread.b check.
     */
    @Override
    public boolean onRelease(EglThread eglThread) {
        return EglThread.b(eglThread);
    }
}
