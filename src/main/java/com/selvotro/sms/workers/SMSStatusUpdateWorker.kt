package com.selvotro.sms.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.UploadKind
import java.util.UUID

/** Uploads a status report: the fallback and retry of a direct status upload. */
class SMSStatusUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = UploadWork.run(this, UploadKind.STATUS)

    companion object {
        /** One job per message and status; a per-part report is a job of its own. */
        fun workName(smsDTO: SMSDTO, partReports: Boolean): String =
            "sms_status_${smsDTO.smsId}_${smsDTO.status}" + if (partReports) "_parts" else ""

        fun enqueueWork(
            context: Context,
            deviceId: String,
            apiKey: String,
            sms: SMSDTO,
            workName: String,
            startDelayMs: Long,
            directTried: Boolean,
        ): UUID = UploadWork.enqueue<SMSStatusUpdateWorker>(context, deviceId, apiKey, sms, workName, startDelayMs, directTried)
    }
}
