/*
 * Tests UserProfileActivity as MainActivity opens it. The test searches for another user, taps the
 * single found row, and builds the profile activity from the intent MainActivity recorded. The
 * profile answers through its activity result, and deliver hands that result to MainActivity as
 * the system would, so the users list can be checked for contact changes. The tests cover what the
 * profile shows, the call and contact results, opening a private chat, and back handling for the
 * photo view.
 */
package com.alvetec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvetec.app.StubBackend.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    /**
     * Both are set by openFromUsersList, which every test calls before reading them.
     */
    private lateinit var me: StubBackend.User
    private lateinit var other: StubBackend.User

    /** Opens [other]'s profile from MainActivity's users list, as a tap on the row does. */
    private fun openFromUsersList(): Pair<MainActivity, ActivityController<UserProfileActivity>> {
        me = StubBackend.newUser()
        other = StubBackend.newUser("prof")
        StubBackend.signIn(me)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The login is random and unique, so the search should return exactly one row.
        main.findViewById<TextView>(R.id.usersSearchInput).text = other.login
        main.findViewById<View>(R.id.usersSearchButton).performClick()
        val list = main.findViewById<RecyclerView>(R.id.usersRecyclerView)
        waitUntil("row") { (list.adapter as UsersAdapter).currentList.size == 1 }
        // Measured and laid out so the row has a view holder that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // peek leaves the intent queued; deliver later takes it with nextStartedActivityForResult
        // to match the result to MainActivity's request.
        val intent = shadowOf(main).peekNextStartedActivityForResult().intent
        return main to Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup()
    }

    private fun UserProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Hands the profile's result back to MainActivity, as the system does when the profile finishes. */
    private fun deliver(main: MainActivity, profile: UserProfileActivity) {
        val shadow = shadowOf(profile)
        // Sends the profile's result code and intent back to MainActivity, matched to the request
        // by the intent it started.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadow.resultCode, shadow.resultIntent)
    }

    @Test
    fun profileShowsTheUserStatusAboutAndProducts() {
        val (_, controller) = openFromUsersList()
        val profile = controller.get()
        assertEquals(other.login, profile.text(R.id.userProfileNameText))
        // The avatar text is the login's first character in upper case.
        assertEquals(other.login.first().uppercase(), profile.text(R.id.userProfileAvatarText))
        assertEquals(profile.getString(R.string.user_profile_about_empty), profile.text(R.id.userProfileAboutValueText))
        // Products load asynchronously; the check passes once the placeholder text is shown.
        waitUntil("products") { profile.text(R.id.userProfileProductsHintText) == profile.getString(R.string.user_profile_products_placeholder) }
        // Only a non-blank status dot is required; its exact text is not checked.
        assertTrue(profile.text(R.id.userProfileStatusDot).isNotBlank())

        // A profile opened for a display id the server does not know; its products section must
        // end on the error text.
        val unknown = Robolectric.buildActivity(
            UserProfileActivity::class.java,
            Intent(StubBackend.context, UserProfileActivity::class.java).putExtra("extra_user_id_display", "no-such-user")
        ).setup().get()
        waitUntil("products error") { unknown.text(R.id.userProfileProductsHintText) == unknown.getString(R.string.user_profile_products_error) }
    }

    @Test
    fun callAndContactEndWithTheResultsMainActivityActsOn() {
        val (main, controller) = openFromUsersList()
        controller.get().findViewById<View>(R.id.userProfileCallButton).performClick()
        // The call button finishes with RESULT_CALL and the user's display id; this result is not
        // delivered to MainActivity.
        assertEquals(UserProfileActivity.RESULT_CALL, shadowOf(controller.get()).resultCode)
        assertEquals(other.id, shadowOf(controller.get()).resultIntent.getStringExtra("extra_user_id_display"))

        val list = main.findViewById<RecyclerView>(R.id.usersRecyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val add = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get()
        add.findViewById<View>(R.id.userProfileContactButton).performClick()
        assertEquals(UserProfileActivity.RESULT_ADD_CONTACT, shadowOf(add).resultCode)
        deliver(main, add)
        // After delivery, MainActivity must mark the row as a contact; the list updates
        // asynchronously, so it is polled.
        waitUntil("contact row") { (list.adapter as UsersAdapter).currentList.single().isContact }

        // Laid out again so the row has a view holder after the list update.
        list.layout(0, 0, 720, 1280)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val remove = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get()
        // Now that the user is a contact, the button offers removal.
        assertEquals(remove.getString(R.string.user_profile_remove_contact), remove.text(R.id.userProfileContactButtonText))
        remove.findViewById<View>(R.id.userProfileContactButton).performClick()
        assertEquals(UserProfileActivity.RESULT_REMOVE_CONTACT, shadowOf(remove).resultCode)
        deliver(main, remove)
        waitUntil("no longer a contact") { !(list.adapter as UsersAdapter).currentList.single().isContact }
    }

    @Test
    fun messageEnsuresThePrivateChatAndOpensIt() {
        val (_, controller) = openFromUsersList()
        val profile = controller.get()
        profile.findViewById<View>(R.id.userProfileMessageButton).performClick()
        // While the chat is being ensured, the button shows the opening text.
        assertEquals(profile.getString(R.string.private_chat_opening), profile.text(R.id.userProfileMessageButtonText))
        lateinit var chat: Intent
        waitUntil("chat opened") {
            // Takes started activities one at a time until one is PrivateChatActivity, and keeps
            // its intent.
            shadowOf(profile).nextStartedActivity?.takeIf { it.component?.className == PrivateChatActivity::class.java.name }?.also { chat = it } != null
        }
        assertEquals(other.id, chat.getStringExtra("extra_peer_user_id_display"))
        // The opened chat must be the only chat the server lists for the signed-in user.
        assertEquals(PrivateChatsApi.fetchChatList(StubBackend.baseUrl, me.token).single().id, chat.getStringExtra("extra_chat_id"))
    }

    @Test
    fun avatarOpensThePhotoViewAndBackClosesItThenTheScreen() {
        val (_, controller) = openFromUsersList()
        val profile = controller.get()
        profile.findViewById<View>(R.id.userProfileAvatarTapTarget).performClick()
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.userProfilePhotoAvatarText).visibility)
        // The first back closes only the photo view; the second finishes the screen, and with no
        // result set the code stays RESULT_CANCELED.
        profile.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, profile.findViewById<View>(R.id.userProfilePhotoAvatarText).visibility)
        profile.onBackPressedDispatcher.onBackPressed()
        assertTrue(profile.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).resultCode)
    }
}
