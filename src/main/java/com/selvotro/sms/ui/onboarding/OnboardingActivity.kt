/*
 * Runs onboarding as a Compose navigation graph, either as first-run setup or as an add-API-key
 * flow chosen by an intent extra. The view model holds the flow state and receives scanned QR
 * contents. Entering the app starts the main activity in a new, cleared task.
 */
package com.selvotro.sms.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.navigation.compose.rememberNavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.ui.main.NewMainActivity
import com.selvotro.sms.ui.theme.TextbeeTheme

class OnboardingActivity : ComponentActivity() {
    private val viewModel: OnboardingViewModel by viewModels()
    companion object {
        private const val EXTRA_ADD_API_KEY = "add_api_key"
        fun addApiKeyIntent(context: Context): Intent =
            Intent(context, OnboardingActivity::class.java).putExtra(EXTRA_ADD_API_KEY, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isAddApiKey = intent.getBooleanExtra(EXTRA_ADD_API_KEY, false)
        // The view model survives configuration changes, so this check keeps a recreated activity
        // from restarting a flow already in progress.
        if (isAddApiKey && !viewModel.state.value.isAddingApiKey) {
            // A missing or null device id becomes an empty string.
            val deviceId = SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", "") ?: ""
            viewModel.startAddApiKey(deviceId)
        }

        // Registered in onCreate because result launchers must be registered before the activity
        // starts; a cancelled scan yields null contents and is ignored.
        val scanLauncher = registerForActivityResult(ScanContract()) { result ->
            val code = result?.contents?.trim() ?: return@registerForActivityResult
            viewModel.onQrScanned(code)
        }

        setContent {
            TextbeeTheme {
                // onEnterApp clears the task, so pressing back in the main activity does not
                // return to onboarding.
                OnboardingNavGraph(
                    navController = rememberNavController(),
                    viewModel = viewModel,
                    isAddApiKeyFlow = isAddApiKey,
                    onExit = { finish() },
                    onLaunchQrScanner = {
                        val options = ScanOptions().apply {
                            setPrompt("Scan the QR code from sms.example/dashboard")
                            setBeepEnabled(true)
                            setOrientationLocked(false)
                        }
                        scanLauncher.launch(options)
                    },
                    onEnterApp = {
                        val intent = Intent(this, NewMainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }
                )
            }
        }
    }
}
