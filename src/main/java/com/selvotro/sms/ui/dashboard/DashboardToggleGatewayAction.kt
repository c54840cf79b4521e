/*
 * Turns the view model's toggleGateway into a Boolean callback that passes its argument straight
 * through.
 */
package com.selvotro.sms.ui.dashboard

class DashboardToggleGatewayAction(private val viewModel: DashboardViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.toggleGateway(value)
    }
}
