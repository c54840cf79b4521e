/*
 * Adapts a copy callback into a Boolean-returning handler that runs the copy and always reports
 * the event as handled.
 */
package com.selvotro.sms.ui.dashboard

class SimCardCopyBooleanAction(private val copySubscriptionId: () -> Unit) : () -> Boolean {
    override fun invoke(): Boolean {
        copySubscriptionId()
        return true
    }
}
