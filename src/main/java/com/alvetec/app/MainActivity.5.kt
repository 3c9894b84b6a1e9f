package com.alvetec.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {
    private companion object {
        val REGISTER_LOGIN_REGEX = Regex("^[a-zA-Z0-9]+$")
    }

    private enum class AuthMode {
        LOGIN,
        REGISTER
    }

    private lateinit var titleText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var unauthorizedContainer: ScrollView
    private lateinit var languageSelectionContainer: LinearLayout
    private lateinit var authStageContainer: LinearLayout
    private lateinit var authorizedRootContainer: LinearLayout
    private lateinit var profileScreenContainer: ScrollView
    private lateinit var loginIdentifierInput: TextInputEditText
    private lateinit var loginPasswordInput: TextInputEditText
    private lateinit var loginIdentifierLayout: TextInputLayout
    private lateinit var registerIdentifierInput: TextInputEditText
    private lateinit var registerPasswordInput: TextInputEditText
    private lateinit var registerIdentifierLayout: TextInputLayout
    private var currentAuthMode: AuthMode = AuthMode.LOGIN
    private var currentUser: AuthApi.UserSession? = null
    private var pendingOutgoingTarget: UsersDirectoryApi.DirectoryUser? = null
    private var lastOpenedIncomingCallId: String = ""
    private var lastOpenedOutgoingCallId: String = ""

    private fun prewarmPrivateChatsRepositoryIfPossible() {
        val token = AppSession.getAccessToken(this).trim()
        val baseUrl = AppSession.getBaseUrl(this).trim()
        // The chats repository is started only when both a token and a base URL are stored. Blank
        // values count as missing after trimming.
        if (token.isBlank() || baseUrl.isBlank()) return
        PrivateChatsRepository.ensureStarted(this)
    }

    private fun renderLanguageSelectionGate() {
        // Returning to the language gate drops the live connection and cached chats, so no
        // authorized state survives behind the intro screen.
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

        // The stage starts transparent and 24px lower, then fades and slides into place over 220
        // ms. The non-animated path sets the same end values directly.
        authStageContainer.alpha = 0f
        authStageContainer.translationY = 24f
        authStageContainer.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(220)
            .start()
    }

    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back from the profile screen returns to the users list instead of leaving
                    // the activity. This only applies while the authorized UI is showing.
                    if (authorizedRootContainer.visibility == View.VISIBLE &&
                        profileScreenContainer.visibility == View.VISIBLE
                    ) {
                        openUsersScreen()
                        return
                    }

                    // Turning this callback off before re-dispatching lets the next enabled
                    // callback, or the default finish behaviour, handle the press. Otherwise the
                    // dispatcher would call this same handler again and loop. After this point it
                    // never handles back again for the life of the activity.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    private fun restoreSession() {
        val token = AppSession.getAccessToken(this)
        if (token.isBlank()) {
            renderUnauthorized("")
            return
        }

        // If the base URL field cannot be normalized, the restore falls back to the stored URL
        // silently, because no error is shown during restore.
        val normalizedBaseUrl = persistBaseUrl(showError = false) ?: AppSession.getBaseUrl(this)
        setAuthLoading(true, getString(R.string.auth_checking_session))

        Thread {
            try {
                val user = AuthApi.fetchMe(normalizedBaseUrl, token)
                runOnUiThread {
                    renderAuthorized(user, getString(R.string.auth_session_restored))
                }
            } catch (error: AuthApi.ApiException) {
                // Any failure to confirm the stored token, including network errors, discards it.
                // The next launch then starts unauthenticated rather than retrying.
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

    private fun handleLogin() {
        val baseUrl = persistBaseUrl() ?: return
        val identifier = loginIdentifierInput.text?.toString().orEmpty().trim()
        val password = loginPasswordInput.text?.toString().orEmpty().trim()

        // Validation receives the raw, untrimmed text, while the request uses the trimmed value.
        // The field check therefore sees any surrounding whitespace.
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
                // The token is persisted before the profile fetch, so a crash or failure after
                // this point still leaves a restorable session.
                AppSession.saveAccessToken(this, response.token)

                val currentUser = try {
                    // The login response's user is only a fallback. A fresh profile is preferred,
                    // but failing to fetch it must not fail a login whose token is already saved.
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

    private fun handleRegister() {
        val baseUrl = persistBaseUrl() ?: return
        val loginValue = registerIdentifierInput.text?.toString().orEmpty().trim()
        val password = registerPasswordInput.text?.toString().orEmpty().trim()
        // The first two branches return early. The value reaching the check below comes only from
        // the length and regex test.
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
            // The server-bound login must be at least 3 ASCII letters or digits after trimming.
            // For example, "ab" and "a_b" are rejected, while "abc1" passes.
            loginValue.length >= 3 && REGISTER_LOGIN_REGEX.matches(loginValue)
        }

        if (!isValidRegisterIdentifier) {
            setIdentifierFieldErrorState(registerIdentifierLayout, hasError = true)
            showMessage(getString(R.string.auth_register_validation_error))
            return
        }

        setAuthLoading(true, getString(R.string.auth_register_loading))

        Thread {
            try {
                val response = AuthApi.register(baseUrl, loginValue, password)
                runOnUiThread {
                    loginIdentifierInput.setText(loginValue)
                    loginPasswordInput.setText("")
                    registerIdentifierInput.setText(loginValue)
                    registerPasswordInput.setText("")
                    switchAuthMode(AuthMode.LOGIN)
                    // Registration does not sign in. It prefills the login form with the new
                    // identifier and switches to login mode, and a blank server message falls back
                    // to the default success text.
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

    private fun handleLogout() {
        // The presence connection is torn down before the async unregister, so no presence traffic
        // continues while logout is in flight.
        clearPresenceSocketConnection()
        setAuthLoading(true, getString(R.string.auth_logout_loading))
        // Local session state is cleared only inside this callback, after the push token is
        // unregistered. That unregister may still need the current session.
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
                // render = false avoids drawing presence UI that renderUnauthorized replaces
                // immediately afterwards.
                clearPresenceState(render = false)
                // switchAuthMode is expected to reset validation and the message itself. The else
                // branch repeats that reset when the mode is already LOGIN.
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

}
