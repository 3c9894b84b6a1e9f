// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    /** No sound plays here. */
    public void setVolume(double volume) {}
}
