package com.alvetec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * The one call that the app shows outside its call screens: the incoming or active session that the mini widgets
 * and notifications render, the call screen that can end it, and whether any call UI is visible.
 */
object CallSessionManager {

    enum class Screen { INCOMING, ACTIVE }

    enum class Phase { ACTIVE, OUTGOING_RINGING, INCOMING_RINGING }

    interface ActiveCallController {
        fun endCallFromOverlay()
    }

    /** Told on the main thread of every published session, and of null when the session is cleared. */
    fun interface Listener {
        fun onCallSessionChanged(state: SessionState?)
    }

    data class SessionState(
        val screen: Screen,
        val phase: Phase,
        val callId: String,
        val callType: String = "audio",
        val peerName: String = "",
        val peerId: String = "",
        val peerAvatarInitial: String = "",
        val peerAvatarUrl: String = "",
        val actorId: String = "",
        val backendState: String = "",
        val signalingMode: String = "call2",
        val outgoingPollStatus: String = ""
    )

    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = linkedSetOf<Listener>()
    private var controller: ActiveCallController? = null
    private var visibleUiHosts = 0
    private var returnToUsersScreenRequested = false

    @Volatile
    var state: SessionState? = null
        private set

    fun publish(newState: SessionState) {
        synchronized(lock) { state = newState }
        notifyListeners(newState)
    }

    /**
     * Clears the session only when it is the given call on the given screen (either may be left out), so a late
     * clear for one call never removes another. Ending the active call asks the main screen to show the users list.
     */
    fun clear(callId: String? = null, expectedScreen: Screen? = null) {
        synchronized(lock) {
            val current = state ?: return
            if (expectedScreen != null && current.screen != expectedScreen) return
            if (!callId.isNullOrBlank() && current.callId != callId) return
            state = null
            if (current.screen == Screen.ACTIVE) returnToUsersScreenRequested = true
        }
        notifyListeners(null)
    }

    fun addListener(listener: Listener) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(lock) { listeners.remove(listener) }
    }

    private fun notifyListeners(newState: SessionState?) {
        mainHandler.post {
            val current = synchronized(lock) { listeners.toList() }
            current.forEach { it.onCallSessionChanged(newState) }
        }
    }

    fun bindActiveCallController(activeCallController: ActiveCallController) {
        synchronized(lock) { controller = activeCallController }
    }

    fun unbindActiveCallController(activeCallController: ActiveCallController) {
        synchronized(lock) { if (controller === activeCallController) controller = null }
    }

    fun onUiHostStarted() {
        synchronized(lock) { visibleUiHosts++ }
    }

    fun onUiHostStopped() {
        synchronized(lock) { if (visibleUiHosts > 0) visibleUiHosts-- }
    }

    fun hasVisibleUiHost(): Boolean = synchronized(lock) { visibleUiHosts > 0 }

    /** Opens the screen of the current session; false when there is none. */
    fun requestOpenCallScreen(context: Context): Boolean {
        val current = state ?: return false
        val target = if (current.screen == Screen.ACTIVE) ActiveCallActivity::class.java else IncomingCallActivity::class.java
        val intent = Intent(context, target).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("callId", current.callId)
            putExtra("callType", current.callType)
            putExtra("callerName", current.peerName)
            putExtra("callerId", current.peerId)
            putExtra("callerAvatarUrl", current.peerAvatarUrl)
            putExtra("signalingMode", current.signalingMode)
        }
        context.startActivity(intent)
        return true
    }

    /** Ends the active call through its screen; false when no call screen is bound. */
    fun requestEndActiveCall(): Boolean {
        val bound = synchronized(lock) { controller } ?: return false
        mainHandler.post { bound.endCallFromOverlay() }
        return true
    }

    fun consumeReturnToUsersScreenRequest(): Boolean = synchronized(lock) {
        val requested = returnToUsersScreenRequested
        returnToUsersScreenRequested = false
        requested
    }
}
