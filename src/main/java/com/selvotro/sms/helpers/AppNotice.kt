package com.selvotro.sms.helpers

import android.net.Uri

/** A notice from the device config, shown as a dashboard banner. */
data class AppNotice(
    val id: String,
    val level: NoticeLevel,
    val text: String,
    val title: String?,
    val actionLabel: String?,
    val action: NoticeAction?,
    val dismissible: Boolean,
    val maxAgeHours: Int?,
    val notify: Boolean,
)

enum class NoticeLevel { INFO, WARNING, ERROR }

/** A link a notice opens. */
class NoticeAction private constructor(val url: String) {
    companion object {
        /** Null for a URL that can't be opened: only http and https links with a host. */
        fun of(url: String): NoticeAction? {
            val uri = Uri.parse(url)
            val web = uri.scheme?.lowercase() in setOf("http", "https")
            return if (web && !uri.host.isNullOrEmpty()) NoticeAction(url) else null
        }
    }
}
