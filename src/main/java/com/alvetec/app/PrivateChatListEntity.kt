/*
 * Stores a private chat summary as one flat Room row and converts between that row and the nested
 * API summary. The peer and the optional last message are spread into prefixed columns: toEntity
 * fills any missing last-message field with an empty string, and toApiModel rebuilds the nested
 * objects from the columns. toApiModel treats a row whose key message columns are all blank as
 * having no last message. The unread flag is supplied by the caller on write, and toApiModel does
 * not copy it back.
 */
package com.alvetec.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexed columns support lookups and ordering by update time, peer display id and last send
 * time. The times are strings, so ordering follows text comparison.
 */
@Entity(
    tableName = "private_chat_list",
    indices = [Index(value = ["updated_at"]), Index(value = ["peer_user_id_display"]), Index(value = ["last_message_sent_at"])]
)
/**
 * chatId is the primary key. peerId is the only nullable column, and every other text column uses
 * an empty string to mean absent.
 */
data class PrivateChatListEntity(
    @PrimaryKey @ColumnInfo(name = "chat_id") val chatId: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "image_url") val imageUrl: String,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    @ColumnInfo(name = "peer_id") val peerId: Int?,
    @ColumnInfo(name = "peer_username") val peerUsername: String,
    @ColumnInfo(name = "peer_user_id_display") val peerUserIdDisplay: String,
    @ColumnInfo(name = "peer_avatar_url") val peerAvatarUrl: String,
    @ColumnInfo(name = "last_message_sender_name") val lastMessageSenderName: String,
    @ColumnInfo(name = "last_message_sender_user_id_display") val lastMessageSenderUserIdDisplay: String,
    @ColumnInfo(name = "last_message_sender_avatar_url") val lastMessageSenderAvatarUrl: String,
    @ColumnInfo(name = "last_message_content") val lastMessageContent: String,
    @ColumnInfo(name = "last_message_audio_url") val lastMessageAudioUrl: String,
    @ColumnInfo(name = "last_message_image_url") val lastMessageImageUrl: String,
    @ColumnInfo(name = "last_message_type") val lastMessageType: String,
    @ColumnInfo(name = "last_message_sent_at") val lastMessageSentAt: String,
    @ColumnInfo(name = "last_message_id") val lastMessageId: String,
    @ColumnInfo(name = "last_message_read_by_peer_at") val lastMessageReadByPeerAt: String,
    @ColumnInfo(name = "is_unread") val isUnread: Boolean
)

/**
 * The id is trimmed, so " abc " and "abc" map to the same primary key. isUnread defaults to false,
 * so a caller that omits it writes the chat as read.
 */
fun PrivateChatsApi.PrivateChatSummary.toEntity(isUnread: Boolean = false): PrivateChatListEntity =
    PrivateChatListEntity(
        chatId = id.trim(),
        name = name,
        imageUrl = imageUrl,
        createdAt = createdAt,
        updatedAt = updatedAt,
        peerId = peer.id,
        peerUsername = peer.username,
        peerUserIdDisplay = peer.userIdDisplay,
        peerAvatarUrl = peer.avatarUrl,
        lastMessageSenderName = lastMessage?.senderName.orEmpty(),
        lastMessageSenderUserIdDisplay = lastMessage?.senderUserIdDisplay.orEmpty(),
        lastMessageSenderAvatarUrl = lastMessage?.senderAvatarUrl.orEmpty(),
        lastMessageContent = lastMessage?.content.orEmpty(),
        lastMessageAudioUrl = lastMessage?.audioUrl.orEmpty(),
        lastMessageImageUrl = lastMessage?.imageUrl.orEmpty(),
        lastMessageType = lastMessage?.type.orEmpty(),
        lastMessageSentAt = lastMessage?.sentAt.orEmpty(),
        lastMessageId = lastMessage?.messageId.orEmpty(),
        lastMessageReadByPeerAt = lastMessage?.readByPeerAt.orEmpty(),
        isUnread = isUnread
    )

fun PrivateChatListEntity.toApiModel(): PrivateChatsApi.PrivateChatSummary {
    // Only these six columns decide presence. A row with just a sender name, for example "Ann",
    // and blank message fields yields a null lastMessage.
    val hasMessage = lastMessageId.isNotBlank() || lastMessageSentAt.isNotBlank() || lastMessageContent.isNotBlank() ||
        lastMessageAudioUrl.isNotBlank() || lastMessageImageUrl.isNotBlank() || lastMessageType.isNotBlank()
    return PrivateChatsApi.PrivateChatSummary(
        id = chatId,
        name = name,
        imageUrl = imageUrl,
        createdAt = createdAt,
        updatedAt = updatedAt,
        peer = PrivateChatsApi.ChatPeer(
            id = peerId,
            username = peerUsername,
            userIdDisplay = peerUserIdDisplay,
            avatarUrl = peerAvatarUrl
        ),
        lastMessage = if (hasMessage) {
            // Blank columns come back as empty strings rather than nulls, so a null API field
            // becomes "" after a round trip.
            PrivateChatsApi.ChatLastMessage(
                senderName = lastMessageSenderName,
                senderUserIdDisplay = lastMessageSenderUserIdDisplay,
                senderAvatarUrl = lastMessageSenderAvatarUrl,
                content = lastMessageContent,
                audioUrl = lastMessageAudioUrl,
                imageUrl = lastMessageImageUrl,
                type = lastMessageType,
                sentAt = lastMessageSentAt,
                messageId = lastMessageId,
                readByPeerAt = lastMessageReadByPeerAt
            )
        } else {
            null
        }
    )
}
