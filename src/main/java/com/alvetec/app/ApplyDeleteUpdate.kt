/*
 * Removes a deleted message from local storage and, only when that message was the chat's last
 * message, rebuilds the chat-list row from the newest remaining loaded message.
 */
package com.alvetec.app

internal class ApplyDeleteUpdate(
    private val localMessageDao: PrivateChatMessageDao,
    private val safeMessageId: String,
    private val localChatListDao: PrivateChatListDao,
    private val safeChatId: String,
) {
    suspend fun run() {
        localMessageDao.deleteMessage(messageId = safeMessageId)
        val localChatRow = localChatListDao.getChatRow(chatId = safeChatId) ?: return
        // Rows whose last message is a different id need no change; if no loaded message remains,
        // null is passed on to replaceLastMessageInEntity.
        if (localChatRow.lastMessageId != safeMessageId) return
        val replacementLastMessage = localMessageDao.getLatestLoadedMessage(
            chatId = safeChatId,
        )?.toApiModel()
        val updatedEntity = PrivateChatsRepository.replaceLastMessageInEntity(localChatRow, replacementLastMessage)
        localChatListDao.updateChatRow(item = updatedEntity)
    }
}
