package com.selvotro.sms.workers

/** When an upload job that got an HTTP error runs again. */
object WorkerRetryPolicy {
    /** Runs (counted from 0) from which no HTTP error is retried any more. */
    const val MAX_ATTEMPTS = 5

    /** A server error, 408 or 429 is retried while [attempt] is under [MAX_ATTEMPTS]; other codes never. */
    fun shouldRetry(code: Int, attempt: Int): Boolean =
        attempt < MAX_ATTEMPTS && (code in 500..599 || code == 408 || code == 429)
}
