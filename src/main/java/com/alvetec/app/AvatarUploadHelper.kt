/*
 * Uploads a user-picked image as the profile avatar through a multipart POST and returns the token
 * and avatar address from the reply. uploadSelectedAvatar takes the access token and server
 * address from AppSession and passes them to uploadAvatarRequest. It then stores any non-blank
 * returned token back into AppSession. The request reads the whole file, checks its size, sends
 * one form part named "avatar", and parses the reply with readText and extractMessage. Every
 * failure is thrown as an Exception carrying a user-facing message.
 */
package com.alvetec.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AvatarUploadHelper {
    data class Result(
        val token: String,
        val avatarUrl: String,
    )

    @Throws(Exception::class)
    fun uploadSelectedAvatar(context: Context, uri: Uri): Result {
        /**
         * Both session values are trimmed before the blank check, so a whitespace-only stored
         * value counts as missing and no connection is opened.
         */
        val accessToken = AppSession.getAccessToken(context).trim()
        if (accessToken.isBlank()) {
            throw Exception("Сессия истекла. Войдите снова.")
        }

        val baseUrl = AppSession.getBaseUrl(context).trim()
        if (baseUrl.isBlank()) {
            throw Exception("Не указан адрес сервера.")
        }

        return uploadAvatarRequest(
            contentResolver = context.contentResolver,
            baseUrl = baseUrl,
            accessToken = accessToken,
            uri = uri,
        ).also { result ->
            if (result.token.isNotBlank()) {
                // This runs only after a 2xx reply has been parsed, so a failed upload never
                // changes the stored token; a blank token also leaves it as is.
                AppSession.saveAccessToken(context, result.token)
            }
        }
    }

    @Throws(Exception::class)
    private fun uploadAvatarRequest(
        contentResolver: ContentResolver,
        baseUrl: String,
        accessToken: String,
        uri: Uri,
    ): Result {
        // Trailing slashes are dropped so that "host/" and "host" both give a single slash before
        // the api path.
        val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
        // The whole file is loaded into memory, and the size limit is checked only after reading.
        val fileBytes = readSelectedFile(contentResolver, uri)
        if (fileBytes.isEmpty()) {
            throw Exception("Не удалось прочитать выбранный файл.")
        }
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size is accepted.
        if (fileBytes.size > 5 * 1024 * 1024) {
            throw Exception("Файл больше 5 МБ. Выберите изображение поменьше.")
        }

        // A null or blank type falls back to image/jpeg, which also becomes the part's
        // Content-Type. For example, image/png with no MimeTypeMap extension gets "png" from
        // defaultExtensionForMimeType.
        val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
        val extension =
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.trim().orEmpty()
                .ifBlank { defaultExtensionForMimeType(mimeType) }
        val filename = "avatar_upload.$extension"
        // The millisecond timestamp makes the boundary differ between uploads; the body below must
        // use the same value.
        val boundary = "----CallOkBoundary${System.currentTimeMillis()}"
        val url = URL("$normalizedBaseUrl/api/profile/update")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        connection.doInput = true
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        try {
            // The body is the opening boundary, the part headers, a blank line, the raw bytes,
            // CRLF, and then the closing boundary with trailing dashes. Closing the stream
            // finishes the body before the status is read.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"avatar\"; filename=\"$filename\"\r\n")
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(fileBytes)
                output.writeBytes("\r\n")
                output.writeBytes("--$boundary--\r\n")
                output.flush()
            }

            // Reading responseCode sends the request. Non-2xx bodies come from errorStream, which
            // may be null and is then treated as empty text.
            val responseCode = connection.responseCode
            val bodyText = readText(
                if (responseCode in 200..299) connection.inputStream else connection.errorStream
            )
            // A blank body parses as an empty object, and a non-JSON body is wrapped under
            // "message" so extractMessage can still show it.
            val payload = try {
                JSONObject(bodyText.ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject().put("message", bodyText)
            }

            if (responseCode !in 200..299) {
                throw Exception(extractMessage(payload, "Не удалось загрузить аватар."))
            }

            // Token and user may come at the top level or nested under "data".
            val token = payload.optString("token").trim()
                .ifBlank { payload.optJSONObject("data")?.optString("token").orEmpty().trim() }
            val user = payload.optJSONObject("user")
                ?: payload.optJSONObject("data")?.optJSONObject("user")
            // If no user object is found, avatarUrl is empty; both the snake_case and camelCase
            // keys are tried.
            val avatarUrl = user?.optString("avatar_url").orEmpty().trim()
                .ifBlank { user?.optString("avatarUrl").orEmpty().trim() }

            return Result(
                token = token,
                avatarUrl = avatarUrl,
            )
        } finally {
            connection.disconnect()
        }
    }

    @Throws(Exception::class)
    private fun readSelectedFile(contentResolver: ContentResolver, uri: Uri): ByteArray {
        // A null stream from the resolver becomes an error instead of a null dereference, and use
        // closes the stream even if reading fails.
        val input = contentResolver.openInputStream(uri)
            ?: throw Exception("Не удалось открыть выбранный файл.")
        return input.use { it.readBytes() }
    }

    /**
     * This is reached only when MimeTypeMap knows no extension; matching ignores case, and any
     * unlisted type becomes jpg.
     */
    private fun defaultExtensionForMimeType(mimeType: String): String {
        return when (mimeType.lowercase()) {
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    }

    private fun readText(stream: InputStream?): String {
        if (stream == null) {
            return ""
        }

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }

    /**
     * Checks top-level "error", then top-level "message", then data.message, and the first
     * non-blank trimmed value wins. For example, {"data":{"message":"x"}} returns "x".
     */
    private fun extractMessage(payload: JSONObject, fallback: String): String {
        val directError = payload.optString("error").trim()
        if (directError.isNotBlank()) {
            return directError
        }

        val directMessage = payload.optString("message").trim()
        if (directMessage.isNotBlank()) {
            return directMessage
        }

        val nestedMessage = payload.optJSONObject("data")?.optString("message").orEmpty().trim()
        if (nestedMessage.isNotBlank()) {
            return nestedMessage
        }

        return fallback
    }
}
