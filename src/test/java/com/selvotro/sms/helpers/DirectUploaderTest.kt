package com.selvotro.sms.helpers

import com.selvotro.sms.dtos.SMSDTO
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Test

class DirectUploaderTest {
    private val log = mutableListOf<String>()
    private var now = 1_000L
    private var enabled = true
    private var validated = true
    private var queueFails = false
    private var code: () -> Int = { 201 }
    private val sameThread = Executor { it.run() }

    private fun uploader(pool: Executor = sameThread) = DirectUploader(
        jobs = object : UploadJobQueue {
            override fun enqueue(upload: Upload, startDelayMs: Long, directTried: Boolean): UUID {
                if (queueFails) throw IllegalStateException()
                log += "queued $startDelayMs $directTried"
                return UUID(0, 1)
            }
            override fun cancel(id: UUID) { log += "cancelled" }
        },
        transport = object : UploadTransport {
            override fun send(upload: Upload): Int { log += "sent ${upload.sms.reportAttempt}"; return code() }
        },
        clock = object : UploadClock { override fun nowMs() = now },
        network = object : NetworkCheck { override fun hasValidatedInternet() = validated },
        pool = pool,
        enabled = { enabled },
        events = object : UploadEvents { override fun log(event: String, detail: String, smsId: String?) { log += event } },
        onError = {},
        retryDelayMs = { 30_000L },
        spare = sameThread,
        storedDeviceId = { "dev" },
    )

    private fun upload(deviceId: String = "dev", apiKey: String = "key", status: String = "SENT") =
        Upload(UploadKind.STATUS, "m-$status", deviceId, apiKey, SMSDTO().apply { smsId = "m"; this.status = status })

    private fun run(vararg uploads: Upload, pool: Executor = sameThread): List<String> {
        val uploader = uploader(pool)
        uploads.forEach { uploader.upload(it) }
        return log
    }

    @Test
    fun nothingWithoutIdOrKey_andDisabledQueuesAtOnceWithoutDedupe() {
        assertEquals(listOf<String>(), run(upload(deviceId = ""), upload(apiKey = "")))
        enabled = false
        assertEquals(listOf("queued 0 false", "queued 0 false"), run(upload(), upload()))
    }

    @Test
    fun directTryCancelsItsJobOnSuccessOrRejection_keepsItOnRetryableCodes() {
        assertEquals(listOf("queued 30000 true", "sent 1", "status_uploaded", "cancelled"), run(upload()))
        log.clear(); code = { 503 }
        assertEquals(listOf("queued 30000 true", "sent 1"), run(upload()))
        log.clear(); code = { 400 }
        assertEquals(listOf("queued 30000 true", "sent 1", "status_upload_failed", "cancelled"), run(upload()))
    }

    @Test
    fun finalStatusesAreSentOnceWithinTheDedupeWindow() {
        val uploader = uploader()
        uploader.upload(upload()); uploader.upload(upload(status = "PENDING")); uploader.upload(upload(status = "PENDING"))
        now += DirectUploader.DEDUPE_WINDOW_MS - 1
        uploader.upload(upload())
        assertEquals(3, log.count { it.startsWith("sent") })
        now += 1
        uploader.upload(upload())
        assertEquals(4, log.count { it.startsWith("sent") })
    }

    @Test
    fun noValidatedNetworkOrRejectedPoolOrLateStartOrOtherDeviceLeaveItToTheJob() {
        validated = false
        assertEquals(listOf("queued 0 false"), run(upload()))
        validated = true; log.clear()
        assertEquals(listOf("queued 30000 true"), run(upload(), pool = { throw RejectedExecutionException() }))
        log.clear()
        assertEquals(listOf("queued 30000 true"), run(upload(), pool = { now += DirectUploader.MAX_START_LAG_MS + 1; it.run() }))
        log.clear()
        assertEquals(listOf("queued 30000 true", "status_upload_skipped", "cancelled"), run(upload(deviceId = "old")))
    }

    @Test
    fun withoutAJobTheDirectTryStillGoesOut() {
        queueFails = true
        assertEquals(listOf("status_upload_not_queued", "sent 1", "status_uploaded"), run(upload(), pool = { throw RejectedExecutionException() }))
        log.clear(); code = { throw IOException() }
        assertEquals(listOf("status_upload_not_queued", "sent 1", "status_upload_failed"), run(upload()))
        log.clear(); queueFails = false
        assertEquals(listOf("queued 30000 true", "sent 1", "status_upload_direct_retry"), run(upload()))
    }
}
