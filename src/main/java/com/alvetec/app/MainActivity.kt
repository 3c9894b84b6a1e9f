/*
 * Drives the app's main screen through three stages: picking a first language, signing in or
 * registering against a configurable server, and browsing a users directory with contacts, live
 * presence and a profile page. Network work (auth, directory pages, contacts, avatar upload) runs
 * on plain threads and always posts its results back with runOnUiThread, so list state, presence
 * state and views are only changed on the main thread. A presence socket feeds online snapshots
 * and deltas into presenceOnlineSet and the pinned top-online list; each change re-renders either
 * by full re-sort (renderSortedUsers) or by refreshing rows in their current order
 * (renderPresenceOnlyPreservingOrder). The socket also reports incoming and outgoing calls, which
 * open call screens, deduplicated by call id. Other screens talk to this activity through intent
 * extras (outgoing call, open contacts tab) that are removed once consumed, and through result
 * codes returned by the user profile screen.
 */
package com.alvetec.app

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * Every lateinit view field is assigned in bindViews, which onCreate runs before any other setup;
 * a method that touches a view before that point throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Title of the logged-out screen; quick repeated taps on it are counted by
     * handleDevServerTitleTap to reveal the server URL row.
     */
    private lateinit var titleText: TextView

    private lateinit var subtitleText: TextView

    /**
     * Its visibility doubles as the logged-out flag: the notification and full-screen prompts do
     * nothing while it is visible.
     */
    private lateinit var unauthorizedContainer: ScrollView

    private lateinit var languageSelectionContainer: LinearLayout

    private lateinit var languageRussianOption: LinearLayout

    private lateinit var languageRussianCheck: TextView

    private lateinit var languageEnglishOption: LinearLayout

    private lateinit var languageEnglishCheck: TextView

    private lateinit var languageContinueButton: Button

    private lateinit var serverUrlLayout: TextInputLayout

    private lateinit var serverUrlInput: TextInputEditText

    private lateinit var progressBar: ProgressBar

    private lateinit var messageText: TextView

    /**
     * Its width is one input to authFormsSwitchDistance, the horizontal offset used to slide the
     * login and register forms in and out.
     */
    private lateinit var authFormsSwitcher: FrameLayout

    private lateinit var authStageContainer: LinearLayout

    private lateinit var loginFormContainer: LinearLayout

    private lateinit var registerFormContainer: LinearLayout

    private lateinit var authFormContainer: LinearLayout

    private lateinit var authButtonsRow: LinearLayout

    /**
     * The LinearLayout weight of this slot and registerButtonSlot is animated between
     * AUTH_SELECTED_SLOT_WEIGHT and AUTH_UNSELECTED_SLOT_WEIGHT to widen the active auth button.
     */
    private lateinit var loginButtonSlot: FrameLayout

    private lateinit var registerButtonSlot: FrameLayout

    private lateinit var loginIdentifierLayout: TextInputLayout

    private lateinit var loginIdentifierInput: TextInputEditText

    private lateinit var loginPasswordInput: TextInputEditText

    private lateinit var registerIdentifierLayout: TextInputLayout

    private lateinit var registerIdentifierInput: TextInputEditText

    private lateinit var registerPasswordInput: TextInputEditText

    private lateinit var loginButton: Button

    private lateinit var registerButton: Button

    /**
     * Its visibility is treated as the signed-in flag by onStart, onResume and the back handler.
     */
    private lateinit var authorizedRootContainer: LinearLayout

    private lateinit var authorizedTitle: TextView

    private lateinit var authorizedSubtitle: TextView

    private lateinit var currentUserAvatarLargeContainer: FrameLayout

    private lateinit var currentUserAvatarLarge: TextView

    private lateinit var currentUserAvatarLargeImage: ImageView

    private lateinit var profileAvatarButtonContainer: FrameLayout

    private lateinit var profileAvatarButton: TextView

    private lateinit var profileAvatarButtonImage: ImageView

    /**
     * openUsersScreen and openProfileScreen keep exactly one of this container and
     * profileScreenContainer visible.
     */
    private lateinit var usersScreenContainer: LinearLayout

    private lateinit var profileScreenContainer: ScrollView

    private lateinit var profileLanguageRussianOption: LinearLayout

    private lateinit var profileLanguageRussianCheck: TextView

    private lateinit var profileLanguageEnglishOption: LinearLayout

    private lateinit var profileLanguageEnglishCheck: TextView

    private lateinit var profileLanguageApplyButton: Button

    private lateinit var profileBackButton: Button

    private lateinit var usersTabAllButton: Button

    private lateinit var usersTabContactsButton: Button

    private lateinit var usersSearchInput: EditText

    private lateinit var usersSearchButton: Button

    private lateinit var usersSortOnlineButton: Button

    private lateinit var usersSortAzButton: Button

    private lateinit var usersSortNewButton: Button

    private lateinit var usersStatusMessage: TextView

    private lateinit var usersProgressBar: ProgressBar

    private lateinit var usersRecyclerView: RecyclerView

    /**
     * Hidden by default; shown or hidden by six quick taps on the title.
     */
    private lateinit var serverUrlRow: LinearLayout

    private lateinit var serverUrlToggleButton: Button

    private lateinit var logoutButton: Button

    private lateinit var currentServerValue: TextView

    /**
     * Shown while CallSessionManager reports a call session and hidden when its state is null.
     */
    private lateinit var activeCallMiniContainer: LinearLayout

    private lateinit var activeCallMiniName: TextView

    private lateinit var activeCallMiniAvatarButton: TextView

    private lateinit var activeCallMiniEndButton: ImageButton

    /**
     * Built at construction time; its callbacks only call back into activity methods, so it needs
     * no views yet and is attached to the RecyclerView in setupRecycler.
     */
    private val usersAdapter = UsersAdapter(
        onUserClick = { user -> onUserClicked(user) },
        onContactToggleClick = { user -> onContactToggleClicked(user) }
    )

    /**
     * Main-looper handler used for the search debounce, so the delayed search runs on the UI
     * thread.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    /**
     * The most recently scheduled debounced search; kept so the next keystroke, an explicit search
     * or onDestroy can cancel it.
     */
    private var searchRunnable: Runnable? = null

    /**
     * Null while logged out; set by renderAuthorized and updated by avatar upload and profile
     * edits. Outgoing call requests from intents wait until it carries a user id.
     */
    private var currentUser: AuthApi.UserSession? = null

    private var currentAuthMode: AuthMode = AuthMode.LOGIN

    /**
     * Despite the name, this is the offset for the next directory request: after each page it is
     * set to allUsers.size, so two full pages of 30 leave it at 60.
     */
    private var page = 0

    /**
     * Shared busy flag for requestUsers and loadContactsPage; set on the main thread before the
     * worker starts and cleared in the worker's finally block back on the main thread.
     */
    private var isUsersLoading = false

    /**
     * Directory pages for the "all" tab, appended in the order the server returned them; cleared
     * on each reset request.
     */
    private val allUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()

    /**
     * Contacts as last received from the server plus local upserts and removals; it feeds the
     * contacts tab and supplies the contact flags merged into every rendered row.
     */
    private val contactUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()

    /**
     * Normalized ids of manual contacts only; entries that exist only because of a private chat
     * are not included.
     */
    private val contactIds = linkedSetOf<String>()

    /**
     * The sorted list that was last rendered; renderPresenceOnlyPreservingOrder rebuilds rows from
     * it without re-sorting so rows keep their places when only online state changes.
     */
    private var lastRenderedUsers: List<UsersDirectoryApi.DirectoryUser> = emptyList()

    /**
     * The committed search query, changed only when the debounce fires or an explicit search runs,
     * not on every keystroke.
     */
    private var lastQuery = ""
    private var sortMode = SORT_MODE_ONLINE

    private var listMode = LIST_MODE_ALL

    /**
     * Cleared once a directory page comes back shorter than USERS_PAGE_SIZE, which stops
     * scroll-driven paging until the next reset.
     */
    private var hasMoreUsers = true

    /**
     * True from the moment an avatar is picked until its upload finishes; it disables the large
     * avatar container and blocks a second picker launch.
     */
    private var avatarUploadInProgress = false

    /**
     * Language tags chosen on the intro and profile screens but not yet applied; blank means
     * nothing selected.
     */
    private var pendingIntroLanguageTag: String = ""
    private var pendingProfileLanguageTag: String = ""
    /**
     * The user a call was just requested for; findUserByIdDisplay checks it first so the outgoing
     * call screen gets the target's name and avatar. Cleared when the call screen opens, the start
     * fails or the socket rejects the request.
     */
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null

    /**
     * User ids the presence socket currently reports as online; once presenceReady is true this
     * set decides online state instead of each user's apiOnline flag.
     */
    private val presenceOnlineSet = linkedSetOf<String>()

    /**
     * The online set from the previous presence update, compared against the next one to find ids
     * that have just come online.
     */
    private val prevOnlineSet = linkedSetOf<String>()

    // global top online (max 6)
    private var topOnlineIds: MutableList<String> = mutableListOf()

    /**
     * Full records for the pinned top-online ids, filled from allUsers or fetched one by one;
     * rendering prefers these records for those ids.
     */
    private val topOnlineUsersById = mutableMapOf<String, UsersDirectoryApi.DirectoryUser>()

    /**
     * Ids whose single-user fetch is in flight, so each id is requested at most once at a time.
     */
    private val topOnlineLoading = mutableSetOf<String>()

    /**
     * Non-null only between connectPresenceSocket and disconnectPresenceSocket;
     * startOutgoingCallToUser refuses to call while it is null.
     */
    private var usersPresenceSocket: UsersPresenceSocket? = null

    /**
     * Set by the first snapshot or delta and cleared by clearPresenceState; while false,
     * computeIsOnline falls back to the apiOnline flag from the API.
     */
    private var presenceReady = false

    /**
     * Running slot-weight animation, cancelled before a new one starts and in onDestroy.
     */
    private var authButtonsWeightAnimator: ValueAnimator? = null

    /**
     * Set when loadFirstPage is asked for while a load is running; the running load's finally
     * block clears it and calls loadFirstPage once.
     */
    private var pendingReloadAfterCurrent = false

    /**
     * Tap counter and timestamp of the last title tap for the hidden server-row gesture.
     */
    private var devServerTapCount = 0

    private var lastDevServerTapAt = 0L

    /**
     * Ensures ensurePushRegistration launches the system notification permission request at most
     * once per activity instance.
     */
    private var notificationPermissionRequestStarted = false

    /**
     * Limits the incoming-call notification settings dialog to once per activity instance.
     */
    private var notificationSettingsPromptShown = false

    /**
     * Limits the full-screen permission dialog to once until the user returns from its settings
     * screen, where it is reset.
     */
    private var fullScreenPermissionPromptShown = false

    /**
     * Ids of the last opened incoming and outgoing calls, so repeated socket events for the same
     * call do not start the call screen again; reset on sign-in and logout.
     */
    private var lastOpenedIncomingCallId = ""
    private var lastOpenedOutgoingCallId = ""
    /**
     * The currently shown update dialog, if any; used to avoid stacking dialogs and dismissed in
     * onDestroy.
     */
    private var appUpdateDialog: AlertDialog? = null

    /**
     * Version code of the update dialog last shown; -1 means none, so the non-forced check in
     * onResume shows it again.
     */
    private var lastShownReadyUpdateVersionCode: Long = -1L

    /**
     * When notification permission is granted, the push token is registered and, if incoming-call
     * notifications are on, the follow-up checks run; when denied, the user is offered the
     * notification settings instead.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            AndroidPushRegistrar.registerCurrentTokenIfPossible(this)
            // Both calls are guarded by their own once-only flags and conditions, so calling them
            // together shows at most the prompts still needed.
            if (IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
                maybeOpenIncomingCallNotificationSettings()
                maybeRequestFullScreenIntentPermission()
            }
        } else {
            maybeOpenIncomingCallNotificationSettings()
        }
    }

    /**
     * After returning from notification settings, ensurePushRegistration re-checks the permission
     * and channel state from scratch.
     */
    private val notificationSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        ensurePushRegistration()
    }

    /**
     * Resetting the flag lets maybeRequestFullScreenIntentPermission ask again if the permission
     * is still missing after the user leaves the settings screen.
     */
    private val fullScreenIntentSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        fullScreenPermissionPromptShown = false
        ensurePushRegistration()
    }

    /**
     * GetContent returns null when the picker is dismissed, and only a non-null uri triggers an
     * upload.
     */
    private val avatarPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { pickedUri ->
        pickedUri?.let(::uploadCurrentUserAvatar)
    }

    /**
     * The profile screen reports what the user did there through its result code;
     * handleUserProfileResult maps the code to an action.
     */
    private val userProfileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleUserProfileResult(result.resultCode, result.data)
    }

    /**
     * CallSessionManager may notify off the main thread, so each change is posted to the UI
     * thread; the listener is registered in onStart and removed in onStop.
     */
    private val callSessionListener = object : CallSessionManager.Listener {
        override fun onCallSessionChanged(state: CallSessionManager.SessionState?) {
            runOnUiThread {
                renderActiveCallMiniWidget(state)
            }
        }
    }

    /**
     * Every socket callback is posted to the UI thread because the handlers mutate list and
     * presence state that the main thread also reads.
     */
    private val presenceSocketListener = object : UsersPresenceSocket.Listener {
        override fun onPresenceSnapshot(online: List<String>) {
            runOnUiThread {
                applyPresenceSnapshot(online)
            }
        }

        override fun onUserOnline(userIdDisplay: String) {
            runOnUiThread {
                applyPresenceDelta(userIdDisplay, true)
            }
        }

        override fun onUserOffline(userIdDisplay: String) {
            runOnUiThread {
                applyPresenceDelta(userIdDisplay, false)
            }
        }

        override fun onOutgoingCall(callId: String, targetUserId: String, callType: String) {
            runOnUiThread {
                // The call target is looked up locally first; if it is unknown, a minimal record
                // built from the id alone lets the call screen still open.
                val fallbackUser = findUserByIdDisplay(targetUserId) ?: buildFallbackUser(targetUserId)
                openOutgoingCallScreen(
                    callId = callId,
                    callType = callType,
                    targetUser = fallbackUser
                )
            }
        }

        override fun onCallStartFailed(message: String, targetUserId: String) {
            runOnUiThread {
                // Clearing the pending target and status undoes what startOutgoingCallToUser set
                // up before the socket request.
                pendingOutgoingTarget = null
                showUsersStatus("")
                showCallStartErrorDialog(
                    message = message,
                    targetUserId = targetUserId
                )
            }
        }

        override fun onIncomingCall(
            callId: String,
            callType: String,
            callerName: String,
            callerId: String,
            callerAvatarUrl: String,
            signalingMode: String
        ) {
            runOnUiThread {
                openIncomingCallScreen(
                    callId = callId,
                    callType = callType,
                    callerName = callerName,
                    callerId = callerId,
                    callerAvatarUrl = callerAvatarUrl,
                    signalingMode = signalingMode
                )
            }
        }

        override fun onUnauthorized() {
            runOnUiThread {
                // The token is dropped and the shared socket is fully cleared, not just detached,
                // so the next sign-in starts with a new connection.
                AppSession.clearAccessToken(this@MainActivity)
                clearPresenceSocketConnection()
                renderUnauthorized(getString(R.string.auth_session_expired))
            }
        }

        override fun onDisconnected() {
            runOnUiThread {
                // With presenceReady reset, rows fall back to the apiOnline flag and the pinned
                // top-online section disappears until new presence data arrives.
                clearPresenceState(render = true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the saved locale is applied as the activity starts;
        // setApplicationLocales recreates activities, which is how language changes elsewhere in
        // this class take effect.
        applySavedAppLanguage()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // View binding must run first: every setup step after it reads the lateinit view fields.
        bindViews()
        initAuthModeUi()
        setupAuthIdentifierValidation()
        updateCurrentUserAvatarUploadState()
        setupRecycler()
        initLanguageUi()
        setupListeners()
        setupBackHandler()

        AppSession.ensureDeviceId(this)
        // setupListeners has already attached the URL TextWatcher, so this setText also refreshes
        // the toggle label; the explicit call below covers the case where the watcher does not
        // fire.
        serverUrlInput.setText(AppSession.getBaseUrl(this))
        updateServerUrlToggleButtonLabel()
        renderActiveCallMiniWidget(CallSessionManager.state)

        // Without a saved language the session is not restored; the language gate is shown, and
        // choosing a language recreates the activity, which then takes the else branch.
        if (AppSession.getAppLanguage(this).isBlank()) {
            renderLanguageSelectionGate()
        } else {
            prewarmPrivateChatsRepositoryIfPossible()
            restoreSession()
        }
        // The update check runs on every create, whether or not the user is signed in.
        maybeCheckForAppUpdate()
    }

    override fun onResume() {
        super.onResume()
        // When a pending install is resumed, the rest of the resume work is skipped for this pass.
        if (AppUpdateManager.resumePendingInstallIfPossible(this)) {
            return
        }
        maybeShowReadyUpdateDialog(force = false)
        // The call screen can ask to come back to the users list; the request is consumed so it
        // fires only once.
        if (CallSessionManager.consumeReturnToUsersScreenRequest()) {
            openUsersScreen()
        }
        renderActiveCallMiniWidget(CallSessionManager.state)
        // Does nothing until a token and currentUser id exist, and leaves the extras in place so
        // renderAuthorized can act on them after sign-in.
        consumeOutgoingCallRequestFromIntent()
        // The && short-circuits, so a contacts-tab request made while logged out stays in the
        // intent; when consumed, loadFirstPage reloads the list in contacts mode.
        if (authorizedRootContainer.visibility == View.VISIBLE &&
            consumeOpenContactsTabRequestFromIntent()
        ) {
            loadFirstPage()
        }
    }

    override fun onStart() {
        super.onStart()
        CallSessionManager.addListener(callSessionListener)
        val user = currentUser
        // onStop drops the socket, so it is reacquired here when the user is signed in and no
        // socket is held.
        if (authorizedRootContainer.visibility == View.VISIBLE && user != null) {
            if (usersPresenceSocket == null) {
                connectPresenceSocket()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new extras visible to the consume methods that onResume runs next;
        // without it getIntent would still return the launch intent.
        setIntent(intent)
    }

    override fun onStop() {
        // The presence socket is only held while the activity is visible; onStart reacquires it.
        disconnectPresenceSocket()
        CallSessionManager.removeListener(callSessionListener)
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels a pending debounced search so its runnable does not run loadFirstPage after
        // destruction.
        searchRunnable?.let(searchHandler::removeCallbacks)
        authButtonsWeightAnimator?.cancel()
        authButtonsWeightAnimator = null
        appUpdateDialog?.dismiss()
        appUpdateDialog = null
        super.onDestroy()
    }

    /**
     * Resolved lazily on first use, when the activity context and its resources are available.
     */
    private val authNormalStrokeColor: Int by lazy {
        ContextCompat.getColor(this, R.color.auth_button_stroke_normal)
    }

    private val authErrorStrokeColor: Int by lazy {
        ContextCompat.getColor(this, R.color.auth_button_stroke_error)
    }

    private enum class AuthMode {
        LOGIN,
        REGISTER
    }

    companion object {
        private const val DEFAULT_HTTPS_BASE_URL = "https://voip-server.example"
        private const val DEFAULT_HTTP_BASE_URL = "http://127.0.0.1:3000"
        private const val APP_LANGUAGE_RU = "ru"
        private const val APP_LANGUAGE_EN = "en"
        private const val LOCAL_BASE_URL = "http://127.0.0.1:3000"
        private const val LIVE_BASE_URL = "https://callok.live"
        /**
         * Requested page size; a response with fewer items than this marks the end of the
         * directory.
         */
        private const val USERS_PAGE_SIZE = 30
        /**
         * Delay between the last keystroke in the search box and the debounced search.
         */
        private const val SEARCH_DEBOUNCE_MS = 300L
        private const val SORT_MODE_ONLINE = "online"
        private const val SORT_MODE_AZ = "az"
        private const val SORT_MODE_NEW = "new"
        private const val LIST_MODE_ALL = "all"
        private const val LIST_MODE_CONTACTS = "contacts"
        /**
         * Upper bound on ids pinned at the top of the online-sorted list.
         */
        private const val TOP_ONLINE_MAX = 6
        /**
         * Public extras other screens put on intents to this activity; the consume methods remove
         * them after use so each request acts once.
         */
        const val EXTRA_REQUEST_OUTGOING_CALL_USER_ID_DISPLAY = "extra_request_outgoing_call_user_id_display"
        const val EXTRA_REQUEST_OUTGOING_CALL_USERNAME = "extra_request_outgoing_call_username"
        const val EXTRA_REQUEST_OUTGOING_CALL_AVATAR_URL = "extra_request_outgoing_call_avatar_url"
        const val EXTRA_OPEN_CONTACTS_TAB = "extra_open_contacts_tab"
        /**
         * Six taps, each within 1.5 seconds of the previous one, toggle the hidden server URL row.
         */
        private const val DEV_SERVER_TAP_THRESHOLD = 6
        private const val DEV_SERVER_TAP_WINDOW_MS = 1_500L
        /**
         * Registration rule: letters and digits only, at least one character; the length check of
         * at least 3 is done in handleRegister.
         */
        private val REGISTER_LOGIN_REGEX = Regex("^[a-zA-Z0-9]+$")
        /**
         * Same character rule but allows an empty string, so an empty field is never painted as an
         * error while typing.
         */
        private val AUTH_IDENTIFIER_ALLOWED_REGEX = Regex("^[a-zA-Z0-9]*$")
        /**
         * Selected and unselected slot weights sum to 2.0, so animating between them keeps the
         * row's total weight constant.
         */
        private const val AUTH_UNSELECTED_SLOT_WEIGHT = 0.7f
        private const val AUTH_SELECTED_SLOT_WEIGHT = 1.3f
        private const val AUTH_UNSELECTED_SCALE = 0.95f
        private const val AUTH_SELECTED_SCALE = 1.0f
    }

    /**
     * Starts a call requested through intent extras; returns early, leaving the extras untouched,
     * when there is no target id or no signed-in user yet.
     */
    private fun consumeOutgoingCallRequestFromIntent() {
        val targetIntent = intent ?: return
        val targetUserIdDisplay = targetIntent.getStringExtra(EXTRA_REQUEST_OUTGOING_CALL_USER_ID_DISPLAY)
            .orEmpty()
            .trim()
        if (targetUserIdDisplay.isBlank()) {
            return
        }

        val authToken = AppSession.getAccessToken(this).trim()
        val currentUserId = currentUser?.userIdDisplay.orEmpty().trim()
        if (authToken.isBlank() || currentUserId.isBlank()) {
            return
        }

        val targetUsername = targetIntent.getStringExtra(EXTRA_REQUEST_OUTGOING_CALL_USERNAME).orEmpty()
        val targetAvatarUrl = targetIntent.getStringExtra(EXTRA_REQUEST_OUTGOING_CALL_AVATAR_URL).orEmpty()
        // Extras are removed and the intent re-set before starting the call, so a later onResume
        // or renderAuthorized does not call again.
        targetIntent.removeExtra(EXTRA_REQUEST_OUTGOING_CALL_USER_ID_DISPLAY)
        targetIntent.removeExtra(EXTRA_REQUEST_OUTGOING_CALL_USERNAME)
        targetIntent.removeExtra(EXTRA_REQUEST_OUTGOING_CALL_AVATAR_URL)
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

        // startOutgoingCallToUser refuses without a socket, so one is acquired first if none is
        // held.
        openUsersScreen()
        if (usersPresenceSocket == null) {
            connectPresenceSocket()
        }
        startOutgoingCallToUser(targetUser)
    }

    /**
     * Returns true only when the contacts-tab extra was present and has now been consumed; callers
     * decide whether to reload.
     */
    private fun consumeOpenContactsTabRequestFromIntent(): Boolean {
        val targetIntent = intent ?: return false
        if (!targetIntent.getBooleanExtra(EXTRA_OPEN_CONTACTS_TAB, false)) {
            return false
        }

        targetIntent.removeExtra(EXTRA_OPEN_CONTACTS_TAB)
        setIntent(targetIntent)

        openUsersScreen()
        // Only switches the mode and button state; loading is left to the caller.
        if (listMode != LIST_MODE_CONTACTS) {
            listMode = LIST_MODE_CONTACTS
            updateListModeButtons()
        }
        return true
    }

    /**
     * Runs once from onCreate, before any other method reads a view field.
     */
    private fun bindViews() {
        unauthorizedContainer = findViewById(R.id.unauthorizedContainer)
        authorizedRootContainer = findViewById(R.id.authorizedRootContainer)
        usersScreenContainer = findViewById(R.id.usersScreenContainer)
        profileScreenContainer = findViewById(R.id.profileScreenContainer)
        titleText = findViewById(R.id.titleText)
        languageSelectionContainer = findViewById(R.id.languageSelectionContainer)
        languageEnglishOption = findViewById(R.id.languageEnglishOption)
        languageEnglishCheck = findViewById(R.id.languageEnglishCheck)
        languageRussianOption = findViewById(R.id.languageRussianOption)
        languageRussianCheck = findViewById(R.id.languageRussianCheck)
        languageContinueButton = findViewById(R.id.languageContinueButton)
        authStageContainer = findViewById(R.id.authStageContainer)
        subtitleText = findViewById(R.id.subtitleText)
        messageText = findViewById(R.id.messageText)
        progressBar = findViewById(R.id.progressBar)
        serverUrlRow = findViewById(R.id.serverUrlRow)
        serverUrlLayout = findViewById(R.id.serverUrlLayout)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        serverUrlToggleButton = findViewById(R.id.serverUrlToggleButton)
        authFormsSwitcher = findViewById(R.id.authFormsSwitcher)
        loginFormContainer = findViewById(R.id.loginFormContainer)
        registerFormContainer = findViewById(R.id.registerFormContainer)
        loginIdentifierLayout = findViewById(R.id.loginIdentifierLayout)
        loginIdentifierInput = findViewById(R.id.loginIdentifierInput)
        loginPasswordInput = findViewById(R.id.loginPasswordInput)
        registerIdentifierLayout = findViewById(R.id.registerIdentifierLayout)
        registerIdentifierInput = findViewById(R.id.registerIdentifierInput)
        registerPasswordInput = findViewById(R.id.registerPasswordInput)
        authFormContainer = findViewById(R.id.authFormContainer)
        authButtonsRow = findViewById(R.id.authButtonsRow)
        loginButtonSlot = findViewById(R.id.loginButtonSlot)
        registerButtonSlot = findViewById(R.id.registerButtonSlot)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)
        profileAvatarButtonContainer = findViewById(R.id.profileAvatarButtonContainer)
        profileAvatarButton = findViewById(R.id.profileAvatarButton)
        profileAvatarButtonImage = findViewById(R.id.profileAvatarButtonImage)
        activeCallMiniContainer = findViewById(R.id.activeCallMiniContainer)
        activeCallMiniAvatarButton = findViewById(R.id.activeCallMiniAvatarButton)
        activeCallMiniName = findViewById(R.id.activeCallMiniName)
        activeCallMiniEndButton = findViewById(R.id.activeCallMiniEndButton)
        usersTabContactsButton = findViewById(R.id.usersTabContactsButton)
        usersTabAllButton = findViewById(R.id.usersTabAllButton)
        usersSearchInput = findViewById(R.id.usersSearchInput)
        usersSearchButton = findViewById(R.id.usersSearchButton)
        usersSortOnlineButton = findViewById(R.id.usersSortOnlineButton)
        usersSortNewButton = findViewById(R.id.usersSortNewButton)
        usersSortAzButton = findViewById(R.id.usersSortAzButton)
        usersStatusMessage = findViewById(R.id.usersStatusMessage)
        usersProgressBar = findViewById(R.id.usersProgressBar)
        usersRecyclerView = findViewById(R.id.usersRecyclerView)
        profileBackButton = findViewById(R.id.profileBackButton)
        currentUserAvatarLargeContainer = findViewById(R.id.currentUserAvatarLargeContainer)
        currentUserAvatarLarge = findViewById(R.id.currentUserAvatarLarge)
        currentUserAvatarLargeImage = findViewById(R.id.currentUserAvatarLargeImage)
        authorizedTitle = findViewById(R.id.authorizedTitle)
        authorizedSubtitle = findViewById(R.id.authorizedSubtitle)
        currentServerValue = findViewById(R.id.currentServerValue)
        profileLanguageEnglishOption = findViewById(R.id.profileLanguageEnglishOption)
        profileLanguageEnglishCheck = findViewById(R.id.profileLanguageEnglishCheck)
        profileLanguageRussianOption = findViewById(R.id.profileLanguageRussianOption)
        profileLanguageRussianCheck = findViewById(R.id.profileLanguageRussianCheck)
        profileLanguageApplyButton = findViewById(R.id.profileLanguageApplyButton)
        logoutButton = findViewById(R.id.logoutButton)
    }

    /**
     * Attaches the adapter and a single scroll listener that pages the "all" directory as the user
     * nears the end.
     */
    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this)
        usersRecyclerView.layoutManager = layoutManager
        usersRecyclerView.adapter = usersAdapter
        // Drop earlier scroll listeners so only one paging listener is attached.
        usersRecyclerView.clearOnScrollListeners()
        usersRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging only reacts to downward scrolls, and only in the "all" tab; the contacts
                // tab is loaded in one request.
                if (dy <= 0) return
                if (listMode != LIST_MODE_ALL) return
                if (isUsersLoading) return
                if (!hasMoreUsers) return
                val totalCount = usersAdapter.itemCount
                if (totalCount <= 0) return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Loads the next page when the last visible row is within 8 rows of the end; with
                // 30 rows, reaching position 22 triggers loadMore.
                if (lastVisible >= totalCount - 8) {
                    loadMore()
                }
            }
        })
        // Presence updates replace rows in place; turning off change animations swaps them without
        // the cross-fade.
        val itemAnimator = usersRecyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
    }

    /**
     * Wires every click, key and text listener; onCreate runs it after bindViews and before the
     * saved server URL is put into the input.
     */
    private fun setupListeners() {
        titleText.setOnClickListener {
            handleDevServerTitleTap()
        }
        serverUrlToggleButton.setOnClickListener {
            toggleServerUrlPreset()
        }
        // Keeps the preset toggle label in step with whatever is typed into the URL field.
        serverUrlInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateServerUrlToggleButtonLabel()
            }
        })
        languageEnglishOption.setOnClickListener {
            selectIntroLanguage(APP_LANGUAGE_EN)
        }
        languageRussianOption.setOnClickListener {
            selectIntroLanguage(APP_LANGUAGE_RU)
        }
        languageContinueButton.setOnClickListener {
            confirmInitialLanguageSelection()
        }

        loginButton.setOnClickListener {
            onLoginButtonPressed()
        }

        registerButton.setOnClickListener {
            onRegisterButtonPressed()
        }

        logoutButton.setOnClickListener {
            handleLogout()
        }

        profileAvatarButtonContainer.setOnClickListener {
            openProfileScreen()
        }
        // Both the avatar and the name in the call mini widget reopen the call screen.
        activeCallMiniAvatarButton.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }
        activeCallMiniName.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }
        activeCallMiniEndButton.setOnClickListener {
            // When the manager reports it had nothing to end, the widget is hidden locally so it
            // does not stay on screen.
            val requested = CallSessionManager.requestEndActiveCall()
            if (!requested) {
                renderActiveCallMiniWidget(null)
            }
        }

        profileBackButton.setOnClickListener {
            openUsersScreen()
        }
        currentUserAvatarLargeContainer.setOnClickListener {
            // Blocks a second picker launch while an upload is still running.
            if (avatarUploadInProgress) {
                return@setOnClickListener
            }
            avatarPickerLauncher.launch("image/*")
        }
        profileLanguageEnglishOption.setOnClickListener {
            selectProfileLanguage(APP_LANGUAGE_EN)
        }
        profileLanguageRussianOption.setOnClickListener {
            selectProfileLanguage(APP_LANGUAGE_RU)
        }
        profileLanguageApplyButton.setOnClickListener {
            applyProfileLanguageSelection()
        }

        // The id is passed as a lambda rather than a value, so each invocation reads whatever
        // currentUser holds at that moment.
        BottomNavModule.bind(this, BottomNavSection.CONTACTS) { currentUser?.userIdDisplay.orEmpty() }

        usersTabContactsButton.setOnClickListener {
            setListMode(LIST_MODE_CONTACTS)
        }
        usersTabAllButton.setOnClickListener {
            setListMode(LIST_MODE_ALL)
        }
        usersSearchButton.setOnClickListener {
            performSearchNow()
        }
        usersSearchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                // Enter on key-down runs the search at once and consumes the key; other keys pass
                // through.
                performSearchNow()
                true
            } else {
                false
            }
        }
        usersSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty().trim()
                // Отменяем предыдущий запланированный поиск
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Дебаунсинг: поиск через 300мс после прекращения ввода
                searchRunnable = Runnable {
                    // The query captured at keystroke time is committed only when the debounced
                    // runnable fires, so only the last query typed within 300 ms triggers a load.
                    lastQuery = query
                    loadFirstPage()
                }
                searchHandler.postDelayed(searchRunnable!!, SEARCH_DEBOUNCE_MS)
            }
        })
        usersSortOnlineButton.setOnClickListener {
            setSortMode(SORT_MODE_ONLINE)
        }
        usersSortNewButton.setOnClickListener {
            setSortMode(SORT_MODE_NEW)
        }
        usersSortAzButton.setOnClickListener {
            setSortMode(SORT_MODE_AZ)
        }
    }

    /**
     * Counts title taps in bursts: a tap more than DEV_SERVER_TAP_WINDOW_MS after the previous one
     * restarts the count at 1. Taps at 0 s, 1.0 s and 2.0 s are one burst; a tap at 4.0 s starts a
     * new one.
     */
    private fun handleDevServerTitleTap() {
        val now = System.currentTimeMillis()
        val isSameBurst = now - lastDevServerTapAt <= DEV_SERVER_TAP_WINDOW_MS
        devServerTapCount = if (isSameBurst) devServerTapCount + 1 else 1
        lastDevServerTapAt = now

        // Six quick taps on the title toggle the server URL row
        if (devServerTapCount < DEV_SERVER_TAP_THRESHOLD) {
            return
        }
        // Resetting the count means six more quick taps are needed to toggle the row back.
        devServerTapCount = 0
        val shouldShow = serverUrlRow.visibility != View.VISIBLE
        serverUrlRow.visibility = if (shouldShow) View.VISIBLE else View.GONE
        if (shouldShow) {
            updateServerUrlToggleButtonLabel()
            serverUrlInput.requestFocus()
            // Puts the cursor at the end of the URL so the user can edit it directly.
            serverUrlInput.setSelection(serverUrlInput.text?.length ?: 0)
        } else {
            serverUrlInput.clearFocus()
        }
    }

    /**
     * Applies the saved language only when it differs from the current app locales, since
     * setApplicationLocales recreates activities; with nothing saved, the system locale is left in
     * place.
     */
    private fun applySavedAppLanguage() {
        val saved = AppSession.getAppLanguage(this)
        if (saved.isBlank()) {
            return
        }
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (current != saved) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(saved))
        }
    }

    /**
     * Both pending tags start from the saved language, so the check marks reflect it until the
     * user picks something else.
     */
    private fun initLanguageUi() {
        val current = AppSession.getAppLanguage(this)
        pendingProfileLanguageTag = current
        pendingIntroLanguageTag = current
        updateIntroLanguageUi()
        updateProfileLanguageUi()
    }

    private fun selectIntroLanguage(languageTag: String) {
        pendingIntroLanguageTag = languageTag
        updateIntroLanguageUi()
    }

    private fun selectProfileLanguage(languageTag: String) {
        pendingProfileLanguageTag = languageTag
        updateProfileLanguageUi()
    }

    /**
     * The continue button appears only after a language is picked, labeled in the picked language.
     */
    private fun updateIntroLanguageUi() {
        val selected = pendingIntroLanguageTag.trim()
        languageEnglishCheck.visibility = if (selected == APP_LANGUAGE_EN) View.VISIBLE else View.GONE
        languageRussianCheck.visibility = if (selected == APP_LANGUAGE_RU) View.VISIBLE else View.GONE
        if (selected.isBlank()) {
            languageContinueButton.visibility = View.GONE
        } else {
            languageContinueButton.text = resolveLanguageContinueText(selected)
            languageContinueButton.visibility = View.VISIBLE
        }
    }

    /**
     * The apply button appears only when the selection differs from the saved language: with "ru"
     * saved, tapping English shows it with the English label, and tapping Russian again hides it.
     */
    private fun updateProfileLanguageUi() {
        val current = AppSession.getAppLanguage(this)
        val selected = pendingProfileLanguageTag.trim().ifBlank { current }
        profileLanguageEnglishCheck.visibility = if (selected == APP_LANGUAGE_EN) View.VISIBLE else View.GONE
        profileLanguageRussianCheck.visibility = if (selected == APP_LANGUAGE_RU) View.VISIBLE else View.GONE
        if (selected.isBlank() || selected == current) {
            profileLanguageApplyButton.visibility = View.GONE
        } else {
            profileLanguageApplyButton.text = resolveLanguageContinueText(selected)
            profileLanguageApplyButton.visibility = View.VISIBLE
        }
    }

    /**
     * Any tag other than "ru" gets the English label.
     */
    private fun resolveLanguageContinueText(languageTag: String): String {
        return if (languageTag == APP_LANGUAGE_RU) {
            getString(R.string.language_continue_ru)
        } else {
            getString(R.string.language_continue_en)
        }
    }

    /**
     * Saves the choice and sets a flag so the auth stage fades in once; setApplicationLocales then
     * recreates the activity, whose onCreate finds a saved language and restores the session.
     */
    private fun confirmInitialLanguageSelection() {
        val selected = pendingIntroLanguageTag.trim()
        if (selected.isBlank()) {
            return
        }
        AppSession.saveAppLanguage(this, selected)
        AppSession.markAnimateAuthAfterLanguageSelection(this)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selected))
    }

    /**
     * The flag set here makes renderAuthorized reopen the profile screen after the recreation
     * caused by the locale change.
     */
    private fun applyProfileLanguageSelection() {
        val requested = pendingProfileLanguageTag.trim()
        if (requested.isBlank()) return
        val current = AppSession.getAppLanguage(this)
        if (requested == current) {
            updateProfileLanguageUi()
            return
        }
        AppSession.saveAppLanguage(this, requested)
        AppSession.markOpenProfileAfterLanguageChange(this)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(requested))
    }

    /**
     * Both setups are posted because pivots and the slide distance need measured sizes, which only
     * exist after layout.
     */
    private fun initAuthModeUi() {
        currentAuthMode = AuthMode.LOGIN
        authButtonsRow.post {
            updateAuthButtonPivots()
            applyAuthModeButtonState(animated = false)
        }
        authFormsSwitcher.post {
            // The register form starts one full slide distance to the right and transparent, ready
            // to slide in.
            val distance = authFormsSwitchDistance()
            loginFormContainer.visibility = View.VISIBLE
            loginFormContainer.translationX = 0f
            loginFormContainer.alpha = 1f
            registerFormContainer.visibility = View.INVISIBLE
            registerFormContainer.translationX = distance
            registerFormContainer.alpha = 0f
        }
    }

    /**
     * Both identifier fields are validated on every change; only the field of the active mode may
     * show the shared message line, so the hidden form only gets a red stroke.
     */
    private fun setupAuthIdentifierValidation() {
        loginIdentifierInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                validateIdentifierField(
                    loginIdentifierLayout,
                    s?.toString().orEmpty(),
                    currentAuthMode == AuthMode.LOGIN
                )
            }
        })
        registerIdentifierInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                validateIdentifierField(
                    registerIdentifierLayout,
                    s?.toString().orEmpty(),
                    currentAuthMode == AuthMode.REGISTER
                )
            }
        })
    }

    /**
     * Tapping the unselected auth button only switches modes; tapping it again once it is selected
     * submits.
     */
    private fun onLoginButtonPressed() {
        if (currentAuthMode == AuthMode.LOGIN) {
            handleLogin()
        } else {
            switchAuthMode(AuthMode.LOGIN)
        }
    }

    private fun onRegisterButtonPressed() {
        if (currentAuthMode == AuthMode.REGISTER) {
            handleRegister()
        } else {
            switchAuthMode(AuthMode.REGISTER)
        }
    }

    /**
     * Slides the outgoing form out and the incoming form in. Going from LOGIN to REGISTER, the
     * login form moves to -distance (left) and the register form enters from +distance; going back
     * reverses both directions.
     */
    private fun switchAuthMode(nextMode: AuthMode, animate: Boolean = true) {
        val previousMode = currentAuthMode
        if (previousMode == nextMode) return
        currentAuthMode = nextMode
        clearAuthValidationState()
        showMessage("")
        applyAuthModeButtonState(animate)

        val outgoing = if (previousMode == AuthMode.LOGIN) loginFormContainer else registerFormContainer
        val incoming = if (nextMode == AuthMode.LOGIN) loginFormContainer else registerFormContainer
        val distance = authFormsSwitchDistance()
        val outgoingTarget = if (nextMode == AuthMode.LOGIN) distance else -distance
        val incomingStart = if (nextMode == AuthMode.LOGIN) -distance else distance

        // withEndAction runs only when an animation ends normally, so cancelling here stops a
        // stale end action from hiding a form that is now incoming after quick back-and-forth
        // switches.
        outgoing.animate().cancel()
        incoming.animate().cancel()

        if (!animate) {
            outgoing.visibility = View.INVISIBLE
            outgoing.translationX = outgoingTarget
            outgoing.alpha = 0f
            incoming.visibility = View.VISIBLE
            incoming.translationX = 0f
            incoming.alpha = 1f
            focusCurrentAuthIdentifier()
            return
        }

        // The incoming form is placed at its start offset and made visible before animating so it
        // slides in from off-screen.
        incoming.visibility = View.VISIBLE
        incoming.translationX = incomingStart
        incoming.alpha = 0f
        outgoing.animate()
            .translationX(outgoingTarget)
            .alpha(0f)
            .setDuration(240L)
            .withEndAction { outgoing.visibility = View.INVISIBLE }
            .start()
        incoming.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(240L)
            .withEndAction { focusCurrentAuthIdentifier() }
            .start()
    }

    /**
     * Login is anchored at its start edge and register at its end edge, so each scales toward its
     * outer side.
     */
    private fun applyAuthModeButtonState(animated: Boolean) {
        updateAuthSlotWeights(animated)
        applyAuthActionButtonState(loginButton, currentAuthMode == AuthMode.LOGIN, animated, true)
        applyAuthActionButtonState(
            registerButton,
            currentAuthMode == AuthMode.REGISTER,
            animated,
            false
        )
    }

    /**
     * Animates from the weights currently in the layout params, so an interrupted switch continues
     * from where it stopped.
     */
    private fun updateAuthSlotWeights(animated: Boolean) {
        val loginTarget = if (currentAuthMode == AuthMode.LOGIN) AUTH_SELECTED_SLOT_WEIGHT else AUTH_UNSELECTED_SLOT_WEIGHT
        val registerTarget = if (currentAuthMode == AuthMode.REGISTER) AUTH_SELECTED_SLOT_WEIGHT else AUTH_UNSELECTED_SLOT_WEIGHT
        val loginLp = loginButtonSlot.layoutParams as LinearLayout.LayoutParams
        val registerLp = registerButtonSlot.layoutParams as LinearLayout.LayoutParams
        val loginStart = loginLp.weight
        val registerStart = registerLp.weight

        authButtonsWeightAnimator?.cancel()
        if (!animated) {
            loginLp.weight = loginTarget
            registerLp.weight = registerTarget
            // Re-assigning the layout params is what makes the LinearLayout re-measure with the
            // new weights.
            loginButtonSlot.layoutParams = loginLp
            registerButtonSlot.layoutParams = registerLp
            updateAuthButtonPivots()
            return
        }

        authButtonsWeightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedFraction
                // Linear blend by progress: going from 1.3/0.7 to 0.7/1.3, at progress 0.5 both
                // slots are 1.0.
                loginLp.weight = loginStart + (loginTarget - loginStart) * progress
                registerLp.weight = registerStart + (registerTarget - registerStart) * progress
                loginButtonSlot.layoutParams = loginLp
                registerButtonSlot.layoutParams = registerLp
                // Button widths change every frame as the weights change, so pivots are recomputed
                // each update.
                updateAuthButtonPivots()
            }
            start()
        }
    }

    private fun applyAuthActionButtonState(
        button: View,
        selected: Boolean,
        animated: Boolean,
        anchorToStart: Boolean
    ) {
        // Selected buttons show at full opacity and scale 1.0; unselected ones at 0.55 opacity and
        // scale 0.95.
        val targetAlpha = if (selected) 1f else 0.55f
        val targetScale = if (selected) AUTH_SELECTED_SCALE else AUTH_UNSELECTED_SCALE
        button.animate().cancel()
        updateAuthButtonPivot(button, anchorToStart)
        if (!animated) {
            button.scaleX = targetScale
            button.scaleY = targetScale
            button.alpha = targetAlpha
            return
        }
        button.animate()
            .scaleX(targetScale)
            .scaleY(targetScale)
            .alpha(targetAlpha)
            .setDuration(220L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { updateAuthButtonPivot(button, anchorToStart) }
            .start()
    }

    private fun updateAuthButtonPivots() {
        updateAuthButtonPivot(loginButton, true)
        updateAuthButtonPivot(registerButton, false)
    }

    /**
     * Picks the measured size when the laid-out size is still 0; with no size at all the pivot is
     * left unchanged and a later call sets it.
     */
    private fun updateAuthButtonPivot(button: View, anchorToStart: Boolean) {
        val width = button.width.takeIf { it > 0 } ?: button.measuredWidth
        val height = button.height.takeIf { it > 0 } ?: button.measuredHeight
        if (width <= 0 || height <= 0) return
        button.pivotX = if (anchorToStart) 0f else width.toFloat()
        button.pivotY = height / 2f
    }

    /**
     * At least the screen width plus 32 dp, so a form slid out sits fully off screen: a 1080 px
     * screen at density 3 gives 1080 + 96 = 1176 px.
     */
    private fun authFormsSwitchDistance(): Float {
        val width = maxOf(authFormsSwitcher.width, resources.displayMetrics.widthPixels)
        return width + resources.displayMetrics.density * 32f
    }

    private fun focusCurrentAuthIdentifier() {
        val input = if (currentAuthMode == AuthMode.LOGIN) loginIdentifierInput else registerIdentifierInput
        input.requestFocus()
        // The cursor goes to the end of any existing text.
        val len = input.text?.length ?: 0
        input.setSelection(len)
    }

    /**
     * Returns whether the raw, untrimmed text has only letters and digits; the shared message line
     * is cleared only if it currently shows the invalid-characters text, so other messages such as
     * server errors stay.
     */
    private fun validateIdentifierField(
        layout: TextInputLayout,
        rawValue: String,
        showMessageForCurrentMode: Boolean
    ): Boolean {
        val valid = AUTH_IDENTIFIER_ALLOWED_REGEX.matches(rawValue)
        setIdentifierFieldErrorState(layout, !valid)
        if (showMessageForCurrentMode) {
            val invalidIdentifierMessage = getString(R.string.auth_allowed_login_chars).trim()
            val currentMessage = messageText.text?.toString().orEmpty().trim()
            if (!valid) {
                showMessage(invalidIdentifierMessage)
            } else if (currentMessage == invalidIdentifierMessage) {
                showMessage("")
            }
        }
        return valid
    }

    private fun setIdentifierFieldErrorState(layout: TextInputLayout, hasError: Boolean) {
        layout.setBoxStrokeColor(
            if (hasError) authErrorStrokeColor else authNormalStrokeColor
        )
    }

    /**
     * Clears both red strokes and removes the invalid-characters message, but leaves any other
     * message in place.
     */
    private fun clearAuthValidationState() {
        setIdentifierFieldErrorState(loginIdentifierLayout, false)
        setIdentifierFieldErrorState(registerIdentifierLayout, false)
        val invalidIdentifierMessage = getString(R.string.auth_allowed_login_chars).trim()
        val currentMessage = messageText.text?.toString().orEmpty().trim()
        if (currentMessage == invalidIdentifierMessage) {
            showMessage("")
        }
    }

    /**
     * Starts the chats repository early only when a token and base URL are already stored.
     */
    private fun prewarmPrivateChatsRepositoryIfPossible() {
        val token = AppSession.getAccessToken(this).trim()
        val baseUrl = AppSession.getBaseUrl(this).trim()
        if (token.isBlank() || baseUrl.isBlank()) return
        PrivateChatsRepository.ensureStarted(this)
    }

    /**
     * Tears down presence, chats and the stored user id, then shows only the language picker.
     */
    private fun renderLanguageSelectionGate() {
        disconnectPresenceSocket()
        PrivateChatsRepository.clear()
        AppSession.clearCurrentUserIdDisplay(this)
        unauthorizedContainer.visibility = View.VISIBLE
        authorizedRootContainer.visibility = View.GONE
        titleText.text = getString(R.string.main_title)
        languageSelectionContainer.visibility = View.VISIBLE
        authStageContainer.visibility = View.GONE
        showMessage("")
        progressBar.visibility = View.GONE
        updateIntroLanguageUi()
    }

    private fun showAuthStage(animated: Boolean) {
        languageSelectionContainer.visibility = View.GONE
        authStageContainer.visibility = View.VISIBLE
        if (!animated) {
            authStageContainer.alpha = 1f
            authStageContainer.translationY = 0f
            return
        }

        // The stage starts transparent and 24 px low, then fades and slides into place.
        authStageContainer.alpha = 0f
        authStageContainer.translationY = 24f
        authStageContainer.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(220)
            .start()
    }

    /**
     * On the profile screen, back returns to the users list; anywhere else the callback disables
     * itself and re-dispatches so the default back behavior runs.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (authorizedRootContainer.visibility == View.VISIBLE &&
                        profileScreenContainer.visibility == View.VISIBLE
                    ) {
                        openUsersScreen()
                        return
                    }

                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    /**
     * With no stored token the login form is shown directly; otherwise the token is checked with
     * fetchMe on a worker thread. Any failure, network errors included, clears the stored token.
     */
    private fun restoreSession() {
        val token = AppSession.getAccessToken(this)
        if (token.isBlank()) {
            renderUnauthorized("")
            return
        }

        // Without an error message; when the URL field is blank, the stored base URL is used
        // instead.
        val normalizedBaseUrl = persistBaseUrl(showError = false) ?: AppSession.getBaseUrl(this)
        setAuthLoading(true, getString(R.string.auth_checking_session))

        Thread {
            try {
                val user = AuthApi.fetchMe(normalizedBaseUrl, token)
                runOnUiThread {
                    renderAuthorized(user, getString(R.string.auth_session_restored))
                }
            } catch (error: AuthApi.ApiException) {
                AppSession.clearAccessToken(this)
                runOnUiThread {
                    renderUnauthorized(
                        if (error.statusCode == 401) {
                            getString(R.string.auth_session_expired)
                        } else {
                            error.message ?: getString(R.string.auth_unknown_error)
                        }
                    )
                }
            } catch (error: Exception) {
                AppSession.clearAccessToken(this)
                runOnUiThread {
                    renderUnauthorized(error.message ?: getString(R.string.auth_network_error))
                }
            }
        }.start()
    }

    /**
     * Saves the server URL first, then validates: invalid characters in the raw text (a trailing
     * space counts) stop with the character message, and blank fields stop with "fill all fields".
     * The password is trimmed before sending.
     */
    private fun handleLogin() {
        val baseUrl = persistBaseUrl() ?: return
        val identifier = loginIdentifierInput.text?.toString().orEmpty().trim()
        val password = loginPasswordInput.text?.toString().orEmpty().trim()

        if (!validateIdentifierField(loginIdentifierLayout, loginIdentifierInput.text?.toString().orEmpty(), showMessageForCurrentMode = true)) {
            return
        }
        if (identifier.isBlank() || password.isBlank()) {
            showMessage(getString(R.string.auth_fill_all_fields))
            return
        }

        setAuthLoading(true, getString(R.string.auth_login_loading))

        Thread {
            try {
                val response = AuthApi.login(baseUrl, identifier, password)
                // The token is saved before fetchMe; when fetchMe fails or returns null, the user
                // from the login response is used instead.
                AppSession.saveAccessToken(this, response.token)

                val currentUser = try {
                    AuthApi.fetchMe(baseUrl, response.token) ?: response.user
                } catch (_: Exception) {
                    response.user
                }

                runOnUiThread {
                    loginPasswordInput.setText("")
                    renderAuthorized(currentUser, getString(R.string.auth_login_success))
                }
            } catch (error: AuthApi.ApiException) {
                runOnUiThread {
                    renderUnauthorized(error.message ?: getString(R.string.auth_unknown_error))
                }
            } catch (error: Exception) {
                runOnUiThread {
                    renderUnauthorized(error.message ?: getString(R.string.auth_network_error))
                }
            }
        }.start()
    }

    /**
     * Registration validation runs in three stages: invalid characters return at once, blank
     * fields show "fill all fields", then the login must be at least 3 letters or digits. "ab"
     * passes the first two checks but fails the last.
     */
    private fun handleRegister() {
        val baseUrl = persistBaseUrl() ?: return
        val loginValue = registerIdentifierInput.text?.toString().orEmpty().trim()
        val password = registerPasswordInput.text?.toString().orEmpty().trim()
        val isValidRegisterIdentifier = if (!validateIdentifierField(
                registerIdentifierLayout,
                registerIdentifierInput.text?.toString().orEmpty(),
                showMessageForCurrentMode = true
            )
        ) {
            return
        } else if (loginValue.isBlank() || password.isBlank()) {
            showMessage(getString(R.string.auth_fill_all_fields))
            return
        } else {
            loginValue.length >= 3 && REGISTER_LOGIN_REGEX.matches(loginValue)
        }

        if (!isValidRegisterIdentifier) {
            setIdentifierFieldErrorState(registerIdentifierLayout, hasError = true)
            showMessage(getString(R.string.auth_register_validation_error))
            return
        }

        setAuthLoading(true, getString(R.string.auth_register_loading))

        // Registration does not sign in: the login is copied into both forms, the screen switches
        // to login mode and the server's message is shown.
        Thread {
            try {
                val response = AuthApi.register(baseUrl, loginValue, password)
                runOnUiThread {
                    loginIdentifierInput.setText(loginValue)
                    loginPasswordInput.setText("")
                    registerIdentifierInput.setText(loginValue)
                    registerPasswordInput.setText("")
                    switchAuthMode(AuthMode.LOGIN)
                    renderUnauthorized(response.message.ifBlank { getString(R.string.auth_register_success) })
                }
            } catch (error: AuthApi.ApiException) {
                runOnUiThread {
                    renderUnauthorized(error.message ?: getString(R.string.auth_unknown_error))
                }
            } catch (error: Exception) {
                runOnUiThread {
                    renderUnauthorized(error.message ?: getString(R.string.auth_network_error))
                }
            }
        }.start()
    }

    /**
     * Clears the socket up front and shows progress; the local token and state are wiped only in
     * the callback, after the push token unregister completes. The callback is posted to the UI
     * thread because it touches views.
     */
    private fun handleLogout() {
        clearPresenceSocketConnection()
        setAuthLoading(true, getString(R.string.auth_logout_loading))
        AndroidPushRegistrar.unregisterCurrentToken(this) {
            runOnUiThread {
                AppSession.clearAccessToken(this)
                AppSession.clearLastFcmToken(this)
                PrivateChatsRepository.clear()
                loginPasswordInput.setText("")
                registerPasswordInput.setText("")
                currentUser = null
                lastOpenedIncomingCallId = ""
                lastOpenedOutgoingCallId = ""
                pendingOutgoingTarget = null
                clearUsersState(clearSearchInput = true)
                clearPresenceState(render = false)
                // Without animation the form snaps back to login mode; if already there, only
                // validation state and message are cleared.
                if (currentAuthMode != AuthMode.LOGIN) {
                    switchAuthMode(AuthMode.LOGIN, animate = false)
                } else {
                    clearAuthValidationState()
                    showMessage("")
                }
                renderUnauthorized(getString(R.string.auth_logout_success))
            }
        }
    }

    /**
     * Order matters: lists and presence are cleared before the socket connects and pages load, so
     * nothing from an earlier session mixes in. clearUsersState resets the tab to "all", and the
     * contacts-tab request may switch it before loadFirstPage. The pending outgoing call runs last
     * because it needs currentUser and the socket.
     */
    private fun renderAuthorized(
        user: AuthApi.UserSession?,
        message: String = ""
    ) {
        currentUser = user
        AppSession.saveCurrentUserIdDisplay(this, user?.userIdDisplay.orEmpty())
        lastOpenedOutgoingCallId = ""
        lastOpenedIncomingCallId = ""
        unauthorizedContainer.visibility = View.GONE
        authorizedRootContainer.visibility = View.VISIBLE
        clearUsersState(clearSearchInput = true)
        clearPresenceState(render = false)
        updateCurrentUserUi(user)
        openUsersScreen()
        if (AppSession.consumeOpenProfileAfterLanguageChange(this)) {
            openProfileScreen()
        }
        consumeOpenContactsTabRequestFromIntent()
        showUsersStatus(message)
        ensurePushRegistration()
        maybeRequestFullScreenIntentPermission()
        PrivateChatsRepository.ensureStarted(this)

        if (usersPresenceSocket == null) {
            connectPresenceSocket()
        }

        refreshContacts(silent = true)
        loadFirstPage()
        consumeOutgoingCallRequestFromIntent()
    }

    /**
     * Falls back to the language gate when no language is saved; the animate flag set by the first
     * language choice is consumed here once.
     */
    private fun renderUnauthorized(message: String = "") {
        clearPresenceSocketConnection()
        PrivateChatsRepository.clear()
        AppSession.clearCurrentUserIdDisplay(this)
        unauthorizedContainer.visibility = View.VISIBLE
        authorizedRootContainer.visibility = View.GONE
        titleText.text = getString(R.string.main_title)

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

    /**
     * Also shows the current server URL on the profile screen.
     */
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
     * First letter of username, else login, else user id, upper-cased: username "" and login "bob"
     * give "B"; all blank gives "?".
     */
    private fun buildUserCircleText(user: AuthApi.UserSession?): String {
        val source = user?.username.orEmpty().ifBlank {
            user?.login.orEmpty()
        }.ifBlank {
            user?.userIdDisplay.orEmpty()
        }

        return source.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    }

    /**
     * The avatar path is resolved against the base URL; a blank result shows the letter fallback
     * in both avatar spots.
     */
    private fun renderCurrentUserAvatar(user: AuthApi.UserSession?) {
        val baseUrl = AppSession.getBaseUrl(this)
        val absoluteAvatarUrl = UsersDirectoryApi.buildAbsoluteUrl(
            baseUrl,
            user?.avatarUrl.orEmpty()
        )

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

    /**
     * Clears any earlier Glide request for this view first so a late result from an old URL cannot
     * replace the new one; the letter stays visible until the image is ready.
     */
    private fun loadCurrentUserAvatarInto(
        absoluteAvatarUrl: String,
        imageView: ImageView,
        fallbackView: TextView
    ) {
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
                        // Returning false from either listener callback leaves Glide's normal
                        // handling in place.
                        imageView.visibility = View.INVISIBLE
                        fallbackView.visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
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
        profileAvatarButtonImage.visibility = View.GONE
        profileAvatarButton.visibility = View.VISIBLE

        Glide.with(this).clear(currentUserAvatarLargeImage)
        currentUserAvatarLargeImage.setImageDrawable(null)
        currentUserAvatarLargeImage.visibility = View.GONE
        currentUserAvatarLarge.visibility = View.VISIBLE
    }

    /**
     * Dims to 0.6 opacity and disables the large avatar while an upload runs.
     */
    private fun updateCurrentUserAvatarUploadState() {
        currentUserAvatarLargeContainer.apply {
            isEnabled = !avatarUploadInProgress
            isClickable = !avatarUploadInProgress
            isFocusable = !avatarUploadInProgress
            alpha = if (avatarUploadInProgress) 0.6f else 1f
        }
    }

    /**
     * Marks an upload as running, then uploads on a worker thread; results are applied only if the
     * activity is not finishing or destroyed.
     */
    private fun uploadCurrentUserAvatar(uri: Uri) {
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
                    if (!isFinishing && !isDestroyed) {
                        avatarUploadInProgress = false
                        val baseUser = currentUser ?: snapshotUser
                        // A blank avatar URL in the result leaves the user record unchanged.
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

    /**
     * Null state hides the widget; incoming calls show a labeled name, and the end button is shown
     * only for an active call.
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
        val peerName = state.peerName.ifBlank { fallbackPeerName }

        activeCallMiniContainer.visibility = View.VISIBLE
        activeCallMiniAvatarButton.text = state.peerAvatarInitial.ifBlank { "?" }

        activeCallMiniName.text = if (state.screen == CallSessionManager.Screen.INCOMING) {
            getString(R.string.incoming_call_widget_label, peerName)
        } else {
            peerName
        }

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

    /**
     * These extra keys mirror the ones buildUserFromProfileResult reads back from the profile
     * screen's result.
     */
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
     * Cancelled results, missing data or a missing user id are ignored, and so are codes not
     * listed below.
     */
    private fun handleUserProfileResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) return
        val user = buildUserFromProfileResult(data) ?: return
        // Result codes set by UserProfileActivity
        when (resultCode) {
            // Codes as set by the profile screen: 102 call, 103 add contact, 104 remove contact,
            // 105 own profile edited, 106 contact state changed there.
            102 -> startOutgoingCallToUser(user)
            103 -> addContactUser(user)
            104 -> removeContactUser(user)
            105 -> applyCurrentUserProfileUpdate(user)
            106 -> applyContactStateChangeFromProfile(user)
        }
    }

    /**
     * Applies only when the returned id matches the signed-in user; blank returned fields keep the
     * current values.
     */
    private fun applyCurrentUserProfileUpdate(user: UsersDirectoryApi.DirectoryUser) {
        val current = currentUser ?: return
        val currentId = current.userIdDisplay.trim()
        val updatedId = user.userIdDisplay.trim()
        if (currentId.isBlank() || currentId != updatedId) return

        currentUser = current.copy(
            username = user.username.ifBlank { current.username },
            avatarUrl = user.avatarUrl.ifBlank { current.avatarUrl },
            aboutMe = user.aboutMe.ifBlank { current.aboutMe }
        )
        updateCurrentUserUi(currentUser ?: return)
        showUsersStatus(getString(R.string.profile_updated_status))
    }

    /**
     * Returns null without a user id; extras the profile screen did not set default to false or
     * empty.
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
     * Applies a contact change made on the profile screen to both lists: manual contacts are
     * upserted, others removed from contactUsers. The matching allUsers entry keeps existing
     * values where the new ones are blank, ORs apiOnline and takes the contact flags from the
     * result. A silent refresh then reconciles with the server.
     */
    private fun applyContactStateChangeFromProfile(user: UsersDirectoryApi.DirectoryUser) {
        val normalizedTargetId = normalizeUid(user.userIdDisplay)
        if (normalizedTargetId.isBlank()) return

        val normalizedSource = buildContactSourceValue(user.isManualContact, user.hasPrivateChat)
        if (user.isManualContact) {
            contactIds.add(normalizedTargetId)
            upsertContactUser(user.copy(source = normalizedSource), isManualContact = true, hasPrivateChatHint = user.hasPrivateChat)
        } else {
            contactIds.remove(normalizedTargetId)
            applyManualRemovalToContactUser(user.userIdDisplay)
        }

        val index = allUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == normalizedTargetId }
        if (index >= 0) {
            val existing = allUsers[index]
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

        renderSortedUsers()
        refreshContacts(silent = true)

        if (listMode == LIST_MODE_CONTACTS && contactUsers.isEmpty()) {
            showUsersStatus(getString(R.string.contacts_empty))
        } else {
            showUsersStatus("")
        }
    }

    /**
     * Maps the two flags to the source label: both true gives "both", manual only "manual", chat
     * only "private_chat", neither "".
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
     * Refuses a blank target, a call to oneself and calls without a socket. The pending target is
     * set before the socket request so onOutgoingCall can find it, and cleared if the socket does
     * not accept. Calls started here are always "audio".
     */
    private fun startOutgoingCallToUser(user: UsersDirectoryApi.DirectoryUser) {
        val selfId = currentUser?.userIdDisplay.orEmpty().trim()
        val targetId = user.userIdDisplay.trim()
        if (targetId.isBlank()) {
            showUsersStatus(getString(R.string.call_target_unknown))
            return
        }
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

        pendingOutgoingTarget = user
        val targetName = user.username.ifBlank { user.userIdDisplay }
        showUsersStatus(
            if (computeIsOnline(user)) {
                getString(R.string.call_start_online, targetName)
            } else {
                getString(R.string.call_start_offline, targetName)
            }
        )

        val accepted = socket.startOutgoingCall(targetId, "audio", buildCallerInfoForOutgoingCall())
        if (!accepted) {
            pendingOutgoingTarget = null
            showUsersStatus(getString(R.string.call_start_socket_error))
        }
    }

    /**
     * Contacts get a remove confirmation, others an add confirmation; blank ids and the user's own
     * id are rejected first.
     */
    private fun onContactToggleClicked(item: UsersAdapter.RenderUser) {
        val user = item.user
        val targetId = user.userIdDisplay.trim()
        if (targetId.isBlank()) {
            showUsersStatus(getString(R.string.contact_target_unknown))
            return
        }
        val selfId = currentUser?.userIdDisplay.orEmpty().trim()
        if (selfId.isNotBlank() && selfId == targetId) {
            showUsersStatus(getString(R.string.contact_add_self_error))
            return
        }

        val label = user.username.ifBlank { user.userIdDisplay }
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

    /**
     * After the server add succeeds, the local state is updated on the UI thread; the silent
     * refresh is started from the worker thread and only launches another thread, so it touches no
     * views there.
     */
    private fun addContactUser(user: UsersDirectoryApi.DirectoryUser) {
        val token = AppSession.getAccessToken(this)
        if (token.isBlank()) {
            showUsersStatus(getString(R.string.auth_required))
            return
        }

        val displayName = user.username.ifBlank { user.userIdDisplay }
        val baseUrl = AppSession.getBaseUrl(this)
        showUsersStatus(getString(R.string.contacts_adding_status, displayName))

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
                refreshContacts(silent = true)
            } catch (e: Exception) {
                runOnUiThread {
                    showUsersStatus(e.message ?: getString(R.string.contacts_add_failed))
                }
            }
        }.start()
    }

    /**
     * Mirrors addContactUser: a server remove, then a local update and a silent refresh.
     */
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

    /**
     * Inserts or replaces the contact entry. A null hint keeps the existing private-chat flag; an
     * existing entry's privateChatId always wins, even when blank, so the incoming id is used only
     * for new entries. New entries go to the front of the list.
     */
    private fun upsertContactUser(
        user: UsersDirectoryApi.DirectoryUser,
        isManualContact: Boolean,
        hasPrivateChatHint: Boolean? = null
    ) {
        val key = normalizeUid(user.userIdDisplay).ifBlank { return }
        val index = contactUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == key }
        val existing = if (index >= 0) contactUsers[index] else null

        val hasPrivateChat = when {
            hasPrivateChatHint != null -> hasPrivateChatHint
            existing != null -> existing.hasPrivateChat
            else -> false
        }

        val kind = when {
            isManualContact && hasPrivateChat -> "both"
            isManualContact -> "manual"
            hasPrivateChat -> "private_chat"
            else -> ""
        }

        val normalized = user.copy(
            isManualContact = isManualContact,
            hasPrivateChat = hasPrivateChat,
            source = kind,
            privateChatId = existing?.privateChatId ?: user.privateChatId
        )

        if (index >= 0) {
            contactUsers[index] = normalized
        } else {
            contactUsers.add(0, normalized)
        }
    }

    /**
     * Drops the whole entry, including one that also has a private chat; the refresh that follows
     * replaces the list with the server's version.
     */
    private fun applyManualRemovalToContactUser(userIdDisplay: String) {
        val key = normalizeUid(userIdDisplay).ifBlank { return }
        val index = contactUsers.indexOfFirst { normalizeUid(it.userIdDisplay) == key }
        if (index < 0) return
        contactUsers.removeAt(index)
    }

    /**
     * Caller name falls back from username to login to id, as in buildUserCircleText.
     */
    private fun buildCallerInfoForOutgoingCall(): JSONObject {
        val user = currentUser
        val username = user?.username.orEmpty().ifBlank { user?.login.orEmpty() }.ifBlank { user?.userIdDisplay.orEmpty() }
        return JSONObject().apply {
            put("username", username)
            put("user_id_display", user?.userIdDisplay ?: "")
            put("avatar_url", user?.avatarUrl ?: "")
        }
    }

    /**
     * Lookup order is the pending call target, loaded directory, contacts, then the top-online
     * cache; ids are compared after trimming only, so case matters.
     */
    private fun findUserByIdDisplay(userIdDisplay: String): UsersDirectoryApi.DirectoryUser? {
        val targetId = userIdDisplay.trim()
        if (targetId.isBlank()) return null

        pendingOutgoingTarget?.let { pending ->
            if (pending.userIdDisplay.trim() == targetId) return pending
        }

        allUsers.firstOrNull { it.userIdDisplay.trim() == targetId }?.let { return it }
        contactUsers.firstOrNull { it.userIdDisplay.trim() == targetId }?.let { return it }
        return topOnlineUsersById[targetId]
    }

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

    /**
     * Prefixes the socket's message with the target's name when it is known locally.
     */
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
        // Cancels any pending debounced search so it cannot run again right after this immediate
        // one.
        searchRunnable?.let { runnable -> searchHandler.removeCallbacks(runnable) }
        lastQuery = usersSearchInput.text?.toString().orEmpty().trim()
        loadFirstPage()
    }

    /**
     * In the "all" tab the server sorts (sortMode is sent with the request), so a full reload is
     * needed; contacts are re-sorted locally.
     */
    private fun setSortMode(nextMode: String) {
        if (sortMode == nextMode) return
        sortMode = nextMode
        updateSortButtons()
        if (listMode == LIST_MODE_ALL) {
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
        val contactsMode = listMode == LIST_MODE_CONTACTS
        val allMode = listMode == LIST_MODE_ALL
        usersTabContactsButton.isSelected = contactsMode
        usersTabAllButton.isSelected = allMode
    }

    private fun updateSortButtons() {
        usersSortOnlineButton.isSelected = sortMode == SORT_MODE_ONLINE
        usersSortNewButton.isSelected = sortMode == SORT_MODE_NEW
        usersSortAzButton.isSelected = sortMode == SORT_MODE_AZ
    }

    /**
     * Contacts are fetched only when the local list is empty, otherwise re-rendered from memory.
     * An "all" request made while another load runs is deferred through pendingReloadAfterCurrent.
     */
    fun loadFirstPage() {
        if (listMode == LIST_MODE_CONTACTS) {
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

        if (isUsersLoading) {
            pendingReloadAfterCurrent = true
            return
        }

        requestUsers(reset = true)
    }

    /**
     * Ignored in the contacts tab, while loading or after the last page.
     */
    private fun loadMore() {
        if (listMode == LIST_MODE_CONTACTS) return
        if (isUsersLoading) return
        if (!hasMoreUsers) return
        requestUsers(reset = false)
    }

    /**
     * Loads the whole contacts list in one request, sharing the busy flag with directory paging.
     */
    private fun loadContactsPage() {
        val token = AppSession.getAccessToken(this)

        if (token.isBlank()) {
            showUsersStatus("Сначала войдите в аккаунт.")
            return
        }

        val baseUrl = AppSession.getBaseUrl(this)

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
                // The finally block always clears the busy flag on the UI thread, whether the
                // fetch succeeded or threw.
                runOnUiThread {
                    isUsersLoading = false
                    setUsersLoading(false)
                    // A reload requested while this load was running is performed now.
                    if (pendingReloadAfterCurrent) {
                        // A reload requested while this load was running is performed now, once.
                        pendingReloadAfterCurrent = false
                        loadFirstPage()
                    }
                }
            }
        }.start()
    }

    /**
     * Background sync of contacts. Outside the contacts tab only contact flags change, so rows are
     * refreshed in place; "silent" only controls whether the empty-state message is shown.
     */
    private fun refreshContacts(silent: Boolean) {
        val accessToken = AppSession.getAccessToken(this)
        if (accessToken.isBlank()) return
        val baseUrl = AppSession.getBaseUrl(this)
        Thread {
            try {
                val contacts = UsersDirectoryApi.fetchContacts(baseUrl, accessToken)
                runOnUiThread {
                    val changed = syncContactsFromServer(contacts)
                    if (listMode != LIST_MODE_CONTACTS) {
                        if (changed) renderPresenceOnlyPreservingOrder()
                        return@runOnUiThread
                    }

                    if (changed) renderSortedUsers()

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

    /**
     * Replaces contactUsers and contactIds when either differs from the server data and returns
     * whether anything changed. Only manual contacts go into the id set: two entries, one manual
     * and one private-chat-only, give a set with one id.
     */
    private fun syncContactsFromServer(data: List<UsersDirectoryApi.DirectoryUser>): Boolean {
        val nextContactIds = buildSet {
            data.forEach { user ->
                if (!user.isManualContact) return@forEach
                val uidNorm = normalizeUid(user.userIdDisplay)
                if (uidNorm.isNotBlank()) add(uidNorm)
            }
        }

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

    /**
     * Compared element by element with equals, in order, so the same users in a different order
     * count as changed.
     */
    private fun areDirectoryUsersSame(
        current: List<UsersDirectoryApi.DirectoryUser>,
        next: List<UsersDirectoryApi.DirectoryUser>
    ): Boolean {
        if (current.size != next.size) return false
        return current.indices.all { idx -> current[idx] == next[idx] }
    }

    /**
     * Offset, query and sort mode are read on the main thread before the worker starts. A reset
     * starts from offset 0 and clears the list; otherwise the page is appended. A page of 30
     * leaves hasMoreUsers true, a page of 12 sets it false.
     */
    private fun requestUsers(reset: Boolean) {
        val baseUrl = AppSession.getBaseUrl(this)
        val query = lastQuery.trim()
        val offset = if (reset) 0 else page

        isUsersLoading = true
        pendingReloadAfterCurrent = false
        setUsersLoading(true)
        if (reset) {
            hasMoreUsers = true
            showUsersStatus("")
        }

        Thread {
            try {
                try {
                    val users = UsersDirectoryApi.fetchUsers(baseUrl, query, offset, USERS_PAGE_SIZE, sortMode)

                    runOnUiThread {
                        if (reset) {
                            allUsers.clear()
                            page = 0
                        }

                        allUsers.addAll(users)
                        page = allUsers.size
                        hasMoreUsers = users.size >= USERS_PAGE_SIZE

                        renderSortedUsers()
                        if (reset) scrollUsersListToTop()

                        // Empty first page shows the empty state, an empty later page "no more", a
                        // search with results its own status; otherwise the status is cleared.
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
                    if (pendingReloadAfterCurrent) {
                        pendingReloadAfterCurrent = false
                        loadFirstPage()
                    }
                }
            }
        }.start()
    }

    /**
     * Contacts are filtered locally by the query; the "all" list already comes filtered from the
     * server. Both are sorted locally, and in online sort without a query the top-online users are
     * pinned first without duplicates: top [C, A] over sorted [A, B, C, D] gives [C, A, B, D].
     */
    private fun renderSortedUsers() {
        val source = if (listMode == LIST_MODE_CONTACTS) {
            filterUsersLocally(contactUsers, lastQuery)
        } else {
            allUsers
        }

        var sorted = sortUsers(source)
        if (listMode == LIST_MODE_ALL && sortMode == SORT_MODE_ONLINE && lastQuery.isBlank()) {
            // Pin the top online users above the rest of the list, without duplicates.
            val top = buildTopOnlineUsers()
            if (top.isNotEmpty()) {
                val topIds = top.map { normalizeUid(it.userIdDisplay) }.toSet()
                sorted = (top + sorted.filterNot { normalizeUid(it.userIdDisplay) in topIds })
            }
        }

        // Stored before the equality check so presence-only refreshes always build on the latest
        // sorted order.
        lastRenderedUsers = sorted
        val rows = buildRenderRows(sorted)
        val current = usersAdapter.currentList
        // Skips submitList when the new rows equal the current ones, avoiding a redundant diff.
        val hasSameRows = current.size == rows.size && current.indices.all { idx -> current[idx] == rows[idx] }
        if (hasSameRows) return
        usersAdapter.submitList(rows)
    }

    /**
     * Picks the best known record for each user, then overrides its contact fields with the
     * contactUsers entry when one exists, so contact changes show up in both tabs.
     */
    private fun buildRenderRows(users: List<UsersDirectoryApi.DirectoryUser>): List<UsersAdapter.RenderUser> {
        return users.map { raw ->
            val base = resolveDisplayedUserForStableList(raw)
            // Contact-related fields come from the contacts list when the user is found there.
            val fromContacts = getFromContactUsersById(normalizeUid(base.userIdDisplay))
            // Each contact field falls back to the raw record's value when the user is not in the
            // contacts list.
            val resolved = base.copy(
                isManualContact = fromContacts?.isManualContact ?: raw.isManualContact,
                hasPrivateChat = fromContacts?.hasPrivateChat ?: raw.hasPrivateChat,
                source = fromContacts?.source ?: raw.source,
                privateChatId = fromContacts?.privateChatId ?: raw.privateChatId
            )
            UsersAdapter.RenderUser(
                user = resolved,
                isOnline = computeIsOnline(resolved),
                isContact = resolved.isManualContact,
                hasPrivateChat = resolved.hasPrivateChat
            )
        }
    }

    /**
     * Case-insensitive substring match on username, user id or about text; a blank query returns
     * the list unchanged.
     */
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

        // Falls back to the loaded directory entry, and then to the record passed in.
        getFromAllUsersById(uid)?.let { return it }

        return user
    }

    private fun getFromContactUsersById(uid: String): UsersDirectoryApi.DirectoryUser? {
        return contactUsers.firstOrNull { normalizeUid(it.userIdDisplay) == uid }
    }

    /**
     * Rebuilds rows from the last sorted order so online dots and contact flags update without
     * moving rows.
     */
    private fun renderPresenceOnlyPreservingOrder() {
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

    /**
     * Same condition renderSortedUsers uses for pinning; only then do presence changes justify a
     * full re-sort.
     */
    private fun shouldUseLiveOnlineOrdering(): Boolean {
        return listMode == LIST_MODE_ALL && sortMode == SORT_MODE_ONLINE && lastQuery.isBlank()
    }

    /**
     * Posted to the view's message queue rather than run immediately.
     */
    private fun scrollUsersListToTop() {
        usersRecyclerView.post { usersRecyclerView.scrollToPosition(0) }
    }

    private fun sortUsers(list: List<UsersDirectoryApi.DirectoryUser>): List<UsersDirectoryApi.DirectoryUser> {
        // ALWAYS deterministic.
        // Priority: sort mode first, then stable tie-breakers (name, uid).
        return when (sortMode) {
            // Online users first, then by display name (username, or id when blank) ignoring case,
            // then by id, so equal names keep a fixed order.
            SORT_MODE_ONLINE -> {
                list.toMutableList().apply {
                    sortWith { a, b ->
                        val ao = computeIsOnline(a)
                        val bo = computeIsOnline(b)
                        if (ao != bo) {
                            return@sortWith if (ao) -1 else 1
                        }
                        val an = if (a.username.isBlank()) a.userIdDisplay else a.username
                        val bn = if (b.username.isBlank()) b.userIdDisplay else b.username
                        val nameCmp = an.compareTo(bn, ignoreCase = true)
                        if (nameCmp != 0) return@sortWith nameCmp
                        a.userIdDisplay.compareTo(b.userIdDisplay, ignoreCase = true)
                    }
                }
            }

            SORT_MODE_NEW -> {
                list.toMutableList().apply {
                    sortWith { a, b ->
                        val at = getUserCreatedTs(a)
                        val bt = getUserCreatedTs(b)
                        if (at != bt) {
                            // Newer first: with at = 1000 and bt = 5000 the result is 4000, so a
                            // sorts after b. The difference is clamped to the Int range because
                            // epoch-millisecond gaps can exceed it and would change sign when
                            // cast.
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
                // A–Z: display name ignoring case, then id.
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

    /**
     * Parses an ISO-8601 instant via Instant.parse, else a plain number, else 0; blank or
     * unparsable values give 0 and sort last in "new" order.
     */
    private fun getUserCreatedTs(user: UsersDirectoryApi.DirectoryUser): Long {
        val createdAt = user.createdAtRaw.trim()
        if (createdAt.isBlank()) return 0L
        val parsed = try {
            Instant.parse(createdAt).toEpochMilli()
        } catch (_: Exception) {
            Long.MIN_VALUE
        }
        if (parsed != Long.MIN_VALUE) return parsed
        return createdAt.toLongOrNull() ?: 0L
    }

    /**
     * Socket presence wins; once the socket has reported, users missing from its set count as
     * offline, and only before that is the API's apiOnline flag used.
     */
    private fun computeIsOnline(user: UsersDirectoryApi.DirectoryUser): Boolean {
        val uid = normalizeUid(user.userIdDisplay)
        if (uid.isNotBlank() && uid in presenceOnlineSet) return true
        // If presence polling is alive but did not contain this uid, we must be explicit:
        // show offline instead of stale cached "online".
        return if (presenceReady) false else user.apiOnline
    }

    /**
     * Trims only; case is kept, so ids differing in case are distinct.
     */
    private fun normalizeUid(value: String?): String {
        return (value ?: "").trim()
    }

    /**
     * Builds the pinned section in topOnlineIds order from the cache, then the loaded directory
     * (copied into the cache), then a placeholder while a single-user fetch starts.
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

    /**
     * Placeholder shows the id as name and counts as online until the real record arrives.
     */
    private fun makePlaceholderUser(uid: String): UsersDirectoryApi.DirectoryUser {
        return UsersDirectoryApi.DirectoryUser(
            username = uid,
            avatarUrl = "",
            aboutMe = "",
            userIdDisplay = uid,
            createdAtRaw = "",
            apiOnline = true
        )
    }

    /**
     * Fetches one pinned user once: already cached or in flight returns at once, and a directory
     * hit is cached without a request. On success the list re-renders; a failure or null result
     * leaves no cache entry, so a later build tries again.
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
        Thread {
            try {
                val u = UsersDirectoryApi.fetchUserByIdDisplay(baseUrl, clean)
                if (u != null) {
                    runOnUiThread {
                        topOnlineUsersById[clean] = u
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
                // The in-flight mark is removed on the UI thread in every case, so a failed fetch
                // can be retried.
                runOnUiThread { topOnlineLoading.remove(clean) }
            }
        }.start()
    }

    /**
     * Replaces the whole online set; cleanOnline keeps the server's order, which the top-online
     * update uses to decide which ids are newest.
     */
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

    /**
     * Adds or removes one id and reuses the snapshot path; the set copy keeps insertion order, so
     * a newly online id ends up last in the list passed on.
     */
    private fun applyPresenceDelta(userIdDisplay: String, online: Boolean) {
        val uid = normalizeUid(userIdDisplay)
        if (uid.isBlank()) return

        val next = presenceOnlineSet.toMutableSet()
        if (online) next.add(uid) else next.remove(uid)

        presenceReady = true
        presenceOnlineSet.clear()
        presenceOnlineSet.addAll(next)

        updateTopOnlineFromPresence(next, next.toList())

        if (shouldUseLiveOnlineOrdering()) {
            renderSortedUsers()
        } else {
            renderPresenceOnlyPreservingOrder()
        }
    }

    /**
     * Keeps at most TOP_ONLINE_MAX ids, newest first, with ids that went offline dropped.
     */
    private fun updateTopOnlineFromPresence(nextSet: Set<String>, onlineArr: List<String>) {
        // keep only still-online ids
        topOnlineIds = topOnlineIds.filter { nextSet.contains(it) }.toMutableList()

        // First fill, also after clearPresenceState: the last six of the online list, reversed.
        // [a…h] gives [h, g, f, e, d, c].
        val isFirst = prevOnlineSet.isEmpty() && topOnlineIds.isEmpty()
        if (isFirst) {
            topOnlineIds = onlineArr.takeLast(TOP_ONLINE_MAX).reversed().toMutableList()
            prevOnlineSet.clear()
            prevOnlineSet.addAll(nextSet)
            topOnlineIds.forEach { ensureTopOnlineUserLoaded(it) }
            return
        }

        val newOnes = onlineArr.filter { !prevOnlineSet.contains(it) }
        // Each id not online before moves to the front: with top [h, g, f, e, d, c] and x newly
        // online, the list becomes [x, h, g, f, e, d, c].
        newOnes.forEach { id ->
            topOnlineIds = topOnlineIds.filter { it != id }.toMutableList()
            topOnlineIds.add(0, id)
        }

        var i = onlineArr.size - 1
        // Remaining free places are filled from the end of the online list, skipping ids already
        // pinned.
        while (i >= 0 && topOnlineIds.size < TOP_ONLINE_MAX) {
            val id = onlineArr[i]
            if (!topOnlineIds.contains(id)) topOnlineIds.add(id)
            i--
        }

        // Truncated to six, so [x, h, g, f, e, d, c] becomes [x, h, g, f, e, d].
        topOnlineIds = topOnlineIds.take(TOP_ONLINE_MAX).toMutableList()
        prevOnlineSet.clear()
        prevOnlineSet.addAll(nextSet)
        topOnlineIds.forEach { ensureTopOnlineUserLoaded(it) }
    }

    /**
     * Forgets all presence data and pinned users, so rows fall back to apiOnline; rendering is
     * optional because sign-in and logout re-render themselves.
     */
    private fun clearPresenceState(render: Boolean) {
        presenceReady = false
        presenceOnlineSet.clear()
        prevOnlineSet.clear()
        topOnlineIds.clear()
        topOnlineUsersById.clear()
        topOnlineLoading.clear()
        if (render) {
            renderSortedUsers()
        }
    }

    /**
     * Resets lists, paging, query, sort and tab to their defaults. Clearing the search field
     * notifies its TextWatcher, which schedules a debounced loadFirstPage with an empty query.
     */
    private fun clearUsersState(clearSearchInput: Boolean) {
        allUsers.clear()
        contactUsers.clear()
        contactIds.clear()
        lastRenderedUsers = emptyList()

        page = 0
        lastQuery = ""
        sortMode = SORT_MODE_ONLINE
        listMode = LIST_MODE_ALL
        hasMoreUsers = true

        updateSortButtons()
        updateListModeButtons()

        usersAdapter.submitList(emptyList())
        showUsersStatus("")

        if (clearSearchInput) {
            usersSearchInput.setText("")
        }
    }

    /**
     * The listener object serves as the key for acquire, visibility and release in AppSession, so
     * the same object must be passed when disconnecting.
     */
    private fun connectPresenceSocket() {
        usersPresenceSocket = AppSession.acquireUsersPresenceSocket(this, presenceSocketListener)
        AppSession.markUsersPresenceUiVisible(presenceSocketListener)
    }

    /**
     * Marks the UI hidden, detaches the listener and releases this activity's hold; the field is
     * nulled so later calls see no connection.
     */
    private fun disconnectPresenceSocket() {
        AppSession.markUsersPresenceUiHidden(presenceSocketListener)
        usersPresenceSocket?.removeListener(presenceSocketListener)
        AppSession.releaseUsersPresenceSocket(presenceSocketListener)
        usersPresenceSocket = null
    }

    /**
     * Also clears the shared socket in AppSession; used on logout and on expired sessions, where
     * nothing should keep it.
     */
    private fun clearPresenceSocketConnection() {
        disconnectPresenceSocket()
        AppSession.clearUsersPresenceSocket()
    }

    /**
     * Ignores blank and repeated call ids. Missing call type defaults to "audio" and signaling
     * mode to "call2", sent under both signalingMode and protocol; CLEAR_TOP with SINGLE_TOP
     * reuses an existing incoming call screen.
     */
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
                putExtra("protocol", signalingMode.trim().ifEmpty { "call2" })
                putExtra("openIncomingCall", true)
            }
        )
    }

    /**
     * Ignores blank and repeated call ids and clears the pending target. The callerName and
     * callerId extras carry the called user here; the return-screen extra sends the call screen
     * back to this activity.
     */
    private fun openOutgoingCallScreen(
        callId: String,
        callType: String,
        targetUser: UsersDirectoryApi.DirectoryUser
    ) {
        val safeCallId = callId.trim()
        if (safeCallId.isBlank()) return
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
                putExtra(ActiveCallActivity.EXTRA_RETURN_SCREEN, ActiveCallActivity.RETURN_SCREEN_MAIN)
            }
        )
    }

    /**
     * The callback may arrive well after the check starts; it is skipped while finishing and
     * otherwise shows the dialog even for a version shown before.
     */
    private fun maybeCheckForAppUpdate() {
        AppUpdateManager.checkAndDownloadInBackground(applicationContext) {
            if (isFinishing) return@checkAndDownloadInBackground
            maybeShowReadyUpdateDialog(force = true)
        }
    }

    /**
     * Shows the ready update at most once at a time; a non-forced call skips a version already
     * shown. Mandatory updates hide "later" and cannot be cancelled. Text uses the saved app
     * language, else the device locale, and falls back to built-in strings when blank.
     */
    private fun maybeShowReadyUpdateDialog(force: Boolean) {
        val readyUpdate = AppUpdateManager.getReadyUpdate(this) ?: return
        val dialog = appUpdateDialog
        if (dialog != null && dialog.isShowing) return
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
        laterButton.visibility = if (readyUpdate.mandatory) View.GONE else View.VISIBLE

        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!readyUpdate.mandatory)
        val created = builder.create()
        created.setCanceledOnTouchOutside(!readyUpdate.mandatory)
        created.setOnShowListener {
            // The dialog window background is made transparent when shown, so only the inflated
            // layout's own background is visible.
            created.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        created.setOnDismissListener {
            // Only clears the field when it still refers to this dialog, so dismissing an old
            // dialog cannot forget a newer one.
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
                    // When install had to open system settings, the version mark is reset so the
                    // next onResume shows the dialog again.
                    lastShownReadyUpdateVersionCode = -1L
                }
                else -> Unit
            }
        }
        appUpdateDialog = created
        created.show()
    }

    /**
     * Trims the field and strips trailing slashes ("  x/// " becomes "x"); a blank result returns
     * null and, unless suppressed, shows a message. Otherwise the value is saved and returned.
     */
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

    /**
     * Only an exact case-insensitive match of the local default counts as local; anything else
     * offers switching to local.
     */
    private fun updateServerUrlToggleButtonLabel() {
        val current = normalizeBaseUrl(serverUrlInput.text?.toString().orEmpty())
        serverUrlToggleButton.text = if (
            current.equals(DEFAULT_HTTP_BASE_URL, ignoreCase = true)
        ) {
            getString(R.string.server_url_toggle_to_live)
        } else {
            getString(R.string.server_url_toggle_to_local)
        }
    }

    /**
     * Flips between the two defaults: the local default switches to the HTTPS default, any other
     * text to the local default.
     */
    private fun toggleServerUrlPreset() {
        val currentUrl = normalizeBaseUrl(serverUrlInput.text?.toString().orEmpty())
        val nextUrl = if (currentUrl.equals(DEFAULT_HTTP_BASE_URL, ignoreCase = true)) {
            DEFAULT_HTTPS_BASE_URL
        } else {
            DEFAULT_HTTP_BASE_URL
        }
        serverUrlInput.setText(nextUrl)
        serverUrlInput.requestFocus()
        serverUrlInput.setSelection(serverUrlInput.text?.length ?: 0)
    }

    /**
     * A null message leaves the message line as it is; an empty string clears it.
     */
    private fun setAuthLoading(isLoading: Boolean, message: String? = null) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        serverUrlInput.isEnabled = !isLoading
        serverUrlToggleButton.isEnabled = !isLoading
        loginIdentifierInput.isEnabled = !isLoading
        loginPasswordInput.isEnabled = !isLoading
        registerIdentifierInput.isEnabled = !isLoading
        registerPasswordInput.isEnabled = !isLoading
        loginButton.isEnabled = !isLoading
        registerButton.isEnabled = !isLoading
        if (message != null) {
            showMessage(message)
        }
    }

    /**
     * Search stays usable during loads; only the progress bar reflects loading, and the tab and
     * sort buttons are re-synced.
     */
    private fun setUsersLoading(isLoading: Boolean) {
        usersProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        usersSearchInput.isEnabled = true
        usersSearchButton.isEnabled = true
        updateSortButtons()
        updateListModeButtons()
    }

    /**
     * Blank text hides the message line rather than leaving an empty gap.
     */
    private fun showMessage(text: String) {
        messageText.text = text.trim()
        messageText.visibility = if (text.trim().isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showUsersStatus(text: String) {
        usersStatusMessage.text = text.trim()
        usersStatusMessage.visibility = if (text.trim().isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Below Android 13 there is no runtime notification permission, so the token is registered at
     * once. On 13 and later: granted registers; the first missing check launches the system
     * prompt; later checks show a rationale dialog when the system allows it, else offer
     * notification settings.
     */
    private fun ensurePushRegistration() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AndroidPushRegistrar.registerCurrentTokenIfPossible(this)
            if (!IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
                maybeOpenIncomingCallNotificationSettings()
            } else {
                maybeRequestFullScreenIntentPermission()
            }
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            AndroidPushRegistrar.registerCurrentTokenIfPossible(this)
            if (!IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
                maybeOpenIncomingCallNotificationSettings()
            } else {
                maybeRequestFullScreenIntentPermission()
            }
            return
        }

        if (!notificationPermissionRequestStarted) {
            notificationPermissionRequestStarted = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            AlertDialog.Builder(this)
                .setTitle("Разрешить уведомления")
                .setMessage("Без разрешения на уведомления Android может не показать входящий звонок, даже если вызов уже пришёл в приложение. Разрешите уведомления для звонков и сообщений.")
                .setPositiveButton("Продолжить") { _, _ ->
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                .setNegativeButton("Позже", null)
                .show()
            return
        }

        maybeOpenIncomingCallNotificationSettings()
    }

    /**
     * Offered once per activity instance and only while signed in; if call notifications are
     * already on, the full-screen check runs instead.
     */
    private fun maybeOpenIncomingCallNotificationSettings() {
        if (notificationSettingsPromptShown) return
        if (!AppSession.hasAccessToken(this) || unauthorizedContainer.visibility == View.VISIBLE) {
            return
        }
        if (IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
            maybeRequestFullScreenIntentPermission()
            return
        }

        notificationSettingsPromptShown = true
        val settingsIntent = IncomingCallForegroundService.buildIncomingCallNotificationSettingsIntent(this)
        AlertDialog.Builder(this)
            .setTitle("Уведомления о звонках")
            .setMessage("Сейчас уведомления о входящих звонках выключены. Из-за этого Android может не показать звонок в шторке и на экране блокировки. Откройте настройки и включите уведомления для звонков.")
            .setPositiveButton("Открыть настройки") { _, _ ->
                notificationSettingsLauncher.launch(settingsIntent)
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    /**
     * Android 14 and later only, once, while signed in, with call notifications on and full-screen
     * use not yet allowed; without a settings intent nothing is shown and the flag stays false.
     */
    private fun maybeRequestFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (fullScreenPermissionPromptShown) return
        if (!AppSession.hasAccessToken(this) || unauthorizedContainer.visibility == View.VISIBLE) {
            return
        }
        if (!IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
            return
        }
        if (IncomingCallForegroundService.canUseIncomingCallFullScreen(this)) {
            return
        }

        val intent = IncomingCallForegroundService.buildManageFullScreenSettingsIntent(this) ?: return
        fullScreenPermissionPromptShown = true
        AlertDialog.Builder(this)
            .setTitle("Полноэкранные звонки")
            .setMessage("На Android 14 и новее система может не показать входящий звонок на весь экран, даже если уведомление и звук приходят. Разрешите приложению полноэкранные звонки в системных настройках.")
            .setPositiveButton("Открыть настройки") { _, _ ->
                fullScreenIntentSettingsLauncher.launch(intent)
            }
            .setNegativeButton("Позже", null)
            .show()
    }
}
