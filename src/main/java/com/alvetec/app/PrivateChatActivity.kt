package com.alvetec.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import kotlin.concurrent.thread

/**
 * One private conversation: messages from PrivateChatsRepository (Room first, then the server, then live), and
 * sending text, images and voice messages, deleting own messages, calling the peer and opening the peer's profile.
 */
class PrivateChatActivity : AppCompatActivity() {

    companion object {
        @Volatile
        private var visibleChatId: String = ""

        /** Whether this chat is on screen now; asked from the push worker thread. */
        fun isChatVisible(chatId: String): Boolean = chatId.isNotBlank() && visibleChatId == chatId.trim()
    }

    private lateinit var titleText: TextView
    private lateinit var presenceBadge: TextView
    private lateinit var avatarText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var input: EditText
    private lateinit var micButton: ImageButton
    private lateinit var viewerOverlay: View
    private lateinit var viewerImage: ImageView
    private lateinit var viewerProgress: ProgressBar
    private lateinit var adapter: PrivateChatMessagesAdapter

    private var chatId = ""
    private var chatTitle = ""
    private var peerUserId = ""
    private var currentUserId = ""
    private var state: PrivateChatsRepository.ChatState? = null
    private val selectedMessageIds = linkedSetOf<String>()
    private var shownMessageIds = emptySet<String>()
    private var usersPresenceSocket: UsersPresenceSocket? = null
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var lastOpenedIncomingCallId = ""

    private val chatListener = PrivateChatsRepository.ChatListener { newState ->
        if (newState.chatId == chatId && !isFinishing && !isDestroyed) render(newState)
    }

    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::uploadImage)
    }

    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast(getString(R.string.private_chat_audio_permission_denied))
    }

    private val presenceListener = object : UsersPresenceSocket.Listener {
        override fun onPresenceSnapshot(online: List<String>) = Unit
        override fun onUserOnline(userIdDisplay: String) = Unit
        override fun onUserOffline(userIdDisplay: String) = Unit
        override fun onUnauthorized() = Unit
        override fun onDisconnected() = Unit

        override fun onIncomingCall(
            callId: String,
            callType: String,
            callerName: String,
            callerId: String,
            callerAvatarUrl: String,
            signalingMode: String
        ) {
            runOnUiThread { openIncomingCallScreen(callId, callType, callerName, callerId, callerAvatarUrl, signalingMode) }
        }

        override fun onOutgoingCall(callId: String, targetUserId: String, callType: String) {
            if (targetUserId.trim() != peerUserId) return
            runOnUiThread { openOutgoingCallScreen(callId, callType) }
        }

        override fun onCallStartFailed(message: String, targetUserId: String) {
            runOnUiThread { toast(message.ifBlank { getString(R.string.private_chat_call_error) }) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat)
        titleText = findViewById(R.id.privateChatTitleText)
        presenceBadge = findViewById(R.id.privateChatPresenceBadge)
        avatarText = findViewById(R.id.privateChatAvatarText)
        avatarImage = findViewById(R.id.privateChatAvatarImage)
        statusText = findViewById(R.id.privateChatStatusText)
        progressBar = findViewById(R.id.privateChatProgressBar)
        recyclerView = findViewById(R.id.privateChatRecyclerView)
        input = findViewById(R.id.privateChatInput)
        micButton = findViewById(R.id.privateChatMicButton)
        viewerOverlay = findViewById(R.id.privateChatImageViewerOverlay)
        viewerImage = findViewById(R.id.privateChatImageViewerImage)
        viewerProgress = findViewById(R.id.privateChatImageViewerProgressBar)

        findViewById<View>(R.id.privateChatBackButton).setOnClickListener { finish() }
        findViewById<View>(R.id.privateChatSendButton).setOnClickListener { sendText() }
        findViewById<View>(R.id.privateChatCallButton).setOnClickListener { startCall() }
        findViewById<View>(R.id.privateChatAvatarButton).setOnClickListener { openPeerProfile() }
        findViewById<View>(R.id.privateChatAttachButton).setOnClickListener { showAttachPopup(it) }
        findViewById<View>(R.id.privateChatMoreButton).setOnClickListener { showMorePopup(it) }
        findViewById<View>(R.id.privateChatImageViewerCloseButton).setOnClickListener { closeImageViewer() }
        micButton.setOnClickListener { onMicClicked() }
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !view.canScrollVertically(-1)) PrivateChatsRepository.loadOlderMessages(this@PrivateChatActivity, chatId)
            }
        })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewerOverlay.visibility == View.VISIBLE) closeImageViewer() else finish()
            }
        })
        applyIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newChatId = intent.getStringExtra("extra_chat_id")?.trim().orEmpty()
        if (newChatId.isBlank() || newChatId == chatId) return
        setIntent(intent)
        PrivateChatsRepository.removeChatListener(chatId, chatListener)
        applyIntent(intent)
        PrivateChatsRepository.addChatListener(this, chatId, chatListener)
        visibleChatId = chatId
    }

    private fun applyIntent(source: Intent) {
        chatId = source.getStringExtra("extra_chat_id")?.trim().orEmpty()
        chatTitle = source.getStringExtra("extra_chat_title")?.trim().orEmpty()
        peerUserId = source.getStringExtra("extra_peer_user_id_display")?.trim().orEmpty()
        currentUserId = source.getStringExtra("extra_current_user_id_display")?.trim().orEmpty()
            .ifBlank { AppSession.getCurrentUserIdDisplay(this).trim() }
        if (chatId.isBlank()) {
            finish()
            return
        }
        state = null
        selectedMessageIds.clear()
        shownMessageIds = emptySet()
        adapter = PrivateChatMessagesAdapter(
            currentUserIdDisplay = currentUserId,
            baseUrl = AppSession.getBaseUrl(this),
            onOwnMessageClick = { toggleSelection(it.messageId) },
            onDeleteBadgeClick = { deleteSelected(it.messageId) },
            onImageLensClick = { openImageViewer(it) },
            onCallEventClick = { startCall() },
            onImageRendered = { if (!recyclerView.canScrollVertically(1)) scrollToBottom() }
        )
        recyclerView.adapter = adapter
        render(PrivateChatsRepository.ChatState(chatId, isLoading = true, chatTitle = chatTitle, peerUserIdDisplay = peerUserId))
    }

    override fun onStart() {
        super.onStart()
        PrivateChatsRepository.addChatListener(this, chatId, chatListener)
        usersPresenceSocket = AppSession.acquireUsersPresenceSocket(this, presenceListener)
    }

    override fun onResume() {
        super.onResume()
        visibleChatId = chatId
    }

    override fun onPause() {
        if (visibleChatId == chatId) visibleChatId = ""
        super.onPause()
    }

    override fun onStop() {
        PrivateChatsRepository.removeChatListener(chatId, chatListener)
        AppSession.releaseUsersPresenceSocket(presenceListener)
        usersPresenceSocket = null
        super.onStop()
    }

    override fun onDestroy() {
        if (::adapter.isInitialized) adapter.releaseAudioPlayback()
        stopRecording(send = false)
        super.onDestroy()
    }

    private fun render(newState: PrivateChatsRepository.ChatState) {
        state = newState
        val title = newState.chatTitle.ifBlank { chatTitle }.ifBlank { newState.peerUserIdDisplay }
            .ifBlank { getString(R.string.private_chat_title_fallback) }
        if (newState.peerUserIdDisplay.isNotBlank()) peerUserId = newState.peerUserIdDisplay
        titleText.text = title
        avatarText.text = title.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        val avatarUrl = UsersDirectoryApi.buildAbsoluteUrl(AppSession.getBaseUrl(this), newState.peerAvatarUrl)
        avatarImage.visibility = if (avatarUrl.isBlank()) View.GONE else View.VISIBLE
        if (avatarUrl.isNotBlank()) Glide.with(this).load(avatarUrl).circleCrop().into(avatarImage)
        presenceBadge.text = if (newState.apiIsOnline) {
            getString(R.string.user_profile_status_online)
        } else {
            UsersDirectoryApi.formatPresenceBadge(newState.peerLastPlatformActivityRaw)
        }

        val messages = newState.messages
        progressBar.visibility = if (newState.isLoading && messages.isEmpty()) View.VISIBLE else View.GONE
        val status = when {
            messages.isNotEmpty() -> ""
            newState.isLoading -> getString(R.string.private_chat_loading)
            newState.errorMessage.isNotBlank() -> newState.errorMessage
            newState.isLoaded -> getString(R.string.private_chat_empty)
            else -> ""
        }
        statusText.text = status
        statusText.visibility = if (status.isBlank()) View.GONE else View.VISIBLE

        val ids = messages.map { it.messageId }.toSet()
        val newAtEnd = messages.lastOrNull()?.messageId?.let { it !in shownMessageIds } == true
        if (shownMessageIds.isNotEmpty()) messages.filter { it.messageId !in shownMessageIds }.forEach {
            adapter.markMessageForEntranceAnimation(it.messageId)
        }
        shownMessageIds = ids
        selectedMessageIds.retainAll(ids)
        adapter.setSelectedMessageIds(selectedMessageIds)
        adapter.submitList(messages) { if (newAtEnd) scrollToBottom() }
    }

    private fun scrollToBottom() {
        if (adapter.itemCount > 0) recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun sendText() {
        val text = input.text?.toString().orEmpty().trim()
        if (text.isBlank()) return
        if (PrivateChatsRepository.sendTextMessage(chatId, text)) input.setText("")
    }

    private fun toggleSelection(messageId: String) {
        if (!selectedMessageIds.remove(messageId)) selectedMessageIds.add(messageId)
        adapter.setSelectedMessageIds(selectedMessageIds)
    }

    private fun deleteSelected(messageId: String) {
        val ids = selectedMessageIds.ifEmpty { linkedSetOf(messageId) }.toList()
        if (PrivateChatsRepository.deleteMessages(chatId, ids)) {
            selectedMessageIds.clear()
            adapter.setSelectedMessageIds(selectedMessageIds)
        }
    }

    private fun showPopup(anchor: View, layout: Int, rows: Map<Int, () -> Unit>) {
        val content = LayoutInflater.from(this).inflate(layout, null)
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        rows.forEach { (id, action) ->
            content.findViewById<View>(id).setOnClickListener {
                popup.dismiss()
                action()
            }
        }
        popup.showAsDropDown(anchor)
    }

    private fun showAttachPopup(anchor: View) = showPopup(
        anchor,
        R.layout.popup_private_chat_attach,
        mapOf(
            R.id.privateChatAttachImageRow to { imagePicker.launch("image/*") },
            R.id.privateChatAttachFileRow to {},
            R.id.privateChatAttachContactRow to {},
            R.id.privateChatAttachLocationRow to {}
        )
    )

    private fun showMorePopup(anchor: View) = showPopup(
        anchor,
        R.layout.popup_private_chat_more,
        mapOf(
            R.id.privateChatMoreAddContactRow to { addPeerToContacts() },
            R.id.privateChatMoreSearchMessageRow to {},
            R.id.privateChatMoreMuteRow to {},
            R.id.privateChatMoreBlockContactRow to {}
        )
    )

    private fun uploadImage(uri: Uri) {
        toast(getString(R.string.private_chat_image_uploading))
        val baseUrl = AppSession.getBaseUrl(this)
        val token = AppSession.getAccessToken(this)
        val targetChatId = chatId
        thread {
            val sent = try {
                val uploaded = PrivateChatsApi.uploadChatImage(baseUrl, token, targetChatId, uri, contentResolver)
                PrivateChatsRepository.sendImageMessage(targetChatId, uploaded.imageUrl)
            } catch (_: Exception) {
                false
            }
            if (!sent) runOnUiThread { toast(getString(R.string.private_chat_attach_error)) }
        }
    }

    private fun onMicClicked() {
        if (recorder != null) {
            stopRecording(send = true)
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startRecording() {
        val file = File(cacheDir, "private_chat_audio_${System.currentTimeMillis()}.m4a")
        try {
            @Suppress("DEPRECATION")
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recordingFile = file
            micButton.isSelected = true
            toast(getString(R.string.private_chat_recording_audio))
        } catch (_: Exception) {
            recorder?.release()
            recorder = null
            toast(getString(R.string.private_chat_audio_record_failed))
        }
    }

    private fun stopRecording(send: Boolean) {
        val active = recorder ?: return
        recorder = null
        micButton.isSelected = false
        val file = recordingFile
        recordingFile = null
        val stopped = try {
            active.stop()
            true
        } catch (_: Exception) {
            false
        } finally {
            active.release()
        }
        if (!send || file == null) return
        if (!stopped) {
            toast(getString(R.string.private_chat_audio_record_failed))
        } else if (!file.exists() || file.length() == 0L) {
            toast(getString(R.string.private_chat_audio_empty))
        } else {
            uploadAudio(file)
        }
    }

    private fun uploadAudio(file: File) {
        toast(getString(R.string.private_chat_audio_uploading))
        val baseUrl = AppSession.getBaseUrl(this)
        val token = AppSession.getAccessToken(this)
        val targetChatId = chatId
        thread {
            val sent = try {
                val uploaded = PrivateChatsApi.uploadChatAudio(baseUrl, token, targetChatId, file)
                PrivateChatsRepository.sendAudioMessage(targetChatId, uploaded.audioUrl)
            } catch (_: Exception) {
                false
            } finally {
                file.delete()
            }
            if (!sent) runOnUiThread { toast(getString(R.string.private_chat_audio_send_failed)) }
        }
    }

    private fun openImageViewer(imageUrl: String) {
        viewerOverlay.visibility = View.VISIBLE
        viewerProgress.visibility = View.VISIBLE
        viewerImage.setImageDrawable(null)
        thread {
            val bitmap = ChatBitmapMemoryCache.load(applicationContext, imageUrl)
            runOnUiThread {
                viewerProgress.visibility = View.GONE
                if (bitmap != null) viewerImage.setImageBitmap(bitmap)
            }
        }
    }

    private fun closeImageViewer() {
        viewerOverlay.visibility = View.GONE
        viewerImage.setImageDrawable(null)
    }

    private fun startCall() {
        val socket = usersPresenceSocket
        if (peerUserId.isBlank() || socket == null || !socket.startOutgoingCall(peerUserId, "audio")) {
            toast(getString(R.string.private_chat_call_error))
        }
    }

    private fun openOutgoingCallScreen(callId: String, callType: String) {
        val current = state
        startActivity(Intent(this, ActiveCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("callId", callId)
            putExtra("callType", callType.ifBlank { "audio" })
            putExtra("callerName", titleText.text.toString())
            putExtra("callerId", peerUserId)
            putExtra("callerAvatarUrl", current?.peerAvatarUrl.orEmpty())
            putExtra(ActiveCallActivity.EXTRA_RETURN_SCREEN, ActiveCallActivity.RETURN_SCREEN_PRIVATE_CHAT)
            putExtra("extra_chat_id", chatId)
            putExtra("extra_chat_title", titleText.text.toString())
            putExtra("extra_peer_user_id_display", peerUserId)
            putExtra("extra_current_user_id_display", currentUserId)
        })
    }

    /** The same incoming call opens the screen once, as on the main and chat list screens. */
    private fun openIncomingCallScreen(
        callId: String,
        callType: String,
        callerName: String,
        callerId: String,
        callerAvatarUrl: String,
        signalingMode: String
    ) {
        val safeCallId = callId.trim()
        if (safeCallId.isBlank() || lastOpenedIncomingCallId == safeCallId) return
        lastOpenedIncomingCallId = safeCallId
        val protocol = signalingMode.trim().ifEmpty { "call2" }
        startActivity(Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("callId", safeCallId)
            putExtra("callType", callType.trim().ifEmpty { "audio" })
            putExtra("callerName", callerName.trim().ifEmpty { getString(R.string.incoming_call_fallback_name) })
            putExtra("callerId", callerId.trim())
            putExtra("callerAvatarUrl", callerAvatarUrl.trim())
            putExtra("signalingMode", protocol)
            putExtra("protocol", protocol)
            putExtra("openIncomingCall", true)
        })
    }

    private fun openPeerProfile() {
        val current = state
        if (peerUserId.isBlank()) {
            toast(getString(R.string.private_chat_profile_open_error))
            return
        }
        startActivity(Intent(this, UserProfileActivity::class.java).apply {
            putExtra("extra_username", titleText.text.toString())
            putExtra("extra_avatar_url", current?.peerAvatarUrl.orEmpty())
            putExtra("extra_about_me", current?.peerAboutMe.orEmpty())
            putExtra("extra_user_id_display", peerUserId)
            putExtra("extra_created_at_raw", current?.peerCreatedAtRaw.orEmpty())
            putExtra("extra_api_online", current?.apiIsOnline ?: false)
            putExtra("extra_last_platform_activity_raw", current?.peerLastPlatformActivityRaw.orEmpty())
            putExtra("extra_has_private_chat", true)
            putExtra("extra_private_chat_id", chatId)
            putExtra("extra_current_user_id", currentUserId)
        })
    }

    private fun addPeerToContacts() {
        val baseUrl = AppSession.getBaseUrl(this)
        val token = AppSession.getAccessToken(this)
        val target = peerUserId
        val name = titleText.text.toString()
        thread {
            val added = try {
                UsersDirectoryApi.addContact(baseUrl, token, target)
                true
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                toast(if (added) getString(R.string.contacts_added_status, name) else getString(R.string.contacts_add_failed))
            }
        }
    }
}
