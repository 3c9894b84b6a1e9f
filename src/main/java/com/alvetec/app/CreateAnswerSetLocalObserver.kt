package com.alvetec.app

import android.util.Log

import org.json.JSONObject
import org.webrtc.SessionDescription

// После установки local answer отправляет его наружу как сигнал.
class CreateAnswerSetLocalObserver(
    private val client: WebRtcCallClient,
    private val description: SessionDescription
) : WebRtcCallClient.SdpObserverAdapter() {

    override fun onSetSuccess() {
        Log.d("WebRtcCallClient", "Local answer set successfully")

        val json = JSONObject().apply {
            put("type", "answer")
            // Null SDP text is sent as an empty string rather than leaving the key out.
            put("sdp", description.description ?: "")
        }

        // Fires only after setLocalDescription succeeds, so the peer never gets an answer that
        // failed locally.
        client.listener.onLocalSignal("answer", json)
    }

    override fun onSetFailure(error: String?) {
        client.listener.onError("Не удалось установить local answer: ${error ?: ""}")
    }
}
