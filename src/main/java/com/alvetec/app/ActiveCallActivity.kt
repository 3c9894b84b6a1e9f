/*
 * Runs the screen for one live call. It reads the call from the launching intent, opens a
 * socket.io connection and exchanges call2 commands (accept, end, resync, signal) with the server.
 * Server state strings such as ACCEPTED, CONNECTING and ACTIVE decide which controls are enabled,
 * when media starts and whether the foreground service runs, and each change is published to
 * CallSessionManager. Remote signals that arrive before media can start are deduplicated and
 * queued, then handed to a WebRtcCallClient once it exists. Audio goes to a connected headset
 * ahead of the earpiece or speaker, and the route is re-applied whenever devices change.
 */
package com.alvetec.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import kotlin.math.max

/**
 * Implements CallSessionManager.ActiveCallController so the session manager can end the call
 * through endCallFromOverlay while this screen is bound as the controller.
 */
class ActiveCallActivity : AppCompatActivity(), CallSessionManager.ActiveCallController {

    /**
     * The static helpers only forward to CallSessionManager, so other screens can query or end the
     * call without holding a reference to this activity.
     */
    companion object {
        private const val TAG = "ActiveCallActivity"
        const val EXTRA_AUTO_ACCEPT = "extra_auto_accept"

        /**
         * Preview modes cycle NORMAL, SMALL, FULLSCREEN and back to NORMAL on each tap of the
         * local renderer; updateVideoUi forces NORMAL whenever local video is off.
         */
        private const val LOCAL_PREVIEW_MODE_NORMAL = 0
        private const val LOCAL_PREVIEW_MODE_SMALL = 1
        private const val LOCAL_PREVIEW_MODE_FULLSCREEN = 2

        /**
         * Sizes are in dp and go through dpToPx. SMALL mode uses a third of the normal size: at
         * density 2.0, 120 dp becomes 240 px and then 80 px, and 160 dp becomes 320 px and then
         * 106 px.
         */
        private const val LOCAL_PREVIEW_NORMAL_WIDTH_DP = 120
        private const val LOCAL_PREVIEW_NORMAL_HEIGHT_DP = 160
        private const val LOCAL_PREVIEW_SIDE_MARGIN_DP = 20
        private const val LOCAL_PREVIEW_BOTTOM_MARGIN_DP = 112

        /**
         * Read by returnToPreviousScreen on back. The profile and private chat values pick those
         * screens, and any other value, including none, opens MainActivity.
         */
        const val EXTRA_RETURN_SCREEN = "extra_return_screen"
        const val RETURN_SCREEN_MAIN = "main"
        const val RETURN_SCREEN_USER_PROFILE = "user_profile"
        const val RETURN_SCREEN_PRIVATE_CHAT = "private_chat"

        fun consumeReturnToUsersScreenRequest(): Boolean = CallSessionManager.consumeReturnToUsersScreenRequest()

        fun requestReturnToCall(context: Context): Boolean = CallSessionManager.requestOpenCallScreen(context)

        fun requestEndActiveCall(): Boolean = CallSessionManager.requestEndActiveCall()
    }

    private lateinit var titleView: TextView
    private lateinit var nameView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var endButton: ImageButton
    private lateinit var speakerButton: ImageButton
    private lateinit var microphoneButton: ImageButton
    private lateinit var toggleVideoButton: ImageButton
    private lateinit var switchCameraButton: ImageButton
    private lateinit var localPreviewContainer: FrameLayout
    private lateinit var localVideoRenderer: SurfaceViewRenderer
    private lateinit var remoteVideoRenderer: SurfaceViewRenderer

    /**
     * One GL context shared by both renderers and handed to WebRtcCallClient. It is null after
     * releaseRenderers, and maybeStartWebRtc then reports a failure instead of building a client.
     */
    private var eglBase: EglBase? = null

    /**
     * Seeded from the intent with these defaults, then overwritten by non-blank server values in
     * updateUiFromState and applyPeerInfo. A blank callId makes publishCurrentCallSessionState
     * clear the session.
     */
    private var callId: String = ""
    private var callType: String = "audio"
    private var callerName: String = "Пользователь"
    private var callerId: String = ""
    private var callerAvatarUrl: String = ""

    /**
     * Raw server strings: the role is compared with "caller" and "callee", and the state is empty
     * until the first state or resync payload arrives. Media and most controls stay off while
     * either one is blank.
     */
    private var currentRole: String = ""
    private var currentCallState: String = ""

    private var speakerphoneEnabled = false
    private var localVideoEnabled = false
    private var remoteVideoVisible = false
    private var localPreviewMode = LOCAL_PREVIEW_MODE_NORMAL
    private var microphonePermissionGranted = false
    private var cameraPermissionGranted = false
    private var microphoneMuted = false
    /**
     * pendingAccept and pendingEnd mean the command should go out on the next connect; emitAccept
     * and emitEnd clear them only after an emit. pendingResyncAfterAccept asks for one resync
     * after the server confirms the accept.
     */
    private var pendingAccept = false
    private var pendingResyncAfterAccept = false
    private var pendingEnd = false
    /**
     * Set only by finishWithMessage. Every socket and media handler returns early once it is true,
     * so late events cannot revive a finished call.
     */
    private var screenFinished = false
    private var pendingEnableLocalVideoAfterPermission = false

    private var currentSocket: Socket? = null
    private var webRtcCallClient: WebRtcCallClient? = null
    /**
     * FIFO of remote signals received before a client could take them. Each entry holds the type
     * and the JSON payload as a string, and flushPendingSignals parses the string back.
     */
    private val pendingSignals = mutableListOf<Pair<String, String>>()
    /**
     * Insertion-ordered so the oldest id is the first one evicted once rememberRemoteSignalId
     * pushes the size past 256.
     */
    private val handledRemoteSignalIds = linkedSetOf<String>()

    /**
     * The result arrives asynchronously after onCreate or onNewIntent. A grant retries media
     * start, and both outcomes re-check the foreground service, which needs microphone permission
     * to run.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            microphonePermissionGranted = granted
            if (granted) {
                Log.d(TAG, "microphone permission granted")
                subtitleView.text = "Доступ к микрофону получен. Запускаем медиа..."
                maybeStartWebRtc()
            } else {
                Log.e(TAG, "microphone permission denied")
                subtitleView.text = "Без доступа к микрофону звук не заработает"
                Toast.makeText(this, "Нужен доступ к микрофону для звонка", Toast.LENGTH_LONG).show()
            }
            syncForegroundCallService()
        }

    /**
     * A denial drops any deferred video request. A grant enables the camera only when the request
     * came from onToggleVideoClicked, which is the only place
     * pendingEnableLocalVideoAfterPermission is set.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            cameraPermissionGranted = granted
            if (!granted) {
                pendingEnableLocalVideoAfterPermission = false
                Toast.makeText(this, "Без доступа к камере видео не включится", Toast.LENGTH_LONG).show()
                updateVideoUi()
                syncForegroundCallService()
                return@registerForActivityResult
            }

            if (pendingEnableLocalVideoAfterPermission) {
                pendingEnableLocalVideoAfterPermission = false
                maybeStartWebRtc()
                webRtcCallClient?.setLocalVideoEnabled(true)
            }
            syncForegroundCallService()
        }

    /**
     * Registered without a handler in registerAudioDeviceCallbackSafe. Each event is moved onto
     * the UI thread because it re-routes audio and touches the speaker button.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            runOnUiThread { handleAudioDevicesChanged("devices_added") }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            runOnUiThread { handleAudioDevicesChanged("devices_removed") }
        }
    }

    // Output devices that take priority over the earpiece/speaker, in order of preference
    private val preferredExternalDeviceTypes = listOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET
    )

    /**
     * Order matters here: renderers first because maybeStartWebRtc needs eglBase, the intent
     * before renderInitialState so the name and pendingAccept are known, and the permission flags
     * before ensureConnectedAndSync so the first server state can start media.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the content view so the call can appear over the lock screen
        // from the first frame.
        showOverLockScreen()
        setContentView(R.layout.activity_active_call)

        titleView = findViewById(R.id.activeCallTitle)
        nameView = findViewById(R.id.activeCallName)
        subtitleView = findViewById(R.id.activeCallSubtitle)
        endButton = findViewById(R.id.endCallButton)
        speakerButton = findViewById(R.id.speakerToggleButton)
        microphoneButton = findViewById(R.id.microphoneToggleButton)
        toggleVideoButton = findViewById(R.id.toggleVideoButton)
        switchCameraButton = findViewById(R.id.switchCameraButton)
        localPreviewContainer = findViewById(R.id.localPreviewContainer)
        localVideoRenderer = findViewById(R.id.localVideoRenderer)
        remoteVideoRenderer = findViewById(R.id.remoteVideoRenderer)

        setupRenderers()
        registerAudioDeviceCallbackSafe()
        CallSessionManager.bindActiveCallController(this)
        setupBackHandler()
        // applyCallIntent also publishes the session, so a launch with a blank callId immediately
        // clears it and stops the service.
        applyCallIntent(intent)
        renderInitialState()
        configureAudioForCall()
        microphonePermissionGranted = hasMicrophonePermission()
        cameraPermissionGranted = hasCameraPermission()
        // Until this request returns, microphonePermissionGranted is false, which blocks media
        // start, the microphone button and the foreground service.
        if (!microphonePermissionGranted) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        // Connects the socket, or reuses it; on connect it sends end, accept or resync, in that
        // order of priority.
        ensureConnectedAndSync()

        endButton.setOnClickListener { onEndClicked() }
        speakerButton.setOnClickListener { onToggleSpeakerClicked() }
        microphoneButton.setOnClickListener { onToggleMicrophoneClicked() }
        toggleVideoButton.setOnClickListener { onToggleVideoClicked() }
        switchCameraButton.setOnClickListener { onSwitchCameraClicked() }
        localVideoRenderer.setOnClickListener { onLocalPreviewClicked() }
    }

    /**
     * Two paths: an intent for the call already on screen keeps the socket and media, and any
     * other intent tears down the old call and starts over as onCreate would.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        Log.d(TAG, "onNewIntent: refresh active call screen")
        CallSessionManager.bindActiveCallController(this)

        // Compares against the fields of the current call, because applyCallIntent has not yet
        // read the new intent.
        if (isReturnToSameActiveCall(intent)) {
            Log.d(TAG, "onNewIntent: returning to existing active call without reset")

            // An auto-accept for the same call sets both flags, so accept is emitted now or on
            // connect and one resync follows the server's confirmation.
            if (intent.getBooleanExtra(EXTRA_AUTO_ACCEPT, false)) {
                pendingAccept = true
                pendingResyncAfterAccept = true
                subtitleView.text = "Принимаем звонок..."
                ensureConnectedAndSync()
            } else {
                publishCurrentCallSessionState()
            }
            return
        }

        // The old call's media and socket are closed before the fields are reset, so their
        // callbacks cannot act on the new call's state.
        closeWebRtcClient()
        disconnectCurrentSocket()

        // Returns every flag, queue and id set to its fresh-instance value, so the new call does
        // not inherit the old mute, speaker, video or dedup state.
        pendingEnd = false
        pendingAccept = false
        pendingResyncAfterAccept = false
        screenFinished = false

        currentRole = ""
        currentCallState = ""
        localVideoEnabled = false
        remoteVideoVisible = false
        localPreviewMode = LOCAL_PREVIEW_MODE_NORMAL
        pendingEnableLocalVideoAfterPermission = false
        speakerphoneEnabled = false
        microphoneMuted = false
        pendingSignals.clear()
        handledRemoteSignalIds.clear()

        // this.intent is the new intent stored by setIntent above.
        applyCallIntent(this.intent)
        renderInitialState()
        configureAudioForCall()
        microphonePermissionGranted = hasMicrophonePermission()
        cameraPermissionGranted = hasCameraPermission()
        if (!microphonePermissionGranted) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        ensureConnectedAndSync()
    }

    /**
     * Tells CallSessionManager when this screen becomes visible and when it is hidden.
     */
    override fun onStart() {
        super.onStart()
        CallSessionManager.onUiHostStarted()
    }

    override fun onStop() {
        CallSessionManager.onUiHostStopped()
        super.onStop()
    }

    /**
     * State is torn down only when leaving for good. A configuration change destroys the activity
     * without finishing it and keeps the session registered; the new instance connects again. This
     * instance's client, socket, audio callback and renderers are released and the controller is
     * unbound on every destroy.
     */
    override fun onDestroy() {
        val shouldClearState = isFinishing || screenFinished

        closeWebRtcClient()
        disconnectCurrentSocket()
        unregisterAudioDeviceCallbackSafe()
        releaseRenderers()
        if (shouldClearState) {
            restoreAudioMode()
        }

        // Unbound on every destroy, so a recreated instance must bind itself again, which onCreate
        // does.
        CallSessionManager.unbindActiveCallController(this)

        if (shouldClearState) {
            ActiveCallForegroundService.stop(this)
            // Clears only the ACTIVE screen entry for this callId.
            CallSessionManager.clear(callId, CallSessionManager.Screen.ACTIVE)
        }

        super.onDestroy()
    }

    /**
     * The remote renderer sits underneath, unmirrored and hardware-scaled. The local one is
     * mirrored and drawn as a media overlay so its SurfaceView stays above the remote surface.
     * Both stay hidden until the client reports video.
     */
    private fun setupRenderers() {
        val context = EglBase.create()
        eglBase = context

        remoteVideoRenderer.init(context.eglBaseContext, null)
        remoteVideoRenderer.setMirror(false)
        remoteVideoRenderer.setEnableHardwareScaler(true)
        remoteVideoRenderer.setZOrderMediaOverlay(false)
        remoteVideoRenderer.visibility = View.GONE

        localVideoRenderer.init(context.eglBaseContext, null)
        // Starts mirrored; onCameraFacingChanged later sets mirroring from the active camera.
        localVideoRenderer.setMirror(true)
        localVideoRenderer.setEnableHardwareScaler(false)
        localVideoRenderer.setZOrderMediaOverlay(true)
        localVideoRenderer.setZOrderOnTop(false)
        localVideoRenderer.setBackgroundColor(Color.TRANSPARENT)
        localVideoRenderer.visibility = View.GONE
        localPreviewContainer.visibility = View.GONE
    }

    /**
     * Each release has its own try so a failure in one does not skip the rest. The EGL context
     * goes last, after the renderers that were created on it.
     */
    private fun releaseRenderers() {
        try {
            localVideoRenderer.release()
        } catch (_: Exception) {
        }
        try {
            remoteVideoRenderer.release()
        } catch (_: Exception) {
        }
        try {
            eglBase?.release()
        } catch (_: Exception) {
        }
        eglBase = null
    }

    /**
     * Each extra is trimmed, and blanks fall back to defaults: a callType of "  " becomes "" and
     * then "audio". The auto-accept extra sets both pending flags, so renderInitialState shows the
     * accepting text.
     */
    private fun applyCallIntent(sourceIntent: Intent?) {
        callId = sourceIntent?.getStringExtra("callId")?.trim().orEmpty()
        callType = sourceIntent?.getStringExtra("callType")?.trim().orEmpty().ifEmpty { "audio" }
        callerName = sourceIntent?.getStringExtra("callerName")?.trim().orEmpty().ifEmpty { "Пользователь" }
        callerId = sourceIntent?.getStringExtra("callerId")?.trim().orEmpty()
        callerAvatarUrl = sourceIntent?.getStringExtra("callerAvatarUrl")?.trim().orEmpty()
        val shouldAutoAccept = sourceIntent?.getBooleanExtra(EXTRA_AUTO_ACCEPT, false) == true
        pendingAccept = shouldAutoAccept
        pendingResyncAfterAccept = shouldAutoAccept

        Log.d(
            TAG,
            "applyCallIntent: callId=$callId, callType=$callType, callerName=$callerName, callerId=$callerId, pendingAccept=$shouldAutoAccept"
        )

        // Publishes right away so CallSessionManager reflects the new call, or clears it when
        // callId is blank.
        publishCurrentCallSessionState()
    }

    /**
     * Shows the intent values before any server reply, then refreshes every control; with an empty
     * state, video, microphone and video-toggle controls start disabled.
     */
    private fun renderInitialState() {
        titleView.text = ""
        nameView.text = callerName
        subtitleView.text =
            if (pendingAccept) "Принимаем звонок..." else "Подтверждаем состояние звонка..."
        endButton.contentDescription = getString(R.string.call_control_end)
        endButton.isEnabled = true
        updateVideoUi()
        updateSpeakerButton()
        updateMicrophoneButton()
        publishCurrentCallSessionState()
    }

    /**
     * Used for states with no status text of their own; it clears the subtitle.
     */
    private fun buildBaseSubtitle(): String = ""

    /**
     * Same call only while this screen is live, both call ids are non-blank and they match. Caller
     * ids are compared only when both exist: current "c1"/"" against incoming "c1"/"u2" gives
     * true, while "c1"/"u1" against "c1"/"u2" gives false.
     */
    private fun isReturnToSameActiveCall(sourceIntent: Intent?): Boolean {
        if (screenFinished) return false
        if (callId.isBlank()) return false

        val incomingCallId = sourceIntent?.getStringExtra("callId")?.trim().orEmpty()
        if (incomingCallId.isBlank() || incomingCallId != callId) {
            return false
        }

        // A missing caller id on either side does not prevent treating it as the same call
        val incomingCallerId = sourceIntent?.getStringExtra("callerId")?.trim().orEmpty()
        if (incomingCallerId.isBlank() || callerId.isBlank()) {
            return true
        }

        return incomingCallerId == callerId
    }

    /**
     * While a call is live, back leaves this activity running and opens the previous screen, so
     * the call continues. Otherwise the default back handling runs.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!screenFinished && callId.isNotBlank()) {
                    returnToPreviousScreen()
                    return
                }

                // Disabled before re-dispatch so the dispatcher does not call back into this
                // callback and loop.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /**
     * Publishes first so CallSessionManager holds the current state once this screen is in the
     * background. The target opens with REORDER_TO_FRONT and SINGLE_TOP, which brings an existing
     * instance forward rather than stacking a new one; this activity is not finished.
     */
    private fun returnToPreviousScreen() {
        publishCurrentCallSessionState()

        val returnScreen = intent.getStringExtra(EXTRA_RETURN_SCREEN)?.trim().orEmpty()

        val nextIntent = when (returnScreen) {
            RETURN_SCREEN_USER_PROFILE -> {
                Intent(this, UserProfileActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )

                    // The profile extras this screen was launched with are passed back unchanged;
                    // missing strings become empty and missing booleans false.
                    putExtra("extra_username", intent.getStringExtra("extra_username").orEmpty())
                    putExtra("extra_avatar_url", intent.getStringExtra("extra_avatar_url").orEmpty())
                    putExtra("extra_about_me", intent.getStringExtra("extra_about_me").orEmpty())
                    putExtra("extra_user_id_display", intent.getStringExtra("extra_user_id_display").orEmpty())
                    putExtra("extra_created_at_raw", intent.getStringExtra("extra_created_at_raw").orEmpty())

                    putExtra(
                        "extra_last_platform_activity_raw",
                        intent.getStringExtra("extra_last_platform_activity_raw").orEmpty()
                    )
                    putExtra("extra_api_online", intent.getBooleanExtra("extra_api_online", false))
                    putExtra("extra_is_online", intent.getBooleanExtra("extra_is_online", false))

                    putExtra("extra_is_contact", intent.getBooleanExtra("extra_is_contact", false))
                    putExtra("extra_has_private_chat", intent.getBooleanExtra("extra_has_private_chat", false))
                    putExtra("extra_source", intent.getStringExtra("extra_source").orEmpty())

                    putExtra("extra_private_chat_id", intent.getStringExtra("extra_private_chat_id").orEmpty())
                    putExtra("extra_current_user_id", intent.getStringExtra("extra_current_user_id").orEmpty())
                }
            }

            RETURN_SCREEN_PRIVATE_CHAT -> {
                Intent(this, PrivateChatActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )

                    putExtra("extra_chat_id", intent.getStringExtra("extra_chat_id").orEmpty())
                    putExtra("extra_chat_title", intent.getStringExtra("extra_chat_title").orEmpty())
                    putExtra(
                        "extra_peer_user_id_display",
                        intent.getStringExtra("extra_peer_user_id_display").orEmpty()
                    )
                    putExtra(
                        "extra_current_user_id_display",
                        intent.getStringExtra("extra_current_user_id_display").orEmpty()
                    )
                }
            }

            else -> {
                Intent(this, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
            }
        }

        startActivity(nextIntent)
    }

    /**
     * A finished screen or blank callId clears the session and stops the service instead of
     * publishing. Otherwise the state maps to a phase: ACCEPTED, CONNECTING and ACTIVE give
     * ACTIVE; RINGING and any other value give ACTIVE for the callee and OUTGOING_RINGING
     * otherwise. For example, role "caller" with state "" gives OUTGOING_RINGING.
     */
    private fun publishCurrentCallSessionState() {
        if (screenFinished || callId.isBlank()) {
            ActiveCallForegroundService.stop(this)
            CallSessionManager.clear(callId, CallSessionManager.Screen.ACTIVE)
            return
        }

        val phase = when (currentCallState) {
            "ACCEPTED", "CONNECTING", "ACTIVE" -> CallSessionManager.Phase.ACTIVE
            "RINGING" -> if (currentRole == "callee") {
                CallSessionManager.Phase.ACTIVE
            } else {
                CallSessionManager.Phase.OUTGOING_RINGING
            }

            else -> if (currentRole == "callee") {
                CallSessionManager.Phase.ACTIVE
            } else {
                CallSessionManager.Phase.OUTGOING_RINGING
            }
        }

        // Rebinding on each publish keeps this instance registered even after another instance
        // unbinds.
        CallSessionManager.bindActiveCallController(this)
        // The peer name falls back from the name to the caller id to a default. The initial is the
        // first character of that name or id, uppercased: "" and "u42" give "U", and both blank
        // give "?".
        CallSessionManager.publish(
            CallSessionManager.SessionState(
                screen = CallSessionManager.Screen.ACTIVE,
                phase = phase,
                callId = callId,
                callType = callType,
                peerName = callerName.ifBlank { callerId }.ifBlank { "Пользователь" },
                peerId = callerId,
                peerAvatarInitial = callerName.ifBlank { callerId }.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                peerAvatarUrl = callerAvatarUrl,
                actorId = "call2",
                backendState = currentCallState
            )
        )
        // The service is re-evaluated after every publish, so state changes start, update or stop
        // it.
        syncForegroundCallService()
    }

    override fun endCallFromOverlay() {
        onMiniWidgetEndRequested()
    }

    /**
     * If the screen has already finished, only the service and session are cleared; otherwise this
     * follows the same path as the End button.
     */
    private fun onMiniWidgetEndRequested() {
        if (screenFinished) {
            ActiveCallForegroundService.stop(this)
            CallSessionManager.clear(callId, CallSessionManager.Screen.ACTIVE)
            return
        }

        onEndClicked()
    }

    /**
     * The service runs only for a live call with microphone permission and a server state of
     * ACCEPTED, CONNECTING or ACTIVE, so ringing calls never start it.
     */
    private fun shouldRunForegroundCallService(): Boolean {
        if (screenFinished || callId.isBlank()) return false
        if (!microphonePermissionGranted) return false
        return currentCallState in setOf("ACCEPTED", "CONNECTING", "ACTIVE")
    }

    /**
     * Called repeatedly; startOrUpdate receives the latest state each time. The camera flag needs
     * both camera permission and local video being on, and the name falls back from the caller
     * name to the caller id to a string resource.
     */
    private fun syncForegroundCallService() {
        if (!shouldRunForegroundCallService()) {
            ActiveCallForegroundService.stop(this)
            return
        }

        val displayName = callerName.ifBlank {
            callerId.ifBlank { getString(R.string.active_call_widget_fallback_name) }
        }

        ActiveCallForegroundService.startOrUpdate(
            context = this,
            callId = callId,
            callType = callType,
            peerName = displayName,
            peerId = callerId,
            currentCallState = currentCallState,
            useCamera = cameraPermissionGranted && localVideoEnabled
        )
    }

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Also acts as the full control refresh, because it ends by updating the speaker and
     * microphone buttons. The video toggle is enabled only while the call is accepted and not
     * ending, with alpha 0.35 when disabled, 1 with video on and 0.3 with video off.
     */
    private fun updateVideoUi() {
        if (!localVideoEnabled && localPreviewMode != LOCAL_PREVIEW_MODE_NORMAL) {
            localPreviewMode = LOCAL_PREVIEW_MODE_NORMAL
        }

        localPreviewContainer.visibility = if (localVideoEnabled) View.VISIBLE else View.GONE
        localVideoRenderer.visibility = if (localVideoEnabled) View.VISIBLE else View.GONE
        remoteVideoRenderer.visibility = if (remoteVideoVisible) View.VISIBLE else View.GONE
        applyLocalPreviewLayout()

        val signalingReady = !screenFinished &&
            !pendingEnd &&
            currentCallState in setOf("ACCEPTED", "CONNECTING", "ACTIVE")

        toggleVideoButton.isEnabled = signalingReady
        toggleVideoButton.contentDescription = if (localVideoEnabled) {
            getString(R.string.call_control_video_disable)
        } else {
            getString(R.string.call_control_video_enable)
        }
        toggleVideoButton.alpha = when {
            !signalingReady -> 0.35f
            localVideoEnabled -> 1f
            else -> 0.3f
        }

        switchCameraButton.visibility = if (localVideoEnabled) View.VISIBLE else View.GONE
        switchCameraButton.isEnabled = localVideoEnabled && signalingReady
        switchCameraButton.alpha = when {
            !localVideoEnabled -> 0.35f
            signalingReady -> 1f
            else -> 0.35f
        }
        switchCameraButton.contentDescription = getString(R.string.call_control_switch_camera)

        updateSpeakerButton()
        updateMicrophoneButton()
    }

    /**
     * Ignored while local video is off, so the mode can change only while the preview is shown.
     */
    private fun onLocalPreviewClicked() {
        if (!localVideoEnabled) return

        localPreviewMode = when (localPreviewMode) {
            LOCAL_PREVIEW_MODE_NORMAL -> LOCAL_PREVIEW_MODE_SMALL
            LOCAL_PREVIEW_MODE_SMALL -> LOCAL_PREVIEW_MODE_FULLSCREEN
            else -> LOCAL_PREVIEW_MODE_NORMAL
        }
        applyLocalPreviewLayout()
    }

    /**
     * Keeps the existing FrameLayout params and builds defaults only when the params are of
     * another type. SMALL uses max(1, ...) so the preview never collapses to 0 px; at density 3.0
     * it is 360/3 = 120 px by 480/3 = 160 px. FULLSCREEN fills the parent with no margins, and the
     * switch-camera button is resized in each mode.
     */
    private fun applyLocalPreviewLayout() {
        val containerLayoutParams = localPreviewContainer.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(
                dpToPx(LOCAL_PREVIEW_NORMAL_WIDTH_DP),
                dpToPx(LOCAL_PREVIEW_NORMAL_HEIGHT_DP)
            )

        val buttonLayoutParams = switchCameraButton.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(
                dpToPx(36),
                dpToPx(36),
                Gravity.START or Gravity.BOTTOM
            )

        when (localPreviewMode) {
            LOCAL_PREVIEW_MODE_SMALL -> {
                containerLayoutParams.width = max(1, dpToPx(LOCAL_PREVIEW_NORMAL_WIDTH_DP) / 3)
                containerLayoutParams.height = max(1, dpToPx(LOCAL_PREVIEW_NORMAL_HEIGHT_DP) / 3)
                containerLayoutParams.gravity = Gravity.BOTTOM or Gravity.END
                containerLayoutParams.leftMargin = 0
                containerLayoutParams.topMargin = 0
                containerLayoutParams.rightMargin = dpToPx(LOCAL_PREVIEW_SIDE_MARGIN_DP)
                containerLayoutParams.bottomMargin = dpToPx(LOCAL_PREVIEW_BOTTOM_MARGIN_DP)

                buttonLayoutParams.width = dpToPx(18)
                buttonLayoutParams.height = dpToPx(18)
                buttonLayoutParams.gravity = Gravity.START or Gravity.BOTTOM
                buttonLayoutParams.leftMargin = dpToPx(4)
                buttonLayoutParams.bottomMargin = dpToPx(4)
            }

            LOCAL_PREVIEW_MODE_FULLSCREEN -> {
                containerLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                containerLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                containerLayoutParams.gravity = Gravity.CENTER
                containerLayoutParams.leftMargin = 0
                containerLayoutParams.topMargin = 0
                containerLayoutParams.rightMargin = 0
                containerLayoutParams.bottomMargin = 0

                buttonLayoutParams.width = dpToPx(40)
                buttonLayoutParams.height = dpToPx(40)
                buttonLayoutParams.gravity = Gravity.START or Gravity.BOTTOM
                buttonLayoutParams.leftMargin = dpToPx(16)
                buttonLayoutParams.bottomMargin = dpToPx(16)
            }

            else -> {
                containerLayoutParams.width = dpToPx(LOCAL_PREVIEW_NORMAL_WIDTH_DP)
                containerLayoutParams.height = dpToPx(LOCAL_PREVIEW_NORMAL_HEIGHT_DP)
                containerLayoutParams.gravity = Gravity.BOTTOM or Gravity.END
                containerLayoutParams.leftMargin = 0
                containerLayoutParams.topMargin = 0
                containerLayoutParams.rightMargin = dpToPx(LOCAL_PREVIEW_SIDE_MARGIN_DP)
                containerLayoutParams.bottomMargin = dpToPx(LOCAL_PREVIEW_BOTTOM_MARGIN_DP)

                buttonLayoutParams.width = dpToPx(36)
                buttonLayoutParams.height = dpToPx(36)
                buttonLayoutParams.gravity = Gravity.START or Gravity.BOTTOM
                buttonLayoutParams.leftMargin = dpToPx(8)
                buttonLayoutParams.bottomMargin = dpToPx(8)
            }
        }

        localPreviewContainer.layoutParams = containerLayoutParams
        switchCameraButton.layoutParams = buttonLayoutParams
        // The container is raised before the button so the button ends up above the preview.
        localPreviewContainer.bringToFront()
        switchCameraButton.bringToFront()
        localPreviewContainer.requestLayout()
        localPreviewContainer.invalidate()
    }

    /**
     * Truncates toward zero: 36 dp at density 2.625 is 94.5 and becomes 94 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Needs microphone permission and an accepted server state. Alpha 0.3 marks muted, and the
     * description names the action a tap would take, not the current state.
     */
    private fun updateMicrophoneButton() {
        val enabled = !screenFinished &&
            !pendingEnd &&
            microphonePermissionGranted &&
            currentCallState in setOf("ACCEPTED", "CONNECTING", "ACTIVE")
        microphoneButton.isEnabled = enabled
        microphoneButton.alpha = when {
            !enabled -> 0.35f
            microphoneMuted -> 0.3f
            else -> 1f
        }
        microphoneButton.contentDescription = if (microphoneMuted) {
            getString(R.string.call_control_microphone_enable)
        } else {
            getString(R.string.call_control_microphone_disable)
        }
    }

    /**
     * Tries to start media first, so a tap can create the client. The mute flag is stored on the
     * activity and re-applied by maybeStartWebRtc whenever the client starts.
     */
    private fun onToggleMicrophoneClicked() {
        if (screenFinished || pendingEnd || !microphonePermissionGranted) return

        maybeStartWebRtc()
        val client = webRtcCallClient
        if (client == null) {
            Toast.makeText(this, "Медиаканал ещё не готов", Toast.LENGTH_SHORT).show()
            return
        }

        microphoneMuted = !microphoneMuted
        client.setLocalAudioMuted(microphoneMuted)
        updateMicrophoneButton()

        Toast.makeText(
            this,
            if (microphoneMuted) "Микрофон выключен" else "Микрофон включён",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * With a headset present, a tap cannot turn the speaker on: the flag is forced off, the route
     * re-applied and a toast explains why.
     */
    private fun onToggleSpeakerClicked() {
        if (screenFinished || pendingEnd) return

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (hasPreferredExternalAudioDevice(audioManager)) {
            speakerphoneEnabled = false
            applyAudioRoute(audioManager, "external_device_present")
            updateSpeakerButton()
            Toast.makeText(
                this,
                "Подключены наушники. Звук идёт в них.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        speakerphoneEnabled = !speakerphoneEnabled
        applyAudioRoute(audioManager, "speaker_toggle")
        updateSpeakerButton()
    }

    /**
     * A connected headset disables the button but keeps full alpha and a headset description, so
     * it reads as the current route rather than as unavailable.
     */
    private fun updateSpeakerButton() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val headsetConnected = audioManager?.let { hasPreferredExternalAudioDevice(it) } == true
        val enabled = !screenFinished && !pendingEnd && !headsetConnected

        speakerButton.isEnabled = enabled
        speakerButton.alpha = when {
            headsetConnected -> 1f
            !enabled -> 0.35f
            speakerphoneEnabled -> 1f
            else -> 0.3f
        }
        speakerButton.contentDescription = when {
            headsetConnected -> getString(R.string.call_audio_headset)
            speakerphoneEnabled -> getString(R.string.call_audio_speaker_on)
            else -> getString(R.string.call_audio_speaker_off)
        }
    }

    /**
     * Turning video off only asks the client; localVideoEnabled changes later through
     * onLocalVideoStateChanged. Turning it on re-checks camera permission, and when it is missing
     * the request is deferred to cameraPermissionLauncher.
     */
    private fun onToggleVideoClicked() {
        if (screenFinished || pendingEnd) return

        if (currentCallState !in setOf("ACCEPTED", "CONNECTING", "ACTIVE")) {
            Toast.makeText(this, "Видео можно включить после принятия звонка", Toast.LENGTH_SHORT).show()
            return
        }

        maybeStartWebRtc()
        val client = webRtcCallClient
        if (client == null) {
            Toast.makeText(this, "Медиаканал ещё не готов", Toast.LENGTH_SHORT).show()
            return
        }

        if (localVideoEnabled) {
            client.setLocalVideoEnabled(false)
            return
        }

        cameraPermissionGranted = hasCameraPermission()
        if (!cameraPermissionGranted) {
            pendingEnableLocalVideoAfterPermission = true
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        client.setLocalVideoEnabled(true)
    }

    /**
     * Mirroring follows the switch through onCameraFacingChanged.
     */
    private fun onSwitchCameraClicked() {
        if (screenFinished || pendingEnd || !localVideoEnabled) return
        maybeStartWebRtc()
        val client = webRtcCallClient
        if (client == null) {
            Toast.makeText(this, "Медиаканал ещё не готов", Toast.LENGTH_SHORT).show()
            return
        }
        client.switchCamera()
    }

    /**
     * Three cases: a connected socket sends the handshake and one command now; an existing but
     * disconnected socket reconnects and lets the EVENT_CONNECT listener send it; no socket
     * creates one, attaches listeners and connects. End wins over accept, and accept wins over
     * resync.
     */
    private fun ensureConnectedAndSync() {
        val existingSocket = currentSocket
        if (existingSocket != null) {
            if (existingSocket.connected()) {
                AndroidCallSocket.emitCall2Handshake(existingSocket, this)
                when {
                    pendingEnd -> emitEnd()
                    pendingAccept -> emitAccept()
                    else -> emitResync()
                }
            } else {
                existingSocket.connect()
            }
            return
        }

        val socket = AndroidCallSocket.create(this)
        // Without a socket the screen cannot reach the server, so it finishes with a message.
        if (socket == null) {
            finishWithMessage("Не удалось создать socket-подключение")
            return
        }

        currentSocket = socket
        attachSocketListeners(socket)
        socket.connect()
    }

    /**
     * Socket callbacks arrive off the UI thread, so each one moves to it. A first argument that is
     * not a JSONObject is dropped. EVENT_CONNECT fires again on each reconnect, so the handshake
     * and pending command repeat each time.
     */
    private fun attachSocketListeners(socket: Socket) {
        socket.on(Socket.EVENT_CONNECT) {
            runOnUiThread {
                Log.d(TAG, "socket connected")
                AndroidCallSocket.emitCall2Handshake(socket, this)
                when {
                    pendingEnd -> emitEnd()
                    pendingAccept -> emitAccept()
                    else -> emitResync()
                }
            }
        }

        // Uses the first argument's text, or "connect_error" when it is missing or blank, then
        // shows it through handleActionFailure.
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val message = args.firstOrNull()?.toString()?.takeIf { it.isNotBlank() } ?: "connect_error"
            runOnUiThread {
                Log.e(TAG, "socket connect error: $message")
                handleActionFailure("Не удалось подключиться к серверу: $message")
            }
        }

        socket.on("call2:resync:result") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            runOnUiThread { handleResyncPayload(payload) }
        }

        socket.on("call2:state") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            runOnUiThread { handleStatePayload(payload) }
        }

        socket.on("call2:ended") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            runOnUiThread { handleEndedPayload(payload) }
        }

        socket.on("call2:error") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            runOnUiThread { handleErrorPayload(payload) }
        }

        socket.on("call2:signal") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            runOnUiThread { handleSignalPayload(payload) }
        }
    }

    /**
     * Every command carries a fresh commandId and this device's call2 session id. The reply comes
     * back through the call2:resync:result listener.
     */
    private fun emitResync() {
        val socket = currentSocket ?: return
        val payload = JSONObject().apply {
            put("commandId", AndroidCallSocket.newCommandId())
            put("sessionId", AndroidCallSocket.getCall2SessionId(this@ActiveCallActivity))
            put("callId", callId)
        }
        Log.d(TAG, "emit event: call2:resync, payload=$payload")
        socket.emit("call2:resync", payload)
    }

    /**
     * The flag is cleared only after an emit. With no socket nothing is sent and the flag stays
     * set, so the next connect tries again; emitEnd follows the same rule.
     */
    private fun emitAccept() {
        val socket = currentSocket ?: return
        val payload = JSONObject().apply {
            put("commandId", AndroidCallSocket.newCommandId())
            put("sessionId", AndroidCallSocket.getCall2SessionId(this@ActiveCallActivity))
            put("callId", callId)
        }
        Log.d(TAG, "emit event: call2:accept, payload=$payload")
        socket.emit("call2:accept", payload)
        pendingAccept = false
    }

    private fun emitEnd() {
        val socket = currentSocket ?: return
        val payload = JSONObject().apply {
            put("commandId", AndroidCallSocket.newCommandId())
            put("sessionId", AndroidCallSocket.getCall2SessionId(this@ActiveCallActivity))
            put("callId", callId)
            put("reason", "ended")
        }
        Log.d(TAG, "emit event: call2:end, payload=$payload")
        socket.emit("call2:end", payload)
        pendingEnd = false
    }

    /**
     * Wraps a signal produced by the local WebRTC client so the server can relay it to the peer.
     */
    private fun emitSignal(type: String, signalPayload: JSONObject) {
        val socket = currentSocket ?: return
        val payload = JSONObject().apply {
            put("commandId", AndroidCallSocket.newCommandId())
            put("sessionId", AndroidCallSocket.getCall2SessionId(this@ActiveCallActivity))
            put("callId", callId)
            put("type", type)
            put("payload", signalPayload)
        }
        Log.d(TAG, "emit event: call2:signal, payload=$payload")
        socket.emit("call2:signal", payload)
    }

    /**
     * With a blank callId the screen finishes at once. Otherwise it only marks the end as pending;
     * the screen closes when the server reports a terminal state, and an error path through
     * handleActionFailure re-enables End.
     */
    private fun onEndClicked() {
        if (callId.isBlank()) {
            finishWithMessage("callId пустой")
            return
        }

        pendingEnd = true
        endButton.isEnabled = false
        toggleVideoButton.isEnabled = false
        subtitleView.text = "Завершение звонка..."
        ensureConnectedAndSync()
    }

    /**
     * A consumed call or a missing session finishes the screen. peerInfo is applied before the
     * state so the rendered name is current. An accepted state clears both pending flags, so no
     * further accept or resync is sent. Queued server signals are replayed through the same dedup
     * as live ones.
     */
    private fun handleResyncPayload(payload: JSONObject) {
        if (screenFinished) return

        Log.d(TAG, "resync payload=$payload")

        if (payload.optBoolean("consumed", false)) {
            finishWithMessage("Звонок уже принят на другом устройстве")
            return
        }

        val session = payload.optJSONObject("session")
        if (session == null) {
            finishWithMessage("Сессия звонка не найдена")
            return
        }

        val peerInfo = payload.optJSONObject("peerInfo")
        if (peerInfo != null) {
            applyPeerInfo(peerInfo)
        }

        updateUiFromState(session)

        val sessionState = session.optString("state").trim()
        if (sessionState in setOf("ACCEPTED", "CONNECTING", "ACTIVE")) {
            pendingAccept = false
            pendingResyncAfterAccept = false
        }

        maybeStartWebRtc()
        applyPendingSignalsFromResync(payload.optJSONArray("pendingSignals"))
    }

    /**
     * A payload for a different non-blank callId is ignored; a blank callId is accepted. The
     * consumed check runs before the UI update so the screen never shows another device's accepted
     * call. The first accepted state triggers one resync, and terminal states then finish the
     * screen after the UI update.
     */
    private fun handleStatePayload(payload: JSONObject) {
        if (screenFinished) return

        val stateCallId = payload.optString("callId").trim()
        if (stateCallId.isNotBlank() && stateCallId != callId) return

        val state = payload.optString("state").trim()
        Log.d(TAG, "state payload=$payload")

        if (
            state in setOf("ACCEPTED", "CONNECTING", "ACTIVE", "CONSUMED") &&
            isConsumedByAnotherSession(payload)
        ) {
            finishWithMessage("Звонок уже принят на другом устройстве")
            return
        }

        updateUiFromState(payload)

        if (state in setOf("ACCEPTED", "CONNECTING", "ACTIVE")) {
            pendingAccept = false
            if (pendingResyncAfterAccept) {
                pendingResyncAfterAccept = false
                emitResync()
            }
        }

        maybeStartWebRtc()

        when (state) {
            "ENDED" -> finishWithMessage("Звонок завершён")
            "REJECTED" -> finishWithMessage("Звонок отклонён")
            "CANCELED" -> finishWithMessage("Звонок отменён")
            "NO_ANSWER" -> finishWithMessage("Нет ответа")
            "DISCONNECTED" -> finishWithMessage("Соединение потеряно")
            "CONSUMED" -> finishWithMessage("Звонок уже принят на другом устройстве")
        }
    }

    /**
     * Both spellings of the cancel reason map to the same message, and any unknown or empty reason
     * reads as a normal end.
     */
    private fun handleEndedPayload(payload: JSONObject) {
        if (screenFinished) return

        val endedCallId = payload.optString("callId").trim()
        if (endedCallId.isNotBlank() && endedCallId != callId) return

        Log.d(TAG, "ended payload=$payload")

        val reason = payload.optString("reason").trim()
        val message = when (reason) {
            "rejected" -> "Звонок отклонён"
            "cancelled", "canceled" -> "Звонок отменён"
            "no_answer" -> "Нет ответа"
            "disconnected" -> "Соединение потеряно"
            else -> "Звонок завершён"
        }
        finishWithMessage(message)
    }

    /**
     * Three codes finish the screen. Any other code keeps the call and shows the server message,
     * or, when the message is blank, a text built from the code.
     */
    private fun handleErrorPayload(payload: JSONObject) {
        if (screenFinished) return

        val errorCallId = payload.optString("callId").trim()
        if (errorCallId.isNotBlank() && errorCallId != callId) return

        val code = payload.optString("code").trim()
        val message = payload.optString("message").trim()
        Log.e(TAG, "call error payload=$payload")

        when (code) {
            "ALREADY_ACCEPTED" -> {
                finishWithMessage("Звонок уже принят на другом устройстве")
                return
            }
            "NOT_CALL_OWNER_SESSION" -> {
                finishWithMessage("Звонок уже принят на другом устройстве")
                return
            }
            "NOT_FOUND" -> {
                finishWithMessage("Сессия звонка не найдена")
                return
            }
        }

        handleActionFailure(message.ifBlank { "Ошибка звонка: $code" })
    }

    /**
     * Dedup runs first, so a repeated signal is dropped before parsing. A missing inner payload
     * becomes an empty object, and a blank type is recorded as seen but not handled.
     */
    private fun handleSignalPayload(payload: JSONObject) {
        if (screenFinished) return

        val signalCallId = payload.optString("callId").trim()
        if (signalCallId.isNotBlank() && signalCallId != callId) return

        if (!rememberRemoteSignalId(payload)) {
            Log.d(TAG, "signal skipped as duplicate: payload=$payload")
            return
        }

        val type = payload.optString("type").trim()
        val signalPayload = payload.optJSONObject("payload") ?: JSONObject()
        Log.d(TAG, "signal payload type=$type, payload=$payload")
        if (type.isNotBlank()) {
            enqueueOrHandleRemoteSignal(type, signalPayload)
        }
    }

    /**
     * Applies only to the callee, taking the role from the payload or else the stored role. It is
     * true only when the payload names an accepting session other than this one:
     * acceptedBySessionId "s2" against local "s1" gives true, and blank gives false.
     */
    private fun isConsumedByAnotherSession(payload: JSONObject): Boolean {
        val role = payload.optString("role").trim().ifEmpty { currentRole }
        if (role != "callee") return false

        val acceptedBySessionId = payload.optString("acceptedBySessionId").trim()
        if (acceptedBySessionId.isBlank()) return false

        return acceptedBySessionId != AndroidCallSocket.getCall2SessionId(this)
    }

    /**
     * Only non-blank fields overwrite, so a partial peerInfo keeps the earlier values.
     */
    private fun applyPeerInfo(peerInfo: JSONObject) {
        val username = peerInfo.optString("username").trim()
        val userIdDisplay = peerInfo.optString("user_id_display").trim()
        val avatarUrl = peerInfo.optString("avatar_url").trim()

        if (username.isNotBlank()) {
            callerName = username
        }
        if (userIdDisplay.isNotBlank()) {
            callerId = userIdDisplay
        }
        if (avatarUrl.isNotBlank()) {
            callerAvatarUrl = avatarUrl
        }

        publishCurrentCallSessionState()
    }

    /**
     * Merges a state or session object into the fields; blank values leave them as they are.
     * peerId fills callerId only when it is empty, while callerInfo.user_id_display overwrites it.
     * The subtitle depends on the state and role, and ACCEPTED without microphone permission says
     * media is blocked.
     */
    private fun updateUiFromState(payload: JSONObject) {
        val incomingCallId = payload.optString("callId").trim()
        if (incomingCallId.isNotBlank()) callId = incomingCallId

        val incomingCallType = payload.optString("callType").trim()
        if (incomingCallType.isNotBlank()) callType = incomingCallType

        val peerIdFromSession = payload.optString("peerId").trim()
        if (callerId.isBlank() && peerIdFromSession.isNotBlank()) {
            callerId = peerIdFromSession
        }

        val role = payload.optString("role").trim()
        if (role.isNotBlank()) {
            currentRole = role
        }

        val state = payload.optString("state").trim()
        if (state.isNotBlank()) {
            currentCallState = state
        }

        val callerInfo = payload.optJSONObject("callerInfo")
        if (callerInfo != null) {
            val username = callerInfo.optString("username").trim()
            val userIdDisplay = callerInfo.optString("user_id_display").trim()
            val avatarUrl = callerInfo.optString("avatar_url").trim()

            if (username.isNotBlank()) {
                callerName = username
            }
            if (userIdDisplay.isNotBlank()) {
                callerId = userIdDisplay
            }
            if (avatarUrl.isNotBlank()) {
                callerAvatarUrl = avatarUrl
            }
        }

        titleView.text = ""
        nameView.text = callerName
        endButton.isEnabled = true
        subtitleView.text = when (currentCallState) {
            "RINGING" -> if (currentRole == "caller") "Вызываем..." else buildBaseSubtitle()
            "ACCEPTED" -> when {
                !microphonePermissionGranted -> "Нужен доступ к микрофону для запуска медиа"
                currentRole == "caller" -> "Звонок принят. Отправляем offer..."
                else -> "Звонок принят. Ждём медиа-сигнал от браузера..."
            }
            "CONNECTING" -> "Соединяем медиа-канал..."
            "ACTIVE" -> if (remoteVideoVisible) "Видео активно" else "Разговор активен"
            else -> buildBaseSubtitle()
        }
        updateVideoUi()
        publishCurrentCallSessionState()
    }

    /**
     * Safe to call often; it returns until the screen is live, the microphone is allowed, the call
     * id and role are known and the state is accepted. An existing client is started again with
     * the current role, the mute flag re-applied and the queue flushed. Otherwise a new client is
     * built on the shared EGL context.
     */
    private fun maybeStartWebRtc() {
        if (screenFinished) return
        if (!microphonePermissionGranted) return
        if (callId.isBlank() || currentRole.isBlank()) return
        if (currentCallState !in setOf("ACCEPTED", "CONNECTING", "ACTIVE")) return
        if (webRtcCallClient != null) {
            webRtcCallClient?.start(currentRole)
            webRtcCallClient?.setLocalAudioMuted(microphoneMuted)
            flushPendingSignals()
            return
        }

        val baseContext = eglBase?.eglBaseContext
        if (baseContext == null) {
            handleActionFailure("Не удалось создать EGL context для видео")
            return
        }

        webRtcCallClient = WebRtcCallClient(
            context = applicationContext,
            callId = callId,
            eglContext = baseContext,
            localRenderer = localVideoRenderer,
            remoteRenderer = remoteVideoRenderer,
            listener = object : WebRtcCallClient.Listener {
                // Every listener callback moves to the UI thread before touching views or the
                // socket.
                override fun onLocalSignal(type: String, payload: JSONObject) {
                    runOnUiThread { emitSignal(type, payload) }
                }

                // Connection text is ignored once the call is finished or ending, so it cannot
                // hide the ending message.
                override fun onConnectionText(text: String) {
                    runOnUiThread {
                        if (!screenFinished && !pendingEnd) {
                            subtitleView.text = text
                        }
                    }
                }

                // Turning video off resets the preview to NORMAL. Turning it on raises the preview
                // and button and refreshes the preview on the next frame, then once more after 300
                // ms.
                override fun onLocalVideoStateChanged(enabled: Boolean) {
                    runOnUiThread {
                        localVideoEnabled = enabled
                        if (!enabled) {
                            localPreviewMode = LOCAL_PREVIEW_MODE_NORMAL
                        }
                        updateVideoUi()
                        syncForegroundCallService()

                        if (enabled) {
                            localPreviewContainer.post {
                                localPreviewContainer.bringToFront()
                                switchCameraButton.bringToFront()
                                localPreviewContainer.invalidate()
                                webRtcCallClient?.refreshLocalPreview()

                                localPreviewContainer.postDelayed({
                                    localPreviewContainer.bringToFront()
                                    switchCameraButton.bringToFront()
                                    localPreviewContainer.invalidate()
                                    webRtcCallClient?.refreshLocalPreview()
                                }, 300L)
                            }
                        }
                    }
                }

                // The subtitle changes only in ACTIVE, matching the text updateUiFromState gives
                // that state.
                override fun onRemoteVideoStateChanged(enabled: Boolean) {
                    runOnUiThread {
                        remoteVideoVisible = enabled
                        if (enabled && currentCallState == "ACTIVE") {
                            subtitleView.text = "Видео активно"
                        } else if (!enabled && currentCallState == "ACTIVE") {
                            subtitleView.text = "Разговор активен"
                        }
                        updateVideoUi()
                    }
                }

                override fun onCameraFacingChanged(isFrontFacing: Boolean) {
                    runOnUiThread {
                        localVideoRenderer.setMirror(isFrontFacing)
                    }
                }

                // Errors after finish are dropped so they cannot re-enable controls on a closed
                // screen.
                override fun onError(message: String) {
                    runOnUiThread {
                        if (!screenFinished) {
                            handleActionFailure(message)
                        }
                    }
                }
            }
        )

        webRtcCallClient?.start(currentRole)
        webRtcCallClient?.setLocalAudioMuted(microphoneMuted)
        flushPendingSignals()
    }

    /**
     * The queue is copied and cleared before handling, so signals queued during handling land in
     * the fresh list. A payload that fails to parse is logged and skipped, and the rest still go
     * through in order.
     */
    private fun flushPendingSignals() {
        val client = webRtcCallClient ?: return
        if (pendingSignals.isEmpty()) return

        val queued = pendingSignals.toList()
        pendingSignals.clear()
        queued.forEach { (type, raw) ->
            try {
                client.handleRemoteSignal(type, JSONObject(raw))
            } catch (e: Exception) {
                Log.e(TAG, "flushPendingSignals parse error", e)
            }
        }
    }

    /**
     * The id is signalId, or else commandId. A signal with neither is always accepted and never
     * deduplicated. Adding the 257th id evicts the oldest, so a very old id could be accepted
     * again.
     */
    private fun rememberRemoteSignalId(payload: JSONObject): Boolean {
        val signalId = payload.optString("signalId").trim()
            .ifBlank { payload.optString("commandId").trim() }

        if (signalId.isBlank()) return true

        if (handledRemoteSignalIds.contains(signalId)) return false

        handledRemoteSignalIds.add(signalId)
        while (handledRemoteSignalIds.size > 256) {
            val first = handledRemoteSignalIds.firstOrNull() ?: break
            handledRemoteSignalIds.remove(first)
        }
        return true
    }

    /**
     * The payload is serialized for the queue. Without the microphone, role or state the signal is
     * queued and a start attempted, which flushes the queue if it succeeds. With all three known
     * but no client yet, for example while the state is still RINGING, it is queued too.
     */
    private fun enqueueOrHandleRemoteSignal(type: String, signalPayload: JSONObject) {
        if (type.isBlank()) return

        val serializedPayload = signalPayload.toString()
        val canHandleNow = microphonePermissionGranted &&
            currentRole.isNotBlank() &&
            currentCallState.isNotBlank()

        if (!canHandleNow) {
            pendingSignals.add(type to serializedPayload)
            maybeStartWebRtc()
            return
        }

        maybeStartWebRtc()
        val client = webRtcCallClient
        if (client == null) {
            pendingSignals.add(type to serializedPayload)
            return
        }

        client.handleRemoteSignal(type, signalPayload)
    }

    /**
     * Items that are not objects, and ids already seen, are skipped; the rest go through the live
     * path in array order.
     */
    private fun applyPendingSignalsFromResync(items: JSONArray?) {
        if (items == null || items.length() <= 0) return
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            if (!rememberRemoteSignalId(item)) continue

            val type = item.optString("type").trim()
            val itemPayload = item.optJSONObject("payload") ?: JSONObject()
            enqueueOrHandleRemoteSignal(type, itemPayload)
        }
    }

    /**
     * Exceptions from close are ignored so teardown continues. The video flags reset and the UI
     * refreshes because no client remains to report video state.
     */
    private fun closeWebRtcClient() {
        try {
            webRtcCallClient?.close()
        } catch (_: Exception) {
        }
        webRtcCallClient = null
        localVideoEnabled = false
        remoteVideoVisible = false
        updateVideoUi()
    }

    /**
     * Clears pendingEnd and re-enables End so the user can try again. The subtitle shows a media
     * error only once the call is accepted; otherwise it is cleared.
     */
    private fun handleActionFailure(message: String) {
        pendingEnd = false
        endButton.isEnabled = true
        updateVideoUi()
        updateSpeakerButton()
        updateMicrophoneButton()
        subtitleView.text = if (currentCallState in setOf("ACCEPTED", "CONNECTING", "ACTIVE")) {
            "Ошибка медиа: $message"
        } else {
            buildBaseSubtitle()
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Skipped when there is no caller id, or when back leads to the private chat screen.
     */
    private fun catchUpRelatedPrivateChatIfNeeded() {
        val peerId = callerId.trim()
        if (peerId.isBlank()) return

        val shouldSkip = intent.getStringExtra(EXTRA_RETURN_SCREEN)?.trim().orEmpty() == RETURN_SCREEN_PRIVATE_CHAT
        if (shouldSkip) return

        PrivateChatsRepository.catchUpChatByPeer(applicationContext, peerId)
    }

    /**
     * Runs at most once because of the screenFinished guard. The flag is set before the client
     * closes, so updateVideoUi in closeWebRtcClient disables the controls. The client closes
     * before the socket and audio is restored before finishing; onDestroy then sees the flag and
     * clears the session again.
     */
    private fun finishWithMessage(message: String) {
        if (screenFinished) return

        catchUpRelatedPrivateChatIfNeeded()

        screenFinished = true
        handledRemoteSignalIds.clear()
        clearIncomingNotification(callId)
        ActiveCallForegroundService.stop(this)
        CallSessionManager.clear(callId, CallSessionManager.Screen.ACTIVE)
        closeWebRtcClient()
        disconnectCurrentSocket()
        restoreAudioMode()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        finishActiveCallUi()
    }

    /**
     * As the task root, the whole task is removed so no empty task stays behind after the call.
     */
    private fun finishActiveCallUi() {
        if (isTaskRoot) {
            finishAndRemoveTask()
        } else {
            finish()
        }
    }

    /**
     * off() removes every listener before disconnecting so no handler fires after the socket is
     * dropped; errors are ignored and the reference is cleared.
     */
    private fun disconnectCurrentSocket() {
        val socket = currentSocket ?: return
        try {
            socket.off()
            socket.disconnect()
        } catch (_: Exception) {
        }
        currentSocket = null
    }

    /**
     * Puts the device into communication mode with the microphone unmuted. A connected headset
     * forces the speaker flag off before routing.
     */
    private fun configureAudioForCall() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false

        val externalDeviceConnected = hasPreferredExternalAudioDevice(audioManager)
        if (externalDeviceConnected) {
            speakerphoneEnabled = false
        }

        applyAudioRoute(audioManager, "configure_call")
        updateSpeakerButton()
    }

    /**
     * Plugging in a headset forces the speaker flag off. Unplugging leaves it off, so audio falls
     * back to the earpiece rather than the speaker.
     */
    private fun handleAudioDevicesChanged(reason: String) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (hasPreferredExternalAudioDevice(audioManager)) {
            speakerphoneEnabled = false
        }
        applyAudioRoute(audioManager, reason)
        updateSpeakerButton()
    }

    /**
     * On Android S and later the order is: a preferred external device; then, with the speaker
     * off, the earpiece or a cleared default route; otherwise the built-in speaker. Any failure
     * falls back to the legacy speakerphone switch. Earlier versions use only that switch.
     */
    private fun applyAudioRoute(audioManager: AudioManager, reason: String) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val externalDevice = findPreferredExternalCommunicationDevice(audioManager)
            val routed = if (externalDevice != null) {
                routeToCommunicationDevice(audioManager, externalDevice, reason)
            } else if (!speakerphoneEnabled) {
                val builtInEarpiece =
                    findCommunicationDeviceByType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                if (builtInEarpiece != null) {
                    routeToCommunicationDevice(audioManager, builtInEarpiece, reason)
                } else {
                    try {
                        audioManager.clearCommunicationDevice()
                        Log.d(TAG, "applyAudioRoute: default route restored, reason=$reason")
                        true
                    } catch (e: Exception) {
                        Log.w(TAG, "applyAudioRoute: clearCommunicationDevice failed, reason=$reason", e)
                        false
                    }
                }
            } else {
                val builtInSpeaker =
                    findCommunicationDeviceByType(audioManager, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                routeToCommunicationDevice(audioManager, builtInSpeaker, reason)
            }
            // Fall back to the legacy speakerphone switch when the communication device could not be set
            if (!routed) {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = speakerphoneEnabled
            }
            Log.d(
                TAG,
                "applyAudioRoute: reason=$reason, speakerphoneEnabled=$speakerphoneEnabled, activeDevice=${describeCommunicationDevice(audioManager.communicationDevice)}"
            )
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerphoneEnabled
            Log.d(
                TAG,
                "applyAudioRoute(pre-S): reason=$reason, speakerphoneEnabled=$speakerphoneEnabled"
            )
        }
    }

    /**
     * Resets the speaker flag, clears the routing and returns the mode to NORMAL last, after the
     * device is released.
     */
    private fun restoreAudioMode() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.isMicrophoneMute = false

        speakerphoneEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioManager.clearCommunicationDevice()
                Log.d(TAG, "restoreAudioMode: communication device cleared")
            } catch (e: Exception) {
                Log.w(TAG, "restoreAudioMode: clearCommunicationDevice failed", e)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }

        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Registered without a handler; unregisterAudioDeviceCallbackSafe is called in onDestroy.
     * Failures are logged and the screen keeps working without device updates.
     */
    private fun registerAudioDeviceCallbackSafe() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
        } catch (e: Exception) {
            Log.w(TAG, "registerAudioDeviceCallbackSafe failed", e)
        }
    }

    private fun unregisterAudioDeviceCallbackSafe() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterAudioDeviceCallbackSafe failed", e)
        }
    }

    /**
     * On S and later this checks the communication device list; earlier versions scan all output
     * devices for the same types.
     */
    private fun hasPreferredExternalAudioDevice(audioManager: AudioManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return findPreferredExternalCommunicationDevice(audioManager) != null
        }

        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
            device.type in preferredExternalDeviceTypes
        }
    }

    /**
     * The list order is the preference: with both a Bluetooth SCO headset and a wired headset
     * available, the wired headset is returned.
     */
    private fun findPreferredExternalCommunicationDevice(audioManager: AudioManager): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null

        for (expectedType in preferredExternalDeviceTypes) {
            val found = findCommunicationDeviceByType(audioManager, expectedType)
            if (found != null) return found
        }
        return null
    }

    private fun findCommunicationDeviceByType(audioManager: AudioManager, deviceType: Int): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return audioManager.availableCommunicationDevices.firstOrNull { device ->
            device.type == deviceType
        }
    }

    /**
     * Returns false before S, for a null device, on an exception or when the system rejects the
     * device, and applyAudioRoute then uses the speakerphone switch.
     */
    private fun routeToCommunicationDevice(
        audioManager: AudioManager,
        targetDevice: AudioDeviceInfo?,
        reason: String
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (targetDevice == null) return false

        return try {
            val result = audioManager.setCommunicationDevice(targetDevice)
            Log.d(
                TAG,
                "routeToCommunicationDevice: reason=$reason, result=$result, device=${describeCommunicationDevice(targetDevice)}"
            )
            result
        } catch (e: Exception) {
            Log.e(TAG, "routeToCommunicationDevice failed, reason=$reason", e)
            false
        }
    }

    /**
     * Log text only; a blank product name shows as "unknown".
     */
    private fun describeCommunicationDevice(device: AudioDeviceInfo?): String {
        if (device == null) return "null"
        return "type=${device.type}, id=${device.id}, name=${device.productName?.toString()?.trim().orEmpty().ifBlank { "unknown" }}"
    }

    /**
     * Keeps the screen on, shows over the lock screen, turns the screen on and asks to dismiss the
     * keyguard, using the activity methods from O_MR1 and window flags before that.
     */
    private fun showOverLockScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KeyguardManager::class.java)
            keyguardManager?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    /**
     * Cancels the notification whose id is callId.hashCode(), so it removes only one posted under
     * that same id; a blank callId is skipped.
     */
    private fun clearIncomingNotification(callId: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (callId.isNotBlank()) {
            manager.cancel(callId.hashCode())
        }
    }
}
