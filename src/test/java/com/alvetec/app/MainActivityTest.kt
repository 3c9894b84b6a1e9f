package com.alvetec.app

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartShowsTheLanguageGate() {
        StubBackend.useServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.languageSelectionContainer).visibility)
        activity.findViewById<View>(R.id.languageRussianOption).performClick()
        assertEquals("Продолжить", activity.findViewById<Button>(R.id.languageContinueButton).text.toString())
    }

    @Test
    fun loginOpensTheUsersScreen() {
        val user = StubBackend.newUser()
        StubBackend.useServer()
        AppSession.saveAppLanguage(StubBackend.context, "en")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.loginIdentifierInput).text = user.login
        activity.findViewById<TextView>(R.id.loginPasswordInput).text = user.password
        activity.findViewById<View>(R.id.loginButton).performClick()
        StubBackend.waitUntil("users screen") {
            activity.findViewById<View>(R.id.authorizedRootContainer).visibility == View.VISIBLE
        }
        assertEquals("Signed in as ${user.login}", activity.findViewById<TextView>(R.id.authorizedTitle).text.toString())
    }
}
