package com.alvetec.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every column is non-null; absent values must be stored as empty strings, or zero for
 * callMetaDurationSec. sentAt must be text that SQLite datetime() can parse for ordering to work.
 */
@Entity(
    tableName = "private_chat_messages",
    indices = [Index(value = ["chat_id", "sent_at"]), Index(value = ["chat_id", "message_id"], unique = true)]
)
data class PrivateChatMessageEntity(
    @PrimaryKey @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "chat_id") val chatId: String,
    @ColumnInfo(name = "sender_name") val senderName: String,
    @ColumnInfo(name = "sender_user_id_display") val senderUserIdDisplay: String,
    @ColumnInfo(name = "sender_avatar_url") val senderAvatarUrl: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "audio_url") val audioUrl: String,
    @ColumnInfo(name = "image_url") val imageUrl: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "sent_at") val sentAt: String,
    @ColumnInfo(name = "read_by_peer_at") val readByPeerAt: String,
    @ColumnInfo(name = "call_meta_event") val callMetaEvent: String,
    @ColumnInfo(name = "call_meta_status") val callMetaStatus: String,
    @ColumnInfo(name = "call_meta_reason") val callMetaReason: String,
    @ColumnInfo(name = "call_meta_call_id") val callMetaCallId: String,
    @ColumnInfo(name = "call_meta_call_type") val callMetaCallType: String,
    @ColumnInfo(name = "call_meta_caller_user_id_display") val callMetaCallerUserIdDisplay: String,
    @ColumnInfo(name = "call_meta_callee_user_id_display") val callMetaCalleeUserIdDisplay: String,
    @ColumnInfo(name = "call_meta_ended_by_user_id_display") val callMetaEndedByUserIdDisplay: String,
    @ColumnInfo(name = "call_meta_accepted_at") val callMetaAcceptedAt: String,
    @ColumnInfo(name = "call_meta_ended_at") val callMetaEndedAt: String,
    @ColumnInfo(name = "call_meta_duration_sec") val callMetaDurationSec: Int,
)
