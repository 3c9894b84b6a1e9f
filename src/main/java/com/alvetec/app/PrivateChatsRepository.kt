/*
 * Keeps private-chat state for the UI: a chat list and per-chat states, each filled from the Room
 * DAOs and republished to listeners on the main thread. Socket events and API syncs write into the
 * DAOs on the IO scope; the observer jobs then feed the rows back through applyLocalChatList and
 * applyLocalMessages. All mutable fields are guarded by lock, and listener callbacks run outside
 * it on mainHandler. ensureStarted must run before the DAOs, list observer and socket exist, and
 * clear tears them down.
 */
package com.alvetec.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The private chats of the signed-in user: the chat list and each open chat, kept in Room and in memory, synced
 * from PrivateChatsApi and kept live by one PrivateChatsSocket. Listeners are called on the main thread; network
 * and database work runs on an IO scope.
 */
object PrivateChatsRepository {

    interface ChatsListListener {
        fun onChatsListStateChanged(state: ChatsListState)
    }

    fun interface ChatListener {
        fun onChatStateChanged(state: ChatState)
    }

    /**
     * isLoaded separates a list that has never been fetched from one that is merely empty, and
     * ensureStarted shows the loader only while it is false.
     */
    data class ChatsListState(
        val chats: List<PrivateChatsApi.PrivateChatSummary> = emptyList(),
        val unreadChatIds: Set<String> = emptySet(),
        val isLoading: Boolean = false,
        val errorMessage: String = "",
        val isLoaded: Boolean = false
    )

    data class ChatState(
        val chatId: String,
        val isLoading: Boolean = false,
        val errorMessage: String = "",
        val isLoaded: Boolean = false,
        val chatTitle: String = "",
        val peerUserIdDisplay: String = "",
        val peerAvatarUrl: String = "",
        val peerAboutMe: String = "",
        val peerCreatedAtRaw: String = "",
        val peerLastPlatformActivityRaw: String = "",
        val apiIsOnline: Boolean = false,
        val messages: List<PrivateChatsApi.PrivateChatMessage> = emptyList()
    )

    /**
     * Starting window of stored messages each chat observer shows; loadOlderMessages widens it per
     * chat.
     */
    private const val VISIBLE_MESSAGES = 50
    /**
     * Page size asked of the server for each older-history request.
     */
    private const val OLDER_PAGE = 20

    /**
     * Monitor for every mutable field here; callers with a "Locked" suffix expect to already hold
     * it.
     */
    val lock = Any()
    var appContext: Context? = null
    var chatListDao: PrivateChatListDao? = null
    var messageDao: PrivateChatMessageDao? = null
    var listState = ChatsListState()
    /**
     * Set while a list sync is running so non-forced sync requests are dropped instead of queued.
     */
    var listSyncInProgress = false
    val chatStates = mutableMapOf<String, ChatState>()
    /**
     * Chat ids with a message sync running; the set's add result doubles as the "already syncing"
     * test.
     */
    val chatSyncInProgress = mutableSetOf<String>()

    /**
     * Insertion-ordered set, so listeners are notified in the order they registered and a
     * duplicate registration is ignored.
     */
    private val chatsListListeners = linkedSetOf<ChatsListListener>()
    private val chatListeners = mutableMapOf<String, MutableSet<ChatListener>>()
    /**
     * Per-chat row limit passed to the message observer; missing means VISIBLE_MESSAGES.
     */
    private val visibleLimits = mutableMapOf<String, Int>()
    /**
     * At most one message-observer job per chat; observeChatMessages skips launching while the
     * stored job is active.
     */
    private val messageJobs = mutableMapOf<String, Job>()
    private var listJob: Job? = null
    private var socket: PrivateChatsSocket? = null
    /**
     * "baseUrl|token" of the current socket, so a changed server or token forces a new socket.
     */
    private var socketSignature = ""
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the other syncs and observers
     * sharing this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val socketListener = object : PrivateChatsSocket.Listener {
        override fun onChatMessage(message: PrivateChatsApi.PrivateChatMessage) {
            // The DAO is read under the lock; before ensureDatabaseLocked has run, the event is
            // dropped.
            val messageDao = synchronized(lock) { messageDao } ?: return
            scope.launch {
                persistSocketEventToLocalDb {
                    ApplyIncomingMessage(message.messageId.trim(), messageDao, message, message.chatId.trim(), appContext).run()
                }
            }
        }

        override fun onMessagesRead(chatId: String, messageIds: Set<String>, readerUserIdDisplay: String, readAt: String) {
            // Both DAOs are captured together so the launched work uses one consistent pair even
            // if clear runs meanwhile.
            val (messageDao, chatListDao) = synchronized(lock) { messageDao to chatListDao }
            if (messageDao == null || chatListDao == null) return
            scope.launch {
                persistSocketEventToLocalDb {
                    ApplyReadUpdate(messageDao, chatId.trim(), messageIds.toList(), readAt, chatListDao, readerUserIdDisplay).run()
                }
            }
        }

        override fun onMessageDeleted(chatId: String, messageId: String) {
            val (messageDao, chatListDao) = synchronized(lock) { messageDao to chatListDao }
            if (messageDao == null || chatListDao == null) return
            scope.launch {
                persistSocketEventToLocalDb {
                    ApplyDeleteUpdate(messageDao, messageId.trim(), chatListDao, chatId.trim()).run()
                }
            }
        }

        // New chats and unread changes reload the whole list from the server without a loader,
        // bypassing any sync in progress.
        override fun onChatNew(event: PrivateChatsSocket.ChatNewEvent) = refreshListFromSocket()

        override fun onUnreadChanged(event: PrivateChatsSocket.UnreadChangedEvent) = refreshListFromSocket()

        // These events need no local change here.
        override fun onChatUpdated(event: PrivateChatsSocket.ChatUpdatedEvent) = Unit

        override fun onUnauthorized() = Unit

        override fun onDisconnected() = Unit
    }

    /**
     * No context yet means no sync has ever been started, so the event is ignored.
     */
    private fun refreshListFromSocket() {
        appContext?.let { syncChatList(it, showLoader = false, forceRefresh = true) }
    }

    /** Opens the database, watches the stored list, connects the socket and syncs the list. Main thread. */
    fun ensureStarted(context: Context) {
        val appCtx = context.applicationContext
        // The loader is chosen under the same lock that starts the observer, and the value is
        // returned out of the block.
        val showLoader = synchronized(lock) {
            appContext = appCtx
            ensureDatabaseLocked(appCtx)
            val dao = chatListDao
            // A new observer is launched only when none is running, so repeated calls keep one
            // collector on the stored list.
            if (listJob?.isActive != true && dao != null) {
                listJob = scope.launch { observeChatList(dao) }
            }
            !listState.isLoaded
        }
        ensureSocket(appCtx)
        syncChatList(appCtx, showLoader = showLoader, forceRefresh = false)
    }

    fun ensureDatabaseLocked(context: Context) {
        // Both DAOs come from one database instance, so one existing DAO without the other reopens
        // both.
        if (chatListDao != null && messageDao != null) return
        val database = PrivateChatsDatabase.getInstance(context)
        chatListDao = database.privateChatListDao()
        messageDao = database.privateChatMessageDao()
    }

    private fun ensureSocket(appCtx: Context): PrivateChatsSocket? {
        val baseUrl = AppSession.getBaseUrl(appCtx).trim()
        val token = AppSession.getAccessToken(appCtx).trim()
        // Without a server address or token no socket is built and callers get null.
        if (baseUrl.isBlank() || token.isBlank()) return null
        val signature = "$baseUrl|$token"
        val (created, previous) = synchronized(lock) {
            // Inline synchronized lets this return exit ensureSocket directly, reusing the live
            // socket when the signature matches.
            if (socket != null && socketSignature == signature) return socket
            val old = socket
            socket = PrivateChatsSocket(baseUrl, token, AppSession.ensureDeviceId(appCtx), socketListener)
            socketSignature = signature
            socket to old
        }
        // Disconnect and connect happen after the lock is released, so socket I/O never runs while
        // state is locked.
        previous?.disconnect()
        created?.connect()
        return created
    }

    /** Signs out: drops the socket and every listener's data, and empties the database off the main thread. */
    fun clear() {
        // Jobs are cancelled and state reset in one locked step so no listener sees a half-cleared
        // state.
        val (oldSocket, context) = synchronized(lock) {
            listJob?.cancel()
            listJob = null
            messageJobs.values.forEach { it.cancel() }
            messageJobs.clear()
            visibleLimits.clear()
            listState = ChatsListState()
            listSyncInProgress = false
            chatStates.clear()
            chatSyncInProgress.clear()
            val old = socket
            socket = null
            socketSignature = ""
            old to appContext
        }
        oldSocket?.disconnect()
        // Listeners receive the default empty ChatsListState.
        notifyChatsListListeners()
        if (context != null) {
            // Clearing tables is blocking database work, so it runs on the IO scope.
            scope.launch { PrivateChatsDatabase.getInstance(context).clearAllTables() }
        }
    }

    fun addChatsListListener(context: Context, listener: ChatsListListener) {
        synchronized(lock) {
            appContext = context.applicationContext
            chatsListListeners.add(listener)
        }
        // A new listener gets the current state at once, on the main thread.
        notifyChatsListListeners()
    }

    fun removeChatsListListener(listener: ChatsListListener) {
        synchronized(lock) { chatsListListeners.remove(listener) }
    }

    fun notifyChatsListListeners() {
        mainHandler.post {
            // State is read when the post runs, not when it was queued, so a burst of posts
            // delivers the latest state; the copied list lets a listener remove itself during the
            // callback.
            val (state, listeners) = synchronized(lock) { listState to chatsListListeners.toList() }
            listeners.forEach { it.onChatsListStateChanged(state) }
        }
    }

    /** Shows a chat: stored messages at once, then the server's; the chat is read while a listener is on it. */
    fun addChatListener(context: Context, chatId: String, listener: ChatListener) {
        val safeChatId = chatId.trim()
        // A blank id is rejected before anything is registered.
        if (safeChatId.isBlank()) return
        synchronized(lock) { chatListeners.getOrPut(safeChatId) { linkedSetOf() }.add(listener) }
        ensureStarted(context)
        // The socket is asked to join this chat so live events for it arrive.
        ensureSocket(context.applicationContext)?.joinChat(safeChatId)
        observeChatMessages(safeChatId)
        scope.launch { loadChatFromLocal(safeChatId) }
        syncRecentMessages(context, safeChatId, forceFullSync = false)
        notifyChatListeners(safeChatId)
    }

    fun removeChatListener(chatId: String, listener: ChatListener) {
        synchronized(lock) { chatListeners[chatId.trim()]?.remove(listener) }
    }

    fun hasActiveChatListener(chatId: String): Boolean = synchronized(lock) { hasActiveChatListenerLocked(chatId) }

    /**
     * Removal leaves an empty set behind, so "active" means a non-empty set rather than a present
     * key.
     */
    fun hasActiveChatListenerLocked(chatId: String): Boolean = chatListeners[chatId.trim()]?.isNotEmpty() == true

    /**
     * Callers pass an already-trimmed id; a chat with no state yields a default ChatState.
     */
    fun notifyChatListeners(chatId: String) {
        mainHandler.post {
            val (state, listeners) = synchronized(lock) {
                (chatStates[chatId] ?: ChatState(chatId)) to chatListeners[chatId].orEmpty().toList()
            }
            listeners.forEach { it.onChatStateChanged(state) }
        }
    }

    fun currentUserIdDisplayLocked(): String = appContext?.let { AppSession.getCurrentUserIdDisplay(it).trim() }.orEmpty()

    /**
     * Unread ids come from the rows' isUnread flag; e.g. rows A (unread) and B (read) give {A}.
     */
    fun applyLocalChatList(list: List<PrivateChatListEntity>) {
        synchronized(lock) {
            listState = listState.copy(
                chats = list.map { it.toApiModel() },
                unreadChatIds = list.filter { it.isUnread }.map { it.chatId }.toSet()
            )
        }
        notifyChatsListListeners()
    }

    /**
     * Replaces only the message list, keeping loading, error and peer fields.
     */
    fun applyLocalMessages(chatId: String, list: List<PrivateChatMessageEntity>) {
        synchronized(lock) {
            val state = chatStates[chatId] ?: ChatState(chatId)
            chatStates[chatId] = state.copy(messages = list.map { it.toApiModel() })
        }
        notifyChatListeners(chatId)
    }

    /** A fetched chat keeps a newer last message that an open chat has already loaded. */
    fun mergeChatsWithLoadedStatesLocked(
        fetched: List<PrivateChatsApi.PrivateChatSummary>
    ): List<PrivateChatsApi.PrivateChatSummary> = fetched.map { summary ->
        val loaded = chatStates[summary.id.trim()]?.messages?.lastOrNull() ?: return@map summary
        // sentAt values are compared as strings; a summary with no last message gives "", so any
        // loaded message with a non-empty sentAt replaces it.
        if (loaded.sentAt > summary.lastMessage?.sentAt.orEmpty()) {
            summary.copy(lastMessage = loaded.toLastMessage())
        } else {
            summary
        }
    }

    private fun PrivateChatsApi.PrivateChatMessage.toLastMessage() = PrivateChatsApi.ChatLastMessage(
        senderName, senderUserIdDisplay, senderAvatarUrl, content, audioUrl, imageUrl, type, sentAt, messageId, readByPeerAt
    )

    fun syncChatList(context: Context, showLoader: Boolean, forceRefresh: Boolean) {
        val appCtx = context.applicationContext
        synchronized(lock) {
            // A running sync absorbs non-forced requests; forceRefresh starts another coroutine
            // anyway.
            if (listSyncInProgress && !forceRefresh) return
            listSyncInProgress = true
            // Without a loader, isLoading and errorMessage are left as they are.
            if (showLoader) listState = listState.copy(isLoading = true, errorMessage = "")
        }
        notifyChatsListListeners()
        scope.launch { syncChatList(appCtx) }
    }

    fun syncRecentMessages(context: Context, chatId: String, forceFullSync: Boolean) {
        val appCtx = context.applicationContext
        val safeChatId = chatId.trim()
        synchronized(lock) {
            // add returns false when the chat is already syncing; that call returns unless
            // forceFullSync is set.
            if (!chatSyncInProgress.add(safeChatId) && !forceFullSync) return
            val state = chatStates[safeChatId] ?: ChatState(safeChatId)
            chatStates[safeChatId] = state.copy(isLoading = true)
        }
        notifyChatListeners(safeChatId)
        scope.launch { syncRecentMessagesChat(appCtx, safeChatId, forceFullSync) }
    }

    /** Marks the current user's messages that the peer has read, and the list row when its last message is one. */
    suspend fun syncOutgoingReadStatusesFromServer(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        messageDao: PrivateChatMessageDao,
        chatListDao: PrivateChatListDao
    ) {
        // Entries missing an id or a read time are skipped before anything is written.
        val statuses = PrivateChatsApi.fetchOutgoingReadStatuses(baseUrl, accessToken, chatId)
            .filter { it.messageId.isNotBlank() && it.readByPeerAt.isNotBlank() }
        // One DAO update per distinct read time; e.g. three messages read at two different times
        // make two calls.
        statuses.groupBy { it.readByPeerAt }.forEach { (readAt, group) ->
            messageDao.markMessagesReadByPeer(chatId, group.map { it.messageId }, readAt)
        }
        val row = chatListDao.getChatRow(chatId) ?: return
        // The row is touched only when its last message is among the statuses and its stored read
        // time differs.
        val lastRead = statuses.firstOrNull { it.messageId == row.lastMessageId }?.readByPeerAt ?: return
        if (lastRead != row.lastMessageReadByPeerAt) chatListDao.updateChatRow(row.copy(lastMessageReadByPeerAt = lastRead))
    }

    suspend fun updateChatListLocally(
        chatId: String,
        details: PrivateChatsApi.PrivateChatDetails,
        livePeer: UsersDirectoryApi.DirectoryUser?,
        latestMessage: PrivateChatsApi.PrivateChatMessage?
    ) {
        val dao = synchronized(lock) { chatListDao } ?: return
        updateChatListLocallyBody(dao, chatId, details, livePeer, latestMessage)
    }

    fun buildChatEntityFromDetails(
        existing: PrivateChatListEntity?,
        details: PrivateChatsApi.PrivateChatDetails,
        livePeer: UsersDirectoryApi.DirectoryUser?,
        latestMessage: PrivateChatsApi.PrivateChatMessage?,
        shouldStayUnread: Boolean
    ): PrivateChatListEntity {
        // Each field takes the fetched value first and falls back to the stored row; username and
        // avatar try the live directory user before both.
        val base = PrivateChatListEntity(
            chatId = details.id.trim().ifBlank { existing?.chatId.orEmpty() },
            name = details.name.ifBlank { existing?.name.orEmpty() },
            imageUrl = details.imageUrl.ifBlank { existing?.imageUrl.orEmpty() },
            createdAt = details.createdAt.ifBlank { existing?.createdAt.orEmpty() },
            updatedAt = maxOf(details.updatedAt, latestMessage?.sentAt.orEmpty()).ifBlank { existing?.updatedAt.orEmpty() },
            peerId = details.peer?.id ?: existing?.peerId,
            peerUsername = livePeer?.username.orEmpty().ifBlank { details.peer?.username.orEmpty() }
                .ifBlank { existing?.peerUsername.orEmpty() },
            peerUserIdDisplay = details.peer?.userIdDisplay.orEmpty().ifBlank { existing?.peerUserIdDisplay.orEmpty() },
            peerAvatarUrl = livePeer?.avatarUrl.orEmpty().ifBlank { details.peer?.avatarUrl.orEmpty() }
                .ifBlank { existing?.peerAvatarUrl.orEmpty() },
            lastMessageSenderName = "",
            lastMessageSenderUserIdDisplay = "",
            lastMessageSenderAvatarUrl = "",
            lastMessageContent = "",
            lastMessageAudioUrl = "",
            lastMessageImageUrl = "",
            lastMessageType = "",
            lastMessageSentAt = "",
            lastMessageId = "",
            lastMessageReadByPeerAt = "",
            isUnread = shouldStayUnread
        )
        // The latest message wins, else the stored last-message fields are copied, else they stay
        // blank.
        return when {
            latestMessage != null -> replaceLastMessageInEntity(base, latestMessage)
            existing != null -> base.copy(
                lastMessageSenderName = existing.lastMessageSenderName,
                lastMessageSenderUserIdDisplay = existing.lastMessageSenderUserIdDisplay,
                lastMessageSenderAvatarUrl = existing.lastMessageSenderAvatarUrl,
                lastMessageContent = existing.lastMessageContent,
                lastMessageAudioUrl = existing.lastMessageAudioUrl,
                lastMessageImageUrl = existing.lastMessageImageUrl,
                lastMessageType = existing.lastMessageType,
                lastMessageSentAt = existing.lastMessageSentAt,
                lastMessageId = existing.lastMessageId,
                lastMessageReadByPeerAt = existing.lastMessageReadByPeerAt
            )
            else -> base
        }
    }

    /**
     * Title prefers the peer's username, then the chat name, then the title already shown.
     */
    fun applyChatListEntityToState(state: ChatState, row: PrivateChatListEntity): ChatState = state.copy(
        chatTitle = row.peerUsername.ifBlank { row.name }.ifBlank { state.chatTitle },
        peerUserIdDisplay = row.peerUserIdDisplay.ifBlank { state.peerUserIdDisplay },
        peerAvatarUrl = row.peerAvatarUrl.ifBlank { state.peerAvatarUrl }
    )

    /**
     * A null replacement blanks every last-message field.
     */
    fun replaceLastMessageInEntity(
        row: PrivateChatListEntity,
        replacement: PrivateChatsApi.PrivateChatMessage?
    ): PrivateChatListEntity = row.copy(
        lastMessageSenderName = replacement?.senderName.orEmpty(),
        lastMessageSenderUserIdDisplay = replacement?.senderUserIdDisplay.orEmpty(),
        lastMessageSenderAvatarUrl = replacement?.senderAvatarUrl.orEmpty(),
        lastMessageContent = replacement?.content.orEmpty(),
        lastMessageAudioUrl = replacement?.audioUrl.orEmpty(),
        lastMessageImageUrl = replacement?.imageUrl.orEmpty(),
        lastMessageType = replacement?.type.orEmpty(),
        lastMessageSentAt = replacement?.sentAt.orEmpty(),
        lastMessageId = replacement?.messageId?.trim().orEmpty(),
        lastMessageReadByPeerAt = replacement?.readByPeerAt.orEmpty()
    )

    /** A live message becomes its chat's last message; a chat not stored yet is fetched with the list. */
    suspend fun updateChatListFromSocketEvent(message: PrivateChatsApi.PrivateChatMessage, countUnread: Boolean) {
        val dao = synchronized(lock) { chatListDao } ?: return
        val row = dao.getChatRow(message.chatId.trim())
        // An unknown chat triggers a forced list sync instead of a partial row being invented.
        if (row == null) {
            refreshListFromSocket()
            return
        }
        // updatedAt never moves backwards, and isUnread stays set once true; countUnread can only
        // set it.
        dao.updateChatRow(
            replaceLastMessageInEntity(row, message).copy(
                updatedAt = maxOf(row.updatedAt, message.sentAt),
                isUnread = row.isUnread || countUnread
            )
        )
    }

    suspend fun markChatReadAndSync(context: Context, chatId: String) {
        val dao = synchronized(lock) { chatListDao } ?: return
        markChatReadAndSync(dao, chatId.trim(), context.applicationContext)
    }

    fun observeChatMessages(chatId: String) {
        synchronized(lock) {
            if (messageJobs[chatId]?.isActive == true) return
            val dao = messageDao ?: return
            // The limit is fixed for this job's lifetime; changing it requires cancelling and
            // relaunching the job.
            val limit = visibleLimits.getOrPut(chatId) { VISIBLE_MESSAGES }
            messageJobs[chatId] = scope.launch { observeChatMessages(dao, chatId, limit) }
        }
    }

    suspend fun loadChatFromLocal(chatId: String) {
        val dao = synchronized(lock) { chatListDao } ?: return
        // With no stored row the chat state is left unchanged and no notification is posted.
        val row = dao.getChatRow(chatId) ?: return
        synchronized(lock) {
            chatStates[chatId] = applyChatListEntityToState(chatStates[chatId] ?: ChatState(chatId), row)
        }
        notifyChatListeners(chatId)
    }

    /** Fetches the page before the oldest stored message and shows it with the rest. */
    fun loadOlderMessages(context: Context, chatId: String) {
        val appCtx = context.applicationContext
        scope.launch {
            val dao = synchronized(lock) { messageDao } ?: return@launch
            // Paging needs an anchor; with no stored message nothing is requested.
            val oldest = dao.getOldestLoadedMessage(chatId) ?: return@launch
            val older = try {
                PrivateChatsApi.fetchOlderMessages(
                    AppSession.getBaseUrl(appCtx), AppSession.getAccessToken(appCtx), chatId, oldest.messageId, OLDER_PAGE
                )
            } catch (_: Exception) {
                // A network failure leaves the window unchanged.
                return@launch
            }
            if (older.isEmpty()) return@launch
            dao.insertOrReplace(older.map { it.toEntity() })
            synchronized(lock) {
                // E.g. the default window of 50 plus a page of 20 becomes 70, so the observer
                // keeps showing the newly stored rows.
                visibleLimits[chatId] = (visibleLimits[chatId] ?: VISIBLE_MESSAGES) + older.size
                // The old job is removed and cancelled first; otherwise observeChatMessages would
                // see it active and not relaunch with the new limit.
                messageJobs.remove(chatId)?.cancel()
            }
            observeChatMessages(chatId)
        }
    }

    fun catchUpChatByPeer(context: Context, peerUserId: String) {
        val safePeerUserId = peerUserId.trim()
        // A blank peer id starts no work.
        if (safePeerUserId.isBlank()) return
        scope.launch { CatchUpChatByPeer(context.applicationContext, safePeerUserId).run(this) }
    }

    fun sendTextMessage(chatId: String, text: String): Boolean = withSocket(SendTextMessage(chatId, text))

    fun sendImageMessage(chatId: String, imageUrl: String): Boolean = withSocket(SendImageMessage(chatId, imageUrl))

    fun sendAudioMessage(chatId: String, audioUrl: String): Boolean = withSocket(SendAudioMessage(chatId, audioUrl))

    fun deleteMessages(chatId: String, messageIds: Collection<String>): Boolean = withSocket(DeleteMessages(chatId, messageIds))

    /**
     * Returns false when no socket exists; otherwise the action's own result.
     */
    private fun withSocket(action: (PrivateChatsSocket) -> Boolean): Boolean {
        val current = synchronized(lock) { socket } ?: return false
        return action(current)
    }
}
