// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/** A capturer with no frames: it knows its camera and whether it is capturing. */
final class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String cameraName;
    private boolean capturing;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    /** Moves to the next camera the enumerator lists, as the library does. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        final String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        if (!capturing) {
            switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
            return;
        }
        cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
        switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }
}
