/*
 * Drives PrivateChatActivity under Robolectric for a fresh pair of users and a private chat
 * created through PrivateChatsApi, covering history paging, sending text, images and audio, read
 * receipts, deletion, outgoing and incoming calls, header actions, and switching chats with a new
 * intent. StubBackend.PeerSocket acts as the peer: emit sends an event as that user and next(name)
 * yields the JSON of a named event it received, so a test can act from both ends. The fields me,
 * peer and chatId are set by openChat or at the start of a test, and chatIntent reads them, so
 * they must be set before an intent is built. The Robolectric window has no real size, so helpers
 * measure and lay out the decor view before message rows are looked up.
 */
package com.alvetec.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.app.StubBackend.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PrivateChatActivityTest {

    /**
     * Reading any of these three before a test assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var me: StubBackend.User
    private lateinit var peer: StubBackend.User
    private lateinit var chatId: String

    /**
     * The extras use literal keys; title and peer always come from the peer field, so opening
     * another chat means overriding those two extras, as the new-intent test does.
     */
    private fun chatIntent(id: String = chatId) = Intent(StubBackend.context, PrivateChatActivity::class.java)
        .putExtra("extra_chat_id", id)
        .putExtra("extra_chat_title", peer.login)
        .putExtra("extra_peer_user_id_display", peer.id)
        .putExtra("extra_current_user_id_display", me.id)

    /**
     * Users and chat are created first and the session stored before the activity is built, so
     * setup opens an existing chat as a signed-in user; the final layout lets message rows bind.
     */
    private fun openChat(): ActivityController<PrivateChatActivity> {
        me = StubBackend.newUser()
        peer = StubBackend.newUser("peer")
        chatId = PrivateChatsApi.ensurePrivateChat(StubBackend.baseUrl, me.token, peer.id).id
        StubBackend.signIn(me)
        val controller = Robolectric.buildActivity(PrivateChatActivity::class.java, chatIntent()).setup()
        layout(controller.get())
        return controller
    }

    /**
     * Width is fixed at 720, and a smaller height makes a short history overflow so it can be
     * scrolled.
     */
    private fun layout(activity: PrivateChatActivity, height: Int = 1280) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, height)
    }

    private fun PrivateChatActivity.messages(): List<PrivateChatsApi.PrivateChatMessage> =
        (findViewById<RecyclerView>(R.id.privateChatRecyclerView).adapter as PrivateChatMessagesAdapter).currentList

    /**
     * scrollToPosition only takes effect on the next layout, hence layout before and after; the !!
     * fails if the row still has no view holder.
     */
    private fun PrivateChatActivity.row(messageId: String): View {
        layout(this)
        val list = findViewById<RecyclerView>(R.id.privateChatRecyclerView)
        val index = messages().indexOfFirst { it.messageId == messageId }
        list.scrollToPosition(index)
        layout(this)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun PrivateChatActivity.send(text: String) {
        findViewById<EditText>(R.id.privateChatInput).setText(text)
        findViewById<View>(R.id.privateChatSendButton).performClick()
    }

    /** Sends once the chat socket takes it: before it is authenticated the input is kept. */
    private fun PrivateChatActivity.sendWhenConnected(text: String) = waitUntil("sent $text") {
        // Each poll tries the send again, and the wait ends as soon as one attempt empties the
        // input.
        send(text)
        findViewById<EditText>(R.id.privateChatInput).text.isEmpty()
    }

    /**
     * Needs a popup to be showing; it clicks the row with that id inside the latest popup's
     * content.
     */
    private fun popupRow(id: Int) = shadowOf(StubBackend.context as Application).latestPopupWindow.contentView.findViewById<View>(id).performClick()

    @Test
    fun openShowsTitleHistoryAndOlderMessagesAtTheTop() {
        me = StubBackend.newUser()
        peer = StubBackend.newUser("peer")
        chatId = PrivateChatsApi.ensurePrivateChat(StubBackend.baseUrl, me.token, peer.id).id
        val socket = StubBackend.PeerSocket(peer)
        // The peer goes online first, which the presence badge assertion below depends on.
        socket.emit("presence:get", JSONObject())
        repeat(25) { socket.emit("chat message", JSONObject().put("chatId", chatId).put("content", "m$it").put("type", "text")) }
        // All 25 messages are confirmed stored through the REST API before the chat opens, so the
        // first load sees the full history.
        waitUntil("25 sent") { PrivateChatsApi.fetchRecentMessages(StubBackend.baseUrl, me.token, chatId, 30).size == 25 }
        StubBackend.signIn(me)
        val activity = Robolectric.buildActivity(PrivateChatActivity::class.java, chatIntent()).setup().get()
        assertEquals(peer.login, activity.findViewById<TextView>(R.id.privateChatTitleText).text.toString())
        assertEquals(peer.login.first().uppercase(), activity.findViewById<TextView>(R.id.privateChatAvatarText).text.toString())
        // The first load holds the newest 20, ending with m24.
        waitUntil("newest 20") { activity.messages().size == 20 && activity.messages().last().content == "m24" }
        assertEquals(activity.getString(R.string.user_profile_status_online), activity.findViewById<TextView>(R.id.privateChatPresenceBadge).text.toString())

        // At height 500 the 20 rows overflow; after jumping to the last one, a large upward scroll
        // reaches the top and brings in the older 5, so m0 comes first.
        layout(activity, height = 500)
        val list = activity.findViewById<RecyclerView>(R.id.privateChatRecyclerView)
        list.scrollToPosition(19)
        layout(activity, height = 500)
        list.scrollBy(0, -100_000)
        waitUntil("older page") { activity.messages().size == 25 && activity.messages().first().content == "m0" }
        socket.close()
    }

    @Test
    fun sendTextLiveRepliesReadMarksAndReceipts() {
        val activity = openChat().get()
        waitUntil("empty chat") { activity.findViewById<TextView>(R.id.privateChatStatusText).text.toString() == activity.getString(R.string.private_chat_empty) }
        val socket = StubBackend.PeerSocket(peer)

        // Whitespace-only text is not sent: the input keeps it.
        activity.send("   ")
        assertEquals("   ", activity.findViewById<EditText>(R.id.privateChatInput).text.toString())
        activity.sendWhenConnected("hi peer")
        waitUntil("echo") { activity.messages().any { it.content == "hi peer" } }
        val mine = activity.messages().single { it.content == "hi peer" }
        // Own messages show the unread dot until the peer reads them.
        assertEquals(View.VISIBLE, activity.row(mine.messageId).findViewById<View>(R.id.privateChatMessageUnreadDot).visibility)

        socket.emit("chat message", JSONObject().put("chatId", chatId).put("content", "hi back").put("type", "text"))
        waitUntil("live reply") { activity.messages().any { it.content == "hi back" } }
        socket.next("private:messages-read") // the open chat marks the reply read

        // The peer marks the chat read through the REST API; the open chat gets readByPeerAt and
        // hides the dot.
        PrivateChatsApi.markChatRead(StubBackend.baseUrl, peer.token, chatId)
        waitUntil("read by peer") { activity.messages().single { it.messageId == mine.messageId }.readByPeerAt.isNotBlank() }
        assertEquals(View.GONE, activity.row(mine.messageId).findViewById<View>(R.id.privateChatMessageUnreadDot).visibility)
        socket.close()
    }

    @Test
    fun sendImageShowsItAndTheViewerOpensAndCloses() {
        val activity = openChat().get()
        waitUntil("loaded") { activity.findViewById<TextView>(R.id.privateChatStatusText).text.isNotEmpty() }
        activity.sendWhenConnected("ready") // the chat socket is authenticated
        activity.findViewById<View>(R.id.privateChatAttachButton).performClick()
        // The attach popup's image row starts a picker; the test returns a 64-byte file as the
        // chosen image.
        popupRow(R.id.privateChatAttachImageRow)
        val picker = shadowOf(activity).nextStartedActivityForResult
        val image = File(activity.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitUntil("image message") { activity.messages().any { it.type == "image" && it.imageUrl.startsWith("/uploads/") } }
        val row = activity.row(activity.messages().single { it.type == "image" }.messageId)
        val bubbleImage = row.findViewById<android.widget.ImageView>(R.id.privateChatMessageImage)
        // The bubble counts as shown only once it is visible and its drawable has loaded.
        waitUntil("image shown") { bubbleImage.visibility == View.VISIBLE && bubbleImage.drawable != null }

        // Tapping the bubble opens the full-screen viewer, and its close button hides it again.
        bubbleImage.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.privateChatImageViewerOverlay).visibility)
        activity.findViewById<View>(R.id.privateChatImageViewerCloseButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.privateChatImageViewerOverlay).visibility)
    }

    @Test
    fun recordAndSendAudioAfterThePermission() {
        val activity = openChat().get()
        waitUntil("loaded") { activity.findViewById<TextView>(R.id.privateChatStatusText).text.isNotEmpty() }
        activity.sendWhenConnected("ready")
        val mic = activity.findViewById<View>(R.id.privateChatMicButton)
        mic.performClick()
        // The first mic tap asks for the record permission; a denial gives the denied toast.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.private_chat_audio_permission_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Starting and then stopping straight away leaves nothing recorded, which gives the
        // empty-audio toast.
        mic.performClick()
        mic.performClick() // nothing was recorded
        assertEquals(activity.getString(R.string.private_chat_audio_empty), ShadowToast.getTextOfLatestToast())

        mic.performClick()
        // recordingFile is private, so reflection fetches the file the recording is written to.
        val file = PrivateChatActivity::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(activity) as File
        file.writeBytes(ByteArray(256) { 7 }) // what the device's recorder writes
        // Stopping with a non-empty file uploads it; the wait needs an audio message whose URL
        // ends in .m4a.
        mic.performClick()
        waitUntil("audio message") { activity.messages().any { it.type == "audio" && it.audioUrl.endsWith(".m4a") } }

        // Playback with seek: the device's player knows the clip as 4 s long. Robolectric's own vsync moves the
        // clock a frame at a time while playback animates, which would end the clip at once; frames follow the clock.
        ShadowChoreographer.setPaused(true)
        val audio = activity.messages().single { it.type == "audio" }
        // Registers the clip's URL with ShadowMediaPlayer as 4000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubBackend.baseUrl + audio.audioUrl), ShadowMediaPlayer.MediaInfo(4000, 0))
        activity.row(audio.messageId).findViewById<View>(R.id.privateChatAudioPlayButton).performClick()
        // The seek bar's max becomes the clip duration once playback starts.
        waitUntil("playing") { activity.row(audio.messageId).findViewById<SeekBar>(R.id.privateChatAudioSeekBar).max == 4000 }
        val seekBar = activity.row(audio.messageId).findViewById<SeekBar>(R.id.privateChatAudioSeekBar)
        // Plays a user drag through the listener: start tracking, move to 2000 with fromUser true,
        // stop tracking.
        shadowOf(seekBar).onSeekBarChangeListener.apply {
            onStartTrackingTouch(seekBar)
            seekBar.progress = 2000
            onProgressChanged(seekBar, 2000, true)
            onStopTrackingTouch(seekBar)
        }
        StubBackend.idle() // the player completes the seek on its own looper turn
        val adapter = activity.findViewById<RecyclerView>(R.id.privateChatRecyclerView).adapter!!
        // The player is a private field of the adapter; a position within 2000–2100 allows a
        // little playback after the seek.
        val player = PrivateChatMessagesAdapter::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(adapter) as MediaPlayer
        assertTrue("position ${player.currentPosition}", player.currentPosition in 2000..2100)
    }

    @Test
    fun deleteOwnMessageGoesForBothUsers() {
        val activity = openChat().get()
        val socket = StubBackend.PeerSocket(peer)
        activity.sendWhenConnected("delete me")
        waitUntil("echo") { activity.messages().isNotEmpty() }
        val message = activity.messages().single()
        // Tapping one's own message shows its delete badge; deleting removes it here, tells the
        // peer's socket with the same id and empties the peer's history on the server.
        activity.row(message.messageId).performClick()
        val badge = activity.row(message.messageId).findViewById<View>(R.id.privateChatDeleteBadge)
        assertEquals(View.VISIBLE, badge.visibility)
        badge.performClick()
        waitUntil("deleted here") { activity.messages().isEmpty() }
        assertEquals(message.messageId, socket.next("message deleted").getString("messageId"))
        assertTrue(PrivateChatsApi.fetchRecentMessages(StubBackend.baseUrl, peer.token, chatId).isEmpty())
        socket.close()
    }

    @Test
    fun callButtonStartsAnOutgoingCallThatReturnsToTheChat() {
        val activity = openChat().get()
        // With the peer offline the call is refused with a toast, whatever its text.
        activity.findViewById<View>(R.id.privateChatCallButton).performClick()
        waitUntil("offline peer") { ShadowToast.getTextOfLatestToast() != null }

        // Once the peer is online, the next tap rings the peer and opens the call screen, which is
        // told to return to this chat.
        val presence = StubBackend.PeerSocket(peer)
        presence.emit("presence:get", JSONObject())
        presence.next("presence:snapshot")
        activity.findViewById<View>(R.id.privateChatCallButton).performClick()
        presence.next("call2:ring")
        lateinit var started: Intent
        // nextStartedActivity removes the intent from the queue, so it is captured inside the
        // poll.
        waitUntil("call screen") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(ActiveCallActivity::class.java.name, started.component?.className)
        assertEquals(ActiveCallActivity.RETURN_SCREEN_PRIVATE_CHAT, started.getStringExtra(ActiveCallActivity.EXTRA_RETURN_SCREEN))
        assertEquals(chatId, started.getStringExtra("extra_chat_id"))
        presence.close()
    }

    @Test
    fun incomingCallOpensTheIncomingScreen() {
        val activity = openChat().get()
        val presence = StubBackend.PeerSocket(peer)
        // Presence is requested again on each poll until the snapshot lists me, so the call is
        // created only after the activity's own socket is online.
        waitUntil("me online") {
            presence.emit("presence:get", JSONObject())
            presence.next("presence:snapshot").getJSONArray("online").toString().contains(me.id)
        }
        // The peer places an audio call to me; the callId from call2:outgoing must match the
        // incoming screen's extra, with the peer as caller.
        presence.emit("call2:create", JSONObject().put("commandId", "c1").put("sessionId", "peer-session").put("targetUserId", me.id).put("callType", "audio"))
        val callId = presence.next("call2:outgoing").getString("callId")
        lateinit var started: Intent
        waitUntil("incoming screen") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(IncomingCallActivity::class.java.name, started.component?.className)
        assertEquals(callId, started.getStringExtra("callId"))
        assertEquals(peer.id, started.getStringExtra("callerId"))
        presence.close()
    }

    @Test
    fun avatarOpensTheProfileAndMoreAddsTheContact() {
        val activity = openChat().get()
        // The avatar opens UserProfileActivity for the peer's display id.
        activity.findViewById<View>(R.id.privateChatAvatarButton).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component?.className)
        assertEquals(peer.id, profile.getStringExtra("extra_user_id_display"))

        activity.findViewById<View>(R.id.privateChatMoreButton).performClick()
        // Adding the contact from the more menu is checked through the peer's public profile as
        // seen by me.
        popupRow(R.id.privateChatMoreAddContactRow)
        waitUntil("contact added") { UsersDirectoryApi.fetchPublicProfile(StubBackend.baseUrl, peer.id, me.token).isManualContact }
        activity.findViewById<View>(R.id.privateChatMoreButton).performClick()
        // Choosing mute closes the popup.
        popupRow(R.id.privateChatMoreMuteRow)
        assertFalse(shadowOf(StubBackend.context as Application).latestPopupWindow.isShowing)
    }

    @Test
    fun newIntentSwitchesChatsAndVisibilityFollows() {
        val controller = openChat()
        val activity = controller.get()
        // isChatVisible follows the chat the activity shows: a new intent moves it to the new chat
        // and updates the title, and pause clears it.
        assertTrue(PrivateChatActivity.isChatVisible(chatId))
        val other = StubBackend.newUser("other")
        val otherChat = PrivateChatsApi.ensurePrivateChat(StubBackend.baseUrl, me.token, other.id).id
        controller.newIntent(chatIntent(otherChat).putExtra("extra_chat_title", other.login).putExtra("extra_peer_user_id_display", other.id))
        assertEquals(other.login, activity.findViewById<TextView>(R.id.privateChatTitleText).text.toString())
        assertTrue(PrivateChatActivity.isChatVisible(otherChat))
        assertFalse(PrivateChatActivity.isChatVisible(chatId))
        controller.pause()
        assertFalse(PrivateChatActivity.isChatVisible(otherChat))
    }
}
