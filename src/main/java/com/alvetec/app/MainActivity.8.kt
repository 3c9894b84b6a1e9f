package com.alvetec.app

import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var sortMode: String
    private lateinit var listMode: String
    private var isUsersLoading: Boolean = false
    lateinit var lastQuery: String
    private val allUsers: MutableList<UsersDirectoryApi.DirectoryUser> = mutableListOf()
    private val contactUsers: MutableList<UsersDirectoryApi.DirectoryUser> = mutableListOf()
    private val contactIds: LinkedHashSet<String> = LinkedHashSet()
    private var hasMoreUsers: Boolean = false
    private lateinit var usersSearchInput: EditText
    private var searchRunnable: Runnable? = null
    private val searchHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var usersTabAllButton: Button
    private lateinit var usersTabContactsButton: Button
    private lateinit var usersSortNewButton: Button
    private lateinit var usersSortAzButton: Button
    private var currentUser: AuthApi.UserSession? = null
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null
    private var pendingReloadAfterCurrent: Boolean = false
    private val topOnlineUsersById: MutableMap<String, UsersDirectoryApi.DirectoryUser> = mutableMapOf()
    private lateinit var usersSortOnlineButton: Button

    private fun addContactUser(user: UsersDirectoryApi.DirectoryUser) {
        val token = AppSession.getAccessToken(this)
        if (token.isBlank()) {
            showUsersStatus(getString(R.string.auth_required))
            return
        }

        val displayName = user.username.ifBlank { user.userIdDisplay }
        val baseUrl = AppSession.getBaseUrl(this)
        showUsersStatus(getString(R.string.contacts_adding_status, displayName))

        // Network work runs off the main thread; every change to contactIds, contactUsers and the
        // views is posted back with runOnUiThread, so those collections are only touched on the
        // main thread.
        Thread {
            try {
                UsersDirectoryApi.addContact(baseUrl, token, user.userIdDisplay)
                runOnUiThread {
                    contactIds.add(normalizeUid(user.userIdDisplay))
                    upsertContactUser(
                        user = user,
                        isManualContact = true,
                        hasPrivateChatHint = user.hasPrivateChat
                    )
                    renderSortedUsers()
                    showUsersStatus(getString(R.string.contacts_added_status, displayName))
                }
                // The silent refresh starts only after the local update has been posted, so the
                // server list replaces the optimistic entry rather than the other way round.
                refreshContacts(silent = true)
            } catch (e: Exception) {
                runOnUiThread {
                    showUsersStatus(e.message ?: getString(R.string.contacts_add_failed))
                }
            }
        }.start()
    }

    private fun removeContactUser(user: UsersDirectoryApi.DirectoryUser) {
        val token = AppSession.getAccessToken(this)
        if (token.isBlank()) {
            showUsersStatus(getString(R.string.auth_required))
            return
        }

        val displayName = user.username.ifBlank { user.userIdDisplay }
        val baseUrl = AppSession.getBaseUrl(this)
        showUsersStatus(getString(R.string.contacts_removing_status, displayName))

        Thread {
            try {
                UsersDirectoryApi.removeContact(baseUrl, token, user.userIdDisplay)
                runOnUiThread {
                    contactIds.remove(normalizeUid(user.userIdDisplay))
                    applyManualRemovalToContactUser(user.userIdDisplay)
                    renderSortedUsers()
                    showUsersStatus(getString(R.string.contacts_removed_status, displayName))
                }
                refreshContacts(silent = true)
            } catch (e: Exception) {
                runOnUiThread {
                    showUsersStatus(e.message ?: getString(R.string.contacts_remove_failed))
                }
            }
        }.start()
    }

    private fun upsertContactUser(
        user: UsersDirectoryApi.DirectoryUser,
        isManualContact: Boolean,
        hasPrivateChatHint: Boolean? = null
    ) {
        // A blank normalized id ends the function without touching the list, so entries that
        // cannot be matched later are never stored.
        val key = normalizeUid(user.userIdDisplay).ifBlank { return }
        val index = contactUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == key }
        val existing = if (index >= 0) contactUsers[index] else null

        // An explicit hint wins; otherwise the stored entry keeps its flag, so a manual add
        // without a hint does not erase a known private chat.
        val hasPrivateChat = when {
            hasPrivateChatHint != null -> hasPrivateChatHint
            existing != null -> existing.hasPrivateChat
            else -> false
        }

        // The kind is derived from the two flags: manual plus private chat gives "both", a private
        // chat alone gives "private_chat", and neither gives an empty kind.
        val kind = when {
            isManualContact && hasPrivateChat -> "both"
            isManualContact -> "manual"
            hasPrivateChat -> "private_chat"
            else -> ""
        }

        // The privateChatId already stored is kept in preference to the incoming one, so an update
        // from a search result cannot replace a known chat id.
        val normalized = user.copy(
            isManualContact = isManualContact,
            hasPrivateChat = hasPrivateChat,
            contactKind = kind,
            privateChatId = existing?.privateChatId ?: user.privateChatId
        )

        if (index >= 0) {
            contactUsers[index] = normalized
        } else {
            // New contacts go to the front, so a freshly added user shows first until the list is
            // sorted again.
            contactUsers.add(0, normalized)
        }
    }

    /**
     * The whole entry is dropped even if it still has a private chat; the silent refresh that
     * follows a removal can bring it back with its server-side kind.
     */
    private fun applyManualRemovalToContactUser(userIdDisplay: String) {
        val key = normalizeUid(userIdDisplay).ifBlank { return }
        val index = contactUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == key }
        if (index < 0) return
        contactUsers.removeAt(index)
    }

    private fun buildCallerInfoForOutgoingCall(): JSONObject {
        val user = currentUser
        // The caller name falls back from username to login to the id; with no signed-in user
        // every field is an empty string, never null.
        val username = user?.username.orEmpty().ifBlank { user?.login.orEmpty() }.ifBlank { user?.userIdDisplay.orEmpty() }
        return JSONObject().apply {
            put("username", username)
            put("user_id_display", user?.userIdDisplay ?: "")
            put("avatar_url", user?.avatarUrl ?: "")
        }
    }

    private fun findUserByIdDisplay(userIdDisplay: String): UsersDirectoryApi.DirectoryUser? {
        val targetId = userIdDisplay.trim()
        if (targetId.isBlank()) return null

        // The pending outgoing target is checked first, so a call to a user no longer in any
        // loaded list can still be named in dialogs.
        pendingOutgoingTarget?.let { pending ->
            if (pending.userIdDisplay.trim() == targetId) return pending
        }

        // Lookup order is all users, then contacts, then the top-online map; the first match wins.
        // Ids are compared after trimming, while the map lookup uses the trimmed id as its key.
        allUsers.firstOrNull { it.userIdDisplay.trim() == targetId }?.let { return it }
        contactUsers.firstOrNull { it.userIdDisplay.trim() == targetId }?.let { return it }
        return topOnlineUsersById[targetId]
    }

    /**
     * Only the id is known here, so it fills both id positions and the other text fields stay
     * empty.
     */
    private fun buildFallbackUser(userIdDisplay: String): UsersDirectoryApi.DirectoryUser {
        val targetId = userIdDisplay.trim()
        return UsersDirectoryApi.DirectoryUser(
            targetId,
            "",
            "",
            targetId,
            "",
            true
        )
    }

    private fun showOfflineUserDialog(user: UsersDirectoryApi.DirectoryUser) {
        val name = user.username.ifBlank { user.userIdDisplay }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.user_offline_title))
            .setMessage(getString(R.string.user_offline_message, name))
            .setPositiveButton(getString(R.string.dialog_ok), null)
            .show()
    }

    private fun showCallStartErrorDialog(message: String, targetUserId: String) {
        val user = findUserByIdDisplay(targetUserId)
        val userName = user?.username?.takeIf { it.isNotBlank() } ?: user?.userIdDisplay.orEmpty()
        val text = if (userName.isBlank()) message else "$userName: $message"
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.call_start_failed_title))
            .setMessage(text)
            .setPositiveButton(getString(R.string.dialog_ok), null)
            .show()
    }

    private fun performSearchNow() {
        // A pending debounced search is cancelled so the same query is not loaded a second time
        // when the delayed runnable fires.
        searchRunnable?.let { runnable -> searchHandler.removeCallbacks(runnable) }
        lastQuery = usersSearchInput.text?.toString().orEmpty().trim()
        loadFirstPage()
    }

    private fun setSortMode(nextMode: String) {
        if (sortMode == nextMode) return
        sortMode = nextMode
        updateSortButtons()
        // In "all" mode the sort is applied by reloading from the first page; contacts are sorted
        // locally and only re-rendered.
        if (listMode == "all") {
            loadFirstPage()
            return
        }
        renderSortedUsers()
        scrollUsersListToTop()
    }

    private fun setListMode(nextMode: String) {
        if (listMode == nextMode) return
        listMode = nextMode
        updateListModeButtons()
        loadFirstPage()
    }

    private fun updateListModeButtons() {
        val contactsMode = listMode == "contacts"
        val allMode = listMode == "all"
        usersTabContactsButton.isSelected = contactsMode
        usersTabAllButton.isSelected = allMode
    }

    private fun updateSortButtons() {
        usersSortOnlineButton.isSelected = sortMode == "online"
        usersSortNewButton.isSelected = sortMode == "new"
        usersSortAzButton.isSelected = sortMode == "az"
    }

    fun loadFirstPage() {
        // Contacts are fetched only while the local list is empty; otherwise the cached list is
        // filtered by lastQuery and shown without a network call.
        if (listMode == "contacts") {
            if (contactUsers.isEmpty()) {
                loadContactsPage()
            } else {
                renderSortedUsers()
                scrollUsersListToTop()
                val hasVisibleUsers = filterUsersLocally(contactUsers, lastQuery).isNotEmpty()
                showUsersStatus(if (hasVisibleUsers) "" else getString(R.string.contacts_empty))
            }
            return
        }

        // A reload asked for during a running load is remembered and performed when that load
        // finishes, instead of starting a second parallel request.
        if (isUsersLoading) {
            pendingReloadAfterCurrent = true
            return
        }

        requestUsers(reset = true)
    }

    private fun loadMore() {
        // Contacts come as one full list, so there is never another page to load in that mode.
        if (listMode == "contacts") return
        if (isUsersLoading) return
        if (!hasMoreUsers) return
        requestUsers(reset = false)
    }

    private fun loadContactsPage() {
        val token = AppSession.getAccessToken(this)

        if (token.isBlank()) {
            showUsersStatus("Сначала войдите в аккаунт.")
            return
        }

        val baseUrl = AppSession.getBaseUrl(this)

        // The loading flag is set before the thread starts, so a loadMore or loadFirstPage in the
        // meantime sees it and does not start another request.
        isUsersLoading = true
        pendingReloadAfterCurrent = false
        setUsersLoading(true)
        showUsersStatus("")

        Thread {
            try {
                val contacts = UsersDirectoryApi.fetchContacts(
                    baseUrl = baseUrl,
                    accessToken = token
                )

                runOnUiThread {
                    syncContactsFromServer(contacts)
                    renderSortedUsers()
                    scrollUsersListToTop()
                    val hasVisibleUsers = filterUsersLocally(contactUsers, lastQuery).isNotEmpty()
                    showUsersStatus(if (hasVisibleUsers) "" else getString(R.string.contacts_empty))
                }
            } catch (e: Exception) {
                runOnUiThread {
                    showUsersStatus(e.message ?: getString(R.string.contacts_load_error))
                }
            } finally {
                // Cleanup is posted in finally, so the loading state is reset on both success and
                // failure.
                runOnUiThread {
                    isUsersLoading = false
                    setUsersLoading(false)
                    // A reload requested while this load was running is performed now.
                    if (pendingReloadAfterCurrent) {
                        pendingReloadAfterCurrent = false
                        loadFirstPage()
                    }
                }
            }
        }.start()
    }

}
