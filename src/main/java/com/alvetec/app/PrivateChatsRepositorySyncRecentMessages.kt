/*
 * Refreshes one private chat from the server into local storage and the in-memory chat state. It
 * copies the DAO references under the repository lock, fetches chat details, then either pages
 * forward from the newest stored message or, when nothing is stored, pulls the recent 20, and
 * saves them. After syncing read statuses and optionally fetching the peer's public profile, it
 * rewrites the chat list row and rebuilds the state, preferring live profile fields. The
 * missing-session, success and failure outcomes each clear the chat's sync-in-progress flag under
 * the lock, then notify listeners outside it.
 */
package com.alvetec.app

import android.content.Context

internal suspend fun syncRecentMessagesChat(appCtx: Context, safeChatId: String, force: Boolean) {
        val baseUrl = AppSession.getBaseUrl(appCtx).trim()
        val accessToken = AppSession.getAccessToken(appCtx).trim()
        // The DAOs are read once under the lock so the suspending network and DAO calls below can
        // run without holding it.
        val localMessageDao: PrivateChatMessageDao?
        val localChatListDao: PrivateChatListDao?
        synchronized(PrivateChatsRepository.lock) {
            localMessageDao = PrivateChatsRepository.messageDao
            localChatListDao = PrivateChatsRepository.chatListDao
        }
        // A blank URL or token, or an unset DAO, ends the sync with an authorization error;
        // isLoaded is kept so earlier content still counts as loaded.
        if (baseUrl.isBlank() || accessToken.isBlank() || localMessageDao == null || localChatListDao == null) {
            synchronized(PrivateChatsRepository.lock) {
                val state = PrivateChatsRepository.chatStates[safeChatId] ?: PrivateChatsRepository.ChatState(safeChatId)
                PrivateChatsRepository.chatStates[safeChatId] = state.copy(
                    isLoading = false,
                    errorMessage = "Требуется авторизация.",
                    isLoaded = state.isLoaded
                )
                PrivateChatsRepository.chatSyncInProgress.remove(safeChatId)
            }
            PrivateChatsRepository.notifyChatListeners(safeChatId)
            return
        }
        try {
            val details = PrivateChatsApi.fetchChatDetails(baseUrl, accessToken, safeChatId)
            // A stored message switches to incremental paging; null means a first load.
            val latestStored = localMessageDao.getLatestLoadedMessage(safeChatId)
            val loaded = if (latestStored != null) {
                // Page forward from the newest stored message until a short or empty batch arrives.
                val accumulated = mutableListOf<PrivateChatsApi.PrivateChatMessage>()
                var lastId = latestStored.messageId
                // Example: 450 new messages arrive as batches of 200, 200 and 50, and the short
                // batch stops the loop; with exactly 400, a third call returns empty and breaks. A
                // blank cursor id also ends paging.
                while (lastId.isNotBlank()) {
                    val batch = PrivateChatsApi.fetchNewMessages(baseUrl, accessToken, safeChatId, lastId, 200)
                    if (batch.isEmpty()) break
                    accumulated += batch
                    if (batch.size < 200) break
                    lastId = batch.last().messageId.trim()
                }
                accumulated
            } else {
                // On first load only the 20 most recent messages are fetched; older history is not
                // requested here.
                PrivateChatsApi.fetchRecentMessages(baseUrl, accessToken, safeChatId, 20)
            }
            if (loaded.isNotEmpty()) {
                localMessageDao.insertOrReplace(loaded.map { it.toEntity() })
            }
            // Read-status sync failures are swallowed so they cannot fail the whole chat sync.
            try {
                PrivateChatsRepository.syncOutgoingReadStatusesFromServer(baseUrl, accessToken, safeChatId, localMessageDao, localChatListDao)
            } catch (ignored: Exception) {
            }
            // Re-reading after the insert makes the list preview use the newest stored message,
            // even when this sync fetched nothing.
            val finalMessage = localMessageDao.getLatestLoadedMessage(safeChatId)?.toApiModel()
            // livePeer is null when details has no peer, its id is blank, or the profile fetch
            // throws; the fallbacks below then apply.
            val livePeer = details.peer?.userIdDisplay
                ?.trim()
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?.let {
                    try {
                        UsersDirectoryApi.fetchPublicProfile(baseUrl, it, accessToken)
                    } catch (ignored: Exception) {
                        null
                    }
                }
            PrivateChatsRepository.updateChatListLocally(safeChatId, details, livePeer, finalMessage)
            val updatedRow = localChatListDao.getChatRow(safeChatId)
            synchronized(PrivateChatsRepository.lock) {
                val state = PrivateChatsRepository.chatStates[safeChatId] ?: PrivateChatsRepository.ChatState(safeChatId)
                var nextState = state.copy(
                    isLoading = false,
                    errorMessage = "",
                    isLoaded = true
                )
                // Applying the stored row first makes its title, id and avatar the middle
                // fallbacks.
                updatedRow?.let { nextState = PrivateChatsRepository.applyChatListEntityToState(nextState, it) }
                // Order: live username, then the row-derived title, then the details peer
                // username, then the chat name; if the profile fetch failed, the stored title
                // wins.
                val resolvedDisplayName = livePeer
                    ?.username
                    .orEmpty()
                    .ifBlank { nextState.chatTitle }
                    .ifBlank { details.peer?.username.orEmpty() }
                    .ifBlank { details.name }
                val resolvedUserId = livePeer
                    ?.userIdDisplay
                    .orEmpty()
                    .ifBlank { nextState.peerUserIdDisplay }
                    .ifBlank { details.peer?.userIdDisplay.orEmpty() }
                val resolvedAvatarUrl = livePeer
                    ?.avatarUrl
                    .orEmpty()
                    .ifBlank { nextState.peerAvatarUrl }
                    .ifBlank { details.peer?.avatarUrl.orEmpty() }
                // About-me, dates and online status come only from the live profile and reset to
                // empty or false without it.
                nextState = nextState.copy(
                    chatTitle = resolvedDisplayName,
                    peerUserIdDisplay = resolvedUserId,
                    peerAvatarUrl = resolvedAvatarUrl,
                    peerAboutMe = livePeer?.aboutMe.orEmpty(),
                    peerCreatedAtRaw = livePeer?.createdAtRaw.orEmpty(),
                    peerLastPlatformActivityRaw = livePeer?.lastPlatformActivityRaw.orEmpty(),
                    apiIsOnline = livePeer?.apiOnline ?: false
                )
                PrivateChatsRepository.chatStates[safeChatId] = nextState
                PrivateChatsRepository.chatSyncInProgress.remove(safeChatId)
            }
            PrivateChatsRepository.notifyChatListeners(safeChatId)
            val hasActiveListener = synchronized(PrivateChatsRepository.lock) {
                PrivateChatsRepository.hasActiveChatListenerLocked(safeChatId)
            }
            // Marking read happens only while a listener is active, or when the caller forces it.
            if (hasActiveListener || force) {
                PrivateChatsRepository.markChatReadAndSync(appCtx, safeChatId)
            }
        } catch (e: Exception) {
            // The error text is the exception's message, or a fixed fallback when it has none.
            synchronized(PrivateChatsRepository.lock) {
                val state = PrivateChatsRepository.chatStates[safeChatId] ?: PrivateChatsRepository.ChatState(safeChatId)
                PrivateChatsRepository.chatStates[safeChatId] = state.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Не удалось загрузить чат.",
                    isLoaded = state.isLoaded
                )
                PrivateChatsRepository.chatSyncInProgress.remove(safeChatId)
            }
            PrivateChatsRepository.notifyChatListeners(safeChatId)
        }
}
