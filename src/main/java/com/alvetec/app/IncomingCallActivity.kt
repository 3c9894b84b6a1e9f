package com.alvetec.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import io.socket.client.Socket
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The ringing screen of an incoming call: shows the caller, accepts by handing over to ActiveCallActivity, and
 * rejects through the call socket, re-sending the reject until the server confirms the call is over.
 */
class IncomingCallActivity : AppCompatActivity() {

    companion object {
        private const val REJECT_EVENT = "call2:reject"
        private val TERMINAL_STATES = setOf("ENDED", "REJECTED", "CANCELED", "NO_ANSWER", "DISCONNECTED", "CONSUMED")

        /** Reject commands not yet confirmed by the server, by callId (value: the command id). */
        internal val pendingTerminalCommands = ConcurrentHashMap<String, String>()

        internal fun buildTerminalCommandPayload(
            commandId: String,
            sessionId: String,
            callId: String,
            reason: String
        ): JSONObject = JSONObject().apply {
            put("commandId", commandId)
            put("sessionId", sessionId)
            put("callId", callId)
            put("reason", reason)
        }
    }

    private lateinit var titleView: TextView
    private lateinit var nameView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var avatarText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var acceptButton: Button
    private lateinit var rejectButton: Button

    private val handler = Handler(Looper.getMainLooper())
    private var socket: Socket? = null
    private var callId = ""
    private var callType = "audio"
    private var callerName = ""
    private var callerId = ""
    private var callerAvatarUrl = ""
    private var signalingMode = "call2"
    private var handedOver = false

    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getStringExtra(CallOkFirebaseMessagingService.EXTRA_CALL_ID) == callId) closeScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        titleView = findViewById(R.id.incomingCallTitle)
        nameView = findViewById(R.id.incomingCallName)
        subtitleView = findViewById(R.id.incomingCallSubtitle)
        avatarText = findViewById(R.id.incomingCallAvatarText)
        avatarImage = findViewById(R.id.incomingCallAvatarImage)
        acceptButton = findViewById(R.id.acceptCallButton)
        rejectButton = findViewById(R.id.rejectCallButton)
        acceptButton.setOnClickListener { accept() }
        rejectButton.setOnClickListener { reject() }
        ContextCompat.registerReceiver(
            this,
            cancelReceiver,
            IntentFilter(CallOkFirebaseMessagingService.ACTION_INCOMING_CALL_CANCELED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        applyIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        CallSessionManager.onUiHostStarted()
    }

    override fun onStop() {
        CallSessionManager.onUiHostStopped()
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(cancelReceiver)
        // A reject still waiting for its confirmation keeps its socket; anything else is dropped.
        if (!pendingTerminalCommands.containsKey(callId)) socket?.disconnect()
        super.onDestroy()
    }

    private fun applyIntent(source: Intent) {
        val newCallId = source.getStringExtra("callId")?.trim().orEmpty()
        if (newCallId.isBlank()) {
            finish()
            return
        }
        if (newCallId != callId) socket?.disconnect()
        callId = newCallId
        callType = source.getStringExtra("callType")?.trim().orEmpty().ifEmpty { "audio" }
        callerName = source.getStringExtra("callerName")?.trim().orEmpty()
            .ifEmpty { getString(R.string.incoming_call_fallback_name) }
        callerId = source.getStringExtra("callerId")?.trim().orEmpty()
        callerAvatarUrl = source.getStringExtra("callerAvatarUrl")?.trim().orEmpty()
        signalingMode = source.getStringExtra("signalingMode")?.trim().orEmpty().ifEmpty { "call2" }
        render()
        CallSessionManager.publish(
            CallSessionManager.SessionState(
                screen = CallSessionManager.Screen.INCOMING,
                phase = CallSessionManager.Phase.INCOMING_RINGING,
                callId = callId,
                callType = callType,
                peerName = callerName,
                peerId = callerId,
                peerAvatarInitial = avatarLetter(),
                peerAvatarUrl = callerAvatarUrl,
                signalingMode = signalingMode
            )
        )
        connectSocket()
    }

    private fun avatarLetter(): String = callerName.ifBlank { callerId }.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    private fun render() {
        titleView.text = getString(R.string.incoming_call_widget_fallback_name)
        nameView.text = callerName
        subtitleView.text = getString(
            if (callType == "video") R.string.private_chat_call_type_video else R.string.private_chat_call_type_audio
        )
        avatarText.text = avatarLetter()
        val avatarUrl = UsersDirectoryApi.buildAbsoluteUrl(AppSession.getBaseUrl(this), callerAvatarUrl)
        if (avatarUrl.isBlank()) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            Glide.with(this).load(avatarUrl).circleCrop().into(avatarImage)
        }
    }

    /** The call socket tells this screen when the caller cancels or the call ends elsewhere. */
    private fun connectSocket() {
        if (socket != null && socket?.connected() == true) return
        val created = AndroidCallSocket.create(this) ?: return
        val watchedCallId = callId
        created.on(Socket.EVENT_CONNECT) {
            AndroidCallSocket.emitCall2Handshake(created, this)
            created.emit(
                "call2:resync",
                JSONObject().apply {
                    put("commandId", AndroidCallSocket.newCommandId())
                    put("sessionId", AndroidCallSocket.getCall2SessionId(this@IncomingCallActivity))
                    put("callId", watchedCallId)
                }
            )
        }
        created.on("call2:resync:result") { args ->
            val result = args.firstOrNull() as? JSONObject ?: return@on
            val state = result.optJSONObject("session")?.optString("state").orEmpty()
            if (result.optBoolean("consumed") || result.isNull("session") || state in TERMINAL_STATES) {
                onCallOver(created, watchedCallId)
            }
        }
        created.on("call2:state") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            if (payload.optString("callId") == watchedCallId && payload.optString("state") in TERMINAL_STATES) {
                onCallOver(created, watchedCallId)
            }
        }
        created.on("call2:ended") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            if (payload.optString("callId") == watchedCallId) onCallOver(created, watchedCallId)
        }
        socket = created
        created.connect()
    }

    private fun onCallOver(callSocket: Socket, overCallId: String) {
        pendingTerminalCommands.remove(overCallId)
        handler.post {
            callSocket.disconnect()
            if (overCallId == callId) closeScreen()
        }
    }

    private fun accept() {
        handedOver = true
        stopRinging()
        socket?.disconnect()
        socket = null
        startActivity(
            Intent(this, ActiveCallActivity::class.java).apply {
                putExtra("callId", callId)
                putExtra("callType", callType)
                putExtra("callerName", callerName)
                putExtra("callerId", callerId)
                putExtra("callerAvatarUrl", callerAvatarUrl)
                putExtra(ActiveCallActivity.EXTRA_AUTO_ACCEPT, true)
            }
        )
        finish()
    }

    private fun reject() {
        val callSocket = socket ?: AndroidCallSocket.create(this)?.also {
            socket = it
            it.connect()
        }
        if (callSocket != null && !pendingTerminalCommands.containsKey(callId)) {
            val commandId = AndroidCallSocket.newCommandId()
            pendingTerminalCommands[callId] = commandId
            TerminalCommandRetryRunnable(
                callId,
                callSocket,
                REJECT_EVENT,
                handler,
                commandId,
                AndroidCallSocket.getCall2SessionId(this),
                "rejected"
            ).run()
        }
        closeScreen()
    }

    private fun stopRinging() {
        IncomingCallForegroundService.stop(this)
        IncomingCallForegroundService.cancelNotification(this, callId)
    }

    private fun closeScreen() {
        stopRinging()
        if (!handedOver) CallSessionManager.clear(callId, CallSessionManager.Screen.INCOMING)
        if (!isFinishing) finish()
    }
}
