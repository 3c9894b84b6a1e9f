package com.alvetec.app

/**
 * Callable wrapper for sending an image URL; returns whatever the socket reports for the send.
 */
class PrivateChatsRepositorySendImageMessage1(
    private val chatId: String,
    private val imageUrl: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(it: PrivateChatsSocket): Boolean =
        it.sendImageMessage(chatId, imageUrl)
}
