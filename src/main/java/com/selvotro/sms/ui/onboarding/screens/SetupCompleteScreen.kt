package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits no UI. Being private, it doesn't clash with same-named values in other files of this
 * package.
 */
private val lambda1: @Composable () -> Unit = {}

private val lambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = "Turn on receive SMS",
        style = MaterialTheme.typography.labelLarge
    )
}

private val lambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = "Go to dashboard",
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * With no style given, this text takes LocalTextStyle from the enclosing content.
 */
private val lambda4: @Composable RowScope.() -> Unit = {
    Text(
        text = "Show me with screenshots"
    )
}
