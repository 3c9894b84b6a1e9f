/*
 * Describes an available app update with Russian and English texts. The localized accessors pick
 * Russian for language tags starting with "ru" and English otherwise, falling back to the other
 * language when the chosen text is blank.
 */
package com.alvetec.app

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val titleRu: String,
    val titleEn: String,
    val messageRu: String,
    val messageEn: String,
    val mandatory: Boolean,
    val sha256: String,
) {
    /**
     * Examples: "ru-RU" gives titleRu, and "en" with a blank titleEn gives titleRu.
     */
    fun localizedTitle(languageTag: String): String {
        val normalized = languageTag.trim().lowercase()
        return when {
            normalized.startsWith("ru") -> titleRu.ifBlank { titleEn }
            else -> titleEn.ifBlank { titleRu }
        }
    }

    fun localizedMessage(languageTag: String): String {
        val normalized = languageTag.trim().lowercase()
        return when {
            normalized.startsWith("ru") -> messageRu.ifBlank { messageEn }
            else -> messageEn.ifBlank { messageRu }
        }
    }
}
