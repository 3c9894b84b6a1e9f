/*
 * Registers and unregisters this device's Firebase Cloud Messaging token with the app's backend
 * over HTTP. registerCurrentTokenIfPossible fetches the token asynchronously, caches it through
 * AppSession and passes it to registerToken. registerToken and unregisterCurrentToken read the
 * access token, base URL and device id from AppSession, and return early when a required value is
 * blank. Otherwise each sends a JSON POST on a new background thread, logs the outcome and does
 * not retry. Unregistering sends the token cached by registerCurrentTokenIfPossible, so it depends
 * on that method having run earlier.
 */
package com.alvetec.app

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object AndroidPushRegistrar {

    private const val TAG = "AndroidPushRegistrar"

    fun registerCurrentTokenIfPossible(context: Context) {
        Log.d(TAG, "Requesting current Firebase token")

        // The token arrives through a Task callback, so this method returns at once and everything
        // below runs later.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task: Task<String?> ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "Firebase token request failed", task.exception)
                    return@addOnCompleteListener
                }

                // A null result and a whitespace-only token both become an empty string here, so
                // one check covers both.
                val token = task.result?.trim().orEmpty()

                if (token.isEmpty()) {
                    Log.e(TAG, "Firebase token is empty")
                    return@addOnCompleteListener
                }

                Log.d(TAG, "Firebase token received, length=${token.length}")
                // The token is cached before the network call, so unregisterCurrentToken can still
                // send it even if this registration request fails.
                AppSession.saveLastFcmToken(context, token)
                registerToken(context, token)
            }
    }

    /**
     * This method does not cache the token in AppSession, so a token passed straight here is not
     * the one unregisterCurrentToken later sends.
     */
    fun registerToken(context: Context, fcmToken: String) {
        val safeToken = fcmToken.trim()
        if (safeToken.isEmpty()) {
            return
        }

        // Without an access token the request cannot carry a Bearer header, so the method returns
        // without sending, and nothing re-queues the attempt.
        val accessToken = AppSession.getAccessToken(context)
        if (accessToken.isBlank()) {
            Log.d(TAG, "Skip push registration: access token is empty")
            return
        }

        val baseUrl = AppSession.getBaseUrl(context)
        if (baseUrl.isBlank()) {
            Log.e(TAG, "Skip push registration: base url is empty")
            return
        }

        // These values are read on the calling thread before the worker starts, so the thread
        // works only with captured strings.
        val deviceId = AppSession.ensureDeviceId(context)
        val appVersion = getAppVersion(context)

        // Network I/O on Android's main thread throws NetworkOnMainThreadException, so the
        // blocking request runs on its own thread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                // baseUrl is concatenated as is, so a base URL ending in "/" produces a double
                // slash in the path.
                val url = URL("$baseUrl/api/android/push/register")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // With 15,000 ms for the connect and 15,000 ms for the read, an unresponsive
                    // server can hold this thread for about 30 seconds before the catch logs the
                    // failure.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doInput = true
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                }

                val body = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("fcmToken", safeToken)
                    put("appVersion", appVersion)
                }.toString()

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }

                // Reading responseCode completes the request, and inputStream throws for 4xx and
                // 5xx responses, so errorStream is used outside the 200..299 range.
                val status = connection.responseCode
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                // errorStream can be null when there is no body, so the let and orEmpty chain
                // yields "" instead of throwing.
                val responseText = stream?.let {
                    InputStreamReader(it, Charsets.UTF_8).buffered().use { reader ->
                        reader.readText()
                    }
                }.orEmpty()

                if (status in 200..299) {
                    Log.d(TAG, "Push token registered successfully: $responseText")
                } else {
                    Log.e(TAG, "Push token registration failed: HTTP $status, body=$responseText")
                }
            } catch (e: Exception) {
                // Every exception, including a malformed URL, ends here, so a failure is only
                // logged and never propagates.
                Log.e(TAG, "Push token registration error", e)
            } finally {
                connection?.disconnect()
            }
        }.start()
    }


    /**
     * onComplete runs exactly once on every path: synchronously on the caller's thread for early
     * exits, or on the worker thread after the request. Callers cannot assume which thread it runs
     * on.
     */
    fun unregisterCurrentToken(context: Context, onComplete: (() -> Unit)? = null) {
        val accessToken = AppSession.getAccessToken(context)
        if (accessToken.isBlank()) {
            Log.d(TAG, "Skip push unregister: access token is empty")
            onComplete?.invoke()
            return
        }

        val baseUrl = AppSession.getBaseUrl(context)
        if (baseUrl.isBlank()) {
            Log.e(TAG, "Skip push unregister: base url is empty")
            onComplete?.invoke()
            return
        }

        val deviceId = AppSession.ensureDeviceId(context)
        val lastToken = AppSession.getLastFcmToken(context)

        // The request is skipped only when both identifiers are blank; if either one is present,
        // the request is still sent with whatever is available.
        if (deviceId.isBlank() && lastToken.isBlank()) {
            Log.d(TAG, "Skip push unregister: no deviceId and no cached token")
            onComplete?.invoke()
            return
        }

        Thread {
            var connection: HttpURLConnection? = null

            try {
                val url = URL("$baseUrl/api/android/push/unregister")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doInput = true
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                }

                val body = JSONObject().apply {
                    // Blank fields are left out of the JSON instead of being sent as empty
                    // strings; with no cached token, the body contains only deviceId.
                    if (deviceId.isNotBlank()) put("deviceId", deviceId)
                    if (lastToken.isNotBlank()) put("fcmToken", lastToken)
                }.toString()

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }

                val status = connection.responseCode
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

                val responseText = stream?.let {
                    InputStreamReader(it, Charsets.UTF_8).buffered().use { reader ->
                        reader.readText()
                    }
                }.orEmpty()

                if (status in 200..299) {
                    Log.d(TAG, "Push token unregistered successfully: $responseText")
                } else {
                    Log.e(TAG, "Push token unregister failed: HTTP $status, body=$responseText")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Push token unregister error", e)
            } finally {
                connection?.disconnect()
                // Because the callback sits in finally, it runs after success, an HTTP error or an
                // exception alike, and it always runs on this background thread.
                onComplete?.invoke()
            }
        }.start()
    }

    /**
     * Falls back to "1.0" when versionName is null or blank, or when the package lookup throws, so
     * the JSON always carries a non-empty appVersion.
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName?.trim().orEmpty().ifEmpty { "1.0" }
        } catch (_: Exception) {
            "1.0"
        }
    }
}
