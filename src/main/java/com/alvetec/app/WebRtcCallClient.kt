/*
 * Runs one side of a WebRTC audio and video call: it builds a peer connection, trades offers,
 * answers, ICE candidates and video-state messages with the other side through the Listener, and
 * manages the camera, microphone and remote tracks. Public methods queue their work on a
 * single-thread executor, and observer callbacks that change state post back to it, so nearly all
 * state is touched on that one thread in submission order. A caller creates the video transceiver
 * up front and makes every offer. A callee waits for an offer and answers it, and asks for a fresh
 * offer with a need-offer signal when it turns its camera on. While the camera is off, a
 * placeholder track holds the outgoing video slot, so toggling the camera swaps tracks on the same
 * sender.
 */
package com.alvetec.app

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Renderers are optional: when either is null, the matching track is still created and sent or
 * received but never drawn. callId is folded into every track id and the capture thread name.
 * eglContext is shared by the codec factories and the camera's SurfaceTextureHelper.
 */
class WebRtcCallClient(
    context: Context,
    private val callId: String,
    private val eglContext: EglBase.Context,
    private val localRenderer: SurfaceViewRenderer?,
    private val remoteRenderer: SurfaceViewRenderer?,
    private val listener: Listener
) {
    /**
     * onLocalSignal carries the messages the other side must receive (offer, answer, ice,
     * video-state, need-offer), and the rest report status. Some calls come from the executor
     * thread and some directly from WebRTC callback threads, so implementations cannot rely on a
     * particular thread.
     */
    interface Listener {
        fun onLocalSignal(type: String, payload: JSONObject)
        fun onConnectionText(text: String)
        fun onError(message: String)
        fun onLocalVideoStateChanged(enabled: Boolean)
        fun onRemoteVideoStateChanged(enabled: Boolean)
        fun onCameraFacingChanged(isFrontFacing: Boolean)
    }

    companion object {
        private const val TAG = "WebRtcCallClient"
    }

    private val appContext = context.applicationContext
    /**
     * One worker thread with an unbounded queue serializes the client's work, so state changes run
     * in submission order without locks; DiscardPolicy makes late submissions vanish instead of
     * raising RejectedExecutionException.
     */
    private val executor: ExecutorService =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())

    /**
     * The factory is built once and reused; a non-null peerConnection is what tells
     * ensurePeerConnection that setup is done.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null

    /**
     * Microphone pipeline, created by maybeAttachLocalAudioTrack and disposed only in
     * disposeInternal.
     */
    private var localAudioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Camera pipeline: capturer, helper, source and track are created by enableLocalVideoInternal
     * and released together by disableLocalVideoInternal; localCameraCapturer holds the same
     * object as localVideoCapturer, typed so switchCamera can use it.
     */
    private var localVideoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var localVideoCapturer: VideoCapturer? = null
    private var localCameraCapturer: CameraVideoCapturer? = null
    private var localVideoHelper: SurfaceTextureHelper? = null

    /**
     * Placeholder video source and track that sit on the video sender whenever the camera is off;
     * nothing in this class feeds frames into this source.
     */
    private var negotiatedVideoSource: VideoSource? = null
    private var negotiatedVideoTrack: VideoTrack? = null
    /**
     * Cached video transceiver and its sender, filled by ensureVideoTransceiver or
     * findExistingVideoTransceiver and reused by every later setTrack call.
     */
    private var videoTransceiver: RtpTransceiver? = null
    private var videoSender: RtpSender? = null
    /**
     * What the user asked for, as opposed to localVideoEnabled, which means the camera track is
     * actually attached; a request made before a callee can attach video is kept here and replayed
     * on the remote-offer path.
     */
    private var wantsLocalVideo = false

    private var remoteVideoTrack: VideoTrack? = null
    private var remoteAudioTrack: AudioTrack? = null

    /**
     * localVideoEnabled and cameraSwitchInProgress gate switchCamera; localFrontCameraActive is
     * reported to the listener each time the camera is attached.
     */
    private var localVideoEnabled = false
    private var localAudioAttached = false
    private var localAudioMuted = false
    private var localFrontCameraActive = true
    private var cameraSwitchInProgress = false
    /**
     * Turns true on the first successful remote offer or answer and stays true until disposal; it
     * decides whether incoming ICE candidates are applied at once or queued.
     */
    private var remoteDescriptionSet = false
    /**
     * initialOfferSent lets the start path offer at most once; offerInProgress blocks a second
     * createOffer until SendOfferObserver clears it; lastNeedOfferAt is the time of the last
     * need-offer signal, used for throttling.
     */
    private var initialOfferSent = false
    private var offerInProgress = false
    private var lastNeedOfferAt = 0L
    /**
     * Lower-cased role from start; only "caller" and "callee" change behaviour, and the empty
     * default acts like neither.
     */
    private var role: String = ""

    /**
     * Candidates that arrived before any remote description, applied in arrival order by
     * drainPendingIceCandidates.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    /**
     * Normalizes the role, so " Caller " becomes "caller"; a blank role is ignored without error.
     * The field is set on the calling thread, before the queued setup task reads it.
     */
    fun start(role: String) {
        val cleanRole = role.trim().lowercase(Locale.ROOT)
        if (cleanRole.isEmpty()) return
        this.role = cleanRole

        // For a caller, audio and the placeholder video sender are attached before the first
        // offer, so that offer already includes outgoing audio and video; a callee only builds the
        // connection here and waits for an offer.
        executor.execute {
            ensurePeerConnection()
            if (cleanRole == "caller") {
                maybeAttachLocalAudioTrack()
                ensureNegotiatedVideoSenderReady()
                // Если кнопка видео уже была включена до старта WebRTC, включаем камеру после подготовки PeerConnection.
                if (wantsLocalVideo) enableLocalVideoInternal()
            }
            // Does nothing for a callee or once the initial offer was already attempted.
            maybeCreateOffer()
        }
    }

    /**
     * The wish is stored first so that, when the camera cannot be attached yet (a callee before
     * the remote offer), the remote-offer path can enable it later.
     */
    fun setLocalVideoEnabled(enabled: Boolean) {
        executor.execute {
            wantsLocalVideo = enabled
            ensurePeerConnection()
            if (enabled) enableLocalVideoInternal() else disableLocalVideoInternal()
        }
    }

    /**
     * The flag changes even when no audio track exists yet; maybeAttachLocalAudioTrack applies it
     * when the track is created. Muting disables the track rather than removing it, so the sender
     * stays in place.
     */
    fun setLocalAudioMuted(muted: Boolean) {
        executor.execute {
            localAudioMuted = muted
            try {
                localAudioTrack?.setEnabled(!muted)
                Log.d(TAG, "Local audio muted changed: muted=$muted")
            } catch (error: Exception) {
                Log.e(TAG, "setLocalAudioMuted error", error)
            }
        }
    }

    /**
     * Returns the value last stored by a queued setLocalAudioMuted task, so it can lag a call
     * still waiting in the executor queue.
     */
    fun isLocalAudioMuted(): Boolean = localAudioMuted

    /**
     * Re-binds the preview by removing and re-adding the renderer as a sink; does nothing without
     * a camera track or a local renderer. The removal error is ignored because the renderer may
     * not have been a sink yet.
     */
    fun refreshLocalPreview() {
        executor.execute {
            val track = localVideoTrack ?: return@execute
            val renderer = localRenderer ?: return@execute
            try {
                track.removeSink(renderer)
            } catch (_: Exception) {
            }
            try {
                track.addSink(renderer)
                Log.d(TAG, "Local preview sink refreshed")
            } catch (error: Exception) {
                Log.e(TAG, "refreshLocalPreview error", error)
            }
        }
    }

    /**
     * Ignored when the camera is off or a switch is already running. The in-progress flag is
     * cleared on whichever outcome occurs: done, error callback, or an exception thrown by
     * switchCamera itself.
     */
    fun switchCamera() {
        executor.execute {
            if (!localVideoEnabled) return@execute
            val capturer = localCameraCapturer
            if (capturer == null) {
                listener.onError("Переключение камеры недоступно")
                return@execute
            }
            if (cameraSwitchInProgress) return@execute
            cameraSwitchInProgress = true
            try {
                // The handler's callbacks may arrive off the executor thread, so both post back to
                // it before touching the flags.
                capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        executor.execute {
                            cameraSwitchInProgress = false
                            localFrontCameraActive = isFrontCamera
                            listener.onCameraFacingChanged(isFrontCamera)
                        }
                    }

                    override fun onCameraSwitchError(errorDescription: String?) {
                        executor.execute {
                            cameraSwitchInProgress = false
                            listener.onError(errorDescription ?: "Не удалось переключить камеру")
                        }
                    }
                })
            } catch (error: Exception) {
                cameraSwitchInProgress = false
                Log.e(TAG, "switchCamera exception", error)
                listener.onError(error.message ?: "Не удалось переключить камеру")
            }
        }
    }

    /**
     * The type is trimmed but not lower-cased, so it must match exactly. The connection is created
     * if missing before dispatch, even for a video-state message.
     */
    fun handleRemoteSignal(type: String, payload: JSONObject) {
        val safeType = type.trim()
        if (safeType.isEmpty()) return
        executor.execute {
            ensurePeerConnection()
            when (safeType) {
                "offer" -> handleRemoteOffer(payload)
                "answer" -> handleRemoteAnswer(payload)
                "need-offer" -> handleNeedOffer(payload)
                "video-state" -> handleRemoteVideoState(payload)
                "ice-candidate", "ice" -> handleRemoteIceCandidate(payload)
                else -> Log.w(TAG, "Unknown remote signal type: $safeType")
            }
        }
    }

    /**
     * The payload may be wrapped in a "payload" object and is only logged. A callee ignores the
     * request; a caller offers only if signaling is stable and no offer is already in flight.
     */
    private fun handleNeedOffer(payload: JSONObject) {
        val data = payload.optJSONObject("payload") ?: payload
        Log.d(TAG, "Remote need-offer received: $data")
        if (role != "caller") return
        sendOfferIfStable(force = true)
    }

    /**
     * A missing "enabled" field counts as false, so {"payload":{}} reports remote video as off.
     */
    private fun handleRemoteVideoState(payload: JSONObject) {
        val data = payload.optJSONObject("payload") ?: payload
        Log.d(TAG, "Remote video-state received: $data")
        val enabled = data.optBoolean("enabled", false)
        listener.onRemoteVideoStateChanged(enabled)
    }

    /**
     * disposeInternal is queued before shutdown, so already queued work still runs first. Tasks
     * submitted after shutdown, such as late observer callbacks, are discarded by the executor.
     */
    fun close() {
        executor.execute { disposeInternal() }
        executor.shutdown()
    }

    /**
     * No-op once a connection exists. Otherwise builds the factory if needed, fetches ICE servers
     * over HTTP, which blocks the executor thread for up to the connect and read timeouts, and
     * creates a Unified Plan connection that bundles all media on one transport and requires RTCP
     * multiplexing.
     */
    private fun ensurePeerConnection() {
        if (peerConnection != null) return

        // Library initialization runs on every call that reaches this point, that is each time a
        // connection has to be created.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions()
        )

        if (peerConnectionFactory == null) {
            val encoderFactory = DefaultVideoEncoderFactory(eglContext, true, true)
            val decoderFactory = DefaultVideoDecoderFactory(eglContext)
            peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(PeerConnectionFactory.Options())
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory()
        }

        val factory = peerConnectionFactory
        if (factory == null) {
            listener.onError("Не удалось создать PeerConnectionFactory")
            return
        }

        val rtcConfig = PeerConnection.RTCConfiguration(loadIceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }

        // Observer callbacks arrive on WebRTC's own threads; those that change client state post
        // to the executor, while the listener calls in onIceConnectionChange, onConnectionChange
        // and onIceCandidate happen directly on the callback thread.
        val connection = factory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
                    Log.d(TAG, "onSignalingChange: $newState")
                }

                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    Log.d(TAG, "onIceConnectionChange: $newState")
                    // ICE and peer state changes both feed onConnectionText, so the shown text is
                    // whichever of the two fired last.
                    listener.onConnectionText(mapIceState(newState))
                }

                override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    Log.d(TAG, "onStandardizedIceConnectionChange: $newState")
                }

                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                    Log.d(TAG, "onConnectionChange: $newState")
                    listener.onConnectionText(mapPeerState(newState))
                }

                override fun onIceConnectionReceivingChange(receiving: Boolean) {
                    Log.d(TAG, "onIceConnectionReceivingChange: $receiving")
                }

                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
                    Log.d(TAG, "onIceGatheringChange: $newState")
                }

                override fun onIceCandidate(candidate: IceCandidate?) {
                    // A null candidate is skipped. The outgoing "ice" payload uses the same keys
                    // handleRemoteIceCandidate reads, with a null sdpMid sent as an empty string.
                    if (candidate == null) return
                    Log.d(TAG, "onIceCandidate: ${candidate.sdp}")
                    listener.onLocalSignal(
                        "ice",
                        JSONObject().apply {
                            put("candidate", candidate.sdp)
                            put("sdpMid", candidate.sdpMid ?: "")
                            put("sdpMLineIndex", candidate.sdpMLineIndex)
                        }
                    )
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
                    Log.d(TAG, "onIceCandidatesRemoved")
                }

                override fun onAddStream(stream: MediaStream?) {
                    Log.d(TAG, "onAddStream")
                }

                override fun onRemoveStream(stream: MediaStream?) {
                    Log.d(TAG, "onRemoveStream")
                }

                override fun onDataChannel(dataChannel: DataChannel?) {
                    Log.d(TAG, "onDataChannel")
                }

                // Only the caller renegotiates; a callee that turns its camera on uses the
                // need-offer signal instead.
                override fun onRenegotiationNeeded() {
                    Log.d(TAG, "onRenegotiationNeeded")
                    executor.execute {
                        if (role != "caller") {
                            return@execute
                        }
                        sendOfferIfStable(force = true)
                    }
                }

                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    Log.d(TAG, "onAddTrack")
                }

                // The track is read on the callback thread, with any failure treated as no track,
                // and bound on the executor; null and other media kinds are ignored.
                override fun onTrack(transceiver: RtpTransceiver?) {
                    Log.d(TAG, "onTrack")
                    val track = try {
                        transceiver?.receiver?.track()
                    } catch (_: Exception) {
                        null
                    }
                    executor.execute {
                        when (track) {
                            is VideoTrack -> bindRemoteVideoTrack(track)
                            is AudioTrack -> bindRemoteAudioTrack(track)
                        }
                    }
                }
            }
        )

        // On failure peerConnection stays null, so the next ensurePeerConnection call retries from
        // scratch.
        if (connection == null) {
            listener.onError("Не удалось создать PeerConnection")
            return
        }

        peerConnection = connection
        // Only the caller adds a video transceiver before negotiation; a callee's transceiver
        // comes from the remote offer.
        if (role == "caller") {
            ensureVideoTransceiver(connection, createIfMissing = true)
        }
    }

    /**
     * Returns the cached transceiver, else a video one already on the connection, else a new
     * send-and-receive video transceiver when createIfMissing is true. Returns null when nothing
     * is found and creation is not allowed, or when creation throws, in which case the listener
     * also gets an error.
     */
    private fun ensureVideoTransceiver(connection: PeerConnection, createIfMissing: Boolean = true): RtpTransceiver? {
        // videoSender is re-synced from the cached transceiver on every call.
        videoTransceiver?.let {
            videoSender = it.sender
            return it
        }

        findExistingVideoTransceiver(connection)?.let { return it }
        if (!createIfMissing) return null

        return try {
            val transceiver = connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            )
            videoTransceiver = transceiver
            videoSender = transceiver.sender
            transceiver
        } catch (error: Exception) {
            Log.e(TAG, "addTransceiver(video) error", error)
            listener.onError("Не удалось подготовить видеоканал")
            null
        }
    }

    /**
     * Picks the first transceiver whose sender or receiver track is video, or whose mid is "0",
     * and caches it with its sender. Each getter is wrapped on its own, so one failing property
     * does not rule the transceiver out; a failure listing transceivers returns null.
     */
    private fun findExistingVideoTransceiver(connection: PeerConnection): RtpTransceiver? {
        return try {
            connection.transceivers
                .orEmpty()
                .firstOrNull { transceiver ->
                    val mid = try {
                        transceiver.mid
                    } catch (_: Exception) {
                        null
                    }
                    val senderKind = try {
                        transceiver.sender.track()?.kind()
                    } catch (_: Exception) {
                        null
                    }
                    val receiverKind = try {
                        transceiver.receiver.track()?.kind()
                    } catch (_: Exception) {
                        null
                    }
                    senderKind == "video" ||
                        receiverKind == "video" ||
                        mid == "0"
                }
                ?.also { transceiver ->
                    videoTransceiver = transceiver
                    videoSender = transceiver.sender
                }
        } catch (error: Exception) {
            Log.e(TAG, "getTransceivers error", error)
            null
        }
    }

    /**
     * Adds the microphone track once per connection, asking for echo cancellation, noise
     * suppression, automatic gain and a high-pass filter through the goog constraints. The current
     * mute choice is applied as soon as the track exists. localAudioAttached becomes true only
     * after addTrack returns a sender, so after a failure the next call builds a new source and
     * track and tries again.
     */
    private fun maybeAttachLocalAudioTrack() {
        val connection = peerConnection ?: return
        if (localAudioAttached) return

        val factory = peerConnectionFactory
        if (factory == null) {
            listener.onError("Не удалось создать локальное аудио: PeerConnectionFactory отсутствует")
            return
        }

        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }

        localAudioSource = factory.createAudioSource(audioConstraints)
        localAudioTrack = factory.createAudioTrack("audio-$callId", localAudioSource)
        localAudioTrack?.setEnabled(!localAudioMuted)

        val audioTrack = localAudioTrack
        if (audioTrack == null) {
            listener.onError("Не удалось создать локальный аудио-трек")
            return
        }

        val sender = connection.addTrack(audioTrack, listOf("callok-audio-stream"))
        if (sender == null) {
            listener.onError("Не удалось добавить локальный аудио-трек в PeerConnection")
            return
        }

        localAudioAttached = true
        Log.d(TAG, "Local audio track attached")
    }

    /**
     * Puts the placeholder track on the video sender while the camera is off, creating its source
     * and track on first use. It returns early while the camera track is live, so it never
     * replaces it. For a callee before any remote description no transceiver exists and none may
     * be created, so the call quietly does nothing.
     */
    private fun ensureNegotiatedVideoSenderReady() {
        if (localVideoEnabled && localVideoTrack != null) return
        val connection = peerConnection ?: return
        val factory = peerConnectionFactory
        if (factory == null) {
            listener.onError("Не удалось подготовить видеоканал: PeerConnectionFactory отсутствует")
            return
        }

        val canDeferEnsure = role == "caller" || remoteDescriptionSet
        val transceiver = ensureVideoTransceiver(connection, createIfMissing = canDeferEnsure) ?: return
        val sender = videoSender ?: transceiver.sender

        try {
            // Forcing send-and-receive keeps the local side offering outgoing video whatever
            // direction the transceiver had; a failure is only logged.
            transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to force video transceiver direction to SEND_RECV", error)
        }

        if (negotiatedVideoSource == null) {
            negotiatedVideoSource = factory.createVideoSource(false)
        }
        if (negotiatedVideoTrack == null) {
            val source = negotiatedVideoSource ?: return
            negotiatedVideoTrack = factory.createVideoTrack("video-negotiated-$callId", source).also {
                it.setEnabled(true)
            }
        }

        try {
            // takeOwnership is false, so the sender does not dispose the placeholder;
            // disposeInternal does.
            val attached = sender.setTrack(negotiatedVideoTrack, false)
            videoSender = sender
            Log.d(
                TAG,
                "Negotiated placeholder video track attached: $attached, direction=${transceiver.direction}, currentDirection=${transceiver.currentDirection}"
            )
        } catch (error: Exception) {
            Log.e(TAG, "ensureNegotiatedVideoSenderReady setTrack error", error)
            listener.onError("Не удалось подготовить исходящий видеоканал")
        }
    }

    /**
     * The flag is set before sending, so if sendOfferIfStable skips because signaling is not
     * stable the start path never retries; later offers come from renegotiation or need-offer.
     */
    private fun maybeCreateOffer() {
        if (role != "caller" || initialOfferSent) return
        initialOfferSent = true
        sendOfferIfStable(force = true)
    }

    /**
     * Requires a connection, the caller role, no offer in flight and a STABLE signaling state.
     * force bypasses none of these and only appears in the skip log. offerInProgress stays true
     * until SendOfferObserver clears it.
     */
    private fun sendOfferIfStable(force: Boolean = false) {
        val connection = peerConnection ?: return
        if (role != "caller") return
        if (offerInProgress) return

        val signalingState = connection.signalingState()
        if (signalingState != PeerConnection.SignalingState.STABLE) {
            Log.d(TAG, "sendOfferIfStable skipped: signalingState=$signalingState, force=$force")
            return
        }

        offerInProgress = true
        // Asks to receive both audio and video even when nothing local is being sent.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        connection.createOffer(SendOfferObserver(connection, this), constraints)
    }

    /**
     * Accepts the SDP at the top level or inside a "payload" object, strips extmap-allow-mixed
     * lines and sets it as the remote offer. Audio is attached first so its sender exists before
     * the answer is generated. An empty SDP only reports an error.
     */
    private fun handleRemoteOffer(payload: JSONObject) {
        val connection = peerConnection ?: return
        val unwrapped = unwrapSignalPayload(payload)
        val rawSdp = unwrapped.optString("sdp").trim()
        if (rawSdp.isEmpty()) {
            listener.onError("Пришёл пустой offer")
            return
        }

        val sdp = sanitizeRemoteSdp(rawSdp)
        Log.d(TAG, "handleRemoteOffer: rawHasPayload=${payload.has("payload")}, rawSdpLength=${rawSdp.length}, sanitizedSdpLength=${sdp.length}, extmapAllowMixedRemoved=${rawSdp != sdp}")

        maybeAttachLocalAudioTrack()
        val description = SessionDescription(SessionDescription.Type.OFFER, sdp)
        connection.setRemoteDescription(
            object : SdpObserverAdapter() {
                // Marks the remote description set, which lets a callee find or create its video
                // transceiver, attaches the placeholder or the wanted camera, applies queued ICE
                // candidates now that the connection can match them, and then answers.
                override fun onSetSuccess() = executor.execute {
                    Log.d(TAG, "Remote offer set successfully")
                    remoteDescriptionSet = true
                    ensureNegotiatedVideoSenderReady()
                    if (wantsLocalVideo) {
                        enableLocalVideoInternal()
                    }
                    drainPendingIceCandidates()
                    createAnswer()
                }

                // The failure is reported straight from the callback thread; no flags change, so
                // queued candidates stay pending.
                override fun onSetFailure(error: String?) {
                    Log.e(TAG, "setRemoteDescription(offer) failed: ${error.orEmpty()}")
                    listener.onError("Не удалось установить remote offer: ${error.orEmpty()}")
                }
            },
            description
        )
    }

    /**
     * Same unwrapping and sanitizing as the offer path. Success only marks the remote description
     * set and applies queued candidates; nothing is sent back.
     */
    private fun handleRemoteAnswer(payload: JSONObject) {
        val connection = peerConnection ?: return
        val unwrapped = unwrapSignalPayload(payload)
        val rawSdp = unwrapped.optString("sdp").trim()
        if (rawSdp.isEmpty()) {
            listener.onError("Пришёл пустой answer")
            return
        }

        val sdp = sanitizeRemoteSdp(rawSdp)
        Log.d(TAG, "handleRemoteAnswer: rawHasPayload=${payload.has("payload")}, rawSdpLength=${rawSdp.length}, sanitizedSdpLength=${sdp.length}, extmapAllowMixedRemoved=${rawSdp != sdp}")

        val description = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        connection.setRemoteDescription(
            object : SdpObserverAdapter() {
                override fun onSetSuccess() = executor.execute {
                    Log.d(TAG, "Remote answer set successfully")
                    remoteDescriptionSet = true
                    drainPendingIceCandidates()
                }

                override fun onSetFailure(error: String?) {
                    listener.onError("Не удалось установить remote answer: ${error.orEmpty()}")
                }
            },
            description
        )
    }

    /**
     * Repeats the audio and video steps of the offer success path: audio is a no-op once attached,
     * and with the camera already live enableLocalVideoInternal only re-reports video as on.
     * CreateAnswerObserver then stores the answer and sends it.
     */
    private fun createAnswer() {
        val connection = peerConnection ?: return
        maybeAttachLocalAudioTrack()
        ensureNegotiatedVideoSenderReady()
        // Если на callee уже нажата кнопка видео — включаем камеру только ПОСЛЕ setRemoteDescription(offer).
        if (wantsLocalVideo) {
            enableLocalVideoInternal()
        }
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        connection.createAnswer(CreateAnswerObserver(connection, this), constraints)
    }

    /**
     * Attaches the real camera track to the video sender, building capturer, capture helper,
     * source and track as needed. A callee without a transceiver returns quietly and relies on
     * wantsLocalVideo being replayed after the remote offer. On success it disables the
     * placeholder, reports the facing, sends a video-state signal, may ask for a new offer and
     * reports video on; each failure reports through onError and leaves localVideoEnabled false.
     */
    private fun enableLocalVideoInternal() {
        val connection = peerConnection ?: return
        val factory = peerConnectionFactory
        if (factory == null) {
            listener.onError("Не удалось создать локальное видео: PeerConnectionFactory отсутствует")
            return
        }

        val canDeferEnsure = role == "caller" || remoteDescriptionSet
        val transceiver = ensureVideoTransceiver(connection, createIfMissing = canDeferEnsure)
        if (transceiver == null) {
            Log.d(TAG, "enableLocalVideoInternal deferred: role=$role, remoteDescriptionSet=$remoteDescriptionSet")
            return
        }
        val sender = videoSender ?: transceiver.sender

        // Already attached: only re-notify, without touching the capturer or the sender.
        if (localVideoEnabled && localVideoTrack != null) {
            listener.onLocalVideoStateChanged(true)
            return
        }

        try {
            try {
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            } catch (error: Exception) {
                Log.w(TAG, "enableLocalVideoInternal direction change error", error)
            }

            // The capturer is created once and reused until disableLocalVideoInternal disposes it;
            // null means no usable camera was found.
            if (localVideoCapturer == null) {
                localVideoCapturer = createVideoCapturer()
            }

            val capturer = localVideoCapturer
            if (capturer == null) {
                listener.onError("Камера не найдена")
                return
            }

            if (localVideoHelper == null) {
                localVideoHelper = SurfaceTextureHelper.create("CallOkVideo-$callId", eglContext)
            }

            // Capture starts only together with a new source, at 640x480 and 24 frames per second,
            // so a retry after a failed setTrack does not restart a capturer that is already
            // running.
            if (localVideoSource == null) {
                localVideoSource = factory.createVideoSource(false)
                capturer.initialize(localVideoHelper, appContext, localVideoSource?.capturerObserver)
                capturer.startCapture(640, 480, 24)
            }

            if (localVideoTrack == null) {
                localVideoTrack = factory.createVideoTrack("video-$callId", localVideoSource).also {
                    it.setEnabled(true)
                }
            }

            val track = localVideoTrack
            if (track == null) {
                listener.onError("Не удалось создать локальный видео-трек")
                return
            }

            // Preview errors are only logged; sending proceeds without a local preview.
            try {
                localRenderer?.let { renderer ->
                    try {
                        track.removeSink(renderer)
                    } catch (_: Exception) {
                    }
                    track.addSink(renderer)
                    Log.d(TAG, "Local preview sink attached")
                }
            } catch (error: Exception) {
                Log.e(TAG, "attach local preview sink error", error)
            }

            // An exception from setTrack becomes false so both failures share the error path
            // below.
            val attached = try {
                sender.setTrack(track, false)
            } catch (error: Exception) {
                Log.e(TAG, "setTrack(video) failed", error)
                false
            }

            if (!attached) {
                listener.onError("Не удалось подключить локальное видео к PeerConnection")
                return
            }

            videoSender = sender
            try {
                // The placeholder is off the sender now and is disabled too; it stays disabled if
                // disableLocalVideoInternal later puts it back, because
                // ensureNegotiatedVideoSenderReady enables only a newly created track.
                negotiatedVideoTrack?.setEnabled(false)
            } catch (_: Exception) {
            }
            Log.d(TAG, "Real local video track attached: direction=${transceiver.direction}, currentDirection=${transceiver.currentDirection}")
            localVideoEnabled = true
            listener.onCameraFacingChanged(localFrontCameraActive)
            emitLocalVideoState(enabled = true, reason = "camera_enabled")
            // Runs after localVideoEnabled is set and before the final listener call; it does
            // nothing unless the role is callee.
            maybeRequestOfferAfterLocalVideoAttach(transceiver)
            listener.onLocalVideoStateChanged(true)
        } catch (error: Exception) {
            Log.e(TAG, "enableLocalVideoInternal error", error)
            listener.onError(error.message ?: "Не удалось включить видео")
        }
    }

    /**
     * Stops and releases the whole camera pipeline, swallowing each release error so later steps
     * still run, then resets the camera flags and puts the placeholder back on the sender.
     * Clearing wantsLocalVideo cancels a pending camera request. The other side always gets a
     * video-state signal with enabled false, even if the camera was never on.
     */
    private fun disableLocalVideoInternal() {
        wantsLocalVideo = false

        try {
            val track = localVideoTrack
            if (track != null && localRenderer != null) {
                track.removeSink(localRenderer)
            }
        } catch (_: Exception) {
        }

        // Capture stops before anything it feeds is disposed.
        try {
            localVideoCapturer?.stopCapture()
        } catch (_: Exception) {
        }

        try {
            localVideoCapturer?.dispose()
        } catch (_: Exception) {
        }

        try {
            localVideoTrack?.dispose()
        } catch (_: Exception) {
        }

        try {
            localVideoSource?.dispose()
        } catch (_: Exception) {
        }

        try {
            localVideoHelper?.dispose()
        } catch (_: Exception) {
        }

        localVideoCapturer = null
        localCameraCapturer = null
        localVideoTrack = null
        localVideoSource = null
        localVideoHelper = null
        localVideoEnabled = false
        localFrontCameraActive = true
        cameraSwitchInProgress = false

        // Restoring the placeholder depends on the camera state cleared above, because
        // ensureNegotiatedVideoSenderReady returns early while localVideoEnabled and a camera
        // track are set.
        try {
            ensureNegotiatedVideoSenderReady()
        } catch (error: Exception) {
            Log.e(TAG, "disableLocalVideoInternal restore placeholder error", error)
        }

        emitLocalVideoState(enabled = false, reason = "camera_disabled")
        listener.onLocalVideoStateChanged(false)
    }

    /**
     * Uses the Camera2 enumerator when the device supports it, otherwise Camera1 capturing to
     * textures; any exception yields null, which enableLocalVideoInternal reports as no camera.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        return try {
            if (Camera2Enumerator.isSupported(appContext)) {
                createCapturerFromEnumerator(Camera2Enumerator(appContext))
            } else {
                @Suppress("DEPRECATION")
                createCapturerFromEnumerator(Camera1Enumerator(true))
            }
        } catch (error: Exception) {
            Log.e(TAG, "createVideoCapturer error", error)
            null
        }
    }

    /**
     * Tries front-facing cameras first, then the others, then every device in list order,
     * returning the first capturer that is created and recording it as the switchable camera with
     * its facing. With no devices, or none that opens, both capturer fields end up null.
     */
    private fun createCapturerFromEnumerator(enumerator: CameraEnumerator): VideoCapturer? {
        val deviceNames = enumerator.deviceNames ?: emptyArray()
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                val capturer = enumerator.createCapturer(deviceName, null)
                if (capturer != null) {
                    localCameraCapturer = capturer
                    localFrontCameraActive = true
                    return capturer
                }
            }
        }
        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                val capturer = enumerator.createCapturer(deviceName, null)
                if (capturer != null) {
                    localCameraCapturer = capturer
                    localFrontCameraActive = false
                    return capturer
                }
            }
        }
        for (deviceName in deviceNames) {
            val capturer = enumerator.createCapturer(deviceName, null)
            if (capturer != null) {
                localCameraCapturer = capturer
                // A facing query that throws here counts as front-facing.
                localFrontCameraActive = try {
                    enumerator.isFrontFacing(deviceName)
                } catch (_: Exception) {
                    true
                }
                return capturer
            }
        }
        localCameraCapturer = null
        return null
    }

    /**
     * Keeps a reference so disposeInternal can disable the track; enabling it at full volume is
     * best effort and failures are ignored.
     */
    private fun bindRemoteAudioTrack(track: AudioTrack) {
        remoteAudioTrack = track
        try {
            track.setEnabled(true)
        } catch (_: Exception) {
        }
        try {
            track.setVolume(1.0)
        } catch (_: Exception) {
        }
        Log.d(TAG, "Remote audio track attached")
    }

    /**
     * Moves the remote renderer from the previous track to the new one; the same track arriving
     * again only re-reports remote video as on. Sink errors are ignored, so the listener hears
     * video is on even if nothing is drawn.
     */
    private fun bindRemoteVideoTrack(track: VideoTrack) {
        val current = remoteVideoTrack
        if (current === track) {
            listener.onRemoteVideoStateChanged(true)
            return
        }

        if (current != null) {
            try {
                remoteRenderer?.let { current.removeSink(it) }
            } catch (_: Exception) {
            }
        }

        remoteVideoTrack = track
        try {
            remoteRenderer?.let { track.addSink(it) }
        } catch (_: Exception) {
        }
        listener.onRemoteVideoStateChanged(true)
    }

    /**
     * Reads candidate, sdpMid and sdpMLineIndex from the payload or its nested "payload"; a
     * missing index becomes -1. For example {"sdpMid":"0","sdpMLineIndex":0} with no candidate
     * text is dropped, as is one with text but no index. Before any remote description the
     * candidate is queued rather than applied.
     */
    private fun handleRemoteIceCandidate(payload: JSONObject) {
        val connection = peerConnection ?: return
        val unwrapped = unwrapSignalPayload(payload)
        val sdp = unwrapped.optString("candidate").trim()
        val mid = unwrapped.optString("sdpMid").trim()
        val mLineIndex = unwrapped.optInt("sdpMLineIndex", -1)
        if (sdp.isEmpty() || mLineIndex < 0) {
            Log.e(TAG, "Invalid remote ice candidate payload: $payload")
            return
        }

        val candidate = IceCandidate(mid, mLineIndex, sdp)
        if (remoteDescriptionSet) {
            connection.addIceCandidate(candidate)
        } else {
            pendingIceCandidates.add(candidate)
        }
    }

    /**
     * Uses the top level when it holds any of the four SDP or ICE keys, else a nested "payload"
     * object holding one of them, else the original object. Example:
     * {"type":"offer","payload":{"sdp":"…"}} yields the inner object.
     */
    private fun unwrapSignalPayload(payload: JSONObject): JSONObject {
        if (payload.has("sdp") || payload.has("candidate") || payload.has("sdpMid") || payload.has("sdpMLineIndex")) {
            return payload
        }
        val nested = payload.optJSONObject("payload")
        if (nested != null && (
                nested.has("sdp") ||
                    nested.has("candidate") ||
                    nested.has("sdpMid") ||
                    nested.has("sdpMLineIndex")
            )
        ) {
            return nested
        }
        return payload
    }

    /**
     * Normalizes line endings to CRLF, drops each a=extmap-allow-mixed line regardless of case or
     * surrounding spaces, trims the text and ends it with one CRLF. Example:
     * "v=0\na=extmap-allow-mixed\nm=audio" becomes "v=0\r\nm=audio\r\n". If removal would leave
     * nothing, the original text is returned unchanged.
     */
    private fun sanitizeRemoteSdp(rawSdp: String): String {
        if (rawSdp.isBlank()) return rawSdp

        val normalized = rawSdp
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .split("\n")
            .filterNot { line -> line.trim().equals("a=extmap-allow-mixed", ignoreCase = true) }
            .joinToString("\r\n")
            .trim()

        return if (normalized.isBlank()) rawSdp else "$normalized\r\n"
    }

    /**
     * Sends the flag, a fixed "camera" source, the reason and the local wall-clock time in
     * milliseconds; handleRemoteVideoState reads only "enabled" from such a payload.
     */
    private fun emitLocalVideoState(enabled: Boolean, reason: String) {
        listener.onLocalSignal(
            "video-state",
            JSONObject().apply {
                put("enabled", enabled)
                put("source", "camera")
                put("reason", reason)
                put("at", System.currentTimeMillis())
            }
        )
    }


    /**
     * Turns enum names into SDP-style words, for example SEND_RECV into "sendrecv" and SEND_ONLY
     * into "sendonly"; null stays null.
     */
    private fun normalizeDirectionName(direction: RtpTransceiver.RtpTransceiverDirection?): String? {
        return direction?.name?.trim()?.lowercase(Locale.ROOT)?.replace("_", "")
    }

    /**
     * Lets a callee that turned its camera on ask the caller to renegotiate, since only the caller
     * makes offers. Skipped when the negotiated direction already includes sending. Requests are
     * throttled to one per 1500 ms: with the last at 10000 and now at 11000, the 1000 ms gap is
     * too short and nothing is sent. A null direction is sent as JSON null.
     */
    private fun maybeRequestOfferAfterLocalVideoAttach(transceiver: RtpTransceiver) {
        if (role != "callee") return

        val negotiatedDirection = normalizeDirectionName(transceiver.currentDirection)
        val localDirection = normalizeDirectionName(transceiver.direction)
        if (negotiatedDirection == "sendrecv" || negotiatedDirection == "sendonly") {
            Log.d(
                TAG,
                "maybeRequestOfferAfterLocalVideoAttach skipped: currentDirectionRaw=${transceiver.currentDirection?.name}, currentDirection=$negotiatedDirection, localDirectionRaw=${transceiver.direction?.name}, localDirection=$localDirection"
            )
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastNeedOfferAt < 1500L) return
        lastNeedOfferAt = now

        listener.onLocalSignal(
            "need-offer",
            JSONObject().apply {
                put("reason", "callee_video_enabled")
                put("negotiatedDirection", negotiatedDirection ?: JSONObject.NULL)
                put("localDirection", localDirection ?: JSONObject.NULL)
            }
        )
    }

    /**
     * Applies queued candidates only once a remote description exists; the queue is copied and
     * cleared first, so each candidate is applied once.
     */
    private fun drainPendingIceCandidates() {
        val connection = peerConnection ?: return
        if (!remoteDescriptionSet || pendingIceCandidates.isEmpty()) return
        val copy = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        copy.forEach { candidate ->
            connection.addIceCandidate(candidate)
        }
    }

    /**
     * Fetches ICE servers from the AppSession base URL plus /api/ice with 15-second connect and
     * read timeouts, blocking the executor thread meanwhile. It falls back to two public STUN
     * servers when the base URL is blank, the status is outside 200..299, the body yields no
     * usable server, or any exception occurs, including malformed JSON.
     */
    private fun loadIceServers(): List<PeerConnection.IceServer> {
        val fallback = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:global.stun.twilio.com:3478").createIceServer()
        )

        var connection: HttpURLConnection? = null
        return try {
            val baseUrl = AppSession.getBaseUrl(appContext).trim()
            if (baseUrl.isEmpty()) {
                Log.e(TAG, "Base url is empty, fallback ICE will be used")
                return fallback
            }
            val url = URL("$baseUrl/api/ice")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
                setRequestProperty("Accept", "application/json")
            }
            val responseCode = connection.responseCode
            val response = if (responseCode in 200..299) {
                connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } else {
                Log.e(TAG, "ICE endpoint failed with HTTP $responseCode")
                return fallback
            }

            parseIceServers(response.orEmpty()).ifEmpty { fallback }
        } catch (error: Exception) {
            Log.e(TAG, "loadIceServers error", error)
            fallback
        } finally {
            // The connection is released on every path, including the early fallback returns
            // inside the try.
            connection?.disconnect()
        }
    }

    /**
     * Expects {"iceServers":[{"urls":…,"username":…,"credential":…}]}. Entries that are not
     * objects or have no usable URL are skipped, and a blank username or credential is left unset.
     * A blank body or missing array gives an empty list, while malformed JSON throws to
     * loadIceServers.
     */
    private fun parseIceServers(rawJson: String): List<PeerConnection.IceServer> {
        if (rawJson.isBlank()) return emptyList()
        val root = JSONObject(rawJson)
        val arr = root.optJSONArray("iceServers") ?: return emptyList()
        val result = mutableListOf<PeerConnection.IceServer>()
        for (index in 0 until arr.length()) {
            val item = arr.optJSONObject(index) ?: continue
            val urls = extractUrls(item.opt("urls"))
            if (urls.isEmpty()) continue
            val builder = PeerConnection.IceServer.builder(urls)
            val username = item.optString("username").trim()
            if (username.isNotEmpty()) builder.setUsername(username)
            val credential = item.optString("credential").trim()
            if (credential.isNotEmpty()) builder.setPassword(credential)
            result.add(builder.createIceServer())
        }
        return result
    }

    /**
     * Accepts one URL string or an array of them, trimming each and dropping blanks; any other
     * type, including null, gives an empty list. Example: ["  stun:a  ", ""] yields ["stun:a"].
     */
    private fun extractUrls(raw: Any?): List<String> {
        return when (raw) {
            is String -> raw.trim().takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
            is JSONArray -> buildList {
                for (index in 0 until raw.length()) {
                    val value = raw.optString(index).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
            else -> emptyList()
        }
    }

    /**
     * Remote sinks are detached before the connection closes. Local video is torn down through the
     * normal disable path, then the connection closes and is disposed before the tracks and sources
     * it used are disposed, with the factory disposed last. All flags return to their initial
     * values so that start() can run again on a fresh connection.
     */
    private fun disposeInternal() {
        try {
            remoteVideoTrack?.let { track ->
                remoteRenderer?.let { renderer ->
                    track.removeSink(renderer)
                }
            }
        } catch (_: Exception) {
        }

        try {
            remoteAudioTrack?.setEnabled(false)
        } catch (_: Exception) {
        }

        remoteVideoTrack = null
        remoteAudioTrack = null
        // The listener hears that remote video is off before local teardown starts.
        listener.onRemoteVideoStateChanged(false)

        // Releases the camera and, through ensureNegotiatedVideoSenderReady, may put the
        // placeholder back on the sender just before the connection closes; the placeholder is
        // disposed further down.
        disableLocalVideoInternal()

        try {
            peerConnection?.close()
            peerConnection?.dispose()
        } catch (_: Exception) {
        }

        try {
            localAudioTrack?.dispose()
        } catch (_: Exception) {
        }

        try {
            localAudioSource?.dispose()
        } catch (_: Exception) {
        }

        try {
            negotiatedVideoTrack?.dispose()
        } catch (_: Exception) {
        }

        try {
            negotiatedVideoSource?.dispose()
        } catch (_: Exception) {
        }

        try {
            peerConnectionFactory?.dispose()
        } catch (_: Exception) {
        }

        peerConnection = null
        videoTransceiver = null
        videoSender = null
        localAudioTrack = null
        localAudioSource = null
        negotiatedVideoTrack = null
        negotiatedVideoSource = null
        peerConnectionFactory = null
        localAudioAttached = false
        localVideoEnabled = false
        wantsLocalVideo = false
        localCameraCapturer = null
        localFrontCameraActive = true
        cameraSwitchInProgress = false
        remoteDescriptionSet = false
        initialOfferSent = false
        offerInProgress = false
        lastNeedOfferAt = 0L
        pendingIceCandidates.clear()
        listener.onLocalVideoStateChanged(false)
    }

    /**
     * On success stores the answer as the local description and only then sends it as an "answer"
     * signal with the SDP text. Its callbacks run on WebRTC threads and touch only the listener,
     * not client state.
     */
    private class CreateAnswerObserver(
        private val connection: PeerConnection,
        private val owner: WebRtcCallClient
    ) : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            if (sessionDescription == null) {
                owner.listener.onError("Пустой sessionDescription при создании answer")
                return
            }
            connection.setLocalDescription(object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    owner.listener.onLocalSignal(
                        "answer",
                        JSONObject().apply {
                            put("sdp", sessionDescription.description)
                        }
                    )
                }

                override fun onSetFailure(error: String?) {
                    owner.listener.onError("Не удалось сохранить локальный answer: ${error.orEmpty()}")
                }
            }, sessionDescription)
        }

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String?) {
            owner.listener.onError("Не удалось создать answer: ${error.orEmpty()}")
        }

        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * Same flow for offers, plus clearing offerInProgress through the executor on every outcome,
     * whether creation or setting the local description succeeds or fails, so a failed attempt
     * does not block later offers.
     */
    private class SendOfferObserver(
        private val connection: PeerConnection,
        private val owner: WebRtcCallClient
    ) : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            if (sessionDescription == null) {
                owner.executor.execute { owner.offerInProgress = false }
                owner.listener.onError("Пустой sessionDescription при создании offer")
                return
            }
            connection.setLocalDescription(object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    owner.executor.execute { owner.offerInProgress = false }
                    owner.listener.onLocalSignal(
                        "offer",
                        payload = JSONObject().apply {
                            put("sdp", sessionDescription.description)
                        }
                    )
                }

                override fun onSetFailure(error: String?) {
                    owner.executor.execute { owner.offerInProgress = false }
                    owner.listener.onError("Не удалось сохранить локальный offer: ${error.orEmpty()}")
                }
            }, sessionDescription)
        }

        override fun onCreateFailure(error: String?) {
            owner.executor.execute { owner.offerInProgress = false }
            owner.listener.onError("Не удалось создать offer: ${error.orEmpty()}")
        }

        override fun onSetSuccess() = Unit

        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * No-op base, so the anonymous observers for setting descriptions override only the set
     * callbacks they need.
     */
    private abstract class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String?) = Unit

        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * Maps each ICE state, and null, to a fixed status text for onConnectionText; the when covers
     * every enum value.
     */
    private fun mapIceState(state: PeerConnection.IceConnectionState?): String {
        return when (state) {
            PeerConnection.IceConnectionState.NEW -> "Подготавливаем ICE..."
            PeerConnection.IceConnectionState.CHECKING -> "Проверяем сетевой маршрут..."
            PeerConnection.IceConnectionState.CONNECTED -> "ICE подключён"
            PeerConnection.IceConnectionState.COMPLETED -> "Медиа-маршрут готов"
            PeerConnection.IceConnectionState.FAILED -> "ICE соединение не удалось"
            PeerConnection.IceConnectionState.DISCONNECTED -> "ICE временно потерян"
            PeerConnection.IceConnectionState.CLOSED -> "ICE закрыт"
            null -> "Состояние ICE неизвестно"
        }
    }

    /**
     * Same mapping for the overall peer connection state, also covering null.
     */
    private fun mapPeerState(state: PeerConnection.PeerConnectionState?): String {
        return when (state) {
            PeerConnection.PeerConnectionState.NEW -> "Создаём peer connection..."
            PeerConnection.PeerConnectionState.CONNECTING -> "Соединяем медиа-канал..."
            PeerConnection.PeerConnectionState.CONNECTED -> "Медиа-канал подключён"
            PeerConnection.PeerConnectionState.FAILED -> "Медиа-канал не установился"
            PeerConnection.PeerConnectionState.DISCONNECTED -> "Медиа-канал временно потерян"
            PeerConnection.PeerConnectionState.CLOSED -> "Медиа-канал закрыт"
            null -> "Состояние peer connection неизвестно"
        }
    }
}
