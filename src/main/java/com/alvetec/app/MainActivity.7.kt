package com.alvetec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

// This file is one part of the MainActivity class. It holds the call widget,
// screen switching, profile result handling and contact management code.
// Members declared in other parts and used here:
//   private fun updateProfileLanguageUi()
//   private fun updateCurrentUserUi(user: AuthApi.UserSession)
//   private fun addContactUser(user: UsersDirectoryApi.DirectoryUser)
//   private fun removeContactUser(user: UsersDirectoryApi.DirectoryUser)
//   private fun upsertContactUser(user: UsersDirectoryApi.DirectoryUser, isManualContact: Boolean, hasPrivateChatHint: Boolean?)
//   private fun applyManualRemovalToContactUser(userIdDisplay: String)
//   private fun buildCallerInfoForOutgoingCall(): JSONObject
//   private fun refreshContacts(silent: Boolean)
//   private fun renderSortedUsers()
//   private fun computeIsOnline(user: UsersDirectoryApi.DirectoryUser): Boolean
//   private fun normalizeUid(value: String): String
//   private fun showUsersStatus(text: String)
class MainActivity : AppCompatActivity() {

    private lateinit var usersScreenContainer: LinearLayout
    private lateinit var profileScreenContainer: ScrollView
    private var currentUser: AuthApi.UserSession? = null

    private var pendingProfileLanguageTag: String? = null

    private var usersPresenceSocket: UsersPresenceSocket? = null
    private var listMode: String = "contacts"
    private val allUsers: MutableList<UsersDirectoryApi.DirectoryUser> = ArrayList()
    private val contactUsers: MutableList<UsersDirectoryApi.DirectoryUser> = ArrayList()
    private val contactIds: LinkedHashSet<String> = LinkedHashSet()
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null
    private val userProfileLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleUserProfileResult(result.resultCode, result.data)
        }
    private lateinit var activeCallMiniContainer: LinearLayout
    private lateinit var activeCallMiniAvatarButton: TextView
    private lateinit var activeCallMiniName: TextView
    private lateinit var activeCallMiniEndButton: ImageButton

    /**
     * A null state hides the widget and clears its texts. The end button is reset to visible so
     * the next non-null render starts from a known state.
     */
    private fun renderActiveCallMiniWidget(state: CallSessionManager.SessionState?) {
        if (state == null) {
            activeCallMiniContainer.visibility = View.GONE
            activeCallMiniAvatarButton.text = ""
            activeCallMiniName.text = ""
            activeCallMiniEndButton.visibility = View.VISIBLE
            return
        }

        val fallbackPeerName = when (state.screen) {
            CallSessionManager.Screen.INCOMING -> getString(R.string.incoming_call_widget_fallback_name)
            else -> getString(R.string.active_call_widget_fallback_name)
        }
        // A blank peer name falls back to a label that depends on the screen: the incoming text
        // for INCOMING, the active text for every other screen.
        val peerName = state.peerName.ifBlank { fallbackPeerName }

        activeCallMiniContainer.visibility = View.VISIBLE
        activeCallMiniAvatarButton.text = state.peerAvatarInitial.ifBlank { "?" }

        activeCallMiniName.text = if (state.screen == CallSessionManager.Screen.INCOMING) {
            getString(R.string.incoming_call_widget_label, peerName)
        } else {
            peerName
        }

        // Only the ACTIVE screen offers the end button. Incoming and other screens hide it.
        activeCallMiniEndButton.visibility =
            if (state.screen == CallSessionManager.Screen.ACTIVE) View.VISIBLE else View.GONE
    }

    private fun openUsersScreen() {
        usersScreenContainer.visibility = View.VISIBLE
        profileScreenContainer.visibility = View.GONE
    }

    private fun openProfileScreen() {
        usersScreenContainer.visibility = View.GONE
        profileScreenContainer.visibility = View.VISIBLE
        // The pending language is re-read from AppSession each time the profile opens, so a
        // selection that was not applied is discarded.
        pendingProfileLanguageTag = AppSession.getAppLanguage(this)
        updateProfileLanguageUi()
    }

    private fun showSectionStub(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.dialog_ok), null)
            .show()
    }

    private fun onUserClicked(item: UsersAdapter.RenderUser) {
        userProfileLauncher.launch(buildUserProfileIntent(item))
    }

    private fun buildUserProfileIntent(item: UsersAdapter.RenderUser): Intent {
        return Intent(this, UserProfileActivity::class.java).apply {
            putExtra("extra_username", item.user.username)
            putExtra("extra_avatar_url", item.user.avatarUrl)
            putExtra("extra_about_me", item.user.aboutMe)
            putExtra("extra_user_id_display", item.user.userIdDisplay)
            putExtra("extra_created_at_raw", item.user.createdAtRaw)
            putExtra("extra_is_contact", item.isContact)
            putExtra("extra_has_private_chat", item.hasPrivateChat)
            putExtra("extra_source", item.user.source)
            putExtra("extra_private_chat_id", item.user.privateChatId)
            putExtra("extra_current_user_id", currentUser?.userIdDisplay.orEmpty())
            // The display name falls back from username to login to user id, each step skipped
            // when blank.
            putExtra(
                "extra_current_username",
                currentUser?.username.orEmpty().ifBlank { currentUser?.login.orEmpty() }.ifBlank {
                    currentUser?.userIdDisplay.orEmpty()
                }
            )
            putExtra("extra_current_avatar_url", currentUser?.avatarUrl.orEmpty())
        }
    }

    /**
     * Cancelled results and results without data are dropped before any extras are read, so the
     * codes below act only on an intent that carries a user.
     */
    private fun handleUserProfileResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) return
        // A result whose user id is blank after trimming yields no user, so none of the actions
        // run.
        val user = buildUserFromProfileResult(data) ?: return
        // Result codes set by UserProfileActivity
        when (resultCode) {
            // Codes outside 102..106, including RESULT_OK, match no branch and are ignored.
            102 -> startOutgoingCallToUser(user)
            103 -> addContactUser(user)
            104 -> removeContactUser(user)
            105 -> applyCurrentUserProfileUpdate(user)
            106 -> applyContactStateChangeFromProfile(user)
        }
    }

    /**
     * Only merges into the signed-in session when the returned id equals the current id after
     * trimming. A blank current id never matches, so another user's profile cannot overwrite this
     * one.
     */
    private fun applyCurrentUserProfileUpdate(user: UsersDirectoryApi.DirectoryUser) {
        val current = currentUser ?: return
        val currentId = current.userIdDisplay.trim()
        val updatedId = user.userIdDisplay.trim()
        if (currentId.isBlank() || currentId != updatedId) return

        // Blank incoming fields keep the current values, so a partial result cannot clear a
        // username, avatar or about text.
        currentUser = current.copy(
            username = user.username.ifBlank { current.username },
            avatarUrl = user.avatarUrl.ifBlank { current.avatarUrl },
            aboutMe = user.aboutMe.ifBlank { current.aboutMe }
        )
        // Cannot return here because currentUser was assigned a non-null copy just above. The
        // elvis only satisfies the nullable type.
        updateCurrentUserUi(currentUser ?: return)
        showUsersStatus(getString(R.string.profile_updated_status))
    }

    /**
     * Missing string extras become empty strings and missing flags become false. The online and
     * last-activity extras are not sent by buildUserProfileIntent, so they default unless the
     * result sets them.
     */
    private fun buildUserFromProfileResult(data: Intent): UsersDirectoryApi.DirectoryUser? {
        val userIdDisplay = data.getStringExtra("extra_user_id_display").orEmpty().trim()
        if (userIdDisplay.isBlank()) return null
        return UsersDirectoryApi.DirectoryUser(
            username = data.getStringExtra("extra_username").orEmpty(),
            avatarUrl = data.getStringExtra("extra_avatar_url").orEmpty(),
            aboutMe = data.getStringExtra("extra_about_me").orEmpty(),
            userIdDisplay = userIdDisplay,
            createdAtRaw = data.getStringExtra("extra_created_at_raw").orEmpty(),
            apiOnline = data.getBooleanExtra("extra_api_online", false),
            lastPlatformActivityRaw = data.getStringExtra("extra_last_platform_activity_raw").orEmpty(),
            isManualContact = data.getBooleanExtra("extra_is_contact", false),
            hasPrivateChat = data.getBooleanExtra("extra_has_private_chat", false),
            source = data.getStringExtra("extra_source").orEmpty(),
            privateChatId = data.getStringExtra("extra_private_chat_id").orEmpty()
        )
    }

    /**
     * Contact membership follows isManualContact alone: true adds the normalized id and upserts
     * the user, false removes the id and strips the manual flag from the contact entry.
     */
    private fun applyContactStateChangeFromProfile(user: UsersDirectoryApi.DirectoryUser) {
        val normalizedTargetId = normalizeUid(user.userIdDisplay)
        if (normalizedTargetId.isBlank()) return

        // The stored source is rebuilt from the two flags and not taken from the result's own
        // source string.
        val normalizedSource = buildContactSourceValue(user.isManualContact, user.hasPrivateChat)
        if (user.isManualContact) {
            contactIds.add(normalizedTargetId)
            upsertContactUser(user.copy(source = normalizedSource), isManualContact = true, hasPrivateChatHint = user.hasPrivateChat)
        } else {
            contactIds.remove(normalizedTargetId)
            applyManualRemovalToContactUser(user.userIdDisplay)
        }

        // Ids are matched in normalized form, so an entry whose raw id differs only in the way
        // normalizeUid erases is still updated.
        val index = allUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == normalizedTargetId }
        if (index >= 0) {
            val existing = allUsers[index]
            // Blank text fields keep the existing values. apiOnline is ORed, so a result never
            // turns a user offline. The contact flags and source always take the new values.
            allUsers[index] = existing.copy(
                username = user.username.ifBlank { existing.username },
                avatarUrl = user.avatarUrl.ifBlank { existing.avatarUrl },
                aboutMe = user.aboutMe.ifBlank { existing.aboutMe },
                createdAtRaw = user.createdAtRaw.ifBlank { existing.createdAtRaw },
                apiOnline = user.apiOnline || existing.apiOnline,
                lastPlatformActivityRaw = user.lastPlatformActivityRaw.ifBlank { existing.lastPlatformActivityRaw },
                isManualContact = user.isManualContact,
                hasPrivateChat = user.hasPrivateChat,
                source = normalizedSource,
                privateChatId = user.privateChatId.ifBlank { existing.privateChatId }
            )
        }

        // The list is re-rendered before the silent refresh, so the change shows at once, without
        // waiting for the refresh.
        renderSortedUsers()
        refreshContacts(silent = true)

        // The empty-contacts notice is shown only in contacts mode. Otherwise any previous status
        // line is cleared.
        if (listMode == "contacts" && contactUsers.isEmpty()) {
            showUsersStatus(getString(R.string.contacts_empty))
        } else {
            showUsersStatus("")
        }
    }
    /**
     * Maps the two flags to a source tag. With true and true it gives "both", with only the manual
     * flag "manual", with only the chat flag "private_chat", and with neither an empty string.
     */
    private fun buildContactSourceValue(isManualContact: Boolean, hasPrivateChat: Boolean): String {
        return when {
            isManualContact && hasPrivateChat -> "both"
            isManualContact -> "manual"
            hasPrivateChat -> "private_chat"
            else -> ""
        }
    }

    /**
     * Checks run in order: blank target, then calling oneself, then no socket. Each one stops
     * early, before any state changes.
     */
    private fun startOutgoingCallToUser(user: UsersDirectoryApi.DirectoryUser) {
        val selfId = currentUser?.userIdDisplay.orEmpty().trim()
        val targetId = user.userIdDisplay.trim()
        if (targetId.isBlank()) {
            showUsersStatus(getString(R.string.call_target_unknown))
            return
        }
        // The self check is skipped when the session id is blank, so an unknown self id cannot
        // block every call.
        if (selfId.isNotBlank() && selfId == targetId) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.call_self_title))
                .setMessage(getString(R.string.call_self_message))
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .show()
            return
        }
        val socket = usersPresenceSocket
        if (socket == null) {
            showUsersStatus(getString(R.string.call_no_connection))
            return
        }

        // The pending target is set before the socket send and cleared if the send is refused, so
        // it is left set only after an accepted request.
        pendingOutgoingTarget = user
        val targetName = user.username.ifBlank { user.userIdDisplay }
        showUsersStatus(
            if (computeIsOnline(user)) {
                getString(R.string.call_start_online, targetName)
            } else {
                getString(R.string.call_start_offline, targetName)
            }
        )

        // The call type is always "audio" here. The caller info object is built fresh for each
        // attempt.
        val accepted = socket.startOutgoingCall(targetId, "audio", buildCallerInfoForOutgoingCall())
        if (!accepted) {
            pendingOutgoingTarget = null
            showUsersStatus(getString(R.string.call_start_socket_error))
        }
    }

    private fun onContactToggleClicked(item: UsersAdapter.RenderUser) {
        val user = item.user
        val targetId = user.userIdDisplay.trim()
        if (targetId.isBlank()) {
            showUsersStatus(getString(R.string.contact_target_unknown))
            return
        }
        val selfId = currentUser?.userIdDisplay.orEmpty().trim()
        // A contact toggle on oneself is refused only when the session id is known, the same rule
        // as for calls.
        if (selfId.isNotBlank() && selfId == targetId) {
            showUsersStatus(getString(R.string.contact_add_self_error))
            return
        }

        val label = user.username.ifBlank { user.userIdDisplay }
        // Adding and removing a contact both require confirmation. Cancel leaves the contact list
        // unchanged.
        if (item.isContact) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.contacts_remove_title))
                .setMessage(getString(R.string.contacts_remove_message, label))
                .setPositiveButton(getString(R.string.contacts_remove_confirm)) { _, _ ->
                    removeContactUser(user)
                }
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.contacts_add_title))
                .setMessage(getString(R.string.contacts_add_message, label))
                .setPositiveButton(getString(R.string.contacts_add_confirm)) { _, _ ->
                    addContactUser(user)
                }
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show()
        }
    }

}
