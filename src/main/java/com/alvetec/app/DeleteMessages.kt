package com.alvetec.app

/**
 * Sends a request over the socket to delete messages.
 */
internal class DeleteMessages(
    private val chatId: String,
    private val messageIds: Collection<String>,
) : (PrivateChatsSocket) -> Boolean {
    /**
     * Returns the socket's own result, so the caller can tell whether the request was handed off.
     */
    override fun invoke(socket: PrivateChatsSocket): Boolean {
        return socket.deleteMessages(chatId = chatId, messageIds = messageIds)
    }
}
