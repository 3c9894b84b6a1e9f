/*
 * Talks to an HTTP JSON backend to log in, register and fetch the current user's profile, with
 * every call blocking on HttpURLConnection. Each public call builds its request and sends it
 * through requestJson. requestJson returns the status code and a parsed body even for error
 * statuses, so the caller decides when to throw ApiException carrying the server's own message.
 * Tokens, messages and user objects are accepted either at the top level of the body or nested
 * under "data". Missing fields become empty strings, not errors.
 */
package com.alvetec.app

import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AuthApi {
    data class UserSession(
        val id: String,
        val username: String,
        val login: String,
        val role: String,
        val status: String,
        val userIdDisplay: String,
        val avatarUrl: String,
        val aboutMe: String
    ) {
        /**
         * Tries username, then login, then userIdDisplay, then id, and falls back to a fixed
         * default label only when all four are blank.
         */
        fun displayName(): String {
            val nicknameOrLogin = when {
                username.isNotBlank() -> username
                login.isNotBlank() -> login
                else -> userIdDisplay
            }
            return when {
                nicknameOrLogin.isNotBlank() -> nicknameOrLogin
                id.isNotBlank() -> id
                else -> "Пользователь"
            }
        }
    }

    data class LoginResponse(
        val token: String,
        val user: UserSession?
    )

    data class RegisterResponse(
        val message: String
    )

    class ApiException(
        message: String,
        val statusCode: Int = 0
    ) : Exception(message)

    private data class JsonResponse(
        val code: Int,
        val body: JSONObject
    )

    fun login(baseUrl: String, identifier: String, password: String): LoginResponse {
        val payload = JSONObject().apply {
            // Both values are trimmed, so leading or trailing spaces in a password are dropped
            // before sending.
            put("identifier", identifier.trim())
            put("password", password.trim())
        }
        val response = requestJson(
            baseUrl = baseUrl,
            path = "/api/login",
            method = "POST",
            body = payload
        )
        if (response.code !in 200..299) {
            throw ApiException(
                message = extractMessage(response.body, "Ошибка входа"),
                statusCode = response.code
            )
        }
        /**
         * A 2xx reply without a usable token still fails, and the exception carries that success
         * status code.
         */
        val token = extractToken(response.body)
        if (token.isBlank()) {
            throw ApiException("Сервер не вернул access token", response.code)
        }
        return LoginResponse(
            token = token,
            user = parseUser(response.body)
        )
    }

    fun register(baseUrl: String, login: String, password: String): RegisterResponse {
        val payload = JSONObject().apply {
            put("login", login.trim())
            put("password", password.trim())
        }
        val response = requestJson(
            baseUrl = baseUrl,
            path = "/api/register",
            method = "POST",
            body = payload
        )
        if (response.code !in 200..299) {
            throw ApiException(
                message = extractMessage(response.body, "Ошибка регистрации"),
                statusCode = response.code
            )
        }
        // On success the server's message is shown if it sent one, otherwise a default
        // confirmation.
        return RegisterResponse(
            message = extractMessage(response.body, "Регистрация прошла успешно. Теперь войдите.")
        )
    }

    fun fetchMe(baseUrl: String, accessToken: String): UserSession? {
        val response = requestJson(
            baseUrl = baseUrl,
            path = "/api/me",
            method = "GET",
            accessToken = accessToken
        )
        if (response.code !in 200..299) {
            throw ApiException(
                message = extractMessage(response.body, "Не удалось получить профиль"),
                statusCode = response.code
            )
        }
        // Can return null even on a 2xx status if the body holds no user data.
        return parseUser(response.body)
    }

    private fun requestJson(
        baseUrl: String,
        path: String,
        method: String,
        body: JSONObject? = null,
        accessToken: String? = null
    ): JsonResponse {
        val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
        val url = URL("$normalizedBaseUrl$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            // The token is normalized, so "Bearer abc" and "abc" both produce the header "Bearer
            // abc". A null or blank token sends no Authorization header.
            normalizeToken(accessToken)
                .takeIf { it.isNotEmpty() }
                ?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }
            }
            val code = connection.responseCode
            // Error statuses are read from errorStream so the server's error JSON reaches
            // extractMessage. That stream may be null, which readText turns into "".
            val source = if (code in 200..299) connection.inputStream else connection.errorStream
            val rawText = readText(source)
            // A blank body becomes an empty object, so callers use their fallback text. A non-JSON
            // body, such as an HTML error page, is kept whole as "message".
            val parsed = when {
                rawText.isBlank() -> JSONObject()
                else -> {
                    try {
                        JSONObject(rawText)
                    } catch (e: Exception) {
                        JSONObject().apply { put("message", rawText) }
                    }
                }
            }
            return JsonResponse(code = code, body = parsed)
        } finally {
            // The connection is released even when writing or reading throws. Such IOExceptions
            // propagate as they are, not as ApiException.
            connection.disconnect()
        }
    }

    private fun readText(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader().use { it.readText() }
    }

    private fun extractToken(payload: JSONObject): String {
        // optString yields "" for a missing key, so absence falls through to the nested "data"
        // lookup.
        val directToken = normalizeToken(payload.optString("token"))
        if (directToken.isNotEmpty()) return directToken
        val dataToken = normalizeToken(payload.optJSONObject("data")?.optString("token").orEmpty())
        if (dataToken.isNotEmpty()) return dataToken
        return ""
    }

    private fun extractMessage(payload: JSONObject, fallback: String): String {
        // The priority is "error", then "message", then data.message, then the caller's fallback.
        val directError = payload.optString("error").trim()
        if (directError.isNotEmpty()) return directError
        val directMessage = payload.optString("message").trim()
        if (directMessage.isNotEmpty()) return directMessage
        val nestedMessage = payload.optJSONObject("data")?.optString("message").orEmpty().trim()
        if (nestedMessage.isNotEmpty()) return nestedMessage
        return fallback
    }

    private fun parseUser(payload: JSONObject?): UserSession? {
        if (payload == null) return null
        // The user is looked up first under "user", then "data.user", and finally the payload
        // itself if it has any known user key.
        val userObject = payload.optJSONObject("user")
            ?: payload.optJSONObject("data")?.optJSONObject("user")
            ?: if (
                payload.has("id") ||
                payload.has("user_id_display") ||
                payload.has("username") ||
                payload.has("login") ||
                payload.has("name") ||
                payload.has("role") ||
                payload.has("status") ||
                payload.has("avatar_url") ||
                payload.has("about_me")
            ) {
                payload
            } else {
                null
            }
            ?: return null
        // opt plus toString keeps numeric ids, so 42 becomes "42". Blank ids fall back to
        // "userId", then "user_id".
        val id = userObject.opt("id")?.toString()?.trim().orEmpty()
            .ifBlank { userObject.optString("userId").trim() }
            .ifBlank { userObject.optString("user_id").trim() }
        val username = userObject.optString("username").trim()
            .ifBlank { userObject.optString("name").trim() }
        // Login falls back to username, so a body with only "username":"ann" gives both fields the
        // value "ann".
        val login = userObject.optString("login").trim()
            .ifBlank { userObject.optString("username").trim() }
        val role = userObject.optString("role").trim()
        val status = userObject.optString("status").trim()
        val userIdDisplay = userObject.optString("user_id_display").trim()
        val avatarUrl = userObject.optString("avatar_url").trim()
        val aboutMe = userObject.optString("about_me").trim()
        // An object whose known keys are all blank counts as no user at all.
        if (
            id.isBlank() &&
            username.isBlank() &&
            login.isBlank() &&
            role.isBlank() &&
            status.isBlank() &&
            userIdDisplay.isBlank() &&
            avatarUrl.isBlank() &&
            aboutMe.isBlank()
        ) {
            return null
        }
        return UserSession(
            id = id,
            username = username,
            login = login,
            role = role,
            status = status,
            userIdDisplay = userIdDisplay,
            avatarUrl = avatarUrl,
            aboutMe = aboutMe
        )
    }

    private fun normalizeToken(token: String?): String {
        val raw = token.orEmpty()
        if (raw.isEmpty()) return ""
        // Removes a leading "Bearer" prefix in any letter case, so "bearer  xyz " becomes "xyz".
        return raw.replace(Regex("^Bearer\\s+", RegexOption.IGNORE_CASE), "").trim()
    }
}
