package com.alvetec.app

import android.util.Log

import org.webrtc.CameraVideoCapturer

class SwitchCameraHandler(
    private val client: WebRtcCallClient
) : CameraVideoCapturer.CameraSwitchHandler {

    /**
     * Clears the busy flag and records the new facing before notifying listeners, so listeners see
     * the updated state.
     */
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        client.cameraSwitchInProgress = false
        client.localFrontCameraActive = isFrontCamera
        client.listener.onCameraFacingChanged(isFrontCamera)
        Log.d("WebRtcCallClient", "Camera switched. front=$isFrontCamera")
    }

    override fun onCameraSwitchError(errorDescription: String?) {
        // The flag is cleared on error too, otherwise later switch requests would stay blocked.
        client.cameraSwitchInProgress = false
        // Null or blank error text is replaced with a generic message.
        val message = (errorDescription ?: "").ifBlank { "Не удалось переключить камеру" }
        Log.e("WebRtcCallClient", "switchCamera error: $message")
        client.listener.onError(message)
    }
}
