/*
 * Shows the signed-in user's private chat list and keeps it in step with PrivateChatsRepository,
 * which pushes ChatsListState updates to chatsListListener. Each state becomes adapter rows, a
 * progress bar and a status line. A mini widget mirrors the CallSessionManager session state, and
 * a presence socket from AppSession is used only to catch incoming calls and an unauthorized
 * response. onStart registers the call listener, the list listener and the socket, and onStop
 * removes them in reverse order, so nothing stays attached while the screen is stopped.
 */
package com.alvetec.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

class PrivateChatsActivity : AppCompatActivity() {
    /**
     * Taken from the launch intent, or from AppSession when blank, and forwarded to opened chats
     * and the bottom navigation.
     */
    private var currentUserIdDisplay: String = ""
    /**
     * Holds the socket only between connectPresenceSocket and disconnectPresenceSocket; it is null
     * while the screen is stopped.
     */
    private var usersPresenceSocket: UsersPresenceSocket? = null
    /**
     * Trimmed id of the last incoming call whose screen was started; it is kept for the life of
     * this activity instance.
     */
    private var lastOpenedIncomingCallId: String = ""

    private lateinit var backButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var activeCallMiniContainer: LinearLayout
    private lateinit var activeCallMiniAvatarButton: TextView
    private lateinit var activeCallMiniName: TextView
    private lateinit var activeCallMiniEndButton: ImageButton
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var bottomNavShopsButton: View
    private lateinit var bottomNavChatsButton: View
    private lateinit var bottomNavContactsButton: View

    /**
     * A tapped row carries its chat summary, which is opened as a separate chat screen.
     */
    private val adapter = PrivateChatsAdapter { row ->
        openChat(row.chat)
    }

    private val chatsListListener = object : PrivateChatsRepository.ChatsListListener {
        override fun onChatsListStateChanged(state: PrivateChatsRepository.ChatsListState) {
            // Updates that arrive once the activity is closing or destroyed are dropped, so views
            // are not touched.
            if (isFinishing || isDestroyed) return
            renderChatsListState(state)
        }
    }

    private val callSessionListener = CallSessionManager.Listener { state ->
        runOnUiThread {
            renderActiveCallMiniWidget(state)
        }
    }

    private val presenceSocketListener = object : UsersPresenceSocket.Listener {
        // Presence changes and outgoing-call events need no action on this screen; only
        // onUnauthorized and onIncomingCall do anything.
        override fun onPresenceSnapshot(online: List<String>) = Unit
        override fun onUserOnline(userIdDisplay: String) = Unit
        override fun onUserOffline(userIdDisplay: String) = Unit

        override fun onDisconnected() = Unit

        override fun onUnauthorized() {
            runOnUiThread {
                // The token is cleared and the shared socket is dropped entirely, not just
                // released, before the screen closes.
                AppSession.clearAccessToken(this@PrivateChatsActivity)
                clearPresenceSocketConnection()
                finish()
            }
        }

        override fun onOutgoingCall(callId: String, targetUserId: String, callType: String) = Unit

        override fun onCallStartFailed(message: String, targetUserId: String) = Unit

        override fun onIncomingCall(
            callId: String,
            callType: String,
            callerName: String,
            callerId: String,
            callerAvatarUrl: String,
            signalingMode: String
        ) {
            // Incoming-call events are moved to the main thread before a screen is started;
            // repeats are filtered in openIncomingCallScreen.
            runOnUiThread {
                openIncomingCallScreen(
                    callId = callId,
                    callType = callType,
                    callerName = callerName,
                    callerId = callerId,
                    callerAvatarUrl = callerAvatarUrl,
                    signalingMode = signalingMode
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chats)

        // Example: an extra of " 42 " becomes "42"; a missing or blank extra falls through to the
        // stored session value.
        currentUserIdDisplay = intent.getStringExtra(EXTRA_CURRENT_USER_ID_DISPLAY).orEmpty().trim()
        if (currentUserIdDisplay.isBlank()) {
            currentUserIdDisplay = AppSession.getCurrentUserIdDisplay(this).trim()
        }

        bindViews()
        setupRecycler()
        setupListeners()
        // The lambda reads the field when it is called, so it sees the resolved id rather than a
        // copy.
        BottomNavModule.bind(this, BottomNavSection.CHATS) { currentUserIdDisplay }
        setupBackHandler()
        // The call listener is only added in onStart, so the current session state is drawn once
        // here to show a call already in progress.
        renderActiveCallMiniWidget(CallSessionManager.state)
        // Called again from onStart through syncChatListOnOpen, each time the screen becomes
        // visible.
        PrivateChatsRepository.ensureStarted(this)
    }

    override fun onStart() {
        super.onStart()
        CallSessionManager.addListener(callSessionListener)
        observeChatList()
        syncChatListOnOpen()
        connectPresenceSocket()
    }

    override fun onStop() {
        // Teardown runs in the reverse order of onStart and before super.onStop.
        disconnectPresenceSocket()
        PrivateChatsRepository.removeChatsListListener(chatsListListener)
        CallSessionManager.removeListener(callSessionListener)
        super.onStop()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.privateChatBackButton)
        titleText = findViewById(R.id.privateChatsTitleText)
        activeCallMiniContainer = findViewById(R.id.activeCallMiniContainer)
        activeCallMiniAvatarButton = findViewById(R.id.activeCallMiniAvatarButton)
        activeCallMiniName = findViewById(R.id.activeCallMiniName)
        activeCallMiniEndButton = findViewById(R.id.activeCallMiniEndButton)
        statusText = findViewById(R.id.privateChatsStatusText)
        progressBar = findViewById(R.id.privateChatsProgressBar)
        recyclerView = findViewById(R.id.privateChatsRecyclerView)
        bottomNavShopsButton = findViewById(R.id.bottomNavShopsButton)
        bottomNavChatsButton = findViewById(R.id.bottomNavChatsButton)
        bottomNavContactsButton = findViewById(R.id.bottomNavContactsButton)
    }

    private fun setupRecycler() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Change animations are turned off below, so rows updated in place, such as an unread flag
        // changing, redraw without a cross-fade.
        recyclerView.adapter = adapter
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            finish()
        }

        activeCallMiniAvatarButton.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }

        activeCallMiniName.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }

        activeCallMiniEndButton.setOnClickListener {
            // When the manager reports nothing was ended, the widget is cleared here directly.
            val ended = CallSessionManager.requestEndActiveCall()
            if (!ended) {
                renderActiveCallMiniWidget(null)
            }
        }

        bottomNavShopsButton.setOnClickListener {
            // The shops tab only shows an information dialog.
            showSectionStub("Магазины", "Раздел магазинов подключим позже.")
        }
        // This screen is the chats section, so its own tab does nothing.
        bottomNavChatsButton.setOnClickListener {
        }
        bottomNavContactsButton.setOnClickListener {
            openContactsScreen()
        }
    }

    private fun setupBackHandler() {
        // Bound to this activity's lifecycle; back always closes the screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            }
        )
    }

    private fun observeChatList() {
        PrivateChatsRepository.addChatsListListener(this, chatsListListener)
    }

    private fun syncChatListOnOpen() {
        PrivateChatsRepository.ensureStarted(this)
    }

    private fun renderChatsListState(state: PrivateChatsRepository.ChatsListState) {
        val currentRows = adapter.currentList
        val hasRows = currentRows.isNotEmpty()
        // The spinner shows only for a first load with nothing to display. Example: loading with
        // cached chats in state, or with rows already in the adapter, keeps it hidden.
        progressBar.isVisible = state.isLoading && !hasRows && state.chats.isEmpty() && !state.isLoaded
        // The list is submitted before the status text is chosen.
        showLocalChatListImmediately(state)

        val errorText = state.errorMessage.trim()
        // An error is shown only when there is nothing to list. The list always shows the state's
        // chats, so rows shown before this state do not hide it.
        if (errorText.isNotBlank() && state.chats.isEmpty()) {
            renderStatus(errorText)
        } else if (state.chats.isEmpty() && !state.isLoading && state.isLoaded) {
            renderStatus(getString(R.string.private_chats_empty))
        } else {
            renderStatus("")
        }
    }

    private fun showLocalChatListImmediately(state: PrivateChatsRepository.ChatsListState) {
        // Each chat becomes a row, flagged unread when its id is in unreadChatIds.
        val localRows = state.chats.map { chat ->
            PrivateChatsAdapter.Row(
                chat = chat,
                isUnread = state.unreadChatIds.contains(chat.id)
            )
        }
        renderChatList(localRows)
    }

    private fun renderChatList(rows: List<PrivateChatsAdapter.Row>) {
        applyChatListDiff(rows)
    }

    private fun applyChatListDiff(newRows: List<PrivateChatsAdapter.Row>) {
        // Replaces the adapter's rows with the full new list.
        adapter.submitList(newRows)
    }

    private fun showSectionStub(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun openContactsScreen() {
        // The extra asks MainActivity to show its contacts tab; CLEAR_TOP with SINGLE_TOP brings
        // an existing MainActivity forward instead of stacking a new one, and this screen then
        // finishes.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("extra_open_contacts_tab", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    private fun openChat(chat: PrivateChatsApi.PrivateChatSummary) {
        // The title falls back to the peer's display id when the username is blank.
        val safePeerTitle = chat.peer.username.ifBlank { chat.peer.userIdDisplay }
        val intent = Intent(this, PrivateChatActivity::class.java)
        intent.putExtra("extra_chat_id", chat.id)
        intent.putExtra("extra_chat_title", safePeerTitle)
        intent.putExtra("extra_peer_user_id_display", chat.peer.userIdDisplay)
        intent.putExtra("extra_current_user_id_display", currentUserIdDisplay)
        startActivity(intent)
    }

    private fun renderActiveCallMiniWidget(state: CallSessionManager.SessionState?) {
        // A null state hides the widget, clears its texts and resets the end button to visible for
        // the next time it is shown.
        if (state == null) {
            activeCallMiniContainer.isVisible = false
            activeCallMiniAvatarButton.text = ""
            activeCallMiniName.text = ""
            activeCallMiniEndButton.isVisible = true
            return
        }

        // A blank peer name gets a fallback that depends on whether the call is incoming.
        val safeName = state.peerName.ifBlank {
            if (state.screen == CallSessionManager.Screen.INCOMING) {
                getString(R.string.incoming_call_widget_fallback_name)
            } else {
                getString(R.string.active_call_widget_fallback_name)
            }
        }

        activeCallMiniContainer.isVisible = true
        // "?" stands in when the peer initial is blank.
        activeCallMiniAvatarButton.text = state.peerAvatarInitial.ifBlank { "?" }
        activeCallMiniName.text = if (state.screen == CallSessionManager.Screen.INCOMING) {
            getString(R.string.incoming_call_widget_label, safeName)
        } else {
            safeName
        }
        // The end button is shown only on the ACTIVE screen, so an incoming call cannot be ended
        // from here.
        activeCallMiniEndButton.isVisible = state.screen == CallSessionManager.Screen.ACTIVE
    }

    private fun connectPresenceSocket() {
        // presenceSocketListener is the key AppSession uses for acquire, the visibility marks and
        // release, so the same object must be passed to each.
        usersPresenceSocket = AppSession.acquireUsersPresenceSocket(
            context = this,
            listener = presenceSocketListener
        )
        AppSession.markUsersPresenceUiVisible(presenceSocketListener)
    }

    private fun disconnectPresenceSocket() {
        // The screen is marked hidden and the listener removed before the socket is released and
        // the reference dropped.
        AppSession.markUsersPresenceUiHidden(presenceSocketListener)
        usersPresenceSocket?.removeListener(presenceSocketListener)
        AppSession.releaseUsersPresenceSocket(presenceSocketListener)
        usersPresenceSocket = null
    }

    private fun clearPresenceSocketConnection() {
        disconnectPresenceSocket()
        // Besides releasing this screen's hold, AppSession's shared socket is cleared, which is
        // used after an unauthorized response.
        AppSession.clearUsersPresenceSocket()
    }

    private fun openIncomingCallScreen(
        callId: String,
        callType: String,
        callerName: String,
        callerId: String,
        callerAvatarUrl: String,
        signalingMode: String
    ) {
        val safeCallId = callId.trim()
        // Blank ids are ignored, and ids are trimmed before comparing, so " c1 " and "c1" count as
        // the same call.
        if (safeCallId.isBlank()) return
        // The same incoming call is opened only once
        if (lastOpenedIncomingCallId == safeCallId) return
        lastOpenedIncomingCallId = safeCallId

        val intent = Intent(this, IncomingCallActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an IncomingCallActivity already on top rather than
        // starting a second one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("callId", safeCallId)
        // An empty call type defaults to "audio".
        intent.putExtra("callType", callType.trim().ifEmpty { "audio" })
        intent.putExtra(
            "callerName",
            callerName.trim().ifEmpty { "Входящий звонок" }
        )
        intent.putExtra("callerId", callerId.trim())
        intent.putExtra("callerAvatarUrl", callerAvatarUrl.trim())
        intent.putExtra("signalingMode", signalingMode.trim().ifEmpty { "call2" })
        // The signaling mode is sent again under a second key, with the same "call2" default.
        intent.putExtra("protocol", signalingMode.trim().ifEmpty { "call2" })
        intent.putExtra("openIncomingCall", true)
        startActivity(intent)
    }

    private fun renderStatus(message: String) {
        // Text is trimmed, and a blank message hides the status line, so "" clears it.
        statusText.text = message.trim()
        statusText.isVisible = message.trim().isNotBlank()
    }

    companion object {
        /**
         * Intent key for the current user's display id; openChat writes the same literal key when
         * starting a chat.
         */
        const val EXTRA_CURRENT_USER_ID_DISPLAY = "extra_current_user_id_display"
    }
}
