package com.selvotro.sms.helpers

import android.content.Context
import com.google.gson.JsonObject
import java.math.BigDecimal

/**
 * The device config that the server serves: its parse into [ParsedConfig], its save into the app
 * preferences, and the stored values that other parts read.
 */
object DeviceConfig {
    /** A whole-number setting: the config key, its default, and the range a served value is clamped to. */
    class IntSetting(val key: String, val default: Int, private val min: Int, private val max: Int) {
        fun of(obj: JsonObject): Int = numberOf(obj, key)?.let { clamp(it, min, max) } ?: default

        fun stored(context: Context): Int = SharedPreferenceHelper.preferences(context).getInt(prefKey(key), default)
    }

    val PERIODIC_JOB_MINUTES = IntSetting("periodicJobMinutes", 15, 15, 1440)
    val DEVICE_LOG_MAX_ENTRIES = IntSetting("deviceLogMaxEntries", 200, 10, 2000)
    val CLAIM_MIN_GAP_SECONDS = IntSetting("claimMinGapSeconds", 5, 0, 3600)
    val DIRECT_UPLOAD_RETRY_DELAY_SECONDS = IntSetting("directUploadRetryDelaySeconds", 30, 5, 3600)
    val SENDING_MARKER_YOUNG_MINUTES = IntSetting("sendingMarkerYoungMinutes", 10, 1, 1440)

    /** The preferences key of a config field, e.g. directUploadEnabled -> CONFIG_DIRECT_UPLOAD_ENABLED. */
    private fun prefKey(field: String): String = "CONFIG_" + field.replace(Regex("([A-Z])"), "_$1").uppercase()

    fun stringOf(obj: JsonObject, key: String): String? {
        val value = obj.get(key)
        return if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else null
    }

    fun boolOf(obj: JsonObject, key: String): Boolean? {
        val value = obj.get(key)
        return if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean else null
    }

    fun numberOf(obj: JsonObject, key: String): BigDecimal? {
        val value = obj.get(key)
        return if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
            try {
                value.asBigDecimal
            } catch (_: NumberFormatException) {
                null
            }
        } else {
            null
        }
    }

    // Fractions are cut towards zero after clamping.
    private fun clamp(number: BigDecimal, min: Int, max: Int): Int = when {
        number < BigDecimal.valueOf(min.toLong()) -> min
        number > BigDecimal.valueOf(max.toLong()) -> max
        else -> number.toInt()
    }

    fun parse(obj: JsonObject): ParsedConfig = ParsedConfig(
        recoveryPollEnabled = boolOf(obj, "recoveryPollEnabled"),
        directUploadEnabled = boolOf(obj, "directUploadEnabled"),
        updateNotificationsEnabled = boolOf(obj, "updateNotificationsEnabled"),
        latestVersionCode = numberOf(obj, "latestVersionCode")?.let { clamp(it, 0, Int.MAX_VALUE) },
        latestVersionName = stringOf(obj, "latestVersionName"),
        pullEnabled = boolOf(obj, "pullEnabled") ?: false,
        partReportsEnabled = boolOf(obj, "partReportsEnabled") ?: false,
        periodicJobMinutes = PERIODIC_JOB_MINUTES.of(obj),
        deviceLogMaxEntries = DEVICE_LOG_MAX_ENTRIES.of(obj),
        analyticsEnabled = boolOf(obj, "analyticsEnabled") ?: true,
        claimMinGapSeconds = CLAIM_MIN_GAP_SECONDS.of(obj),
        directUploadRetryDelaySeconds = DIRECT_UPLOAD_RETRY_DELAY_SECONDS.of(obj),
        sendingMarkerYoungMinutes = SENDING_MARKER_YOUNG_MINUTES.of(obj),
        notices = Notices.parseList(obj.get("notices")),
    )

    /** Stores a parsed config; a null field keeps what is stored. */
    fun save(context: Context, config: ParsedConfig) {
        val editor = SharedPreferenceHelper.preferences(context).edit()
        config.recoveryPollEnabled?.let { editor.putBoolean(prefKey("recoveryPollEnabled"), it) }
        config.directUploadEnabled?.let { editor.putBoolean(prefKey("directUploadEnabled"), it) }
        config.updateNotificationsEnabled?.let { editor.putBoolean(prefKey("updateNotificationsEnabled"), it) }
        config.latestVersionCode?.let { editor.putInt(prefKey("latestVersionCode"), it) }
        config.latestVersionName?.let { editor.putString(prefKey("latestVersionName"), it) }
        editor.putBoolean(prefKey("pullEnabled"), config.pullEnabled)
            .putBoolean(prefKey("partReportsEnabled"), config.partReportsEnabled)
            .putInt(prefKey(PERIODIC_JOB_MINUTES.key), config.periodicJobMinutes)
            .putInt(prefKey(DEVICE_LOG_MAX_ENTRIES.key), config.deviceLogMaxEntries)
            .putBoolean(prefKey("analyticsEnabled"), config.analyticsEnabled)
            .putInt(prefKey(CLAIM_MIN_GAP_SECONDS.key), config.claimMinGapSeconds)
            .putInt(prefKey(DIRECT_UPLOAD_RETRY_DELAY_SECONDS.key), config.directUploadRetryDelaySeconds)
            .putInt(prefKey(SENDING_MARKER_YOUNG_MINUTES.key), config.sendingMarkerYoungMinutes)
            .apply()
        Notices.save(context, config.notices)
    }

    fun directUploadEnabled(context: Context): Boolean =
        SharedPreferenceHelper.preferences(context).getBoolean(prefKey("directUploadEnabled"), false)

    fun partReportsEnabled(context: Context): Boolean =
        SharedPreferenceHelper.preferences(context).getBoolean(prefKey("partReportsEnabled"), false)

    fun directUploadRetryDelaySeconds(context: Context): Int = DIRECT_UPLOAD_RETRY_DELAY_SECONDS.stored(context)
}
