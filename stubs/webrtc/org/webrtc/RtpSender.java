// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) { this.track = track; }

    /**
     * Ignores takeOwnership and always returns true; the real sender can return false and disposes
     * an old track it owns.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }
}
