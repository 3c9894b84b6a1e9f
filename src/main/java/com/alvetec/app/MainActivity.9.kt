package com.alvetec.app

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant

class MainActivity : AppCompatActivity() {
    private lateinit var usersRecyclerView: RecyclerView
    private lateinit var usersAdapter: UsersAdapter
    private val allUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()
    private val contactUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()
    private val contactIds = LinkedHashSet<String>()
    private var lastRenderedUsers: List<UsersDirectoryApi.DirectoryUser> = emptyList()

    private fun refreshContacts(silent: Boolean) {
        val appCtx = this
        val accessToken = AppSession.getAccessToken(appCtx)
        // A blank token skips the refresh entirely, with no status change.
        if (accessToken.isBlank()) return
        val baseUrl = AppSession.getBaseUrl(appCtx)
        Thread {
            try {
                val contacts = UsersDirectoryApi.fetchContacts(baseUrl, accessToken)
                runOnUiThread {
                    val changed = syncContactsFromServer(contacts)
                    // Outside contacts mode the visible list is not built from contactUsers. Only
                    // contact-derived fields on existing rows are refreshed, and the current order
                    // is kept.
                    if (listMode != "contacts") {
                        if (changed) renderPresenceOnlyPreservingOrder()
                        return@runOnUiThread
                    }

                    if (changed) renderSortedUsers()

                    // The empty-state status reflects the filtered contacts, so a search with no
                    // matches also shows the empty message unless silent.
                    val filtered = filterUsersLocally(contactUsers, lastQuery)
                    if (!silent) {
                        showUsersStatus(if (filtered.isEmpty()) getString(R.string.contacts_empty) else "")
                    }
                }
            } catch (_: Exception) {
                // Contacts refresh is best-effort; failures are ignored.
            }
        }.start()
    }

    private lateinit var lastQuery: String
    private lateinit var sortMode: String
    private lateinit var listMode: String
    private var isUsersLoading = false
    private var hasMoreUsers = false
    private var page = 0
    private var pendingReloadAfterCurrent = false
    private val presenceOnlineSet = LinkedHashSet<String>()
    private var presenceReady = false
    // Snapshot of the pinned “TOP ONLINE” users, keyed by normalized uid.
    private val topOnlineUsersById = mutableMapOf<String, UsersDirectoryApi.DirectoryUser>()


    private fun syncContactsFromServer(data: List<UsersDirectoryApi.DirectoryUser>): Boolean {
        val nextContactIds = buildSet {
            data.forEach { user ->
                if (!user.isManualContact) return@forEach
                val uidNorm = normalizeUid(user.userIdDisplay)
                // Only manual contacts with a non-blank trimmed uid go into contactIds. Other
                // entries stay in contactUsers but not in the id set.
                if (uidNorm.isNotBlank()) add(uidNorm)
            }
        }

        // The change check compares both the full list (element equality, in order) and the
        // manual-contact ids, so a field edit or a reorder alone still counts as a change.
        val sameList = areDirectoryUsersSame(contactUsers, data)
        val sameIds = contactIds == nextContactIds

        if (sameList && sameIds) {
            return false
        }

        contactUsers.clear()
        contactUsers.addAll(data)
        contactIds.clear()
        contactIds.addAll(nextContactIds)
        return true
    }

    private fun areDirectoryUsersSame(
        current: List<UsersDirectoryApi.DirectoryUser>,
        next: List<UsersDirectoryApi.DirectoryUser>
    ): Boolean {
        if (current.size != next.size) return false
        return current.indices.all { idx -> current[idx] == next[idx] }
    }

    private fun requestUsers(reset: Boolean) {
        val baseUrl = AppSession.getBaseUrl(this)
        val query = lastQuery.trim()
        val offset = if (reset) 0 else page

        isUsersLoading = true
        // This clears any earlier deferred reload. Only requests made after this point and before
        // completion trigger another first-page load.
        pendingReloadAfterCurrent = false
        setUsersLoading(true)
        if (reset) {
            hasMoreUsers = true
            showUsersStatus("")
        }

        Thread {
            try {
                try {
                    val users = UsersDirectoryApi.fetchUsers(baseUrl, query, offset, 30, sortMode)

                    runOnUiThread {
                        if (reset) {
                            allUsers.clear()
                            page = 0
                        }

                        allUsers.addAll(users)
                        // page is an item offset, not a page index. After 30 and then 12 results
                        // it is 42, and the next non-reset request starts there.
                        page = allUsers.size
                        // A full batch of 30 means more may exist. A shorter batch ends paging,
                        // even if the server has exactly that many left.
                        hasMoreUsers = users.size >= 30

                        renderSortedUsers()
                        if (reset) scrollUsersListToTop()

                        when {
                            reset && allUsers.isEmpty() -> showUsersStatus(getString(R.string.users_empty))
                            !reset && users.isEmpty() -> showUsersStatus(getString(R.string.users_no_more))
                            query.isNotBlank() && allUsers.isNotEmpty() -> showUsersStatus(getString(R.string.users_search_loaded))
                            else -> showUsersStatus("")
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        showUsersStatus(e.message ?: getString(R.string.users_load_error))
                    }
                }
            } finally {
                runOnUiThread {
                    isUsersLoading = false
                    setUsersLoading(false)
                    // A reload requested while this fetch was running is deferred to here, after
                    // the loading flag is cleared, so only one users request runs at a time.
                    if (pendingReloadAfterCurrent) {
                        pendingReloadAfterCurrent = false
                        loadFirstPage()
                    }
                }
            }
        }.start()
    }

    private fun renderSortedUsers() {
        val source = if (listMode == "contacts") {
            filterUsersLocally(contactUsers, lastQuery)
        } else {
            allUsers
        }

        var sorted = sortUsers(source)
        if (listMode == "all" && sortMode == "online" && lastQuery.isBlank()) {
            // Pin the top online users above the rest of the list, without duplicates.
            val top = buildTopOnlineUsers()
            if (top.isNotEmpty()) {
                val topIds = top.map { normalizeUid(it.userIdDisplay) }.toSet()
                // Pinned users come first, and any copy of them in the sorted list is dropped by
                // normalized uid, so nobody appears twice.
                sorted = (top + sorted.filterNot { normalizeUid(it.userIdDisplay) in topIds })
            }
        }

        lastRenderedUsers = sorted
        val rows = buildRenderRows(sorted)
        val current = usersAdapter.currentList
        // Rows are compared element by element with the adapter's current list, so submitList runs
        // only when something visible differs.
        val hasSameRows = current.size == rows.size && current.indices.all { idx -> current[idx] == rows[idx] }
        if (hasSameRows) return
        usersAdapter.submitList(rows)
    }

    private fun buildRenderRows(users: List<UsersDirectoryApi.DirectoryUser>): List<UsersAdapter.RenderUser> {
        return users.map { raw ->
            val base = resolveDisplayedUserForStableList(raw)
            // Contact-related fields come from the contacts list when the user is found there.
            val fromContacts = getFromContactUsersById(normalizeUid(base.userIdDisplay))
            // Contact fields override the resolved user only when a contact with the same uid
            // exists. Otherwise the raw row's own values are kept, not the snapshot's.
            val resolved = base.copy(
                isManualContact = fromContacts?.isManualContact ?: raw.isManualContact,
                hasPrivateChat = fromContacts?.hasPrivateChat ?: raw.hasPrivateChat,
                source = fromContacts?.source ?: raw.source,
                privateChatId = fromContacts?.privateChatId ?: raw.privateChatId
            )
            UsersAdapter.RenderUser(
                user = resolved,
                isOnline = computeIsOnline(resolved),
                isManualContact = resolved.isManualContact,
                isRecent = resolved.hasPrivateChat
            )
        }
    }

    private fun filterUsersLocally(source: List<UsersDirectoryApi.DirectoryUser>, query: String): List<UsersDirectoryApi.DirectoryUser> {
        val q = query.trim()
        if (q.isBlank()) return source
        return source.filter { user ->
            user.username.contains(q, ignoreCase = true) ||
                user.userIdDisplay.contains(q, ignoreCase = true) ||
                user.aboutMe.contains(q, ignoreCase = true)
        }
    }

    private fun resolveDisplayedUserForStableList(user: UsersDirectoryApi.DirectoryUser): UsersDirectoryApi.DirectoryUser {
        val uid = normalizeUid(user.userIdDisplay)
        if (uid.isBlank()) return user

        // Prefer the pinned top online snapshot, then the loaded users list.
        topOnlineUsersById[uid]?.let { return it }

        getFromAllUsersById(uid)?.let { return it }

        return user
    }

    private fun getFromContactUsersById(uid: String): UsersDirectoryApi.DirectoryUser? {
        return contactUsers.firstOrNull { normalizeUid(it.userIdDisplay) == uid }
    }

    private fun renderPresenceOnlyPreservingOrder() {
        // With nothing rendered yet, an empty list is submitted instead of rebuilding rows.
        if (lastRenderedUsers.isEmpty()) {
            usersAdapter.submitList(emptyList())
            return
        }
        val presenceRows = buildRenderRows(lastRenderedUsers)
        val current = usersAdapter.currentList
        val hasSameRows = current.size == presenceRows.size && current.indices.all { idx -> current[idx] == presenceRows[idx] }
        if (hasSameRows) return
        usersAdapter.submitList(presenceRows)
    }

    private fun shouldUseLiveOnlineOrdering(): Boolean {
        return listMode == "all" && sortMode == "online" && lastQuery.isBlank()
    }

    private fun scrollUsersListToTop() {
        // Posting defers the scroll until the submitted list has been laid out, which avoids
        // scrolling a stale list.
        usersRecyclerView.post { usersRecyclerView.scrollToPosition(0) }
    }

    private fun sortUsers(list: List<UsersDirectoryApi.DirectoryUser>): List<UsersDirectoryApi.DirectoryUser> {
        // ALWAYS deterministic.
        // Priority: sort mode first, then stable tie-breakers (name, uid).
        return when (sortMode) {
            "online" -> {
                list.toMutableList().apply {
                    sortWith { a, b ->
                        val ao = computeIsOnline(a)
                        val bo = computeIsOnline(b)
                        if (ao != bo) {
                            // Online users always sort before offline ones. Inside each group,
                            // ties fall back to name and then uid.
                            return@sortWith if (ao) -1 else 1
                        }
                        // A blank username falls back to the uid, so unnamed users still sort by a
                        // visible key.
                        val an = if (a.username.isBlank()) a.userIdDisplay else a.username
                        val bn = if (b.username.isBlank()) b.userIdDisplay else b.username
                        val nameCmp = an.compareTo(bn, ignoreCase = true)
                        if (nameCmp != 0) return@sortWith nameCmp
                        // The case-insensitive uid is the last tie-breaker, so the order stays
                        // deterministic when display names match.
                        a.userIdDisplay.compareTo(b.userIdDisplay, ignoreCase = true)
                    }
                }
            }

            "new" -> {
                list.toMutableList().apply {
                    sortWith { a, b ->
                        val at = getUserCreatedTs(a)
                        val bt = getUserCreatedTs(b)
                        if (at != bt) {
                            // Newer timestamps sort first. The difference is clamped into Int
                            // range before conversion, so a raw Long gap such as 5_000_000_000 ms
                            // cannot wrap to a wrong sign.
                            val diff = (bt - at).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
                            return@sortWith diff
                        }
                        val an = if (a.username.isBlank()) a.userIdDisplay else a.username
                        val bn = if (b.username.isBlank()) b.userIdDisplay else b.username
                        val nameCmp = an.compareTo(bn, ignoreCase = true)
                        if (nameCmp != 0) return@sortWith nameCmp
                        a.userIdDisplay.compareTo(b.userIdDisplay, ignoreCase = true)
                    }
                }
            }

            else -> list.toMutableList().apply {
                sortWith { a, b ->
                    val an = if (a.username.isBlank()) a.userIdDisplay else a.username
                    val bn = if (b.username.isBlank()) b.userIdDisplay else b.username
                    val nameCmp = an.compareTo(bn, ignoreCase = true)
                    if (nameCmp != 0) return@sortWith nameCmp
                    a.userIdDisplay.compareTo(b.userIdDisplay, ignoreCase = true)
                }
            }
        }
    }

    private fun getUserCreatedTs(user: UsersDirectoryApi.DirectoryUser): Long {
        val createdAt = user.createdAtRaw.trim()
        if (createdAt.isBlank()) return 0L
        // Parsing order is ISO-8601 instant first, then a plain numeric string, and 0 when neither
        // fits, so unparseable values sort as the oldest.
        val parsed = try {
            Instant.parse(createdAt).toEpochMilli()
        } catch (_: Exception) {
            // Long.MIN_VALUE marks a parse failure. A real instant that parses to exactly this
            // value would fall through to the numeric path.
            Long.MIN_VALUE
        }
        if (parsed != Long.MIN_VALUE) return parsed
        return createdAt.toLongOrNull() ?: 0L
    }

    private fun computeIsOnline(user: UsersDirectoryApi.DirectoryUser): Boolean {
        val uid = normalizeUid(user.userIdDisplay)
        // A uid in the live presence set always counts as online, whatever the API flag says.
        if (uid.isNotBlank() && uid in presenceOnlineSet) return true
        // If presence polling is alive but did not contain this uid, we must be explicit:
        // show offline instead of stale cached "online".
        return if (presenceReady) false else user.apiOnline
    }

    private fun normalizeUid(value: String?): String {
        // Null becomes an empty string. Callers treat a blank result as "no uid".
        return (value ?: "").trim()
    }

}
