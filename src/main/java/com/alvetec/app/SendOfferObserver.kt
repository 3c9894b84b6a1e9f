package com.alvetec.app

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// Принимает созданный offer и ставит его как local description.
class SendOfferObserver(
    private val connection: PeerConnection,
    private val client: WebRtcCallClient
) : WebRtcCallClient.SdpObserverAdapter() {

    /**
     * Every end path clears offerInProgress, so a failure never leaves the client blocked from
     * making another offer.
     */
    override fun onCreateSuccess(description: SessionDescription?) {
        if (description == null) {
            client.offerInProgress = false
            client.listener.onError("Пустой offer")
            return
        }

        // The flag stays set until the local set finishes, in SendOfferSetLocalObserver.
        connection.setLocalDescription(
            SendOfferSetLocalObserver(
                client = client,
                description = description
            ),
            description
        )
    }

    override fun onCreateFailure(error: String?) {
        client.offerInProgress = false
        client.listener.onError("Не удалось создать offer: ${error ?: ""}")
    }
}
