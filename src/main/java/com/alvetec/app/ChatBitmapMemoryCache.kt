/*
 * Keeps chat images in an in-memory LRU cache keyed by the trimmed URL, backed by PNG files under
 * the app cache directory. Lookups try memory first, then disk when a Context is given, then the
 * network (only the load methods download). Disk hits are copied into memory, and downloads are
 * stored in memory and, in the Context version of load, also written to disk. Disk and network
 * work runs outside the lock on the cache, so two threads may fetch the same URL at once. The
 * first bitmap inserted is the one kept. Blank URLs return null everywhere.
 */
package com.alvetec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object ChatBitmapMemoryCache {

    private val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(calculateCacheSizeKb()) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Sizes are counted in KB to match the KB budget, with a floor of 1. For example, a
            // 100x100 ARGB_8888 bitmap (40000 bytes) counts as 39.
            return (value.byteCount / 1024).coerceAtLeast(1)
        }
    }

    private fun calculateCacheSizeKb(): Int {
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
        // One eighth of the heap limit, kept between 4 MB and 24 MB. A 64 MB heap gives 8192 KB,
        // while a 256 MB heap gives 32768 KB, which is clamped to 24576 KB.
        return (maxMemoryKb / 8).coerceIn(4 * 1024, 24 * 1024)
    }

    fun get(url: String): Bitmap? {
        val finalUrl = url.trim()
        if (finalUrl.isBlank()) return null

        // Every access locks on the cache itself, so the check-then-put steps in load run as one
        // atomic step with respect to each other.
        synchronized(cache) {
            return cache.get(finalUrl)
        }
    }

    fun get(context: Context, url: String): Bitmap? {
        val finalUrl = url.trim()
        if (finalUrl.isBlank()) return null

        synchronized(cache) {
            val cachedBitmap = cache.get(finalUrl)
            if (cachedBitmap != null) return cachedBitmap
        }

        val diskBitmap = readFromDisk(context.applicationContext, finalUrl) ?: return null

        synchronized(cache) {
            cache.put(finalUrl, diskBitmap)
        }

        return diskBitmap
    }

    fun load(url: String): Bitmap? {
        val finalUrl = url.trim()
        if (finalUrl.isBlank()) return null

        synchronized(cache) {
            val cachedBitmap = cache.get(finalUrl)
            if (cachedBitmap != null) return cachedBitmap
        }

        val downloadedBitmap = downloadBitmap(finalUrl) ?: return null

        synchronized(cache) {
            // Another thread may have inserted this URL while the download ran. Its bitmap wins
            // and this one is dropped, so callers share one instance.
            val racedBitmap = cache.get(finalUrl)
            if (racedBitmap != null) return racedBitmap
            cache.put(finalUrl, downloadedBitmap)
        }

        return downloadedBitmap
    }

    fun load(context: Context, url: String): Bitmap? {
        val finalUrl = url.trim()
        if (finalUrl.isBlank()) return null

        synchronized(cache) {
            val cachedBitmap = cache.get(finalUrl)
            if (cachedBitmap != null) return cachedBitmap
        }

        val appContext = context.applicationContext
        val diskBitmap = readFromDisk(appContext, finalUrl)
        if (diskBitmap != null) {
            synchronized(cache) {
                cache.put(finalUrl, diskBitmap)
            }
            return diskBitmap
        }

        val downloadedBitmap = downloadBitmap(finalUrl) ?: return null

        synchronized(cache) {
            val racedBitmap = cache.get(finalUrl)
            // On a lost race this returns before writeToDisk, leaving the disk write to the thread
            // that inserted first.
            if (racedBitmap != null) return racedBitmap
            cache.put(finalUrl, downloadedBitmap)
        }

        writeToDisk(appContext, finalUrl, downloadedBitmap)
        return downloadedBitmap
    }

    private fun readFromDisk(context: Context, url: String): Bitmap? {
        val file = cacheFile(context, url)
        if (!file.exists() || !file.isFile) return null

        val bitmap = try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Exception) {
            null
        }

        // A file that no longer decodes is deleted, so the next load falls through to a fresh
        // download.
        if (bitmap == null) {
            file.delete()
            return null
        }

        return bitmap
    }

    private fun writeToDisk(context: Context, url: String, bitmap: Bitmap) {
        val file = cacheFile(context, url)
        val parent = file.parentFile ?: return
        if (!parent.exists() && !parent.mkdirs()) return

        // Writing to a sibling temp file and renaming it means readers should only ever see a
        // completed PNG at the final path.
        val tempFile = File(parent, "${file.name}.tmp")
        try {
            tempFile.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return
                }
                out.flush()
            }

            // Any old file is removed first so the rename has a free target. If the rename still
            // fails, the bytes are copied instead.
            if (file.exists()) {
                file.delete()
            }
            // Fall back to copying when the temp file can't be renamed in place
            if (!tempFile.renameTo(file)) {
                tempFile.inputStream().use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }
                tempFile.delete()
            }
        } catch (_: Exception) {
            tempFile.delete()
        }
    }

    private fun cacheFile(context: Context, url: String): File {
        val baseDir = File(context.cacheDir, DISK_DIR_NAME)
        // The SHA-256 hex digest gives a fixed 64-character, filename-safe name for any URL.
        val fileName = "${sha256(url.trim())}.png"
        return File(baseDir, fileName)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // Formatter treats a negative Byte as unsigned here, so each byte always yields
            // exactly two hex digits.
            hex.append(String.format("%02x", byte))
        }
        return hex.toString()
    }

    private fun downloadBitmap(urlString: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                doInput = true
                requestMethod = "GET"
                useCaches = true
                instanceFollowRedirects = true
            }

            connection.connect()

            // Non-2xx responses, including redirects left unresolved, yield null. decodeStream
            // also returns null for a body that is not an image.
            if (connection.responseCode !in 200..299) {
                null
            } else {
                connection.inputStream.use { input ->
                    BitmapFactory.decodeStream(input)
                }
            }
        } catch (_: Exception) {
            null
        } finally {
            // This runs on success, failure and exception alike, so the connection is always
            // released.
            connection?.disconnect()
        }
    }

    private const val DISK_DIR_NAME = "chat_bitmaps"
}
