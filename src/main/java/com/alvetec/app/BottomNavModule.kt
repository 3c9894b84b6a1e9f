/*
 * Sets up the three bottom navigation buttons of a screen by dimming every button except the
 * current section and attaching click handlers. bind looks the buttons up by id, so it must run
 * after the layout is set, and it binds nothing if any of the three is missing. Shops opens an
 * external web page. Chats and contacts start activities with flags that reuse an existing
 * instance and bring it to the front, and in some cases they also finish the calling screen.
 */
package com.alvetec.app

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity

object BottomNavModule {
    private const val SHOPS_URL = "https://shops.example/products/"
    private const val ACTIVE_ALPHA = 1.0f
    private const val INACTIVE_ALPHA = 0.2f

    fun bind(
        activity: AppCompatActivity,
        currentSection: BottomNavSection,
        currentUserIdDisplayProvider: () -> String = { "" },
    ) {
        // Returning early when any button is absent leaves all three unbound, so a layout without
        // the bar causes no crash.
        val shopsButton = activity.findViewById<View?>(R.id.bottomNavShopsButton) ?: return
        val chatsButton = activity.findViewById<View?>(R.id.bottomNavChatsButton) ?: return
        val contactsButton = activity.findViewById<View?>(R.id.bottomNavContactsButton) ?: return

        renderState(
            currentSection = currentSection,
            shopsButton = shopsButton,
            chatsButton = chatsButton,
            contactsButton = contactsButton,
        )

        shopsButton.setOnClickListener {
            openShopsPage(activity)
        }

        chatsButton.setOnClickListener {
            // Tapping chats while already in chats does nothing; contacts has no such check and
            // always starts MainActivity.
            if (currentSection == BottomNavSection.CHATS) {
                return@setOnClickListener
            }
            val intent = Intent(activity, PrivateChatsActivity::class.java).apply {
                putExtra(
                    "extra_current_user_id_display",
                    currentUserIdDisplayProvider().trim(),
                )
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            activity.startActivity(intent)
            // MainActivity and PrivateChatsActivity stay on the back stack, while any other screen
            // is finished so it does not remain behind the chats list.
            if (activity !is MainActivity && activity !is PrivateChatsActivity) {
                activity.finish()
            }
        }

        contactsButton.setOnClickListener {
            val intent = Intent(activity, MainActivity::class.java).apply {
                putExtra("extra_open_contacts_tab", true)
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            activity.startActivity(intent)
            if (activity !is MainActivity) {
                activity.finish()
            }
        }
    }

    private fun renderState(
        currentSection: BottomNavSection,
        shopsButton: View,
        chatsButton: View,
        contactsButton: View,
    ) {
        // Only the button matching currentSection is fully opaque, and the other two are drawn at
        // 0.2 alpha.
        shopsButton.alpha = if (currentSection == BottomNavSection.SHOPS) {
            ACTIVE_ALPHA
        } else {
            INACTIVE_ALPHA
        }
        chatsButton.alpha = if (currentSection == BottomNavSection.CHATS) {
            ACTIVE_ALPHA
        } else {
            INACTIVE_ALPHA
        }
        contactsButton.alpha = if (currentSection == BottomNavSection.CONTACTS) {
            ACTIVE_ALPHA
        } else {
            INACTIVE_ALPHA
        }
    }

    private fun openShopsPage(activity: AppCompatActivity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SHOPS_URL)))
    }
}
