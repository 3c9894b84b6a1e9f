package com.alvetec.app

internal class ApplyReadUpdate(
    private val localMessageDao: PrivateChatMessageDao,
    private val safeChatId: String,
    private val safeMessageIds: List<String>,
    private val safeReadAt: String,
    private val localChatListDao: PrivateChatListDao,
    private val readerUserIdDisplay: String,
) {
    suspend fun run() {
        localMessageDao.markMessagesReadByPeer(
            chatId = safeChatId,
            messageIds = safeMessageIds,
            readAt = safeReadAt,
        )
        val currentUserId = synchronized(PrivateChatsRepository.lock) {
            PrivateChatsRepository.currentUserIdDisplayLocked()
        }
        val localChatRow = localChatListDao.getChatRow(chatId = safeChatId)
        // Sets lastMessageReadByPeerAt only when the peer, not the current user, read a batch containing
        // this chat's last message, and that message was sent by the current user.
        if (
            localChatRow != null &&
            safeMessageIds.contains(localChatRow.lastMessageId) &&
            currentUserId.isNotBlank() &&
            readerUserIdDisplay.trim() != currentUserId &&
            localChatRow.lastMessageSenderUserIdDisplay.trim() == currentUserId
        ) {
            val updatedEntity = localChatRow.copy(
                lastMessageReadByPeerAt = safeReadAt,
            )
            localChatListDao.updateChatRow(item = updatedEntity)
        }
    }
}
