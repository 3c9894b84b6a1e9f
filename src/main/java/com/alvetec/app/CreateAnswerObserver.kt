package com.alvetec.app

import android.util.Log

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// Принимает созданный answer и ставит его как local description.
class CreateAnswerObserver(
    private val connection: PeerConnection,
    private val client: WebRtcCallClient
) : WebRtcCallClient.SdpObserverAdapter() {

    /**
     * A null description is reported as an error and nothing is set.
     */
    override fun onCreateSuccess(description: SessionDescription?) {
        if (description == null) {
            client.listener.onError("Пустой answer")
            return
        }

        Log.d("WebRtcCallClient", "createAnswer SDP:\n${description.description}")

        // The answer goes out only after it is set locally; sending happens in the next observer.
        connection.setLocalDescription(
            CreateAnswerSetLocalObserver(
                client = client,
                description = description
            ),
            description
        )
    }

    override fun onCreateFailure(error: String?) {
        client.listener.onError("Не удалось создать answer: ${error ?: ""}")
    }
}
