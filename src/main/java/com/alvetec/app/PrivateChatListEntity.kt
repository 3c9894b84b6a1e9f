package com.alvetec.app

/**
 * Flat row for one private chat in the list. Every last-message field is a non-null string, so an
 * empty string stands for a chat with no last message.
 */
data class PrivateChatListEntity(
    val chatId: String,
    val name: String,
    val imageUrl: String,
    val createdAt: String,
    val updatedAt: String,
    val peerId: Int?,
    val peerUsername: String,
    val peerUserIdDisplay: String,
    val peerAvatarUrl: String,
    val lastMessageSenderName: String,
    val lastMessageSenderUserIdDisplay: String,
    val lastMessageSenderAvatarUrl: String,
    val lastMessageContent: String,
    val lastMessageAudioUrl: String,
    val lastMessageImageUrl: String,
    val lastMessageType: String,
    val lastMessageSentAt: String,
    val lastMessageId: String,
    val lastMessageReadByPeerAt: String,
    val isUnread: Boolean
)
