/*
 * Builds one shared DirectUploader on first use and passes it status and received-SMS uploads.
 * create wires its parts: a WorkManager job queue, a Retrofit transport, a monotonic clock, a
 * connectivity check, a bounded two-thread pool, device-log events and settings read from
 * DeviceConfig. status and received wrap an SMSDTO in an Upload that carries its kind and its
 * worker's work name. The uploader then decides between a direct send, a queued worker, or both.
 * The same kind later selects which worker is enqueued and which API call is made.
 */
package com.selvotro.sms.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log

import androidx.work.WorkManager

import com.selvotro.sms.ApiManager
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.dtos.SMSForwardResponseDTO
import com.selvotro.sms.workers.SMSReceivedWorker
import com.selvotro.sms.workers.SMSStatusUpdateWorker

import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import retrofit2.Call

object DirectUpload {
    private const val TAG = "DirectUpload"
    private const val POOL_THREADS = 2
    private const val POOL_QUEUE = 50

    @Volatile
    private var uploader: DirectUploader? = null

    /**
     * The part-report setting is read again on every call, so a changed setting applies from the
     * next upload on.
     */
    fun status(context: Context, deviceId: String, apiKey: String, smsDTO: SMSDTO) {
        get(context).upload(statusUpload(deviceId, apiKey, smsDTO, DeviceConfig.partReportsEnabled(context)))
    }

    fun statusUpload(deviceId: String, apiKey: String, smsDTO: SMSDTO, partReports: Boolean): Upload {
        // The DTO is changed in place: perPartUpload becomes true or null, never false. The same
        // flag also goes into the work name and the Upload.
        smsDTO.perPartUpload = if (partReports) true else null
        return Upload(
            UploadKind.STATUS,
            SMSStatusUpdateWorker.workName(smsDTO, partReports),
            deviceId,
            apiKey,
            smsDTO,
            partReports
        )
    }

    /**
     * Every received upload is deduplicated by DirectUploader, so this work name decides which
     * forwards count as repeats.
     */
    fun received(context: Context, deviceId: String, apiKey: String, smsDTO: SMSDTO) {
        get(context).upload(
            Upload(
                UploadKind.RECEIVED,
                SMSReceivedWorker.workName(smsDTO),
                deviceId,
                apiKey,
                smsDTO
            )
        )
    }

    /**
     * Double-checked locking creates at most one uploader. Only the first caller's context is
     * used, and only its application context, so no shorter-lived context is kept.
     */
    private fun get(context: Context): DirectUploader {
        return uploader ?: synchronized(this) {
            uploader ?: create(context.applicationContext).also { uploader = it }
        }
    }

    private fun create(appContext: Context): DirectUploader {
        val jobs: UploadJobQueue = WorkJobQueue(appContext)
        val transport: UploadTransport = ApiTransport(appContext)
        val clock: UploadClock = object : UploadClock {
            // elapsedRealtime does not jump when the wall clock is changed, which keeps the dedupe
            // window and start-lag checks consistent.
            override fun nowMs(): Long = SystemClock.elapsedRealtime()
        }
        val network: NetworkCheck = AndroidNetworkCheck(appContext)
        // Two threads and a queue of 50 tasks. When both threads are busy and 50 tasks wait,
        // execute throws RejectedExecutionException, which DirectUploader.start handles. Idle
        // threads exit after 30 s.
        val pool: Executor = ThreadPoolExecutor(
            POOL_THREADS,
            POOL_THREADS,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(POOL_QUEUE)
        ).apply { allowCoreThreadTimeOut(true) }
        val events: UploadEvents = object : UploadEvents {
            override fun log(event: String, detail: String, smsId: String?) {
                DeviceLog.log(appContext, event, detail, smsId)
            }
        }
        // The enabled, retryDelayMs and storedDeviceId lambdas are evaluated on each use, so
        // setting changes apply without rebuilding the uploader. A retry delay of 30 s becomes a
        // 30000 ms job start delay.
        return DirectUploader(
            jobs = jobs,
            transport = transport,
            clock = clock,
            network = network,
            pool = pool,
            enabled = { DeviceConfig.directUploadEnabled(appContext) },
            events = events,
            onError = { error ->
                Log.w(TAG, "Direct upload task failed, the queued job will upload", error)
            },
            retryDelayMs = { DeviceConfig.directUploadRetryDelaySeconds(appContext) * 1000L },
            storedDeviceId = {
                SharedPreferenceHelper.getSharedPreferenceString(appContext, "DEVICE_ID", "")
            }
        )
    }

    /**
     * The UUID returned by the matching worker's enqueueWork is the id that cancel later receives.
     */
    private class WorkJobQueue(private val context: Context) : UploadJobQueue {
        override fun enqueue(upload: Upload, startDelayMs: Long, directTried: Boolean): UUID {
            return when (upload.kind) {
                UploadKind.STATUS -> SMSStatusUpdateWorker.enqueueWork(
                    context,
                    upload.deviceId,
                    upload.apiKey,
                    upload.sms,
                    upload.workName,
                    startDelayMs,
                    directTried
                )
                UploadKind.RECEIVED -> SMSReceivedWorker.enqueueWork(
                    context,
                    upload.deviceId,
                    upload.apiKey,
                    upload.sms,
                    upload.workName,
                    startDelayMs,
                    directTried
                )
            }
        }

        override fun cancel(id: UUID) {
            WorkManager.getInstance(context).cancelWorkById(id)
        }
    }

    /**
     * execute is synchronous and runs on the uploader's pool thread. Network failures surface as
     * IOException to DirectUploader.attempt.
     */
    private class ApiTransport(private val context: Context) : UploadTransport {
        override fun send(upload: Upload): Int {
            val api = ApiManager.getDirectApiService()
            val call: Call<SMSForwardResponseDTO> = when (upload.kind) {
                UploadKind.STATUS -> api.updateSMSStatus(upload.deviceId, upload.apiKey, upload.sms)
                UploadKind.RECEIVED -> api.sendReceivedSMS(upload.deviceId, upload.apiKey, upload.sms)
            }
            // ApiKeyStatus sees every returned code, failures included, before the caller decides
            // about the queued job.
            return call.execute().code().also { code ->
                ApiKeyStatus.record(context, code, upload.apiKey)
            }
        }
    }

    private class AndroidNetworkCheck(private val context: Context) : NetworkCheck {
        //Requires a network that has internet and has been validated; when the
        //network state cannot be read, the direct upload is still tried.
        override fun hasValidatedInternet(): Boolean {
            return try {
                // A missing service, active network or capabilities counts as no internet, so the
                // upload is queued with no delay.
                val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
                val network = manager.activeNetwork ?: return false
                val capabilities = manager.getNetworkCapabilities(network) ?: return false
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (_: SecurityException) {
                true
            }
        }
    }
}
