package com.alvetec.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var serverUrlToggleButton: Button
    private lateinit var usersSearchInput: EditText
    private lateinit var usersAdapter: UsersAdapter
    private var usersPresenceSocket: UsersPresenceSocket? = null

    private var lastOpenedIncomingCallId: String = ""
    private var lastOpenedOutgoingCallId: String = ""
    private var lastShownReadyUpdateVersionCode: Long = -1L
    private var appUpdateDialog: AlertDialog? = null

    private lateinit var allUsers: MutableList<UsersDirectoryApi.DirectoryUser>
    private lateinit var contactUsers: MutableList<UsersDirectoryApi.DirectoryUser>
    private lateinit var contactIds: MutableSet<String>
    private lateinit var lastRenderedUsers: List<UsersDirectoryApi.DirectoryUser>

    private lateinit var lastQuery: String
    private lateinit var sortMode: String
    private lateinit var listMode: String
    private var hasMoreUsers: Boolean = false
    private var page: Int = 0
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null

    // presence
    private var presenceReady: Boolean = false
    private val presenceOnlineSet: MutableSet<String> = mutableSetOf()
    private val prevOnlineSet: MutableSet<String> = mutableSetOf()

    // global top online (max 6)
    private var topOnlineIds: MutableList<String> = mutableListOf()
    private val topOnlineUsersById: MutableMap<String, UsersDirectoryApi.DirectoryUser> =
        mutableMapOf()
    private val topOnlineLoading: MutableSet<String> = mutableSetOf()

    private lateinit var presenceSocketListener: UsersPresenceSocket.Listener

    /**
     * Cache first, then the loaded directory page, then a placeholder shown under the bare id
     * while a background fetch fills the cache; order in the result follows topOnlineIds.
     */
    private fun buildTopOnlineUsers(): List<UsersDirectoryApi.DirectoryUser> {
        val result = mutableListOf<UsersDirectoryApi.DirectoryUser>()
        topOnlineIds.forEach { raw ->
            val uid = normalizeUid(raw)
            if (uid.isBlank()) return@forEach

            val cached = topOnlineUsersById[uid]
            if (cached != null) {
                result.add(cached)
                return@forEach
            }

            val local = getFromAllUsersById(uid)
            if (local != null) {
                topOnlineUsersById[uid] = local
                result.add(local)
                return@forEach
            }

            result.add(makePlaceholderUser(uid))
            ensureTopOnlineUserLoaded(uid)
        }
        return result
    }

    private fun getFromAllUsersById(uid: String): UsersDirectoryApi.DirectoryUser? {
        return allUsers.firstOrNull { normalizeUid(it.userIdDisplay) == uid }
    }

    private fun makePlaceholderUser(uid: String): UsersDirectoryApi.DirectoryUser {
        return UsersDirectoryApi.DirectoryUser(
            userIdDisplay = uid,
            userUuid = "",
            userType = "",
            username = uid,
            userIdFolder = "",
            online = true
        )
    }

    /**
     * Idempotent per uid: a cached user, a local hit or an in-flight fetch all return early, so
     * repeated renders start at most one thread per id.
     */
    private fun ensureTopOnlineUserLoaded(uid: String) {
        val clean = normalizeUid(uid)
        if (clean.isBlank()) return
        if (topOnlineUsersById.containsKey(clean)) return

        val local = getFromAllUsersById(clean)
        if (local != null) {
            topOnlineUsersById[clean] = local
            return
        }

        if (topOnlineLoading.contains(clean)) return
        topOnlineLoading.add(clean)

        val baseUrl = AppSession.getBaseUrl(this)
        // The network call runs off the main thread; all writes to the maps and sets happen back
        // on the UI thread, so those collections are only touched from one thread.
        Thread {
            try {
                val u = UsersDirectoryApi.fetchUserByIdDisplay(baseUrl, clean)
                if (u != null) {
                    runOnUiThread {
                        topOnlineUsersById[clean] = u
                        // A late fetch result re-renders with whichever ordering is currently
                        // active; a null user leaves the placeholder in place.
                        if (shouldUseLiveOnlineOrdering()) {
                            renderSortedUsers()
                        } else {
                            renderPresenceOnlyPreservingOrder()
                        }
                    }
                }
            } catch (_: Exception) {
                // ignore
            } finally {
                // Removed in finally so a failed or empty fetch can be retried on a later presence
                // update.
                runOnUiThread { topOnlineLoading.remove(clean) }
            }
        }.start()
    }

    private fun applyPresenceSnapshot(online: List<String>) {
        val cleanOnline = online.map { normalizeUid(it) }.filter { it.isNotBlank() }
        val next = cleanOnline.toSet()

        presenceReady = true
        presenceOnlineSet.clear()
        presenceOnlineSet.addAll(next)

        updateTopOnlineFromPresence(next, cleanOnline)

        if (shouldUseLiveOnlineOrdering()) {
            renderSortedUsers()
        } else {
            renderPresenceOnlyPreservingOrder()
        }
    }

    private fun applyPresenceDelta(userIdDisplay: String, online: Boolean) {
        val uid = normalizeUid(userIdDisplay)
        if (uid.isBlank()) return

        // Works on a copy so updateTopOnlineFromPresence sees the new set while prevOnlineSet
        // still holds the old one for detecting newly online ids.
        val next = presenceOnlineSet.toMutableSet()
        if (online) next.add(uid) else next.remove(uid)

        presenceReady = true
        presenceOnlineSet.clear()
        presenceOnlineSet.addAll(next)

        // A set has no arrival order, so for a delta the fill step draws from an arbitrary order;
        // the newly online id is still put first by the new-ones step.
        updateTopOnlineFromPresence(next, next.toList())

        if (shouldUseLiveOnlineOrdering()) {
            renderSortedUsers()
        } else {
            renderPresenceOnlyPreservingOrder()
        }
    }

    private fun updateTopOnlineFromPresence(nextSet: Set<String>, onlineArr: List<String>) {
        // keep only still-online ids
        topOnlineIds = topOnlineIds.filter { nextSet.contains(it) }.toMutableList()

        // Only true before any presence has been seen or after every top id dropped offline;
        // prevOnlineSet is filled at the end of each update, so later calls take the incremental
        // path.
        val isFirst = prevOnlineSet.isEmpty() && topOnlineIds.isEmpty()
        if (isFirst) {
            // First snapshot, or every top id went offline: seed from the last six entries of the
            // snapshot order, newest last so reversed puts it first. With online [a,b,c,d,e,f,g,h]
            // the top list becomes [h,g,f,e,d,c].
            topOnlineIds = onlineArr.takeLast(6).reversed().toMutableList()
            prevOnlineSet.clear()
            prevOnlineSet.addAll(nextSet)
            topOnlineIds.forEach { ensureTopOnlineUserLoaded(it) }
            return
        }

        // Ids not present in the previous set count as newly online; each is moved to the front,
        // so the last new id in onlineArr ends up first.
        val newOnes = onlineArr.filter { !prevOnlineSet.contains(it) }
        newOnes.forEach { id ->
            topOnlineIds = topOnlineIds.filter { it != id }.toMutableList()
            topOnlineIds.add(0, id)
        }

        // Fill remaining slots from the end of onlineArr backwards, skipping ids already listed,
        // until six are held.
        var i = onlineArr.size - 1
        while (i >= 0 && topOnlineIds.size < 6) {
            val id = onlineArr[i]
            if (!topOnlineIds.contains(id)) topOnlineIds.add(id)
            i--
        }

        // New arrivals can push the list past six, so it is cut back to six here before the
        // previous set is updated.
        topOnlineIds = topOnlineIds.take(6).toMutableList()
        prevOnlineSet.clear()
        prevOnlineSet.addAll(nextSet)
        topOnlineIds.forEach { ensureTopOnlineUserLoaded(it) }
    }

    /**
     * Resets every presence structure together; leaving prevOnlineSet filled would make the next
     * snapshot look like deltas instead of a first seed.
     */
    private fun clearPresenceState(render: Boolean) {
        presenceReady = false
        presenceOnlineSet.clear()
        prevOnlineSet.clear()
        topOnlineIds.clear()
        topOnlineUsersById.clear()
        // Pending fetches still finish and may write into topOnlineUsersById after this clear.
        topOnlineLoading.clear()
        if (render) {
            renderSortedUsers()
        }
    }

    /**
     * Restores defaults: page 0, "online" sort, "all" list, and hasMoreUsers true so the next load
     * can page again.
     */
    private fun clearUsersState(clearSearchInput: Boolean) {
        allUsers.clear()
        contactUsers.clear()
        contactIds.clear()
        lastRenderedUsers = emptyList()

        page = 0
        lastQuery = ""
        sortMode = "online"
        listMode = "all"
        hasMoreUsers = true

        updateSortButtons()
        updateListModeButtons()

        usersAdapter.submitList(emptyList())
        showUsersStatus("")

        if (clearSearchInput) {
            usersSearchInput.setText("")
        }
    }

    private fun connectPresenceSocket() {
        usersPresenceSocket = AppSession.acquireUsersPresenceSocket(this, presenceSocketListener)
        AppSession.markUsersPresenceUiVisible(presenceSocketListener)
    }

    /**
     * Listener is detached before release so no callback reaches this activity after the socket is
     * handed back.
     */
    private fun disconnectPresenceSocket() {
        AppSession.markUsersPresenceUiHidden(presenceSocketListener)
        usersPresenceSocket?.removeListener(presenceSocketListener)
        AppSession.releaseUsersPresenceSocket(presenceSocketListener)
        usersPresenceSocket = null
    }

    /**
     * Also drops the shared socket held by AppSession, not just this screen's use of it.
     */
    private fun clearPresenceSocketConnection() {
        disconnectPresenceSocket()
        AppSession.clearUsersPresenceSocket()
    }

    private fun openIncomingCallScreen(
        callId: String,
        callType: String,
        callerName: String,
        callerId: String,
        callerAvatarUrl: String,
        signalingMode: String
    ) {
        val safeCallId = callId.trim()
        if (safeCallId.isBlank()) return
        // The same call id arriving twice, for example from a push and the socket, opens the
        // screen only once.
        if (lastOpenedIncomingCallId == safeCallId) return
        lastOpenedIncomingCallId = safeCallId

        startActivity(
            Intent(this, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("callId", safeCallId)
                putExtra("callType", callType.trim().ifEmpty { "audio" })
                putExtra(
                    "callerName",
                    callerName.trim().ifEmpty { getString(R.string.incoming_call_fallback_name) }
                )
                putExtra("callerId", callerId.trim())
                putExtra("callerAvatarUrl", callerAvatarUrl.trim())
                putExtra("signalingMode", signalingMode.trim().ifEmpty { "call2" })
                // The same value is sent under both keys.
                putExtra("protocol", signalingMode.trim().ifEmpty { "call2" })
                putExtra("openIncomingCall", true)
            }
        )
    }

    private fun openOutgoingCallScreen(
        callId: String,
        callType: String,
        targetUser: UsersDirectoryApi.DirectoryUser
    ) {
        val safeCallId = callId.trim()
        if (safeCallId.isBlank()) return
        // Also clears the pending target so a repeated accept for the same call does not reopen
        // the screen.
        if (lastOpenedOutgoingCallId == safeCallId) return
        lastOpenedOutgoingCallId = safeCallId
        pendingOutgoingTarget = null
        showUsersStatus("")

        startActivity(
            Intent(this, ActiveCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("callId", safeCallId)
                putExtra("callType", callType.trim().ifEmpty { "audio" })
                putExtra(
                    "callerName",
                    targetUser.username.ifBlank { targetUser.userIdDisplay }
                )
                putExtra("callerId", targetUser.userIdDisplay.trim())
                putExtra("callerAvatarUrl", targetUser.avatarUrl.trim())
                putExtra("extra_return_screen", "main")

            }
        )
    }

    private fun maybeCheckForAppUpdate() {
        AppUpdateManager.checkAndDownloadInBackground(applicationContext) {
            // Callback can arrive after the activity is finishing; showing a dialog then would
            // need a live window.
            if (isFinishing) return@checkAndDownloadInBackground
            maybeShowReadyUpdateDialog(force = true)
        }
    }

    private fun maybeShowReadyUpdateDialog(force: Boolean) {
        val readyUpdate = AppUpdateManager.getReadyUpdate(this) ?: return
        val dialog = appUpdateDialog
        // Never stacks a second dialog over a visible one, even when forced.
        if (dialog != null && dialog.isShowing) return
        // Without force, a version already shown once is not offered again this session.
        if (!force && lastShownReadyUpdateVersionCode == readyUpdate.versionCode) return

        lastShownReadyUpdateVersionCode = readyUpdate.versionCode
        val dialogView = layoutInflater.inflate(R.layout.dialog_app_update, null)
        val titleView = dialogView.findViewById<TextView>(R.id.appUpdateDialogTitle)
        val messageView = dialogView.findViewById<TextView>(R.id.appUpdateDialogMessage)
        val versionView = dialogView.findViewById<TextView>(R.id.appUpdateDialogVersion)
        val laterButton = dialogView.findViewById<Button>(R.id.appUpdateDialogLaterButton)
        val updateButton = dialogView.findViewById<Button>(R.id.appUpdateDialogUpdateButton)

        val language = AppSession.getAppLanguage(this)
            .trim()
            .ifEmpty { Locale.getDefault().toLanguageTag() }

        titleView.text = readyUpdate.localizedTitle(language).ifBlank { getString(R.string.update_available_title) }
        messageView.text = readyUpdate.localizedMessage(language).ifBlank { getString(R.string.update_available_message) }
        if (readyUpdate.versionName.isNotBlank()) {
            versionView.visibility = View.VISIBLE
            versionView.text = getString(R.string.update_version_prefix) + readyUpdate.versionName
        } else {
            versionView.visibility = View.GONE
            versionView.text = ""
        }
        // Mandatory updates hide "later" and block back and outside-touch dismissal.
        laterButton.visibility = if (readyUpdate.mandatory) View.GONE else View.VISIBLE

        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!readyUpdate.mandatory)
        val created = builder.create()
        created.setCanceledOnTouchOutside(!readyUpdate.mandatory)
        created.setOnShowListener {
            created.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        created.setOnDismissListener {
            // Only clears the field if it still points at this dialog, so a newer dialog's
            // reference is not lost.
            if (appUpdateDialog === created) {
                appUpdateDialog = null
            }
        }
        laterButton.setOnClickListener {
            created.dismiss()
        }
        updateButton.setOnClickListener {
            created.dismiss()
            when (AppUpdateManager.installReadyUpdate(this)) {
                AppUpdateManager.InstallResult.OPENED_SETTINGS -> {
                    // Resetting the marker lets the same version be offered again once the user
                    // returns from the install-permission settings.
                    lastShownReadyUpdateVersionCode = -1L
                }
                else -> Unit
            }
        }
        appUpdateDialog = created
        created.show()
    }

    private fun persistBaseUrl(showError: Boolean = true): String? {
        val raw = serverUrlInput.text?.toString().orEmpty()
        val normalized = normalizeBaseUrl(raw)
        if (normalized.isBlank()) {
            if (showError) showMessage(getString(R.string.auth_enter_server_url))
            return null
        }
        AppSession.saveBaseUrl(this, normalized)
        return normalized
    }

    private fun normalizeBaseUrl(raw: String): String {
        return raw
            .trim()
            .trimEnd('/')
    }

    private fun updateServerUrlToggleButtonLabel() {
        val current = normalizeBaseUrl(serverUrlInput.text?.toString().orEmpty())
        // Compared after normalizing, so a trailing slash or different case still counts as the
        // local address.
        serverUrlToggleButton.text = if (
            current.equals("http://127.0.0.1:3000", ignoreCase = true)
        ) {
            getString(R.string.server_url_toggle_to_live)
        } else {
            getString(R.string.server_url_toggle_to_local)
        }
    }
}
