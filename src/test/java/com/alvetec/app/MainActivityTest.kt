/*
 * Drives MainActivity under Robolectric through the language gate, registration and login forms,
 * session restore and expiry, logout with push unregistration, the hidden server-address row, the
 * users directory (sort, search, paging, presence, contacts), the own-profile screen and bottom
 * navigation. Each test sets language and session state through StubBackend and AppSession before
 * building the activity, because the screen shown after setup depends on that state. Results that
 * arrive asynchronously are awaited with waitUntil, on view state or on StubBackend.log().
 * Reactions that happen synchronously are asserted directly. The row helpers read the
 * UsersAdapter's submitted list, so checks see the data rows whether or not their views are bound.
 */
package com.alvetec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.app.StubBackend.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() drives the new activity through create, start and resume, and each call builds a
     * fresh instance; the restore and expiry checks rely on that to make the activity read the
     * stored session again.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden; the parents' visibility is
     * not checked.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * currentList is the list last submitted to the adapter, so it can be read before the
     * RecyclerView is measured; the cast fails if the adapter is missing or of another type.
     */
    private fun MainActivity.rows(): List<UsersAdapter.RenderUser> =
        (findViewById<RecyclerView>(R.id.usersRecyclerView).adapter as UsersAdapter).currentList

    private fun MainActivity.names() = rows().map { it.user.username }

    /**
     * Signing in before the activity is built lets setup start straight on the users screen;
     * waiting for at least one row as well means callers get a directory that has already loaded.
     */
    private fun signedIn(user: StubBackend.User): MainActivity {
        StubBackend.signIn(user)
        val activity = start().get()
        waitUntil("users screen") { activity.shown(R.id.authorizedRootContainer) && activity.rows().isNotEmpty() }
        return activity
    }

    /**
     * Only starts the search; callers must wait for the rows to change.
     */
    private fun search(activity: MainActivity, query: String) {
        activity.findViewById<EditText>(R.id.usersSearchInput).setText(query)
        activity.findViewById<View>(R.id.usersSearchButton).performClick()
    }

    private fun confirmDialog() {
        // Assumes the latest dialog is the confirmation AlertDialog opened by the last click; the
        // cast fails otherwise.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun languageGateThenContinueShowsTheLoginStageInThatLanguage() {
        StubBackend.useServer()
        // An empty stored language makes the activity open on the language gate instead of the
        // login stage.
        AppSession.saveAppLanguage(StubBackend.context, "")
        val controller = start()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.languageSelectionContainer))
        activity.findViewById<View>(R.id.languageRussianOption).performClick()
        // The continue button is relabelled as soon as Russian is picked, before anything is
        // stored or recreated.
        assertEquals("Продолжить", activity.text(R.id.languageContinueButton))
        activity.findViewById<View>(R.id.languageContinueButton).performClick()
        assertEquals("ru", AppSession.getAppLanguage(activity))
        RuntimeEnvironment.setQualifiers("+ru") // the system applies the app's locale and recreates it
        // recreate() keeps the same controller; since "ru" is now stored, the new instance skips
        // the gate and shows the auth stage with Russian labels.
        val recreated = controller.recreate().get()
        assertTrue(recreated.shown(R.id.authStageContainer))
        assertFalse(recreated.shown(R.id.languageSelectionContainer))
        assertEquals("Войти", recreated.text(R.id.loginButton))
    }

    @Test
    fun registerChecksTheLoginAndFillsTheLoginForm() {
        StubBackend.useServer()
        AppSession.saveAppLanguage(StubBackend.context, "en")
        val activity = start().get()
        activity.findViewById<View>(R.id.registerButton).performClick()
        val login = activity.findViewById<EditText>(R.id.registerIdentifierInput)
        val password = activity.findViewById<EditText>(R.id.registerPasswordInput)
        val register = activity.findViewById<View>(R.id.registerButton)

        // With both fields empty, the click gives the fill-all-fields message.
        register.performClick()
        assertEquals(activity.getString(R.string.auth_fill_all_fields), activity.text(R.id.messageText))
        login.setText("ab")
        password.setText("secret1")
        register.performClick()
        assertEquals(activity.getString(R.string.auth_register_validation_error), activity.text(R.id.messageText))
        // The allowed-characters message and the error stroke colour appear on the text change
        // alone, without a click, and a later click keeps that message.
        login.setText("абв")
        assertEquals(activity.getString(R.string.auth_allowed_login_chars), activity.text(R.id.messageText))
        val layout = activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.registerIdentifierLayout)
        assertEquals(activity.getColor(R.color.auth_button_stroke_error), layout.boxStrokeColor)
        register.performClick()
        assertEquals(activity.getString(R.string.auth_allowed_login_chars), activity.text(R.id.messageText))

        // The nanoTime suffix keeps the login unique, so registration is not refused as a
        // duplicate when the backend still holds users from earlier runs.
        val name = "reg" + System.nanoTime()
        login.setText(name)
        register.performClick()
        // A successful registration is seen as the login form's identifier being filled with the
        // new name.
        waitUntil("registered") { activity.text(R.id.loginIdentifierInput) == name }
        assertEquals("Registration complete", activity.text(R.id.messageText))
    }

    @Test
    fun loginRestoreAndExpiredSession() {
        val user = StubBackend.newUser()
        StubBackend.useServer()
        AppSession.saveAppLanguage(StubBackend.context, "en")
        AppSession.clearAccessToken(StubBackend.context)
        val activity = start().get()
        // A wrong password first: the message shown is the server's own text, compared word for
        // word.
        activity.findViewById<TextView>(R.id.loginIdentifierInput).text = user.login
        activity.findViewById<TextView>(R.id.loginPasswordInput).text = "wrong"
        activity.findViewById<View>(R.id.loginButton).performClick()
        waitUntil("server message") { activity.text(R.id.messageText) == "Wrong login or password" }

        activity.findViewById<TextView>(R.id.loginPasswordInput).text = user.password
        activity.findViewById<View>(R.id.loginButton).performClick()
        waitUntil("users screen") { activity.shown(R.id.authorizedRootContainer) }
        assertEquals("Signed in as ${user.login}", activity.text(R.id.authorizedTitle))

        // No new sign-in happens here, so the users screen can only come from the token stored by
        // the login above.
        val restored = start().get()
        waitUntil("restored") { restored.shown(R.id.authorizedRootContainer) }

        // An unusable stored token makes the next start show the session-expired message and drop
        // the token.
        AppSession.saveAccessToken(StubBackend.context, "not-a-token")
        val expired = start().get()
        waitUntil("expired") { expired.text(R.id.messageText) == expired.getString(R.string.auth_session_expired) }
        assertFalse(AppSession.hasAccessToken(expired))
    }

    @Test
    fun logoutForgetsTheSessionAndUnregistersTheDevice() {
        val user = StubBackend.newUser()
        val activity = signedIn(user)
        // Both the registrar call and the stored last token are set, so that logout has a token to
        // clear and a device to unregister; the log line ties the registration to this user and
        // device id.
        AndroidPushRegistrar.registerToken(activity, "fcm-logout-token")
        AppSession.saveLastFcmToken(activity, "fcm-logout-token")
        val deviceId = AppSession.ensureDeviceId(activity)
        waitUntil("registered") { StubBackend.log().contains("push register user=${user.id} deviceId=$deviceId") }

        // Logout shows the login form, clears the access token, resets the last push token to an
        // empty string and leads to an unregister entry for the same device id.
        activity.findViewById<View>(R.id.logoutButton).performClick()
        waitUntil("login form") { activity.shown(R.id.unauthorizedContainer) }
        assertEquals(activity.getString(R.string.auth_logout_success), activity.text(R.id.messageText))
        assertFalse(AppSession.hasAccessToken(activity))
        assertEquals("", AppSession.getLastFcmToken(activity))
        waitUntil("unregistered") { StubBackend.log().contains("push unregister user=${user.id} deviceId=$deviceId") }
    }

    @Test
    fun sixTapsOnTheTitleShowTheServerRowAndItsPresetToggle() {
        StubBackend.useServer()
        AppSession.saveAppLanguage(StubBackend.context, "en")
        val activity = start().get()
        val title = activity.findViewById<View>(R.id.titleText)
        // Five taps leave the row hidden and the sixth shows it, so the count threshold is exactly
        // six.
        repeat(5) { title.performClick() }
        assertFalse(activity.shown(R.id.serverUrlRow))
        title.performClick()
        assertTrue(activity.shown(R.id.serverUrlRow))
        assertEquals(StubBackend.baseUrl, activity.text(R.id.serverUrlInput))
        // The toggle alternates between two preset addresses, starting with the local one,
        // whatever the field held before.
        activity.findViewById<View>(R.id.serverUrlToggleButton).performClick()
        assertEquals("http://127.0.0.1:3000", activity.text(R.id.serverUrlInput))
        activity.findViewById<View>(R.id.serverUrlToggleButton).performClick()
        assertEquals("https://voip-server.example", activity.text(R.id.serverUrlInput))
    }

    @Test
    fun usersDirectorySortsSearchesAndPages() {
        // The last six digits of nanoTime give this run's users a shared, unique prefix, so the
        // search returns exactly these three.
        val prefix = "dir" + System.nanoTime().toString().takeLast(6)
        // Created in the order b, a, c, so creation order differs from alphabetical order; the
        // newest-first check then expects c at the top.
        val b = StubBackend.newUser(prefix + "b")
        StubBackend.newUser(prefix + "a")
        val c = StubBackend.newUser(prefix + "c")
        val activity = signedIn(b)

        search(activity, prefix)
        waitUntil("search") { activity.names().size == 3 }
        activity.findViewById<View>(R.id.usersSortAzButton).performClick()
        // sorted() uses Kotlin's natural String order, so this expects the A–Z button to sort
        // usernames the same way.
        waitUntil("a-z") { activity.names() == activity.names().sorted() && activity.names().size == 3 }
        activity.findViewById<View>(R.id.usersSortNewButton).performClick()
        waitUntil("newest first") { activity.names().firstOrNull() == c.login }

        val input = activity.findViewById<EditText>(R.id.usersSearchInput)
        // Setting the text alone starts a search, with no button click.
        input.setText(c.login)
        waitUntil("typed search") { activity.names() == listOf(c.login) }
        input.setText(prefix)
        // Both the IME search action and an Enter key press are sent; the wait only requires the
        // three rows to come back.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil("enter search") { activity.names().size == 3 }

        val pagePrefix = "pg" + System.nanoTime().toString().takeLast(6)
        // 32 users under a new prefix: the test expects a first page of 30 and then 2 more after
        // scrolling to the end.
        repeat(32) { StubBackend.newUser(pagePrefix) }
        search(activity, pagePrefix)
        waitUntil("first page") { activity.names().size == 30 }
        val list = activity.findViewById<RecyclerView>(R.id.usersRecyclerView)
        // The RecyclerView has no size in a Robolectric window until measured and laid out by
        // hand; 720×1280 lets it bind rows so the scroll can reach the last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        list.scrollToPosition(29)
        // Scrolling far past the last row is what makes the list request the next page.
        list.scrollBy(0, 10_000)
        waitUntil("second page") { activity.names().size == 32 }
    }

    @Test
    fun presenceOfAnotherUserShowsInTheRowsAndTheTopOnlinePins() {
        val me = StubBackend.newUser()
        // Named to sort first, so that its row stays on the first page once it is offline and no longer pinned
        val other = StubBackend.newUser("apres")
        val activity = signedIn(me)
        fun otherRow() = activity.rows().firstOrNull { it.user.userIdDisplay == other.id }

        // The peer socket connects as the other user; the presence request makes that user show as
        // online.
        val peer = StubBackend.PeerSocket(other)
        peer.emit("presence:get", JSONObject())
        // Pinned means the row sits among the first six; the isOnline check comes first, so the
        // index is never taken for a missing row.
        waitUntil("online and pinned") { otherRow()?.isOnline == true && activity.rows().indexOf(otherRow()) < 6 }

        // Closing the socket takes the other user offline, and the row has to follow.
        peer.close()
        waitUntil("offline") { otherRow()?.isOnline == false }
    }

    @Test
    fun contactsAddAndRemoveWithConfirmationAndRefuseOneself() {
        val prefix = "ct" + System.nanoTime().toString().takeLast(6)
        val me = StubBackend.newUser(prefix)
        val other = StubBackend.newUser(prefix)
        val activity = signedIn(me)
        search(activity, prefix)
        waitUntil("two rows") { activity.rows().size == 2 }
        val list = activity.findViewById<RecyclerView>(R.id.usersRecyclerView)
        // Laying the list out is what creates view holders, which toggleOf needs to find the
        // buttons.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        // Finds the row's adapter position by display id; the !! fails if that row is not bound to
        // a view.
        fun toggleOf(id: String): View {
            val index = activity.rows().indexOfFirst { it.user.userIdDisplay == id }
            return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.contactToggleButton)
        }

        // Tapping one's own row is refused at once with a status message, and no dialog opens.
        toggleOf(me.id).performClick()
        assertEquals(activity.getString(R.string.contact_add_self_error), activity.text(R.id.usersStatusMessage))

        // Adding needs the confirmation dialog before the row becomes a contact.
        toggleOf(other.id).performClick()
        confirmDialog()
        waitUntil("added") { activity.rows().first { it.user.userIdDisplay == other.id }.isContact }
        activity.findViewById<View>(R.id.usersTabContactsButton).performClick()
        waitUntil("contacts tab") { activity.rows().map { it.user.userIdDisplay } == listOf(other.id) }

        // Switching back to the all tab needs the search again to show both rows.
        activity.findViewById<View>(R.id.usersTabAllButton).performClick()
        search(activity, prefix)
        waitUntil("all tab") { activity.rows().size == 2 }
        // The rows were resubmitted, so the list is laid out again to rebind holders before
        // looking up the toggle.
        list.layout(0, 0, 720, 1280)
        toggleOf(other.id).performClick()
        confirmDialog()
        waitUntil("removed") { !activity.rows().first { it.user.userIdDisplay == other.id }.isContact }
    }

    @Test
    fun ownProfileUploadsTheAvatarAndChangesTheLanguage() {
        val me = StubBackend.newUser()
        // The controller is kept so the same activity can be recreated after the language change;
        // signIn comes before setup so it opens signed in.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        StubBackend.signIn(me)
        val activity = controller.setup().get()
        waitUntil("users screen") { activity.shown(R.id.authorizedRootContainer) }
        activity.findViewById<View>(R.id.profileAvatarButtonContainer).performClick()
        assertTrue(activity.shown(R.id.profileScreenContainer))

        activity.findViewById<View>(R.id.currentUserAvatarLargeContainer).performClick()
        // The avatar click starts a picker for a result; the test answers it with a four-byte file
        // URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val image = File(activity.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Upload success is checked against the server through AuthApi.fetchMe, not the UI.
        waitUntil("avatar stored") { AuthApi.fetchMe(StubBackend.baseUrl, me.token)?.avatarUrl?.startsWith("/uploads/") == true }

        activity.findViewById<View>(R.id.profileLanguageRussianOption).performClick()
        activity.findViewById<View>(R.id.profileLanguageApplyButton).performClick()
        assertEquals("ru", AppSession.getAppLanguage(activity))
        RuntimeEnvironment.setQualifiers("+ru")
        val recreated = controller.recreate().get()
        // After recreation the activity reopens the profile screen on its own, now with Russian
        // labels.
        waitUntil("profile reopened") { recreated.shown(R.id.profileScreenContainer) }
        assertEquals("Выйти", recreated.text(R.id.logoutButton))
    }

    @Test
    fun bottomNavigationOpensChatsContactsAndShops() {
        val activity = signedIn(StubBackend.newUser())
        activity.findViewById<View>(R.id.bottomNavChatsButton).performClick()
        // nextStartedActivity takes each started intent off the queue, so every button is checked
        // against its own intent.
        assertEquals(PrivateChatsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.bottomNavContactsButton).performClick()
        val contacts = shadowOf(activity).nextStartedActivity
        assertTrue(contacts.getBooleanExtra(MainActivity.EXTRA_OPEN_CONTACTS_TAB, false))
        activity.findViewById<View>(R.id.bottomNavShopsButton).performClick()
        val shops = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shops.action)
        assertNotNull(shops.data)
    }
}
