package com.alvetec.app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every column is non-null; absent values must be stored as empty strings, or zero for
 * callMetaDurationSec. sentAt must be text that SQLite datetime() can parse for ordering to work.
 */
@Entity(tableName = "private_chat_messages")
data class PrivateChatMessageEntity(
    @PrimaryKey val messageId: String,
    val chatId: String,
    val senderName: String,
    val senderUserIdDisplay: String,
    val senderAvatarUrl: String,
    val content: String,
    val audioUrl: String,
    val imageUrl: String,
    val type: String,
    val sentAt: String,
    val readByPeerAt: String,
    val callMetaEvent: String,
    val callMetaStatus: String,
    val callMetaReason: String,
    val callMetaCallId: String,
    val callMetaCallType: String,
    val callMetaCallerUserIdDisplay: String,
    val callMetaCalleeUserIdDisplay: String,
    val callMetaEndedByUserIdDisplay: String,
    val callMetaAcceptedAt: String,
    val callMetaEndedAt: String,
    val callMetaDurationSec: Int,
)
