package com.alvetec.app

/**
 * Maps a network message to its stored row. Ids are trimmed so lookups by id match regardless of
 * stray whitespace, and a missing callMeta is flattened to empty strings and a zero duration.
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

/**
 * Rebuilds the network model from a stored row. Because toEntity stores absent call metadata as
 * blanks and zero, the round trip of a message without callMeta yields null again.
 */
fun PrivateChatMessageEntity.toApiModel(): PrivateChatsApi.PrivateChatMessage {
    // Call metadata counts as present if any text field is non-blank or the duration is positive.
    // A call row whose fields are all blank and whose duration is zero reads back as null.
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
