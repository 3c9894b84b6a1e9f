package com.alvetec.app

/**
 * Callable wrapper for sending an audio URL; returns whatever the socket reports for the send.
 */
class PrivateChatsRepositorySendAudioMessage1(
    private val chatId: String,
    private val audioUrl: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(it: PrivateChatsSocket): Boolean =
        it.sendAudioMessage(chatId, audioUrl)
}
