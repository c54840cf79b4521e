/*
 * Checks SendMarkerStore's begin and finish markers and the pruning of its per-day buckets. One
 * test uses the store built on SharedPreferences through get(context). The others use an in-memory
 * MarkerBuckets whose commits can be made to fail and whose listing can be marked incomplete, with
 * the clock pinned to a chosen day.
 */
package com.selvotro.sms.database

import com.selvotro.sms.database.SendMarkerStore.Begin
import com.selvotro.sms.database.SendMarkerStore.Companion.DAY_MS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class SendMarkerStoreTest {
    /** Buckets in memory; a bucket's day comes from its name. */
    private class Buckets(val complete: Boolean = true, val commits: Boolean = true) : MarkerBuckets {
        val data = mutableMapOf<String, MutableMap<String, String>>()
        override fun get(bucket: String, key: String) = data[bucket]?.get(key)
        /**
         * commit returns the commits flag and writes only when that flag is true, which lets a
         * test make the synchronous write fail.
         */
        override fun commit(bucket: String, key: String, value: String) = commits.also { if (it) apply(bucket, key, value) }
        override fun apply(bucket: String, key: String, value: String) { data.getOrPut(bucket) { mutableMapOf() }[key] = value }
        /**
         * This works only for names from bucketName that end in "_" and a day number. Any other
         * name would throw NumberFormatException here.
         */
        override fun list(today: Long) = BucketListing(data.keys.associateWith { it.substringAfterLast('_').toLong() }, complete)
        override fun delete(bucket: String) { data.remove(bucket) }
    }

    @Test
    fun beginOnceThenDuplicate_andTheLegacyBucketIsFound() {
        val context = RuntimeEnvironment.getApplication()
        // A marker written straight into the legacy bucket under "old:1" must still be found by
        // begin("old", "1").
        context.getSharedPreferences(SendMarkerStore.LEGACY_BUCKET, 0).edit().putString("old:1", "sent|5").commit()
        val store = SendMarkerStore.get(context)
        // The first begin of ("m", "1") starts it, and a second begin of the same pair is a
        // duplicate.
        assertEquals(listOf(Begin.STARTED, Begin.DUPLICATE, Begin.DUPLICATE), listOf("m", "m", "old").map { store.begin(it, "1") })
    }

    @Test
    fun aFailedCommitLeavesAFailedMarkerThatFinishNeverTurnsIntoSent_andAnErrorMessageIsKeptWhole() {
        // The clock pins today at day 5, and commits fail, so begin cannot record a started
        // marker.
        val store = SendMarkerStore(Buckets(commits = false)) { 5 * DAY_MS }
        assertEquals(Begin.WRITE_FAILED, store.begin("m", "1"))
        store.finish("m", "1", SendMarkerStore.SENT)
        assertEquals(SendMarkerStore.FAILED, store.find("m", "1")?.state)
        // An error message that contains "|", the separator seen in stored values such as
        // "sent|5", must come back unchanged.
        store.finish("m", "1", SendMarkerStore.FAILED, "E", "bad|")
        assertEquals("bad|", store.find("m", "1")?.errorMessage)
    }

    /** The bucket days left once the first marker of day 20 is written beside buckets of [days]. */
    private fun keptAfterBegin(days: List<Long>, complete: Boolean = true): List<Long> {
        val buckets = Buckets(complete)
        // apply writes without the commit flag, so these seed buckets exist even though they were
        // never committed.
        days.forEach { buckets.apply(SendMarkerStore.bucketName(it), "x", "sent|0") }
        SendMarkerStore(buckets) { 20 * DAY_MS }.begin("m", "1")
        return buckets.list(20).days.values.sorted()
    }

    @Test
    fun pruningKeepsTheNewestBucketsAndRecentDays_andNeedsACompleteListing() {
        // Today is day 20 in every case. With buckets for days 1..19, only days 12..20 survive.
        // With an incomplete listing, nothing is pruned. With only days 1 and 2, both are kept
        // next to day 20. Days 21 and 22, ahead of today, are kept with days 12..20.
        assertEquals((12L..20).toList(), keptAfterBegin((1L..19).toList()))
        assertEquals((1L..20).toList(), keptAfterBegin((1L..19).toList(), complete = false))
        assertEquals(listOf(1L, 2, 20), keptAfterBegin(listOf(1, 2)))
        assertEquals((12L..22).toList(), keptAfterBegin((12L..19) + listOf(21, 22)))
    }
}
