// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in peer connection: offers and answers are SDP text built from the transceivers, a remote description
 * creates the transceivers and remote tracks it describes, signaling states move as in WebRTC, one host candidate
 * is reported per m-line once a local description is set, and the connection reports CONNECTED when both
 * descriptions are in place. Callbacks come on the connection's own thread, as WebRTC's signaling thread does.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onStandardizedIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Set<RtpTransceiver> tracksReported = new HashSet<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private int nextTrackId;

    /**
     * The configuration is ignored, so ICE servers, SDP semantics, bundle policy and RTCP-mux
     * policy change nothing in this stub; WebRTC builds its connection from them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() { return signalingState; }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    /**
     * The stream ids are ignored, and buildSdp always writes the msid stream name as "stream",
     * where WebRTC writes the ids given here.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mediaType == type && transceiver.getSender().track() == null) {
                transceiver.getSender().setTrack(track, false);
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                renegotiationNeeded();
                return transceiver.getSender();
            }
        }
        return addTransceiverInternal(type, track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return addTransceiverInternal(mediaType, null, init == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : init.direction);
    }

    private RtpTransceiver addTransceiverInternal(MediaStreamTrack.MediaType type, MediaStreamTrack track,
                                                  RtpTransceiver.RtpTransceiverDirection direction) {
        checkOpen();
        RtpTransceiver transceiver = new RtpTransceiver(type, track, remoteTrack(type), direction);
        transceivers.add(transceiver);
        renegotiationNeeded();
        return transceiver;
    }

    private MediaStreamTrack remoteTrack(MediaStreamTrack.MediaType type) {
        String id = "remote-" + (nextTrackId++);
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(id) : new AudioTrack(id);
    }

    private void renegotiationNeeded() {
        if (localDescription != null || remoteDescription != null) post(observer::onRenegotiationNeeded);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            if (transceivers.isEmpty()) {
                if (wants(constraints, "OfferToReceiveAudio")) addTransceiverInternal(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                if (wants(constraints, "OfferToReceiveVideo")) addTransceiverInternal(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(transceivers, null)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(transceivers, remoteDescription)));
        });
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (key.equals(pair.getKey()) && "true".equals(pair.getValue())) return true;
        }
        return false;
    }

    /** SDP with one m-line per transceiver; an answer answers each offered m-line with the opposite direction. */
    private String buildSdp(List<RtpTransceiver> list, SessionDescription offer) {
        // This SDP holds only the version, origin, session name, timing, m-lines, mid, direction
        // and msid lines, with no ICE credentials, fingerprint or rtpmap lines, which WebRTC's own
        // offers and answers carry.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
            .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        List<String> offered = offer == null ? null : mLines(offer.description);
        for (int index = 0; index < list.size(); index++) {
            RtpTransceiver transceiver = list.get(index);
            String media = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
            RtpTransceiver.RtpTransceiverDirection direction = transceiver.getDirection();
            if (offered != null && index < offered.size()) direction = answerDirection(direction, directionOf(offered.get(index)));
            sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF ").append(media.equals("video") ? "96" : "111").append("\r\n")
                .append("a=mid:").append(index).append("\r\n")
                .append("a=").append(sdpName(direction)).append("\r\n");
            MediaStreamTrack track = transceiver.getSender().track();
            if (track != null) sdp.append("a=msid:stream ").append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    private static List<String> mLines(String sdp) {
        List<String> sections = new ArrayList<>();
        for (String part : sdp.split("(?=m=)")) if (part.startsWith("m=")) sections.add(part);
        return sections;
    }

    private static RtpTransceiver.RtpTransceiverDirection directionOf(String section) {
        for (RtpTransceiver.RtpTransceiverDirection direction : RtpTransceiver.RtpTransceiverDirection.values()) {
            if (section.contains("a=" + sdpName(direction) + "\r\n") || section.contains("a=" + sdpName(direction) + "\n")) return direction;
        }
        return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
    }

    private static String sdpName(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            case INACTIVE: case STOPPED: return "inactive";
            default: return "sendrecv";
        }
    }

    private static boolean sends(RtpTransceiver.RtpTransceiverDirection d) {
        return d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
    }

    private static boolean receives(RtpTransceiver.RtpTransceiverDirection d) {
        return d == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || d == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
    }

    /** The direction this side ends up with, given what it wants and what the other side offered. */
    private static RtpTransceiver.RtpTransceiverDirection answerDirection(RtpTransceiver.RtpTransceiverDirection local,
                                                                          RtpTransceiver.RtpTransceiverDirection remote) {
        boolean send = sends(local) && receives(remote);
        boolean receive = receives(local) && sends(remote);
        if (send && receive) return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        if (send) return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
        if (receive) return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
        return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            SignalingState next;
            if (description.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (description.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set local " + description.type + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = description;
            assignMids();
            if (next == SignalingState.STABLE) negotiated();
            changeSignaling(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            SignalingState next;
            if (description.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            } else if (description.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set remote " + description.type + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            List<String> sections = mLines(description.description);
            // Apart from splitting out m-lines, the remote text is not parsed or checked, whereas
            // WebRTC rejects a description it cannot parse.
            if (sections.isEmpty()) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type + " sdp: no m-lines");
                return;
            }
            remoteDescription = description;
            for (int index = transceivers.size(); index < sections.size(); index++) {
                MediaStreamTrack.MediaType type = sections.get(index).startsWith("m=video")
                    ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                RtpTransceiver transceiver = new RtpTransceiver(type, null, remoteTrack(type), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                transceiver.setMid(String.valueOf(index));
                transceivers.add(transceiver);
            }
            if (next == SignalingState.STABLE) negotiated();
            changeSignaling(next);
            for (int index = 0; index < sections.size(); index++) {
                RtpTransceiver transceiver = transceivers.get(index);
                if (sends(directionOf(sections.get(index))) && tracksReported.add(transceiver)) {
                    observer.onAddTrack(transceiver.getReceiver(), new MediaStream[0]);
                    observer.onTrack(transceiver);
                }
            }
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    private void assignMids() {
        for (int index = 0; index < transceivers.size(); index++) {
            if (transceivers.get(index).getMid() == null) transceivers.get(index).setMid(String.valueOf(index));
        }
    }

    private void negotiated() {
        List<String> remote = mLines(remoteDescription.description);
        for (int index = 0; index < transceivers.size() && index < remote.size(); index++) {
            RtpTransceiver transceiver = transceivers.get(index);
            transceiver.setCurrentDirection(answerDirection(transceiver.getDirection(), directionOf(remote.get(index))));
        }
    }

    private void changeSignaling(SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int index = 0; index < mLines(localDescription.description).size(); index++) {
            observer.onIceCandidate(new IceCandidate(String.valueOf(index), index,
                "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        maybeConnect();
    }

    /**
     * The candidate itself is ignored, and an accepted one only triggers another connect check,
     * whereas WebRTC hands it to its ICE agent.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        post(this::maybeConnect);
        return true;
    }

    /**
     * CONNECTED is reported as soon as both descriptions are set and signaling is STABLE, with no
     * connectivity check, so this stub never reaches FAILED; in WebRTC these states follow real
     * ICE checks.
     */
    private void maybeConnect() {
        if (connected || localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /**
     * Once close has shut the executor down, posted tasks are dropped silently, so an SdpObserver
     * passed to createOffer or to a set call after close never hears back, whereas WebRTC reports
     * a failure to it.
     */
    private void post(Runnable task) {
        if (!signalingThread.isShutdown()) signalingThread.execute(task);
    }

    private void checkOpen() {
        if (signalingState == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
    }

    public void close() {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) return;
            changeSignaling(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
        signalingThread.shutdown();
    }

    public void dispose() { close(); }
}
