// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

import android.util.AttributeSet;
import android.view.SurfaceView;

/** Stand-in renderer: a plain SurfaceView that remembers how it was set up. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private boolean mirror;

    public SurfaceViewRenderer(android.content.Context context) { super(context); }

    public SurfaceViewRenderer(android.content.Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Events are ignored here; the real renderer reports frames through them.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { eglContext = sharedContext; }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public boolean isMirrored() { return mirror; }

    public void setEnableHardwareScaler(boolean enabled) {}

    public void release() { eglContext = null; }
}
