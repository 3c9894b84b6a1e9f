/*
 * Drives PrivateChatsActivity against the stub server. Each test creates real users and seeds
 * chats by having a peer send messages over its own socket. It then signs in, opens the activity
 * and polls the main looper until the adapter's list or the status text reaches the expected
 * state. The rows() and status() helpers read the adapter's submitted list and the status
 * TextView, so the assertions do not depend on layout. The tests cover server rows, empty and
 * error states, live reordering and deletion from socket events, rows kept for offline use, and
 * clearing.
 */
package com.alvetec.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.app.StubBackend.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateChatsActivityTest {

    /**
     * Builds the activity through create, start and resume. Every test saves the session (server
     * and token) before calling this, so the activity starts with that session.
     */
    private fun open(): PrivateChatsActivity = Robolectric.buildActivity(PrivateChatsActivity::class.java).setup().get()

    /**
     * Reads the list last submitted to the adapter, which needs no measure or layout pass; only
     * the first test lays the list out, to reach a row's views.
     */
    private fun PrivateChatsActivity.rows(): List<PrivateChatsAdapter.Row> =
        (findViewById<RecyclerView>(R.id.privateChatsRecyclerView).adapter as PrivateChatsAdapter).currentList

    private fun PrivateChatsActivity.status() = findViewById<TextView>(R.id.privateChatsStatusText).text.toString()

    /** A chat with [peer], in which the peer says [text] over its own chat socket. */
    private fun chatWithMessage(me: StubBackend.User, peer: StubBackend.User, text: String): String {
        // The peer creates the chat with its own token, so the signed-in user's app learns of it
        // only from the server.
        val chatId = PrivateChatsApi.ensurePrivateChat(StubBackend.baseUrl, peer.token, me.id).id
        val socket = StubBackend.PeerSocket(peer)
        socket.emit("chat message", JSONObject().put("chatId", chatId).put("content", text).put("type", "text"))
        // Blocks until the peer's socket gets a chat message event back, so the message has
        // reached the server before the socket closes and the caller opens the activity.
        socket.next("chat message")
        socket.close()
        return chatId
    }

    @Test
    fun openChatsShowsTheServerRowsWithUnreadBadgePreviewAndTime() {
        val me = StubBackend.newUser()
        val peer = StubBackend.newUser("peer")
        chatWithMessage(me, peer, "hello there")
        StubBackend.signIn(me)
        val activity = open()
        // Rows load asynchronously, so the looper is run until exactly one row is present.
        waitUntil("row") { activity.rows().size == 1 }
        val row = activity.rows().single()
        // The message came from the peer and the signed-in user has not opened the chat, so the
        // row is expected to be unread.
        assertTrue(row.isUnread)
        assertEquals(peer.login, row.chat.peer.username)
        val list = activity.findViewById<RecyclerView>(R.id.privateChatsRecyclerView)
        // A RecyclerView creates no view holders until measured and laid out; an exact 720 by 1280
        // pass gives position 0 a bound holder to inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("hello there", item.findViewById<TextView>(R.id.privateChatPreviewText).text.toString())
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.privateChatUnreadBadge).visibility)
        // Only the two-digit hours and minutes shape is checked, because the value depends on when
        // the message was sent.
        assertTrue(item.findViewById<TextView>(R.id.privateChatTimeText).text.matches(Regex("\\d\\d:\\d\\d")))

        // Robolectric records the started intent instead of launching it, so the target class and
        // the extra_chat_id extra can be read back.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PrivateChatActivity::class.java.name, started.component?.className)
        assertEquals(row.chat.id, started.getStringExtra("extra_chat_id"))
    }

    @Test
    fun emptyAndErrorStates() {
        StubBackend.signIn(StubBackend.newUser())
        val empty = open()
        // A new user has no chats, so the status settles on the empty-state string.
        waitUntil("empty") { empty.status() == empty.getString(R.string.private_chats_empty) }

        // Resets the app's singletons so the second activity does not start from the first one's
        // state.
        StubBackend.useServer()
        AppSession.saveBaseUrl(StubBackend.context, "http://127.0.0.1:9") // nothing listens there
        AppSession.saveAccessToken(StubBackend.context, "token")
        val failed = open()
        // The error wording is not fixed: any non-blank status other than the empty message
        // counts.
        waitUntil("error") { failed.status().isNotBlank() && failed.status() != failed.getString(R.string.private_chats_empty) }
    }

    @Test
    fun liveMessageMovesTheRowUpAndDeletingItChangesThePreview() {
        val me = StubBackend.newUser()
        val first = StubBackend.newUser("first")
        val second = StubBackend.newUser("second")
        chatWithMessage(me, first, "from first")
        // Sent last, so its chat is expected at the top of the list.
        val secondChat = chatWithMessage(me, second, "from second")
        StubBackend.signIn(me)
        val activity = open()
        waitUntil("two rows") { activity.rows().size == 2 && activity.rows()[0].chat.id == secondChat }

        val socket = StubBackend.PeerSocket(first)
        // Index 1 is the first peer's chat here, since the wait above placed the second peer's
        // chat at index 0.
        socket.emit("chat message", JSONObject().put("chatId", activity.rows()[1].chat.id).put("content", "again").put("type", "text"))
        val sent = socket.next("chat message")
        // The new message should move the first peer's chat to the top and replace its preview.
        waitUntil("moved up") { activity.rows()[0].chat.peer.userIdDisplay == first.id && activity.rows()[0].chat.lastMessage?.content == "again" }
        assertTrue(activity.rows()[0].isUnread)

        // Deletes the message just sent, using the chatId and messageId taken from the server's
        // echo.
        socket.emit("delete message", JSONObject().put("chatId", sent.getString("chatId")).put("messageIds", JSONArray().put(sent.getString("messageId"))))
        // The preview drops the deleted message: the previous one once the list resyncs, or none if it was never loaded.
        waitUntil("preview after delete") { activity.rows().first { it.chat.peer.userIdDisplay == first.id }.chat.lastMessage?.content != "again" }
        socket.close()
    }

    @Test
    fun offlineShowsTheRowsStoredInRoom() {
        val me = StubBackend.newUser()
        chatWithMessage(me, StubBackend.newUser("peer"), "kept offline")
        StubBackend.signIn(me)
        val online = open()
        waitUntil("row") { online.rows().size == 1 }

        // Only the base URL changes; the token and the stored database remain, so the second
        // activity can show only what the first one saved.
        AppSession.saveBaseUrl(StubBackend.context, "http://127.0.0.1:9") // the server is gone
        val offline = open()
        waitUntil("stored row") { offline.rows().singleOrNull()?.chat?.lastMessage?.content == "kept offline" }
    }

    @Test
    fun logoutEmptiesTheListAndTheDatabase() {
        val me = StubBackend.newUser()
        chatWithMessage(me, StubBackend.newUser("peer"), "to be cleared")
        StubBackend.signIn(me)
        val activity = open()
        waitUntil("row") { activity.rows().size == 1 }
        // Calls the repository's clear directly; the adapter and the database must both end up
        // empty.
        PrivateChatsRepository.clear()
        waitUntil("cleared") {
            // The DAO read runs inside runBlocking so the polling condition can check the stored
            // rows synchronously.
            activity.rows().isEmpty() && runBlocking { PrivateChatsDatabase.getInstance(activity).privateChatListDao().getChatListOnce() }.isEmpty()
        }
    }
}
