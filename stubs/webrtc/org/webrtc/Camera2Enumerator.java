// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

public class Camera2Enumerator extends StandInCameraEnumerator {
    public Camera2Enumerator(android.content.Context context) {}

    /**
     * Always true in this stub, unlike WebRTC, which checks the device's Camera2 support.
     */
    public static boolean isSupported(android.content.Context context) { return true; }
}
