/*
 * Refreshes the private chat list from the server into the local chat table and the repository's
 * in-memory list state. It reads session credentials, fetches chats and unread ids, upserts the
 * returned chats, deletes chats the server dropped, then updates listState under lock. Every exit
 * path clears listSyncInProgress and notifies chat list listeners.
 */
package com.alvetec.app

import android.content.Context

internal suspend fun PrivateChatsRepository.syncChatList(appCtx: Context) {
    val baseUrl = AppSession.getBaseUrl(appCtx).trim()
    val token = AppSession.getAccessToken(appCtx).trim()

    // The DAOs are copied out under lock so the network and database work below runs without
    // holding it.
    val chatListDao = synchronized(lock) { chatListDao }
    val messageDao = synchronized(lock) { messageDao }

    if (baseUrl.isBlank() || token.isBlank() || chatListDao == null) {
        synchronized(lock) {
            listSyncInProgress = false
            listState = listState.copy(
                isLoading = false,
                errorMessage = "Требуется авторизация.",
                isLoaded = listState.isLoaded
            )
        }
        notifyChatsListListeners()
        return
    }

    try {
        val fetched = PrivateChatsApi.fetchChatList(baseUrl, token)
        // A failed unread fetch only leaves every chat marked read instead of failing the whole
        // sync.
        val unreadIds = try {
            PrivateChatsApi.fetchUnreadChatIds(baseUrl, token)
        } catch (e: Exception) {
            emptySet()
        }

        val existing = chatListDao.getChatListOnce()
        val entities = fetched.map { it.toEntity(unreadIds.contains(it.id)) }
        val remoteIds = entities.map { it.chatId }.toSet()
        // Chats stored locally that the server no longer returns
        val staleIds = existing.map { it.chatId }.filterNot { remoteIds.contains(it) }

        if (entities.isNotEmpty()) {
            chatListDao.insertOrReplaceChats(entities)
        }
        staleIds.forEach { chatId ->
            chatListDao.deleteChat(chatId)
            // With no message DAO, the stale chat's messages stay stored.
            messageDao?.deleteMessagesForChat(chatId)
        }

        synchronized(lock) {
            listSyncInProgress = false
            listState = listState.copy(
                chats = mergeChatsWithLoadedStatesLocked(fetched),
                unreadChatIds = unreadIds,
                isLoading = false,
                errorMessage = "",
                isLoaded = true
            )
        }
        notifyChatsListListeners()
    } catch (e: Exception) {
        synchronized(lock) {
            listSyncInProgress = false
            listState = listState.copy(
                isLoading = false,
                errorMessage = e.message ?: "Не удалось загрузить чаты.",
                isLoaded = listState.isLoaded
            )
        }
        notifyChatsListListeners()
    }
}
