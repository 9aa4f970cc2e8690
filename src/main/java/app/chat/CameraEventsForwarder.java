/*
 * Turns WebRTC camera failure events into user-facing error text on the owning call session, while
 * close, opening and first-frame events are ignored.
 */
package app.chat;

import org.webrtc.CameraVideoCapturer;

public final class CameraEventsForwarder implements CameraVideoCapturer.CameraEventsHandler {
    public final WebRtcCallSession session;

    public CameraEventsForwarder(WebRtcCallSession session) {
        this.session = session;
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onCameraClosed() {
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onCameraDisconnected() {
        this.session.reportError("摄像头已断开");
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onCameraError(String error) {
        // The library's error string is dropped, so the user gets the same fixed text about the
        // camera being busy or unusable whatever the cause.
        this.session.reportError("摄像头无法使用，请检查是否被其他应用占用");
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onCameraFreezed(String error) {
        // A frozen feed goes through the same reportError path as a disconnect, only with
        // different text.
        this.session.reportError("摄像头画面中断");
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onCameraOpening(String cameraName) {
    }

    @Override // org.webrtc.CameraVideoCapturer.CameraEventsHandler
    public final void onFirstFrameAvailable() {
    }
}
