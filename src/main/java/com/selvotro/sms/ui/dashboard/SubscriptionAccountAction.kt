/*
 * Binds a Context into a no-argument callback that passes a fixed account page address to
 * Links.open.
 */
package com.selvotro.sms.ui.dashboard

import android.content.Context
import com.selvotro.sms.helpers.Links

class SubscriptionAccountAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        Links.open(context, "https://portal.example/dashboard/account")
    }
}
