/*
 * Composable back-arrow icon button that calls onBack when tapped.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CredentialsScreenBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
