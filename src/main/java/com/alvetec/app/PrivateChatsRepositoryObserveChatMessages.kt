/*
 * Collects one chat's message flow, with visibleLimit passed to the DAO query, forwarding each
 * list under that chat id.
 */
package com.alvetec.app

suspend fun observeChatMessages(
    dao: PrivateChatMessageDao,
    safeChatId: String,
    visibleLimit: Int
) {
    dao
        .observeMessages(safeChatId, visibleLimit)
        .collect(PrivateChatsRepositoryObserveChatMessagesCollector(safeChatId))
}
