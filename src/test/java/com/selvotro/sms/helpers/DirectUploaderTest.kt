/*
 * Exercises DirectUploader with the test class itself acting as its job queue, transport, clock,
 * network check and event log. Each call appends a line to log, and the assertions compare those
 * lines in order. Mutable fields steer the fakes: the clock, the enabled switch, validated
 * internet, a failing queue and the HTTP code or exception that send returns.
 */
package com.selvotro.sms.helpers

import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.workers.WorkerRetryPolicy
import java.io.IOException
import java.util.UUID
import java.util.concurrent.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** The uploader against fakes of its interfaces. */
class DirectUploaderTest : UploadJobQueue, UploadTransport, UploadClock, NetworkCheck, UploadEvents {
    private val log = mutableListOf<String>()
    private var now = 0L
    private var enabled = true
    private var validated = true
    private var queueFails = false
    private var code: () -> Int = { 201 }
    /**
     * inline runs a task on the calling thread, so the whole upload finishes inside upload().
     * rejecting refuses every task, the way a saturated executor would.
     */
    private val inline = Executor { it.run() }
    private val rejecting = Executor { throw RejectedExecutionException() }

    override fun enqueue(upload: Upload, startDelayMs: Long, directTried: Boolean): UUID {
        if (queueFails) throw IllegalStateException()
        log += "job $startDelayMs $directTried"
        return UUID(0, 1)
    }
    override fun cancel(id: UUID) { log += "cancel" }
    override fun send(upload: Upload): Int { log += "send ${upload.sms.reportAttempt}"; return code() }
    override fun nowMs() = now
    override fun hasValidatedInternet() = validated
    override fun log(event: String, detail: String, smsId: String?) { log += event }

    /**
     * The 30_000 supplier is the delay that shows up as "job 30000" when a direct try follows.
     * "dev" is the id that upload(deviceId = "old") fails to match.
     */
    private fun uploader(pool: Executor = inline) =
        DirectUploader(this, this, this, this, pool, { enabled }, this, {}, { 30_000L }, inline, { "dev" })

    private fun upload(deviceId: String = "dev", apiKey: String = "key", status: String = "SENT") =
        Upload(UploadKind.STATUS, status, deviceId, apiKey, SMSDTO().apply { this.status = status })

    private fun run(vararg uploads: Upload, pool: Executor = inline): List<String> {
        log.clear()
        uploads.forEach(uploader(pool)::upload)
        return log
    }

    @Test
    fun idKeyEnabledAndTheDedupeWindow() {
        // An empty device id or API key drops the upload with no job and no log line. With the
        // switch off, only an undelayed job is queued and nothing is sent.
        assertEquals(listOf<String>(), run(upload(deviceId = ""), upload(apiKey = "")))
        enabled = false
        assertEquals(listOf("job 0 false", "job 0 false"), run(upload(), upload()))
        enabled = true
        val uploader = uploader()
        // These five uploads give four sends. The window suppresses one repeat, and the clock
        // steps to DEDUPE_WINDOW_MS - 1 and then DEDUPE_WINDOW_MS to pin where the window ends.
        listOf(upload(), upload(status = "PENDING"), upload(status = "PENDING")).forEach(uploader::upload)
        now += DirectUploader.DEDUPE_WINDOW_MS - 1
        uploader.upload(upload())
        now += 1
        uploader.upload(upload())
        assertEquals(4, log.count { it.startsWith("send") })
    }

    @Test
    fun aDirectTryCancelsItsJobUnlessTheCodeIsRetryable() {
        // On a direct try the job is queued first with the 30 s delay and directTried true, and
        // the send carries report attempt 1. A 2xx answer then cancels the job.
        assertEquals(listOf("job 30000 true", "send 1", "status_uploaded", "cancel"), run(upload()))
        code = { 503 }
        // A 503 keeps the job so that it retries. A 400 is final and cancels the job too. An
        // IOException logs a direct retry and keeps the job.
        assertEquals(listOf("job 30000 true", "send 1"), run(upload()))
        code = { 400 }
        assertEquals(listOf("job 30000 true", "send 1", "status_upload_failed", "cancel"), run(upload()))
        code = { throw IOException() }
        assertEquals(listOf("job 30000 true", "send 1", "status_upload_direct_retry"), run(upload()))
        queueFails = true
        // When the queue throws, the direct send still goes out, with no job behind it.
        assertEquals(listOf("status_upload_not_queued", "send 1", "status_upload_failed"), run(upload()))
        // A worker retries 408, 429 and server errors only while under its attempt bound.
        val retries = listOf(408 to 0, 429 to 4, 500 to 4, 500 to 5, 404 to 0).map { WorkerRetryPolicy.shouldRetry(it.first, it.second) }
        // Checked against MAX_ATTEMPTS = 5: a 500 at attempt 4 retries, but at attempt 5 it does
        // not. A 404 is refused even at attempt 0.
        assertEquals(listOf(true, true, true, false, false), retries)
    }

    @Test
    fun theJobAloneWithoutValidatedNetworkOnRejectionLateStartOrOtherDevice() {
        validated = false
        // Without validated internet there is no direct try, only an undelayed job that
        // WorkManager runs once a network is connected.
        assertEquals(listOf("job 0 false"), run(upload()))
        validated = true
        // A refused task, or one whose pool advances the clock past MAX_START_LAG_MS before it
        // runs, leaves only the delayed job to do the upload.
        assertEquals(listOf("job 30000 true"), run(upload(), pool = rejecting))
        assertEquals(listOf("job 30000 true"), run(upload(), pool = { now += DirectUploader.MAX_START_LAG_MS + 1; it.run() }))
        // An upload for a device other than "dev" is skipped, and its already-queued job is
        // cancelled.
        assertEquals(listOf("job 30000 true", "status_upload_skipped", "cancel"), run(upload(deviceId = "old")))
        queueFails = true
        // Even with the queue failing and the pool refusing, the upload is still sent and logged
        // as uploaded.
        assertEquals(listOf("status_upload_not_queued", "send 1", "status_uploaded"), run(upload(), pool = rejecting))
    }
}
