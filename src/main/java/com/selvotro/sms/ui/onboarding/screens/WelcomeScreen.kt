/*
 * Shows the first onboarding screen, with two paths out that are both caller callbacks: a new
 * setup and reconnecting a device. The sign-up link's click handler comes from
 * CredentialsScreenRegisterLink, called with the local context. Labels are top-level RowScope
 * lambdas handed straight to the buttons and to a plain Row. Their Text styles read the current
 * Material theme when drawn.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private val getStartedLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Get Started",
        style = MaterialTheme.typography.labelLarge
    )
}

private val reconnectLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Reconnect a device",
        style = MaterialTheme.typography.labelLarge
    )
}

private val signUpLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Don't have an account? Sign up free",
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Uses onSurfaceVariant so it reads quieter than the button labels. As RowScope content, it also
 * fits the bare Row below.
 */
private val websiteLabel: @Composable RowScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography.bodySmall
    Text(
        text = "textbee.dev",
        style = bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** The first onboarding step: set up as a new user or reconnect a device. */
@Composable
fun WelcomeScreen(onGetStarted: () -> Unit, onReconnect: () -> Unit) {
    val context = LocalContext.current
    Surface(modifier = Modifier.fillMaxSize()) {
        // A 12dp spacing with CenterVertically packs the items together in the middle of the
        // full-size surface instead of spreading them out.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "Welcome", style = MaterialTheme.typography.headlineMedium)
            Text(text = "Use this phone to send and receive SMS for your account.")
            Button(onClick = onGetStarted, modifier = Modifier.fillMaxWidth(), content = getStartedLabel)
            OutlinedButton(onClick = onReconnect, modifier = Modifier.fillMaxWidth(), content = reconnectLabel)
            // CredentialsScreenRegisterLink is called during composition, on every recomposition,
            // and its result is what the click runs.
            TextButton(onClick = CredentialsScreenRegisterLink(context), content = signUpLabel)
            Row(content = websiteLabel)
        }
    }
}
