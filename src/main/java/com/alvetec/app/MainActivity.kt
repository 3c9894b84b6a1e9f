package com.alvetec.app

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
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
    private lateinit var authFormsSwitcher: FrameLayout
    private lateinit var authStageContainer: LinearLayout
    private lateinit var loginFormContainer: LinearLayout
    private lateinit var registerFormContainer: LinearLayout
    private lateinit var authFormContainer: LinearLayout
    private lateinit var authButtonsRow: LinearLayout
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
    private lateinit var authorizedRootContainer: LinearLayout
    private lateinit var authorizedTitle: TextView
    private lateinit var authorizedSubtitle: TextView
    private lateinit var currentUserAvatarLargeContainer: FrameLayout
    private lateinit var currentUserAvatarLarge: TextView
    private lateinit var currentUserAvatarLargeImage: ImageView
    private lateinit var profileAvatarButtonContainer: FrameLayout
    private lateinit var profileAvatarButton: TextView
    private lateinit var profileAvatarButtonImage: ImageView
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
    private lateinit var serverUrlRow: LinearLayout
    private lateinit var serverUrlToggleButton: Button
    private lateinit var logoutButton: Button
    private lateinit var currentServerValue: TextView
    private lateinit var activeCallMiniContainer: LinearLayout
    private lateinit var activeCallMiniName: TextView
    private lateinit var activeCallMiniAvatarButton: TextView
    private lateinit var activeCallMiniEndButton: ImageButton

    private val usersAdapter = UsersAdapter(
        onItemClick = { user -> onUserClicked(user) },
        onContactClick = { user -> onContactToggleClicked(user) }
    )

    /**
     * Main looper handler used to debounce search input by SEARCH_DEBOUNCE_MS; the pending
     * runnable is kept so it can be removed.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    private var currentUser: AuthApi.UserSession? = null
    private var currentAuthMode: AuthMode = AuthMode.LOGIN

    private var page = 0
    private var isUsersLoading = false
    private val allUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()
    private val contactUsers = mutableListOf<UsersDirectoryApi.DirectoryUser>()
    /**
     * Insertion ordered sets keep ids in the order they were added.
     */
    private val contactIds = linkedSetOf<String>()
    private var lastRenderedUsers: List<UsersDirectoryApi.DirectoryUser> = emptyList()
    private var lastQuery = ""
    private var sortMode = SORT_MODE_ONLINE
    private var listMode = LIST_MODE_ALL
    private var hasMoreUsers = true
    private var avatarUploadInProgress = false
    private var pendingIntroLanguageTag: String = ""
    private var pendingProfileLanguageTag: String = ""
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null
    private val presenceOnlineSet = linkedSetOf<String>()
    private val prevOnlineSet = linkedSetOf<String>()
    private var topOnlineIds: List<String> = mutableListOf()
    private val topOnlineUsersById = mutableMapOf<String, UsersDirectoryApi.DirectoryUser>()
    private val topOnlineLoading = mutableSetOf<String>()
    private var usersPresenceSocket: UsersPresenceSocket? = null
    private var presenceReady = false
    private var authButtonsWeightAnimator: ValueAnimator? = null
    private var pendingReloadAfterCurrent = false
    private var devServerTapCount = 0
    private var lastDevServerTapAt = 0L
    private var notificationPermissionRequestStarted = false
    private var notificationSettingsPromptShown = false
    private var fullScreenPermissionPromptShown = false
    private var lastOpenedIncomingCallId = ""
    private var lastOpenedOutgoingCallId = ""
    private var appUpdateDialog: AlertDialog? = null
    /**
     * -1 means no ready update dialog has been shown yet.
     */
    private var lastShownReadyUpdateVersionCode: Long = -1L

    /**
     * A granted notification permission registers the push token and then goes on to the full
     * screen intent permission; a denial leads to the notification settings prompt instead.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            AndroidPushRegistrar.registerCurrentTokenIfPossible(this)
            maybeRequestFullScreenIntentPermission()
        } else {
            maybeOpenIncomingCallNotificationSettings()
        }
    }

    /**
     * Whatever the user did in settings, push registration is tried again on return.
     */
    private val notificationSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        ensurePushRegistration()
    }

    /**
     * On return from settings the full screen intent check runs again, so a permission granted
     * there is picked up.
     */
    private val fullScreenIntentSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        maybeRequestFullScreenIntentPermission()
    }

    /**
     * A cancelled pick returns null, and then nothing is uploaded.
     */
    private val avatarPickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { pickedUri ->
        pickedUri?.let(::uploadCurrentUserAvatar)
    }

    private val userProfileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleUserProfileResult(result.resultCode, result.data)
    }

    /**
     * Session changes can come from any thread, so rendering is moved onto the UI thread.
     */
    private val callSessionListener = object : CallSessionManager.Listener {
        override fun onCallSessionChanged(state: CallSessionManager.SessionState?) {
            runOnUiThread {
                renderActiveCallMiniWidget(state)
            }
        }
    }

    /**
     * Socket callbacks arrive off the main thread; each one is moved onto the UI thread before it
     * touches views or the presence sets.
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

        // If the target is not in the loaded lists, a fallback user built from the id alone is
        // used, so the outgoing call screen still opens.
        override fun onOutgoingCall(callId: String, targetUserId: String, callType: String) {
            runOnUiThread {
                val fallbackUser = findUserByIdDisplay(targetUserId) ?: buildFallbackUser(targetUserId)
                openOutgoingCallScreen(
                    callId = callId,
                    callType = callType,
                    targetUser = fallbackUser
                )
            }
        }

        // The pending target is cleared and the status line emptied before the error dialog, so a
        // failed start leaves no call in progress on screen.
        override fun onCallStartFailed(message: String, targetUserId: String) {
            runOnUiThread {
                pendingOutgoingTarget = null
                showUsersStatus("")
                showCallStartErrorDialog(
                    errorCode = message,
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

        // The stored access token is cleared and the socket dropped before the login screen is
        // drawn, so the expired session is not reused on the next start.
        override fun onUnauthorized() {
            runOnUiThread {
                AppSession.clearAccessToken(this@MainActivity)
                clearPresenceSocketConnection()
                renderUnauthorized(getString(R.string.auth_session_expired))
            }
        }

        // On disconnect the presence state is reset with a snapshot emitted, so users are no
        // longer shown as online after the socket is lost.
        override fun onDisconnected() {
            runOnUiThread {
                clearPresenceState(emitSnapshot = true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved language is applied before super.onCreate so the activity inflates its
        // resources with that locale; applying it after would leave this first layout in the
        // system language.
        applySavedAppLanguage()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()
        initAuthModeUi()
        setupAuthIdentifierValidation()
        updateCurrentUserAvatarUploadState()
        setupRecycler()
        initLanguageUi()
        setupListeners()
        setupBackHandler()

        AppSession.ensureDeviceId(this)
        serverUrlInput.setText(AppSession.getBaseUrl(this))
        updateServerUrlToggleButtonLabel()
        renderActiveCallMiniWidget(CallSessionManager.state)

        // A blank saved language means the user has never picked one, so the language gate is
        // shown instead of restoring the session; the session is restored only once a language
        // exists.
        if (AppSession.getAppLanguage(this).isBlank()) {
            renderLanguageSelectionGate()
        } else {
            prewarmPrivateChatsRepositoryIfPossible()
            restoreSession()
        }
        maybeCheckForAppUpdate()
    }

    override fun onResume() {
        super.onResume()
        // When a pending update install is resumed, the rest of onResume is skipped, so the mini
        // call widget, outgoing call requests and the contacts tab request are all left for a
        // later resume.
        if (AppUpdateManager.resumePendingInstallIfPossible(this)) {
            return
        }
        maybeShowReadyUpdateDialog(force = false)
        // The request is consumed, so the users screen is opened once per request and not again on
        // later resumes.
        if (CallSessionManager.consumeReturnToUsersScreenRequest()) {
            openUsersScreen()
        }
        renderActiveCallMiniWidget(CallSessionManager.state)
        consumeOutgoingCallRequestFromIntent()
        // The contacts tab request is consumed only while the authorized screen is visible; on the
        // login or language screens it stays in the intent for a later resume.
        if (authorizedRootContainer.visibility == View.VISIBLE &&
            consumeOpenContactsTabRequestFromIntent()
        ) {
            loadFirstPage()
        }
    }

    /**
     * The presence socket opens only for a visible authorized screen with a known user, and only
     * when none exists, so repeated starts do not open a second connection.
     */
    override fun onStart() {
        super.onStart()
        CallSessionManager.addListener(callSessionListener)
        val user = currentUser
        if (authorizedRootContainer.visibility == View.VISIBLE && user != null) {
            if (usersPresenceSocket == null) {
                connectPresenceSocket()
            }
        }
    }

    /**
     * setIntent makes the new intent the one that consume calls in onResume read; without it they
     * would keep reading the intent that first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The socket is closed and the session listener removed before super.onStop, pairing with
     * onStart, so no presence or call updates arrive while the activity is not visible.
     */
    override fun onStop() {
        disconnectPresenceSocket()
        CallSessionManager.removeListener(callSessionListener)
        super.onStop()
    }

    /**
     * The pending debounced search, the weight animator and the update dialog are released here so
     * none of them runs or shows against a destroyed activity.
     */
    override fun onDestroy() {
        searchRunnable?.let(searchHandler::removeCallbacks)
        authButtonsWeightAnimator?.cancel()
        authButtonsWeightAnimator = null
        appUpdateDialog?.dismiss()
        appUpdateDialog = null
        super.onDestroy()
    }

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
        private const val APP_LANGUAGE_RU = "ru"
        private const val APP_LANGUAGE_EN = "en"
        private const val LOCAL_BASE_URL = "http://127.0.0.1:3000"
        private const val LIVE_BASE_URL = "https://callok.live"
        private const val USERS_PAGE_SIZE = 30
        private const val SEARCH_DEBOUNCE_MS = 300L
        private const val SORT_MODE_ONLINE = "online"
        private const val SORT_MODE_AZ = "az"
        private const val SORT_MODE_NEW = "new"
        private const val LIST_MODE_ALL = "all"
        private const val LIST_MODE_CONTACTS = "contacts"
        private const val TOP_ONLINE_MAX = 6
        const val EXTRA_REQUEST_OUTGOING_CALL_USER_ID_DISPLAY = "extra_request_outgoing_call_user_id_display"
        const val EXTRA_REQUEST_OUTGOING_CALL_USERNAME = "extra_request_outgoing_call_username"
        const val EXTRA_REQUEST_OUTGOING_CALL_AVATAR_URL = "extra_request_outgoing_call_avatar_url"
        const val EXTRA_OPEN_CONTACTS_TAB = "extra_open_contacts_tab"
        /**
         * Six taps within 1.5 seconds count as the hidden server switch gesture.
         */
        private const val DEV_SERVER_TAP_THRESHOLD = 6
        private const val DEV_SERVER_TAP_WINDOW_MS = 1_500L
        /**
         * Registration logins need at least one ASCII letter or digit; the identifier filter also
         * allows an empty string so an empty field passes while typing.
         */
        private val REGISTER_LOGIN_REGEX = Regex("^[a-zA-Z0-9]+$")
        private val AUTH_IDENTIFIER_ALLOWED_REGEX = Regex("^[a-zA-Z0-9]*$")
        /**
         * Slot weights 0.7 and 1.3 add up to 2.0, so switching the selected auth button moves
         * width between slots without changing the row total.
         */
        private const val AUTH_UNSELECTED_SLOT_WEIGHT = 0.7f
        private const val AUTH_SELECTED_SLOT_WEIGHT = 1.3f
        private const val AUTH_UNSELECTED_SCALE = 0.95f
        private const val AUTH_SELECTED_SCALE = 1.0f
    }
}
