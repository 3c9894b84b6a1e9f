/*
 * Suspends while collecting the DAO chat-list flow, passing each emitted list to the shared
 * collector.
 */
package com.alvetec.app

suspend fun observeChatList(dao: PrivateChatListDao) {
    dao
        .observeChatList()
        .collect(PrivateChatsRepositoryObserveChatListCollector)
}
