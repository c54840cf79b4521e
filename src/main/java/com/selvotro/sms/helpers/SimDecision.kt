package com.selvotro.sms.helpers

/**
 * Which subscription (if any) to send through, how that was decided, and an optional
 * error code.
 */
data class SimDecision(
    val subscriptionId: Int?,
    val selection: String,
    val errorCode: String? = null,
)
