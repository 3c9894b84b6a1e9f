package com.alvetec.app

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.textfield.TextInputEditText

class MainActivity : AppCompatActivity() {
    private lateinit var activeCallMiniAvatarButton: TextView
    private lateinit var activeCallMiniEndButton: ImageButton
    private lateinit var activeCallMiniName: TextView
    private var avatarUploadInProgress = false
    private var currentUser: AuthApi.UserSession? = null
    private lateinit var currentUserAvatarLargeContainer: FrameLayout
    private var devServerTapCount = 0
    private lateinit var languageContinueButton: Button
    private lateinit var languageEnglishCheck: TextView
    private lateinit var languageEnglishOption: LinearLayout
    private lateinit var languageRussianCheck: TextView
    private lateinit var languageRussianOption: LinearLayout
    private var lastDevServerTapAt = 0L
    private lateinit var loginButton: Button
    private lateinit var logoutButton: Button
    private lateinit var profileAvatarButtonContainer: FrameLayout
    private lateinit var profileBackButton: Button
    private lateinit var profileLanguageApplyButton: Button
    private lateinit var profileLanguageEnglishCheck: TextView
    private lateinit var profileLanguageEnglishOption: LinearLayout
    private lateinit var profileLanguageRussianCheck: TextView
    private lateinit var profileLanguageRussianOption: LinearLayout
    private lateinit var registerButton: Button
    private var searchRunnable: Runnable? = null
    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var serverUrlRow: LinearLayout
    private lateinit var serverUrlToggleButton: Button
    private lateinit var titleText: TextView
    private lateinit var usersSearchButton: Button
    private lateinit var usersSearchInput: EditText
    private lateinit var usersSortAzButton: Button
    private lateinit var usersSortNewButton: Button
    private lateinit var usersSortOnlineButton: Button
    private lateinit var usersTabAllButton: Button
    private lateinit var usersTabContactsButton: Button
    private val searchHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var pendingIntroLanguageTag: String = ""
    private var pendingProfileLanguageTag: String = ""
    /**
     * The launcher is registered at construction time; a null URI means the picker was cancelled
     * and nothing is uploaded.
     */
    private val avatarPickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                uploadAvatar(uri)
            }
        }

    private fun setupListeners() {
        titleText.setOnClickListener {
            handleDevServerTitleTap()
        }
        serverUrlToggleButton.setOnClickListener {
            toggleServerUrlPreset()
        }
        serverUrlInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateServerUrlToggleButtonLabel()
            }
        })
        languageEnglishOption.setOnClickListener {
            selectIntroLanguage("en")
        }
        languageRussianOption.setOnClickListener {
            selectIntroLanguage("ru")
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
        activeCallMiniAvatarButton.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }
        activeCallMiniName.setOnClickListener {
            CallSessionManager.requestOpenCallScreen(this)
        }
        activeCallMiniEndButton.setOnClickListener {
            // When no end request could be made the mini widget is cleared directly, so it does
            // not stay on screen for a call that is not running.
            val requested = CallSessionManager.requestEndActiveCall()
            if (!requested) {
                renderActiveCallMiniWidget(null)
            }
        }

        profileBackButton.setOnClickListener {
            openUsersScreen()
        }
        currentUserAvatarLargeContainer.setOnClickListener {
            // Ignores taps while an upload is running so a second picker and a second upload
            // cannot start on top of it.
            if (avatarUploadInProgress) {
                return@setOnClickListener
            }
            avatarPickerLauncher.launch("image/*")
        }
        profileLanguageEnglishOption.setOnClickListener {
            selectProfileLanguage("en")
        }
        profileLanguageRussianOption.setOnClickListener {
            selectProfileLanguage("ru")
        }
        profileLanguageApplyButton.setOnClickListener {
            applyProfileLanguageSelection()
        }

        // The supplier is read each time the bottom navigation needs the user id, giving an empty
        // string while signed out.
        BottomNavModule.bind(this, BottomNavSection.CONTACTS) { currentUser?.userIdDisplay.orEmpty() }

        usersTabContactsButton.setOnClickListener {
            setListMode("contacts")
        }
        usersTabAllButton.setOnClickListener {
            setListMode("all")
        }
        usersSearchButton.setOnClickListener {
            performSearchNow()
        }
        usersSearchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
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
                // The trimmed query is captured here, so the delayed runnable searches for the
                // text as it was at this edit.
                val query = s?.toString().orEmpty().trim()
                // Отменяем предыдущий запланированный поиск
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Дебаунсинг: поиск через 300мс после прекращения ввода
                searchRunnable = Runnable {
                    userRepository.setSearchQuery(query)
                    loadUsers(showError = false)
                }
                // 300 ms after the last edit the query is stored and the list reloads without an
                // error dialog; an earlier edit's runnable never runs because it was removed
                // above.
                searchHandler.postDelayed(searchRunnable!!, 300)
            }
        })
        usersSortOnlineButton.setOnClickListener {
            setSortMode("online")
        }
        usersSortNewButton.setOnClickListener {
            setSortMode("new")
        }
        usersSortAzButton.setOnClickListener {
            setSortMode("az")
        }
    }

    private fun handleDevServerTitleTap() {
        val now = System.currentTimeMillis()
        // Taps more than 1500 ms apart start a new burst at count 1, so six taps must fall within
        // 1.5 s of each other, not within 1.5 s overall.
        val isSameBurst = now - lastDevServerTapAt <= 1500L
        devServerTapCount = if (isSameBurst) devServerTapCount + 1 else 1
        lastDevServerTapAt = now

        // Six quick taps on the title toggle the server URL row
        if (devServerTapCount < 6) {
            return
        }
        // Reset so the next toggle needs a fresh run of six taps instead of firing on every
        // further tap.
        devServerTapCount = 0
        val shouldShow = serverUrlRow.visibility != View.VISIBLE
        serverUrlRow.visibility = if (shouldShow) View.VISIBLE else View.GONE
        if (shouldShow) {
            updateServerUrlToggleButtonLabel()
            serverUrlInput.requestFocus()
            // Puts the cursor at the end of the current URL so editing appends rather than
            // inserting at the start.
            serverUrlInput.setSelection(serverUrlInput.text?.length ?: 0)
        } else {
            serverUrlInput.clearFocus()
        }
    }

    /**
     * A blank saved tag means no language was chosen yet, so the system locale is left in place.
     */
    private fun applySavedAppLanguage() {
        val saved = AppSession.getAppLanguage(this)
        if (saved.isBlank()) {
            return
        }
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Locales are set only on a change, since setting them can recreate the activity and an
        // unconditional call would repeat that on every start.
        if (current != saved) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(saved))
        }
    }

    /**
     * Both pending tags start from the saved language so the check marks show the current choice
     * before any tap.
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

    private fun updateIntroLanguageUi() {
        val selected = pendingIntroLanguageTag.trim()
        languageEnglishCheck.visibility = if (selected == "en") View.VISIBLE else View.GONE
        languageRussianCheck.visibility = if (selected == "ru") View.VISIBLE else View.GONE
        // With no language picked, the intro offers no way forward until one of the two options is
        // tapped.
        if (selected.isBlank()) {
            languageContinueButton.visibility = View.GONE
        } else {
            languageContinueButton.text = resolveLanguageContinueText(selected)
            languageContinueButton.visibility = View.VISIBLE
        }
    }

    private fun updateProfileLanguageUi() {
        val current = AppSession.getAppLanguage(this)
        // A blank pending tag falls back to the saved language, so the profile screen always marks
        // the active one.
        val selected = pendingProfileLanguageTag.trim().ifBlank { current }
        profileLanguageEnglishCheck.visibility = if (selected == "en") View.VISIBLE else View.GONE
        profileLanguageRussianCheck.visibility = if (selected == "ru") View.VISIBLE else View.GONE
        // The apply button appears only for a choice that differs from the saved language; picking
        // the current one hides it again.
        if (selected.isBlank() || selected == current) {
            profileLanguageApplyButton.visibility = View.GONE
        } else {
            profileLanguageApplyButton.text = resolveLanguageContinueText(selected)
            profileLanguageApplyButton.visibility = View.VISIBLE
        }
    }

    /**
     * Any tag other than "ru" gets the English label, so the button text is written in the
     * language being chosen.
     */
    private fun resolveLanguageContinueText(languageTag: String): String {
        return if (languageTag == "ru") {
            getString(R.string.language_continue_ru)
        } else {
            getString(R.string.language_continue_en)
        }
    }

    /**
     * Blank selections are ignored so no empty tag is saved as the app language.
     */
    private fun confirmInitialLanguageSelection() {
        val selected = pendingIntroLanguageTag.trim()
        if (selected.isBlank()) {
            return
        }
        AppSession.saveAppLanguage(this, selected)
        // The flag is stored before the locale change because that change can recreate the
        // activity, and the new instance reads it to animate the sign-in screen.
        AppSession.markAnimateAuthAfterLanguageSelection(this)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selected))
    }

}
