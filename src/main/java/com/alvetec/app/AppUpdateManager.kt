/*
 * Checks a server for a newer APK of this app, downloads it in the background, records it in
 * shared preferences as a ready update, and later hands it to the system package installer. A
 * check builds the metadata address, parses the JSON with fetchRemoteUpdateInfo, compares it with
 * the installed version code and, if newer, starts a download thread that verifies the file, moves
 * it into place and saves the ready state before posting onReady to the main thread.
 * getReadyUpdate reads that state back, and installReadyUpdate launches the installer or the
 * unknown-sources settings screen. If it opens that screen, it records a pending version so
 * resumePendingInstallIfPossible can retry later. The preferences file, the updates directory
 * under filesDir and two volatile flags guarded by synchronized(this) are shared across threads.
 */
package com.alvetec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object AppUpdateManager {

    /**
     * All ready and pending keys live in this one preferences file, so renaming it orphans any
     * state already stored.
     */
    private const val PREFS_NAME = "callok_app_update"
    /**
     * Both timeouts serve the metadata request and the APK download; the read timeout limits each
     * blocking read, not the whole transfer.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * The KEY_READY_* keys describe one downloaded APK: saveReadyState writes them together and
     * clearReadyState removes them together, and a missing or non-positive version code means
     * nothing is ready.
     */
    private const val KEY_READY_VERSION_CODE = "ready_version_code"
    private const val KEY_READY_VERSION_NAME = "ready_version_name"
    private const val KEY_READY_APK_URL = "ready_apk_url"
    /**
     * The plain title and message keys hold the text in the language active at save time and act
     * as a fallback for the per-language keys.
     */
    private const val KEY_READY_TITLE = "ready_title"
    private const val KEY_READY_MESSAGE = "ready_message"
    private const val KEY_READY_TITLE_RU = "ready_title_ru"
    private const val KEY_READY_TITLE_EN = "ready_title_en"
    private const val KEY_READY_MESSAGE_RU = "ready_message_ru"
    private const val KEY_READY_MESSAGE_EN = "ready_message_en"
    private const val KEY_READY_MANDATORY = "ready_mandatory"
    private const val KEY_READY_SHA256 = "ready_sha256"
    /**
     * Set only when installation was blocked by the missing install permission, so a later resume
     * call can retry for the same version.
     */
    private const val KEY_PENDING_INSTALL_VERSION_CODE = "pending_install_version_code"

    /**
     * Set under the lock and cleared in the check thread's finally block; volatile so the clear is
     * seen by the thread of the next caller.
     */
    @Volatile
    private var checkInProgress = false

    /**
     * A value of -1 means no download is running; the value is the version code being downloaded,
     * so a repeat request for that version is ignored.
     */
    @Volatile
    private var downloadInProgressVersionCode = -1L

    /**
     * Callbacks are produced on worker threads and are posted through this handler so onReady
     * always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns at once; a call made while a check is running is dropped. onReady fires only when an
     * APK for the newest remote version is present, not on failure or when the app is current.
     */
    fun checkAndDownloadInBackground(
        context: Context,
        onReady: (() -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        // Runs on the caller's thread before the guard, so stale state is cleared even when this
        // call is skipped.
        cleanupInstalledOrStaleReadyState(appContext)

        synchronized(this) {
            if (checkInProgress) return
            checkInProgress = true
        }

        Thread {
            try {
                val versionJsonUrl = buildVersionJsonUrl(appContext)
                // A blank base address means no server is configured; the finally block still
                // resets the flag.
                if (versionJsonUrl.isBlank()) return@Thread

                val remoteInfo = fetchRemoteUpdateInfo(versionJsonUrl) ?: return@Thread
                val installedVersionCode = getInstalledVersionCode(appContext)

                // Example: remote 41 and installed 41 clears the ready state and deletes any
                // recorded APK.
                if (remoteInfo.versionCode <= installedVersionCode) {
                    clearReadyState(appContext, true)
                    return@Thread
                }

                val existingReady = getReadyUpdate(appContext)
                if (
                    existingReady != null &&
                    existingReady.versionCode == remoteInfo.versionCode &&
                    getApkFile(appContext, remoteInfo.versionCode).exists()
                ) {
                    postReadyCallback(onReady)
                    return@Thread
                }

                // A different ready version is removed with its file before downloading, so the
                // old APK is deleted from the updates directory.
                if (existingReady != null && existingReady.versionCode != remoteInfo.versionCode) {
                    clearReadyState(appContext, true)
                }

                // The download runs on its own thread, so checkInProgress is cleared before it
                // finishes; maybeStartDownload's own guard stops a second download of the same
                // version.
                maybeStartDownload(appContext, remoteInfo, onReady)
            } finally {
                checkInProgress = false
            }
        }.start()
    }

    /**
     * Text falls back in three steps: per-language key, then the text saved for the language
     * active at save time, then the built-in default. Example: blank titleEn with saved title
     * "Обновление" yields titleEn "Обновление".
     */
    fun getReadyUpdate(context: Context): AppUpdateInfo? {
        val appContext = context.applicationContext
        cleanupInstalledOrStaleReadyState(appContext)

        val prefs = prefs(appContext)
        val versionCode = prefs.getLong(KEY_READY_VERSION_CODE, -1L)
        // Covers the missing key, which reads as -1.
        if (versionCode <= 0L) return null

        val apkFile = getApkFile(appContext, versionCode)
        if (!apkFile.exists()) {
            // The file is already gone, so only the preferences are cleared.
            clearReadyState(appContext, false)
            return null
        }

        val defaultTitle = prefs.getString(KEY_READY_TITLE, "").orEmpty()
        val defaultMessage = prefs.getString(KEY_READY_MESSAGE, "").orEmpty()
        val versionName = prefs.getString(KEY_READY_VERSION_NAME, "").orEmpty()
        val apkUrl = prefs.getString(KEY_READY_APK_URL, "").orEmpty()
        val titleRu = prefs.getString(KEY_READY_TITLE_RU, "").orEmpty().ifBlank { defaultTitle }.ifBlank { defaultUpdateTitleRu() }
        val titleEn = prefs.getString(KEY_READY_TITLE_EN, "").orEmpty().ifBlank { defaultTitle }.ifBlank { defaultUpdateTitleEn() }
        val messageRu = prefs.getString(KEY_READY_MESSAGE_RU, "").orEmpty().ifBlank { defaultMessage }.ifBlank { defaultUpdateMessageRu() }
        val messageEn = prefs.getString(KEY_READY_MESSAGE_EN, "").orEmpty().ifBlank { defaultMessage }.ifBlank { defaultUpdateMessageEn() }
        val mandatory = prefs.getBoolean(KEY_READY_MANDATORY, false)
        val sha256 = prefs.getString(KEY_READY_SHA256, "").orEmpty()

        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            titleRu = titleRu,
            titleEn = titleEn,
            messageRu = messageRu,
            messageEn = messageEn,
            mandatory = mandatory,
            sha256 = sha256
        )
    }

    /**
     * OPENED_SETTINGS means no install happened yet; the stored pending version lets
     * resumePendingInstallIfPossible finish the job once the permission is granted.
     */
    fun installReadyUpdate(activity: Activity): InstallResult {
        val update = getReadyUpdate(activity) ?: return InstallResult.NO_UPDATE
        val apkFile = getApkFile(activity, update.versionCode)
        // Guards against the file vanishing after getReadyUpdate checked it.
        if (!apkFile.exists()) {
            clearReadyState(activity, false)
            return InstallResult.NO_UPDATE
        }

        if (!activity.packageManager.canRequestPackageInstalls()) {
            prefs(activity)
                .edit()
                .putLong(KEY_PENDING_INSTALL_VERSION_CODE, update.versionCode)
                .apply()

            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return InstallResult.OPENED_SETTINGS
        }

        // Permission is present, so any earlier pending marker is no longer needed.
        prefs(activity).edit().remove(KEY_PENDING_INSTALL_VERSION_CODE).apply()

        // The authority must match a FileProvider declared with this package name plus
        // ".fileprovider" whose paths include filesDir/updates, or getUriForFile throws
        // IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )

        // The read grant lets the installer open the content URI that wraps the private file.
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        activity.startActivity(installIntent)
        return InstallResult.STARTED_INSTALL
    }

    /**
     * Returns true only when the installer was launched. The marker is dropped when no ready
     * update exists or its version differs, but kept while the permission is still missing so a
     * later call can retry.
     */
    fun resumePendingInstallIfPossible(activity: Activity): Boolean {
        val pendingVersion = prefs(activity).getLong(KEY_PENDING_INSTALL_VERSION_CODE, -1L)
        if (pendingVersion <= 0L) return false

        val update = getReadyUpdate(activity)
        if (update == null) {
            prefs(activity).edit().remove(KEY_PENDING_INSTALL_VERSION_CODE).apply()
            return false
        }

        if (update.versionCode != pendingVersion) {
            prefs(activity).edit().remove(KEY_PENDING_INSTALL_VERSION_CODE).apply()
            return false
        }

        if (!activity.packageManager.canRequestPackageInstalls()) {
            return false
        }

        return installReadyUpdate(activity) == InstallResult.STARTED_INSTALL
    }

    /**
     * The APK is written to a ".part" file and moved into place only after download and checksum
     * succeed, so the final file existing is what the rest of the code treats as ready.
     */
    private fun maybeStartDownload(
        context: Context,
        updateInfo: AppUpdateInfo,
        onReady: (() -> Unit)?
    ) {
        synchronized(this) {
            if (downloadInProgressVersionCode == updateInfo.versionCode) return
            downloadInProgressVersionCode = updateInfo.versionCode
        }

        Thread {
            try {
                val targetFile = getApkFile(context, updateInfo.versionCode)
                val tempFile = File(targetFile.parentFile, "${targetFile.name}.part")

                if (!targetFile.parentFile.exists()) {
                    targetFile.parentFile.mkdirs()
                }

                val downloaded = downloadFile(updateInfo.apkUrl, tempFile)
                if (!downloaded) {
                    tempFile.delete()
                    return@Thread
                }

                // The checksum is only verified when the server provides one
                val expectedSha = updateInfo.sha256.trim().lowercase(Locale.ROOT)
                // sha256() produces lowercase hex, so lowercasing the expected value lets an
                // uppercase server value still match.
                if (expectedSha.isNotBlank()) {
                    val actualSha = sha256(tempFile)
                    if (actualSha != expectedSha) {
                        tempFile.delete()
                        return@Thread
                    }
                }

                // The old target is deleted first because renameTo can fail when the destination
                // exists.
                if (targetFile.exists()) {
                    targetFile.delete()
                }

                // renameTo returns false instead of throwing; the copy fallback then removes the
                // part file.
                if (!tempFile.renameTo(targetFile)) {
                    tempFile.copyTo(targetFile, overwrite = true)
                    tempFile.delete()
                }

                // Preferences are written only after the file is in place, so a saved ready record
                // points at a complete file at save time.
                saveReadyState(context, updateInfo)
                postReadyCallback(onReady)
            } finally {
                // Cleared only if the field still holds this version, so the marker for a
                // different version started meanwhile is not lost.
                synchronized(this) {
                    if (downloadInProgressVersionCode == updateInfo.versionCode) {
                        downloadInProgressVersionCode = -1L
                    }
                }
            }
        }.start()
    }

    /**
     * Returns null for a non-2xx status, unparsable JSON, any exception inside the try, a version
     * code of zero or less, or a blank apkUrl. Each text takes its language key, then the generic
     * key, then a default; blank after trimming also gives the default, so {"title":" "} yields
     * the built-in title.
     */
    private fun fetchRemoteUpdateInfo(versionJsonUrl: String): AppUpdateInfo? {
        // The cast fails for non-HTTP connections, which yields null.
        val connection = URL(versionJsonUrl).openConnection() as? HttpURLConnection ?: return null

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.connect()

            if (connection.responseCode !in 200..299) {
                return null
            }

            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)

            val versionCode = json.optLong("versionCode", -1L)
            val versionName = json.optString("versionName", "").trim()
            val apkUrl = json.optString("apkUrl", "").trim()
            val titleRu = json.optString("titleRu", json.optString("title", defaultUpdateTitleRu())).trim().ifBlank { defaultUpdateTitleRu() }
            val titleEn = json.optString("titleEn", json.optString("title", defaultUpdateTitleEn())).trim().ifBlank { defaultUpdateTitleEn() }
            val messageRu = json.optString("messageRu", json.optString("message", defaultUpdateMessageRu())).trim().ifBlank { defaultUpdateMessageRu() }
            val messageEn = json.optString("messageEn", json.optString("message", defaultUpdateMessageEn())).trim().ifBlank { defaultUpdateMessageEn() }
            val mandatory = json.optBoolean("mandatory", false)
            val sha256 = json.optString("sha256", "").trim()

            if (versionCode <= 0L || apkUrl.isBlank()) {
                null
            } else {
                AppUpdateInfo(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    titleRu = titleRu,
                    titleEn = titleEn,
                    messageRu = messageRu,
                    messageEn = messageEn,
                    mandatory = mandatory,
                    sha256 = sha256
                )
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns true only after the whole body is written; on failure a partial file may remain,
     * which the caller deletes.
     */
    private fun downloadFile(urlString: String, outFile: File): Boolean {
        // runCatching turns a malformed address or a non-HTTP connection into false.
        val connection = runCatching { URL(urlString).openConnection() as? HttpURLConnection }.getOrNull() ?: return false

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.connect()

            if (connection.responseCode !in 200..299) {
                return false
            }

            connection.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Stores both language variants plus the text for the current language tag, which
     * getReadyUpdate uses as the middle fallback.
     */
    private fun saveReadyState(context: Context, updateInfo: AppUpdateInfo) {
        val lang = getCurrentAppLanguageTag(context)
        prefs(context)
            .edit()
            .putLong(KEY_READY_VERSION_CODE, updateInfo.versionCode)
            .putString(KEY_READY_VERSION_NAME, updateInfo.versionName)
            .putString(KEY_READY_APK_URL, updateInfo.apkUrl)
            .putString(KEY_READY_TITLE, updateInfo.localizedTitle(lang))
            .putString(KEY_READY_MESSAGE, updateInfo.localizedMessage(lang))
            .putString(KEY_READY_TITLE_RU, updateInfo.titleRu)
            .putString(KEY_READY_TITLE_EN, updateInfo.titleEn)
            .putString(KEY_READY_MESSAGE_RU, updateInfo.messageRu)
            .putString(KEY_READY_MESSAGE_EN, updateInfo.messageEn)
            .putBoolean(KEY_READY_MANDATORY, updateInfo.mandatory)
            .putString(KEY_READY_SHA256, updateInfo.sha256)
            .apply()
    }

    /**
     * The version is read before removal so the matching APK can be found; the pending install
     * marker is cleared as well.
     */
    private fun clearReadyState(context: Context, deleteApk: Boolean) {
        val prefs = prefs(context)
        val versionCode = prefs.getLong(KEY_READY_VERSION_CODE, -1L)

        if (deleteApk && versionCode > 0L) {
            getApkFile(context, versionCode).delete()
        }

        prefs.edit()
            .remove(KEY_READY_VERSION_CODE)
            .remove(KEY_READY_VERSION_NAME)
            .remove(KEY_READY_APK_URL)
            .remove(KEY_READY_TITLE)
            .remove(KEY_READY_MESSAGE)
            .remove(KEY_READY_TITLE_RU)
            .remove(KEY_READY_TITLE_EN)
            .remove(KEY_READY_MESSAGE_RU)
            .remove(KEY_READY_MESSAGE_EN)
            .remove(KEY_READY_MANDATORY)
            .remove(KEY_READY_SHA256)
            .remove(KEY_PENDING_INSTALL_VERSION_CODE)
            .apply()
    }

    /**
     * Example: ready 42 and installed 42 clears the state and deletes the APK; ready 42, installed
     * 41 with the file missing clears only the preferences.
     */
    private fun cleanupInstalledOrStaleReadyState(context: Context) {
        val prefs = prefs(context)
        val versionCode = prefs.getLong(KEY_READY_VERSION_CODE, -1L)
        if (versionCode <= 0L) return

        val installedVersionCode = getInstalledVersionCode(context)
        val apkFile = getApkFile(context, versionCode)

        if (installedVersionCode >= versionCode || !apkFile.exists()) {
            clearReadyState(context, installedVersionCode >= versionCode)
        }
    }

    /**
     * The path is derived from the version code alone, so the preferences never store a file path.
     */
    private fun getApkFile(context: Context, versionCode: Long): File {
        return File(File(context.filesDir, "updates"), "callok-update-$versionCode.apk")
    }

    /**
     * Trailing slashes are trimmed so a base ending in "/" still yields a single slash before the
     * fixed path.
     */
    private fun buildVersionJsonUrl(context: Context): String {
        val base = AppSession.getBaseUrl(context).trim().trimEnd('/')
        if (base.isBlank()) return ""
        return "$base/app-updates/android/version.json"
    }

    /**
     * Uses the language saved through AppSession when it is non-blank, otherwise the device
     * default locale's tag.
     */
    private fun getCurrentAppLanguageTag(context: Context): String {
        val saved = AppSession.getAppLanguage(context).trim()
        if (saved.isNotBlank()) return saved

        return Locale.getDefault().toLanguageTag()
    }

    private fun defaultUpdateTitleRu(): String = "Доступно обновление"
    private fun defaultUpdateTitleEn(): String = "Update available"
    private fun defaultUpdateMessageRu(): String = "Доступна новая версия приложения."
    private fun defaultUpdateMessageEn(): String = "A new app version is available."

    /**
     * A null callback posts nothing.
     */
    private fun postReadyCallback(onReady: (() -> Unit)?) {
        if (onReady == null) return
        mainHandler.post { onReady() }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * From API 28 the long version code is used; older releases fall back to the deprecated int
     * field.
     */
    private fun getInstalledVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Streams the file in fixed-size chunks and returns two lowercase hex digits per byte, 64
     * characters for SHA-256; read returns -1 at the end of the stream, which ends the loop.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * STARTED_INSTALL means only that the installer intent was sent, not that installation
     * succeeded.
     */
    enum class InstallResult {
        NO_UPDATE,
        OPENED_SETTINGS,
        STARTED_INSTALL
    }
}
