/*
 * Renders a private chat as a RecyclerView list of message bubbles, choosing an own or peer layout
 * per row and showing text, image, audio or call-event content in it. One MediaPlayer is shared by
 * every audio row: holders report play and seek gestures through callbacks, the adapter updates
 * its URL state fields (active, loading, paused, dragging), and notifyAudioRows pushes partial
 * PAYLOAD_AUDIO_STATE rebinds. Each row then redraws from a fresh AudioUiState built by
 * buildAudioStateForItem. Audio durations are read on background threads, cached, and announced
 * back on the main thread. Selection and one-shot entrance animations are kept as id sets and read
 * at bind time. releaseAudioPlayback must run when the list goes away; onDetachedFromRecyclerView
 * already calls it.
 */
package com.alvetec.app

import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * currentUserIdDisplay is compared with each message's sender to pick the own or peer layout.
 * baseUrl turns relative image and audio paths into absolute URLs through
 * UsersDirectoryApi.buildAbsoluteUrl. Each callback is optional, and a null one makes the matching
 * tap do nothing.
 */
class PrivateChatMessagesAdapter(
    private val currentUserIdDisplay: String,
    private val baseUrl: String,
    private val onOwnMessageClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)? = null,
    private val onDeleteBadgeClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)? = null,
    private val onImageLensClick: ((String) -> Unit)? = null,
    private val onCallEventClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)? = null,
    private val onImageRendered: (() -> Unit)? = null
) : ListAdapter<PrivateChatsApi.PrivateChatMessage, RecyclerView.ViewHolder>(DiffCallback()) {

    /**
     * Holds trimmed message ids that should slide in. A full bind removes the id, so the animation
     * plays only once per mark; payload-only rebinds leave the id in place.
     */
    private val pendingAnimatedMessageIds = linkedSetOf<String>()
    /**
     * Holds trimmed ids of selected messages. Membership shows the delete badge, and only on own
     * rows.
     */
    private val selectedMessageIds = linkedSetOf<String>()
    /**
     * Runs the progress runnable and the duration-loaded notifications on the main thread, where
     * RecyclerView notify calls must happen.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Audio state is held as absolute, trimmed URLs, and a blank string means no such URL.
     * activeAudioUrl is the one owned by mediaPlayer. loadingAudioUrl equals it until prepare
     * finishes, pausedAudioUrl equals it while paused, and draggingAudioUrl is set while the user
     * drags the seek bar.
     */
    private var activeAudioUrl: String = ""
    private var loadingAudioUrl: String = ""
    private var pausedAudioUrl: String = ""
    private var draggingAudioUrl: String = ""
    /**
     * While dragging, this value is shown as the row position instead of the player's.
     */
    private var draggingPositionMs: Int = 0
    private var mediaPlayer: MediaPlayer? = null
    /**
     * These hold the last position and duration read from the player. They apply only to the
     * active row and are reset to 0 whenever playback is torn down or replaced.
     */
    private var currentAudioPositionMs: Int = 0
    private var currentAudioDurationMs: Int = 0

    /**
     * Background threads write to these, so concurrent collections are used. The loading set stops
     * two lookups for one URL from running at once. The resolved set records every URL already
     * tried, including ones that gave 0, so none is fetched again.
     */
    private val audioDurationCache = ConcurrentHashMap<String, Int>()
    private val audioDurationLoadingUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val audioDurationResolvedUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        // Stable ids come from getItemId, which lets RecyclerView keep the same holder for a
        // message when the list changes.
        setHasStableIds(true)
    }

    /**
     * Blank ids are ignored. The mark takes effect on the next full bind of a row whose messageId
     * equals the trimmed id.
     */
    fun markMessageForEntranceAnimation(messageId: String) {
        val normalized = messageId.trim()
        if (normalized.isBlank()) return
        pendingAnimatedMessageIds.add(normalized)
    }

    /**
     * Replaces the whole selection and notifies only the rows whose membership flipped. For
     * example, old {a,b} and new {b,c} give changed {a,c}, so two rows get PAYLOAD_SELECTION and b
     * is left untouched.
     */
    fun setSelectedMessageIds(messageIds: Collection<String>) {
        val normalizedNewSelection = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toCollection(linkedSetOf())
        // The old set is copied before clearing, because selectedMessageIds is reused in place and
        // the diff below needs the earlier contents.
        val previousSelection = LinkedHashSet(selectedMessageIds)
        if (previousSelection == normalizedNewSelection) return
        selectedMessageIds.clear()
        selectedMessageIds.addAll(normalizedNewSelection)

        val changedMessageIds = (previousSelection + normalizedNewSelection)
            .filter { previousSelection.contains(it) != normalizedNewSelection.contains(it) }
            .toSet()
        if (changedMessageIds.isEmpty()) return

        // Scans the whole current list, because ids must be mapped to adapter positions.
        currentList.forEachIndexed { index, item ->
            if (changedMessageIds.contains(item.messageId)) {
                notifyItemChanged(index, PAYLOAD_SELECTION)
            }
        }
    }

    /**
     * Tears everything down and returns every audio row to idle. It records the URLs that had any
     * state before clearing them, so those rows can be redrawn afterwards.
     */
    fun releaseAudioPlayback() {
        val previouslyActive = linkedSetOf(activeAudioUrl, loadingAudioUrl, pausedAudioUrl, draggingAudioUrl)
            .filter { it.isNotBlank() }
        stopAudioProgressUpdates()
        // Listeners are detached first, so no prepared, completion or error callback can touch
        // adapter state on a player being released.
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.setOnErrorListener(null)
        // stop throws on a player that was never prepared, so failures here and in release are
        // ignored and teardown carries on.
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        activeAudioUrl = ""
        loadingAudioUrl = ""
        pausedAudioUrl = ""
        draggingAudioUrl = ""
        draggingPositionMs = 0
        currentAudioPositionMs = 0
        currentAudioDurationMs = 0
        // Rows are redrawn only after all fields are reset, so each gets an idle AudioUiState.
        notifyAudioRows(previouslyActive)
    }

    /**
     * Detaching releases the player, so audio stops and nothing keeps notifying a list that is no
     * longer shown.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        releaseAudioPlayback()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Stops any running gradient and drops the seek listener before the holder is reused for
     * another message.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? MessageViewHolder)?.cleanup()
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (isMineMessage(item)) TYPE_ME else TYPE_PEER
    }

    /**
     * A blank current user id makes every row a peer row. The comparison is exact and
     * case-sensitive after trimming.
     */
    private fun isMineMessage(item: PrivateChatsApi.PrivateChatMessage): Boolean {
        val currentUserId = currentUserIdDisplay.trim()
        if (currentUserId.isBlank()) return false

        // Call events belong to the caller; other messages to their sender.
        val effectiveSenderId = when {
            // A call row with a blank callerUserIdDisplay falls back to the sender. For example,
            // caller " " with sender "u1" gives "u1".
            item.type.trim().equals("call", ignoreCase = true) && item.callMeta != null ->
                item.callMeta.callerUserIdDisplay.trim().ifBlank { item.senderUserIdDisplay.trim() }
            else -> item.senderUserIdDisplay.trim()
        }
        return effectiveSenderId.equals(currentUserId, ignoreCase = false)
    }

    override fun getItemId(position: Int): Long {
        val messageId = getItem(position).messageId.trim()
        // A blank messageId falls back to the row position, so that row's id moves if the row
        // moves.
        return if (messageId.isNotBlank()) messageId.hashCode().toLong() else position.toLong()
    }

    /**
     * The holder's audio callbacks point at the adapter's own methods, so every row drives the one
     * shared player and its state fields.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutRes = if (viewType == TYPE_ME) {
            R.layout.item_private_chat_message_me
        } else {
            R.layout.item_private_chat_message_peer
        }
        val itemView = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return MessageViewHolder(
            itemView = itemView,
            baseUrl = baseUrl,
            isMine = viewType == TYPE_ME,
            onOwnMessageClick = onOwnMessageClick,
            onDeleteBadgeClick = onDeleteBadgeClick,
            onImageLensClick = onImageLensClick,
            onCallEventClick = onCallEventClick,
            onAudioClick = { audioUrl: String -> toggleAudioPlayback(audioUrl) },
            onAudioSeekStarted = { audioUrl: String -> handleAudioSeekStarted(audioUrl) },
            onAudioSeekChanged = { audioUrl: String, positionMs: Int -> handleAudioSeekChanged(audioUrl, positionMs) },
            onAudioSeekFinished = { audioUrl: String, positionMs: Int -> handleAudioSeekFinished(audioUrl, positionMs) },
            onImageRendered = onImageRendered
        )
    }

    /**
     * A full bind consumes the animation mark. Own rows animate in from the right and peer rows
     * from the left.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val shouldAnimate = pendingAnimatedMessageIds.remove(item.messageId)
        val animateFromRight = getItemViewType(position) == TYPE_ME
        val isSelected = selectedMessageIds.contains(item.messageId)
        (holder as MessageViewHolder).bind(item, shouldAnimate, animateFromRight, isSelected, buildAudioStateForItem(item))
    }

    /**
     * A partial rebind updates only the selection badge and/or the audio controls, without
     * resetting images, clicks or animation. If neither known payload is present, super falls back
     * to the full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)
        val viewHolder = holder as MessageViewHolder
        if (payloads.isNotEmpty()) {
            if (payloads.contains(PAYLOAD_SELECTION)) {
                viewHolder.updateSelectionState(selectedMessageIds.contains(item.messageId))
            }
            if (payloads.contains(PAYLOAD_AUDIO_STATE)) {
                viewHolder.updateAudioState(buildAudioStateForItem(item))
            }
            // When both payloads arrive together, both updates above have already run before this
            // return.
            if (payloads.contains(PAYLOAD_SELECTION) || payloads.contains(PAYLOAD_AUDIO_STATE)) {
                return
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Toggle logic: taps are ignored while the same URL is still preparing. A playing active URL
     * pauses, a paused active URL resumes, an active URL in neither state starts again, and any
     * other URL replaces the current playback. Any player exception during pause or resume tears
     * playback down.
     */
    private fun toggleAudioPlayback(audioUrl: String) {
        val absoluteUrl = audioUrl.trim()
        if (absoluteUrl.isBlank() || loadingAudioUrl == absoluteUrl) return

        if (activeAudioUrl == absoluteUrl && mediaPlayer?.isPlaying == true) {
            try {
                mediaPlayer?.pause()
                // Keeps the paused position, so the paused row's seek bar stays where playback
                // stopped.
                currentAudioPositionMs = safePlayerPosition(mediaPlayer)
                pausedAudioUrl = absoluteUrl
                stopAudioProgressUpdates()
            } catch (_: Exception) {
                releaseAudioPlayback()
                return
            }
            notifyAudioRows(setOf(absoluteUrl))
            return
        }

        if (activeAudioUrl == absoluteUrl && pausedAudioUrl == absoluteUrl) {
            try {
                mediaPlayer?.start()
                pausedAudioUrl = ""
                scheduleAudioProgressUpdates()
            } catch (_: Exception) {
                releaseAudioPlayback()
                return
            }
            notifyAudioRows(setOf(absoluteUrl))
            return
        }

        // This covers the case where the active URL is neither playing nor marked as paused.
        if (activeAudioUrl == absoluteUrl) {
            try {
                mediaPlayer?.start()
                pausedAudioUrl = ""
                scheduleAudioProgressUpdates()
            } catch (_: Exception) {
                releaseAudioPlayback()
                return
            }
            notifyAudioRows(setOf(absoluteUrl))
            return
        }

        startNewAudioPlayback(absoluteUrl)
    }

    /**
     * Starts a fresh player for a URL. It first snapshots the old rows, frees only the old player,
     * then marks the new URL as both active and loading and redraws the old and new rows. The new
     * row shows a dimmed play button until preparation completes.
     */
    private fun startNewAudioPlayback(audioUrl: String) {
        val previouslyActive = linkedSetOf(activeAudioUrl, loadingAudioUrl, pausedAudioUrl, draggingAudioUrl)
            .filter { it.isNotBlank() }
            .toSet()
        releaseAudioPlayerOnly()

        activeAudioUrl = audioUrl
        loadingAudioUrl = audioUrl
        pausedAudioUrl = ""
        draggingAudioUrl = ""
        draggingPositionMs = 0
        currentAudioPositionMs = 0
        currentAudioDurationMs = 0
        notifyAudioRows(previouslyActive + audioUrl)

        // The player is stored before configuration, so the catch below and releaseAudioPlayerOnly
        // can free it even if setup fails midway.
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            player.setDataSource(audioUrl)
            // Ignores a late prepare if another URL became active in the meantime. Only positive
            // durations are cached and marked as resolved.
            player.setOnPreparedListener { preparedPlayer ->
                if (activeAudioUrl != audioUrl) return@setOnPreparedListener
                loadingAudioUrl = ""
                pausedAudioUrl = ""
                currentAudioDurationMs = safePlayerDuration(preparedPlayer)
                if (currentAudioDurationMs > 0) {
                    audioDurationCache[audioUrl] = currentAudioDurationMs
                    audioDurationResolvedUrls.add(audioUrl)
                }
                currentAudioPositionMs = 0
                try {
                    preparedPlayer.start()
                    scheduleAudioProgressUpdates()
                } catch (_: Exception) {
                    releaseAudioPlayback()
                    return@setOnPreparedListener
                }
                notifyAudioRows(setOf(audioUrl))
            }
            // When playback finishes, all state is cleared and the row returns to idle at position
            // 0.
            player.setOnCompletionListener {
                val previousActive = activeAudioUrl
                stopAudioProgressUpdates()
                releaseAudioPlayerOnly()
                activeAudioUrl = ""
                loadingAudioUrl = ""
                pausedAudioUrl = ""
                draggingAudioUrl = ""
                draggingPositionMs = 0
                currentAudioPositionMs = 0
                currentAudioDurationMs = 0
                notifyAudioRows(setOf(previousActive))
            }
            // Returning true marks the error as handled, so MediaPlayer does not also invoke the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                val previousActive = activeAudioUrl
                stopAudioProgressUpdates()
                releaseAudioPlayerOnly()
                activeAudioUrl = ""
                loadingAudioUrl = ""
                pausedAudioUrl = ""
                draggingAudioUrl = ""
                draggingPositionMs = 0
                currentAudioPositionMs = 0
                currentAudioDurationMs = 0
                notifyAudioRows(setOf(previousActive))
                true
            }
            // prepareAsync returns at once, and the listener set above continues the flow once the
            // source is ready.
            player.prepareAsync()
        } catch (_: Exception) {
            stopAudioProgressUpdates()
            releaseAudioPlayerOnly()
            activeAudioUrl = ""
            loadingAudioUrl = ""
            pausedAudioUrl = ""
            draggingAudioUrl = ""
            draggingPositionMs = 0
            currentAudioPositionMs = 0
            currentAudioDurationMs = 0
            notifyAudioRows(previouslyActive + audioUrl)
        }
    }

    /**
     * A drag is accepted only on the active URL once it has finished loading. Progress updates
     * pause so the runnable cannot overwrite the thumb, and the drag starts from the current
     * position.
     */
    private fun handleAudioSeekStarted(audioUrl: String) {
        val absoluteUrl = audioUrl.trim()
        if (absoluteUrl.isBlank() || absoluteUrl != activeAudioUrl || loadingAudioUrl == absoluteUrl) return
        draggingAudioUrl = absoluteUrl
        draggingPositionMs = currentAudioPositionMs
        stopAudioProgressUpdates()
        notifyAudioRows(setOf(absoluteUrl))
    }

    /**
     * Negative positions are clamped to 0. The row is rebound so it shows draggingPositionMs while
     * the finger moves.
     */
    private fun handleAudioSeekChanged(audioUrl: String, positionMs: Int) {
        val absoluteUrl = audioUrl.trim()
        if (absoluteUrl.isBlank() || absoluteUrl != activeAudioUrl) return
        draggingAudioUrl = absoluteUrl
        draggingPositionMs = positionMs.coerceAtLeast(0)
        notifyAudioRows(setOf(absoluteUrl))
    }

    /**
     * Finishing a drag on a URL that is not active only clears the drag fields. Otherwise the
     * player seeks, the position is stored, the drag is cleared, and updates resume only if the
     * player is still playing and not paused.
     */
    private fun handleAudioSeekFinished(audioUrl: String, positionMs: Int) {
        val absoluteUrl = audioUrl.trim()
        if (absoluteUrl.isBlank()) return
        if (absoluteUrl != activeAudioUrl) {
            draggingAudioUrl = ""
            draggingPositionMs = 0
            return
        }
        val player = mediaPlayer ?: return
        val targetPosition = positionMs.coerceAtLeast(0).coerceAtMost(safePlayerDuration(player).coerceAtLeast(positionMs))
        try {
            player.seekTo(targetPosition)
        } catch (_: Exception) {
            draggingAudioUrl = ""
            draggingPositionMs = 0
            notifyAudioRows(setOf(absoluteUrl))
            return
        }
        currentAudioPositionMs = targetPosition
        draggingAudioUrl = ""
        draggingPositionMs = 0
        notifyAudioRows(setOf(absoluteUrl))
        if (player.isPlaying && pausedAudioUrl != absoluteUrl) {
            scheduleAudioProgressUpdates()
        }
    }

    // Refreshes the playing row roughly every frame while audio plays.
    private val audioProgressRunnable = object : Runnable {
        // Each tick re-reads the duration, which can become known only after streaming starts, and
        // caches it. The tick does nothing while the URL is loading or paused, and it stops
        // rescheduling once the player is no longer playing.
        override fun run() {
            val player = mediaPlayer ?: return
            val audioUrl = activeAudioUrl.trim()
            if (audioUrl.isBlank() || loadingAudioUrl == audioUrl || pausedAudioUrl == audioUrl) return
            currentAudioDurationMs = safePlayerDuration(player)
            if (currentAudioDurationMs > 0) {
                audioDurationCache[audioUrl] = currentAudioDurationMs
                audioDurationResolvedUrls.add(audioUrl)
            }
            // Position is capped at a known duration; an unknown one leaves it uncapped.
            currentAudioPositionMs = safePlayerPosition(player).let { if (currentAudioDurationMs > 0) it.coerceAtMost(currentAudioDurationMs) else it }
            notifyAudioRows(setOf(audioUrl))
            if (player.isPlaying) {
                mainHandler.postDelayed(this, 16L)
            }
        }
    }

    /**
     * Uses the same teardown sequence as releaseAudioPlayback, but leaves the URL and position
     * fields alone and notifies no rows. Callers reset those themselves.
     */
    private fun releaseAudioPlayerOnly() {
        stopAudioProgressUpdates()
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.setOnErrorListener(null)
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
    }

    private fun scheduleAudioProgressUpdates() {
        // Removing any pending post first keeps a single chain of ticks; repeated calls would
        // otherwise stack extra update loops.
        stopAudioProgressUpdates()
        mainHandler.post(audioProgressRunnable)
    }

    private fun stopAudioProgressUpdates() {
        mainHandler.removeCallbacks(audioProgressRunnable)
    }

    /**
     * Matches each row by passing its audioUrl through buildAbsoluteUrl, the same form kept in the
     * state fields. Input that is empty or all blank notifies nothing.
     */
    private fun notifyAudioRows(urls: Collection<String>) {
        val normalized = urls.map { it.trim() }.filter { it.isNotBlank() }.toSet()
        if (normalized.isEmpty()) return
        currentList.forEachIndexed { index, item ->
            if (UsersDirectoryApi.buildAbsoluteUrl(baseUrl, item.audioUrl).trim() in normalized) {
                notifyItemChanged(index, PAYLOAD_AUDIO_STATE)
            }
        }
    }

    /**
     * Non-audio rows, or audio rows with a blank URL, get an all-false state, which makes
     * updateAudioState hide the audio controls. Building the state also starts a duration lookup
     * as a side effect.
     */
    private fun buildAudioStateForItem(item: PrivateChatsApi.PrivateChatMessage): AudioUiState {
        val absoluteAudioUrl = UsersDirectoryApi.buildAbsoluteUrl(baseUrl, item.audioUrl).trim()
        val isAudioMessage = item.type.trim() == "audio" && absoluteAudioUrl.isNotBlank()
        if (!isAudioMessage) {
            return AudioUiState(false, "", false, false, false, 0, 0)
        }

        ensureAudioDurationLoaded(absoluteAudioUrl)
        val isLoading = loadingAudioUrl == absoluteAudioUrl
        val isPaused = pausedAudioUrl == absoluteAudioUrl
        // Playing is derived from the flags, not from the player: the URL must be active and be
        // neither loading nor paused.
        val isPlaying = activeAudioUrl == absoluteAudioUrl && !isLoading && !isPaused
        // Position priority is drag, then live playback, then 0 for rows that are not active.
        val position = when {
            draggingAudioUrl == absoluteAudioUrl -> draggingPositionMs
            activeAudioUrl == absoluteAudioUrl -> currentAudioPositionMs
            else -> 0
        }
        // The active row takes the larger of the live and cached durations. For example, live 0
        // while loading and cached 42000 give 42000.
        val duration = if (activeAudioUrl == absoluteAudioUrl) {
            max(currentAudioDurationMs, audioDurationCache[absoluteAudioUrl] ?: 0)
        } else {
            audioDurationCache[absoluteAudioUrl] ?: 0
        }
        return AudioUiState(
            isAudioMessage = true,
            absoluteAudioUrl = absoluteAudioUrl,
            isLoading = isLoading,
            isPlaying = isPlaying,
            isPaused = isPaused,
            positionMs = position,
            durationMs = duration
        )
    }

    /**
     * Fetches a duration once per URL. add returns false when a lookup is already running, and
     * resolved URLs return early. The thread records the result and then posts a redraw on the
     * main thread, so the row shows its length.
     */
    private fun ensureAudioDurationLoaded(audioUrl: String) {
        val absoluteUrl = audioUrl.trim()
        if (absoluteUrl.isBlank()) return
        if (absoluteUrl in audioDurationResolvedUrls) return
        if (!audioDurationLoadingUrls.add(absoluteUrl)) return

        Thread {
            val durationMs = resolveAudioDurationMs(absoluteUrl)
            if (durationMs > 0) {
                audioDurationCache[absoluteUrl] = durationMs
            }
            audioDurationResolvedUrls.add(absoluteUrl)
            audioDurationLoadingUrls.remove(absoluteUrl)
            mainHandler.post {
                notifyAudioRows(setOf(absoluteUrl))
            }
        }.start()
    }

    /**
     * An exception or a negative duration, which MediaPlayer reports when none is known, both
     * yield 0.
     */
    private fun safePlayerDuration(player: MediaPlayer?): Int =
        try {
            player?.duration?.coerceAtLeast(0) ?: 0
        } catch (_: Exception) {
            0
        }

    /**
     * As with duration, an exception or a negative position reads as 0.
     */
    private fun safePlayerPosition(player: MediaPlayer?): Int =
        try {
            player?.currentPosition?.coerceAtLeast(0) ?: 0
        } catch (_: Exception) {
            0
        }

    /**
     * Blocking metadata read, run only on the background thread started in
     * ensureAudioDurationLoaded. The duration metadata is a millisecond string, and a missing or
     * non-numeric value gives 0. The retriever is released in every case.
     */
    private fun resolveAudioDurationMs(audioUrl: String): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(audioUrl, emptyMap())
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toIntOrNull()
                ?.coerceAtLeast(0)
                ?: 0
        } catch (_: Exception) {
            0
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Gives one row a snapshot of its audio controls. Times are in milliseconds, and durationMs 0
     * means the length is not known yet.
     */
    data class AudioUiState(
        val isAudioMessage: Boolean,
        val absoluteAudioUrl: String,
        val isLoading: Boolean,
        val isPlaying: Boolean,
        val isPaused: Boolean,
        val positionMs: Int,
        val durationMs: Int
    )

    /**
     * Serves both layouts, with isMine fixed at creation from the view type. Views that are
     * optional in a layout are nullable, and every use of them is null-guarded.
     */
    class MessageViewHolder(
        itemView: View,
        private val baseUrl: String,
        private val isMine: Boolean,
        private val onOwnMessageClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)?,
        private val onDeleteBadgeClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)?,
        private val onImageLensClick: ((String) -> Unit)?,
        private val onCallEventClick: ((PrivateChatsApi.PrivateChatMessage) -> Unit)?,
        private val onAudioClick: ((String) -> Unit)?,
        private val onAudioSeekStarted: ((String) -> Unit)?,
        private val onAudioSeekChanged: ((String, Int) -> Unit)?,
        private val onAudioSeekFinished: ((String, Int) -> Unit)?,
        private val onImageRendered: (() -> Unit)?
    ) : RecyclerView.ViewHolder(itemView) {

        private val bubbleView: View = itemView.findViewById(R.id.privateChatMessageBubble)
        private val textView: TextView = itemView.findViewById(R.id.privateChatMessageText)
        private val timeView: TextView = itemView.findViewById(R.id.privateChatMessageTimeText)
        private val unreadDotView: View? = itemView.findViewById(R.id.privateChatMessageUnreadDot)
        private val imageView: ImageView = itemView.findViewById(R.id.privateChatMessageImage)
        private val imageLensButton: TextView? = itemView.findViewById(R.id.privateChatImageLensButton)
        private val callEventContainer: LinearLayout? = itemView.findViewById(R.id.privateChatCallEventContainer)
        private val callEventTitle: TextView? = itemView.findViewById(R.id.privateChatCallEventTitle)
        private val callEventSubtitle: TextView? = itemView.findViewById(R.id.privateChatCallEventSubtitle)
        private val callEventAction: TextView? = itemView.findViewById(R.id.privateChatCallEventAction)
        private val audioContainer: LinearLayout? = itemView.findViewById(R.id.privateChatAudioContainer)
        private val audioPlayButton: ImageView? = itemView.findViewById(R.id.privateChatAudioPlayButton)
        private val audioSeekBar: SeekBar? = itemView.findViewById(R.id.privateChatAudioSeekBar)
        private val audioTimeText: TextView? = itemView.findViewById(R.id.privateChatAudioTimeText)
        private val deleteBadge: TextView? = itemView.findViewById(R.id.privateChatDeleteBadge)
        /**
         * This background is restored whenever the playing gradient stops.
         */
        private val defaultBubbleBackgroundRes: Int =
            if (isMine) R.drawable.bg_private_chat_bubble_me else R.drawable.bg_private_chat_bubble_peer

        /**
         * Exists only while the row shows the playing state, and is discarded on every other
         * state.
         */
        private var animatedAudioBackground: AnimatedAudioGradientDrawable? = null
        /**
         * Set while the code itself moves the seek bar, so the listener can tell those changes
         * from user drags.
         */
        private var suppressSeekCallback = false

        /**
         * Chooses exactly one content mode, in the order call, image, audio, text. Each branch
         * hides the other containers and clears their listeners, because a recycled holder may
         * last have shown a different kind. Time, unread dot, click handlers, selection and
         * animation are then applied in that order.
         */
        fun bind(
            item: PrivateChatsApi.PrivateChatMessage,
            shouldAnimate: Boolean,
            animateFromRight: Boolean,
            isSelected: Boolean,
            audioState: AudioUiState
        ) {
            val normalizedType = item.type.trim()
            val imageUrl = UsersDirectoryApi.buildAbsoluteUrl(baseUrl, item.imageUrl)
            // An image type with a blank URL falls through to the text branch, which shows the
            // content or an image placeholder.
            val isImageMessage = normalizedType == "image" && imageUrl.isNotBlank()
            val isAudioMessage = audioState.isAudioMessage
            val isCallMessage = normalizedType == "call" && item.callMeta != null

            if (isCallMessage) {
                applyStaticBubbleBackground()
                imageView.visibility = View.GONE
                imageView.setImageDrawable(null)
                imageView.tag = null
                imageLensButton?.visibility = View.GONE
                imageLensButton?.setOnClickListener(null)
                audioContainer?.visibility = View.GONE
                audioPlayButton?.setOnClickListener(null)
                audioSeekBar?.setOnSeekBarChangeListener(null)
                textView.visibility = View.GONE
                callEventContainer?.visibility = View.VISIBLE
                bindCallEvent(item)
            } else if (isImageMessage) {
                applyStaticBubbleBackground()
                callEventContainer?.visibility = View.GONE
                callEventContainer?.setOnClickListener(null)
                callEventAction?.setOnClickListener(null)
                textView.visibility = View.GONE
                audioContainer?.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setImageDrawable(null)
                // The tag records which URL this holder expects, so a late async load for an
                // earlier message can be discarded.
                imageView.tag = imageUrl
                imageLensButton?.visibility = View.GONE
                imageLensButton?.setOnClickListener(null)
                loadImageIntoView(imageUrl, imageView)
            } else if (isAudioMessage) {
                callEventContainer?.visibility = View.GONE
                callEventContainer?.setOnClickListener(null)
                callEventAction?.setOnClickListener(null)
                imageView.visibility = View.GONE
                imageView.setImageDrawable(null)
                imageView.tag = null
                imageLensButton?.visibility = View.GONE
                imageLensButton?.setOnClickListener(null)
                textView.visibility = View.GONE
                audioContainer?.visibility = View.VISIBLE
                val audioUrl = audioState.absoluteAudioUrl
                audioPlayButton?.setOnClickListener { onAudioClick?.invoke(audioUrl) }
                updateAudioState(audioState)
            } else {
                applyStaticBubbleBackground()
                callEventContainer?.visibility = View.GONE
                callEventContainer?.setOnClickListener(null)
                callEventAction?.setOnClickListener(null)
                imageView.visibility = View.GONE
                imageView.setImageDrawable(null)
                imageView.tag = null
                imageLensButton?.visibility = View.GONE
                imageLensButton?.setOnClickListener(null)
                audioContainer?.visibility = View.GONE
                audioPlayButton?.setOnClickListener(null)
                audioSeekBar?.setOnSeekBarChangeListener(null)
                textView.visibility = View.VISIBLE
                // Reaching this branch with type "audio" means the audio URL was blank, so only a
                // placeholder label is shown.
                textView.text = when {
                    normalizedType == "audio" -> itemView.context.getString(R.string.private_chat_last_message_audio)
                    normalizedType == "image" -> item.content.ifBlank { itemView.context.getString(R.string.private_chat_last_message_image) }
                    else -> item.content
                }
                // Links are added after the text is set. The movement method is what makes taps on
                // those links open.
                LinkifyCompat.addLinks(textView, Linkify.WEB_URLS)
                textView.linksClickable = true
                textView.movementMethod = LinkMovementMethod.getInstance()
                textView.highlightColor = Color.TRANSPARENT
                textView.setLinkTextColor(Color.parseColor("#AFF3FF"))
            }

            timeView.text = formatTime(item.sentAt)
            updateUnreadDot(item)

            // Click handlers by case: on own call rows the bubble opens own-message actions, the
            // call area fires onCallEventClick, and the badge deletes. Peer call rows react only
            // in the call area. Own rows that are not calls open actions from the whole item,
            // except that own images send bubble taps nowhere and image taps to the lens. Peer
            // rows react only to image taps.
            if (isCallMessage) {
                val callEventClickListener = View.OnClickListener {
                    onCallEventClick?.invoke(item)
                }
                if (isMine) {
                    val callClickListener = View.OnClickListener {
                        onOwnMessageClick?.invoke(item)
                    }
                    itemView.setOnClickListener(callClickListener)
                    bubbleView.setOnClickListener(callClickListener)
                    textView.setOnClickListener(null)
                    imageView.setOnClickListener(null)
                    callEventContainer?.setOnClickListener(callEventClickListener)
                    callEventAction?.setOnClickListener(callEventClickListener)
                    deleteBadge?.setOnClickListener {
                        onDeleteBadgeClick?.invoke(item)
                    }
                } else {
                    itemView.setOnClickListener(null)
                    bubbleView.setOnClickListener(null)
                    textView.setOnClickListener(null)
                    imageView.setOnClickListener(null)
                    callEventContainer?.setOnClickListener(callEventClickListener)
                    callEventAction?.setOnClickListener(callEventClickListener)
                    deleteBadge?.setOnClickListener(null)
                }
            } else if (isMine) {
                val clickListener = View.OnClickListener {
                    onOwnMessageClick?.invoke(item)
                }
                itemView.setOnClickListener(clickListener)
                textView.setOnClickListener(null)
                if (isImageMessage) {
                    bubbleView.setOnClickListener(null)
                    imageView.setOnClickListener {
                        onImageLensClick?.invoke(imageUrl)
                    }
                } else {
                    bubbleView.setOnClickListener(clickListener)
                    imageView.setOnClickListener(null)
                }
                deleteBadge?.setOnClickListener {
                    onDeleteBadgeClick?.invoke(item)
                }
            } else {
                itemView.setOnClickListener(null)
                bubbleView.setOnClickListener(null)
                textView.setOnClickListener(null)
                if (isImageMessage) {
                    imageView.setOnClickListener {
                        onImageLensClick?.invoke(imageUrl)
                    }
                } else {
                    imageView.setOnClickListener(null)
                }
                callEventContainer?.setOnClickListener(null)
                callEventAction?.setOnClickListener(null)
                deleteBadge?.setOnClickListener(null)
            }

            updateSelectionState(isSelected)

            // Rows that should not animate are snapped back to full opacity and position, because
            // a reused holder may have been caught mid-animation.
            if (shouldAnimate) {
                playEntranceAnimation(animateFromRight)
            } else {
                bubbleView.animate().cancel()
                bubbleView.alpha = 1f
                bubbleView.translationX = 0f
            }
        }

        fun updateSelectionState(isSelected: Boolean) {
            // The badge shows only on own rows that are selected. Peer rows never show it.
            deleteBadge?.visibility = if (isMine && isSelected) View.VISIBLE else View.GONE
        }

        private fun updateUnreadDot(item: PrivateChatsApi.PrivateChatMessage) {
            if (unreadDotView == null) return
            // The dot appears on own messages whose readByPeerAt is blank, and never on peer rows.
            val shouldShowUnreadDot = isMine && item.readByPeerAt.trim().isBlank()
            unreadDotView.visibility = if (shouldShowUnreadDot) View.VISIBLE else View.GONE
        }

        private fun bindCallEvent(item: PrivateChatsApi.PrivateChatMessage) {
            val callMeta = item.callMeta ?: return
            // Status is trimmed and lowercased, so "Missed " is treated as missed and gets the red
            // title color.
            val normalizedStatus = callMeta.status.trim().lowercase()
            val baseTitleColor = if (isMine) Color.parseColor("#E7F1FB") else Color.WHITE

            callEventTitle?.setTextColor(
                if (normalizedStatus == "missed") Color.parseColor("#FF8A8A") else baseTitleColor
            )
            callEventTitle?.text = buildCallTitle(callMeta)
            callEventSubtitle?.text = buildCallSubtitle(callMeta, item.sentAt)
            callEventAction?.text = ""
            callEventAction?.visibility = View.GONE
        }

        /**
         * Missed calls read as "no answer" on the caller's own row and as "missed" on the peer's
         * row. Unknown statuses fall back to the plain audio or video title, and "video" is
         * matched case-insensitively.
         */
        private fun buildCallTitle(callMeta: PrivateChatsApi.CallMeta): String {
            val context = itemView.context
            val normalizedStatus = callMeta.status.trim().lowercase()
            val isVideo = callMeta.callType.trim().equals("video", ignoreCase = true)

            return when (normalizedStatus) {
                "rejected" -> context.getString(R.string.private_chat_call_title_rejected)
                "canceled" -> context.getString(R.string.private_chat_call_title_canceled)
                "disconnected" -> context.getString(R.string.private_chat_call_title_disconnected)
                "missed" -> if (isMine) {
                    context.getString(if (isVideo) R.string.private_chat_call_title_no_answer_video else R.string.private_chat_call_title_no_answer_audio)
                } else {
                    context.getString(if (isVideo) R.string.private_chat_call_title_missed_video else R.string.private_chat_call_title_missed_audio)
                }
                else -> context.getString(if (isVideo) R.string.private_chat_call_title_video else R.string.private_chat_call_title_audio)
            }
        }

        private fun buildCallSubtitle(
            callMeta: PrivateChatsApi.CallMeta,
            fallbackSentAt: String
        ): String {
            // durationSec is converted to milliseconds for formatDuration; for example, 75 gives
            // "01:15". A zero or negative duration leaves the subtitle empty.
            if (callMeta.durationSec > 0) return formatDuration(callMeta.durationSec * 1000)
            return ""
        }

        /**
         * Used both by full binds and by PAYLOAD_AUDIO_STATE rebinds. It sets the background, play
         * icon, seek bar and length text, and reattaches a seek listener tied to the current URL.
         */
        fun updateAudioState(audioState: AudioUiState) {
            if (!audioState.isAudioMessage) {
                applyStaticBubbleBackground()
                audioContainer?.visibility = View.GONE
                audioSeekBar?.setOnSeekBarChangeListener(null)
                return
            }

            audioContainer?.visibility = View.VISIBLE
            updateAudioPlaybackBackground(audioState)
            if (audioState.isPlaying) {
                audioPlayButton?.setImageResource(R.drawable.ic_private_chat_audio_pause)
                audioPlayButton?.alpha = 1f
            } else if (audioState.isLoading) {
                audioPlayButton?.setImageResource(R.drawable.ic_private_chat_audio_play)
                audioPlayButton?.alpha = 0.45f
            } else {
                audioPlayButton?.setImageResource(R.drawable.ic_private_chat_audio_play)
                audioPlayButton?.alpha = 1f
            }

            // The max is at least 1 and at least the position, so progress always fits. For
            // example, duration 0 with position 3000 gives a max of 3000.
            val safeMaxDurationMs = max(1, max(audioState.durationMs, audioState.positionMs))
            suppressSeekCallback = true
            audioSeekBar?.max = safeMaxDurationMs
            audioSeekBar?.progress = audioState.positionMs.coerceAtLeast(0).coerceAtMost(safeMaxDurationMs)
            suppressSeekCallback = false
            // The label shows the total length, not the elapsed time.
            audioTimeText?.text = formatDuration(audioState.durationMs)

            val audioUrl = audioState.absoluteAudioUrl
            audioSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (!fromUser || suppressSeekCallback) return
                    onAudioSeekChanged?.invoke(audioUrl, progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    onAudioSeekStarted?.invoke(audioUrl)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    onAudioSeekFinished?.invoke(audioUrl, seekBar?.progress ?: 0)
                }
            })
        }

        fun cleanup() {
            animatedAudioBackground?.stop()
            animatedAudioBackground = null
            bubbleView.setBackgroundResource(defaultBubbleBackgroundRes)
            audioSeekBar?.setOnSeekBarChangeListener(null)
        }

        /**
         * Whole seconds are split into minutes and seconds. For example, 125400 ms gives 125 s and
         * "02:05". Minutes are not wrapped into hours, so 3700 s shows as "61:40".
         */
        private fun formatDuration(durationMs: Int): String {
            val totalSeconds = durationMs.coerceAtLeast(0) / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

        /**
         * Runs on every progress tick. The gradient is created once per playing stretch, and the
         * identity check stops it from being reassigned on every frame.
         */
        private fun updateAudioPlaybackBackground(audioState: AudioUiState) {
            if (audioState.isPlaying) {
                if (animatedAudioBackground == null) {
                    animatedAudioBackground = AnimatedAudioGradientDrawable(
                        colors = intArrayOf(
                            Color.parseColor("#4652a0"),
                            Color.parseColor("#5561af"),
                            Color.parseColor("#4652a0")
                        ),
                        cornerRadii = floatArrayOf(
                            dp(8), dp(8), dp(20), dp(20),
                            0f, 0f, dp(26), dp(26)
                        ),
                        animationDurationMs = 1_800L
                    )
                }
                if (bubbleView.background !== animatedAudioBackground) {
                    bubbleView.background = animatedAudioBackground
                }
                animatedAudioBackground?.start()
            } else {
                applyStaticBubbleBackground()
            }
        }

        /**
         * Stops and drops the gradient, then puts back the layout's own bubble drawable.
         */
        private fun applyStaticBubbleBackground() {
            animatedAudioBackground?.stop()
            animatedAudioBackground = null
            bubbleView.setBackgroundResource(defaultBubbleBackgroundRes)
        }

        /**
         * Converts dp to pixels with the display density.
         */
        private fun dp(value: Int): Float = value * itemView.resources.displayMetrics.density

        /**
         * Starts the bubble transparent and shifted 72 pixels horizontally, then fades and slides
         * it into place over 420 ms.
         */
        private fun playEntranceAnimation(fromRight: Boolean) {
            bubbleView.animate().cancel()
            bubbleView.alpha = 0f
            bubbleView.translationX = if (fromRight) 72f else -72f
            bubbleView.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(420L)
                .start()
        }

        /**
         * A memory-cache hit is applied at once, but only if the tag still matches. Otherwise a
         * background thread loads the bitmap and posts the result back, dropping it if the holder
         * was rebound meanwhile. A failed load swaps in the placeholder text. onImageRendered
         * fires after a hit, a success or a failure.
         */
        private fun loadImageIntoView(url: String, target: ImageView) {
            val appContext = itemView.context.applicationContext
            val memoryHit = ChatBitmapMemoryCache.get(appContext, url)
            if (memoryHit != null) {
                if (target.tag == url) {
                    target.setImageBitmap(memoryHit)
                    target.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    onImageRendered?.invoke()
                }
                return
            }
            Thread {
                val bitmap = downloadBitmap(url)
                target.post {
                    if (target.tag != url) return@post
                    if (bitmap != null) {
                        target.setImageBitmap(bitmap)
                        target.visibility = View.VISIBLE
                        textView.visibility = View.GONE
                    } else {
                        target.setImageDrawable(null)
                        target.visibility = View.GONE
                        textView.visibility = View.VISIBLE
                        textView.text = itemView.context.getString(R.string.private_chat_last_message_image)
                        imageLensButton?.visibility = View.GONE
                    }
                    onImageRendered?.invoke()
                }
            }.start()
        }

        /**
         * Blocking call to ChatBitmapMemoryCache.load, made only from the background thread in
         * loadImageIntoView.
         */
        private fun downloadBitmap(urlString: String): Bitmap? {
            val appContext = itemView.context.applicationContext
            return ChatBitmapMemoryCache.load(appContext, urlString)
        }

        /**
         * Expects an ISO-8601 instant, shown as HH:mm in the device's time zone. A blank or
         * unparsable value shows nothing.
         */
        private fun formatTime(raw: String): String {
            if (raw.isBlank()) return ""
            return try {
                val zoned = Instant.parse(raw).atZone(ZoneId.systemDefault())
                String.format("%02d:%02d", zoned.hour, zoned.minute)
            } catch (_: Exception) {
                ""
            }
        }
    }

    /**
     * Rows are matched by messageId and compared with equals. Any difference triggers a full
     * rebind, which resets that row's click handlers and content.
     */
    class DiffCallback : DiffUtil.ItemCallback<PrivateChatsApi.PrivateChatMessage>() {
        override fun areItemsTheSame(
            oldItem: PrivateChatsApi.PrivateChatMessage,
            newItem: PrivateChatsApi.PrivateChatMessage
        ): Boolean = oldItem.messageId == newItem.messageId

        override fun areContentsTheSame(
            oldItem: PrivateChatsApi.PrivateChatMessage,
            newItem: PrivateChatsApi.PrivateChatMessage
        ): Boolean = oldItem == newItem
    }

    /**
     * The view types choose the own or peer layout. The payload strings mark partial rebinds for
     * selection and audio.
     */
    companion object {
        private const val TYPE_ME = 1
        private const val TYPE_PEER = 2
        private const val PAYLOAD_SELECTION = "payload_selection"
        private const val PAYLOAD_AUDIO_STATE = "payload_audio_state"
    }
}
