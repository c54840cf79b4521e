/*
 * Supplies a composable icon button for the dashboard top bar that calls viewModel.refresh on each
 * tap.
 */
package com.selvotro.sms.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Action button shown in the dashboard's top app bar. */
class DashboardTopBarAction(private val viewModel: DashboardViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = { viewModel.refresh() }) {
            Icon(Icons.Outlined.Refresh, contentDescription = "Refresh Button")
        }
    }
}
