package com.selvotro.sms.database

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Per-message send markers.
 *
 * A marker is written as "sending" before a message is sent and rewritten as "sent" or "failed"
 * when the outcome is known. [exists] and [begin] let a retry see that a send was already started,
 * so the same message is not sent twice.
 *
 * Markers live in per-day SharedPreferences buckets so a whole file can be deleted at once. A bucket
 * is deleted only once it sits outside the [KEEP_BUCKETS] newest buckets and its day is older than
 * [KEEP_DAYS] days, and pruning never runs while the bucket listing is incomplete.
 */
class SendMarkerStore(
    private val buckets: MarkerBuckets,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    data class Marker(
        val state: String,
        val atMs: Long,
        val errorCode: String? = null,
        val errorMessage: String? = null,
    )

    /** Outcome of [begin]. */
    enum class Begin {
        /** Marker written; the message may be sent. */
        STARTED,
        /** A marker from a previous attempt exists; the message must not be sent again. */
        DUPLICATE,
        /** The "sending" marker could not be committed; the message must not be sent. */
        WRITE_FAILED,
    }

    /** Whether a marker already exists for this message. */
    fun exists(smsId: String, phone: String): Boolean = locate(key(smsId, phone)) != null

    fun find(smsId: String, phone: String): Marker? {
        val (_, raw) = locate(key(smsId, phone)) ?: return null
        return parse(raw)
    }

    /**
     * Write the "sending" marker, refusing when one already exists.
     *
     * The check and the write run under [lock] so concurrent callers cannot both start. The marker
     * is written with [MarkerBuckets.commit]; if that fails, a "failed" marker is queued with `apply`
     * and [Begin.WRITE_FAILED] is returned. Writing the first marker of a new day bucket triggers a
     * prune of old buckets.
     */
    fun begin(smsId: String, phone: String): Begin = synchronized(lock) {
        val k = key(smsId, phone)
        if (locate(k) != null) return Begin.DUPLICATE
        val now = clock()
        val day = Math.floorDiv(now, DAY_MS)
        val bucket = bucketName(day)
        val bucketExistedBefore = bucket in buckets.list(day).days
        if (!buckets.commit(bucket, k, "$SENDING|$now")) {
            buckets.apply(bucket, k, "$FAILED|$now|MARKER_WRITE_FAILED")
            return Begin.WRITE_FAILED
        }
        if (!bucketExistedBefore) prune(day)
        return Begin.STARTED
    }

    /**
     * Record the outcome in the bucket that holds the marker. Does nothing when no marker exists.
     * A "sent" outcome never replaces a recorded "failed" one.
     */
    fun finish(smsId: String, phone: String, state: String, errorCode: String? = null, errorMessage: String? = null): Unit =
        synchronized(lock) {
            val k = key(smsId, phone)
            val (bucket, raw) = locate(k) ?: return
            if (state == SENT && parse(raw)?.state == FAILED) return
            // Encoded as state|atMs|errorCode|errorMessage; '|' in the error code would shift fields.
            val safeErrorCode = errorCode.orEmpty().replace('|', ' ')
            // Empty trailing fields are trimmed; a message's own trailing '|' is kept.
            val value = "$state|${clock()}|$safeErrorCode|${errorMessage.orEmpty()}".let { if (errorMessage.isNullOrEmpty()) it.trimEnd('|') else it }
            buckets.apply(bucket, k, value)
        }

    private fun key(smsId: String, phone: String) = "$smsId:$phone"

    private fun today(): Long = Math.floorDiv(clock(), DAY_MS)

    /**
     * Buckets to search, newest recorded day first. Today's bucket is probed first even when it
     * is not in the listing yet.
     */
    private fun lookupOrder(today: Long): List<String> {
        val days = buckets.list(today).days
        val ordered = days.keys.sortedByDescending { days[it] }
        val current = bucketName(today)
        return if (current in days) ordered else listOf(current) + ordered
    }

    private fun locate(key: String): Pair<String, String>? {
        for (bucket in lookupOrder(today())) {
            buckets.get(bucket, key)?.let { return bucket to it }
        }
        return null
    }

    /**
     * Delete buckets outside the [KEEP_BUCKETS] newest whose day is older than [KEEP_DAYS] days
     * before [today]. Skipped while the listing is incomplete: an untracked bucket may be the live one.
     */
    private fun prune(today: Long) {
        val listing = buckets.list(today)
        if (!listing.complete) return
        val oldest = today - KEEP_DAYS
        listing.days.entries
            .sortedByDescending { it.value }
            .drop(KEEP_BUCKETS)
            .filter { it.value < oldest }
            .forEach { buckets.delete(it.key) }
    }

    companion object {
        // Undated marker bucket: read during lookups, never written here. Its day comes from the
        // file's modification time.
        const val LEGACY_BUCKET = "sms_send_markers"
        private const val BUCKET_PREFIX = "sms_send_markers_"

        const val SENDING = "sending"
        const val SENT = "sent"
        const val FAILED = "failed"

        const val DAY_MS = 86_400_000L
        const val KEEP_DAYS = 8L
        const val KEEP_BUCKETS = 9

        private val lock = Any()

        @Volatile
        private var prefsBuckets: MarkerBuckets? = null

        @JvmStatic
        fun get(context: Context): SendMarkerStore {
            val buckets = prefsBuckets ?: synchronized(lock) {
                prefsBuckets ?: PrefsBuckets(context.applicationContext).also { prefsBuckets = it }
            }
            return SendMarkerStore(buckets)
        }

        fun bucketName(day: Long): String = "$BUCKET_PREFIX$day"

        fun parse(value: String?): Marker? {
            if (value == null) return null
            val parts = value.split('|', limit = 4)
            val state = parts[0]
            if (state != SENDING && state != SENT && state != FAILED) return null
            return Marker(
                state = state,
                atMs = parts.getOrNull(1)?.toLongOrNull() ?: 0L,
                errorCode = parts.getOrNull(2)?.takeIf { it.isNotEmpty() },
                errorMessage = parts.getOrNull(3)?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * SharedPreferences storage: one file per day bucket, enumerated from the app's
     * `shared_prefs` directory. When enumeration fails, candidate buckets for the last
     * KEEP_DAYS + 2 days plus the legacy bucket are returned with [BucketListing.complete] = false.
     */
    private class PrefsBuckets(private val context: Context) : MarkerBuckets {

        @Volatile private var cached: Map<String, Long>? = null

        override fun list(today: Long): BucketListing {
            cached?.let { return BucketListing(it, true) }
            val found = listFiles()
            if (found != null) {
                cached = found
                return BucketListing(found, true)
            }
            val window = LinkedHashMap<String, Long>()
            for (day in today downTo (today - KEEP_DAYS - 1)) window[bucketName(day)] = day
            window[LEGACY_BUCKET] = today - KEEP_DAYS - 1
            return BucketListing(window, false)
        }

        /** The bucket files on disk, an empty map when the directory does not exist, or null when
         *  it could not be listed. */
        private fun listFiles(): Map<String, Long>? = try {
            val dir = File(context.dataDir, "shared_prefs")
            val files = dir.listFiles()
            when {
                files != null -> files.mapNotNull { file ->
                    if (!file.name.endsWith(".xml")) return@mapNotNull null
                    val name = file.name.removeSuffix(".xml")
                    when {
                        name == LEGACY_BUCKET -> Math.floorDiv(file.lastModified(), DAY_MS)
                        name.startsWith(BUCKET_PREFIX) -> name.removePrefix(BUCKET_PREFIX).toLongOrNull()
                        else -> null
                    }?.let { name to it }
                }.toMap()
                !dir.exists() -> emptyMap()
                else -> null
            }
        } catch (e: Exception) {
            null
        }

        private fun prefs(bucket: String): SharedPreferences =
            context.getSharedPreferences(bucket, Context.MODE_PRIVATE)

        override fun get(bucket: String, key: String): String? = try {
            prefs(bucket).getString(key, null)
        } catch (_: ClassCastException) {
            "?"
        }

        override fun commit(bucket: String, key: String, value: String): Boolean =
            prefs(bucket).edit().putString(key, value).commit().also {
                val snapshot = cached
                if (snapshot == null || bucket !in snapshot) cached = null
            }

        override fun apply(bucket: String, key: String, value: String) {
            prefs(bucket).edit().putString(key, value).apply()
        }

        override fun delete(bucket: String) {
            context.deleteSharedPreferences(bucket)
            cached = null
        }
    }
}
