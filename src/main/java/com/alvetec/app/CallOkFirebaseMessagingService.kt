/*
 * Receives Firebase Cloud Messaging token refreshes and data pushes, and turns them into app state
 * and notifications. A new token is trimmed, saved through AppSession and then passed to
 * AndroidPushRegistrar. Data pushes are routed by their type field. incoming_call publishes a
 * ringing session to CallSessionManager and then starts or updates IncomingCallForegroundService.
 * incoming_call_canceled stops that ringing, clears the session and broadcasts the cancel within
 * the app. private_message posts a per-chat notification. Call and message pushes are dropped
 * while AppSession reports no access token, and a message push is also dropped while its chat is
 * on screen.
 */
package com.alvetec.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CallOkFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * A blank or whitespace-only token returns early, so neither the saved copy nor the server
     * registration is replaced with an empty value. The token is saved locally before registration
     * starts.
     */
    override fun onNewToken(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }
        // Only the token's length is logged, never its content.
        Log.d("CallOkFirebaseMsg", "onNewToken received, length=${normalizedToken.length}")
        AppSession.saveLastFcmToken(this, normalizedToken)
        AndroidPushRegistrar.registerToken(this, normalizedToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Pushes without a data map are ignored, since every branch below reads its fields from
        // data.
        if (data.isEmpty()) {
            Log.d("CallOkFirebaseMsg", "onMessageReceived: empty data payload")
            return
        }
        // A missing type becomes the empty string and falls through to the else branch.
        val type = (data["type"] ?: "").trim()
        Log.d("CallOkFirebaseMsg", "onMessageReceived: type=$type, data=$data")
        when (type) {
            "incoming_call" -> {
                val callId = (data["callId"] ?: "").trim()
                val callType = (data["callType"] ?: "").trim().ifBlank { "audio" }
                val callerName = (data["callerName"] ?: "")
                    .trim()
                    .ifBlank { "Входящий звонок" }
                val callerId = (data["callerId"] ?: "").trim()
                // The literal strings null and undefined, in any letter case, count as no avatar.
                // For example, "NULL" becomes an empty URL.
                val callerAvatarUrl = (data["callerAvatarUrl"] ?: "")
                    .trim()
                    .let { raw ->
                        if (raw.equals("null", ignoreCase = true) || raw.equals("undefined", ignoreCase = true)) {
                            ""
                        } else {
                            raw
                        }
                    }
                val signalingMode = normalizeIncomingSignalingMode(
                    rawSignalingMode = data["signalingMode"] ?: "",
                    rawProtocol = data["protocol"] ?: "",
                    callId = callId
                )
                // The logged-out check runs after parsing so that callId is known, and any
                // notification already shown for it can be cleared.
                if (!AppSession.hasAccessToken(this)) {
                    Log.d("CallOkFirebaseMsg", "ignore incoming_call push: user is logged out, callId=$callId")
                    clearIncomingCallNotification(callId)
                    return
                }
                // The session is published before the foreground service is started. Both helpers
                // return early on a blank callId, so a call push without a callId changes nothing.
                publishIncomingCallSession(
                    callId = callId,
                    callType = callType,
                    callerName = callerName,
                    callerId = callerId,
                    callerAvatarUrl = callerAvatarUrl,
                    signalingMode = signalingMode
                )
                // A full-screen intent is requested only when CallSessionManager reports no
                // visible UI host.
                showIncomingCallNotification(
                    callId = callId,
                    callType = callType,
                    callerName = callerName,
                    callerId = callerId,
                    callerAvatarUrl = callerAvatarUrl,
                    signalingMode = signalingMode,
                    useFullScreen = !CallSessionManager.hasVisibleUiHost()
                )
            }
            "incoming_call_canceled" -> {
                val callId = (data["callId"] ?: "").trim()
                val reason = (data["reason"] ?: "").trim().ifBlank { "canceled" }
                handleIncomingCallCanceled(callId, reason)
            }
            "private_message" -> {
                val chatId = (data["chatId"] ?: "").trim()
                val senderName = (data["senderName"] ?: "").trim().ifBlank { "Новое сообщение" }
                val senderUserIdDisplay = (data["senderUserIdDisplay"] ?: "").trim()
                val messageText = (data["messageText"] ?: "").trim()
                val messageType = (data["messageType"] ?: "").trim().ifBlank { "text" }
                // chatTitle falls back to senderName, which has its own default, so the title is
                // never blank.
                val chatTitle = (data["chatTitle"] ?: "").trim().ifBlank { senderName }
                if (!AppSession.hasAccessToken(this)) {
                    Log.d("CallOkFirebaseMsg", "ignore private_message push: user is logged out, chatId=$chatId")
                    return
                }
                // While this chat is on screen, no notification is posted.
                if (PrivateChatActivity.isChatVisible(chatId)) {
                    Log.d("CallOkFirebaseMsg", "ignore private_message push: chat already visible, chatId=$chatId")
                    return
                }
                showPrivateMessageNotification(
                    chatId = chatId,
                    chatTitle = chatTitle,
                    senderName = senderName,
                    senderUserIdDisplay = senderUserIdDisplay,
                    messageText = messageText,
                    messageType = messageType
                )
            }
            else -> {
                Log.d("CallOkFirebaseMsg", "ignore push type=$type")
            }
        }
    }

    /**
     * Resolves the mode in a fixed order: the signalingMode field, then the protocol field, then a
     * test- prefix on callId, then the call2 default. call2 and callsv2 both map to call2, after
     * trimming and lowercasing. For example, mode "Android" gives android. An empty mode with
     * protocol "CallsV2" gives call2. Both empty with callId "test-7" gives android, and mode "x"
     * with an empty protocol and callId "42" gives call2.
     */
    private fun normalizeIncomingSignalingMode(
        rawSignalingMode: String,
        rawProtocol: String,
        callId: String
    ): String {
        val normalizedMode = rawSignalingMode.trim().lowercase()
        if (normalizedMode == "call2" || normalizedMode == "callsv2") {
            return "call2"
        }
        if (normalizedMode == "android") {
            return "android"
        }
        val normalizedProtocol = rawProtocol.trim().lowercase()
        if (normalizedProtocol == "call2" || normalizedProtocol == "callsv2") {
            return "call2"
        }
        if (normalizedProtocol == "android") {
            return "android"
        }
        if (callId.startsWith("test-", ignoreCase = true)) {
            return "android"
        }
        return "call2"
    }

    private fun publishIncomingCallSession(
        callId: String,
        callType: String,
        callerName: String,
        callerId: String,
        callerAvatarUrl: String,
        signalingMode: String
    ) {
        if (callId.isBlank()) {
            return
        }
        // The name falls back to callerId and then to the default text. The initial is the first
        // character of that name, uppercased. For example, a blank name with callerId "bob" gives
        // peerName bob and initial B.
        val safeCallerName = callerName.ifBlank { callerId.ifBlank { "Входящий звонок" } }
        val safeCallerInitial = safeCallerName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        CallSessionManager.publish(
            CallSessionManager.SessionState(
                screen = CallSessionManager.Screen.INCOMING,
                phase = CallSessionManager.Phase.INCOMING_RINGING,
                callId = callId,
                callType = callType,
                peerName = safeCallerName,
                peerId = callerId,
                peerAvatarInitial = safeCallerInitial,
                peerAvatarUrl = callerAvatarUrl,
                signalingMode = signalingMode,
                outgoingPollStatus = "RINGING"
            )
        )
    }

    private fun showIncomingCallNotification(
        callId: String,
        callType: String,
        callerName: String,
        callerId: String,
        callerAvatarUrl: String,
        signalingMode: String,
        useFullScreen: Boolean
    ) {
        if (callId.isBlank()) {
            return
        }
        IncomingCallForegroundService.startOrUpdate(
            context = applicationContext,
            callId = callId,
            callType = callType,
            callerName = callerName,
            callerId = callerId,
            callerAvatarUrl = callerAvatarUrl,
            signalingMode = signalingMode,
            useFullScreen = useFullScreen
        )
    }

    private fun showPrivateMessageNotification(
        chatId: String,
        chatTitle: String,
        senderName: String,
        senderUserIdDisplay: String,
        messageText: String,
        messageType: String
    ) {
        if (chatId.isBlank()) {
            return
        }
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without it,
        // the method returns before building anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                return
            }
        }
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every message. Re-creating a channel with an existing id keeps
        // settings the user has changed, such as its importance.
        val channel = NotificationChannel(
            CHANNEL_ID_PRIVATE_MESSAGES,
            CHANNEL_NAME_PRIVATE_MESSAGES,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о личных сообщениях"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)

        val openIntent = Intent(this, PrivateChatActivity::class.java).apply {
            // The action includes chatId, so each chat gets a distinct Intent. Together with the
            // per-chat request code, this stops one chat's PendingIntent from being matched to
            // another's.
            action = "com.alvetec.app.OPEN_PRIVATE_CHAT.$chatId"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_chat_id", chatId)
            putExtra("extra_chat_title", chatTitle)
            putExtra("extra_peer_user_id_display", senderUserIdDisplay)
            putExtra("extra_current_user_id_display", "")
        }
        // FLAG_UPDATE_CURRENT replaces the extras when the same chat notifies again, for example
        // with a changed chatTitle.
        val pendingIntent = PendingIntent.getActivity(
            this,
            buildPrivateMessageNotificationId(chatId),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID_PRIVATE_MESSAGES)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(senderName.ifBlank { chatTitle.ifBlank { "Новое сообщение" } })
            .setContentText(buildPrivateMessagePreview(messageType, messageText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The notification id equals the request code above. A new message in the same chat
        // therefore replaces the earlier notification instead of adding another.
        manager.notify(buildPrivateMessageNotificationId(chatId), notification)
    }

    /**
     * Image and audio messages get a fixed label. Any other type shows the text itself, or the
     * default text when it is blank.
     */
    private fun buildPrivateMessagePreview(messageType: String, messageText: String): String {
        return when (messageType.trim()) {
            "image" -> "Изображение"
            "audio" -> "Аудио"
            else -> messageText.ifBlank { "Новое сообщение" }
        }
    }

    /**
     * The same chatId always gives the same Int, so every message from one chat reuses one id.
     */
    private fun buildPrivateMessageNotificationId(chatId: String): Int {
        return "pm:$chatId".hashCode()
    }

    private fun handleIncomingCallCanceled(callId: String, reason: String) {
        if (callId.isBlank()) {
            return
        }
        // The state is read once, so the sync and stop decisions below use the same snapshot even
        // after clear changes the state.
        val currentState = CallSessionManager.state
        // A peerId is synced only when the ringing incoming session is this exact call. In every
        // other state the value is empty and no catch-up runs.
        val chatIdToSync = if (
            currentState != null &&
            currentState.screen == CallSessionManager.Screen.INCOMING &&
            currentState.callId == callId
        ) {
            currentState.peerId.trim()
        } else {
            ""
        }
        if (chatIdToSync.isNotBlank()) {
            PrivateChatsRepository.catchUpChatByPeer(applicationContext, chatIdToSync)
        }
        // The ringing service is stopped and its notification cleared before the session is
        // cleared, so nothing keeps ringing for a call that no longer exists. A different call
        // that is ringing now keeps its service.
        if (currentState?.screen != CallSessionManager.Screen.INCOMING || currentState?.callId == callId) {
            // A null state, or any screen other than INCOMING, also stops the service.
            IncomingCallForegroundService.stop(applicationContext)
        }
        clearIncomingCallNotification(callId)
        // Both callId and the INCOMING screen are passed as the conditions for clearing the
        // session.
        CallSessionManager.clear(
            callId = callId,
            expectedScreen = CallSessionManager.Screen.INCOMING
        )
        // setPackage limits the broadcast to receivers inside this app's package.
        val cancelBroadcast = Intent(ACTION_INCOMING_CALL_CANCELED).apply {
            setPackage(packageName)
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_REASON, reason.ifBlank { "canceled" })
        }
        sendBroadcast(cancelBroadcast)
    }

    /**
     * Called both when a cancel push arrives and when a call push arrives while logged out.
     */
    private fun clearIncomingCallNotification(callId: String) {
        IncomingCallForegroundService.cancelNotification(this, callId)
    }

    companion object {
        /**
         * The action and extra keys that receivers of the cancel broadcast must use to read it.
         */
        const val ACTION_INCOMING_CALL_CANCELED = "com.alvetec.app.ACTION_INCOMING_CALL_CANCELED"
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_REASON = "reason"
        const val EXTRA_SIGNALING_MODE = "signalingMode"
        const val EXTRA_CALLER_AVATAR_URL = "callerAvatarUrl"
        private const val CHANNEL_ID_INCOMING_CALLS = "incoming_calls_tone_1"
        private const val CHANNEL_NAME_INCOMING_CALLS = "Incoming calls"
        private const val CHANNEL_ID_PRIVATE_MESSAGES = "private_messages"
        private const val CHANNEL_NAME_PRIVATE_MESSAGES = "Private messages"
    }
}
