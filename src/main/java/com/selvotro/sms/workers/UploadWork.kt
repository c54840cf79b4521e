/*
 * Builds and runs the WorkManager jobs behind both upload workers. enqueue serializes the SMS
 * through JobJson and packs it into the job's input data with the device id, the API key and the
 * direct-tried flag, then requires a connected network. run reads the same keys back and checks
 * that the job still belongs to the stored device. It makes one blocking call through ApiManager's
 * service and maps the outcome to success, retry or failure. The two functions must agree on the
 * keys below.
 */
package com.selvotro.sms.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.workDataOf
import com.selvotro.sms.ApiManager
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.ApiKeyStatus
import com.selvotro.sms.helpers.DeviceLog
import com.selvotro.sms.helpers.DirectUploader
import com.selvotro.sms.helpers.RegistrationChecks
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.helpers.UploadKind
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/** What the two upload workers share: their queued request and their run. */
internal object UploadWork {
    /**
     * enqueue writes these keys and run reads them. A job queued under an old key name would find
     * nothing under a new one, and a missing SMS makes run fail at once.
     */
    const val KEY_SMS = "sms"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_API_KEY = "api_key"

    /** Queues [W] as the unique work [workName], replacing a job of that name, so the id is the live one. */
    inline fun <reified W : Worker> enqueue(
        context: Context,
        deviceId: String,
        apiKey: String,
        sms: SMSDTO,
        workName: String,
        startDelayMs: Long,
        directTried: Boolean,
    ): UUID {
        // The job waits startDelayMs, then waits until a connected network exists.
        // KEY_DIRECT_TRIED records whether a direct upload was already tried, and run uses it when
        // it sets the report attempt.
        val request = OneTimeWorkRequestBuilder<W>()
            .setInitialDelay(startDelayMs, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                workDataOf(
                    KEY_SMS to JobJson.toJson(sms),
                    DirectUploader.KEY_DIRECT_TRIED to directTried,
                    KEY_DEVICE_ID to deviceId,
                    KEY_API_KEY to apiKey,
                ),
            )
            .build()
        // REPLACE cancels a pending or running job of the same name, so enqueuing the same message
        // again leaves only this request, and the returned id names the job that will actually
        // run.
        WorkManager.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)
        return request.id
    }

    /** Uploads the job's message; a job for a device that is no longer the stored one is dropped. */
    fun run(worker: Worker, kind: UploadKind): Result {
        val context = worker.applicationContext
        val input = worker.inputData
        // A job without a serialized SMS fails instead of retrying, because every retry would read
        // the same input.
        val sms = JobJson.fromJson(input.getString(KEY_SMS) ?: return Result.failure())
        // The empty default means that "nothing stored" reaches isCurrentDevice as an empty
        // string.
        val storedDeviceId = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "")
        val jobDeviceId = input.getString(KEY_DEVICE_ID)
        val apiKey = input.getString(KEY_API_KEY).orEmpty()
        val event = if (kind == UploadKind.STATUS) "status_upload" else "sms_forward"
        // As RegistrationChecksTest shows, a job id that differs from the stored one, or a job id
        // when nothing is stored, does not count as current. Such a job ends as failure, so
        // WorkManager never runs it again.
        if (!RegistrationChecks.isCurrentDevice(jobDeviceId, storedDeviceId)) {
            DeviceLog.log(context, "${event}_skipped", "other connection", sms.smsId)
            return Result.failure()
        }
        // The stored id is used only when the job carries no device id.
        val deviceId = jobDeviceId ?: storedDeviceId
        // Only status uploads carry an attempt number. It comes from WorkManager's
        // runAttemptCount, which is 0 on the first run, together with whether a direct try came
        // first.
        if (kind == UploadKind.STATUS) {
            sms.reportAttempt = DirectUploader.workerReportAttempt(
                worker.runAttemptCount,
                input.getBoolean(DirectUploader.KEY_DIRECT_TRIED, false),
            )
        }
        val api = ApiManager.getApiService()
        // An IOException means no HTTP answer arrived. It is retried without asking
        // WorkerRetryPolicy, so network failures are retried whatever the attempt count.
        val code = try {
            when (kind) {
                UploadKind.STATUS -> api.updateSMSStatus(deviceId, apiKey, sms)
                UploadKind.RECEIVED -> api.sendReceivedSMS(deviceId, apiKey, sms)
            }.execute().code()
        } catch (_: IOException) {
            DeviceLog.log(context, "${event}_retry", "network", sms.smsId)
            return Result.retry()
        }
        // Every HTTP answer is handed to ApiKeyStatus with the key that was used, successful or
        // not, before the outcome is chosen.
        ApiKeyStatus.record(context, code, apiKey)
        return when {
            // Any 2xx code finishes the job.
            code in 200..299 -> {
                DeviceLog.log(context, if (kind == UploadKind.STATUS) "status_uploaded" else "sms_forwarded", "http $code, job", sms.smsId)
                Result.success()
            }
            // For example, a 503 on runAttemptCount 4 is retried, but on run 5 it falls through to
            // failure. A 404 fails on the first run.
            WorkerRetryPolicy.shouldRetry(code, worker.runAttemptCount) -> {
                DeviceLog.log(context, "${event}_retry", "http $code", sms.smsId)
                Result.retry()
            }
            else -> {
                DeviceLog.log(context, "${event}_failed", "http $code, job", sms.smsId)
                Result.failure()
            }
        }
    }
}
