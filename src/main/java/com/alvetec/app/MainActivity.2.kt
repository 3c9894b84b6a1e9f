package com.alvetec.app

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {
    private lateinit var unauthorizedContainer: ScrollView
    private lateinit var authorizedRootContainer: LinearLayout
    private lateinit var usersScreenContainer: LinearLayout
    private lateinit var profileScreenContainer: ScrollView
    private lateinit var titleText: TextView
    private lateinit var languageSelectionContainer: LinearLayout
    private lateinit var languageEnglishOption: LinearLayout
    private lateinit var languageEnglishCheck: TextView
    private lateinit var languageRussianOption: LinearLayout
    private lateinit var languageRussianCheck: TextView
    private lateinit var languageContinueButton: Button
    private lateinit var authStageContainer: LinearLayout
    private lateinit var subtitleText: TextView
    private lateinit var messageText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var serverUrlRow: LinearLayout
    private lateinit var serverUrlLayout: TextInputLayout
    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var serverUrlToggleButton: Button
    private lateinit var authFormsSwitcher: FrameLayout
    private lateinit var loginFormContainer: LinearLayout
    private lateinit var registerFormContainer: LinearLayout
    private lateinit var loginIdentifierLayout: TextInputLayout
    private lateinit var loginIdentifierInput: TextInputEditText
    private lateinit var loginPasswordInput: TextInputEditText
    private lateinit var registerIdentifierLayout: TextInputLayout
    private lateinit var registerIdentifierInput: TextInputEditText
    private lateinit var registerPasswordInput: TextInputEditText
    private lateinit var authFormContainer: LinearLayout
    private lateinit var authButtonsRow: LinearLayout
    private lateinit var loginButtonSlot: FrameLayout
    private lateinit var registerButtonSlot: FrameLayout
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var profileAvatarButtonContainer: FrameLayout
    private lateinit var profileAvatarButton: TextView
    private lateinit var profileAvatarButtonImage: ImageView
    private lateinit var activeCallMiniContainer: LinearLayout
    private lateinit var activeCallMiniAvatarButton: TextView
    private lateinit var activeCallMiniName: TextView
    private lateinit var activeCallMiniEndButton: ImageButton
    private lateinit var usersTabContactsButton: Button
    private lateinit var usersTabAllButton: Button
    private lateinit var usersSearchInput: EditText
    private lateinit var usersSearchButton: Button
    private lateinit var usersSortOnlineButton: Button
    private lateinit var usersSortNewButton: Button
    private lateinit var usersSortAzButton: Button
    private lateinit var usersStatusMessage: TextView
    private lateinit var usersProgressBar: ProgressBar
    private lateinit var usersRecyclerView: RecyclerView
    private lateinit var profileBackButton: Button
    private lateinit var currentUserAvatarLargeContainer: FrameLayout
    private lateinit var currentUserAvatarLarge: TextView
    private lateinit var currentUserAvatarLargeImage: ImageView
    private lateinit var authorizedTitle: TextView
    private lateinit var authorizedSubtitle: TextView
    private lateinit var currentServerValue: TextView
    private lateinit var profileLanguageEnglishOption: LinearLayout
    private lateinit var profileLanguageEnglishCheck: TextView
    private lateinit var profileLanguageRussianOption: LinearLayout
    private lateinit var profileLanguageRussianCheck: TextView
    private lateinit var profileLanguageApplyButton: Button
    private lateinit var logoutButton: Button
    private val usersAdapter = UsersAdapter()
    private var currentUser: AuthApi.UserSession? = null
    private var listMode: String = "contacts"
    private var hasMoreUsers: Boolean = false
    private var isUsersLoading: Boolean = false
    private var usersPresenceSocket: UsersPresenceSocket? = null

    /**
     * Turns a pending outgoing-call request carried in the activity intent into a call. It needs a
     * non-blank target id, a non-blank access token and a signed-in user. If the user or token is
     * missing, it returns before the extras are removed, so the request stays in the intent and a
     * later call can still act on it.
     */
    private fun consumeOutgoingCallRequestFromIntent() {
        val targetIntent = intent ?: return
        val targetUserIdDisplay = targetIntent.getStringExtra("extra_request_outgoing_call_user_id_display")
            .orEmpty()
            .trim()
        // A missing extra becomes an empty string through orEmpty, and whitespace is trimmed, so
        // an absent id and a whitespace-only id are both ignored here.
        if (targetUserIdDisplay.isBlank()) {
            return
        }

        val authToken = AppSession.getAccessToken(this).trim()
        val currentUserId = currentUser?.userIdDisplay.orEmpty().trim()
        if (authToken.isBlank() || currentUserId.isBlank()) {
            return
        }

        val targetUsername = targetIntent.getStringExtra("extra_request_outgoing_call_username").orEmpty()
        val targetAvatarUrl = targetIntent.getStringExtra("extra_request_outgoing_call_avatar_url").orEmpty()
        // The extras are stripped and the intent is stored back before the call starts. A later
        // pass over the same intent then finds no target id and cannot start a second call.
        targetIntent.removeExtra("extra_request_outgoing_call_user_id_display")
        targetIntent.removeExtra("extra_request_outgoing_call_username")
        targetIntent.removeExtra("extra_request_outgoing_call_avatar_url")
        setIntent(targetIntent)

        // Fall back to a minimal entry built from the intent extras.
        val targetUser = findUserByIdDisplay(targetUserIdDisplay)
            ?: UsersDirectoryApi.DirectoryUser(
                targetUsername,
                targetAvatarUrl,
                "",
                targetUserIdDisplay,
                "",
                false
            )

        // The users screen is shown first so the call starts from that screen. The presence socket
        // is only created when none exists, so a repeated request never opens a second connection.
        openUsersScreen()
        if (usersPresenceSocket == null) {
            connectPresenceSocket()
        }
        startOutgoingCallToUser(targetUser)
    }

    /**
     * Returns true only when the contacts-tab flag was set and has just been consumed, and false
     * when there is no intent or no flag. The flag is removed and the intent stored back, so the
     * tab switch happens once per request.
     */
    private fun consumeOpenContactsTabRequestFromIntent(): Boolean {
        val targetIntent = intent ?: return false
        if (!targetIntent.getBooleanExtra("extra_open_contacts_tab", false)) {
            return false
        }

        targetIntent.removeExtra("extra_open_contacts_tab")
        setIntent(targetIntent)

        openUsersScreen()
        // The mode buttons are only refreshed when the mode actually changes. Opening contacts
        // while already in contacts just shows the screen.
        if (listMode != "contacts") {
            listMode = "contacts"
            updateListModeButtons()
        }
        return true
    }

    /**
     * Resolves every lateinit view from the layout. This must run before any other method touches
     * these fields, or Kotlin throws UninitializedPropertyAccessException. Each id must exist in
     * the inflated layout with the matching view type.
     */
    private fun bindViews(): Unit {
        unauthorizedContainer = findViewById<ScrollView>(R.id.unauthorizedContainer)
        authorizedRootContainer = findViewById<LinearLayout>(R.id.authorizedRootContainer)
        usersScreenContainer = findViewById<LinearLayout>(R.id.usersScreenContainer)
        profileScreenContainer = findViewById<ScrollView>(R.id.profileScreenContainer)
        titleText = findViewById<TextView>(R.id.titleText)
        languageSelectionContainer = findViewById<LinearLayout>(R.id.languageSelectionContainer)
        languageEnglishOption = findViewById<LinearLayout>(R.id.languageEnglishOption)
        languageEnglishCheck = findViewById<TextView>(R.id.languageEnglishCheck)
        languageRussianOption = findViewById<LinearLayout>(R.id.languageRussianOption)
        languageRussianCheck = findViewById<TextView>(R.id.languageRussianCheck)
        languageContinueButton = findViewById<Button>(R.id.languageContinueButton)
        authStageContainer = findViewById<LinearLayout>(R.id.authStageContainer)
        subtitleText = findViewById<TextView>(R.id.subtitleText)
        messageText = findViewById<TextView>(R.id.messageText)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        serverUrlRow = findViewById<LinearLayout>(R.id.serverUrlRow)
        serverUrlLayout = findViewById<TextInputLayout>(R.id.serverUrlLayout)
        serverUrlInput = findViewById<TextInputEditText>(R.id.serverUrlInput)
        serverUrlToggleButton = findViewById<Button>(R.id.serverUrlToggleButton)
        authFormsSwitcher = findViewById<FrameLayout>(R.id.authFormsSwitcher)
        loginFormContainer = findViewById<LinearLayout>(R.id.loginFormContainer)
        registerFormContainer = findViewById<LinearLayout>(R.id.registerFormContainer)
        loginIdentifierLayout = findViewById<TextInputLayout>(R.id.loginIdentifierLayout)
        loginIdentifierInput = findViewById<TextInputEditText>(R.id.loginIdentifierInput)
        loginPasswordInput = findViewById<TextInputEditText>(R.id.loginPasswordInput)
        registerIdentifierLayout = findViewById<TextInputLayout>(R.id.registerIdentifierLayout)
        registerIdentifierInput = findViewById<TextInputEditText>(R.id.registerIdentifierInput)
        registerPasswordInput = findViewById<TextInputEditText>(R.id.registerPasswordInput)
        authFormContainer = findViewById<LinearLayout>(R.id.authFormContainer)
        authButtonsRow = findViewById<LinearLayout>(R.id.authButtonsRow)
        loginButtonSlot = findViewById<FrameLayout>(R.id.loginButtonSlot)
        registerButtonSlot = findViewById<FrameLayout>(R.id.registerButtonSlot)
        loginButton = findViewById<Button>(R.id.loginButton)
        registerButton = findViewById<Button>(R.id.registerButton)
        profileAvatarButtonContainer = findViewById<FrameLayout>(R.id.profileAvatarButtonContainer)
        profileAvatarButton = findViewById<TextView>(R.id.profileAvatarButton)
        profileAvatarButtonImage = findViewById<ImageView>(R.id.profileAvatarButtonImage)
        activeCallMiniContainer = findViewById<LinearLayout>(R.id.activeCallMiniContainer)
        activeCallMiniAvatarButton = findViewById<TextView>(R.id.activeCallMiniAvatarButton)
        activeCallMiniName = findViewById<TextView>(R.id.activeCallMiniName)
        activeCallMiniEndButton = findViewById<ImageButton>(R.id.activeCallMiniEndButton)
        usersTabContactsButton = findViewById<Button>(R.id.usersTabContactsButton)
        usersTabAllButton = findViewById<Button>(R.id.usersTabAllButton)
        usersSearchInput = findViewById<EditText>(R.id.usersSearchInput)
        usersSearchButton = findViewById<Button>(R.id.usersSearchButton)
        usersSortOnlineButton = findViewById<Button>(R.id.usersSortOnlineButton)
        usersSortNewButton = findViewById<Button>(R.id.usersSortNewButton)
        usersSortAzButton = findViewById<Button>(R.id.usersSortAzButton)
        usersStatusMessage = findViewById<TextView>(R.id.usersStatusMessage)
        usersProgressBar = findViewById<ProgressBar>(R.id.usersProgressBar)
        usersRecyclerView = findViewById<RecyclerView>(R.id.usersRecyclerView)
        profileBackButton = findViewById<Button>(R.id.profileBackButton)
        currentUserAvatarLargeContainer = findViewById<FrameLayout>(R.id.currentUserAvatarLargeContainer)
        currentUserAvatarLarge = findViewById<TextView>(R.id.currentUserAvatarLarge)
        currentUserAvatarLargeImage = findViewById<ImageView>(R.id.currentUserAvatarLargeImage)
        authorizedTitle = findViewById<TextView>(R.id.authorizedTitle)
        authorizedSubtitle = findViewById<TextView>(R.id.authorizedSubtitle)
        currentServerValue = findViewById<TextView>(R.id.currentServerValue)
        profileLanguageEnglishOption = findViewById<LinearLayout>(R.id.profileLanguageEnglishOption)
        profileLanguageEnglishCheck = findViewById<TextView>(R.id.profileLanguageEnglishCheck)
        profileLanguageRussianOption = findViewById<LinearLayout>(R.id.profileLanguageRussianOption)
        profileLanguageRussianCheck = findViewById<TextView>(R.id.profileLanguageRussianCheck)
        profileLanguageApplyButton = findViewById<Button>(R.id.profileLanguageApplyButton)
        logoutButton = findViewById<Button>(R.id.logoutButton)
    }

    /**
     * Attaches the layout manager and adapter and installs infinite-scroll paging for the users
     * list. It also turns off change animations.
     */
    private fun setupRecycler(): Unit {
        val layoutManager = LinearLayoutManager(this)
        usersRecyclerView.layoutManager = layoutManager
        usersRecyclerView.adapter = usersAdapter
        // Drop earlier scroll listeners so only one paging listener is attached.
        usersRecyclerView.clearOnScrollListeners()
        // The paging listener reads listMode, isUsersLoading and hasMoreUsers at scroll time, so
        // it always uses their current values and never a snapshot.
        usersRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int): Unit {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (positive dy) can trigger paging. Upward scrolls and
                // layout passes with dy of zero are ignored.
                if (dy <= 0) return
                // Paging applies only to the "all" list. The contacts list is never extended from
                // here.
                if (listMode != "all") return
                // While a page is loading, further scroll events are ignored. Without this check,
                // each scroll frame near the end would request the same page again.
                if (isUsersLoading) return
                if (!hasMoreUsers) return
                val totalCount = usersAdapter.itemCount
                // An empty adapter gives no position to measure against, so paging waits for the
                // first page to arrive.
                if (totalCount <= 0) return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Loads ahead of the end to hide latency. With 50 items, the next page is
                // requested once position 42 or later is visible. With 8 or fewer items, any
                // visible position qualifies.
                if (lastVisible >= totalCount - 8) {
                    loadMore()
                }
            }
        })
        val itemAnimator = usersRecyclerView.itemAnimator
        // Change animations are turned off so that rebinding an item, for example after a presence
        // update, redraws the row in place without a cross-fade. The check is needed because the
        // item animator may not be a SimpleItemAnimator, or may be null.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
    }
}
