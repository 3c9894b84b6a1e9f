/*
 * Clears a chat's unread flag locally, then tells the server only when the trimmed base URL and
 * access token are both non-blank.
 */
package com.alvetec.app

import android.content.Context

suspend fun markChatReadAndSync(dao: PrivateChatListDao, safeChatId: String, appCtx: Context) {
    try {
        val current = dao.getChatRow(safeChatId)
        // Writes only when the row exists and is still unread, so repeat calls skip the update.
        if (current?.isUnread == true) {
            dao.updateChatRow(current.copy(isUnread = false))
        }
    } catch (e: Exception) {
    }
    val base = AppSession.getBaseUrl(appCtx).trim()
    val token = AppSession.getAccessToken(appCtx).trim()
    if (base.isNotBlank() && token.isNotBlank()) {
        // Server sync is best effort; the local row is already updated.
        try {
            PrivateChatsApi.markChatRead(base, token, safeChatId)
        } catch (e: Exception) {
        }
    }
}
