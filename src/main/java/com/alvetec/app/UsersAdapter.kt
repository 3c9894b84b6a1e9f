/*
 * Shows directory users as RecyclerView rows with an avatar, a name, an ID, an optional about
 * text, a presence badge and a contact toggle. The caller submits RenderUser lists, and
 * DiffCallback matches rows by userIdDisplay. onCreateViewHolder inflates item_user and passes in
 * both click callbacks, onBindViewHolder fills the row through bind, and onViewRecycled resets the
 * avatar before the holder is reused. Stable ids come from the same userIdDisplay, so row identity
 * stays the same across list updates.
 */
package com.alvetec.app

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class UsersAdapter(
    private val onUserClick: (RenderUser) -> Unit,
    private val onContactToggleClick: (RenderUser) -> Unit
) : ListAdapter<UsersAdapter.RenderUser, UsersAdapter.UserViewHolder>(DiffCallback) {

    init {
        // Стабильные id строятся из userIdDisplay, см. getItemId().
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // The String hash is widened to Long, so the id depends only on userIdDisplay, the same
        // key that areItemsTheSame compares.
        return getItem(position).user.userIdDisplay.hashCode().toLong()
    }

    /**
     * Pairs a directory record with flags computed by the caller; as a data class its equality
     * covers all four fields, which areContentsTheSame relies on.
     */
    data class RenderUser(
        val user: UsersDirectoryApi.DirectoryUser,
        val isOnline: Boolean,
        val isContact: Boolean,
        val hasPrivateChat: Boolean
    )

    /**
     * Looks up the child views once per inflated row and keeps the adapter's callbacks, so bind
     * only assigns values.
     */
    class UserViewHolder(
        itemView: View,
        private val onUserClick: (RenderUser) -> Unit,
        private val onContactToggleClick: (RenderUser) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatarCircleText: TextView = itemView.findViewById(R.id.avatarCircleText)
        private val avatarCircleImage: ImageView = itemView.findViewById(R.id.avatarCircleImage)
        private val statusDotView: TextView = itemView.findViewById(R.id.statusDotView)
        private val userNameText: TextView = itemView.findViewById(R.id.userNameText)
        private val userIdText: TextView = itemView.findViewById(R.id.userIdText)
        private val userAboutText: TextView = itemView.findViewById(R.id.userAboutText)
        private val contactToggleButton: ImageButton = itemView.findViewById(R.id.contactToggleButton)

        fun bind(item: RenderUser) {
            // A blank username falls back to the ID, e.g. username "  " with ID "42" shows "42"
            // with the letter "4"; "?" appears only when that result is empty.
            val safeDisplayName = item.user.username.ifBlank { item.user.userIdDisplay }
            val fallbackLetter = safeDisplayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

            avatarCircleText.text = fallbackLetter
            bindAvatar(item.user.avatarUrl, fallbackLetter)
            userNameText.text = safeDisplayName
            userIdText.text = "ID: ${item.user.userIdDisplay}"

            // Blank text hides the view with GONE and clears it, so a reused row never keeps the
            // previous user's about text.
            val aboutMeText = item.user.aboutMe.trim()
            if (aboutMeText.isNotBlank()) {
                userAboutText.text = aboutMeText
                userAboutText.visibility = View.VISIBLE
            } else {
                userAboutText.text = ""
                userAboutText.visibility = View.GONE
            }

            // Online users get no badge text; only offline users are formatted from the raw
            // last-activity value.
            val lastSeenText = if (item.isOnline) {
                ""
            } else {
                UsersDirectoryApi.formatPresenceBadge(item.user.lastPlatformActivityRaw)
            }

            val density = itemView.resources.displayMetrics.density
            // Converts dp to pixels with truncation, e.g. at density 2.75 dp(10) gives 27.
            fun dp(value: Int): Int = (value * density).toInt()
            val statusLayoutParams = statusDotView.layoutParams

            // Every branch resets size, padding, background and text because the holder may carry
            // another user's state: a 10dp green dot when online, a black rounded pill with text
            // when offline with a badge, otherwise hidden. The tint list is cleared so the
            // drawable's own colour shows.
            if (item.isOnline) {
                statusLayoutParams.width = dp(10)
                statusLayoutParams.height = dp(10)
                statusDotView.layoutParams = statusLayoutParams
                statusDotView.minWidth = 0
                statusDotView.minHeight = 0
                statusDotView.setPadding(0, 0, 0, 0)
                statusDotView.visibility = View.VISIBLE
                statusDotView.backgroundTintList = null
                statusDotView.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#22C55E"))
                    setSize(dp(5), dp(5))
                }
                statusDotView.text = ""
                statusDotView.contentDescription = "Online"
            } else if (lastSeenText.isNotBlank()) {
                // WRAP_CONTENT has to be restored because an earlier online bind may have fixed
                // the view at 10dp.
                statusLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                statusLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                statusDotView.layoutParams = statusLayoutParams
                statusDotView.minWidth = dp(16)
                statusDotView.minHeight = dp(16)
                statusDotView.setPadding(dp(5), dp(1), dp(5), dp(1))
                statusDotView.visibility = View.VISIBLE
                statusDotView.backgroundTintList = null
                statusDotView.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(6).toFloat()
                    setColor(Color.BLACK)
                }
                statusDotView.text = lastSeenText
                statusDotView.contentDescription = "Last seen $lastSeenText"
            } else {
                statusDotView.visibility = View.GONE
                statusDotView.backgroundTintList = null
                statusDotView.background = null
                statusDotView.text = ""
                statusDotView.contentDescription = "Offline"
            }

            // Non-contacts get a faded toggle at 0.35 alpha, and the content description switches
            // between the add and remove labels.
            contactToggleButton.alpha = if (item.isContact) 1f else 0.35f
            contactToggleButton.contentDescription = if (item.isContact) {
                "Удалить из своих"
            } else {
                "Добавить в свои"
            }

            // Offline rows are dimmed to 0.72 alpha.
            itemView.alpha = if (item.isOnline) 1f else 0.72f
            // The listeners are set again on each bind so each click reports the item this row
            // currently shows.
            itemView.setOnClickListener { onUserClick(item) }
            contactToggleButton.setOnClickListener { onContactToggleClick(item) }
        }

        /**
         * Called from onViewRecycled so a parked holder keeps no loaded image or pending request.
         */
        fun recycle() {
            // Сбрасываем картинку и возвращаем fallback-букву.
            showAvatarFallback()
        }

        /**
         * Clears any earlier Glide request first, so a load started for a previous user cannot
         * paint into this reused ImageView. The image stays INVISIBLE, keeping its space, with the
         * letter visible until the listener reports a result for the new URL.
         */
        private fun bindAvatar(rawAvatarUrl: String, fallbackLetter: String) {
            // Fallback показываем сразу, но держим именно буквы до первого обновления картинки.
            avatarCircleText.text = fallbackLetter

            val baseUrl = AppSession.getBaseUrl(itemView.context)
            val absoluteAvatarUrl = UsersDirectoryApi.buildAbsoluteUrl(baseUrl, rawAvatarUrl)

            // ВАЖНО: у одной переиспользуемой строки нельзя показывать ту же самую ImageView
            // до тех пор, пока не появится ready/failed для НОВОГО URL.
            Glide.with(avatarCircleImage).clear(avatarCircleImage)
            avatarCircleImage.setImageDrawable(null)
            avatarCircleImage.visibility = View.INVISIBLE
            avatarCircleText.visibility = View.VISIBLE

            // With no URL no request starts and only the letter remains.
            if (absoluteAvatarUrl.isBlank()) return

            Glide.with(avatarCircleImage)
                .load(absoluteAvatarUrl)
                .dontAnimate()
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide go on with its normal failure handling; this row
                    // stays on the letter.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Точечный fallback только для этой строки.
                        avatarCircleImage.visibility = View.GONE
                        avatarCircleText.visibility = View.VISIBLE
                        return false
                    }

                    // Returning false lets Glide still set the drawable on the target; the
                    // listener only switches which view is visible.
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Картинка готова — показываем именно её вместо fallback-буквы.
                        avatarCircleImage.visibility = View.VISIBLE
                        avatarCircleText.visibility = View.GONE
                        return false
                    }
                })
                .into(avatarCircleImage)
        }

        /**
         * Uses GONE rather than INVISIBLE, unlike the loading state in bindAvatar.
         */
        private fun showAvatarFallback() {
            Glide.with(avatarCircleImage).clear(avatarCircleImage)
            avatarCircleImage.setImageDrawable(null)
            avatarCircleImage.visibility = View.GONE
            avatarCircleText.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view, onUserClick, onContactToggleClick)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: UserViewHolder) {
        holder.recycle()
        // The holder is reset before the superclass handles the recycle.
        super.onViewRecycled(holder)
    }

    /**
     * Rows are matched by userIdDisplay; contents count as the same only when every RenderUser
     * field is equal, so a change in presence or contact state rebinds the row.
     */
    object DiffCallback : DiffUtil.ItemCallback<RenderUser>() {
        override fun areItemsTheSame(oldItem: RenderUser, newItem: RenderUser): Boolean {
            return oldItem.user.userIdDisplay == newItem.user.userIdDisplay
        }

        override fun areContentsTheSame(oldItem: RenderUser, newItem: RenderUser): Boolean {
            return oldItem == newItem
        }
    }
}
