// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

/** Stand-in for the EGL context holder: no GL, only the objects the renderers are given. */
public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
