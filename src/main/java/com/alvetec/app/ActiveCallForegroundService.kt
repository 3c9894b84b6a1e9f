/*
 * Keeps an ongoing-call notification alive through a foreground service whose notification is
 * rebuilt on every start-or-update request. Callers use the companion's startOrUpdate, which packs
 * the call details into intent extras, or stop, which stops the service. onStartCommand reads
 * those extras back, ensures the channel, builds a call-style notification and calls
 * startForeground again with the same id, so the shown notification is replaced. The hang-up
 * action routes back into this service with the end action, which asks CallSessionManager to end
 * the call and clears the session and stops itself only when that request reports false. A
 * volatile flag, set in onCreate and cleared in onDestroy, chooses between a plain start and a
 * foreground start.
 */
package com.alvetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class ActiveCallForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "active_call_ongoing"
        /**
         * Fixed id, so each startForeground call replaces the same notification instead of posting
         * another one.
         */
        private const val NOTIFICATION_ID = 41021

        private const val ACTION_START_OR_UPDATE =
            "com.alvetec.app.action.ACTIVE_CALL_FGS_START_OR_UPDATE"
        private const val ACTION_END =
            "com.alvetec.app.action.ACTIVE_CALL_FGS_END"

        /**
         * Keys shared by the start intent and, for call id and type, by the activity intent built
         * for a notification tap.
         */
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_CALL_TYPE = "callType"
        private const val EXTRA_PEER_NAME = "peerName"
        private const val EXTRA_PEER_ID = "peerId"
        private const val EXTRA_CURRENT_CALL_STATE = "currentCallState"
        private const val EXTRA_USE_CAMERA = "useCamera"

        /**
         * True between onCreate and onDestroy; read from caller threads, hence volatile, to decide
         * how startOrUpdate launches the service.
         */
        @Volatile
        private var isRunning = false

        fun startOrUpdate(
            context: Context,
            callId: String,
            callType: String,
            peerName: String,
            peerId: String,
            currentCallState: String,
            useCamera: Boolean
        ) {
            // A blank id is dropped here; onStartCommand also stops the service when it receives
            // one.
            if (callId.isBlank()) return

            val intent = Intent(context, ActiveCallForegroundService::class.java).apply {
                action = ACTION_START_OR_UPDATE
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_CALL_TYPE, callType)
                putExtra(EXTRA_PEER_NAME, peerName)
                putExtra(EXTRA_PEER_ID, peerId)
                putExtra(EXTRA_CURRENT_CALL_STATE, currentCallState)
                putExtra(EXTRA_USE_CAMERA, useCamera)
            }

            // A running service only needs startService to receive the update; otherwise
            // startForegroundService is used, which obliges onStartCommand to call
            // startForeground.
            if (isRunning) {
                context.startService(intent)
            } else {
                ContextCompat.startForegroundService(context, intent)
            }
        }

        /**
         * Only stops the service; onDestroy removes the notification.
         */
        fun stop(context: Context) {
            context.stopService(
                Intent(context, ActiveCallForegroundService::class.java)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onDestroy() {
        isRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one with no action is handled as start-or-update, which then stops the
        // service because no call id can be read.
        val action = intent?.action ?: ACTION_START_OR_UPDATE

        when (action) {
            ACTION_END -> {
                // When this reports true the service is left running here; when false, the service
                // clears the active-screen session itself and shuts down.
                val handled = CallSessionManager.requestEndActiveCall()
                if (!handled) {
                    CallSessionManager.clear(expectedScreen = CallSessionManager.Screen.ACTIVE)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }

            else -> {
                // Missing extras become empty strings and every value is trimmed, so
                // whitespace-only values count as blank below.
                val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty().trim()
                val callType = intent?.getStringExtra(EXTRA_CALL_TYPE).orEmpty().trim()
                val peerName = intent?.getStringExtra(EXTRA_PEER_NAME).orEmpty().trim()
                val peerId = intent?.getStringExtra(EXTRA_PEER_ID).orEmpty().trim()
                val currentCallState = intent?.getStringExtra(EXTRA_CURRENT_CALL_STATE).orEmpty().trim()
                // Comparing with true keeps a null intent at false.
                val useCamera = intent?.getBooleanExtra(EXTRA_USE_CAMERA, false) == true

                if (callId.isBlank()) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Runs on every update; creating a channel whose id already exists does not add a
                // second one.
                ensureNotificationChannel()

                val notification = buildNotification(
                    callId = callId,
                    callType = callType,
                    peerName = peerName,
                    peerId = peerId,
                    currentCallState = currentCallState
                )

                // Called on every update, not only the first, which meets the foreground-start
                // requirement and, with the same id, replaces the shown notification.
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    resolveForegroundServiceType(useCamera)
                )
            }
        }

        // Not sticky, so a killed service is not recreated until a new start intent arrives.
        return START_NOT_STICKY
    }

    private fun ensureNotificationChannel() {
        // Without a notification manager the channel step is skipped.
        val manager = getSystemService(NotificationManager::class.java) ?: return

        // Low importance keeps the ongoing notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.active_call_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.active_call_service_channel_description)
            setShowBadge(false)
        }

        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(
        callId: String,
        callType: String,
        peerName: String,
        peerId: String,
        currentCallState: String
    ): Notification {
        // Prefers the peer name, then the peer id, then a string resource; for example, a blank
        // name and id "u42" show "u42".
        val displayName = when {
            peerName.isNotBlank() -> peerName
            peerId.isNotBlank() -> peerId
            else -> getString(R.string.active_call_widget_fallback_name)
        }

        val openIntent = Intent(this, ActiveCallActivity::class.java).apply {
            // Brings an existing call activity forward instead of stacking a new copy, and allows
            // the start from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_CALL_TYPE, callType)
            // callerName receives the resolved display name, not the raw peer name.
            putExtra("callerName", displayName)
            putExtra("callerId", peerId)
        }

        // The request code is the call id's hash, so each call gets its own pending intent, and
        // UPDATE_CURRENT refreshes the extras of an existing one.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            callId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val endIntent = Intent(this, ActiveCallForegroundService::class.java).apply {
            action = ACTION_END
        }

        // The request code is offset by one from the open pending intent's, which keeps the two
        // codes for a call distinct.
        val endPendingIntent = PendingIntent.getService(
            this,
            callId.hashCode() + 1,
            endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val person = Person.Builder()
            .setName(displayName)
            .build()

        // The ongoing-call style attaches the end pending intent as the hang-up action.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(getString(R.string.active_call_service_title))
            .setContentText(
                buildNotificationText(
                    peerName = displayName,
                    callType = callType,
                    currentCallState = currentCallState
                )
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPendingIntent)
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    person,
                    endPendingIntent
                )
            )
            .build()
    }

    private fun buildNotificationText(
        peerName: String,
        callType: String,
        currentCallState: String
    ): String {
        // Only the exact state "ACTIVE" after trimming shows the audio or video text; any other
        // state, including empty, shows the connecting text.
        return when (currentCallState.trim()) {
            "ACTIVE" -> {
                // Call type "video" in any letter case selects the video text; every other type,
                // including blank, is treated as audio.
                if (callType.equals("video", ignoreCase = true)) {
                    getString(R.string.active_call_service_video, peerName)
                } else {
                    getString(R.string.active_call_service_audio, peerName)
                }
            }

            else -> {
                getString(R.string.active_call_service_connecting, peerName)
            }
        }
    }

    /**
     * Microphone is always requested; camera is added only for calls that use it.
     */
    private fun resolveForegroundServiceType(useCamera: Boolean): Int {
        return if (useCamera) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
    }
}
