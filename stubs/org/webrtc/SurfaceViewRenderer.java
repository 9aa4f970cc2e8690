// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView: nothing is drawn, so the render settings are no-ops. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Not in the library: whether the picture is drawn mirrored, for tests to read. */
    public boolean mirrored() {
        return mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void release() {
    }

    // a stands in for the library's internal member that the bundled copy of its code
    // (TtsPostRunnable default) calls.
    public static void a(SurfaceViewRenderer renderer, int width, int height) {
    }
}
