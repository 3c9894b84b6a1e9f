// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

/** Data channels are never opened by the app; the type only appears in PeerConnection.Observer. */
public class DataChannel {}
