/*
 * Keeps session values in one private SharedPreferences file and manages a single shared
 * UsersPresenceSocket for the whole process. acquireUsersPresenceSocket builds the socket from the
 * stored base URL, access token and device id plus the call session id. It reuses the socket until
 * those values change. Screens register as visibility owners, and the socket is told whether at
 * least one owner is visible. Saving a different base URL or token, or clearing the token, calls
 * clearUsersPresenceSocket, so the next acquire connects with the new values.
 */
package com.alvetec.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

object AppSession {
    private const val PREFS_NAME = "callok_android_prefs"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_ANIMATE_AUTH_AFTER_LANGUAGE_SELECTION = "animate_auth_after_language_selection"
    private const val KEY_OPEN_PROFILE_AFTER_LANGUAGE_CHANGE = "open_profile_after_language_change"
    private const val KEY_CURRENT_USER_ID_DISPLAY = "current_user_id_display"
    private const val KEY_APP_LANGUAGE = "app_language"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_LAST_FCM_TOKEN = "last_fcm_token"

    private const val DEV_BASE_URL = "https://app-backend.example"

    /**
     * Guards the socket, its signature and the owner set together, so visibility updates never
     * race with a socket swap.
     */
    private val sharedUsersPresenceSocketLock = Any()
    /**
     * A set, so marking the same owner visible twice and hidden once leaves it hidden.
     */
    private val sharedUsersPresenceVisibleOwners = linkedSetOf<Any>()

    /**
     * Volatile for reads outside the lock; every write in this object happens inside the lock.
     */
    @Volatile
    private var sharedUsersPresenceSocket: UsersPresenceSocket? = null

    /**
     * Empty whenever no socket exists.
     */
    @Volatile
    private var sharedUsersPresenceSocketSignature: String = ""

    // Caller must hold sharedUsersPresenceSocketLock.
    private fun updateSharedUsersPresenceSocketVisibilityLocked() {
        // The socket is told it is visible while at least one owner is registered, and hidden when
        // there are none.
        sharedUsersPresenceSocket?.setUiPresenceVisible(sharedUsersPresenceVisibleOwners.isNotEmpty())
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Identifies the connection parameters; a changed signature requires a new socket.
    private fun buildUsersPresenceSocketSignature(
        baseUrl: String,
        accessToken: String,
        anonymousId: String,
        call2SessionId: String,
    ): String {
        // Values are joined in a fixed order; for example "u", "t", "a" and "s" give "u|t|a|s".
        return listOf(
            baseUrl.trim(),
            accessToken.trim(),
            anonymousId.trim(),
            call2SessionId.trim(),
        ).joinToString(separator = "|")
    }

    /**
     * Returns null and leaves any existing socket untouched when a needed value is blank.
     * Otherwise it returns the shared socket, rebuilding it when the connection values differ from
     * the last ones used.
     */
    fun acquireUsersPresenceSocket(
        context: Context,
        listener: UsersPresenceSocket.Listener,
    ): UsersPresenceSocket? {
        val appContext = context.applicationContext
        val baseUrl = getBaseUrl(appContext).trim()
        val accessToken = getAccessToken(appContext).trim()
        // On first use this creates and stores the device id, so calling acquire has a write side
        // effect.
        val anonymousId = ensureDeviceId(appContext).trim()
        val call2SessionId = AndroidCallSocket.getCall2SessionId(appContext).trim()
        if (baseUrl.isBlank() || accessToken.isBlank() || anonymousId.isBlank() || call2SessionId.isBlank()) {
            return null
        }

        val signature = buildUsersPresenceSocketSignature(
            baseUrl = baseUrl,
            accessToken = accessToken,
            anonymousId = anonymousId,
            call2SessionId = call2SessionId,
        )
        synchronized(sharedUsersPresenceSocketLock) {
            val existing = sharedUsersPresenceSocket
            // A token change after login, for example, produces a new signature, so the old socket
            // is replaced.
            if (existing == null || sharedUsersPresenceSocketSignature != signature) {
                // The old socket is disconnected before the field is overwritten, so two sockets
                // never stay connected.
                existing?.disconnect()
                // The new socket starts with only this caller's listener; listeners on the
                // replaced socket are not moved over.
                val created = UsersPresenceSocket(
                    baseUrl = baseUrl,
                    accessToken = accessToken,
                    anonymousId = anonymousId,
                    call2SessionId = call2SessionId,
                    listener = listener,
                )
                sharedUsersPresenceSocket = created
                sharedUsersPresenceSocketSignature = signature
                // Visibility is set before connect, so the socket starts with the current owner
                // state.
                created.setUiPresenceVisible(sharedUsersPresenceVisibleOwners.isNotEmpty())
                created.connect()
                return created
            }

            // On the reuse path the caller's listener is added and connect is called again on the
            // existing socket.
            existing.addListener(listener)
            existing.connect()
            updateSharedUsersPresenceSocketVisibilityLocked()
            return existing
        }
    }

    fun markUsersPresenceUiVisible(owner: Any) {
        synchronized(sharedUsersPresenceSocketLock) {
            sharedUsersPresenceVisibleOwners += owner
            updateSharedUsersPresenceSocketVisibilityLocked()
        }
    }

    fun markUsersPresenceUiHidden(owner: Any) {
        synchronized(sharedUsersPresenceSocketLock) {
            sharedUsersPresenceVisibleOwners -= owner
            updateSharedUsersPresenceSocketVisibilityLocked()
        }
    }

    /**
     * Only removes the listener; the socket stays connected even with no listeners, until
     * clearUsersPresenceSocket runs.
     */
    fun releaseUsersPresenceSocket(listener: UsersPresenceSocket.Listener) {
        synchronized(sharedUsersPresenceSocketLock) {
            sharedUsersPresenceSocket?.removeListener(listener)
            updateSharedUsersPresenceSocketVisibilityLocked()
        }
    }

    /**
     * Owners are dropped as well, so a socket created later starts hidden until a screen marks
     * itself visible again.
     */
    fun clearUsersPresenceSocket() {
        synchronized(sharedUsersPresenceSocketLock) {
            sharedUsersPresenceVisibleOwners.clear()
            sharedUsersPresenceSocket?.disconnect()
            sharedUsersPresenceSocket = null
            sharedUsersPresenceSocketSignature = ""
        }
    }

    fun getBaseUrl(context: Context): String {
        val saved = prefs(context).getString(KEY_BASE_URL, "")?.trim().orEmpty()
        // A missing or blank saved value falls back to DEV_BASE_URL.
        return if (saved.isEmpty()) DEV_BASE_URL else saved
    }

    fun saveBaseUrl(context: Context, baseUrl: String) {
        val appContext = context.applicationContext
        val normalizedValue = baseUrl.trim()
        // The comparison uses the value after fallback. When nothing is saved and a blank URL is
        // saved, the previous value is DEV_BASE_URL and the new one is "". They differ, so the
        // socket is cleared even though reads still return DEV_BASE_URL.
        val previousValue = getBaseUrl(appContext)
        prefs(appContext).edit().putString(KEY_BASE_URL, normalizedValue).apply()
        if (previousValue != normalizedValue) {
            clearUsersPresenceSocket()
        }
    }

    fun getAccessToken(context: Context): String {
        return prefs(context).getString(KEY_ACCESS_TOKEN, "")?.trim().orEmpty()
    }

    fun hasAccessToken(context: Context): Boolean {
        return getAccessToken(context).isNotBlank()
    }

    fun saveAccessToken(context: Context, accessToken: String) {
        val appContext = context.applicationContext
        val normalizedValue = accessToken.trim()
        // Read before the write, so the comparison sees the old token.
        val previousValue = getAccessToken(appContext)
        prefs(appContext).edit().apply {
            // A blank token removes the key instead of storing "", which matches what
            // getAccessToken returns for a missing key.
            if (normalizedValue.isEmpty()) {
                remove(KEY_ACCESS_TOKEN)
            } else {
                putString(KEY_ACCESS_TOKEN, normalizedValue)
            }
        }.apply()
        // An unchanged token keeps the shared socket; any other change forces a reconnect with the
        // new credentials.
        if (previousValue != normalizedValue) {
            clearUsersPresenceSocket()
        }
    }

    fun clearAccessToken(context: Context) {
        val appContext = context.applicationContext
        prefs(appContext).edit().remove(KEY_ACCESS_TOKEN).apply()
        // Clears the socket even if no token was stored.
        clearUsersPresenceSocket()
    }

    fun getCurrentUserIdDisplay(context: Context): String {
        return prefs(context).getString(KEY_CURRENT_USER_ID_DISPLAY, "")?.trim().orEmpty()
    }

    fun saveCurrentUserIdDisplay(context: Context, userIdDisplay: String) {
        val normalized = userIdDisplay.trim()
        prefs(context).edit().apply {
            if (normalized.isEmpty()) remove(KEY_CURRENT_USER_ID_DISPLAY) else putString(KEY_CURRENT_USER_ID_DISPLAY, normalized)
        }.apply()
    }

    fun clearCurrentUserIdDisplay(context: Context) {
        prefs(context).edit().remove(KEY_CURRENT_USER_ID_DISPLAY).apply()
    }

    fun getAppLanguage(context: Context): String {
        return prefs(context).getString(KEY_APP_LANGUAGE, "")?.trim().orEmpty()
    }

    fun saveAppLanguage(context: Context, languageTag: String) {
        val normalizedValue = languageTag.trim()
        prefs(context).edit().apply {
            if (normalizedValue.isEmpty()) {
                remove(KEY_APP_LANGUAGE)
            } else {
                putString(KEY_APP_LANGUAGE, normalizedValue)
            }
        }.apply()
    }

    fun markAnimateAuthAfterLanguageSelection(context: Context) {
        prefs(context).edit().putBoolean(KEY_ANIMATE_AUTH_AFTER_LANGUAGE_SELECTION, true).apply()
    }

    /**
     * One-shot flag: it returns true once after markAnimateAuthAfterLanguageSelection, then
     * removes the key so later calls return false.
     */
    fun consumeAnimateAuthAfterLanguageSelection(context: Context): Boolean {
        val prefs = prefs(context)
        val shouldAnimate = prefs.getBoolean(KEY_ANIMATE_AUTH_AFTER_LANGUAGE_SELECTION, false)
        if (shouldAnimate) {
            prefs.edit().remove(KEY_ANIMATE_AUTH_AFTER_LANGUAGE_SELECTION).apply()
        }
        return shouldAnimate
    }

    fun markOpenProfileAfterLanguageChange(context: Context) {
        prefs(context).edit().putBoolean(KEY_OPEN_PROFILE_AFTER_LANGUAGE_CHANGE, true).apply()
    }

    /**
     * Same one-shot pattern: the flag is removed the first time it reads true.
     */
    fun consumeOpenProfileAfterLanguageChange(context: Context): Boolean {
        val prefs = prefs(context)
        val shouldOpenProfile = prefs.getBoolean(KEY_OPEN_PROFILE_AFTER_LANGUAGE_CHANGE, false)
        if (shouldOpenProfile) {
            prefs.edit().remove(KEY_OPEN_PROFILE_AFTER_LANGUAGE_CHANGE).apply()
        }
        return shouldOpenProfile
    }

    /**
     * Returns the stored id if there is one. Otherwise it uses ANDROID_ID, or a random UUID when
     * that is blank or the lookup throws, and stores the result so later calls return the same
     * value.
     */
    fun ensureDeviceId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString(KEY_DEVICE_ID, "")?.trim().orEmpty()
        if (existing.isNotEmpty()) {
            return existing
        }

        val generated = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }.ifEmpty {
            UUID.randomUUID().toString()
        }

        // Written only on the first call; after that the early return above applies.
        prefs(context).edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    fun getLastFcmToken(context: Context): String {
        return prefs(context).getString(KEY_LAST_FCM_TOKEN, "")?.trim().orEmpty()
    }

    fun saveLastFcmToken(context: Context, token: String) {
        // The trimmed token is stored even when empty, unlike the access token, which is removed.
        prefs(context).edit().putString(KEY_LAST_FCM_TOKEN, token.trim()).apply()
    }

    fun clearLastFcmToken(context: Context) {
        prefs(context).edit().remove(KEY_LAST_FCM_TOKEN).apply()
    }
}
