/*
 * Room data access for the private chat list table. Reads either stream or fetch all rows in one
 * shared order, or fetch a single row by chat id. Writes insert or replace, update or delete rows.
 */
package com.alvetec.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PrivateChatListDao {
    /** Newest activity first: the last message's time, or the chat's own update time when it is later. */
    @Query("SELECT * FROM private_chat_list ORDER BY max(last_message_sent_at, updated_at) DESC, chat_id ASC")
    fun observeChatList(): Flow<List<PrivateChatListEntity>>

    /**
     * Uses the same ordering as observeChatList but is read once. chat_id ascending breaks ties
     * between equal times.
     */
    @Query("SELECT * FROM private_chat_list ORDER BY max(last_message_sent_at, updated_at) DESC, chat_id ASC")
    suspend fun getChatListOnce(): List<PrivateChatListEntity>

    /**
     * Yields null when no row has this chat id.
     */
    @Query("SELECT * FROM private_chat_list WHERE chat_id = :chatId LIMIT 1")
    suspend fun getChatRow(chatId: String): PrivateChatListEntity?

    @Update
    suspend fun updateChatRow(item: PrivateChatListEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplaceChats(items: List<PrivateChatListEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplaceChat(item: PrivateChatListEntity)

    @Query("DELETE FROM private_chat_list WHERE chat_id = :chatId")
    suspend fun deleteChat(chatId: String)
}
