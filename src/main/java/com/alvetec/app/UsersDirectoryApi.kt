/*
 * Wraps the HTTP calls to a user directory, contacts and trade-item backend, and turns the JSON
 * replies into the two data classes. Each public fetch trims the base URL, checks and
 * percent-encodes its inputs, builds the endpoint URL and passes it to one of three private
 * request helpers: for a list, for a single object, or for a call with no returned data. Those
 * helpers open an HttpURLConnection with 15-second timeouts and an optional Bearer header, and
 * read the body from the input or error stream. A non-2xx status becomes an ApiException carrying
 * the server's error text and status code. parseDirectoryUser and the tolerant key helpers accept
 * both snake_case and camelCase fields, and the object keeps no state between calls.
 */
package com.alvetec.app

import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UsersDirectoryApi {

    /**
     * When built by parseDirectoryUser, every string here is trimmed and a missing value is ""
     * rather than null; userIdDisplay is never blank, because objects without it are dropped.
     */
    data class DirectoryUser(
        val username: String,
        val avatarUrl: String,
        val aboutMe: String,
        val userIdDisplay: String,
        val createdAtRaw: String,
        val apiOnline: Boolean,
        val lastPlatformActivityRaw: String = "",
        val isManualContact: Boolean = false,
        val hasPrivateChat: Boolean = false,
        val source: String = "",
        val privateChatId: String = ""
    )

    /**
     * createdOrder is 0 when both key spellings are absent or the string form does not parse as a
     * Long.
     */
    data class PublicTradeItem(
        val urlPath: String,
        val name: String,
        val price: String,
        val createdOrder: Long,
        val previewImage: String,
        val previewThumbImage: String
    )

    /**
     * statusCode stays 0 when no HTTP status applies, for example when a profile reply parses but
     * has no user id.
     */
    class ApiException(message: String, val statusCode: Int = 0) : Exception(message)

    /**
     * Sends no token. offset is clamped to at least 0 and limit to 1..50, so limit 200 sends 50
     * and limit 0 sends 1.
     */
    @Throws(ApiException::class, IOException::class)
    fun fetchUsers(
        baseUrl: String,
        q: String = "",
        offset: Int = 0,
        limit: Int = 30,
        sort: String = "online"
    ): List<DirectoryUser> {
        val safeBase = baseUrl.trim()
        val params = mutableListOf(
            "offset=${offset.coerceAtLeast(0)}",
            "limit=${limit.coerceIn(1, 50)}"
        )
        val safeSort = sort.trim().lowercase()
        /**
         * Only these three values reach the server; any other sort value, including a blank one,
         * sends no sort parameter at all.
         */
        if (safeSort == "online" || safeSort == "az" || safeSort == "new") {
            params += "sort=${URLEncoder.encode(safeSort, "UTF-8")}"
        }
        val search = q.trim()
        if (search.isNotEmpty()) {
            params += "search=${URLEncoder.encode(search, "UTF-8")}"
        }
        val url = URL("$safeBase/api/users?${params.joinToString("&")}")
        return performListRequest(url, accessToken = null)
    }

    /**
     * A blank token throws a 401 ApiException before any network call is made.
     */
    @Throws(ApiException::class, IOException::class)
    fun fetchContacts(baseUrl: String, accessToken: String): List<DirectoryUser> {
        val token = accessToken.trim()
        if (token.isBlank()) {
            throw ApiException("Требуется авторизация.", 401)
        }
        val safeBase = baseUrl.trim()
        val url = URL("$safeBase/api/contacts")
        return performListRequest(url, token)
    }

    /**
     * Checks the token first and the id second, then POSTs {"userIdDisplay": id}. On success the
     * response body is read but discarded.
     */
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun addContact(baseUrl: String, accessToken: String, userIdDisplay: String) {
        val token = accessToken.trim()
        if (token.isBlank()) {
            throw ApiException("Требуется авторизация.", 401)
        }
        val safeUserIdDisplay = userIdDisplay.trim()
        if (safeUserIdDisplay.isBlank()) {
            throw ApiException("Не удалось определить пользователя.", 400)
        }
        val safeBase = baseUrl.trim()
        val url = URL("$safeBase/api/contacts")
        val payload = JSONObject().apply {
            put("userIdDisplay", safeUserIdDisplay)
        }
        performEmptyRequest(url, method = "POST", accessToken = token, body = payload.toString())
    }

    /**
     * The id goes into the path through URLEncoder, which uses form encoding, so a space becomes
     * "+" rather than "%20".
     */
    @Throws(ApiException::class, IOException::class)
    fun removeContact(baseUrl: String, accessToken: String, userIdDisplay: String) {
        val token = accessToken.trim()
        if (token.isBlank()) {
            throw ApiException("Требуется авторизация.", 401)
        }
        val safeUserIdDisplay = userIdDisplay.trim()
        if (safeUserIdDisplay.isBlank()) {
            throw ApiException("Не удалось определить пользователя.", 400)
        }
        val safeBase = baseUrl.trim()
        val encoded = URLEncoder.encode(safeUserIdDisplay, "UTF-8")
        val url = URL("$safeBase/api/contacts/$encoded")
        performEmptyRequest(url, method = "DELETE", accessToken = token, body = null)
    }

    /**
     * Swallows every exception, including network errors, non-2xx statuses and a missing id, so
     * null does not tell the caller which of these happened.
     */
    fun fetchUserByIdDisplay(baseUrl: String, userIdDisplay: String): DirectoryUser? {
        return try {
            fetchPublicProfile(baseUrl = baseUrl, userIdDisplay = userIdDisplay)
        } catch (_: Exception) {
            null
        }
    }

    @Throws(ApiException::class, IOException::class)
    fun fetchPublicProfile(
        baseUrl: String,
        userIdDisplay: String,
        accessToken: String? = null
    ): DirectoryUser {
        val safeBase = baseUrl.trim()
        val safeId = userIdDisplay.trim()
        if (safeId.isBlank()) {
            throw ApiException("Не удалось определить пользователя.", 400)
        }
        val encoded = URLEncoder.encode(safeId, "UTF-8")
        val url = URL("$safeBase/api/users/$encoded")
        val json = performObjectRequest(url, accessToken)
        // An unparseable body reaches this point as an empty JSONObject, which has no id, so it
        // ends here as an ApiException with status 0.
        return parseDirectoryUser(json) ?: throw ApiException("Не удалось прочитать профиль пользователя.")
    }

    /**
     * Uses the singular /api/user/ path segment, unlike the profile lookup's /api/users/.
     */
    @Throws(ApiException::class, IOException::class)
    fun fetchTradeItems(baseUrl: String, userIdDisplay: String, limit: Int = 6): List<PublicTradeItem> {
        val safeBase = baseUrl.trim()
        val safeId = userIdDisplay.trim()
        if (safeId.isBlank()) {
            throw ApiException("Не удалось определить пользователя.", 400)
        }
        val encoded = URLEncoder.encode(safeId, "UTF-8")
        val url = URL("$safeBase/api/user/$encoded/trade-items?limit=${limit.coerceIn(1, 50)}")
        val json = performObjectRequest(url, null)
        // A reply without an "items" array yields an empty list, and entries that are not objects
        // are skipped.
        val items = json.optJSONArray("items") ?: JSONArray()
        val out = mutableListOf<PublicTradeItem>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            out += PublicTradeItem(
                urlPath = item.optString("urlPath").trim(),
                name = item.optString("name").trim(),
                price = item.optString("price").trim(),
                createdOrder = optLongFlexible(item, "createdOrder", "created_order"),
                previewImage = firstNonBlank(
                    item.optString("previewImage").trim(),
                    item.optString("preview_image").trim()
                ),
                previewThumbImage = firstNonBlank(
                    item.optString("previewThumbImage").trim(),
                    item.optString("preview_thumb_image").trim()
                )
            )
        }
        return out
    }

    /**
     * Trims and normalizes rawUrl before joining. With base B, "img/a.png" and "/img/a.png" both
     * give "B/img/a.png", a full http(s) URL is returned unchanged, and "null" or "undefined"
     * gives "".
     */
    fun buildAbsoluteUrl(baseUrl: String, rawUrl: String): String {
        val safeBase = baseUrl.trim()
        val value = normalizeOptionalString(rawUrl)
        if (value.isBlank()) return ""
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("/") -> safeBase + value
            else -> "$safeBase/$value"
        }
    }

    /**
     * Builds and sends the GET, then parses the body as a JSON array of users.
     */
    private fun performListRequest(url: URL, accessToken: String?): List<DirectoryUser> {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            // The Authorization header is set only for a non-blank token, so the public directory
            // call sends none.
            accessToken?.trim()?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }
        try {
            // Reading responseCode sends the request. For a failure status the body comes from
            // errorStream, which may be null and then reads as "".
            val code = connection.responseCode
            val rawText = readText(if (code in 200..299) connection.inputStream else connection.errorStream)
            if (code !in 200..299) {
                throw ApiException(extractErrorMessage(rawText).ifBlank { "Ошибка загрузки пользователей" }, code)
            }
            // A blank body becomes "[]". Malformed JSON or a non-array body yields an empty list
            // instead of an exception.
            val array = try { JSONArray(rawText.ifBlank { "[]" }) } catch (_: Exception) { JSONArray() }
            val out = mutableListOf<DirectoryUser>()
            for (index in 0 until array.length()) {
                // Entries that are not objects, or that lack a user id, are dropped silently.
                val item = array.optJSONObject(index) ?: continue
                parseDirectoryUser(item)?.let { out += it }
            }
            return out
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same flow as performListRequest, except that the body must be a JSON object; a blank or
     * malformed body yields an empty JSONObject.
     */
    private fun performObjectRequest(url: URL, accessToken: String?): JSONObject {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            accessToken?.trim()?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }
        try {
            val code = connection.responseCode
            val rawText = readText(if (code in 200..299) connection.inputStream else connection.errorStream)
            if (code !in 200..299) {
                throw ApiException(extractErrorMessage(rawText).ifBlank { "Ошибка выполнения запроса" }, code)
            }
            return try { JSONObject(rawText.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Always sends the Bearer header, even if the trimmed token is empty, so callers check for a
     * blank token before calling.
     */
    private fun performEmptyRequest(url: URL, method: String, accessToken: String, body: String?) {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            // doOutput must be set before outputStream is opened, and it is enabled only when
            // there is a body to send.
            doOutput = !body.isNullOrBlank()
            setRequestProperty("Authorization", "Bearer ${accessToken.trim()}")
            setRequestProperty("Accept", "application/json")
            if (!body.isNullOrBlank()) {
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        }

        try {
            // The body has to be written before responseCode is read, because reading the code
            // sends the request.
            if (!body.isNullOrBlank()) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }
            val code = connection.responseCode
            val rawText = readText(if (code in 200..299) connection.inputStream else connection.errorStream)
            if (code !in 200..299) {
                throw ApiException(extractErrorMessage(rawText).ifBlank { "Ошибка выполнения запроса" }, code)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For each field, the first non-blank key in the listed order wins. For example,
     * {"login":"a","username":" "} gives username "a", because the blank username falls through.
     */
    private fun parseDirectoryUser(obj: JSONObject): DirectoryUser? {
        val userIdDisplay = firstNonBlank(
            obj.optString("user_id_display").trim(),
            obj.optString("userIdDisplay").trim()
        )
        // Without an id there is nothing to address the user by, so the whole object is rejected.
        if (userIdDisplay.isBlank()) return null
        val username = firstNonBlank(
            obj.optString("username").trim(),
            obj.optString("login").trim(),
            obj.optString("displayName").trim(),
            obj.optString("display_name").trim()
        )
        val avatarUrl = firstNonBlank(
            obj.optString("avatar_url").trim(),
            obj.optString("avatarUrl").trim()
        )
        val aboutMe = firstNonBlank(
            obj.optString("about_me").trim(),
            obj.optString("aboutMe").trim()
        )
        val createdAtRaw = firstNonBlank(
            obj.optString("created_at").trim(),
            obj.optString("createdAt").trim(),
            obj.optString("registered_at").trim(),
            obj.optString("registeredAt").trim(),
            obj.optString("created").trim(),
            obj.optString("registration_date").trim()
        )
        // Each boolean field reads the first present key with a recognized value and defaults to
        // false.
        val apiOnline = optBooleanFlexible(obj, "isOnline", "is_online", "online")
        val lastPlatformActivityRaw = firstNonBlank(
            obj.optString("last_platform_activity_at").trim(),
            obj.optString("lastPlatformActivityAt").trim(),
            obj.optString("last_activity_at").trim(),
            obj.optString("lastActivityAt").trim()
        )
        val isManualContact = optBooleanFlexible(obj, "is_manual_contact", "isManualContact")
        val hasPrivateChat = optBooleanFlexible(obj, "has_private_chat", "hasPrivateChat")
        // A single-argument call here only normalizes, turning "null" or "undefined" into "".
        val source = firstNonBlank(obj.optString("source").trim())
        val privateChatId = firstNonBlank(
            obj.optString("private_chat_id").trim(),
            obj.optString("privateChatId").trim()
        )
        return DirectoryUser(
            username = username,
            avatarUrl = avatarUrl,
            aboutMe = aboutMe,
            userIdDisplay = userIdDisplay,
            createdAtRaw = createdAtRaw,
            apiOnline = apiOnline,
            lastPlatformActivityRaw = lastPlatformActivityRaw,
            isManualContact = isManualContact,
            hasPrivateChat = hasPrivateChat,
            source = source,
            privateChatId = privateChatId
        )
    }

    /**
     * Finds the largest unit whose next step the elapsed time has not reached, and returns only
     * the whole count in that unit, with a minimum of 1. For example, 90 minutes is under a day,
     * so 90/60 gives "1". An unparseable timestamp gives "".
     */
    fun formatPresenceBadge(rawTimestamp: String): String {
        val millis = parseTimestampMillis(rawTimestamp) ?: return ""
        // A timestamp in the future clamps to 0, so it falls in the first branch and shows "1".
        val deltaMs = (System.currentTimeMillis() - millis).coerceAtLeast(0L)
        val min = 60_000L
        val hour = 60 * min
        val day = 24 * hour
        val week = 7 * day
        // A month is fixed at 30 days and a year at 365 days, so the counts are approximate near
        // those edges.
        val month = 30 * day
        val year = 365 * day
        return when {
            deltaMs < hour -> "${max(1L, deltaMs / min)}"
            deltaMs < day -> "${max(1L, deltaMs / hour)}"
            deltaMs < week -> "${max(1L, deltaMs / day)}"
            deltaMs < month -> "${max(1L, deltaMs / week)}"
            deltaMs < year -> "${max(1L, deltaMs / month)}"
            else -> "${max(1L, deltaMs / year)}"
        }
    }

    private fun parseTimestampMillis(rawTimestamp: String): Long? {
        val value = rawTimestamp.trim()
        if (value.isBlank()) return null
        val numeric = value.toLongOrNull()
        if (numeric != null) {
            // Values of 10^12 and above are taken as milliseconds and smaller ones as seconds, so
            // 5 becomes 5000.
            return if (numeric >= 1_000_000_000_000L) numeric else numeric * 1000L
        }
        // Tries three ISO forms in turn: Instant for the UTC "Z" form, OffsetDateTime for explicit
        // offsets, and then a local date-time with a space allowed in place of "T", read in the
        // device's default zone.
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(value).toInstant().toEpochMilli()
            } catch (_: Exception) {
                try {
                    LocalDateTime.parse(value.replace(' ', 'T'))
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Treats a blank value and the literal texts "null" and "undefined", in any letter case, as
     * empty.
     */
    private fun normalizeOptionalString(value: String?): String {
        val trimmed = value.orEmpty().trim()
        if (trimmed.isBlank()) return ""
        if (trimmed.equals("null", ignoreCase = true)) return ""
        if (trimmed.equals("undefined", ignoreCase = true)) return ""
        return trimmed
    }

    /**
     * Returns the first value that survives normalization, already trimmed, or "" if none does.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (value in values) {
            val normalized = normalizeOptionalString(value)
            if (normalized.isNotBlank()) return normalized
        }
        return ""
    }

    /**
     * Scans the keys in order. A Boolean returns as is, a number is true when its Int value is
     * non-zero (0.5 truncates to 0, so false), and a string counts only as "true"/"1" or
     * "false"/"0". Any other string, such as "yes", falls through to the next key.
     */
    private fun optBooleanFlexible(obj: JSONObject, vararg keys: String): Boolean {
        for (key in keys) {
            if (!obj.has(key)) continue
            when (val value = obj.opt(key)) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> {
                    val trimmed = value.trim()
                    when {
                        trimmed.equals("true", ignoreCase = true) || trimmed == "1" -> return true
                        trimmed.equals("false", ignoreCase = true) || trimmed == "0" -> return false
                    }
                }
            }
        }
        return false
    }

    /**
     * Unlike optBooleanFlexible, the first present key decides when it holds a number or a string,
     * and an unparseable string returns 0 without trying later keys. Other value types fall
     * through to the next key, and fractional numbers are truncated by toLong.
     */
    private fun optLongFlexible(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            if (!obj.has(key)) continue
            when (val value = obj.opt(key)) {
                is Number -> return value.toLong()
                is String -> return value.trim().toLongOrNull() ?: 0L
            }
        }
        return 0L
    }

    /**
     * A null stream, which is possible from errorStream, reads as "", and the stream is closed
     * after reading.
     */
    private fun readText(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * Prefers "error", then "message". A body that is not JSON is returned trimmed as it is, and
     * JSON with neither key gives "", so callers fall back to their default text.
     */
    private fun extractErrorMessage(rawText: String): String {
        if (rawText.isBlank()) return ""
        return try {
            val json = JSONObject(rawText)
            json.optString("error").trim().ifBlank { json.optString("message").trim() }
        } catch (_: Exception) {
            rawText.trim()
        }
    }
}
