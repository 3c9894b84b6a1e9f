/*
 * Shows another user's profile from Intent extras, then refreshes it and lists the user's trade
 * items from UsersDirectoryApi on a background thread. The current user is held in one
 * DirectoryUser: applyIntent fills it, render draws it, the background fetch updates it, and
 * finishWith sends it back as result extras. A tap on the avatar toggles a full-size view that
 * Back closes before it closes the screen. Network calls run on plain threads and return to the UI
 * thread, where results for a user no longer shown are discarded.
 */
package com.alvetec.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

/**
 * Another user's profile, opened from the users list or a chat. Call (102), add contact (103) and remove contact
 * (104) end the screen with a result that MainActivity acts on; Message opens the private chat with the user.
 */
class UserProfileActivity : AppCompatActivity() {

    companion object {
        const val RESULT_CALL = 102
        const val RESULT_ADD_CONTACT = 103
        const val RESULT_REMOVE_CONTACT = 104
    }

    private lateinit var avatarText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var aboutText: TextView
    private lateinit var contactButtonText: TextView
    private lateinit var messageButtonText: TextView
    private lateinit var productsList: LinearLayout
    private lateinit var productsPlaceholder: LinearLayout
    private lateinit var productsHint: TextView
    private lateinit var photoImage: ImageView
    private lateinit var photoText: TextView

    /**
     * Placeholder until applyIntent runs; a blank userIdDisplay disables loading and opening a
     * chat.
     */
    private var user = UsersDirectoryApi.DirectoryUser("", "", "", "", "", false)
    /**
     * Guards against a second tap starting another chat request while one is pending.
     */
    private var openingChat = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        avatarText = findViewById(R.id.userProfileAvatarText)
        avatarImage = findViewById(R.id.userProfileAvatarImage)
        nameText = findViewById(R.id.userProfileNameText)
        statusText = findViewById(R.id.userProfileStatusDot)
        aboutText = findViewById(R.id.userProfileAboutValueText)
        contactButtonText = findViewById(R.id.userProfileContactButtonText)
        messageButtonText = findViewById(R.id.userProfileMessageButtonText)
        productsList = findViewById(R.id.userProfileProductsListContainer)
        productsPlaceholder = findViewById(R.id.userProfileProductsPlaceholderContainer)
        productsHint = findViewById(R.id.userProfileProductsHintText)
        photoImage = findViewById(R.id.userProfilePhotoAvatarImage)
        photoText = findViewById(R.id.userProfilePhotoAvatarText)

        findViewById<View>(R.id.userProfileCallButton).setOnClickListener { finishWith(RESULT_CALL) }
        findViewById<View>(R.id.userProfileContactButton).setOnClickListener {
            finishWith(if (user.isManualContact) RESULT_REMOVE_CONTACT else RESULT_ADD_CONTACT)
        }
        findViewById<View>(R.id.userProfileMessageButton).setOnClickListener { openPrivateChat() }
        findViewById<View>(R.id.userProfileAvatarTapTarget).setOnClickListener { showPhoto(true) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first closes the enlarged photo or letter, and only then leaves the screen.
                if (photoImage.visibility == View.VISIBLE || photoText.visibility == View.VISIBLE) {
                    showPhoto(false)
                } else {
                    finish()
                }
            }
        })
        applyIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as openPrivateChat's current-user extra, see
        // the new extras.
        setIntent(intent)
        applyIntent(intent)
    }

    private fun applyIntent(source: Intent) {
        // Extra keys match those finishWith writes, so a result can be used to reopen the same
        // profile.
        user = UsersDirectoryApi.DirectoryUser(
            username = source.getStringExtra("extra_username").orEmpty(),
            avatarUrl = source.getStringExtra("extra_avatar_url").orEmpty(),
            aboutMe = source.getStringExtra("extra_about_me").orEmpty(),
            userIdDisplay = source.getStringExtra("extra_user_id_display").orEmpty().trim(),
            createdAtRaw = source.getStringExtra("extra_created_at_raw").orEmpty(),
            apiOnline = source.getBooleanExtra("extra_api_online", false),
            lastPlatformActivityRaw = source.getStringExtra("extra_last_platform_activity_raw").orEmpty(),
            isManualContact = source.getBooleanExtra("extra_is_contact", false),
            hasPrivateChat = source.getBooleanExtra("extra_has_private_chat", false),
            source = source.getStringExtra("extra_source").orEmpty(),
            privateChatId = source.getStringExtra("extra_private_chat_id").orEmpty()
        )
        render()
        loadProfileAndProducts()
    }

    private fun render() {
        // Falls back to the id when there is no username; with both blank the letter becomes "?".
        val name = user.username.ifBlank { user.userIdDisplay }
        val letter = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        nameText.text = name
        avatarText.text = letter
        photoText.text = letter
        aboutText.text = user.aboutMe.ifBlank { getString(R.string.user_profile_about_empty) }
        // Online wins; otherwise the last-activity badge, and if that formats to blank, the
        // offline text.
        statusText.text = if (user.apiOnline) {
            getString(R.string.user_profile_status_online)
        } else {
            UsersDirectoryApi.formatPresenceBadge(user.lastPlatformActivityRaw)
                .ifBlank { getString(R.string.user_profile_status_offline) }
        }
        contactButtonText.setText(if (user.isManualContact) R.string.user_profile_remove_contact else R.string.user_profile_add_contact)
        // The avatar path is resolved against the base URL; a blank result hides the image so
        // showPhoto uses the letter.
        val avatarUrl = UsersDirectoryApi.buildAbsoluteUrl(AppSession.getBaseUrl(this), user.avatarUrl)
        avatarImage.visibility = if (avatarUrl.isBlank()) View.GONE else View.VISIBLE
        if (avatarUrl.isNotBlank()) {
            Glide.with(this).load(avatarUrl).circleCrop().into(avatarImage)
            Glide.with(this).load(avatarUrl).into(photoImage)
        }
    }

    private fun showPhoto(show: Boolean) {
        // Which enlarged view to show is decided by whether the small avatar image is shown.
        val hasImage = avatarImage.visibility == View.VISIBLE
        photoImage.visibility = if (show && hasImage) View.VISIBLE else View.GONE
        photoText.visibility = if (show && !hasImage) View.VISIBLE else View.GONE
    }

    /** The public profile refreshes what the opener passed; the products fill their list or say why not. */
    private fun loadProfileAndProducts() {
        val userId = user.userIdDisplay
        // Without a user id neither request is made and the products hint stays as it was.
        if (userId.isBlank()) return
        val baseUrl = AppSession.getBaseUrl(this)
        val token = AppSession.getAccessToken(this)
        // Shows the loading hint and clears old rows before the requests, so a reopened profile
        // does not show the previous user's items.
        productsHint.setText(R.string.user_profile_loading)
        productsPlaceholder.visibility = View.VISIBLE
        productsList.removeAllViews()
        // Both requests run one after the other on this thread; a failure of either becomes null
        // without stopping the other.
        thread {
            val profile = try {
                UsersDirectoryApi.fetchPublicProfile(baseUrl, userId, token.ifBlank { null })
            } catch (_: Exception) {
                null
            }
            val products = try {
                UsersDirectoryApi.fetchTradeItems(baseUrl, userId)
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // Results are dropped if the screen is closing or onNewIntent switched to another
                // user in the meantime.
                if (isFinishing || isDestroyed || userId != user.userIdDisplay) return@runOnUiThread
                if (profile != null) {
                    // Blank fields keep the values passed in; apiOnline always takes the server
                    // value.
                    user = user.copy(
                        username = profile.username.ifBlank { user.username },
                        avatarUrl = profile.avatarUrl.ifBlank { user.avatarUrl },
                        aboutMe = profile.aboutMe.ifBlank { user.aboutMe },
                        createdAtRaw = profile.createdAtRaw.ifBlank { user.createdAtRaw },
                        apiOnline = profile.apiOnline,
                        lastPlatformActivityRaw = profile.lastPlatformActivityRaw.ifBlank { user.lastPlatformActivityRaw }
                    )
                    render()
                }
                renderProducts(products)
            }
        }
    }

    private fun renderProducts(products: List<UsersDirectoryApi.PublicTradeItem>?) {
        productsList.removeAllViews()
        when {
            // Null means the request failed and empty means the user has none; both keep the
            // placeholder visible with a different hint.
            products == null -> productsHint.setText(R.string.user_profile_products_error)
            products.isEmpty() -> productsHint.setText(R.string.user_profile_products_placeholder)
            else -> {
                productsPlaceholder.visibility = View.GONE
                products.forEach { item ->
                    productsList.addView(TextView(this).apply {
                        // Each item is one line "name · price", with fallback texts for a blank
                        // name or price.
                        text = "${item.name.ifBlank { getString(R.string.user_profile_product_fallback_name) }} · " +
                            item.price.ifBlank { getString(R.string.user_profile_product_price_empty) }
                        // Vertical padding in raw pixels.
                        setPadding(0, 12, 0, 12)
                    })
                }
            }
        }
    }

    private fun finishWith(resultCode: Int) {
        // Every user field is returned so the caller can act on this user without fetching it
        // again.
        setResult(
            resultCode,
            Intent().apply {
                putExtra("extra_user_id_display", user.userIdDisplay)
                putExtra("extra_username", user.username)
                putExtra("extra_avatar_url", user.avatarUrl)
                putExtra("extra_about_me", user.aboutMe)
                putExtra("extra_created_at_raw", user.createdAtRaw)
                putExtra("extra_api_online", user.apiOnline)
                putExtra("extra_last_platform_activity_raw", user.lastPlatformActivityRaw)
                putExtra("extra_is_contact", user.isManualContact)
                putExtra("extra_has_private_chat", user.hasPrivateChat)
                putExtra("extra_source", user.source)
                putExtra("extra_private_chat_id", user.privateChatId)
            }
        )
        finish()
    }

    /** Ensures the private chat with this user on the server, then opens it. */
    private fun openPrivateChat() {
        if (openingChat || user.userIdDisplay.isBlank()) return
        openingChat = true
        messageButtonText.setText(R.string.private_chat_opening)
        val baseUrl = AppSession.getBaseUrl(this)
        val token = AppSession.getAccessToken(this)
        // The id passed by the opener wins; the session's id is used when it is blank.
        val currentUserId = intent.getStringExtra("extra_current_user_id").orEmpty()
            .ifBlank { AppSession.getCurrentUserIdDisplay(this) }
        thread {
            val details = try {
                PrivateChatsApi.ensurePrivateChat(baseUrl, token, user.userIdDisplay)
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                // The button is reset on both success and failure, so a retry is possible.
                openingChat = false
                messageButtonText.setText(R.string.user_profile_action_message)
                // A missing or blank chat id counts as failure and only a toast is shown.
                if (details == null || details.id.isBlank()) {
                    Toast.makeText(this, R.string.private_chat_open_error, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                startActivity(Intent(this, PrivateChatActivity::class.java).apply {
                    putExtra("extra_chat_id", details.id)
                    putExtra("extra_chat_title", user.username.ifBlank { user.userIdDisplay })
                    putExtra("extra_peer_user_id_display", user.userIdDisplay)
                    putExtra("extra_current_user_id_display", currentUserId)
                })
            }
        }
    }
}
