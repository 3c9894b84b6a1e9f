/*
 * Wraps a Socket.IO connection that signs in with a token and an anonymous id, tracks who is
 * online, and starts and receives calls through "call2" events. connect() builds the socket once
 * and registers every handler, and each server event is parsed into plain strings and passed to
 * all registered listeners through notifyListeners. isAuthenticated is cleared on each connect and
 * disconnect and set by handleAuthenticated, which then asks for a presence snapshot, reports UI
 * visibility and sends any queued call. startOutgoingCall may run before sign-in, in which case it
 * queues one payload that the next successful authentication sends. Auth failures and most call
 * errors discard that payload.
 */
package com.alvetec.app

import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class UsersPresenceSocket(
    private val baseUrl: String,
    private val accessToken: String,
    private val anonymousId: String,
    private val call2SessionId: String,
    listener: Listener,
) {
    /**
     * Methods are invoked from socket event handlers via notifyListeners, so an exception thrown
     * by one listener is swallowed and the others still run.
     */
    interface Listener {
        fun onPresenceSnapshot(online: List<String>)

        fun onUserOnline(userIdDisplay: String)

        fun onUserOffline(userIdDisplay: String)

        fun onIncomingCall(
            callId: String,
            callType: String,
            callerName: String,
            callerId: String,
            callerAvatarUrl: String,
            signalingMode: String,
        )

        fun onOutgoingCall(
            callId: String,
            targetUserId: String,
            callType: String,
        )

        /**
         * message is display text chosen here or taken from the server, and targetUserId may be
         * empty when the payload lacks it.
         */
        fun onCallStartFailed(
            message: String,
            targetUserId: String,
        )

        fun onUnauthorized()

        fun onDisconnected()
    }

    private val listeners = LinkedHashSet<Listener>()

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    private fun snapshotListeners(): List<Listener> = listeners.toList()

    private fun notifyListeners(action: (Listener) -> Unit) {
        snapshotListeners().forEach { listener ->
            try {
                action(listener)
            } catch (_: Exception) {
                // Keep notifying other listeners even when one callback fails.
            }
        }
    }

    private var socket: Socket? = null
    private var isAuthenticated = false
    /**
     * Holds at most one queued call. A second startOutgoingCall before authentication replaces the
     * first.
     */
    private var pendingOutgoingCallPayload: JSONObject? = null
    /**
     * Stored even when there is no socket or session, so handleAuthenticated can send the latest
     * value later.
     */
    @Volatile
    private var uiPresenceVisible = false

    /**
     * The constructor listener is added first and is therefore notified before any listener added
     * afterwards.
     */
    init {
        addListener(listener)
    }

    /**
     * When not connected and authenticated, the value is only stored here and is sent after the
     * next authentication.
     */
    fun setUiPresenceVisible(isVisible: Boolean) {
        uiPresenceVisible = isVisible
        emitPresenceVisibilityIfPossible()
    }

    /**
     * On an existing socket it re-syncs: a live, signed-in socket refreshes presence, a live but
     * unsigned socket re-authenticates, and a dead socket reconnects, after which the
     * EVENT_CONNECT handler authenticates.
     */
    fun connect() {
        if (socket != null) {
            if (socket?.connected() == true) {
                if (isAuthenticated) {
                    requestPresenceSnapshot()
                    emitPresenceVisibilityIfPossible()
                } else {
                    emitAuthenticate()
                }
            } else {
                socket?.connect()
            }
            return
        }

        // forceNew gives this socket its own manager. The connect timeout is 10 000 ms, and
        // websocket is tried before polling.
        val options =
            IO.Options().apply {
                forceNew = true
                reconnection = true
                timeout = 10_000
                transports = arrayOf("websocket", "polling")
            }
        val target = baseUrl.trim().trimEnd('/')
        socket = IO.socket(target, options).apply {
            // Every connect or reconnect clears the flag and authenticates again, because sign-in
            // is sent per connection.
            on(Socket.EVENT_CONNECT) {
                isAuthenticated = false
                emitAuthenticate()
            }

            on("authenticated") {
                handleAuthenticated()
            }
            on("auth:state") { args ->
                val payload = args.firstOrNull() as? JSONObject
                // A missing payload or missing field counts as authenticated, so only an explicit
                // false is reported as unauthorized.
                val authenticated = payload?.optBoolean("isAuthenticated", true) ?: true
                if (!authenticated) {
                    pendingOutgoingCallPayload = null
                    notifyListeners { it.onUnauthorized() }
                } else {
                    handleAuthenticated()
                }
            }

            on("presence:snapshot") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val online = jsonArrayToStrings(payload.optJSONArray("online"))
                notifyListeners { it.onPresenceSnapshot(online) }
            }

            on("user online") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                // Blank ids are dropped, so no callback fires for them.
                val userIdDisplay = payload.optString("user_id_display").trim()
                if (userIdDisplay.isNotBlank()) {
                    notifyListeners { it.onUserOnline(userIdDisplay) }
                }
            }

            on("user offline") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val userIdDisplay = payload.optString("user_id_display").trim()
                if (userIdDisplay.isNotBlank()) {
                    notifyListeners { it.onUserOffline(userIdDisplay) }
                }
            }

            on("call2:ring") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val callId = payload.optString("callId").trim()
                // A ring without a callId is ignored.
                if (callId.isBlank()) return@on

                val callType = payload.optString("callType").trim().ifEmpty { "audio" }
                val callerId = payload.optString("callerId").trim()
                val callerInfo = payload.optJSONObject("callerInfo")
                val callerUsername = callerInfo?.optString("username")?.trim().orEmpty()
                // Precedence is username, then name, then callerId, then a fixed placeholder. For
                // example, username "" with name "Ann" gives "Ann", and all three empty gives the
                // placeholder.
                val callerName =
                    if (callerUsername.isNotEmpty()) {
                        callerUsername
                    } else {
                        callerInfo?.optString("name")?.trim().orEmpty().ifBlank {
                            callerId.ifBlank { "Входящий звонок" }
                        }
                    }
                // Prefers user_id_display from callerInfo and falls back to the top-level
                // callerId.
                val resolvedCallerId = callerInfo?.optString("user_id_display")?.trim().orEmpty().ifBlank { callerId }
                val callerAvatarUrl = callerInfo?.optString("avatar_url")?.trim().orEmpty()

                notifyListeners {
                    it.onIncomingCall(
                        callId = callId,
                        callType = callType,
                        callerName = callerName,
                        callerId = resolvedCallerId,
                        callerAvatarUrl = callerAvatarUrl,
                        signalingMode = "call2",
                    )
                }
            }

            on("call2:outgoing") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val callId = payload.optString("callId").trim()
                if (callId.isBlank()) return@on

                val targetUserId = payload.optString("targetUserId").trim()
                val callType = payload.optString("callType").trim().ifEmpty { "audio" }
                notifyListeners {
                    it.onOutgoingCall(
                        callId = callId,
                        targetUserId = targetUserId,
                        callType = callType,
                    )
                }
            }

            // Unlike the BUSY error code below, this event only notifies and leaves any queued
            // call in place.
            on("call2:busy") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val targetUserId = payload.optString("targetUserId").trim()
                notifyListeners {
                    it.onCallStartFailed(
                        message = "Пользователь уже занят.",
                        targetUserId = targetUserId,
                    )
                }
            }

            on("call2:no-answer") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val targetUserId = payload.optString("targetUserId").trim()
                // Lowercasing lets "OFFLINE" match. Any other reason, including an empty one,
                // gives the no-answer message.
                val reason = payload.optString("reason").trim().lowercase()
                val message =
                    if (reason == "offline") {
                        "Пользователь сейчас недоступен для звонка."
                    } else {
                        "Нет ответа."
                    }
                notifyListeners {
                    it.onCallStartFailed(
                        message = message,
                        targetUserId = targetUserId,
                    )
                }
            }

            on("call2:error") { args ->
                val payload = args.firstOrNull() as? JSONObject ?: JSONObject()
                val code = payload.optString("code").trim()
                val message = payload.optString("message").trim()
                val details = payload.optJSONObject("details")
                val targetUserId = details?.optString("targetUserId")?.trim().orEmpty()

                when (code) {
                    "NOT_AUTHENTICATED" -> {
                        // If the client believed it was signed in, the server disagreeing is
                        // treated as a failed session. Otherwise it retries authentication on the
                        // live connection, or reconnects, and keeps the queued call so
                        // handleAuthenticated can still send it.
                        if (isAuthenticated) {
                            pendingOutgoingCallPayload = null
                            notifyListeners { it.onUnauthorized() }
                        } else if (socket?.connected() == true) {
                            emitAuthenticate()
                        } else {
                            socket?.connect()
                        }
                    }
                    "OFFLINE" -> {
                        pendingOutgoingCallPayload = null
                        notifyListeners {
                            it.onCallStartFailed(
                                message = "Пользователь сейчас недоступен для звонка.",
                                targetUserId = targetUserId,
                            )
                        }
                    }
                    "BUSY" -> {
                        pendingOutgoingCallPayload = null
                        notifyListeners {
                            it.onCallStartFailed(
                                message = "Пользователь уже занят.",
                                targetUserId = targetUserId,
                            )
                        }
                    }
                    else -> {
                        // An unknown code with a blank message clears the queued call without
                        // notifying anyone.
                        pendingOutgoingCallPayload = null
                        if (message.isNotBlank()) {
                            notifyListeners {
                                it.onCallStartFailed(
                                    message = message,
                                    targetUserId = targetUserId,
                                )
                            }
                        }
                    }
                }
            }

            on("unauthorized") {
                pendingOutgoingCallPayload = null
                notifyListeners { it.onUnauthorized() }
            }
            // Handled the same way as "unauthorized".
            on("auth_error") {
                pendingOutgoingCallPayload = null
                notifyListeners { it.onUnauthorized() }
            }

            // The queued call survives a disconnect. With reconnection enabled, the next
            // EVENT_CONNECT re-authenticates and handleAuthenticated sends it.
            on(Socket.EVENT_DISCONNECT) {
                isAuthenticated = false
                notifyListeners { it.onDisconnected() }
            }
        }
        socket?.connect()
    }

    /**
     * off() removes every handler before disconnecting, so listeners do not get onDisconnected for
     * this shutdown. Nulling the socket makes the next connect() build a new one.
     */
    fun disconnect() {
        pendingOutgoingCallPayload = null
        isAuthenticated = false
        socket?.off()
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    /**
     * Sent on every connect and retry, with the token and anonymousId trimmed.
     */
    private fun emitAuthenticate() {
        socket?.emit(
            "authenticate",
            JSONObject().apply {
                put("token", accessToken.trim())
                put("anonymousId", anonymousId.trim())
            },
        )
    }

    private fun requestPresenceSnapshot() {
        socket?.emit("presence:get")
    }

    /**
     * Requires a socket, a completed sign-in and a live connection. "at" is the send time in epoch
     * milliseconds.
     */
    private fun emitPresenceVisibilityIfPossible() {
        val activeSocket = socket ?: return
        if (!isAuthenticated || !activeSocket.connected()) return
        activeSocket.emit(
            "presence:set-visible",
            JSONObject().apply {
                put("visible", uiPresenceVisible)
                put("at", System.currentTimeMillis())
            },
        )
    }

    /**
     * The flag is set first because emitPresenceVisibilityIfPossible and flushPendingOutgoingCall
     * both return early while it is false.
     */
    private fun handleAuthenticated() {
        isAuthenticated = true
        requestPresenceSnapshot()
        emitPresenceVisibilityIfPossible()
        flushPendingOutgoingCall()
    }

    /**
     * Returns false only when connect() has never run or when the trimmed target or session id is
     * blank. True means sent or queued, not accepted, and the outcome arrives later through the
     * listener callbacks.
     */
    fun startOutgoingCall(
        targetUserId: String,
        callType: String = "audio",
        callerInfo: JSONObject? = null,
    ): Boolean {
        val activeSocket = socket ?: return false
        val target = targetUserId.trim()
        val sessionId = call2SessionId.trim()
        if (target.isBlank() || sessionId.isBlank()) return false

        val payload =
            JSONObject().apply {
                // A fresh commandId is generated per call attempt, so a call queued and sent later
                // keeps the id it got here.
                put("commandId", UUID.randomUUID().toString())
                put("sessionId", sessionId)
                put("targetUserId", target)
                put("callType", callType.trim().ifEmpty { "audio" })
                if (callerInfo != null) {
                    put("callerInfo", callerInfo)
                }
            }

        if (!isAuthenticated) {
            pendingOutgoingCallPayload = payload
            // The queued payload is sent by flushPendingOutgoingCall once the server confirms
            // authentication.
            if (activeSocket.connected()) {
                // If create-call was called without server auth state yet, authenticate first.
                emitAuthenticate()
            } else {
                activeSocket.connect()
            }
            return true
        }

        activeSocket.emit("call2:create", payload)
        return true
    }

    private fun flushPendingOutgoingCall() {
        if (!isAuthenticated) return
        val activeSocket = socket ?: return
        val pending = pendingOutgoingCallPayload ?: return
        // Cleared before emitting so the same payload is sent only once even if authentication is
        // confirmed again.
        pendingOutgoingCallPayload = null
        activeSocket.emit("call2:create", pending)
    }

    /**
     * Null yields an empty list. Each entry is read with optString and trimmed, and blank entries
     * are skipped, so ["a", " ", "b "] gives ["a", "b"].
     */
    private fun jsonArrayToStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val values = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotBlank()) {
                values.add(value)
            }
        }
        return values
    }
}
