@file:JvmName("PrivateChatListEntityKt")

package com.alvetec.app

/**
 * Maps an API summary to a row; the chat id is trimmed so padded ids give the same key. A missing
 * last message becomes empty strings in every last-message field, and isUnread defaults to false.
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
    // A row counts as having a last message if any of these fields is non-blank. Sender fields and
    // readByPeerAt are not checked, so a message carrying only those is dropped on the way back.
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
            // Restores the null last message that toEntity flattened into blanks, so a round trip
            // of a chat without messages yields null again.
            null
        }
    )
}
