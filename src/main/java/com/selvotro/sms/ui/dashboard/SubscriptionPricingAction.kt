/*
 * Binds a Context into a no-argument callback that passes a fixed pricing page address, with a
 * query parameter, to Links.open.
 */
package com.selvotro.sms.ui.dashboard

import android.content.Context
import com.selvotro.sms.helpers.Links

class SubscriptionPricingAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        Links.open(context, "https://gateway.example/pricing?ref=android-dashboard")
    }
}
