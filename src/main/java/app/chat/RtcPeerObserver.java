/*
 * Receives WebRTC peer connection callbacks and passes the few it uses to the call session's
 * mainHandler, so their handling runs there rather than on the thread that delivered the callback.
 * Incoming video tracks go with the renderer to a TaskRunnable. Connection state changes and new
 * ICE candidates go to UiTask. Completion of ICE gathering posts a TaskDispatcher. All other
 * callbacks do nothing.
 */
package app.chat;

import app.capture.TaskDispatcher;
import app.media.TaskRunnable;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public final class RtcPeerObserver implements PeerConnection.Observer {
    public final WebRtcCallSession host;
    public final SurfaceViewRenderer renderer;

    public RtcPeerObserver(WebRtcCallSession webRtcCallSession, SurfaceViewRenderer surfaceViewRenderer) {
        this.host = webRtcCallSession;
        this.renderer = surfaceViewRenderer;
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
        MediaStreamTrack track = rtpReceiver.track();
        // Audio and other non-video tracks are ignored; video tracks are forwarded together with
        // the renderer given at construction.
        if (track instanceof VideoTrack) {
            this.host.mainHandler.post(new TaskRunnable(this, (VideoTrack) track, this.renderer, 12));
        }
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState state) {
        // Every connection state is posted, not only failures or closure, so the receiving task
        // must handle each state.
        this.host.mainHandler.post(new UiTask(this, state, 16));
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        this.host.mainHandler.post(new UiTask(this, iceCandidate, 15));
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        // Only the COMPLETE state posts work; the new and gathering states are dropped.
        if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
            this.host.mainHandler.post(new TaskDispatcher(23, this));
        }
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }
}
