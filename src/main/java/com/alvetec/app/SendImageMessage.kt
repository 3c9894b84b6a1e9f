/*
 * Packs a chat id and image URL into a function that sends them over the given socket, returning
 * its Boolean result.
 */
package com.alvetec.app

class SendImageMessage(
    private val chatId: String,
    private val imageUrl: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(socket: PrivateChatsSocket): Boolean =
        socket.sendImageMessage(chatId, imageUrl)
}
