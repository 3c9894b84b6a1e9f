package com.alvetec.app

import android.util.Log

import org.json.JSONObject
import org.webrtc.SessionDescription

// После установки local offer отправляет его наружу как сигнал.
class SendOfferSetLocalObserver(
    private val client: WebRtcCallClient,
    private val description: SessionDescription
) : WebRtcCallClient.SdpObserverAdapter() {

    override fun onSetSuccess() {
        // Cleared before the signal goes out, so a new offer can be made while this one is still
        // being handled.
        client.offerInProgress = false
        Log.d("WebRtcCallClient", "Local offer set successfully")

        val json = JSONObject().apply {
            put("type", "offer")
            put("sdp", description.description ?: "")
        }

        // Sent only after the local offer is applied.
        client.listener.onLocalSignal("offer", json)
    }

    override fun onSetFailure(error: String?) {
        client.offerInProgress = false
        client.listener.onError("Не удалось установить local offer: ${error ?: ""}")
    }
}
