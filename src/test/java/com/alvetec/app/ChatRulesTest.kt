/*
 * Robolectric tests on in-memory Room builds of PrivateChatsDatabase, where each test opens and
 * closes its own database, plus checks that need no database. They cover message paging and
 * updates scoped to one chat, chat list ordering, the repository's socket-driven row update, the
 * pixels of the audio bubble gradient, and the adapter's sides, call titles and delete badges. The
 * repository test swaps in its own DAO through a shared static field and sets it back to null at
 * the end.
 */
package com.alvetec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.room.Room
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Room queries on the committed schema, and the message adapter's rules that the chat screen rests on. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    private val context get() = StubBackend.context

    /**
     * Builds a message by position: the id also appears in the text, and most other fields stay
     * blank.
     */
    private fun message(id: String, chat: String, sender: String, sentAt: String, type: String = "text", callMeta: PrivateChatsApi.CallMeta? = null) =
        PrivateChatsApi.PrivateChatMessage(chat, id, sender, sender, "", "text $id", "", "", type, sentAt, "", callMeta)

    /**
     * Builds a summary and converts it to a row; a blank lastSentAt means the chat has no last
     * message at all.
     */
    private fun row(id: String, updatedAt: String, lastSentAt: String, peerId: Int? = null) = PrivateChatsApi.PrivateChatSummary(
        id, "name", "", updatedAt, updatedAt, PrivateChatsApi.ChatPeer(peerId, "peer", "p$id", ""),
        if (lastSentAt.isBlank()) null else PrivateChatsApi.ChatLastMessage("s", "s", "", "hi", "", "", "text", lastSentAt, "m$id", "")
    ).toEntity()

    @Test
    fun messageQueriesKeepTheNewestPageInOrderAndTouchOneChatOnly() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, PrivateChatsDatabase::class.java).build()
        val dao = db.privateChatMessageDao()
        // Five c1 messages one minute apart, m1 at 10:01 through m5 at 10:05, plus x1 in chat c2
        // at 09:00.
        dao.insertOrReplace((1..5).map { message("m$it", "c1", "a", "2026-01-01T10:0$it:00.000Z").toEntity() })
        dao.insertOrReplace(message("x1", "c2", "b", "2026-01-01T09:00:00.000Z").toEntity())

        // A limit of 3 returns the newest three in ascending order, while getRecentMessages
        // returns the newest first.
        assertEquals(listOf("m3", "m4", "m5"), dao.observeMessages("c1", 3).first().map { it.messageId })
        assertEquals(listOf("m5", "m4"), dao.getRecentMessages("c1", 2).map { it.messageId })
        assertEquals("m1", dao.getOldestLoadedMessage("c1")?.messageId)
        assertEquals("m5", dao.getLatestLoadedMessage("c1")?.messageId)

        // x1 is in the id list but belongs to c2, so only m1 and m2 get the read time; reversed
        // newest-first, the list ends with those two.
        dao.markMessagesReadByPeer("c1", listOf("m1", "m2", "x1"), "2026-01-02T00:00:00.000Z")
        assertEquals(listOf("", "", "", "2026-01-02T00:00:00.000Z", "2026-01-02T00:00:00.000Z"), dao.observeMessages("c1", 5).first().map { it.readByPeerAt }.reversed())
        assertEquals("", dao.getLatestLoadedMessage("c2")?.readByPeerAt)

        // After deleting m5 the latest c1 message is m4; deleting all of c1 leaves c2's x1
        // untouched.
        dao.deleteMessage("m5")
        assertEquals("m4", dao.getLatestLoadedMessage("c1")?.messageId)
        dao.deleteMessagesForChat("c1")
        assertNull(dao.getOldestLoadedMessage("c1"))
        assertEquals("x1", dao.getLatestLoadedMessage("c2")?.messageId)
        db.close()
    }

    @Test
    fun chatListOrdersByLatestActivityAndKeepsItsRows() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, PrivateChatsDatabase::class.java).build()
        val dao = db.privateChatListDao()
        dao.insertOrReplaceChats(listOf(
            row("a", "2026-01-01T08:00:00.000Z", "2026-01-01T09:00:00.000Z", peerId = 7),
            row("b", "2026-01-01T10:00:00.000Z", ""),
            row("c", "2026-01-01T07:00:00.000Z", "2026-01-01T11:00:00.000Z")
        ))
        // c's last message at 11:00 ranks above b's 10:00 update, which has no message, and b
        // ranks above a's message at 09:00.
        assertEquals(listOf("c", "b", "a"), dao.getChatListOnce().map { it.chatId })
        assertEquals(7, dao.getChatRow("a")?.peerId)
        assertNull(dao.getChatRow("b")?.peerId)

        // Moving a's last message to 12:00 puts it at the top.
        dao.updateChatRow(dao.getChatRow("a")!!.copy(lastMessageSentAt = "2026-01-01T12:00:00.000Z", isUnread = true))
        assertEquals(listOf("a", "c", "b"), dao.observeChatList().first().map { it.chatId })
        assertEquals(true, dao.getChatRow("a")?.isUnread)
        dao.deleteChat("c")
        assertEquals(listOf("a", "b"), dao.getChatListOnce().map { it.chatId })
        db.close()
    }

    @Test
    fun socketMessageUpdatesTheRowAndCountsUnreadOnlyForThePeer() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, PrivateChatsDatabase::class.java).build()
        val dao = db.privateChatListDao()
        // The repository writes through this static DAO, so it is pointed at the test database
        // here and reset to null at the end.
        PrivateChatsRepository.chatListDao = dao
        dao.insertOrReplaceChat(row("a", "2026-01-01T08:00:00.000Z", "2026-01-01T09:00:00.000Z"))
        // An own message with countUnread false updates the last message but leaves the row read;
        // a peer message with countUnread true marks it unread and sets updatedAt to the message
        // time.
        PrivateChatsRepository.updateChatListFromSocketEvent(message("n1", "a", "me", "2026-01-01T13:00:00.000Z"), countUnread = false)
        assertEquals(false, dao.getChatRow("a")?.isUnread)
        assertEquals("n1", dao.getChatRow("a")?.lastMessageId)
        PrivateChatsRepository.updateChatListFromSocketEvent(message("n2", "a", "peer", "2026-01-01T14:00:00.000Z"), countUnread = true)
        assertEquals(true, dao.getChatRow("a")?.isUnread)
        assertEquals("2026-01-01T14:00:00.000Z", dao.getChatRow("a")?.updatedAt)
        PrivateChatsRepository.chatListDao = null
        db.close()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun audioBubbleGradientRunsAcrossTheWidth() {
        val drawable = AnimatedAudioGradientDrawable(intArrayOf(Color.RED, Color.GREEN, Color.BLUE), FloatArray(8))
        drawable.setBounds(0, 0, 200, 100)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        // The same color at the top and bottom of column 10, but different colors at the left and
        // right of the middle row, shows the gradient runs horizontally.
        assertEquals(bitmap.getPixel(10, 5), bitmap.getPixel(10, 95))
        assertNotEquals(bitmap.getPixel(10, 50), bitmap.getPixel(190, 50))
    }

    @Test
    fun adapterPutsRowsOnTheirSideTitlesCallsAndSelectsOnlyOwnMessages() {
        val adapter = PrivateChatMessagesAdapter("me", StubBackend.baseUrl)
        // The last argument is 0 for the missed call and 65 for the rejected one; 65 seconds shows
        // as "01:05" on row 4.
        val missed = PrivateChatsApi.CallMeta("call", "missed", "", "k", "video", "peer", "me", "", "", "", 0)
        val rejected = PrivateChatsApi.CallMeta("call", "rejected", "", "k", "audio", "me", "peer", "", "", "", 65)
        val items = listOf(
            message("1", "c", "me", "2026-01-01T10:00:00.000Z"),
            message("2", "c", "peer", "2026-01-01T10:01:00.000Z"),
            message("3", "c", "me", "2026-01-01T10:02:00.000Z", "call", missed),
            message("4", "c", "peer", "2026-01-01T10:03:00.000Z", "call", rejected)
        )
        // The adapter is attached to a list so submitList's diff can finish; itemCount reaches 4
        // asynchronously, hence the wait.
        val list = RecyclerView(context)
        list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        list.adapter = adapter
        adapter.submitList(items)
        StubBackend.waitUntil("rows") { adapter.itemCount == 4 }
        val parent = FrameLayout(context)
        // Each row's holder is created and bound by hand for its own view type, with no layout
        // pass.
        val holders = items.indices.map { i ->
            adapter.onCreateViewHolder(parent, adapter.getItemViewType(i)).also { adapter.onBindViewHolder(it, i) }
        }
        // own rows carry the unread dot; a call row sits on the caller's side
        assertEquals(listOf(true, false, false, true), holders.map { it.itemView.findViewById<View>(R.id.privateChatMessageUnreadDot) != null })
        assertEquals(context.getString(R.string.private_chat_call_title_missed_video), holders[2].itemView.findViewById<TextView>(R.id.privateChatCallEventTitle).text.toString())
        assertEquals(context.getString(R.string.private_chat_call_title_rejected), holders[3].itemView.findViewById<TextView>(R.id.privateChatCallEventTitle).text.toString())
        assertEquals("01:05", holders[3].itemView.findViewById<TextView>(R.id.privateChatCallEventSubtitle).text.toString())

        // Both ids are selected, but only the own row 1 shows a delete badge; the peer's row 2
        // layout has no badge view at all.
        adapter.setSelectedMessageIds(listOf("1", "2"))
        items.indices.forEach { adapter.onBindViewHolder(holders[it], it) }
        assertEquals(View.VISIBLE, holders[0].itemView.findViewById<View>(R.id.privateChatDeleteBadge).visibility)
        assertNull(holders[1].itemView.findViewById<View>(R.id.privateChatDeleteBadge))
    }
}
