/*
 * Robolectric tests that drive the app's call flows against StubBackend. The signed-in user "me"
 * uses the real screens, and "peer" is played by raw PeerSocket connections that emit call2
 * commands and wait for the events the server relays. The helpers build on each other:
 * mainSignedIn opens MainActivity, callFromProfile hands it the profile's call result,
 * callPeerFromProfile captures the ActiveCallActivity intent, and activeOutgoingCall drives ring,
 * accept, offer/answer and ICE until the shared CallSessionManager state reads ACTIVE. Tests then
 * act on screens, notifications and the mini widget, and check both what the peer's socket
 * receives and that the screens finish.
 */
package com.alvetec.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.app.StubBackend.PeerSocket
import com.alvetec.app.StubBackend.waitUntil
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallsTest {

    /**
     * The local user, signed in through StubBackend.signIn by mainSignedIn; peer is the remote
     * party that every helper speaks for over sockets.
     */
    private lateinit var me: StubBackend.User
    private lateinit var peer: StubBackend.User

    @Before
    fun users() {
        // Puts StubBackend into server mode before any user or socket below is created.
        StubBackend.useServer()
        // Grants audio and camera up front so the call screens find both permissions already held.
        shadowOf(StubBackend.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Robolectric's keyguard calls back a null dismiss callback unless the device is locked
        shadowOf(StubBackend.context.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // Two new users for every test, so each test starts with its own ids and logins.
        me = StubBackend.newUser("me")
        peer = StubBackend.newUser("peer")
    }

    /**
     * Opens a presence socket for the user and blocks until the presence:snapshot reply arrives,
     * so the user is online when this returns; the same socket later receives call2:ring and
     * call2:outgoing.
     */
    private fun online(user: StubBackend.User) = PeerSocket(user).also {
        it.emit("presence:get", JSONObject())
        it.next("presence:snapshot")
    }

    /** The peer's call socket, as its own call screen would open it. */
    private fun peerCall(sessionId: String = "peer-" + UUID.randomUUID()) = PeerSocket(peer, handshakeAuth = true).also {
        // The hello binds this socket to sessionId; every later command on it must carry the same
        // id, which is why activeOutgoingCall passes "peer-session" both here and in command().
        it.emit("call2:hello", JSONObject().put("sessionId", sessionId))
    }

    /**
     * Each command gets a fresh random commandId plus the session and call it belongs to; callers
     * add type, payload or reason on top.
     */
    private fun command(callId: String, sessionId: String) =
        JSONObject().put("commandId", UUID.randomUUID().toString()).put("sessionId", sessionId).put("callId", callId)

    /**
     * Signs "me" in before the activity starts, then waits for the authorized container, since the
     * users screen appears asynchronously after setup.
     */
    private fun mainSignedIn(): MainActivity {
        StubBackend.signIn(me)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("users screen") { activity.findViewById<View>(R.id.authorizedRootContainer).visibility == View.VISIBLE }
        return activity
    }

    /** Opens the peer's profile from the users list and ends it with result 102, as its Call button does. */
    private fun callFromProfile(main: MainActivity) {
        // Searches by the peer's login so the list is filtered down to that one user.
        main.findViewById<EditText>(R.id.usersSearchInput).setText(peer.login)
        main.findViewById<View>(R.id.usersSearchButton).performClick()
        val list = main.findViewById<RecyclerView>(R.id.usersRecyclerView)
        // The search result alone: the unfiltered list reorders with presence and may hold row 0 above the screen
        waitUntil("peer row") { (list.adapter as UsersAdapter).currentList.map { it.user.userIdDisplay } == listOf(peer.id) }
        // Without a measure and layout pass the RecyclerView creates no row views,
        // findViewHolderForAdapterPosition(0) returns null and the !! throws; 720x1280 is enough
        // room for row 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row click starts the profile for a result; that screen is never built, and
        // MainActivity is handed RESULT_CALL with the peer's id and login directly.
        val profile = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(
            profile.intent,
            UserProfileActivity.RESULT_CALL,
            Intent().putExtra("extra_user_id_display", peer.id).putExtra("extra_username", peer.login)
        )
    }

    /** Calls the peer from its profile and returns the call screen that MainActivity asks for. */
    private fun callPeerFromProfile(main: MainActivity): Intent {
        callFromProfile(main)
        // nextStartedActivity drains Robolectric's queue one intent at a time, so the loop skips
        // other started screens until one targets ActiveCallActivity.
        lateinit var started: Intent
        waitUntil("call screen") {
            shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ActiveCallActivity::class.java.name }?.also { started = it } != null
        }
        return started
    }

    /**
     * The backend-reported state string of the current call, or null when no session is published.
     */
    private fun state() = CallSessionManager.state?.backendState

    /** An outgoing call from the profile, accepted and answered by the peer: returns the screen and the peer's socket. */
    private fun activeOutgoingCall(): Pair<ActivityController<ActiveCallActivity>, PeerSocket> {
        // The peer must be online for the server to ring it; its presence socket then receives
        // call2:ring, whose callId has to match the one MainActivity put into the call screen
        // intent.
        val presence = online(peer)
        val intent = callPeerFromProfile(mainSignedIn())
        val callId = presence.next("call2:ring").getString("callId")
        assertEquals(callId, intent.getStringExtra("callId"))
        // Builds the call screen from the intent MainActivity asked for, then waits for RINGING
        // before the peer answers.
        val screen = Robolectric.buildActivity(ActiveCallActivity::class.java, intent).setup()
        waitUntil("ringing") { state() == "RINGING" }

        // The peer opens its call socket as "peer-session" and accepts; our side then sends an
        // offer, and the peer answers with the offer's own SDP, which is enough to finish
        // negotiation.
        val call = peerCall("peer-session")
        call.emit("call2:accept", command(callId, "peer-session"))
        val offer = call.next("call2:signal") { it.getString("type") == "offer" }
        call.emit("call2:signal", command(callId, "peer-session").put("type", "answer").put("payload", JSONObject().put("sdp", offer.getJSONObject("payload").getString("sdp"))))
        // Waits until our side sends an ICE candidate before waiting for ACTIVE.
        call.next("call2:signal") { it.getString("type") == "ice" }
        waitUntil("active") { state() == "ACTIVE" }
        // Only the presence socket is closed here; the call keeps running over the returned call
        // socket.
        presence.close()
        return screen to call
    }

    @Test
    fun outgoingCallRingsIsAcceptedAndGoesActive() {
        val (screen, call) = activeOutgoingCall()
        assertEquals(peer.login, screen.get().findViewById<TextView>(R.id.activeCallName).text.toString())
        call.close()
    }

    @Test
    fun callStartFailuresShowTheErrorDialog() {
        val main = mainSignedIn()
        // The peer has no presence socket yet, so this first attempt produces a dialog and no call
        // screen.
        val offlineDialog = run {
            callPeerFromProfileExpectingNoScreen(main)
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        assertTrue(offlineDialog.isShowing)
        offlineDialog.dismiss()

        // Now the peer is online but already has an outgoing call from a third user, so the second
        // attempt meets a busy peer.
        val presence = online(peer)
        val third = StubBackend.newUser("third")
        val thirdPresence = PeerSocket(third).also { it.emit("presence:get", JSONObject()); it.next("presence:snapshot") }
        thirdPresence.emit("call2:create", JSONObject().put("commandId", "c").put("sessionId", "s3").put("targetUserId", peer.id).put("callType", "audio"))
        thirdPresence.next("call2:outgoing")
        callPeerFromProfileExpectingNoScreen(main)
        val busyDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The identity check proves a new dialog was shown for the busy case rather than the
        // offline one being reused.
        assertTrue(busyDialog !== offlineDialog && busyDialog.isShowing)
        presence.close()
        thirdPresence.close()
    }

    /**
     * Records the latest dialog before calling, then waits for a different one that is showing;
     * callers read it back through ShadowDialog.getLatestDialog.
     */
    private fun callPeerFromProfileExpectingNoScreen(main: MainActivity) {
        val before = ShadowDialog.getLatestDialog()
        callFromProfile(main)
        waitUntil("error dialog") { ShadowDialog.getLatestDialog() !== before && ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun inCallControlsMuteSpeakerVideoCameraAndPreview() {
        val (screen, call) = activeOutgoingCall()
        val activity = screen.get()
        val mic = activity.findViewById<View>(R.id.microphoneToggleButton)
        // Each mic tap flips its content description between enable and disable; two taps return
        // it to the disable label.
        mic.performClick()
        assertEquals(activity.getString(R.string.call_control_microphone_enable), mic.contentDescription)
        mic.performClick()
        assertEquals(activity.getString(R.string.call_control_microphone_disable), mic.contentDescription)

        val speaker = activity.findViewById<View>(R.id.speakerToggleButton)
        val speakerBefore = speaker.contentDescription
        // The speaker change lands asynchronously, so the test only waits for its description to
        // differ from before.
        speaker.performClick()
        waitUntil("speaker") { speaker.contentDescription != speakerBefore }

        val video = activity.findViewById<View>(R.id.toggleVideoButton)
        // Turning video on is announced to the peer as a video-state signal with enabled true.
        video.performClick()
        val videoState = call.next("call2:signal") { it.getString("type") == "video-state" }
        assertTrue(videoState.getJSONObject("payload").getBoolean("enabled"))
        waitUntil("video on") { video.contentDescription == activity.getString(R.string.call_control_video_disable) }
        val switch = activity.findViewById<View>(R.id.switchCameraButton)
        assertEquals(View.VISIBLE, switch.visibility)
        val renderer = activity.findViewById<org.webrtc.SurfaceViewRenderer>(R.id.localVideoRenderer)
        // The front camera preview is mirrored, and switching to the back camera clears the
        // mirroring.
        assertTrue(renderer.isMirrored)
        switch.performClick()
        waitUntil("back camera") { !renderer.isMirrored }

        val preview = activity.findViewById<View>(R.id.localPreviewContainer)
        val normalWidth = preview.layoutParams.width
        // Tapping the local renderer cycles the preview: first smaller than normal, then
        // MATCH_PARENT, then back to the original width.
        renderer.performClick()
        assertTrue(preview.layoutParams.width < normalWidth)
        renderer.performClick()
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, preview.layoutParams.width)
        renderer.performClick()
        assertEquals(normalWidth, preview.layoutParams.width)

        // Tapping again turns video off, and the button returns to its enable label.
        video.performClick()
        waitUntil("video off") { video.contentDescription == activity.getString(R.string.call_control_video_enable) }
        call.close()
    }

    @Test
    fun endingClosesBothScreensAndThePeerEndingClosesOurs() {
        val (screen, call) = activeOutgoingCall()
        // Ending from our button reaches the peer as call2:ended with reason "ended", finishes the
        // screen and clears the shared session.
        screen.get().findViewById<View>(R.id.endCallButton).performClick()
        assertEquals("ended", call.next("call2:ended").getString("reason"))
        waitUntil("closed") { screen.get().isFinishing }
        assertNull(CallSessionManager.state)

        // A second call within the same test shows that clearing left nothing behind; this time
        // the peer ends it with call2:end.
        val (second, secondCall) = activeOutgoingCall()
        val callId = second.get().intent.getStringExtra("callId")!!
        secondCall.emit("call2:end", command(callId, "peer-session").put("reason", "ended"))
        waitUntil("closed by peer") { second.get().isFinishing }
        call.close()
        secondCall.close()
    }

    @Test
    fun recreatingTheCallScreenReleasesItsSocketAndKeepsTheCall() {
        val (screen, call) = activeOutgoingCall()
        val old = screen.get()
        // Reads the private currentSocket field by reflection, so the test can check that the old
        // instance's socket disconnects after recreate.
        val oldSocket = ActiveCallActivity::class.java.getDeclaredField("currentSocket").apply { isAccessible = true }.get(old) as io.socket.client.Socket
        screen.recreate()
        waitUntil("old socket closed") { !oldSocket.connected() }
        // The new instance must resync back to ACTIVE; the peer then ends the call to show that it
        // is still live.
        waitUntil("resynced") { screen.get() !== old && state() == "ACTIVE" }
        val callId = screen.get().intent.getStringExtra("callId")!!
        call.emit("call2:end", command(callId, "peer-session").put("reason", "ended"))
        waitUntil("closed by peer") { screen.get().isFinishing }
        call.close()
    }

    @Test
    fun closingWhileTheOfferIsInFlightDoesNotCrash() {
        // crashesDuring gathers whatever is thrown while the block runs, and the test expects
        // none.
        val crashes = StubBackend.crashesDuring {
            // Builds the WebRTC client directly with a fresh EGL context and a listener that
            // ignores every callback but one.
            val client = WebRtcCallClient(StubBackend.context, "c-close", org.webrtc.EglBase.create().eglBaseContext, null, null, object : WebRtcCallClient.Listener {
                override fun onLocalSignal(type: String, payload: JSONObject) = Unit
                override fun onConnectionText(text: String) = Unit
                override fun onError(message: String) = Unit
                override fun onLocalVideoStateChanged(enabled: Boolean) = Unit
                // a slow listener keeps the teardown going while the offer completes
                override fun onRemoteVideoStateChanged(enabled: Boolean) = Thread.sleep(300)
                override fun onCameraFacingChanged(isFrontFacing: Boolean) = Unit
            })
            // Closing right after start lands while the offer is still being created; the
            // one-second sleep lets late callbacks run before the crash list is read.
            client.start("caller")
            client.close()
            Thread.sleep(1000)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * The peer creates an audio call to "me" over its presence socket; the callId comes back in
     * call2:outgoing, and the socket is returned so the caller can close it.
     */
    private fun ringMe(): Pair<String, PeerSocket> {
        val callerPresence = online(peer)
        callerPresence.emit("call2:create", JSONObject().put("commandId", "c1").put("sessionId", "peer-session").put("targetUserId", me.id).put("callType", "audio"))
        return callerPresence.next("call2:outgoing").getString("callId") to callerPresence
    }

    /**
     * Waits for MainActivity to ask for IncomingCallActivity, skipping other started intents, then
     * builds that screen from the captured intent.
     */
    private fun incomingScreenFrom(main: MainActivity): ActivityController<IncomingCallActivity> {
        lateinit var started: Intent
        waitUntil("incoming screen") {
            shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == IncomingCallActivity::class.java.name }?.also { started = it } != null
        }
        return Robolectric.buildActivity(IncomingCallActivity::class.java, started).setup()
    }

    @Test
    fun incomingCallAcceptedGoesActive() {
        val main = mainSignedIn()
        // Waits until the directory reports "me" online, so the ring is created only after that.
        waitUntil("online") { UsersDirectoryApi.fetchPublicProfile(StubBackend.baseUrl, me.id).apiOnline }
        val (callId, callerPresence) = ringMe()
        val incoming = incomingScreenFrom(main)
        assertEquals(peer.login, incoming.get().findViewById<TextView>(R.id.incomingCallName).text.toString())
        // The avatar shows the first letter of the caller's login, uppercased.
        assertEquals(peer.login.first().uppercase(), incoming.get().findViewById<TextView>(R.id.incomingCallAvatarText).text.toString())
        assertEquals(CallSessionManager.Screen.INCOMING, CallSessionManager.state?.screen)

        // The caller's own call socket, joined to the same "peer-session" as its presence socket.
        val caller = PeerSocket(peer, handshakeAuth = true)
        caller.emit("call2:hello", JSONObject().put("sessionId", "peer-session"))
        caller.emit("call2:resync", command(callId, "peer-session"))
        caller.next("call2:resync:result") // the caller's call socket is known before the accept

        // Accepting starts ActiveCallActivity with the auto-accept extra set, and that screen is
        // built from the intent.
        incoming.get().findViewById<View>(R.id.acceptCallButton).performClick()
        val accepted = shadowOf(incoming.get()).nextStartedActivity
        assertTrue(accepted.getBooleanExtra(ActiveCallActivity.EXTRA_AUTO_ACCEPT, false))
        val screen = Robolectric.buildActivity(ActiveCallActivity::class.java, accepted).setup()
        // The accept reaches the caller as state ACCEPTED; the caller then sends a minimal
        // audio-only offer, and our side must reply with an answer.
        caller.next("call2:state") { it.getString("state") == "ACCEPTED" }
        caller.emit("call2:signal", command(callId, "peer-session").put("type", "offer").put("payload", JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n")))
        assertEquals("answer", caller.next("call2:signal") { it.getString("type") == "answer" }.getString("type"))
        waitUntil("active") { state() == "ACTIVE" }
        assertFalse(screen.get().isFinishing)
        caller.close()
        callerPresence.close()
    }

    @Test
    fun incomingCallRejectedAndCanceledCloseTheScreen() {
        val main = mainSignedIn()
        waitUntil("online") { UsersDirectoryApi.fetchPublicProfile(StubBackend.baseUrl, me.id).apiOnline }
        val (callId, callerPresence) = ringMe()
        val caller = PeerSocket(peer, handshakeAuth = true)
        caller.emit("call2:hello", JSONObject().put("sessionId", "peer-session"))
        caller.emit("call2:resync", command(callId, "peer-session"))
        caller.next("call2:resync:result")
        val incoming = incomingScreenFrom(main)
        // Rejecting reaches the caller as state REJECTED.
        incoming.get().findViewById<View>(R.id.rejectCallButton).performClick()
        assertEquals("REJECTED", caller.next("call2:state") { it.getString("state") == "REJECTED" }.getString("state"))
        // The callId leaves pendingTerminalCommands once the reject is confirmed; only then is the
        // screen checked.
        waitUntil("confirmed") { !IncomingCallActivity.pendingTerminalCommands.containsKey(callId) }
        assertTrue(incoming.get().isFinishing)
        callerPresence.close()

        // A second ring is cancelled by the caller with call2:end and reason "canceled"; the
        // screen must finish and the session must be cleared.
        val (secondId, secondPresence) = ringMe()
        val second = incomingScreenFrom(main)
        secondPresence.emit("call2:end", command(secondId, "peer-session").put("reason", "canceled"))
        waitUntil("canceled") { second.get().isFinishing }
        assertNull(CallSessionManager.state)
        secondPresence.close()
        caller.close()
    }

    @Test
    fun incomingCallNotificationComesAndGoesWithTheCall() {
        val context = StubBackend.context
        // Starts the incoming-call service for call "call-n1" with full-screen on, then runs that
        // start through a service built from the intent Robolectric captured.
        IncomingCallForegroundService.startOrUpdate(context, "call-n1", "audio", "Caller", "42", "", "call2", useFullScreen = true)
        val service = Robolectric.buildService(IncomingCallForegroundService::class.java, shadowOf(context as Application).nextStartedService).create().startCommand(0, 1)
        // The notification is posted under the callId's hashCode, so the same id finds it and
        // later shows it gone.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("call-n1".hashCode())
        assertNotNull(notification)
        assertEquals("incoming_calls_tone_1", notification.channelId)
        assertNotNull(notification.fullScreenIntent)
        // Destroying the service removes the notification.
        service.destroy()
        assertNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("call-n1".hashCode()))
    }

    @Test
    fun ongoingCallNotificationEndsTheCall() {
        val (screen, call) = activeOutgoingCall()
        val context = StubBackend.context as Application
        // Drains every started service and keeps the last one aimed at
        // ActiveCallForegroundService.
        val start = generateSequence { shadowOf(context).nextStartedService }.last { it.component?.className == ActiveCallForegroundService::class.java.name }
        val service = Robolectric.buildService(ActiveCallForegroundService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The ongoing call notification uses the fixed id 41021.
        assertEquals(41021, shadowOf(service).lastForegroundNotificationId)
        // The last notification action is the end action; its PendingIntent's saved intent is sent
        // to a new service instance as a second start command.
        val end = notification.actions.last().actionIntent
        shadowOf(end).savedIntent.let { Robolectric.buildService(ActiveCallForegroundService::class.java, it).create().startCommand(0, 2) }
        assertEquals("ended", call.next("call2:ended").getString("reason"))
        waitUntil("closed") { screen.get().isFinishing }
        call.close()
    }

    @Test
    fun miniWidgetShowsTheActiveCallOpensItAndEndsIt() {
        val (screen, call) = activeOutgoingCall()
        // The chats screen shows the mini widget while a call is active; tapping the name reopens
        // the call screen and the end button ends the call.
        val chats = Robolectric.buildActivity(PrivateChatsActivity::class.java).setup().get()
        waitUntil("widget") { chats.findViewById<View>(R.id.activeCallMiniContainer).visibility == View.VISIBLE }
        assertEquals(peer.login, chats.findViewById<TextView>(R.id.activeCallMiniName).text.toString())
        chats.findViewById<View>(R.id.activeCallMiniName).performClick()
        assertEquals(ActiveCallActivity::class.java.name, shadowOf(chats).nextStartedActivity.component?.className)
        chats.findViewById<View>(R.id.activeCallMiniEndButton).performClick()
        assertEquals("ended", call.next("call2:ended").getString("reason"))
        // The widget hides after the end, and the call screen has finished as well.
        waitUntil("widget gone") { chats.findViewById<View>(R.id.activeCallMiniContainer).visibility == View.GONE }
        assertTrue(screen.get().isFinishing)
        call.close()
    }

    @Test
    fun sessionClearIsScopedAndListenersAreTold() {
        // Records every state passed to the listener, including the null from the final clear.
        val seen = mutableListOf<CallSessionManager.SessionState?>()
        val listener = CallSessionManager.Listener { seen += it }
        CallSessionManager.addListener(listener)
        val active = CallSessionManager.SessionState(CallSessionManager.Screen.ACTIVE, CallSessionManager.Phase.ACTIVE, "a1")
        CallSessionManager.publish(active)
        // Neither clear matches, one by callId and one by screen, so the published state survives
        // both.
        CallSessionManager.clear(callId = "other", expectedScreen = CallSessionManager.Screen.ACTIVE)
        CallSessionManager.clear(callId = "a1", expectedScreen = CallSessionManager.Screen.INCOMING)
        assertEquals(active, CallSessionManager.state)
        // A clear without a callId matches on screen alone and removes the state.
        CallSessionManager.clear(expectedScreen = CallSessionManager.Screen.ACTIVE)
        assertNull(CallSessionManager.state)
        StubBackend.idle()
        // Listeners are told only after idle, in order: the published state, then null.
        assertEquals(listOf(active, null), seen)
        // After the clear, the return-to-users request can be consumed once: the first read is
        // true and the second is false.
        assertTrue(CallSessionManager.consumeReturnToUsersScreenRequest())
        assertFalse(CallSessionManager.consumeReturnToUsersScreenRequest())
        var ended = false
        val controller = object : CallSessionManager.ActiveCallController {
            override fun endCallFromOverlay() { ended = true }
        }
        // requestEndActiveCall returns true with a controller bound; the controller's
        // endCallFromOverlay runs only once the main looper idles.
        CallSessionManager.bindActiveCallController(controller)
        assertTrue(CallSessionManager.requestEndActiveCall())
        StubBackend.idle()
        assertTrue(ended)
        CallSessionManager.removeListener(listener)
    }
}
