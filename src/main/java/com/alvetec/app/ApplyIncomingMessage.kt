/*
 * Applies a message received from the socket to local storage and the chat list, then marks the
 * chat read when a listener is active on it. A message with a blank id is not stored; it triggers
 * a forced full resync of recent messages instead, which needs a non-null context.
 */
package com.alvetec.app

import android.content.Context

internal class ApplyIncomingMessage(
    private val safeMessageId: String,
    private val localMessageDao: PrivateChatMessageDao,
    private val message: PrivateChatsApi.PrivateChatMessage,
    private val safeChatId: String,
    private val context: Context?,
) {
    suspend fun run() {
        if (safeMessageId.isBlank()) {
            context?.let { ctx ->
                PrivateChatsRepository.syncRecentMessages(context = ctx, chatId = safeChatId, forceFullSync = true)
            }
        } else {
            localMessageDao.insertOrReplace(message = message.toEntity())
            val currentUserId = synchronized(PrivateChatsRepository.lock) {
                PrivateChatsRepository.currentUserIdDisplayLocked()
            }
            val senderId = message.senderUserIdDisplay.trim()
            // Unread is counted only when both ids are known and differ, and no listener is
            // active; for example, current user "a" and sender "a" give false.
            val isFromPeer = currentUserId.isNotBlank() &&
                senderId.isNotBlank() &&
                senderId != currentUserId
            PrivateChatsRepository.updateChatListFromSocketEvent(
                message = message,
                countUnread = isFromPeer && !PrivateChatsRepository.hasActiveChatListener(chatId = safeChatId),
            )
        }
        // This runs after either branch, so a blank-id peer message still marks the chat read
        // while a listener is active.
        val autoRead = synchronized(PrivateChatsRepository.lock) {
            val currentUserId = PrivateChatsRepository.currentUserIdDisplayLocked()
            val senderId = message.senderUserIdDisplay.trim()
            PrivateChatsRepository.hasActiveChatListenerLocked(chatId = safeChatId) &&
                currentUserId.isNotBlank() &&
                senderId.isNotBlank() &&
                senderId != currentUserId
        }
        if (autoRead && context != null) {
            PrivateChatsRepository.markChatReadAndSync(context, safeChatId)
        }
    }
}
