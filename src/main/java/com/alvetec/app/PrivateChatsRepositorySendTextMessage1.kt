package com.alvetec.app

/**
 * Callable wrapper for sending text; returns whatever the socket reports for the send.
 */
class PrivateChatsRepositorySendTextMessage1(
    private val chatId: String,
    private val text: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(it: PrivateChatsSocket): Boolean =
        it.sendTextMessage(chatId, text)
}
