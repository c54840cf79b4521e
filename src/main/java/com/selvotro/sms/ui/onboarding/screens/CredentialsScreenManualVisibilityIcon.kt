/*
 * Eye icon for a show/hide API key toggle, chosen from the showApiKey flag.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CredentialsScreenManualVisibilityIcon(showApiKey: Boolean) {
    Icon(
        imageVector =
                if (showApiKey) Icons.Default.VisibilityOff
                else Icons.Default.Visibility,
        contentDescription = if (showApiKey) "Hide" else "Show"
    )
}
