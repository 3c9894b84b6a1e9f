// Stand-in for WebRTC's org.webrtc Android library, which needs its native code and cannot run on the JVM here.
// Plain Java with only the members the app calls; no media flows.
package org.webrtc;

/**
 * The device part of the camera enumerators: one front and one back camera, whose capturer records that it runs
 * and switches between the two.
 */
class StandInCameraEnumerator implements CameraEnumerator {
    private static final String FRONT = "front";
    private static final String BACK = "back";

    /**
     * Always these two names here; the real enumerators list the device's own cameras.
     */
    @Override public String[] getDeviceNames() { return new String[] {FRONT, BACK}; }

    @Override public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

    @Override public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(FRONT.equals(deviceName));
    }

    static final class Capturer implements CameraVideoCapturer {
        private boolean front;
        private boolean capturing;
        private boolean initialized;

        Capturer(boolean front) { this.front = front; }

        @Override
        public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
            initialized = true;
        }

        @Override public void startCapture(int width, int height, int framerate) {
            if (!initialized) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            capturing = true;
        }

        @Override public void stopCapture() { capturing = false; }

        @Override public void dispose() { capturing = false; }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            if (!capturing) {
                if (handler != null) handler.onCameraSwitchError("Camera switch: camera is not running.");
                return;
            }
            front = !front;
            if (handler != null) handler.onCameraSwitchDone(front);
        }
    }
}
