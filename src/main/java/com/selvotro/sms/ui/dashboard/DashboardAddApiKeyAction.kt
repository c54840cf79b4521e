/*
 * Adapts openAddApiKey into a no-argument callback, using the Context supplied at construction.
 */
package com.selvotro.sms.ui.dashboard

import android.content.Context

class DashboardAddApiKeyAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openAddApiKey(context)
    }
}
