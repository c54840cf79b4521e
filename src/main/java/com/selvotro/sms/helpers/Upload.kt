package com.selvotro.sms.helpers

import com.selvotro.sms.dtos.SMSDTO
import java.io.IOException
import java.util.UUID

/** One status report or received SMS to upload, with the unique work name of its queued job. */
data class Upload(
    val kind: UploadKind,
    val workName: String,
    val deviceId: String,
    val apiKey: String,
    val sms: SMSDTO,
    val partReports: Boolean = false,
)

enum class UploadKind { STATUS, RECEIVED }

/** The queued fallback job of an upload. */
interface UploadJobQueue {
    fun enqueue(upload: Upload, startDelayMs: Long, directTried: Boolean): UUID
    fun cancel(id: UUID)
}

/** Sends an upload and gives back the HTTP code. */
interface UploadTransport {
    @Throws(IOException::class)
    fun send(upload: Upload): Int
}

interface UploadClock {
    fun nowMs(): Long
}

interface NetworkCheck {
    fun hasValidatedInternet(): Boolean
}

interface UploadEvents {
    fun log(event: String, detail: String, smsId: String?)
}
