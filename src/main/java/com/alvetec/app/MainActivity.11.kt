package com.alvetec.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText

class MainActivity : AppCompatActivity() {
    private enum class AuthMode {
        LOGIN,
        REGISTER
    }

    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var serverUrlToggleButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var loginIdentifierInput: TextInputEditText
    private lateinit var loginPasswordInput: TextInputEditText
    private lateinit var registerIdentifierInput: TextInputEditText
    private lateinit var registerPasswordInput: TextInputEditText
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var messageText: TextView
    private lateinit var usersSearchInput: EditText
    private lateinit var usersSearchButton: Button
    private lateinit var usersProgressBar: ProgressBar
    private lateinit var usersStatusMessage: TextView
    private lateinit var unauthorizedContainer: ScrollView
    /**
     * On grant, the token is registered before any settings prompt, so push works even if the user
     * dismisses the follow-up dialogs. On denial, only the channel-settings prompt is offered.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            AndroidPushRegistrar.registerCurrentTokenIfPossible(this)
            if (IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
                maybeOpenIncomingCallNotificationSettings()
                maybeRequestFullScreenIntentPermission()
            }
        } else {
            maybeOpenIncomingCallNotificationSettings()
        }
    }
    private var notificationPermissionRequestStarted = false
    private var notificationSettingsPromptShown = false
    private val notificationSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        ensurePushRegistration()
    }
    private val fullScreenIntentSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The flag is reset after returning from settings so the prompt can reappear if the
        // permission is still missing. The notification-settings flag is never reset here, so that
        // prompt appears at most once per activity instance.
        fullScreenPermissionPromptShown = false
        ensurePushRegistration()
    }
    private var fullScreenPermissionPromptShown = false

    /**
     * The URL is normalized before comparing, so a variant of the HTTP default such as a different
     * case still switches to HTTPS. Any other value switches to the HTTP default.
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
        // The cursor is moved to the end of the new text.
        serverUrlInput.setSelection(serverUrlInput.text?.length ?: 0)
    }

    /**
     * All auth inputs are locked together so no second login or register can start while one is in
     * flight. A null message leaves the current text unchanged.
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

    private fun setUsersLoading(isLoading: Boolean) {
        usersProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        // Search stays enabled during loading. Only the progress bar reflects the loading state,
        // and the sort and mode buttons recompute their own state.
        usersSearchInput.isEnabled = true
        usersSearchButton.isEnabled = true
        updateSortButtons()
        updateListModeButtons()
    }

    /**
     * Blank or whitespace-only text hides the view instead of showing an empty line.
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
     * Drives the permission chain: notification permission, then the incoming-call notification
     * channel, then full-screen intents. Every branch ends in at most one prompt, and each prompt
     * is gated by its own flag so repeated calls do not stack dialogs.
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

        // The first request goes straight to the system dialog. Later calls fall through to the
        // rationale or to the settings prompt, so a denied user is not shown the same system
        // request again.
        if (!notificationPermissionRequestStarted) {
            notificationPermissionRequestStarted = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        // The rationale path relaunches the system request from the dialog button. When no
        // rationale is due, the system will not show the dialog, so only the settings route is
        // left.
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

    private fun maybeOpenIncomingCallNotificationSettings() {
        if (notificationSettingsPromptShown) return
        // Both settings prompts are skipped while logged out or while the unauthorized screen is
        // visible, so dialogs never cover the login form.
        if (!AppSession.hasAccessToken(this) || unauthorizedContainer.visibility == View.VISIBLE) {
            return
        }
        // If the channel is already enabled, the next step in the chain is taken instead of
        // prompting.
        if (IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
            maybeRequestFullScreenIntentPermission()
            return
        }

        // The flag is set before the dialog is shown, so "Later" also counts as shown.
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

    private fun maybeRequestFullScreenIntentPermission() {
        // The full-screen permission only exists from Android 14 on, so older versions return
        // without prompting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (fullScreenPermissionPromptShown) return
        if (!AppSession.hasAccessToken(this) || unauthorizedContainer.visibility == View.VISIBLE) {
            return
        }
        // A full-screen request is pointless while call notifications are off, so the channel must
        // be enabled first.
        if (!IncomingCallForegroundService.areIncomingCallNotificationsEnabled(this)) {
            return
        }
        if (IncomingCallForegroundService.canUseIncomingCallFullScreen(this)) {
            return
        }

        // When no settings intent can be built, the method returns before setting the flag, so a
        // later call can try again.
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

    companion object {
        private const val DEFAULT_HTTPS_BASE_URL = "https://voip-server.example"
        private const val DEFAULT_HTTP_BASE_URL = "http://127.0.0.1:3000"
    }
}
