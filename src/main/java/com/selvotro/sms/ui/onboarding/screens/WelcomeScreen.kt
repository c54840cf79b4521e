package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits these into Row-based slots, such as a Button's content parameter.
 */
private val lambda1: @Composable RowScope.() -> Unit = {
    Text(
        text = "Get Started",
        style = MaterialTheme.typography.labelLarge
    )
}

private val lambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = "Reconnect a device",
        style = MaterialTheme.typography.labelLarge
    )
}

private val lambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = "Don't have an account? Sign up free",
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * The color argument takes precedence over any color set in bodySmall.
 */
private val lambda4: @Composable RowScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography.bodySmall
    Text(
        text = "textbee.dev",
        style = bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
