/*
 * Shows private chat summaries in a RecyclerView list and reports taps on a row through the click
 * callback. Each Row pairs a chat summary with an unread flag. The ViewHolder fills in the name,
 * preview, time and unread badge, and draws an avatar letter first. It then swaps in a bitmap from
 * an in-memory cache, or loads one on a background thread. The view's tag holds the URL being
 * shown, so results that arrive late are checked against it.
 */
package com.alvetec.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class PrivateChatsAdapter(
    private val onChatClick: (Row) -> Unit
) : ListAdapter<PrivateChatsAdapter.Row, PrivateChatsAdapter.ViewHolder>(DiffCallback()) {

    init {
        // Stable ids let RecyclerView keep the same holder for a chat when rows move, which relies
        // on getItemId staying constant for a given chat id.
        setHasStableIds(true)
    }

    data class Row(
        val chat: PrivateChatsApi.PrivateChatSummary,
        val isUnread: Boolean
    )

    /**
     * The id comes from the hash of the chat id, so it stays the same whatever the row's position.
     * Two distinct chat ids with equal hashes would share an item id.
     */
    override fun getItemId(position: Int): Long = getItem(position).chat.id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_private_chat, parent, false)
        return ViewHolder(view, onChatClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Clearing the holder first resets its tag, so any pending avatar load for the old row is
     * dropped when it finishes.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        holder.cleanup()
        super.onViewRecycled(holder)
    }

    class ViewHolder(
        itemView: View,
        private val onChatClick: (Row) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val avatarText: TextView = itemView.findViewById(R.id.privateChatAvatarText)
        private val avatarImage: ImageView = itemView.findViewById(R.id.privateChatAvatarImage)

        private val nameText: TextView = itemView.findViewById(R.id.privateChatNameText)
        private val previewText: TextView = itemView.findViewById(R.id.privateChatPreviewText)
        private val timeText: TextView = itemView.findViewById(R.id.privateChatTimeText)
        private val unreadBadge: TextView = itemView.findViewById(R.id.privateChatUnreadBadge)

        fun bind(row: Row) {
            val peer = row.chat.peer
            val title = peer.username.ifBlank { peer.userIdDisplay }
            // A blank username falls back to userIdDisplay, and an empty title gives "?". For
            // example, a title of "x" shows "X".
            val initial = title.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            avatarText.text = initial
            bindAvatar(
                rawAvatarUrl = peer.avatarUrl,
                fallbackLetter = initial
            )

            nameText.text = title
            previewText.text = buildPreview(row.chat.lastMessage)
            // Shows the last message's send time, or the chat's update time when there is no last
            // message or its sentAt is null.
            timeText.text = formatTime(row.chat.lastMessage?.sentAt ?: row.chat.updatedAt)

            unreadBadge.visibility = if (row.isUnread) View.VISIBLE else View.GONE

            // The listener is replaced on every bind, so a reused holder reports the row it
            // currently shows.
            itemView.setOnClickListener { onChatClick(row) }
        }

        /**
         * Puts the avatar back to the letter-only state and clears the tag, so an in-flight load
         * sees a mismatch and skips.
         */
        fun cleanup() {
            avatarImage.tag = null
            avatarImage.setImageDrawable(null)
            avatarImage.visibility = View.GONE
            avatarText.visibility = View.VISIBLE
        }

        /**
         * Resolves the avatar URL against the session base URL, then tries the memory cache before
         * loading in the background. The letter stays visible until a bitmap is actually set.
         */
        private fun bindAvatar(rawAvatarUrl: String?, fallbackLetter: String) {
            val appContext = itemView.context.applicationContext
            val baseUrl = AppSession.getBaseUrl(itemView.context)
            val absoluteUrl = UsersDirectoryApi.buildAbsoluteUrl(baseUrl, rawAvatarUrl.orEmpty()).trim()

            avatarText.text = fallbackLetter
            if (absoluteUrl.isBlank()) {
                avatarImage.tag = null
                showAvatarFallback()
                return
            }

            // If the same URL is already showing a drawable, nothing is reloaded, which avoids
            // flicker on rebinds.
            if (avatarImage.tag == absoluteUrl && avatarImage.visibility == View.VISIBLE && avatarImage.drawable != null) {
                return
            }

            avatarImage.tag = absoluteUrl
            val memoryBitmap = ChatBitmapMemoryCache.get(appContext, absoluteUrl)
            if (memoryBitmap != null) {
                avatarImage.setImageBitmap(memoryBitmap)
                avatarImage.visibility = View.VISIBLE
                avatarText.visibility = View.GONE
                return
            }

            // Shows the letter while loading, so a recycled holder never keeps showing the
            // previous chat's picture.
            showAvatarFallback()
            Thread {
                val bitmap = ChatBitmapMemoryCache.load(appContext, absoluteUrl)
                avatarImage.post {
                    // This runs on the view's thread. If the holder has since been bound to
                    // another URL or cleaned up, the tag differs and the result is ignored.
                    if (avatarImage.tag != absoluteUrl) return@post
                    if (bitmap != null) {
                        avatarImage.setImageBitmap(bitmap)
                        avatarImage.visibility = View.VISIBLE
                        avatarText.visibility = View.GONE
                    } else {
                        showAvatarFallback()
                    }
                }
            }.start()
        }

        private fun showAvatarFallback() {
            avatarImage.setImageDrawable(null)
            avatarImage.visibility = View.GONE
            avatarText.visibility = View.VISIBLE
        }

        private fun buildPreview(lastMessage: PrivateChatsApi.ChatLastMessage?): String {
            if (lastMessage == null) return ""
            val type = lastMessage.type.trim()
            if (type == "image") return "Image"
            if (type == "audio") return "Audio"
            // Content that is empty or whitespace-only yields an empty preview. Types other than
            // image and audio show their text.
            return lastMessage.content.ifBlank { "" }
        }

        private fun formatTime(raw: String?): String {
            if (raw.isNullOrBlank()) return ""
            return try {
                val instant = Instant.parse(raw)
                val zoned = instant.atZone(ZoneId.systemDefault())
                val today = LocalDate.now()
                val dateOnly = zoned.toLocalDate()
                // Compares dates in the system default zone on both sides. A message sent today at
                // 9:05 shows "09:05".
                if (dateOnly == today) {
                    String.format("%02d:%02d", zoned.hour, zoned.minute)
                } else {
                    // Earlier days show day then month, two digits each, with a dot. Text that
                    // Instant.parse rejects falls through to the empty string.
                    String.format("%02d.%02d", dateOnly.dayOfMonth, dateOnly.monthValue)
                }
            } catch (_: Exception) {
                ""
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean {
            return oldItem.chat.id == newItem.chat.id
        }

        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean {
            // Row is a data class, so a change in the summary or in the unread flag marks the row
            // as changed and rebinds it.
            return oldItem == newItem
        }
    }
}
