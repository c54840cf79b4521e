package com.selvotro.sms.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.UploadKind
import java.util.UUID

/** Uploads a received SMS: the fallback and retry of a direct forward. */
class SMSReceivedWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = UploadWork.run(this, UploadKind.RECEIVED)

    companion object {
        /** One job per message; a received SMS has no id, so the name comes from its sender, time and text. */
        fun workName(smsDTO: SMSDTO): String =
            "sms_received_" + UUID.nameUUIDFromBytes("${smsDTO.sender}|${smsDTO.receivedAtInMillis}|${smsDTO.message}".toByteArray())

        fun enqueueWork(
            context: Context,
            deviceId: String,
            apiKey: String,
            sms: SMSDTO,
            workName: String,
            startDelayMs: Long,
            directTried: Boolean,
        ): UUID = UploadWork.enqueue<SMSReceivedWorker>(context, deviceId, apiKey, sms, workName, startDelayMs, directTried)
    }
}
