/*
 * Turns JSON into validated in-app notices, stores them in shared preferences and decides which
 * ones to show. parseList and parse check and trim each entry into an AppNotice. save writes the
 * list together with the save time and build code. visible reads everything back, drops the list
 * if the build changed, then removes closed and expired notices. Closing a notice appends its id
 * to a bounded list of closed ids. The pure helpers take their inputs as arguments, so the Context
 * wrappers only collect preference values and the clock.
 */
package com.selvotro.sms.helpers

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selvotro.sms.BuildConfig
import java.math.BigDecimal
import java.math.RoundingMode

object Notices {
    const val MAX_SHOWN = 3
    const val MAX_READ = 10
    const val MAX_CLOSED = 50
    const val MAX_ID = 64
    const val MAX_TEXT = 500
    const val MAX_TITLE = 80
    const val MAX_LABEL = 40
    const val MAX_URL = 2048
    const val MAX_AGE_HOURS = 8760

    fun parseList(value: JsonElement?): List<AppNotice> {
        val items = (value as? JsonArray) ?: return emptyList()
        val seen = mutableSetOf<String>()
        // The MAX_READ cap applies before invalid entries are dropped, so ten elements with four
        // invalid ones give at most six notices. The seen set keeps only the first notice for each
        // id, because add returns false for a repeat.
        return items.take(MAX_READ).mapNotNull { parse(it) }.filter { notice -> seen.add(notice.id) }
    }

    fun parse(value: JsonElement?): AppNotice? {
        val obj = (value as? JsonObject) ?: return null
        // An id longer than MAX_ID rejects the whole notice, while text and title are shortened
        // instead.
        val id = DeviceConfig.stringOf(obj, "id")?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_ID } ?: return null
        val text = DeviceConfig.stringOf(obj, "text")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val title = DeviceConfig.stringOf(obj, "title")?.trim()?.takeIf { it.isNotEmpty() }
        val label = DeviceConfig.stringOf(obj, "actionLabel")?.trim()?.takeIf { it.isNotEmpty() }
        // A URL longer than MAX_URL is discarded rather than shortened.
        val action = DeviceConfig.stringOf(obj, "actionUrl")?.trim()?.takeIf { it.length <= MAX_URL }?.let { NoticeAction.of(it) }
        return AppNotice(
            id = id,
            level = when (DeviceConfig.stringOf(obj, "level")) {
                "warning" -> NoticeLevel.WARNING
                "error" -> NoticeLevel.ERROR
                else -> NoticeLevel.INFO
            },
            text = cut(text, MAX_TEXT),
            title = title?.let { cut(it, MAX_TITLE) },
            // A label without a usable action (or vice versa) is dropped entirely.
            actionLabel = if (label != null && action != null) cut(label, MAX_LABEL) else null,
            action = if (label == null || action == null) null else action,
            dismissible = DeviceConfig.boolOf(obj, "dismissible") ?: true,
            maxAgeHours = maxAgeHoursOf(obj),
            notify = DeviceConfig.boolOf(obj, "notify") ?: false,
        )
    }

    private fun maxAgeHoursOf(obj: JsonObject): Int? {
        val number = DeviceConfig.numberOf(obj, "maxAgeHours") ?: return null
        // Zero, negative and fractional values mean no expiry, so 1.5 gives null while 2.0 gives
        // 2.
        return if (number < BigDecimal.ONE || !number.isWhole()) {
            null
        } else {
            // Values above MAX_AGE_HOURS are clamped before intValueExact, which keeps very large
            // numbers from overflowing Int.
            if (number > BigDecimal.valueOf(MAX_AGE_HOURS.toLong())) MAX_AGE_HOURS else number.intValueExact()
        }
    }

    /**
     * A positive scale can still hold a whole value. compareTo ignores scale, so 2.00 truncated to
     * 2 compares equal.
     */
    private fun BigDecimal.isWhole(): Boolean = scale() <= 0 || setScale(0, RoundingMode.DOWN).compareTo(this) == 0

    // Truncates to max chars without splitting a surrogate pair.
    fun cut(text: String, max: Int): String {
        if (text.length <= max) return text
        // When the last kept char is a high surrogate, the cut moves one place earlier. With max 5
        // and a high surrogate at index 4, the result has 4 chars.
        val end = if (text[max - 1].isHighSurrogate()) max - 1 else max
        return text.substring(0, end)
    }

    fun isExpired(notice: AppNotice, savedAt: Long, now: Long): Boolean {
        val hours = notice.maxAgeHours ?: return false
        // Negative elapsed time counts as zero. The test is strict, so at 24 hours an age of
        // exactly 86,400,000 ms has not yet expired. The Long multiply avoids Int overflow.
        return (now - savedAt).coerceAtLeast(0L) > hours.toLong() * 3_600_000L
    }

    // Notices saved by a different build are discarded.
    fun storedOf(
        json: String?,
        savedBuild: Int,
        installedBuild: Int,
    ): List<AppNotice> = if (savedBuild != installedBuild) emptyList() else fromJson(json)

    fun visibleOf(
        stored: List<AppNotice>,
        closedIds: Collection<String>,
        savedAt: Long,
        now: Long,
    ): List<AppNotice> {
        // Closed ids only hide dismissible notices. Every notice measures its age from the same
        // savedAt, and MAX_SHOWN is applied after filtering.
        return stored.filter { !(it.dismissible && it.id in closedIds) && !isExpired(it, savedAt, now) }.take(MAX_SHOWN)
    }

    fun idsAfter(
        ids: List<String>,
        id: String,
        max: Int,
    ): List<String> = (ids.filter { it != id } + id).takeLast(max)

    fun closedAfter(
        closedIds: List<String>,
        id: String,
    ): List<String> = idsAfter(closedIds, id, MAX_CLOSED)

    fun toJson(notice: AppNotice): JsonObject =
        JsonObject().apply {
            addProperty("id", notice.id)
            // The lowercase enum name matches the strings parse accepts, so the level round-trips.
            addProperty("level", notice.level.name.lowercase())
            addProperty("text", notice.text)
            notice.title?.let { addProperty("title", it) }
            notice.actionLabel?.let { addProperty("actionLabel", it) }
            notice.action?.let { addProperty("actionUrl", it.url) }
            addProperty("dismissible", notice.dismissible)
            notice.maxAgeHours?.let { addProperty("maxAgeHours", it) }
            addProperty("notify", notice.notify)
        }

    fun listToJson(notices: List<AppNotice>): String = JsonArray().apply { notices.forEach { add(toJson(it)) } }.toString()

    fun fromJson(json: String?): List<AppNotice> =
        try {
            if (json.isNullOrEmpty()) {
                emptyList()
            } else {
                parseList(JsonParser.parseString(json))
            }
        } catch (_: Exception) {
            emptyList()
        }

    fun save(
        context: Context,
        notices: List<AppNotice>,
    ) {
        val editor =
            SharedPreferenceHelper
                .preferences(context)
                .edit()
                .putLong("CONFIG_NOTICES_SAVED_AT", System.currentTimeMillis())
                .putInt("CONFIG_NOTICES_SAVED_BUILD", BuildConfig.VERSION_CODE)
        // An empty list removes the key, which makes fromJson return empty. The time and build are
        // still updated.
        if (notices.isEmpty()) editor.remove("CONFIG_NOTICE") else editor.putString("CONFIG_NOTICE", listToJson(notices))
        editor.apply()
    }

    fun idsFromJson(json: String?): List<String> =
        try {
            if (json.isNullOrEmpty()) {
                emptyList()
            } else {
                // Input that is not an array throws and falls to the catch. Elements that are not
                // strings are skipped.
                JsonParser.parseString(json).asJsonArray.mapNotNull { element ->
                    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }

    fun idsToJson(ids: List<String>): String = JsonArray().apply { ids.forEach { add(it) } }.toString()

    fun closedIds(context: Context): List<String> =
        idsFromJson(SharedPreferenceHelper.getSharedPreferenceString(context, "NOTICE_CLOSED_IDS", null))

    fun close(
        context: Context,
        id: String,
    ) {
        // Once MAX_CLOSED is reached, the oldest closed id is dropped.
        SharedPreferenceHelper.setSharedPreferenceString(
            context,
            "NOTICE_CLOSED_IDS",
            idsToJson(closedAfter(closedIds(context), id)),
        )
    }

    fun visible(context: Context): List<AppNotice> {
        // All values are read from one snapshot. A value of the wrong type falls back through as?
        // to the defaults below.
        val preferences = SharedPreferenceHelper.preferences(context).all
        val stored =
            storedOf(
                json = preferences["CONFIG_NOTICE"] as? String,
                savedBuild = preferences["CONFIG_NOTICES_SAVED_BUILD"] as? Int ?: 0,
                installedBuild = BuildConfig.VERSION_CODE,
            )
        return visibleOf(
            stored = stored,
            closedIds = idsFromJson(preferences["NOTICE_CLOSED_IDS"] as? String),
            savedAt = preferences["CONFIG_NOTICES_SAVED_AT"] as? Long ?: 0L,
            now = System.currentTimeMillis(),
        )
    }
}
