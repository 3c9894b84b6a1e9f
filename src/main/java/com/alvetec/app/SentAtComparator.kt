/*
 * Orders private chat messages by their sentAt values, using compareValues.
 */
package com.alvetec.app

import kotlin.comparisons.compareValues

class SentAtComparator : Comparator<PrivateChatsApi.PrivateChatMessage> {
    override fun compare(
        o1: PrivateChatsApi.PrivateChatMessage,
        o2: PrivateChatsApi.PrivateChatMessage
    ): Int = compareValues(o1.sentAt, o2.sentAt)
}
