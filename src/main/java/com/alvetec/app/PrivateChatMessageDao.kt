/*
 * Room data access for stored private chat messages: a live window of a chat's messages, one-shot
 * reads of recent, oldest and newest rows, read marking, deletes and upserts. Every ordering uses
 * SQLite datetime(sent_at) and then message_id, so rows that share a timestamp keep a stable
 * order.
 */
package com.alvetec.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrivateChatMessageDao {
    // Takes the newest `limit` messages, then returns them oldest first.
    @Query(
        """
        SELECT * FROM (
            SELECT * FROM private_chat_messages
            WHERE chat_id = :chatId
            ORDER BY datetime(sent_at) DESC, message_id DESC
            LIMIT :limit
        ) ORDER BY datetime(sent_at) ASC, message_id ASC
        """,
    )
    /**
     * Room re-emits the list whenever the table changes. The inner query picks the window and the
     * outer query only reorders it.
     */
    fun observeMessages(chatId: String, limit: Int): Flow<List<PrivateChatMessageEntity>>

    @Query(
        """
        SELECT * FROM private_chat_messages
        WHERE chat_id = :chatId
        ORDER BY datetime(sent_at) DESC, message_id DESC
        LIMIT :limit
        """,
    )
    /**
     * Picks the same window as observeMessages, but reads it once and returns it newest first.
     */
    suspend fun getRecentMessages(chatId: String, limit: Int): List<PrivateChatMessageEntity>

    @Query(
        """
        SELECT * FROM private_chat_messages
        WHERE chat_id = :chatId
        ORDER BY datetime(sent_at) ASC, message_id ASC
        LIMIT 1
        """,
    )
    /**
     * Returns null when the chat has no stored rows.
     */
    suspend fun getOldestLoadedMessage(chatId: String): PrivateChatMessageEntity?

    @Query(
        """
        SELECT * FROM private_chat_messages
        WHERE chat_id = :chatId
        ORDER BY datetime(sent_at) DESC, message_id DESC
        LIMIT 1
        """,
    )
    suspend fun getLatestLoadedMessage(chatId: String): PrivateChatMessageEntity?

    @Query("UPDATE private_chat_messages SET read_by_peer_at = :readAt WHERE chat_id = :chatId AND message_id IN (:messageIds)")
    suspend fun markMessagesReadByPeer(chatId: String, messageIds: List<String>, readAt: String)

    @Query("DELETE FROM private_chat_messages WHERE chat_id = :chatId")
    suspend fun deleteMessagesForChat(chatId: String)

    /**
     * Matches on message_id alone, across every chat.
     */
    @Query("DELETE FROM private_chat_messages WHERE message_id = :messageId")
    suspend fun deleteMessage(messageId: String)

    /**
     * REPLACE deletes any row that clashes on message_id or on the unique (chat_id, message_id)
     * index before it inserts, so saving a message again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(messages: List<PrivateChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(message: PrivateChatMessageEntity)
}
