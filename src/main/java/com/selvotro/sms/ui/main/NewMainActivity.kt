/*
 * Routes each launch: without a device id and API key accepted by hasRegistration it opens
 * onboarding and closes itself; otherwise it shows the dashboard.
 */
package com.selvotro.sms.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.selvotro.sms.helpers.RegistrationChecks
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.ui.dashboard.DashboardScreen
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import com.selvotro.sms.ui.theme.TextbeeTheme

/** The launcher: onboarding until a registration is saved, then the dashboard. */
class NewMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null default means a missing value reaches hasRegistration as null.
        val deviceId = SharedPreferenceHelper.getSharedPreferenceString(this, "DEVICE_ID", null)
        val apiKey = SharedPreferenceHelper.getSharedPreferenceString(this, "API_KEY", null)
        if (!RegistrationChecks.hasRegistration(deviceId, apiKey)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            // finish leaves onboarding without this activity beneath it, and return skips
            // setContent.
            finish()
            return
        }
        setContent {
            TextbeeTheme {
                DashboardScreen()
            }
        }
    }
}
