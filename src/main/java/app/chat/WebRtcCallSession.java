/*
 * Wraps one WebRTC peer connection for a call. start builds the EGL context, the factory, the peer
 * connection, an audio track and, if asked, a camera track that prefers the front camera.
 * createLocalDescription, setRemoteOffer, deliverLocalDescription and addRemoteCandidates then
 * drive negotiation, and candidates are queued until drainPendingCandidates marks the remote
 * description as set. UI work is posted to mainHandler, which close() empties before it releases
 * the native objects. start must run first, because the other methods use peerConnection without a
 * null check.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.chat.widget.CallRef;

import data.ContactStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * 通话的 WebRTC 会话：持有 {@link PeerConnectionFactory}、{@link PeerConnection}、
 * 媒体轨、采集器与渲染器，并在 {@link #close()} 中统一释放。
 * 关闭之后，其余操作均为空操作。
 */
public final class WebRtcCallSession implements AutoCloseable {
    public final CallRef callRef;

    public PeerConnection peerConnection;
    public EglBase eglBase;
    public PeerConnectionFactory factory;
    public AudioSource audioSource;
    public AudioTrack audioTrack;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceHelper;
    public CameraVideoCapturer capturer;
    public VideoTrack localVideoTrack;
    public VideoTrack remoteVideoTrack;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;

    public boolean closed;
    public boolean started;
    // 等待本地描述的消费者，由 deliverLocalDescription 取走后置空。
    public Consumer answerConsumer;
    /**
     * Bound to the main looper, so tasks posted by reportError run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only by drainPendingCandidates; until then addRemoteCandidates queues candidates instead
     * of adding them.
     */
    public boolean remoteDescriptionSet;
    // 远端描述就绪前收到的候选，最多暂存 128 个。
    public final ArrayList<IceCandidate> pendingCandidates = new ArrayList<>();
    /**
     * This runnable is removed from mainHandler when a local description is delivered or when the
     * session closes.
     */
    public final DeferredRunner timeoutTask = new DeferredRunner(this, 1);

    public WebRtcCallSession(CallRef callRef) {
        this.callRef = callRef;
    }

    public final void start(Context context,
                            JSONArray iceServers,
                            boolean startLocalVideo,
                            SurfaceViewRenderer localView,
                            SurfaceViewRenderer remoteView) {
        this.localView = localView;
        this.remoteView = remoteView;

        // The global initialization must happen before the factory builder runs.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                        .createInitializationOptions());
        // One EGL context is shared by both renderers, the codec factories and the capture helper.
        final EglBase egl = EglBase.create();
        this.eglBase = egl;
        final EglBase.Context eglContext = egl.getEglBaseContext();
        localView.init(eglContext, null);
        // The local preview is mirrored and placed above the remote surface.
        localView.setMirror(true);
        localView.setZOrderMediaOverlay(true);
        remoteView.init(eglContext, null);

        // The audio module is released in finally, right after the factory is built or fails to
        // build.
        final JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(context.getApplicationContext()).createAudioDeviceModule();
        try {
            factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory();
        } finally {
            adm.release();
        }

        final ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        // Server entries that are not objects, or that have no urls array with entries, are
        // skipped; a missing username or credential falls back to optString's default.
        if (iceServers != null) for (int i = 0; i < iceServers.length(); i++) {
            final JSONObject server = iceServers.optJSONObject(i);
            if (server == null) continue;
            final JSONArray urls = server.optJSONArray("urls");
            final ArrayList<String> parsed = new ArrayList<>();
            if (urls != null)
                for (int j = 0; j < urls.length(); j++) parsed.add(urls.optString(j));
            if (!parsed.isEmpty())
                servers.add(PeerConnection.IceServer.builder(parsed)
                        .setUsername(server.optString("username"))
                        .setPassword(server.optString("credential"))
                        .createIceServer());
        }
        final PeerConnection.RTCConfiguration configuration =
                new PeerConnection.RTCConfiguration(servers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(configuration, new RtcPeerObserver(this, remoteView));
        // A failed start leaves the objects already created in their fields, so close() can still
        // release them.
        if (peerConnection == null) throw new IllegalStateException("无法初始化通话连接");

        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio", audioSource);
        peerConnection.addTrack(audioTrack, Collections.singletonList("qingchat"));
        if (startLocalVideo) {
            final CameraEnumerator cameras = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
            // 优先前置摄像头，否则取第一个
            String cameraName = null;
            // With devices [back, front], the first pass picks back and the second replaces it
            // with front and breaks; with no front camera, the first name stays.
            for (String name : cameras.getDeviceNames()) {
                if (cameraName == null || cameras.isFrontFacing(name)) cameraName = name;
                if (cameras.isFrontFacing(name)) break;
            }
            if (cameraName == null) throw new IllegalStateException("没有可用的摄像头");
            capturer = cameras.createCapturer(cameraName,
                    new CameraEventsForwarder(this));
            if (capturer == null) throw new IllegalStateException("无法打开摄像头");
            surfaceHelper = SurfaceTextureHelper.create("QingChatCapture", eglContext);
            videoSource = factory.createVideoSource(false);
            // The capturer feeds frames into videoSource through its capturer observer, and the
            // local view is attached as a sink before the track is added.
            capturer.initialize(surfaceHelper, context.getApplicationContext(), videoSource.getCapturerObserver());
            localVideoTrack = factory.createVideoTrack("video", videoSource);
            localVideoTrack.addSink(localView);
            peerConnection.addTrack(localVideoTrack, Collections.singletonList("qingchat"));
            // Capture requests 640×480 at 24 frames per second.
            capturer.startCapture(640, 480, 24);
        }
    }

    @Override
    public final void close() {
        // A second call to close returns here without touching anything.
        if (closed) return;
        closed = true;
        pendingCandidates.clear();
        // Removing every queued message drops pending error reports and timeoutTask, so none of
        // them runs against released objects.
        mainHandler.removeCallbacksAndMessages(null);
        answerConsumer = null;

        if (capturer != null) {
            // Capture stops before the capturer is disposed, and an interrupt during the stop is
            // restored on the thread rather than swallowed.
            try {
                capturer.stopCapture();
            } catch (final InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
        }
        // Sinks are detached before the tracks and views go away, and the peer connection is
        // closed and disposed before the tracks it sent.
        if (remoteVideoTrack != null) remoteVideoTrack.removeSink(remoteView);
        if (localVideoTrack != null) localVideoTrack.removeSink(localView);
        if (peerConnection != null) { peerConnection.close(); peerConnection.dispose(); }
        if (audioTrack != null) audioTrack.dispose();
        if (localVideoTrack != null) localVideoTrack.dispose();
        if (audioSource != null) audioSource.dispose();
        if (videoSource != null) videoSource.dispose();
        if (surfaceHelper != null) surfaceHelper.dispose();
        if (localView != null) localView.release();
        if (remoteView != null) remoteView.release();
        // The factory and the EGL context are released last, after every object created from them.
        if (factory != null) factory.dispose();
        if (eglBase != null) eglBase.release();
    }

    public final void createLocalDescription(
            final boolean answer, final Consumer done) {
        if (closed) return;
        // When answer is true an answer is created, otherwise an offer; both use empty constraints
        // and the same observer, which wraps done in ActionConsumer kind 4.
        final SdpObserver observer = new ContactStore(
                this, new ActionConsumer(this, done, 4),
                null, false, 10);
        if (answer) peerConnection.createAnswer(observer, new MediaConstraints());
        else peerConnection.createOffer(observer, new MediaConstraints());
    }

    public final void setRemoteOffer(final String sdp, final CallStringConsumer cons) {
        if (closed) return;
        final SessionDescription answer =
                new SessionDescription(SessionDescription.Type.OFFER, sdp);
        // The offer is applied with an observer whose UiTask kind 12 wraps cons.
        peerConnection.setRemoteDescription(
                new ContactStore(this, null,
                        new UiTask(this, cons, 12), false, 10),
                answer);
    }

    public final void deliverLocalDescription() {
        // Returns early unless a consumer is waiting, so each stored consumer receives at most one
        // description.
        if (closed || answerConsumer == null || peerConnection == null) return;
        final Consumer cons = answerConsumer;
        // The field is cleared before accept, so a repeated or re-entrant call stops at the check
        // above, and the timeout is cancelled.
        answerConsumer = null;
        mainHandler.removeCallbacks(timeoutTask);
        final SessionDescription local = peerConnection.getLocalDescription();
        // A null local description is reported as an error on the main thread instead of being
        // passed on.
        if (local == null) {
            reportError("连接信息生成失败");
            return;
        }
        cons.accept(local.description);
    }

    public final void addRemoteCandidates(final JSONArray candidates) {
        if (closed) return;
        for (int i = 0; i < candidates.length(); i++) {
            final JSONObject candidate = candidates.optJSONObject(i);
            // Entries that are not objects, or whose candidate string lacks the "candidate:"
            // prefix (an empty one included), are skipped.
            if (candidate == null || !candidate.optString("candidate").startsWith("candidate:")) continue;
            // A JSON null sdpMid becomes null, and a missing sdpMLineIndex falls back to optInt's
            // default of 0.
            final IceCandidate ice = new IceCandidate(
                    candidate.isNull("sdpMid") ? null : candidate.optString("sdpMid"),
                    candidate.optInt("sdpMLineIndex"),
                    candidate.optString("candidate"));
            if (remoteDescriptionSet) {
                peerConnection.addIceCandidate(ice);
            } else if (pendingCandidates.size() < 128) {
                pendingCandidates.add(ice);
            }
        }
    }

    public final void reportError(String error) {
        // There is no closed check here: the task is posted anyway, and close() removes it if it
        // has not run yet.
        UiTask task = new UiTask(this, error, 14);
        mainHandler.post(task);
    }

    public final void drainPendingCandidates() {
        if (closed) return;
        // The flag is set before draining, so candidates that arrive later go straight to
        // peerConnection.
        remoteDescriptionSet = true;
        for (final IceCandidate candidate : pendingCandidates)
            peerConnection.addIceCandidate(candidate);
        pendingCandidates.clear();
    }

}
