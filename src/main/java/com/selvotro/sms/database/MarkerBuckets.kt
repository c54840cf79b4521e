package com.selvotro.sms.database

/**
 * The per-day buckets backing the send markers. [SendMarkerStore] holds the SharedPreferences
 * implementation. Values are the store's own encoded marker strings.
 */
interface MarkerBuckets {
    /** The encoded marker for [key] in [bucket], or null. */
    fun get(bucket: String, key: String): String?
    /** True on success; a failed write must not be treated as a stored marker. */
    fun commit(bucket: String, key: String, value: String): Boolean
    fun apply(bucket: String, key: String, value: String)
    /** The known buckets, with each bucket's day number. */
    fun list(today: Long): BucketListing
    fun delete(bucket: String)
}
