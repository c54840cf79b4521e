/*
 * Shows the last onboarding screen, which lets the user turn on SMS receiving once and then leave
 * through the caller's onEnterApp callback. The receive flag is stored in shared preferences under
 * RECEIVE_SMS_ENABLED and mirrored in remembered Compose state. The button click writes both and
 * then asks for the RECEIVE_SMS runtime permission. Button labels are top-level lambdas passed in
 * as button content.
 */
package com.selvotro.sms.ui.onboarding.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selvotro.sms.helpers.Links
import com.selvotro.sms.helpers.SharedPreferenceHelper

/**
 * Emits no UI.
 */
private val emptyTopBar: @Composable () -> Unit = {}

/**
 * Row-scoped content for the receive button, kept as a top-level value so every composition passes
 * the same lambda instance.
 */
private val receiveSmsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Turn on receive SMS",
        style = MaterialTheme.typography.labelLarge
    )
}

private val goToDashboardLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Go to dashboard",
        style = MaterialTheme.typography.labelLarge
    )
}

private val screenshotsGuideLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Show me with screenshots"
    )
}

/** The last onboarding step: offers receiving SMS, then enters the app. */
@Composable
fun SetupCompleteScreen(onEnterApp: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the helper's result across recompositions, so it is fetched once while the
    // screen stays composed.
    val preferences = remember { SharedPreferenceHelper.preferences(context) }
    // Seeded from storage with a default of false, so a user who already turned receiving on sees
    // the button disabled on return. After that, only the click changes it.
    var receiveSmsOn by remember { mutableStateOf(preferences.getBoolean("RECEIVE_SMS_ENABLED", false)) }
    // The switch is on either way; without the permission the phone delivers no SMS to the app.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Scaffold(topBar = emptyTopBar) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "Setup complete", style = MaterialTheme.typography.headlineMedium)
            Text(text = "This phone is registered as your device.")
            // The click saves the flag, disables the button through state, and only then asks for
            // the permission. The saved flag does not depend on the grant, because the launcher's
            // callback is empty.
            OutlinedButton(
                onClick = {
                    preferences.edit().putBoolean("RECEIVE_SMS_ENABLED", true).apply()
                    receiveSmsOn = true
                    permissionLauncher.launch(Manifest.permission.RECEIVE_SMS)
                },
                enabled = !receiveSmsOn,
                modifier = Modifier.fillMaxWidth(),
                content = receiveSmsLabel,
            )
            // Leaving is handed to the caller, and nothing here requires the receive step to be
            // done first.
            Button(onClick = onEnterApp, modifier = Modifier.fillMaxWidth(), content = goToDashboardLabel)
            // Opens the guide page through the Links helper, using this screen's context.
            TextButton(onClick = { Links.open(context, "https://app.example/guide") }, content = screenshotsGuideLabel)
        }
    }
}
