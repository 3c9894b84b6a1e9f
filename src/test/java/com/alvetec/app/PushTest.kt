/*
 * Exercises the messaging service and MainActivity's notification prompts against the stub server.
 * Before each test the app is reset, a new user is signed in and POST_NOTIFICATIONS is granted.
 * Pushes are delivered by building the real service through Robolectric and calling
 * onMessageReceived with a data map. The results are read from the shadow NotificationManager, the
 * recorded started and stopped services, a local broadcast receiver and CallSessionManager's
 * state. The tests cover token registration, private-message notifications and the cases that drop
 * them, incoming-call ringing and cancellation, and how often each permission or settings prompt
 * appears.
 */
package com.alvetec.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.alvetec.app.StubBackend.waitUntil
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * A getter, so each access reads the application Robolectric set up for the current test.
     */
    private val context get() = StubBackend.context as Application
    /**
     * The shadow keeps every posted notification, so tests can list them or look one up by id.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var me: StubBackend.User

    @Before
    fun signedIn() {
        StubBackend.useServer()
        me = StubBackend.newUser()
        StubBackend.signIn(me)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun receive(vararg data: Pair<String, String>) {
        // A new service instance per push, created through its lifecycle, so no service-object
        // state carries from one push to the next.
        val service = Robolectric.buildService(CallOkFirebaseMessagingService::class.java).create().get()
        // The pairs become the message's data payload, which is all the service reads here.
        service.onMessageReceived(RemoteMessage.Builder("push@callok").setData(mapOf(*data)).build())
    }

    private fun privateMessage(chatId: String) = receive(
        "type" to "private_message", "chatId" to chatId, "senderName" to "Bob",
        "senderUserIdDisplay" to "1000002", "messageText" to "See you", "messageType" to "text"
    )

    @Test
    fun newTokenIsStoredAndRegisteredWithTheServer() {
        // The token is given with surrounding spaces; the assertions expect it stored and sent
        // trimmed.
        Robolectric.buildService(CallOkFirebaseMessagingService::class.java).create().get().onNewToken(" fcm-new-token ")
        assertEquals("fcm-new-token", AppSession.getLastFcmToken(context))
        val deviceId = AppSession.ensureDeviceId(context)
        // Registration is asynchronous, so the stub server's log is polled for the register line
        // with this user, device id and trimmed token; the appVersion value is left unchecked.
        waitUntil("registered") { StubBackend.log().contains("push register user=${me.id} deviceId=$deviceId fcmToken=fcm-new-token appVersion=") }
    }

    @Test
    fun privateMessagePushShowsANotificationThatOpensTheChat() {
        privateMessage("c-push-1")
        val notification = notifications.allNotifications.single()
        // The notification must be posted on the private_messages channel.
        assertEquals("private_messages", notification.channelId)
        assertEquals("Bob", shadowOf(notification).contentTitle.toString())
        assertEquals("See you", shadowOf(notification).contentText.toString())
        // savedIntent is the intent wrapped in the notification's PendingIntent; tapping it should
        // open PrivateChatActivity on the pushed chat id.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PrivateChatActivity::class.java.name, open.component?.className)
        assertEquals("c-push-1", open.getStringExtra("extra_chat_id"))
    }

    @Test
    fun privateMessagePushIsDroppedWhenLoggedOutWhileTheChatIsOpenOrWithoutPermission() {
        // A resumed PrivateChatActivity on c-open; a push for the chat on screen must not post a
        // notification.
        val chat = Robolectric.buildActivity(
            PrivateChatActivity::class.java,
            Intent(context, PrivateChatActivity::class.java).putExtra("extra_chat_id", "c-open")
        ).setup()
        privateMessage("c-open")
        // Paused once its case is done; the two later pushes also use other chat ids.
        chat.pause()

        // With the permission denied the push must be dropped; the permission is granted back so
        // the last case tests only the cleared session.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        privateMessage("c-denied")
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        AppSession.clearAccessToken(context)
        privateMessage("c-logged-out")
        // None of the three pushes may have left a notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun incomingCallPushRingsAndItsCancelClearsEverything() {
        val peer = StubBackend.newUser("caller")
        receive("type" to "incoming_call", "callId" to "call-push-1", "callerName" to peer.login, "callerId" to peer.id, "signalingMode" to "call2")
        // The push alone must put the call session on the incoming screen.
        assertEquals(CallSessionManager.Screen.INCOMING, CallSessionManager.state?.screen)
        // Robolectric only records startService, so the ring service is built and started by hand
        // with the recorded intent to make it post its notification.
        val ring = shadowOf(context).nextStartedService
        assertEquals(IncomingCallForegroundService::class.java.name, ring.component?.className)
        Robolectric.buildService(IncomingCallForegroundService::class.java, ring).create().startCommand(0, 1)
        // The ringing notification is looked up under the call id's hash code as its id.
        assertNotNull(notifications.getNotification("call-push-1".hashCode()))

        val canceled = mutableListOf<String>()
        // Records the call id of each cancel broadcast the app sends; the receiver is not
        // exported, so only in-app broadcasts arrive.
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent) { canceled += intent.getStringExtra("callId").orEmpty() }
        }, IntentFilter(CallOkFirebaseMessagingService.ACTION_INCOMING_CALL_CANCELED), ContextCompat.RECEIVER_NOT_EXPORTED)
        receive("type" to "incoming_call_canceled", "callId" to "call-push-1", "reason" to "canceled")
        // Runs the main looper so posted work, including the broadcast delivery, finishes before
        // the checks.
        StubBackend.idle()
        assertNull(CallSessionManager.state)
        assertEquals(IncomingCallForegroundService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
        assertNull(notifications.getNotification("call-push-1".hashCode()))
        assertEquals(listOf("call-push-1"), canceled)
        // The signed-in user's server chat list is polled until a chat with the caller appears.
        waitUntil("chat caught up") { PrivateChatsApi.fetchChatList(StubBackend.baseUrl, me.token).any { it.peer.userIdDisplay == peer.id } }
    }

    @Test
    fun lateCancelOfAnEarlierCallKeepsTheRingingCall() {
        receive("type" to "incoming_call", "callId" to "call-push-a", "callerName" to "Ann", "callerId" to "1000001")
        receive("type" to "incoming_call", "callId" to "call-push-b", "callerName" to "Bob", "callerId" to "1000002")
        // The cancel names the earlier call, which call b has already replaced; the session must
        // stay on b and the ring service must not be stopped.
        receive("type" to "incoming_call_canceled", "callId" to "call-push-a", "reason" to "canceled")
        assertEquals("call-push-b", CallSessionManager.state?.callId)
        assertNull(shadowOf(context).nextStoppedService)
    }

    /**
     * Drains Robolectric's queue of activities started for result and returns their actions in
     * order; each call leaves the queue empty.
     */
    private fun startedActions(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()

    @Test
    fun notificationPromptsAskOnceEach() {
        // Denied before launch, so MainActivity asks for the permission once the signed-in screen
        // shows.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("users screen") { activity.findViewById<View>(R.id.authorizedRootContainer).visibility == View.VISIBLE }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())

        // Full-screen intents are not allowed here (SDK 34+): their settings prompt comes once.
        val fullScreen = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the first prompt must start the full-screen intent settings screen.
        fullScreen.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubBackend.idle()
        assertTrue(startedActions(activity).contains(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT))

        // Denied with call notifications off: the channel settings prompt, once.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Feeds a denial back, as the system does after its permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        // A new dialog, not the full-screen one, must now be showing.
        assertTrue(settings !== fullScreen && settings.isShowing)
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubBackend.idle()
        // Only the channel settings action is expected, because the earlier startedActions call
        // already drained the full-screen one.
        assertEquals(listOf(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), startedActions(activity))

        // A second denial must not prompt again: the latest dialog is still the one already
        // dismissed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowDialog.getLatestDialog() === settings && !settings.isShowing)
    }
}
