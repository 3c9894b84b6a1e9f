/*
 * Defines the Room row for a private chat message and converts it to and from the API message
 * model. Call metadata is flattened into call_meta_* columns, with a missing CallMeta or missing
 * fields stored as empty strings and a duration of 0. Reading a row back builds CallMeta only when
 * one of those columns is non-blank or the duration is positive. A round trip therefore restores
 * an absent CallMeta as null, but it also turns an all-blank, zero-duration CallMeta into null.
 */
package com.alvetec.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index stops the same message_id from appearing twice within a chat. Because
 * message_id is also the primary key, it is unique across the whole table anyway.
 */
@Entity(
    tableName = "private_chat_messages",
    indices = [Index(value = ["chat_id", "sent_at"]), Index(value = ["chat_id", "message_id"], unique = true)]
)
/**
 * Every column is non-null. sentAt and readByPeerAt are plain text, and the DAO compares sentAt
 * only through SQLite datetime().
 */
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

/**
 * Only the two ids are trimmed, so " abc " is stored as "abc" and a later save of "abc" replaces
 * that row. Other strings are copied unchanged, and a null callMeta gives empty call_meta_*
 * columns and a duration of 0.
 */
fun PrivateChatsApi.PrivateChatMessage.toEntity(): PrivateChatMessageEntity {
    return PrivateChatMessageEntity(
        messageId = messageId.trim(),
        chatId = chatId.trim(),
        senderName = senderName,
        senderUserIdDisplay = senderUserIdDisplay,
        senderAvatarUrl = senderAvatarUrl,
        content = content,
        audioUrl = audioUrl,
        imageUrl = imageUrl,
        type = type,
        sentAt = sentAt,
        readByPeerAt = readByPeerAt,
        callMetaEvent = callMeta?.event.orEmpty(),
        callMetaStatus = callMeta?.status.orEmpty(),
        callMetaReason = callMeta?.reason.orEmpty(),
        callMetaCallId = callMeta?.callId.orEmpty(),
        callMetaCallType = callMeta?.callType.orEmpty(),
        callMetaCallerUserIdDisplay = callMeta?.callerUserIdDisplay.orEmpty(),
        callMetaCalleeUserIdDisplay = callMeta?.calleeUserIdDisplay.orEmpty(),
        callMetaEndedByUserIdDisplay = callMeta?.endedByUserIdDisplay.orEmpty(),
        callMetaAcceptedAt = callMeta?.acceptedAt.orEmpty(),
        callMetaEndedAt = callMeta?.endedAt.orEmpty(),
        callMetaDurationSec = callMeta?.durationSec ?: 0
    )
}

fun PrivateChatMessageEntity.toApiModel(): PrivateChatsApi.PrivateChatMessage {
    // Any non-blank call column or a positive duration counts as metadata. For example, a row with
    // every call column empty and a duration of 42 gives true. A row with all columns empty and a
    // duration of 0 or less gives false, and its callMeta becomes null.
    val hasMeta =
        callMetaEvent.isNotBlank() ||
            callMetaStatus.isNotBlank() ||
            callMetaReason.isNotBlank() ||
            callMetaCallId.isNotBlank() ||
            callMetaCallType.isNotBlank() ||
            callMetaCallerUserIdDisplay.isNotBlank() ||
            callMetaCalleeUserIdDisplay.isNotBlank() ||
            callMetaEndedByUserIdDisplay.isNotBlank() ||
            callMetaAcceptedAt.isNotBlank() ||
            callMetaEndedAt.isNotBlank() ||
            callMetaDurationSec > 0

    // The ids are returned as stored, which means they come back trimmed if the row was written
    // through toEntity.
    return PrivateChatsApi.PrivateChatMessage(
        chatId = chatId,
        messageId = messageId,
        senderName = senderName,
        senderUserIdDisplay = senderUserIdDisplay,
        senderAvatarUrl = senderAvatarUrl,
        content = content,
        audioUrl = audioUrl,
        imageUrl = imageUrl,
        type = type,
        sentAt = sentAt,
        readByPeerAt = readByPeerAt,
        callMeta = if (!hasMeta) null else PrivateChatsApi.CallMeta(
            event = callMetaEvent,
            status = callMetaStatus,
            reason = callMetaReason,
            callId = callMetaCallId,
            callType = callMetaCallType,
            callerUserIdDisplay = callMetaCallerUserIdDisplay,
            calleeUserIdDisplay = callMetaCalleeUserIdDisplay,
            endedByUserIdDisplay = callMetaEndedByUserIdDisplay,
            acceptedAt = callMetaAcceptedAt,
            endedAt = callMetaEndedAt,
            durationSec = callMetaDurationSec
        )
    )
}
