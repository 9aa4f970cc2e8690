/*
 * Handles taps on the call screen's control buttons, with one instance per button and an action
 * code that picks the behaviour. Codes 0 and 2 flip mute or camera state on the CallActivity,
 * codes 1, 4 and 5 pass speaker, accept and hang-up requests to it, and code 3 asks the camera
 * capturer to switch. Any other code swaps which video is shown large. Mute, camera and
 * camera-switch taps do nothing when there is no session. Media tracks are touched only while the
 * session is open, but the on-screen state flips either way.
 */
package app.chat;

import android.view.View;

import cn.cyvenor.qingchat.CallActivity;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStreamTrack;

public final class CallControlListener implements View.OnClickListener {
    /**
     * Codes 0 to 5 have their own branches; any other value falls through to the default layout
     * swap.
     */
    public final int action;
    public final CallActivity call;

    public CallControlListener(CallActivity call, int action) {
        this.action = action;
        this.call = call;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                WebRtcCallSession session = call.session;
                if (session != null) {
                    boolean wasMuted = call.muted;
                    call.muted = !wasMuted;
                    MediaStreamTrack track = session.audioTrack;
                    if (track != null && !session.closed) {
                        // The track's enabled flag takes the old muted value: a muted call (true)
                        // gets its audio enabled again, and an unmuted one gets it disabled.
                        track.setEnabled(wasMuted);
                    }
                    call.muteButton.setText(call.muted ? "取消静音" : "静音");
                    call.muteButton.setSelected(call.muted);
                    return;
                }
                return;
            }
            case 1:
                call.setSpeaker(!call.speakerOn);
                return;
            case 2: {
                WebRtcCallSession session = call.session;
                if (session != null) {
                    // Flips cameraOn and keeps the new value, so false becomes true and enables
                    // the local video track.
                    boolean videoEnabled = call.cameraOn ^= true;
                    MediaStreamTrack videoTrack = session.localVideoTrack;
                    if (videoTrack != null && !session.closed) {
                        videoTrack.setEnabled(videoEnabled);
                    }
                    call.videoOffButton.setText(call.cameraOn ? "关闭视频" : "开启视频");
                    call.videoOffButton.setSelected(!call.cameraOn);
                    call.localHint.setText(call.cameraOn ? "你的画面" : "摄像头已关闭");
                    // INVISIBLE hides the preview but keeps its layout space, unlike GONE.
                    call.localRenderer.setVisibility(call.cameraOn ? View.VISIBLE : View.INVISIBLE);
                    call.updateLayoutForMode();
                    return;
                }
                return;
            }
            case 3: {
                WebRtcCallSession session = call.session;
                if (session != null) {
                    CameraVideoCapturer capturer = session.capturer;
                    if (capturer != null && !session.closed) {
                        capturer.switchCamera(new CameraSwitchListener(session));
                    }
                }
                return;
            }
            case 4: {
                boolean callActive = CallActivity.callActive;
                call.acceptCall();
                return;
            }
            case 5:
                if (call.ended) {
                    call.finish();
                } else {
                    boolean incoming = call.incoming;
                    // An incoming call that was never answered ends as a rejection; every other
                    // case ends as a normal hang-up.
                    call.endWithReason(incoming && !call.answered ? "reject" : "hangup", incoming && !call.answered ? "已拒绝通话" : "通话已结束");
                }
                return;
            default:
                // The large and small views are only swapped during a live call.
                if (call.connected && !call.ended) {
                    call.localLarge ^= true;
                    call.updateLayoutForMode();
                }
        }
    }
}
