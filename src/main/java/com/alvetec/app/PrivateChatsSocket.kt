/*
 * Wraps a Socket.IO connection for private chats, turning server JSON events into Listener
 * callbacks and sending chat actions as events. connect() builds a fresh socket, registers every
 * handler and then connects; on each connect event it emits "authenticate" with the token and
 * anonymous id. Only after the server answers "authenticated" or a positive "auth:state" is
 * isAuthenticated set and every id in joinedChatIds sent again as "join chat". That flag and set
 * are read and written both by the public methods and by socket handlers. Incoming payloads are
 * read leniently: camelCase and snake_case keys are both accepted, and missing fields become empty
 * strings.
 */
package com.alvetec.app

import io.socket.client.IO
import io.socket.client.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Call connect() before joining or sending. disconnect() drops the socket but keeps joinedChatIds,
 * so a later connect() rejoins those chats once the server confirms authentication.
 */
class PrivateChatsSocket(
    private val baseUrl: String,
    private val accessToken: String,
    private val anonymousId: String,
    private val listener: Listener
) {
    /**
     * Each callback is invoked from inside a socket event handler. onMessagesRead has an empty
     * default body, so implementers may leave it out.
     */
    interface Listener {
        fun onChatMessage(message: PrivateChatsApi.PrivateChatMessage)
        fun onChatUpdated(event: ChatUpdatedEvent)
        fun onChatNew(event: ChatNewEvent)
        fun onUnreadChanged(event: UnreadChangedEvent)
        fun onMessageDeleted(chatId: String, messageId: String)
        fun onUnauthorized()
        fun onDisconnected()
        fun onMessagesRead(
            chatId: String,
            messageIds: Set<String>,
            readerUserIdDisplay: String,
            readAt: String
        ) {
        }
    }

    /**
     * Each count is null when neither its snake_case nor its camelCase key was present, which
     * keeps "not sent" apart from an explicit 0.
     */
    data class ChatUpdatedEvent(
        val chatId: String,
        val lastMessage: PrivateChatsApi.PrivateChatMessage?,
        val messagesCount: Int?,
        val viewsCount: Int?,
        val likesCount: Int?
    )

    data class ChatNewEvent(
        val chatId: String
    )

    /**
     * chatIds merges the "chatIds" array with the single "chatId" field and may be empty. reason
     * and messageId are empty strings when absent.
     */
    data class UnreadChangedEvent(
        val chatIds: Set<String>,
        val count: Int?,
        val reason: String,
        val messageId: String
    )

    private var socket: Socket? = null
    /**
     * Holds the chats to join or rejoin, in insertion order. Entries are removed only by
     * leaveChat.
     */
    private val joinedChatIds = CopyOnWriteArraySet<String>()
    /**
     * Gates sending and joining. It is set only by the server's "authenticated" or "auth:state"
     * replies and cleared on connect, auth failure, disconnect and disconnect().
     */
    @Volatile
    private var isAuthenticated = false

    fun connect() {
        // Tears down any previous socket so repeated connect() calls do not leave an old
        // connection whose handlers still fire.
        disconnect()

        val opts = IO.Options().apply {
            // forceNew gives this socket its own connection manager instead of one shared with
            // other sockets for the same URL.
            forceNew = true
            reconnection = true
            // Connection timeout in milliseconds.
            timeout = 10_000
            transports = arrayOf("websocket", "polling")
        }

        val socketBase = baseUrl.trim().trimEnd('/')
        socket = IO.socket(socketBase, opts)
        val s = socket ?: return

        isAuthenticated = false

        // This fires on the first connect and again after each automatic reconnection, so the
        // session re-authenticates every time.
        s.on(Socket.EVENT_CONNECT) {
            emitAuthenticate()
        }

        s.on("authenticated") {
            isAuthenticated = true
            flushJoinedChats()
        }

        s.on("auth:state") { args ->
            val payload = args.firstOrNull() as? JSONObject
            // A missing payload or missing field counts as authenticated. Only an explicit false
            // reports onUnauthorized and skips the rejoin.
            val authed = payload?.optBoolean("isAuthenticated", true) ?: true
            if (!authed) {
                isAuthenticated = false
                listener.onUnauthorized()
                return@on
            }
            isAuthenticated = true
            flushJoinedChats()
        }

        s.on("chat message") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            val chatId = obj.optString("chatId").trim()
            if (chatId.isBlank()) return@on
            val msg = parseSocketChatMessage(chatId, obj) ?: return@on
            listener.onChatMessage(msg)
        }

        s.on("chat updated") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            // Prefers "id" and falls back to "chatId".
            val chatId = obj.optString("id").trim()
                .ifBlank { obj.optString("chatId").trim() }
            if (chatId.isBlank()) return@on
            // A missing lastMessage is parsed as an empty object, and parseSocketChatMessage
            // returns null for it because every field is blank.
            val last = parseSocketChatMessage(chatId, obj.optJSONObject("lastMessage") ?: JSONObject())
            // has() keeps an absent count null, and snake_case wins when both keys exist. optInt
            // gives 0 for a present but non-numeric value.
            val messagesCount = when {
                obj.has("messages_count") -> obj.optInt("messages_count")
                obj.has("messagesCount") -> obj.optInt("messagesCount")
                else -> null
            }
            val viewsCount = when {
                obj.has("views_count") -> obj.optInt("views_count")
                obj.has("viewsCount") -> obj.optInt("viewsCount")
                else -> null
            }
            val likesCount = when {
                obj.has("likes_count") -> obj.optInt("likes_count")
                obj.has("likesCount") -> obj.optInt("likesCount")
                else -> null
            }
            listener.onChatUpdated(
                ChatUpdatedEvent(
                    chatId = chatId,
                    lastMessage = last,
                    messagesCount = messagesCount,
                    viewsCount = viewsCount,
                    likesCount = likesCount
                )
            )
        }

        s.on("chat:new") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            val chatId = obj.optString("chatId").trim()
            if (chatId.isBlank()) return@on
            listener.onChatNew(ChatNewEvent(chatId = chatId))
        }

        s.on("private:unread-changed") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            // The linked set drops duplicates and keeps order. For example, chatIds ["a","b"] plus
            // chatId "a" gives {a, b}.
            val chatIds = linkedSetOf<String>()
            obj.optJSONArray("chatIds")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i).trim()
                    if (id.isNotBlank()) chatIds.add(id)
                }
            }
            obj.optString("chatId").trim().takeIf { it.isNotBlank() }?.let { chatIds.add(it) }
            // null when absent, 0 when present but not numeric.
            val count = if (obj.has("count")) obj.optInt("count", 0) else null
            val reason = obj.optString("reason").trim()
            val messageId = obj.optString("messageId").trim()
            listener.onUnreadChanged(
                UnreadChangedEvent(
                    chatIds = chatIds,
                    count = count,
                    reason = reason,
                    messageId = messageId
                )
            )
        }

        s.on("private:messages-read") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            val chatId = obj.optString("chatId").trim()
            if (chatId.isBlank()) return@on
            val ids = linkedSetOf<String>()
            obj.optJSONArray("messageIds")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i).trim()
                    if (id.isNotBlank()) ids.add(id)
                }
            }
            obj.optString("messageId").trim().takeIf { it.isNotBlank() }?.let { ids.add(it) }
            // A read receipt naming no message is dropped. The reader and readAt strings may still
            // be empty.
            if (ids.isEmpty()) return@on
            val readerDisplay = obj.optString("readerUserIdDisplay").trim().ifBlank {
                obj.optString("reader_user_id_display").trim()
            }
            val readAt = obj.optString("readAt").trim().ifBlank {
                obj.optString("read_at").trim()
            }
            listener.onMessagesRead(
                chatId = chatId,
                messageIds = ids,
                readerUserIdDisplay = readerDisplay,
                readAt = readAt
            )
        }

        s.on("message deleted") { args ->
            val obj = (args.firstOrNull() as? JSONObject) ?: JSONObject()
            val chatId = obj.optString("chatId").trim()
            val messageId = obj.optString("messageId").trim()
            // Both ids are required; otherwise the event is ignored.
            if (chatId.isBlank() || messageId.isBlank()) return@on
            listener.onMessageDeleted(chatId, messageId)
        }

        // The socket stays open here; the listener decides what to do.
        s.on("unauthorized") {
            isAuthenticated = false
            listener.onUnauthorized()
        }

        s.on("auth_error") {
            isAuthenticated = false
            listener.onUnauthorized()
        }

        // Because reconnection is enabled, the library may reconnect on its own, and the connect
        // handler then authenticates again.
        s.on(Socket.EVENT_DISCONNECT) {
            isAuthenticated = false
            listener.onDisconnected()
        }

        s.connect()
    }

    /**
     * off() removes every handler first, so a deliberate disconnect does not call onDisconnected
     * or any other callback.
     */
    fun disconnect() {
        isAuthenticated = false
        socket?.off()
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    /**
     * The id is recorded even while unauthenticated. flushJoinedChats emits it once authentication
     * is confirmed, so the join is never lost.
     */
    fun joinChat(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isBlank()) return
        joinedChatIds.add(cleanId)
        if (isAuthenticated) {
            socket?.emit("join chat", cleanId)
        }
    }

    /**
     * Unlike joinChat, "leave chat" is emitted whatever the auth state, provided a socket exists.
     */
    fun leaveChat(chatId: String) {
        val cleanId = chatId.trim()
        if (cleanId.isBlank()) return
        joinedChatIds.remove(cleanId)
        socket?.emit("leave chat", cleanId)
    }

    /**
     * Returns false when there is no socket, the chat id or text is blank, or the session is not
     * authenticated. true means the event was emitted, not that it was delivered. For an unknown
     * chat, flushJoinedChats re-emits "join chat" for every recorded chat, not just this one.
     */
    fun sendTextMessage(chatId: String, text: String): Boolean {
        val s = socket ?: return false
        val cleanChatId = chatId.trim()
        val cleanText = text.trim()
        if (cleanChatId.isBlank() || cleanText.isBlank()) return false
        if (!isAuthenticated) return false
        if (!joinedChatIds.contains(cleanChatId)) {
            joinedChatIds.add(cleanChatId)
            flushJoinedChats()
        }
        val payload = JSONObject().apply {
            put("chatId", cleanChatId)
            put("content", cleanText)
            put("type", "text")
            // Each send gets a fresh random UUID and an ISO-8601 UTC timestamp from
            // Instant.toString().
            put("clientMessageId", UUID.randomUUID().toString())
            put("clientTimestamp", Instant.now().toString())
        }
        s.emit("chat message", payload)
        return true
    }

    /**
     * Follows the same checks and auto-join as sendTextMessage; content is empty and the URL goes
     * in imageUrl.
     */
    fun sendImageMessage(chatId: String, imageUrl: String): Boolean {
        val s = socket ?: return false
        val cleanChatId = chatId.trim()
        val cleanImageUrl = imageUrl.trim()
        if (cleanChatId.isBlank() || cleanImageUrl.isBlank()) return false
        if (!isAuthenticated) return false
        if (!joinedChatIds.contains(cleanChatId)) {
            joinedChatIds.add(cleanChatId)
            flushJoinedChats()
        }
        val payload = JSONObject().apply {
            put("chatId", cleanChatId)
            put("content", "")
            put("imageUrl", cleanImageUrl)
            put("type", "image")
            put("clientMessageId", UUID.randomUUID().toString())
            put("clientTimestamp", Instant.now().toString())
        }
        s.emit("chat message", payload)
        return true
    }

    /**
     * Follows the same checks and auto-join as sendTextMessage; content is empty and the URL goes
     * in audioUrl.
     */
    fun sendAudioMessage(chatId: String, audioUrl: String): Boolean {
        val s = socket ?: return false
        val cleanChatId = chatId.trim()
        val cleanAudioUrl = audioUrl.trim()
        if (cleanChatId.isBlank() || cleanAudioUrl.isBlank()) return false
        if (!isAuthenticated) return false
        if (!joinedChatIds.contains(cleanChatId)) {
            joinedChatIds.add(cleanChatId)
            flushJoinedChats()
        }
        val payload = JSONObject().apply {
            put("chatId", cleanChatId)
            put("content", "")
            put("audioUrl", cleanAudioUrl)
            put("type", "audio")
            put("clientMessageId", UUID.randomUUID().toString())
            put("clientTimestamp", Instant.now().toString())
        }
        s.emit("chat message", payload)
        return true
    }

    fun deleteMessages(chatId: String, messageIds: Collection<String>): Boolean {
        val s = socket ?: return false
        val cleanChatId = chatId.trim()
        // For example, [" m1", "m1", ""] becomes ["m1"].
        val cleanIds = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (cleanChatId.isBlank() || cleanIds.isEmpty()) return false
        if (!isAuthenticated) return false
        if (!joinedChatIds.contains(cleanChatId)) {
            joinedChatIds.add(cleanChatId)
            flushJoinedChats()
        }
        val payload = JSONObject().apply {
            put("chatId", cleanChatId)
            put("messageIds", JSONArray(cleanIds))
            // The single-id field is added only when exactly one id remains, alongside the
            // messageIds array.
            if (cleanIds.size == 1) put("messageId", cleanIds.first())
        }
        s.emit("delete message", payload)
        return true
    }

    /**
     * Sent on every connect event; the server's reply drives the auth state.
     */
    private fun emitAuthenticate() {
        val payload = JSONObject().apply {
            put("token", accessToken.trim())
            put("anonymousId", anonymousId.trim())
        }
        socket?.emit("authenticate", payload)
    }

    /**
     * Does nothing until authenticated or without a socket. Otherwise it emits "join chat" for
     * each recorded chat, so the server may receive repeated joins for chats already joined.
     */
    private fun flushJoinedChats() {
        if (!isAuthenticated) return
        val s = socket ?: return
        joinedChatIds.forEach { chatId ->
            s.emit("join chat", chatId)
        }
    }

    private fun parseSocketChatMessage(chatId: String, payload: JSONObject): PrivateChatsApi.PrivateChatMessage? {
        val cleanChatId = chatId.trim()
        if (cleanChatId.isBlank()) return null

        val callObj = payload.optJSONObject("call_meta") ?: payload.optJSONObject("callMeta")
        val callMeta = parseCallMeta(callObj)
        val explicitType = payload.optString("type").trim()
        // An explicit type wins, otherwise "call" when call metadata is present, otherwise "".
        val inferredType = if (explicitType.isNotBlank()) explicitType else if (callMeta != null) "call" else ""

        val message = PrivateChatsApi.PrivateChatMessage(
            chatId = cleanChatId,
            messageId = payload.optString("messageId").trim().ifBlank { payload.optString("id").trim() },
            senderName = payload.optString("senderName").trim().ifBlank { payload.optString("sender_name").trim() },
            senderUserIdDisplay = payload.optString("sender_user_id_display").trim().ifBlank {
                payload.optString("senderUserIdDisplay").trim()
            },
            senderAvatarUrl = payload.optString("sender_avatar_url").trim().ifBlank {
                payload.optString("senderAvatarUrl").trim()
            },
            content = payload.optString("content").trim(),
            audioUrl = payload.optString("audioUrl").trim().ifBlank { payload.optString("audio_url").trim() },
            imageUrl = payload.optString("imageUrl").trim().ifBlank { payload.optString("image_url").trim() },
            type = inferredType,
            sentAt = payload.optString("timestamp").trim()
                .ifBlank { payload.optString("sent_at").trim() }
                .ifBlank { payload.optString("sentAt").trim() },
            readByPeerAt = payload.optString("readByPeerAt").trim().ifBlank {
                payload.optString("read_by_peer_at").trim()
            },
            callMeta = callMeta
        )
        // Returns null only when every content-bearing field is empty. Sender fields and
        // readByPeerAt alone do not make a message.
        if (
            message.messageId.isBlank() &&
            message.content.isBlank() &&
            message.audioUrl.isBlank() &&
            message.imageUrl.isBlank() &&
            message.type.isBlank() &&
            message.sentAt.isBlank() &&
            message.callMeta == null
        ) return null
        return message
    }

    /**
     * Returns null only for a null object; any object yields a CallMeta, possibly all empty. For
     * event, the fallback key is "type" rather than a snake_case form.
     */
    private fun parseCallMeta(obj: JSONObject?): PrivateChatsApi.CallMeta? {
        if (obj == null) return null
        return PrivateChatsApi.CallMeta(
            event = obj.optString("event").trim().ifBlank { obj.optString("type").trim() },
            status = obj.optString("status").trim(),
            reason = obj.optString("reason").trim(),
            callId = obj.optString("callId").trim().ifBlank { obj.optString("call_id").trim() },
            callType = obj.optString("callType").trim().ifBlank { obj.optString("call_type").trim() },
            callerUserIdDisplay = obj.optString("callerUserIdDisplay").trim().ifBlank {
                obj.optString("caller_user_id_display").trim()
            },
            calleeUserIdDisplay = obj.optString("calleeUserIdDisplay").trim().ifBlank {
                obj.optString("callee_user_id_display").trim()
            },
            endedByUserIdDisplay = obj.optString("endedByUserIdDisplay").trim().ifBlank {
                obj.optString("ended_by_user_id_display").trim()
            },
            acceptedAt = obj.optString("acceptedAt").trim().ifBlank { obj.optString("accepted_at").trim() },
            endedAt = obj.optString("endedAt").trim().ifBlank { obj.optString("ended_at").trim() },
            durationSec = if (obj.has("durationSec")) {
                obj.optInt("durationSec", 0).coerceAtLeast(0)
            } else {
                obj.optInt("duration_sec", 0).coerceAtLeast(0)
            },
        )
    }

    /**
     * Returns the first argument containing a non-whitespace character, untrimmed, or "" if none
     * does. For example, ("", " ", "x") returns "x".
     */
    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value ->
            if (value.isNotBlank()) return value
        }
        return ""
    }
}
