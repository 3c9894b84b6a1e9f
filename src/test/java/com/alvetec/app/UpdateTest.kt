/*
 * Runs MainActivity against a second stub server that offers an APK update, then checks the update
 * dialog, the file saved under filesDir/updates and the install flow. startWithUpdate resets the
 * app, writes a temporary APK and starts a server with that file, its version settings and any
 * per-test overrides. It then points the app at that server and launches the activity. Tests
 * either poll until the dialog shows or let the background check run for a fixed time with settle,
 * then assert that nothing appeared.
 */
package com.alvetec.app

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvetec.app.StubBackend.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val context get() = StubBackend.context as Application

    /** Starts the app against a server that offers [versionCode] of an APK, and returns the activity. */
    private fun startWithUpdate(versionCode: Int, vararg settings: Pair<String, String>): ActivityController<MainActivity> {
        StubBackend.useServer()
        // 2048 bytes of generated filler, written as the APK the server offers.
        val apk = File.createTempFile("callok-update", ".apk").apply { writeBytes(ByteArray(2048) { (it % 251).toByte() }) }
        // A separate server process per call, since these settings are fixed when it starts; in
        // the map sum, the per-test pairs on the right replace the defaults.
        val server = StubBackend.start(
            mapOf("UPDATE_APK" to apk.path, "UPDATE_VERSION_CODE" to "$versionCode", "UPDATE_VERSION_NAME" to "$versionCode.0") + settings
        )
        // Replaces the base URL that useServer saved, so the app checks this update server.
        AppSession.saveBaseUrl(context, server)
        AppSession.saveAppLanguage(context, "en")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Lets the background check run its course. */
    private fun settle() = repeat(60) {
        StubBackend.idle()
        Thread.sleep(25)
    }

    private fun updatesDir() = File(context.filesDir, "updates")

    /**
     * Null when no dialog has been shown or the latest one is not an AlertDialog.
     */
    private fun updateDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun newerVersionIsDownloadedThenOfferedInTheAppLanguage() {
        // Version code 2 counts as newer, while sameVersionDoesNothing shows that 1 counts as the
        // installed version.
        startWithUpdate(2)
        waitUntil("update dialog") { updateDialog()?.isShowing == true }
        val dialog = updateDialog()!!
        assertEquals("CallOk 2.0", dialog.findViewById<TextView>(R.id.appUpdateDialogTitle)!!.text.toString())
        assertEquals("Version 2.0 is ready to install.", dialog.findViewById<TextView>(R.id.appUpdateDialogMessage)!!.text.toString())
        assertEquals("Version 2.0", dialog.findViewById<TextView>(R.id.appUpdateDialogVersion)!!.text.toString())
        // The downloaded file is named after the offered version code.
        assertTrue(File(updatesDir(), "callok-update-2.apk").exists())
        dialog.findViewById<View>(R.id.appUpdateDialogLaterButton)!!.performClick()
        StubBackend.idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun mandatoryUpdateHasNoLaterAndCannotBeCancelled() {
        startWithUpdate(3, "UPDATE_MANDATORY" to "true")
        waitUntil("update dialog") { updateDialog()?.isShowing == true }
        val dialog = updateDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.appUpdateDialogLaterButton)!!.visibility)
        // Back must not dismiss a mandatory update.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun wrongChecksumLeavesNoDialogAndNoFile() {
        // The checksum does not match the served file, so the download must be rejected and no
        // file may remain.
        startWithUpdate(4, "UPDATE_SHA256" to "00".repeat(32))
        settle()
        assertNull(updateDialog())
        assertTrue(updatesDir().listFiles().orEmpty().isEmpty())
    }

    @Test
    fun relativePackageAddressIsNotDownloadedAndDoesNotCrash() {
        val crashes = StubBackend.crashesDuring {
            // A package address without scheme or host; the test requires no crash on any thread
            // and no dialog.
            startWithUpdate(6, "UPDATE_APK_URL" to "callok-update-6.apk")
            settle()
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(updateDialog())
    }

    @Test
    fun installAsksForUnknownSourcesThenResumesWithTheFileProviderUri() {
        val controller = startWithUpdate(5)
        val activity = controller.get()
        waitUntil("update dialog") { updateDialog()?.isShowing == true }
        // Install permission is withheld, so tapping update must first open the unknown-sources
        // settings screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        updateDialog()!!.findViewById<View>(R.id.appUpdateDialogUpdateButton)!!.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Coming back from settings resumes the activity, which must then continue the install now
        // that the permission is granted.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed to the installer as a content URI under the app's FileProvider
        // authority.
        assertEquals("content", install.data?.scheme)
        assertEquals("com.alvetec.app.fileprovider", install.data?.authority)
        assertTrue(install.data.toString().endsWith("callok-update-5.apk"))
    }

    @Test
    fun sameVersionDoesNothing() {
        startWithUpdate(1)
        settle()
        assertNull(updateDialog())
        assertTrue(updatesDir().listFiles().orEmpty().isEmpty())
    }
}
