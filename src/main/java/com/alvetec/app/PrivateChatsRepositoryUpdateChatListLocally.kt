/*
 * Rewrites one chat's list row from fresh details, the optional live peer profile and the latest
 * message, keeping the stored row as the base.
 */
package com.alvetec.app

internal suspend fun updateChatListLocallyBody(
        localChatListDao: PrivateChatListDao,
        safeChatId: String,
        details: PrivateChatsApi.PrivateChatDetails,
        livePeer: UsersDirectoryApi.DirectoryUser?,
        latestMessage: PrivateChatsApi.PrivateChatMessage?
) {
        val existing = localChatListDao.getChatRow(safeChatId)
        // Unread is kept only if the row was unread and nobody is viewing the chat.
        val shouldStayUnread = !PrivateChatsRepository.hasActiveChatListener(safeChatId) && (existing?.isUnread ?: false)
        localChatListDao.insertOrReplaceChat(
            PrivateChatsRepository.buildChatEntityFromDetails(
                existing,
                details,
                livePeer,
                latestMessage,
                shouldStayUnread
            )
        )
}
