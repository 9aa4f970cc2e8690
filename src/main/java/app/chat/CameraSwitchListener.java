/*
 * Relays WebRTC camera-switch results onto the call session's main handler: success posts a
 * deferred action carrying the front-facing flag, and failure posts a dispatcher task.
 */
package app.chat;

import org.webrtc.CameraVideoCapturer;

import app.capture.TaskDispatcher;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
  public final WebRtcCallSession owner;

  public CameraSwitchListener(WebRtcCallSession session) {
    owner = session;
  }

  @Override
  public final void onCameraSwitchDone(boolean front) {
    owner.mainHandler.post(new DeferredAction3(this, front, 2));
  }

  @Override
  public final void onCameraSwitchError(String message) {
    owner.mainHandler.post(new TaskDispatcher(24, this));
  }
}
