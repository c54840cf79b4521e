/*
 * Draws the credentials step from OnboardingViewModel. The state flow picks the title and which
 * fields appear, the API key field binds to the view model's Compose state, and the button calls
 * submit. A scanned key changes apiKey, which switches to the manual tab. A saved registration
 * arrives on the saved flow and is passed to onSaved. The tab choice and key visibility use
 * rememberSaveable, so they survive recreation of the activity.
 */
package com.selvotro.sms.ui.onboarding.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.selvotro.sms.ui.onboarding.OnboardingViewModel

private val TABS = listOf("Scan QR code", "Enter manually")

/** Takes the API key (scanned or typed) and, for a returning user, the device id, then registers. */
@Composable
fun CredentialsScreen(
    viewModel: OnboardingViewModel,
    onBack: () -> Unit,
    onLaunchQrScanner: () -> Unit,
    onSaved: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Index into TABS: 0 shows the scanner button, 1 the key field.
    val selectedTab = rememberSaveable { mutableStateOf(0) }
    val showApiKey = rememberSaveable { mutableStateOf(false) }
    // Remembered per view model, so the same objects are reused across recompositions.
    val setApiKey = remember(viewModel) { CredentialsScreenApiKeySetter(viewModel) }
    val clearError = remember(viewModel) { CredentialsScreenClearError(viewModel) }
    // The collector below is started once, so it reads onSaved through this state to call the
    // latest callback without restarting.
    val currentOnSaved by rememberUpdatedState(onSaved)
    // Keyed on the view model: collection runs for as long as this screen is composed and restarts
    // only for a different view model.
    LaunchedEffect(viewModel) { viewModel.saved.collect(CredentialsScreenSavedCollector { currentOnSaved() }) }
    // A scanned key lands in the manual tab, where it can be checked before it is sent.
    LaunchedEffect(viewModel.apiKey) { if (viewModel.apiKey.isNotEmpty()) CredentialsScreenSelectSecondTab(selectedTab)() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CredentialsScreenBackButton(onBack)
                Text(
                    text = when {
                        // Adding a key takes precedence over the returning flag when both are set.
                        state.isAddingApiKey -> "Add a new API key"
                        state.isReturningUser -> "Reconnect a device"
                        else -> "Connect your account"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            TabRow(selectedTabIndex = selectedTab.value) { CredentialsScreenTabs(TABS, selectedTab) }
            if (selectedTab.value == 0) {
                Text("Open the dashboard on your computer and scan the QR code of your API key.")
                Button(onClick = onLaunchQrScanner, modifier = Modifier.fillMaxWidth()) { Text("Open scanner") }
            } else {
                // Every edit stores the key and clears the error, so a stale failure message
                // disappears while typing.
                OutlinedTextField(
                    value = viewModel.apiKey,
                    onValueChange = {
                        setApiKey(it)
                        clearError()
                    },
                    label = { Text("API key") },
                    singleLine = true,
                    visualTransformation =
                            if (showApiKey.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = CredentialsScreenToggleApiKey(showApiKey)) {
                            CredentialsScreenManualVisibilityIcon(showApiKey.value)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The checkbox is offered only to a new user; a returning user always gets the id
            // field.
            if (!state.isAddingApiKey && !state.isReturningUser) {
                Row(
                    modifier = Modifier.toggleable(state.useExistingDeviceId, onValueChange = viewModel::setUseExistingDeviceId),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null so the row's toggleable handles every tap, including
                    // those on the box itself.
                    Checkbox(checked = state.useExistingDeviceId, onCheckedChange = null)
                    Text("Use an existing device ID")
                }
            }
            // A new user with the box unticked sees no id field; ticking it, or arriving as a
            // returning user, shows it; the add-key flow never shows it.
            if (!state.isAddingApiKey && (state.isReturningUser || state.useExistingDeviceId)) {
                OutlinedTextField(
                    value = state.deviceId,
                    onValueChange = viewModel::onDeviceIdChange,
                    label = { Text("Device ID") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shows whatever error the view model last set; the input setters clear it.
            state.error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            // Enabled only with a non-blank key; whitespace alone does not count.
            Button(
                // The button stays as it is while a request runs; taps then do nothing.
                onClick = if (state.isBusy) CredentialsScreenNoOp else viewModel::submit,
                enabled = viewModel.apiKey.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While busy, a spinner replaces the label.
                if (state.isBusy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else CredentialsScreenButtonLabel(state.isAddingApiKey)
            }
            // The register link is hidden when a key is added to an existing device.
            if (!state.isAddingApiKey) {
                TextButton(onClick = CredentialsScreenRegisterLink(context)) { Text("No account yet? Register") }
            }
        }
    }
}
