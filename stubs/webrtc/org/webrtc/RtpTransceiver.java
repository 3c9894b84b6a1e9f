// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private String mid;
    private RtpTransceiverDirection direction;
    private RtpTransceiverDirection currentDirection;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack sendTrack, MediaStreamTrack receiveTrack,
                   RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.sender = new RtpSender(sendTrack);
        this.receiver = new RtpReceiver(receiveTrack);
        this.direction = direction;
    }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public String getMid() { return mid; }

    void setMid(String mid) { this.mid = mid; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public RtpTransceiverDirection getCurrentDirection() { return currentDirection; }

    void setCurrentDirection(RtpTransceiverDirection currentDirection) { this.currentDirection = currentDirection; }

    /**
     * This stub always stores the new direction and returns true, whereas the real WebRTC
     * transceiver passes it to native code, whose result can be false.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }
}
