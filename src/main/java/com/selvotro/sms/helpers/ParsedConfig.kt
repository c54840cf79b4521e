/*
 * Holds one set of configuration values in an immutable data class; each numeric setting that is
 * not supplied falls back to the default of its matching DeviceConfig entry.
 */
package com.selvotro.sms.helpers

/**
 * The first five fields stay null when not supplied, so a reader can tell an absent value from
 * false or zero. The other flags default to false, except analyticsEnabled, which defaults to
 * true, and notices defaults to an empty list.
 */
data class ParsedConfig(
    val recoveryPollEnabled: Boolean? = null,
    val directUploadEnabled: Boolean? = null,
    val updateNotificationsEnabled: Boolean? = null,
    val latestVersionCode: Int? = null,
    val latestVersionName: String? = null,
    val pullEnabled: Boolean = false,
    val partReportsEnabled: Boolean = false,
    val periodicJobMinutes: Int = DeviceConfig.PERIODIC_JOB_MINUTES.default,
    val deviceLogMaxEntries: Int = DeviceConfig.DEVICE_LOG_MAX_ENTRIES.default,
    val analyticsEnabled: Boolean = true,
    val claimMinGapSeconds: Int = DeviceConfig.CLAIM_MIN_GAP_SECONDS.default,
    val directUploadRetryDelaySeconds: Int =
        DeviceConfig.DIRECT_UPLOAD_RETRY_DELAY_SECONDS.default,
    val sendingMarkerYoungMinutes: Int = DeviceConfig.SENDING_MARKER_YOUNG_MINUTES.default,
    val notices: List<AppNotice> = emptyList(),
)
