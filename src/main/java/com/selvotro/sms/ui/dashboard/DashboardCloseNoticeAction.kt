/*
 * Wraps one notice in a no-argument callback that asks the view model to close it by its id.
 */
package com.selvotro.sms.ui.dashboard

import com.selvotro.sms.helpers.AppNotice

class DashboardCloseNoticeAction(
    private val viewModel: DashboardViewModel,
    private val notice: AppNotice,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeNotice(notice.id)
    }
}
