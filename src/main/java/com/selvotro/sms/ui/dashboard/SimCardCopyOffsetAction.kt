/*
 * Adapts a copy callback into an Offset handler, so the copy runs on every call and the position
 * is ignored.
 */
package com.selvotro.sms.ui.dashboard

import androidx.compose.ui.geometry.Offset

class SimCardCopyOffsetAction(private val copySubscriptionId: () -> Unit) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        copySubscriptionId()
    }
}
