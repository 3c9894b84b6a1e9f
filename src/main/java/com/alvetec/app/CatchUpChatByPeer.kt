/*
 * Finds or creates the private chat with a peer on the server, records it in the shared repository
 * state, then loads and syncs it. A base URL and an access token from the session are needed
 * first. The chat id returned by the ensure call drives every later step. The state is written
 * under the repository lock, and then observe, local load, chat-list sync and message sync run in
 * that order.
 */
package com.alvetec.app

import android.content.Context

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Ensures the private chat with peerUserId and syncs its local state and messages.
 */
internal class CatchUpChatByPeer(
    private val appCtx: Context,
    private val safePeerUserId: String,
) {
    suspend fun run(scope: CoroutineScope) {
        val resolvedBaseUrl = AppSession.getBaseUrl(appCtx).trim()
        val token = AppSession.getAccessToken(appCtx).trim()
        // Missing session data ends the call quietly, before any network request is made.
        if (resolvedBaseUrl.isBlank() || token.isBlank()) return

        try {
            val detail = PrivateChatsApi.ensurePrivateChat(
                baseUrl = resolvedBaseUrl,
                accessToken = token,
                targetUserIdDisplay = safePeerUserId,
            )
            val resolvedChatId = detail.id.trim()
            if (resolvedChatId.isBlank()) return

            synchronized(PrivateChatsRepository.lock) {
                PrivateChatsRepository.appContext = appCtx
                PrivateChatsRepository.ensureDatabaseLocked(context = appCtx)
                val state = PrivateChatsRepository.chatStates[resolvedChatId]
                // An existing state keeps its title and peer id unless they are blank. Blank
                // fields fall back to the server's peer fields, and then to the requested peer id.
                PrivateChatsRepository.chatStates[resolvedChatId] = if (state != null) {
                    state.copy(
                        chatTitle = state.chatTitle.ifBlank {
                            detail.peer?.username.orEmpty().ifBlank { safePeerUserId }
                        },
                        peerUserIdDisplay = state.peerUserIdDisplay.ifBlank {
                            detail.peer?.userIdDisplay.orEmpty().ifBlank { safePeerUserId }
                        },
                    )
                } else {
                    PrivateChatsRepository.ChatState(
                        chatId = resolvedChatId,
                        chatTitle = detail.peer?.username.orEmpty().ifBlank { safePeerUserId },
                        peerUserIdDisplay = detail.peer?.userIdDisplay.orEmpty()
                            .ifBlank { safePeerUserId },
                    )
                }
            }

            PrivateChatsRepository.observeChatMessages(chatId = resolvedChatId)
            PrivateChatsRepository.loadChatFromLocal(chatId = resolvedChatId)
            PrivateChatsRepository.syncChatList(
                context = appCtx,
                showLoader = false,
                forceRefresh = true,
            )
            PrivateChatsRepository.syncRecentMessages(
                context = appCtx,
                chatId = resolvedChatId,
                forceFullSync = true,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller can cancel this work. Any other failure is
            // swallowed, leaving whatever state was already written.
            throw e
        } catch (_: Exception) {
        }
    }
}
