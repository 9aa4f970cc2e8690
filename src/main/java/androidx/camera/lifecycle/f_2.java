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

import graphics.Insets;

import helpers.WindowUtils;

import insets.OnApplyWindowInsetsListener;
import insets.WindowInsetsCompat;

import java.util.List;

import org.webrtc.EglThread;

import profile.ProfileRefresh;

/**
 * One class serving several callback interfaces. Field a selects the behavior in the methods that
 * switch on it.
 */
public final class f_2 implements ProfileRefresh, function.Transform, ModeListener, OnApplyWindowInsetsListener, callback.ValueCallback, EglThread.ReleaseMonitor {

    public final int a;

    public f_2(int i) {
        this.a = i;
    }

    public f_2(f_2 other) {
        this.a = 1;
    }

    private void e() {
    }

    /**
     * Results per mode: 1 gives the shared g_2.b instance and 3 passes the input through. 17 gives
     * TRUE. 20 gives TRUE only if the list holds Boolean.TRUE, so FALSE for an empty list. 22 and
     * 23 give FALSE, and every other mode gives null.
     */
    @Override
    public Object apply_2(Object obj) {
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
    public void c(Object obj) {
        callback.CallbackValue value = (callback.CallbackValue) obj;
        int classInit = NativeChatActivity.CLASS_INIT;
    }

    @Override
    public void a(final SurfaceRequest surfaceRequest) {
        // The texture is sized to the requested resolution and detached from any GL context. It
        // only supplies the Surface handed to the request.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(surfaceRequest.b.getWidth(), surfaceRequest.b.getHeight());
        surfaceTexture.detachFromGLContext();
        final Surface surface = new Surface(surfaceTexture);
        // The callback gets both the surface and its texture and runs on the WindowUtils executor.
        surfaceRequest.b(surface, WindowUtils.executor(), new SurfaceCallback(surface, surfaceTexture, 0));
    }

    public void d() {
        switch (this.a) {
            case 11:
                int classInit = NativeChatActivity.CLASS_INIT;
                break;
            default:
                return;
        }
    }

    /**
     * Pads the view by the insets of the mask chosen by mode. The insets are returned unconsumed,
     * so child views still receive them.
     */
    @Override
    public WindowInsetsCompat b(View view, WindowInsetsCompat insets) {
        switch (this.a) {
            case 5:
                int defaultValue = AcademyActivity.defaultValue;
                Insets lstPadding = insets.a.f(527);
                view.setPadding(lstPadding.a, lstPadding.b, lstPadding.c, lstPadding.d);
                return insets;
            case 6:
                Insets lstPadding2 = insets.a.f(655);
                view.setPadding(lstPadding2.a, lstPadding2.b, lstPadding2.c, lstPadding2.d);
                return insets;
            case 7:
                Insets lstPadding3 = insets.a.f(655);
                view.setPadding(lstPadding3.a, lstPadding3.b, lstPadding3.c, lstPadding3.d);
                return insets;
            case 8:
                Insets lstPadding4 = insets.a.f(655);
                view.setPadding(lstPadding4.a, lstPadding4.b, lstPadding4.c, lstPadding4.d);
                return insets;
            case 9:
                Insets lstPadding5 = insets.a.f(655);
                view.setPadding(lstPadding5.a, lstPadding5.b, lstPadding5.c, lstPadding5.d);
                return insets;
            case 12:
                int classInit = NativeChatActivity.CLASS_INIT;
                Insets lstPadding6 = insets.a.f(655);
                view.setPadding(lstPadding6.a, lstPadding6.b, lstPadding6.c, lstPadding6.d);
                return insets;
            case 13:
                Insets lstPadding7 = insets.a.f(655);
                view.setPadding(lstPadding7.a, lstPadding7.b, lstPadding7.c, lstPadding7.d);
                return insets;
            default:
                int zero = QingScanActivity.ZERO;
                Insets lstPadding8 = insets.a.f(647);
                view.setPadding(lstPadding8.a, lstPadding8.b, lstPadding8.c, lstPadding8.d);
                return insets;
        }
    }

    /**
     * Release is delegated to EglThread.b.
     */
    @Override
    public boolean onRelease(EglThread eglThread) {
        return EglThread.b(eglThread);
    }
}
