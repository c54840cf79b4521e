package com.selvotro.sms.database

/**
 * A listing of the `sms_send_markers_<day>` buckets.
 *
 * [days] maps bucket names to their day number (`atMs / DAY_MS`).
 * [complete] is false when enumeration was unavailable and the listing holds guessed candidate
 * buckets instead. While false, [SendMarkerStore] does not prune: deleting after an incomplete
 * listing could erase a live bucket.
 */
class BucketListing(val days: Map<String, Long>, val complete: Boolean)
