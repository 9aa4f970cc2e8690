// Stand-in for the WebRTC library (io.github.webrtc-sdk:android): the served AAR's native engine cannot
// load on a desktop JVM. Only the members the app calls, with the library's names and signatures.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes and takes SDP and ICE as plain strings; no media flows. As in the library, results and
 * events reach the observers on a signalling thread. The local description names the local
 * tracks; setting it gathers two host candidates; a remote description's tracks come up through
 * onAddTrack; the connection is CONNECTED once both descriptions are set and a remote candidate
 * is added, and CLOSED after close().
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        private IceServer() {
        }

        /**
         * The urls, and the username and password below, are dropped here, while the library's
         * builder keeps them on the IceServer it makes.
         */
        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The servers are dropped, whereas the library keeps them in the configuration's
         * iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /**
     * One daemon thread serves every connection from every factory, where the library runs a
     * signalling thread for each factory.
     */
    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final Random random = new Random();

    private final Observer observer;
    private final String sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Unlike the library, adding a track here never calls onRenegotiationNeeded.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        localStreamIds.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
        return new RtpSender();
    }

    /**
     * The constraints are ignored, and the offer and answer strings carry no ICE credentials or
     * DTLS fingerprints, unlike the library's descriptions.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (isClosed()) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describeLocalTracks()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            final SessionDescription remote;
            synchronized (this) {
                remote = remoteDescription;
            }
            if (isClosed()) sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
            else if (remote == null || remote.type != SessionDescription.Type.OFFER)
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describeLocalTracks()));
        });
    }

    /**
     * Unlike the library, neither set call reports a signalling state change through
     * onSignalingChange.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            if (isClosed()) {
                sdpObserver.onSetFailure("Failed to set local " + canonical(sdp) + " sdp: Called in wrong state: closed");
                return;
            }
            final boolean gather;
            synchronized (this) {
                localDescription = sdp;
                gather = iceGatheringState == IceGatheringState.NEW;
                if (gather) iceGatheringState = IceGatheringState.GATHERING;
            }
            sdpObserver.onSetSuccess();
            if (gather) gatherHostCandidates();
            updateConnectionState();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            if (isClosed()) {
                sdpObserver.onSetFailure("Failed to set remote " + canonical(sdp) + " sdp: Called in wrong state: closed");
                return;
            }
            if (sdp.description == null || !sdp.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to set remote " + canonical(sdp) + " sdp: Failed to parse SessionDescription.");
                return;
            }
            synchronized (this) {
                remoteDescription = sdp;
            }
            // Each track the remote side names ("a=msid:<stream> <track>" under its m= line) comes up
            // as a receiver.
            String kind = null;
            // Only a=msid lines holding exactly a stream id and a track id are read, and each
            // gives onAddTrack a new, empty MediaStream, where the library passes the stream that
            // holds the track.
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
                final String[] ids = line.startsWith("a=msid:") ? line.substring(7).split(" ") : new String[0];
                if (kind != null && ids.length == 2) {
                    final MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                            ? new VideoTrack(ids[1]) : new AudioTrack(ids[1]);
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {new MediaStream()});
                }
            }
            sdpObserver.onSetSuccess();
            updateConnectionState();
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Fails, as in the library, while there is no remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (connectionState == PeerConnectionState.CLOSED || remoteDescription == null) return false;
            remoteCandidates.add(candidate);
        }
        signalingThread.execute(this::updateConnectionState);
        return true;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public synchronized void close() {
        connectionState = PeerConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }

    private synchronized boolean isClosed() {
        return connectionState == PeerConnectionState.CLOSED;
    }

    private static String canonical(SessionDescription sdp) {
        return sdp.type.name().toLowerCase(Locale.ROOT);
    }

    /** One m= section per local track, in the order they were added; its index is its mid. */
    private synchronized String describeLocalTracks() {
        final StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            final MediaStreamTrack track = localTracks.get(i);
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=sendrecv\r\n")
                    .append("a=msid:").append(localStreamIds.get(i)).append(' ').append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    /** A UDP and a TCP host candidate on the loopback address, on the first (bundled) m= section. */
    private void gatherHostCandidates() {
        final int foundation = random.nextInt(1_000_000_000);
        final int port = 49152 + random.nextInt(16384);
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:" + foundation + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:" + (foundation + 1) + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"));
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * The state jumps from NEW straight to CONNECTED, where the library passes through CHECKING
     * and CONNECTING first, and nothing here ever moves it to DISCONNECTED or FAILED.
     */
    private void updateConnectionState() {
        synchronized (this) {
            if (connectionState != PeerConnectionState.NEW || localDescription == null
                    || remoteDescription == null || remoteCandidates.isEmpty()) return;
            connectionState = PeerConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
}
