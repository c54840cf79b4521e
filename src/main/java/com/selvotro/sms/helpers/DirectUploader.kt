/*
 * Decides for each Upload whether to send it directly, queue a background job, or both, and runs
 * direct sends on an executor. In the normal path, upload enqueues a job delayed by retryDelayMs
 * and marked as direct-tried, then starts a direct attempt. The attempt cancels that job once the
 * response is a success or a code the retry policy will not retry. When enqueueing fails, one
 * direct attempt is the only delivery. recentNames is shared between caller threads and pool
 * threads and is guarded by its own monitor.
 */
package com.selvotro.sms.helpers

import com.selvotro.sms.workers.WorkerRetryPolicy

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * spare is a single-thread executor used only when pool rejects a task that has no queued job
 * behind it.
 */
class DirectUploader(
    private val jobs: UploadJobQueue,
    private val transport: UploadTransport,
    private val clock: UploadClock,
    private val network: NetworkCheck,
    private val pool: Executor,
    private val enabled: () -> Boolean,
    private val events: UploadEvents,
    private val onError: (Throwable) -> Unit,
    private val retryDelayMs: () -> Long = {
        DeviceConfig.DIRECT_UPLOAD_RETRY_DELAY_SECONDS.default * 1000L
    },
    private val spare: Executor = ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(SPARE_QUEUE)
    ).apply { allowCoreThreadTimeOut(true) },
    private val storedDeviceId: () -> String
) {
    //Work names uploaded recently, with the time they were marked, oldest
    //first; used to skip duplicate uploads within DEDUPE_WINDOW_MS.
    private val recentNames = linkedMapOf<String, Long>()

    fun upload(upload: Upload) {
        // Uploads without credentials are dropped silently: nothing is queued and nothing is
        // logged.
        if (upload.deviceId.isEmpty() || upload.apiKey.isEmpty()) return
        // When direct upload is off, the job runs without delay and dedupe is not applied. A
        // direct attempt happens only if queuing fails.
        if (!enabled()) {
            if (queue(upload, 0L, directTried = false) == null) {
                start(upload, null, clock.nowMs())
            }
            return
        }
        // queuedAt is taken before the dedupe and network checks, so the start-lag limit in
        // attempt also counts time spent in them.
        val queuedAt = clock.nowMs()
        // A repeated work name within the window is dropped completely, with no job and no direct
        // attempt.
        if (usesNameMap(upload) && !markNew(upload.workName)) return
        if (!network.hasValidatedInternet()) {
            if (queue(upload, 0L, directTried = false) == null) {
                start(upload, null, queuedAt)
            }
            return
        }
        // The delay gives the direct attempt time to finish and cancel the job before the worker
        // runs. jobId is null if queuing failed.
        val jobId = queue(upload, retryDelayMs(), directTried = true)
        start(upload, jobId, queuedAt)
    }

    // Any enqueue exception becomes null, which callers read as "no job, direct attempt only".
    private fun queue(upload: Upload, startDelayMs: Long, directTried: Boolean): UUID? {
        return try {
            jobs.enqueue(upload, startDelayMs, directTried)
        } catch (error: Exception) {
            //Without a queued job only the direct upload is left.
            onError(error)
            logSafely(
                queueFailedEvent(upload.kind),
                "${error::class.java.simpleName}, one direct upload only",
                upload.sms.smsId
            )
            null
        }
    }

    private fun start(upload: Upload, jobId: UUID?, queuedAt: Long) {
        //The attempt number sent with a direct status report.
        if (upload.kind == UploadKind.STATUS) {
            // Set on the shared DTO before the task is submitted, so the direct request carries
            // attempt 1.
            upload.sms.reportAttempt = DIRECT_REPORT_ATTEMPT
        }
        try {
            pool.execute { attempt(upload, jobId, queuedAt) }
        } catch (_: RejectedExecutionException) {
            //The worker is queued and takes over.
            if (jobId != null) return
            //Without a job there is no retry, so the upload goes out on the
            //spare executor instead of being skipped.
            try {
                spare.execute { attempt(upload, null, queuedAt) }
            } catch (error: Throwable) {
                //The upload was neither queued nor sent.
                onError(error)
                logSafely(failedEvent(upload.kind), "not queued, not sent", upload.sms.smsId)
            }
        }
    }

    //Number of work names currently kept for deduplication.
    internal fun trackedNameCount(): Int = synchronized(recentNames) { recentNames.size }

    // Only these uploads are deduplicated. A FAILED status without part reports, or any other
    // status, is uploaded every time.
    private fun usesNameMap(upload: Upload): Boolean {
        return upload.kind == UploadKind.RECEIVED ||
            upload.sms.status == "SENT" ||
            upload.sms.status == "DELIVERED" ||
            (upload.partReports && upload.sms.status == "FAILED")
    }

    // Check and insert happen under one lock, so two threads with the same name cannot both pass.
    // A name already present is never refreshed.
    private fun markNew(name: String): Boolean {
        synchronized(recentNames) {
            val now = clock.nowMs()
            dropExpired(now)
            if (recentNames.containsKey(name)) return false
            recentNames[name] = now
            return true
        }
    }

    // Insertion order equals time order because entries are never re-marked, so the scan stops at
    // the first young entry. With a window of 600000: at now 700000, an entry from 100000 (age
    // 600000) is removed and one from 150000 stops the loop.
    private fun dropExpired(now: Long) {
        val iterator = recentNames.values.iterator()
        while (iterator.hasNext()) {
            if (now - iterator.next() < DEDUPE_WINDOW_MS) return
            iterator.remove()
        }
    }

    private fun attempt(upload: Upload, jobId: UUID?, queuedAt: Long) {
        try {
            //A task that started too late is left to the queued job.
            if (jobId != null && clock.nowMs() - queuedAt > MAX_START_LAG_MS) return
            //Uploads for a device that is no longer the stored one are dropped.
            if (!RegistrationChecks.isCurrentDevice(upload.deviceId, storedDeviceId())) {
                events.log(skippedEvent(upload.kind), "other connection", upload.sms.smsId)
                if (jobId != null) jobs.cancel(jobId)
                return
            }
            // Network failures end the attempt here without cancelling, so the queued job, if any,
            // still runs.
            val (code, delivered) = try {
                val code = transport.send(upload)
                // Only 2xx counts as delivered. Other codes fall through to the checks below.
                code to (code in 200..299)
            } catch (_: IOException) {
                //Only a queued job retries after a network failure.
                if (jobId == null) {
                    events.log(failedEvent(upload.kind), "network, not queued", upload.sms.smsId)
                } else {
                    logNetworkRetry(upload)
                }
                return
            }
            if (delivered) {
                logUploaded(upload)
            } else if (cancelsJob(code)) {
                logRejected(upload, code)
            } else if (jobId == null) {
                events.log(
                    failedEvent(upload.kind),
                    "http $code, not queued",
                    upload.sms.smsId
                )
            }
            // A 2xx or a non-retryable code cancels the job. A retryable code, for example one for
            // which shouldRetry(code, 0) is true, leaves the job to run after its delay.
            if (jobId != null && cancelsJob(code)) jobs.cancel(jobId)
        } catch (error: Throwable) {
            //Failures inside the task are reported instead of being lost in
            //the executor.
            onError(error)
        }
    }

    //Logs an event without letting a failing log write escape.
    private fun logSafely(event: String, detail: String, smsId: String?) {
        try {
            events.log(event, detail, smsId)
        } catch (error: Throwable) {
            onError(error)
        }
    }

    // These event names are shared with logRejected and the worker-side logs of the same kind.
    private fun queueFailedEvent(kind: UploadKind): String = when (kind) {
        UploadKind.STATUS -> "status_upload_not_queued"
        UploadKind.RECEIVED -> "sms_forward_not_queued"
    }

    private fun skippedEvent(kind: UploadKind): String = when (kind) {
        UploadKind.STATUS -> "status_upload_skipped"
        UploadKind.RECEIVED -> "sms_forward_skipped"
    }

    private fun failedEvent(kind: UploadKind): String = when (kind) {
        UploadKind.STATUS -> "status_upload_failed"
        UploadKind.RECEIVED -> "sms_forward_failed"
    }

    private fun logNetworkRetry(upload: Upload) {
        when (upload.kind) {
            UploadKind.STATUS -> events.log(
                "status_upload_direct_retry",
                "network",
                upload.sms.smsId
            )
            // Received-SMS events carry no smsId; only status events do.
            UploadKind.RECEIVED -> events.log("sms_forward_direct_retry", "network", null)
        }
    }

    private fun logUploaded(upload: Upload) {
        when (upload.kind) {
            UploadKind.STATUS -> events.log(
                "status_uploaded",
                "${upload.sms.status}, direct",
                upload.sms.smsId
            )
            UploadKind.RECEIVED -> events.log(
                "sms_forwarded",
                "from ${upload.sms.sender}, direct",
                null
            )
        }
    }

    private fun logRejected(upload: Upload, code: Int) {
        when (upload.kind) {
            UploadKind.STATUS -> events.log(
                "status_upload_failed",
                "http $code, direct",
                upload.sms.smsId
            )
            UploadKind.RECEIVED -> events.log(
                "sms_forward_failed",
                "http $code, direct",
                null
            )
        }
    }

    companion object {
        const val DIRECT_REPORT_ATTEMPT = 1

        const val KEY_DIRECT_TRIED = "direct_tried"

        /**
         * Ten minutes, used by markNew and dropExpired.
         */
        const val DEDUPE_WINDOW_MS = 600_000L

        /**
         * Fifteen seconds between the upload call and the task start, after which a task with a
         * queued job gives up.
         */
        const val MAX_START_LAG_MS = 15_000L

        const val SPARE_QUEUE = 50

        /**
         * True for any 2xx, or when WorkerRetryPolicy would not retry the code on a first attempt
         * (count 0).
         */
        fun cancelsJob(code: Int): Boolean {
            return code in 200..299 || !WorkerRetryPolicy.shouldRetry(code, 0)
        }

        //A worker run after a direct try counts the direct report as an
        //earlier attempt.
        fun workerReportAttempt(runAttemptCount: Int, directTried: Boolean): Int {
            // With runAttemptCount 0, a direct-tried worker reports 0 + (1 + 1) = 2, and an
            // untried one reports 1.
            return runAttemptCount + if (directTried) DIRECT_REPORT_ATTEMPT + 1 else 1
        }
    }
}
