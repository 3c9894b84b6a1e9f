/*
 * Stateless singleton collector that forwards every emitted chat list to
 * PrivateChatsRepository.applyLocalChatList.
 */
package com.alvetec.app

import kotlinx.coroutines.flow.FlowCollector

object PrivateChatsRepositoryObserveChatListCollector : FlowCollector<List<PrivateChatListEntity>> {
    override suspend fun emit(value: List<PrivateChatListEntity>) {
        PrivateChatsRepository.applyLocalChatList(value)
    }
}
