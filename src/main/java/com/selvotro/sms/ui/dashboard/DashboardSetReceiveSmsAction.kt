/*
 * Turns the view model's setReceiveSms into a Boolean callback that passes its argument straight
 * through.
 */
package com.selvotro.sms.ui.dashboard

class DashboardSetReceiveSmsAction(private val viewModel: DashboardViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setReceiveSms(value)
    }
}
