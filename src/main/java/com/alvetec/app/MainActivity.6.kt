package com.alvetec.app

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class MainActivity : AppCompatActivity() {

    private lateinit var authFormContainer: LinearLayout
    private lateinit var authorizedRootContainer: LinearLayout
    private lateinit var authorizedSubtitle: TextView
    private lateinit var authorizedTitle: TextView
    private lateinit var currentServerValue: TextView
    private lateinit var subtitleText: TextView
    private lateinit var titleText: TextView
    private lateinit var unauthorizedContainer: ScrollView
    private var currentUser: AuthApi.UserSession? = null
    private lateinit var currentUserAvatarLargeContainer: FrameLayout
    private lateinit var currentUserAvatarLarge: TextView
    private lateinit var currentUserAvatarLargeImage: ImageView
    private lateinit var profileAvatarButton: TextView
    private lateinit var profileAvatarButtonImage: ImageView
    private var usersPresenceSocket: UsersPresenceSocket? = null
    private var avatarUploadInProgress = false
    private var lastOpenedIncomingCallId = ""
    private var lastOpenedOutgoingCallId = ""

    private fun renderAuthorized(
        user: AuthApi.UserSession?,
        message: String = ""
    ) {
        // Both call-id markers are reset for every new session so a call id opened under an
        // earlier session does not block the same id from opening again.
        currentUser = user
        AppSession.saveCurrentUserIdDisplay(this, user?.userIdDisplay.orEmpty())
        lastOpenedOutgoingCallId = ""
        lastOpenedIncomingCallId = ""
        unauthorizedContainer.visibility = View.GONE
        authorizedRootContainer.visibility = View.VISIBLE
        clearUsersState(clearSearchInput = true)
        // Presence is cleared without rendering because the users screen is rebuilt just below.
        clearPresenceState(render = false)
        updateCurrentUserUi(user)
        openUsersScreen()
        // This flag is consumed once, so a profile reopen after a language change happens only on
        // the first render that follows it.
        if (AppSession.consumeOpenProfileAfterLanguageChange(this)) {
            openProfileScreen()
        }
        consumeOpenContactsTabRequestFromIntent()
        showUsersStatus(message)
        ensurePushRegistration()
        maybeRequestFullScreenIntentPermission()
        PrivateChatsRepository.ensureStarted(this)

        // The presence socket is kept across re-renders; a second connection is opened only when
        // none exists.
        if (usersPresenceSocket == null) {
            connectPresenceSocket()
        }

        refreshContacts(silent = true)
        loadFirstPage()
        // Outgoing call requests from the intent are handled last, after the session, push and
        // presence setup above.
        consumeOutgoingCallRequestFromIntent()
    }

    private fun renderUnauthorized(message: String = "") {
        // The socket and chat repository are torn down before the views change so no stale events
        // arrive for the logged-out user.
        clearPresenceSocketConnection()
        PrivateChatsRepository.clear()
        AppSession.clearCurrentUserIdDisplay(this)
        unauthorizedContainer.visibility = View.VISIBLE
        authorizedRootContainer.visibility = View.GONE
        titleText.text = getString(R.string.main_title)

        // With no app language chosen, the language gate replaces the login form entirely; nothing
        // below runs.
        if (AppSession.getAppLanguage(this).isBlank()) {
            renderLanguageSelectionGate()
            return
        }

        subtitleText.text = getString(R.string.main_subtitle_logged_out)

        authFormContainer.visibility = View.VISIBLE
        showAuthStage(
            animated = AppSession.consumeAnimateAuthAfterLanguageSelection(this)
        )
        setAuthLoading(false, message)
    }

    private fun updateCurrentUserUi(user: AuthApi.UserSession?) {
        val avatarText = buildUserCircleText(user)

        profileAvatarButton.text = avatarText
        currentUserAvatarLarge.text = avatarText
        renderCurrentUserAvatar(user)
        authorizedTitle.text = getString(
            R.string.authorized_as,
            user?.displayName() ?: getString(R.string.authorized_user_fallback)
        )
        authorizedSubtitle.text = buildAuthorizedSubtitle(user)
        currentServerValue.text = AppSession.getBaseUrl(this)
    }

    /**
     * Uses the first character of the first non-blank of username, login, then user id display.
     * For example, username "" and login "anna" gives "A"; if all three are blank the result is
     * "?".
     */
    private fun buildUserCircleText(user: AuthApi.UserSession?): String {
        val source = user?.username.orEmpty().ifBlank {
            user?.login.orEmpty()
        }.ifBlank {
            user?.userIdDisplay.orEmpty()
        }

        return source.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    }

    private fun renderCurrentUserAvatar(user: AuthApi.UserSession?) {
        val baseUrl = AppSession.getBaseUrl(this)
        val absoluteAvatarUrl = UsersDirectoryApi.buildAbsoluteUrl(
            baseUrl,
            user?.avatarUrl.orEmpty()
        )

        // A blank URL means no avatar, so both avatar views fall back to the letter.
        if (absoluteAvatarUrl.isBlank()) {
            showCurrentUserAvatarFallback()
            return
        }

        loadCurrentUserAvatarInto(
            absoluteAvatarUrl = absoluteAvatarUrl,
            imageView = profileAvatarButtonImage,
            fallbackView = profileAvatarButton
        )
        loadCurrentUserAvatarInto(
            absoluteAvatarUrl = absoluteAvatarUrl,
            imageView = currentUserAvatarLargeImage,
            fallbackView = currentUserAvatarLarge
        )
    }

    private fun loadCurrentUserAvatarInto(
        absoluteAvatarUrl: String,
        imageView: ImageView,
        fallbackView: TextView
    ) {
        // Cancel any earlier request bound to this view first, so a slow load for a previous user
        // cannot land after the new one. Until the new image arrives, the letter stays visible and
        // the image stays hidden.
        Glide.with(this).clear(imageView)
        imageView.setImageDrawable(null)
        imageView.visibility = View.INVISIBLE
        fallbackView.visibility = View.VISIBLE

        Glide.with(this)
            .load(absoluteAvatarUrl)
            .dontAnimate()
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Keep the letter placeholder when the avatar cannot be loaded.
                        imageView.setImageDrawable(null)
                        // INVISIBLE rather than GONE keeps the image view's size, so the letter
                        // placeholder stacked over it does not shift when the load ends.
                        imageView.visibility = View.INVISIBLE
                        fallbackView.visibility = View.VISIBLE
                        // Returning false lets Glide go on with its own failure handling for the
                        // target; the listener only switches visibility.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Swap to the image only once a drawable is ready, so a blank circle never
                        // shows in place of the letter.
                        imageView.visibility = View.VISIBLE
                        fallbackView.visibility = View.INVISIBLE
                        return false
                    }
                }
            )
            .into(imageView)
    }

    private fun showCurrentUserAvatarFallback() {
        Glide.with(this).clear(profileAvatarButtonImage)
        profileAvatarButtonImage.setImageDrawable(null)
        // With no avatar URL the image views are GONE, not INVISIBLE, since no load will ever fill
        // them.
        profileAvatarButtonImage.visibility = View.GONE
        profileAvatarButton.visibility = View.VISIBLE

        Glide.with(this).clear(currentUserAvatarLargeImage)
        currentUserAvatarLargeImage.setImageDrawable(null)
        currentUserAvatarLargeImage.visibility = View.GONE
        currentUserAvatarLarge.visibility = View.VISIBLE
    }

    /**
     * While an upload runs the large avatar is dimmed to 60% and stops taking clicks or focus, so
     * only one upload is started at a time.
     */
    private fun updateCurrentUserAvatarUploadState() {
        currentUserAvatarLargeContainer.apply {
            isEnabled = !avatarUploadInProgress
            isClickable = !avatarUploadInProgress
            isFocusable = !avatarUploadInProgress
            alpha = if (avatarUploadInProgress) 0.6f else 1f
        }
    }

    private fun uploadCurrentUserAvatar(uri: Uri) {
        // With no signed-in user there is nothing to attach the avatar to, so the call does
        // nothing.
        val snapshotUser = currentUser ?: return
        avatarUploadInProgress = true
        updateCurrentUserAvatarUploadState()
        Toast.makeText(
            this,
            "Загружаем аватар...",
            Toast.LENGTH_SHORT
        ).show()

        Thread {
            try {
                val result = AvatarUploadHelper.uploadSelectedAvatar(this, uri)
                runOnUiThread {
                    // The upload finishes on a worker thread after an unknown delay, so views are
                    // touched only while the activity is still alive.
                    if (!isFinishing && !isDestroyed) {
                        avatarUploadInProgress = false
                        // Re-read currentUser instead of reusing the snapshot, so a session change
                        // made while the upload ran is kept; the snapshot only applies if the
                        // session was cleared meanwhile.
                        val baseUser = currentUser ?: snapshotUser
                        // A blank URL from the server keeps the old avatar instead of erasing it.
                        val updatedUser = if (result.avatarUrl.isNotBlank()) {
                            baseUser.copy(avatarUrl = result.avatarUrl)
                        } else {
                            baseUser
                        }
                        currentUser = updatedUser
                        updateCurrentUserAvatarUploadState()
                        updateCurrentUserUi(currentUser)
                        Toast.makeText(
                            this,
                            "Аватар обновлён.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        avatarUploadInProgress = false
                        updateCurrentUserAvatarUploadState()
                        Toast.makeText(
                            this,
                            e.message ?: "Не удалось загрузить аватар.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }.start()
    }

    private fun buildAuthorizedSubtitle(user: AuthApi.UserSession?): String {
        val parts = mutableListOf<String>()

        val login = user?.login.orEmpty().trim()
        if (login.isNotBlank()) {
            parts += "@$login"
        }

        val role = user?.role.orEmpty().trim()
        if (role.isNotBlank()) {
            parts += role
        }

        val status = user?.status.orEmpty().trim()
        if (status.isNotBlank()) {
            parts += status
        }

        val userId = user?.userIdDisplay.orEmpty().trim()
        if (userId.isNotBlank()) {
            parts += getString(R.string.authorized_id_part, userId)
        }

        if (parts.isEmpty()) {
            return getString(R.string.authorized_ready)
        }

        return parts.joinToString(" • ")
    }

}
