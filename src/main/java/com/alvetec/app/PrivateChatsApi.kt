/*
 * Wraps the server's private-chat HTTP endpoints in blocking calls that return parsed data
 * classes. Each public method trims and checks its base URL, token and ids first, throwing
 * ApiException with a 400, 401 or 404 code before any network work. It then builds the endpoint
 * URL with URL-encoded path and query parts and sends it through one of three request helpers
 * (object, array or message list) or an inline multipart upload. The JSON that comes back is
 * mapped through the parse functions, which accept both snake_case and camelCase keys. The object
 * keeps no state, so calls can come in any order, and each call opens and disconnects its own
 * HttpURLConnection on the calling thread.
 */
package com.alvetec.app

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PrivateChatsApi {

    /**
     * statusCode is 0 unless given; local validation failures reuse HTTP-like codes (400, 401,
     * 404), so callers can handle them the same way as server rejections.
     */
    class ApiException(message: String, val statusCode: Int = 0) : Exception(message)

    /**
     * id is null only when the peer JSON has no "id" key; the string fields are trimmed and become
     * empty strings when missing.
     */
    data class ChatPeer(
        val id: Int?,
        val username: String,
        val userIdDisplay: String,
        val avatarUrl: String
    )

    /**
     * Every string field is trimmed and left empty when neither key spelling is present;
     * durationSec is clamped so it is never negative.
     */
    data class CallMeta(
        val event: String,
        val status: String,
        val reason: String,
        val callId: String,
        val callType: String,
        val callerUserIdDisplay: String,
        val calleeUserIdDisplay: String,
        val endedByUserIdDisplay: String,
        val acceptedAt: String,
        val endedAt: String,
        val durationSec: Int
    )

    /**
     * Filled by parseLastMessage; missing fields are empty strings, and type becomes "call" when
     * it is blank but call metadata is present.
     */
    data class ChatLastMessage(
        val senderName: String,
        val senderUserIdDisplay: String,
        val senderAvatarUrl: String,
        val content: String,
        val audioUrl: String,
        val imageUrl: String,
        val type: String,
        val sentAt: String,
        val messageId: String,
        val readByPeerAt: String
    )

    /**
     * peer is always present, because a missing "peer" object is parsed as an empty one;
     * lastMessage is null when the summary has no "lastMessage" object.
     */
    data class PrivateChatSummary(
        val id: String,
        val name: String,
        val imageUrl: String,
        val createdAt: String,
        val updatedAt: String,
        val peer: ChatPeer,
        val lastMessage: ChatLastMessage?
    )

    /**
     * Unlike PrivateChatSummary, peer stays null when the response has no "peer" object, and
     * isPrivate defaults to false.
     */
    data class PrivateChatDetails(
        val id: String,
        val name: String,
        val imageUrl: String,
        val createdAt: String,
        val updatedAt: String,
        val isPrivate: Boolean,
        val peer: ChatPeer?
    )

    data class OutgoingReadStatus(
        val messageId: String,
        val readByPeerAt: String
    )

    /**
     * chatId is taken from the id the caller requested, not from the message JSON, so every
     * message in one fetch carries the same trimmed chat id.
     */
    data class PrivateChatMessage(
        val chatId: String,
        val messageId: String,
        val senderName: String,
        val senderUserIdDisplay: String,
        val senderAvatarUrl: String,
        val content: String,
        val audioUrl: String,
        val imageUrl: String,
        val type: String,
        val sentAt: String,
        val readByPeerAt: String,
        val callMeta: CallMeta?
    )

    data class UploadedChatAudio(
        val audioUrl: String
    )

    data class UploadedChatImage(
        val imageUrl: String
    )

    /**
     * Delegates unchanged to fetchChatList, so both names share the same validation and parsing.
     */
    fun fetchPrivateChats(baseUrl: String, accessToken: String): List<PrivateChatSummary> {
        return fetchChatList(baseUrl, accessToken)
    }

    /**
     * Throws 401 before any request when the trimmed token is blank; the base URL is not checked
     * for emptiness here.
     */
    fun fetchChatList(baseUrl: String, accessToken: String): List<PrivateChatSummary> {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)

        // This endpoint must answer with a top-level JSON array; an object body makes
        // performArrayRequest fail while parsing it as an array.
        val array = performArrayRequest(URL("$normalizedBaseUrl/api/private-chats"), token)
        val chats = mutableListOf<PrivateChatSummary>()

        for (index in 0 until array.length()) {
            // Array entries that are not JSON objects are skipped instead of failing the whole
            // list.
            val item = array.optJSONObject(index) ?: continue
            chats += parseChatSummary(item)
        }

        return chats
    }

    /**
     * Returns the ids of chats the server reports as unread; a missing "chatIds" array yields an
     * empty set.
     */
    fun fetchUnreadChatIds(baseUrl: String, accessToken: String): Set<String> {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)

        val response = performObjectRequest(
            url = URL("$normalizedBaseUrl/api/private-chats/unread"),
            method = "GET",
            accessToken = token
        )

        val array = response.optJSONArray("chatIds") ?: JSONArray()
        val ids = mutableSetOf<String>()

        for (index in 0 until array.length()) {
            val chatId = array.optString(index).trim()
            // Blank entries are dropped, and because the result is a set, duplicate ids collapse
            // to one.
            if (chatId.isNotBlank()) ids += chatId
        }

        return ids
    }

    /**
     * Returns read receipts for the caller's own messages, one per message that the peer has read.
     */
    fun fetchOutgoingReadStatuses(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        limit: Int = 200
    ): List<OutgoingReadStatus> {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()

        if (token.isBlank()) {
            throw ApiException("Требуется авторизация.", 401)
        }

        if (normalizedChatId.isBlank()) {
            throw ApiException("Чат не найден.", 404)
        }

        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        // The requested limit is clamped to 1..500, e.g. 0 becomes 1 and 1000 becomes 500.
        val safeLimit = limit.coerceIn(1, 500)

        val response = performObjectRequest(
            url = URL("$normalizedBaseUrl/api/private-chats/$encodedChatId/read-status?limit=$safeLimit"),
            method = "GET",
            accessToken = token
        )

        // Three array names are tried in order, and the first one present wins even if it is
        // empty; with none present the result is an empty list.
        val array = response.optJSONArray("statuses")
            ?: response.optJSONArray("readStatuses")
            ?: response.optJSONArray("messages")
            ?: JSONArray()

        val result = mutableListOf<OutgoingReadStatus>()

        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue

            // camelCase keys are read first, and the snake_case spelling is used only when the
            // camelCase value is blank.
            val messageId = item.optString("messageId").trim()
                .ifBlank { item.optString("message_id").trim() }

            val readByPeerAt = item.optString("readByPeerAt").trim()
                .ifBlank { item.optString("read_by_peer_at").trim() }

            // Entries without both a message id and a read time are dropped, so every returned
            // status is complete.
            if (messageId.isBlank() || readByPeerAt.isBlank()) continue

            result += OutgoingReadStatus(
                messageId = messageId,
                readByPeerAt = readByPeerAt
            )
        }

        return result
    }

    /**
     * Returns nothing; success is the absence of an ApiException, and the response body is read
     * but ignored.
     */
    fun markChatRead(baseUrl: String, accessToken: String, chatId: String) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()

        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)
        if (normalizedChatId.isBlank()) throw ApiException("Чат не найден.", 404)

        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        // The body "{}" is not blank, so performObjectRequest enables output, sets the JSON
        // content type and writes it.
        performObjectRequest(
            url = URL("$normalizedBaseUrl/api/private-chats/$encodedChatId/mark-read"),
            method = "POST",
            accessToken = token,
            body = "{}"
        )
    }

    /**
     * Reads the general /api/chats endpoint rather than the private-chats path, and maps its
     * object with parseChatDetails.
     */
    fun fetchChatDetails(baseUrl: String, accessToken: String, chatId: String): PrivateChatDetails {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()

        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)
        if (normalizedChatId.isBlank()) throw ApiException("Чат не найден.", 404)

        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        val response = performObjectRequest(
            url = URL("$normalizedBaseUrl/api/chats/$encodedChatId"),
            method = "GET",
            accessToken = token
        )

        return parseChatDetails(response)
    }

    /**
     * Asks the server to find or create the private chat with the given user and returns its
     * details; a blank target fails with 400 before any request.
     */
    fun ensurePrivateChat(baseUrl: String, accessToken: String, targetUserIdDisplay: String): PrivateChatDetails {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val target = targetUserIdDisplay.trim()

        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)
        if (target.isBlank()) throw ApiException("Не удалось определить пользователя.", 400)

        val response = performObjectRequest(
            url = URL("$normalizedBaseUrl/api/private-chats/ensure"),
            method = "POST",
            accessToken = token,
            body = JSONObject().put("targetUserIdDisplay", target).toString()
        )

        return parseChatDetails(response)
    }

    /**
     * Loads the newest page of a chat; the limit is clamped to 1..100 before it reaches the shared
     * query builder.
     */
    fun fetchRecentMessages(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        limit: Int = 20
    ): List<PrivateChatMessage> {
        return fetchMessagesByQuery(
            baseUrl = baseUrl,
            accessToken = accessToken,
            chatId = chatId,
            limit = limit.coerceIn(1, 100)
        )
    }

    /**
     * Pages backwards from beforeMessageId with the limit clamped to 1..100.
     */
    fun fetchOlderMessages(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        beforeMessageId: String,
        limit: Int = 20
    ): List<PrivateChatMessage> {
        val before = beforeMessageId.trim()
        // A blank cursor returns an empty list without touching the network, so callers get no
        // error when they have no cursor yet.
        if (before.isBlank()) return emptyList()

        return fetchMessagesByQuery(
            baseUrl = baseUrl,
            accessToken = accessToken,
            chatId = chatId,
            limit = limit.coerceIn(1, 100),
            beforeMessageId = before
        )
    }

    /**
     * Polls for messages after afterMessageId, with a larger default and cap than the paging
     * calls: 1..200, e.g. 500 becomes 200.
     */
    fun fetchNewMessages(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        afterMessageId: String,
        limit: Int = 100
    ): List<PrivateChatMessage> {
        val after = afterMessageId.trim()
        // As with older messages, a blank cursor short-circuits to an empty list with no request.
        if (after.isBlank()) return emptyList()

        return fetchMessagesByQuery(
            baseUrl = baseUrl,
            accessToken = accessToken,
            chatId = chatId,
            limit = limit.coerceIn(1, 200),
            afterMessageId = after
        )
    }

    /**
     * Asks for the whole history with legacy=all; no limit or cursor parameter is sent in that
     * mode.
     */
    fun fetchChatMessages(baseUrl: String, accessToken: String, chatId: String): List<PrivateChatMessage> {
        return fetchMessagesByQuery(
            baseUrl = baseUrl,
            accessToken = accessToken,
            chatId = chatId,
            legacyAll = true
        )
    }

    /**
     * Shared builder behind all message fetches: it validates the inputs, assembles the query
     * string, runs performMessagesRequest and parses each entry against the requested chat id.
     */
    private fun fetchMessagesByQuery(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        limit: Int = 20,
        beforeMessageId: String = "",
        afterMessageId: String = "",
        legacyAll: Boolean = false
    ): List<PrivateChatMessage> {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()
        val before = beforeMessageId.trim()
        val after = afterMessageId.trim()

        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)
        if (normalizedChatId.isBlank()) throw ApiException("Чат не найден.", 404)
        // before and after are mutually exclusive and fail with 400; the public callers only ever
        // pass one of them.
        if (before.isNotBlank() && after.isNotBlank()) {
            throw ApiException("Нельзя одновременно запрашивать before и after.", 400)
        }

        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        val params = mutableListOf<String>()
        // In legacy mode the limit and cursors are ignored, so the query is exactly "?legacy=all".
        if (legacyAll) {
            params += "legacy=all"
        } else {
            // Guards against a zero or negative limit from callers that skip the public clamps,
            // e.g. -3 is sent as limit=1.
            params += "limit=${limit.coerceAtLeast(1)}"
            if (before.isNotBlank()) params += "before=${URLEncoder.encode(before, "UTF-8")}"
            if (after.isNotBlank()) params += "after=${URLEncoder.encode(after, "UTF-8")}"
        }
        // params always holds at least one entry here, so the query always starts with "?".
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")

        val array = performMessagesRequest(
            url = URL("$normalizedBaseUrl/api/chats/$encodedChatId/messages$query"),
            accessToken = token
        )

        val messages = mutableListOf<PrivateChatMessage>()

        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            messages += parseChatMessage(normalizedChatId, item)
        }

        // Results are reordered by the sentAt string with plain text comparison, so the server's
        // order is not kept; messages with a blank sentAt sort first.
        return messages.sortedBy { it.sentAt }
    }

    /**
     * Reads the picked image into memory, checks its size and MIME type, then posts it as a single
     * multipart part named "image" and returns the URL the server reports.
     */
    @Throws(IOException::class)
    fun uploadChatImage(
        baseUrl: String,
        accessToken: String,
        chatId: String,
        uri: Uri,
        contentResolver: ContentResolver
    ): UploadedChatImage {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()

        if (token.isBlank()) {
            throw ApiException("Требуется авторизация.", 401)
        }

        if (normalizedChatId.isBlank()) {
            throw ApiException("Чат не найден.", 404)
        }

        // The whole file is loaded into memory before the size check, so the 10 MB limit is
        // applied to bytes already read.
        val fileBytes = readSelectedFile(contentResolver, uri)
        if (fileBytes.isEmpty()) {
            throw ApiException("Не удалось прочитать выбранное изображение.", 400)
        }

        // 10 * 1024 * 1024 = 10,485,760 bytes; a file one byte larger is refused with 400 before
        // any connection opens.
        val maxImageBytes = 10 * 1024 * 1024
        if (fileBytes.size > maxImageBytes) {
            throw ApiException("Изображение больше 10 МБ. Выберите файл поменьше.", 400)
        }

        // When the resolver reports no type, the file is treated as image/jpeg and passes the
        // image check below.
        val originalMimeType = contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
        val mimeType = originalMimeType.lowercase(Locale.ROOT)

        // The check uses the lower-cased type, so "IMAGE/PNG" passes, while the original spelling
        // is still sent in the part header.
        if (!mimeType.startsWith("image/")) {
            throw ApiException("Выберите файл изображения.", 400)
        }

        // A blank or unknown extension falls back to defaultExtensionForMimeType, so the file name
        // always ends in a non-empty extension, e.g. "image/heic" without a mapping gives "jpg".
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(originalMimeType)
            ?.trim()
            ?.ifBlank { null }
            ?: defaultExtensionForMimeType(originalMimeType)

        val fileName = "private_chat_image.$extension"
        // The boundary gets a millisecond timestamp suffix, so it changes from call to call; it
        // must not occur inside the file bytes, since that would split the part early.
        val boundary = "----CallOkBoundary${System.currentTimeMillis()}"
        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        val url = URL("$normalizedBaseUrl/api/private-chats/$encodedChatId/upload-image")

        var connection: HttpURLConnection? = null

        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doInput = true
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }

            // Writes one part framed by CRLF lines: opening boundary, the two headers, a blank
            // line, the raw bytes, then the closing boundary with trailing "--".
            // DataOutputStream.writeBytes keeps only the low byte of each char, which is why the
            // header text is built from ASCII only.
            DataOutputStream(connection.outputStream).use { outputStream ->
                outputStream.writeBytes("--$boundary\r\n")
                outputStream.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"$fileName\"\r\n")
                outputStream.writeBytes("Content-Type: $originalMimeType\r\n\r\n")
                outputStream.write(fileBytes)
                outputStream.writeBytes("\r\n")
                outputStream.writeBytes("--$boundary--\r\n")
                outputStream.flush()
            }

            // Reading responseCode sends the request and waits for the reply; the code picks the
            // stream, because the error body comes from errorStream when the status is not 2xx.
            val statusCode = connection.responseCode
            val payload = readText(
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
            )

            if (statusCode !in 200..299) {
                val message = extractErrorMessage(payload)
                throw ApiException(message.ifBlank { "Не удалось загрузить изображение." }, statusCode)
            }

            // A blank 2xx body becomes an empty object, which then fails the URL check below
            // rather than the JSON parser.
            val response = if (payload.isBlank()) JSONObject() else JSONObject(payload)
            val data = response.optJSONObject("data")

            // The URL is looked for in four places in order: top-level camelCase, top-level
            // snake_case, then the same two keys inside "data".
            val imageUrl = response.optString("imageUrl").trim()
                .ifBlank { response.optString("image_url").trim() }
                .ifBlank { data?.optString("imageUrl").orEmpty().trim() }
                .ifBlank { data?.optString("image_url").orEmpty().trim() }

            // A 2xx answer without a usable URL is still treated as a failure and carries the
            // success status code.
            if (imageUrl.isBlank()) {
                throw ApiException("Сервер не вернул адрес изображения.", statusCode)
            }

            return UploadedChatImage(imageUrl = imageUrl)
        } finally {
            // Runs on success and on every exception, so the connection is released even when
            // parsing or validation throws.
            connection?.disconnect()
        }
    }

    /**
     * Uploads a recorded audio file by the same multipart scheme as images, but with a fixed
     * audio/mp4 type and a part named "audio".
     */
    @Throws(IOException::class)
    fun uploadChatAudio(baseUrl: String, accessToken: String, chatId: String, audioFile: File): UploadedChatAudio {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val token = accessToken.trim()
        val normalizedChatId = chatId.trim()

        if (token.isBlank()) throw ApiException("Требуется авторизация.", 401)
        if (normalizedChatId.isBlank()) throw ApiException("Чат не найден.", 404)
        // A missing path or a directory fails with 400 before the file is read.
        if (!audioFile.exists() || !audioFile.isFile) {
            throw ApiException("Не найден записанный аудиофайл.", 400)
        }

        // 16 * 1024 * 1024 = 16,777,216 bytes is the upper limit checked below, applied after the
        // whole file is in memory.
        val fileBytes = audioFile.readBytes()
        if (fileBytes.isEmpty()) {
            throw ApiException("Аудиосообщение пустое.", 400)
        }

        val maxAudioBytes = 16 * 1024 * 1024
        if (fileBytes.size > maxAudioBytes) {
            throw ApiException("Аудиофайл больше 16 МБ. Уменьшите запись.", 400)
        }

        // The type is fixed regardless of the file's real contents or extension.
        val mimeType = "audio/mp4"
        // The file name is kept only when it already ends in ".m4a" (checked case-insensitively);
        // anything else is sent as "private_chat_audio.m4a".
        val fileName = if (audioFile.name.lowercase(Locale.ROOT).endsWith(".m4a")) {
            audioFile.name
        } else {
            "private_chat_audio.m4a"
        }
        val boundary = "----CallOkBoundary${System.currentTimeMillis()}"
        val encodedChatId = URLEncoder.encode(normalizedChatId, "UTF-8")
        val url = URL("$normalizedBaseUrl/api/private-chats/$encodedChatId/upload-audio")

        var connection: HttpURLConnection? = null

        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doInput = true
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }

            // Same CRLF framing as the image upload: boundary, Content-Disposition, Content-Type,
            // blank line, bytes, closing boundary.
            DataOutputStream(connection.outputStream).use { outputStream ->
                outputStream.writeBytes("--$boundary\r\n")
                outputStream.writeBytes("Content-Disposition: form-data; name=\"audio\"; filename=\"$fileName\"\r\n")
                outputStream.writeBytes("Content-Type: $mimeType\r\n\r\n")
                outputStream.write(fileBytes)
                outputStream.writeBytes("\r\n")
                outputStream.writeBytes("--$boundary--\r\n")
                outputStream.flush()
            }

            // Error and success handling mirror the image upload, with the URL looked up under
            // audioUrl/audio_url at the top level and inside "data".
            val statusCode = connection.responseCode
            val payload = readText(
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
            )

            if (statusCode !in 200..299) {
                val message = extractErrorMessage(payload)
                throw ApiException(message.ifBlank { "Не удалось загрузить аудио." }, statusCode)
            }

            val response = if (payload.isBlank()) JSONObject() else JSONObject(payload)
            val data = response.optJSONObject("data")

            val audioUrl = response.optString("audioUrl").trim()
                .ifBlank { response.optString("audio_url").trim() }
                .ifBlank { data?.optString("audioUrl").orEmpty().trim() }
                .ifBlank { data?.optString("audio_url").orEmpty().trim() }

            if (audioUrl.isBlank()) {
                throw ApiException("Сервер не вернул адрес аудиофайла.", statusCode)
            }

            return UploadedChatAudio(audioUrl = audioUrl)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Summaries are read with snake_case keys only, except the camelCase "lastMessage"; missing
     * strings become empty after trimming.
     */
    private fun parseChatSummary(obj: JSONObject): PrivateChatSummary {
        val id = obj.optString("id").trim()
        val name = obj.optString("name").trim()
        val imageUrl = obj.optString("image_url").trim()
        val createdAt = obj.optString("created_at").trim()
        val updatedAt = obj.optString("updated_at").trim()
        // Substituting an empty object keeps ChatPeer non-null, with an empty username and a null
        // id.
        val peer = parsePeer(obj.optJSONObject("peer") ?: JSONObject())
        val lastMessage = obj.optJSONObject("lastMessage")?.let { parseLastMessage(it) }

        return PrivateChatSummary(id, name, imageUrl, createdAt, updatedAt, peer, lastMessage)
    }

    /**
     * Fields use snake_case keys only; a missing or non-boolean "is_private" gives false.
     */
    private fun parseChatDetails(obj: JSONObject): PrivateChatDetails {
        return PrivateChatDetails(
            id = obj.optString("id").trim(),
            name = obj.optString("name").trim(),
            imageUrl = obj.optString("image_url").trim(),
            createdAt = obj.optString("created_at").trim(),
            updatedAt = obj.optString("updated_at").trim(),
            isPrivate = obj.optBoolean("is_private", false),
            peer = obj.optJSONObject("peer")?.let { parsePeer(it) }
        )
    }

    /**
     * id is null only when the key is absent; if "id" exists but optInt cannot read it as a
     * number, the result is 0, not null.
     */
    private fun parsePeer(obj: JSONObject): ChatPeer {
        return ChatPeer(
            id = if (obj.has("id")) obj.optInt("id") else null,
            username = obj.optString("username").trim(),
            userIdDisplay = obj.optString("user_id_display").trim(),
            avatarUrl = obj.optString("avatar_url").trim()
        )
    }

    private fun parseLastMessage(obj: JSONObject): ChatLastMessage {
        val rawType = obj.optString("type").trim()
        // A blank type becomes "call" when either spelling of the call metadata object is present,
        // although that metadata itself is not parsed for the last message.
        val type = rawType.ifBlank {
            if (obj.optJSONObject("call_meta") != null || obj.optJSONObject("callMeta") != null) {
                "call"
            } else {
                ""
            }
        }

        // Each field tries the snake_case key first, then camelCase, and takes the first non-blank
        // value; sentAt falls back further to "timestamp", and messageId to "messageid" and then
        // "id".
        return ChatLastMessage(
            senderName = firstNonBlank(obj.optString("sender_name").trim(), obj.optString("senderName").trim()),
            senderUserIdDisplay = firstNonBlank(
                obj.optString("sender_user_id_display").trim(),
                obj.optString("senderUserIdDisplay").trim()
            ),
            senderAvatarUrl = firstNonBlank(
                obj.optString("sender_avatar_url").trim(),
                obj.optString("senderAvatarUrl").trim()
            ),
            content = obj.optString("content").trim(),
            audioUrl = firstNonBlank(obj.optString("audio_url").trim(), obj.optString("audioUrl").trim()),
            imageUrl = firstNonBlank(obj.optString("image_url").trim(), obj.optString("imageUrl").trim()),
            type = type,
            sentAt = firstNonBlank(
                obj.optString("sent_at").trim(),
                obj.optString("sentAt").trim(),
                obj.optString("timestamp").trim()
            ),
            messageId = firstNonBlank(
                obj.optString("messageId").trim(),
                obj.optString("messageid").trim(),
                obj.optString("id").trim()
            ),
            readByPeerAt = firstNonBlank(
                obj.optString("read_by_peer_at").trim(),
                obj.optString("readByPeerAt").trim()
            )
        )
    }

    /**
     * Parses one message; the call metadata is read first so a blank type can be set from its
     * presence.
     */
    private fun parseChatMessage(chatId: String, obj: JSONObject): PrivateChatMessage {
        // "call_meta" wins over "callMeta" whenever it is a JSON object; callMeta is consulted
        // only when the snake_case key yields null.
        val rawCallMeta = obj.optJSONObject("call_meta") ?: obj.optJSONObject("callMeta")
        val callMeta = rawCallMeta?.let { parseCallMeta(it) }
        val rawType = obj.optString("type").trim()
        val type = rawType.ifBlank {
            if (callMeta != null) "call" else ""
        }

        // The key order follows parseLastMessage, except that sentAt checks "timestamp" before
        // "sentAt", so a message carrying both different values takes the timestamp.
        return PrivateChatMessage(
            chatId = chatId,
            messageId = firstNonBlank(
                obj.optString("messageId").trim(),
                obj.optString("messageid").trim(),
                obj.optString("id").trim()
            ),
            senderName = firstNonBlank(obj.optString("sender_name").trim(), obj.optString("senderName").trim()),
            senderUserIdDisplay = firstNonBlank(
                obj.optString("sender_user_id_display").trim(),
                obj.optString("senderUserIdDisplay").trim()
            ),
            senderAvatarUrl = firstNonBlank(
                obj.optString("sender_avatar_url").trim(),
                obj.optString("senderAvatarUrl").trim()
            ),
            content = obj.optString("content").trim(),
            audioUrl = firstNonBlank(obj.optString("audio_url").trim(), obj.optString("audioUrl").trim()),
            imageUrl = firstNonBlank(obj.optString("image_url").trim(), obj.optString("imageUrl").trim()),
            type = type,
            sentAt = firstNonBlank(
                obj.optString("sent_at").trim(),
                obj.optString("timestamp").trim(),
                obj.optString("sentAt").trim()
            ),
            readByPeerAt = firstNonBlank(
                obj.optString("read_by_peer_at").trim(),
                obj.optString("readByPeerAt").trim()
            ),
            callMeta = callMeta
        )
    }

    /**
     * Call metadata tries camelCase keys first and then snake_case; event falls back to the
     * metadata's own "type" key.
     */
    private fun parseCallMeta(obj: JSONObject): CallMeta {
        return CallMeta(
            event = firstNonBlank(obj.optString("event").trim(), obj.optString("type").trim()),
            status = obj.optString("status").trim(),
            reason = obj.optString("reason").trim(),
            callId = firstNonBlank(obj.optString("callId").trim(), obj.optString("call_id").trim()),
            callType = firstNonBlank(obj.optString("callType").trim(), obj.optString("call_type").trim()),
            callerUserIdDisplay = firstNonBlank(
                obj.optString("callerUserIdDisplay").trim(),
                obj.optString("caller_user_id_display").trim()
            ),
            calleeUserIdDisplay = firstNonBlank(
                obj.optString("calleeUserIdDisplay").trim(),
                obj.optString("callee_user_id_display").trim()
            ),
            endedByUserIdDisplay = firstNonBlank(
                obj.optString("endedByUserIdDisplay").trim(),
                obj.optString("ended_by_user_id_display").trim()
            ),
            acceptedAt = firstNonBlank(obj.optString("acceptedAt").trim(), obj.optString("accepted_at").trim()),
            endedAt = firstNonBlank(obj.optString("endedAt").trim(), obj.optString("ended_at").trim()),
            durationSec = if (obj.has("durationSec")) {
                // Once the "durationSec" key exists, it alone decides the value: a non-numeric
                // value gives 0 without looking at "duration_sec", and a negative value such as -5
                // is clamped to 0.
                obj.optInt("durationSec", 0).coerceAtLeast(0)
            } else {
                obj.optInt("duration_sec", 0).coerceAtLeast(0)
            }
        )
    }

    /**
     * GET helper for message lists that accepts either a bare JSON array or an object wrapping the
     * array under "messages".
     */
    private fun performMessagesRequest(
        url: URL,
        accessToken: String
    ): JSONArray {
        var connection: HttpURLConnection? = null

        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
            }

            val statusCode = connection.responseCode
            val payload = readText(
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
            )

            if (statusCode !in 200..299) {
                val message = extractErrorMessage(payload)
                throw ApiException(message.ifBlank { "Ошибка загрузки сообщений." }, statusCode)
            }

            // Leading whitespace is trimmed first, so a body like " [ ... ]" is still recognised
            // as an array.
            val text = payload.trim()
            if (text.startsWith("[")) {
                return JSONArray(text)
            }

            // An object without a "messages" array, or a blank body, yields an empty list rather
            // than an error.
            val response = if (text.isBlank()) JSONObject() else JSONObject(text)
            return response.optJSONArray("messages") ?: JSONArray()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * GET helper for endpoints that answer with a top-level array; a blank 2xx body gives an empty
     * array.
     */
    private fun performArrayRequest(url: URL, accessToken: String): JSONArray {
        var connection: HttpURLConnection? = null

        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
            }

            val statusCode = connection.responseCode
            val payload = readText(
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
            )

            if (statusCode !in 200..299) {
                val message = extractErrorMessage(payload)
                throw ApiException(message.ifBlank { "Ошибка выполнения запроса." }, statusCode)
            }

            return if (payload.isBlank()) JSONArray() else JSONArray(payload)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Shared helper for requests whose reply is a JSON object; it writes the body only when one is
     * given and is not blank.
     */
    private fun performObjectRequest(
        url: URL,
        method: String,
        accessToken: String,
        body: String? = null
    ): JSONObject {
        var connection: HttpURLConnection? = null

        try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 15_000
                doInput = true
                // Output is enabled only when there is a body, so GETs without a body send none.
                doOutput = !body.isNullOrBlank()
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
                if (!body.isNullOrBlank()) {
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
            }

            // The body is written as UTF-8 to match the charset given in the Content-Type header
            // set above.
            if (!body.isNullOrBlank()) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            val statusCode = connection.responseCode
            val payload = readText(
                if (statusCode in 200..299) connection.inputStream else connection.errorStream
            )

            if (statusCode !in 200..299) {
                val message = extractErrorMessage(payload)
                throw ApiException(message.ifBlank { "Ошибка выполнения запроса." }, statusCode)
            }

            // A blank success body (for example from the mark-read POST) becomes an empty
            // JSONObject instead of a parse error.
            return if (payload.isBlank()) JSONObject() else JSONObject(payload)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Strips surrounding spaces and every trailing slash, so " host/root// " becomes "host/root"
     * and appending "/api/..." never yields a double slash.
     */
    private fun normalizeBaseUrl(baseUrl: String): String {
        return baseUrl.trim().trimEnd('/')
    }

    /**
     * Reads the whole content URI into memory; the stream is closed by use even if reading fails.
     */
    @Throws(IOException::class)
    private fun readSelectedFile(contentResolver: ContentResolver, uri: Uri): ByteArray {
        // openInputStream can return null, which is reported as a 400 ApiException rather than a
        // null-pointer failure.
        val stream = contentResolver.openInputStream(uri)
            ?: throw ApiException("Не удалось открыть выбранное изображение.", 400)
        stream.use { inputStream ->
            return inputStream.readBytes()
        }
    }

    /**
     * Fallback used only when MimeTypeMap gives no extension; types outside the three listed ones
     * map to "jpg".
     */
    private fun defaultExtensionForMimeType(mimeType: String): String {
        return when (mimeType.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "jpg"
        }
    }

    /**
     * Returns the first argument that is not blank, as given, or an empty string when every
     * argument is blank or none are passed.
     */
    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value ->
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * errorStream can be null when an error reply has no body; that case becomes an empty string,
     * which callers then replace with their default messages.
     */
    private fun readText(stream: InputStream?): String {
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }

    /**
     * Pulls a readable message out of an error body: "error" first, then "message", and an empty
     * string when the body is blank or the JSON has neither key.
     */
    private fun extractErrorMessage(rawText: String): String {
        if (rawText.isBlank()) return ""
        return try {
            val json = JSONObject(rawText)
            json.optString("error").trim().ifBlank { json.optString("message").trim() }
        } catch (_: Exception) {
            // Bodies that are not a JSON object, such as plain text, HTML or a JSON array, are
            // returned whole after trimming.
            rawText.trim()
        }
    }
}
