/*
 * Renders a plan name as a small bold label whose color depends on whether the plan is free. Both
 * values are fixed when the label is constructed.
 */
package com.selvotro.sms.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Plan name badge; free plans use a muted color, paid plans the primary color. */
class SubscriptionPlanLabel(
    private val isFree: Boolean,
    private val planName: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = planName,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (isFree) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
        )
    }
}
