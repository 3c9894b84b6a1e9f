/*
 * Packs a chat id and text into a function that sends them over the given socket, returning its
 * Boolean result.
 */
package com.alvetec.app

class SendTextMessage(
    private val chatId: String,
    private val text: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(socket: PrivateChatsSocket): Boolean =
        socket.sendTextMessage(chatId, text)
}
