package com.alvetec.app

import android.content.Context
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stub server (stubs/server) on a free port, started once per test JVM; helpers to drive it as a user would. */
object StubBackend {
    private val output = StringBuffer()

    val baseUrl: String by lazy { start(mapOf("RING_TIMEOUT_MS" to "4000")) }

    /** Starts a stub server with the given settings on a free port and returns its base URL. */
    fun start(settings: Map<String, String>): String {
        if (!File("stubs/server/node_modules").isDirectory) {
            ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(File("stubs/server")).inheritIO().start().waitFor()
        }
        val process = ProcessBuilder("node", "server.js")
            .directory(File("stubs/server"))
            .redirectErrorStream(true)
            .apply { environment()["PORT"] = "0"; environment().putAll(settings) }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val port = generateSequence { reader.readLine() }.first { it.startsWith("listening on port") }.substringAfterLast(' ')
        Thread { reader.forEachLine { output.append(it).append('\n') } }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:$port"
    }

    fun log(): String = output.toString()

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Points the app at the stub server through its own setting, after dropping what an earlier test left. */
    fun useServer() {
        resetApp()
        AppSession.saveBaseUrl(context, baseUrl)
    }

    /** Robolectric keeps static state between tests: the app's singletons start over, as in a new process. */
    fun resetApp() {
        PrivateChatsRepository.clear()
        PrivateChatsRepository.chatListDao = null
        PrivateChatsRepository.messageDao = null
        PrivateChatsDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppSession.clearUsersPresenceSocket()
        CallSessionManager.state?.let { CallSessionManager.clear(it.callId) }
    }

    data class User(val login: String, val password: String, val token: String, val id: String)

    fun newUser(prefix: String = "u"): User {
        val login = prefix + UUID.randomUUID().toString().replace("-", "").take(10)
        AuthApi.register(baseUrl, login, "secret1")
        val session = AuthApi.login(baseUrl, login, "secret1")
        return User(login, "secret1", session.token, session.user!!.userIdDisplay)
    }

    /** Signs the app in as [user], as a finished login leaves it. */
    fun signIn(user: User) {
        useServer()
        AppSession.saveAppLanguage(context, "en")
        AppSession.saveAccessToken(context, user.token)
        AppSession.saveCurrentUserIdDisplay(context, user.id)
    }

    /** Runs the main looper, moving its clock on with real time so that delayed work runs too. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(message: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting for $message", condition())
    }

    /** What [block] and the threads it starts throw without catching it, as a crash of the app. */
    fun crashesDuring(block: () -> Unit): List<Throwable> {
        val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        return crashes.toList()
    }

    /** Another user's own socket: every event it receives is queued for the test to read. */
    class PeerSocket(user: User, handshakeAuth: Boolean = false) {
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket(baseUrl, IO.Options().apply {
            forceNew = true
            transports = arrayOf("websocket")
            if (handshakeAuth) auth = mapOf("token" to "Bearer ${user.token}")
        })

        init {
            socket.onAnyIncoming { args -> events.add(args[0].toString() to (args.getOrNull(1) as? JSONObject ?: JSONObject())) }
            socket.on(Socket.EVENT_CONNECT) { socket.emit("authenticate", JSONObject().put("token", user.token)) }
            socket.connect()
            next("authenticated")
        }

        fun emit(event: String, payload: Any) = socket.emit(event, payload)

        /** The next event named [name], skipping others; the main looper keeps running meanwhile. */
        fun next(name: String, timeoutMs: Long = 10_000, filter: (JSONObject) -> Boolean = { true }): JSONObject {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                idle()
                val event = events.poll(25, TimeUnit.MILLISECONDS) ?: continue
                if (event.first == name && filter(event.second)) return event.second
            }
            throw AssertionError("no $name event")
        }

        fun close() = socket.disconnect()
    }
}
