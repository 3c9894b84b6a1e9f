/*
 * Builds the Socket.IO client for call signalling and sends its opening handshake. create reads
 * the base URL and access token from AppSession and returns null if either is blank or
 * construction throws. The token is sent both in the auth payload and as an Authorization header
 * added to each transport's request headers. A session id is stored once in private shared
 * preferences and reused in each hello message, and emitCall2Handshake emits authenticate before
 * call2:hello.
 */
package com.alvetec.app

import android.content.Context
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.Transport
import org.json.JSONObject

object AndroidCallSocket {
    private const val TAG = "AndroidCallSocket"
    private const val PREFS_NAME = "callok_android_prefs"
    private const val KEY_CALL2_SESSION_ID = "call2_session_id"

    /**
     * Returns a socket that is not yet connected; callers must connect it.
     */
    fun create(context: Context): Socket? {
        val baseUrl = AppSession.getBaseUrl(context).trim()
        val accessToken = AppSession.getAccessToken(context).trim()

        if (baseUrl.isEmpty()) {
            Log.e(TAG, "Socket create failed: base url is empty")
            return null
        }

        if (accessToken.isEmpty()) {
            Log.e(TAG, "Socket create failed: access token is empty")
            return null
        }

        return try {
            IO.socket(
                baseUrl.trimEnd('/'),
                IO.Options().apply {
                    // forceNew gives each socket its own manager instead of a cached shared
                    // connection; the timeout is in milliseconds.
                    forceNew = true
                    reconnection = true
                    timeout = 10_000L
                    transports = arrayOf("websocket", "polling")

                    auth = mapOf(
                        "token" to "Bearer $accessToken"
                    )
                }
            ).apply {
                // Hooks every transport the manager opens, including those after reconnection or
                // an upgrade from polling, so each request carries the header.
                io().on("transport") { args ->
                    val transport = args.firstOrNull() as? Transport ?: return@on

                    transport.on("requestHeaders") { headerArgs ->
                        val headerMap = headerArgs.firstOrNull() as? MutableMap<String, Any?>
                        headerMap?.put("Authorization", listOf("Bearer $accessToken"))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Socket create error", e)
            null
        }
    }

    /**
     * Created on first use and returned unchanged afterwards; a stored whitespace-only value
     * counts as missing and is replaced.
     */
    fun getCall2SessionId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current = prefs.getString(KEY_CALL2_SESSION_ID, "")?.trim().orEmpty()
        if (current.isNotEmpty()) return current
        val generated = java.util.UUID.randomUUID().toString()
        prefs.edit().putString(KEY_CALL2_SESSION_ID, generated).apply()
        return generated
    }

    /**
     * A fresh random UUID on every call, unlike the stored session id.
     */
    fun newCommandId(): String = java.util.UUID.randomUUID().toString()

    fun emitAuthenticate(socket: Socket, context: Context) {
        val token = AppSession.getAccessToken(context).trim()
        // With no token nothing is emitted, yet emitCall2Handshake still sends hello.
        if (token.isEmpty()) return
        val payload = JSONObject().apply { put("token", token) }
        Log.d(TAG, "emit authenticate")
        socket.emit("authenticate", payload)
    }

    fun emitHello(socket: Socket, context: Context) {
        val payload = JSONObject().apply {
            put("sessionId", getCall2SessionId(context))
        }
        Log.d(TAG, "emit call2:hello")
        socket.emit("call2:hello", payload)
    }

    fun emitCall2Handshake(socket: Socket, context: Context) {
        emitAuthenticate(socket, context)
        emitHello(socket, context)
    }
}
