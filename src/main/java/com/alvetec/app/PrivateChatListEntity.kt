package com.alvetec.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Flat row for one private chat in the list. Every last-message field is a non-null string, so an
 * empty string stands for a chat with no last message.
 */
@Entity(
    tableName = "private_chat_list",
    indices = [Index(value = ["updated_at"]), Index(value = ["peer_user_id_display"]), Index(value = ["last_message_sent_at"])]
)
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
