/*
 * Keeps re-sending one terminal command over a Socket.IO socket on a Handler. Each tick rebuilds
 * the payload and emits it if the socket is connected, or starts a reconnect otherwise. The loop
 * ends only when the call id is removed from the shared pending map.
 */
package com.alvetec.app

import android.os.Handler
import android.util.Log
import io.socket.client.Socket

/** Re-sends a pending terminal command every 2 seconds until it is no longer pending. */
internal class TerminalCommandRetryRunnable(
    private val safeCallId: String,
    private val socket: Socket,
    private val safeEventName: String,
    private val handler: Handler,
    private val commandId: String,
    private val sessionId: String,
    private val reason: String
) : Runnable {

    override fun run() {
        // This is the only exit. Removing the call id from the pending map is what stops the loop.
        if (!IncomingCallActivity.pendingTerminalCommands.containsKey(safeCallId)) return

        if (socket.connected()) {
            val payload = IncomingCallActivity.buildTerminalCommandPayload(
                commandId,
                sessionId,
                safeCallId,
                reason
            )
            Log.d("IncomingCallActivity", "retry background event: $safeEventName, payload=$payload")
            socket.emit(safeEventName, payload)
        } else {
            // A disconnected tick only triggers a reconnect. The emit waits until a later tick
            // finds the socket connected.
            socket.connect()
        }

        // The runnable reposts itself in both branches.
        handler.postDelayed(this, 2000L)
    }
}
