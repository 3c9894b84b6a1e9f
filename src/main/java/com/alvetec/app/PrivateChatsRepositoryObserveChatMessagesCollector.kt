/*
 * Collector bound to a single chat id; each emitted message list goes to applyLocalMessages with
 * that id.
 */
package com.alvetec.app

import kotlinx.coroutines.flow.FlowCollector

class PrivateChatsRepositoryObserveChatMessagesCollector(
    private val safeChatId: String
) : FlowCollector<List<PrivateChatMessageEntity>> {
    override suspend fun emit(value: List<PrivateChatMessageEntity>) {
        PrivateChatsRepository.applyLocalMessages(safeChatId, value)
    }
}
