/*
 * Packs a chat id and audio URL into a function that sends them over the given socket, returning
 * its Boolean result.
 */
package com.alvetec.app

class SendAudioMessage(
    private val chatId: String,
    private val audioUrl: String
) : (PrivateChatsSocket) -> Boolean {
    override fun invoke(socket: PrivateChatsSocket): Boolean =
        socket.sendAudioMessage(chatId, audioUrl)
}
