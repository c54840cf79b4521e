package com.selvotro.sms.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.selvotro.sms.helpers.*
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.ui.main.NewMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

private const val ID = "0123456789abcdef01234567"

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = GatewayStub.shared
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += listOf("key-1", "key-2")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs on the main looper what the HTTP threads posted, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun saved(key: String) = SharedPreferenceHelper.getSharedPreferenceString(app, key, null)
    private fun launch(intent: Intent): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
        return activity
    }

    @Test
    fun newUserScansKeyRegistersAndEntersTheApp() {
        val main = Robolectric.buildActivity(NewMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val onboarding = launch(shadowOf(main).nextStartedActivity)
        click("Get Started")
        click("Open scanner")
        val scan = shadowOf(onboarding).nextStartedActivityForResult.intent
        shadowOf(onboarding).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "key-1"))
        click("Next →")
        waitUntil { shown("Setup complete") }
        assertEquals(stub.devices.keys.single(), saved("DEVICE_ID"))
        assertEquals("key-1", saved("API_KEY"))
        click("Turn on receive SMS")
        assertTrue(SharedPreferenceHelper.preferences(app).getBoolean("RECEIVE_SMS_ENABLED", false))
        click("Go to dashboard")
        val next = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertFalse(Robolectric.buildActivity(NewMainActivity::class.java, next).setup().get().isFinishing)
    }

    @Test
    fun returningUserErrorsSaveNothing() {
        launch(Intent(app, OnboardingActivity::class.java))
        click("Reconnect a device")
        click("Enter manually")
        type("API key", "key-1")
        type("Device ID", "not-a-device")
        click("Next →")
        waitUntil { shown(RegistrationChecks.INVALID_DEVICE_ID) }
        assertTrue(stub.requests.isEmpty())
        // Editing clears the error; the server refuses an id it doesn't know.
        compose.onNodeWithText("Device ID").performTextReplacement(ID)
        assertFalse(shown(RegistrationChecks.INVALID_DEVICE_ID))
        click("Next →")
        waitUntil { shown("HTTP 404") }
        assertEquals(null, saved("DEVICE_ID"))
    }

    @Test
    fun addApiKeyKeepsTheDeviceAndFinishes() {
        stub.devices[ID] = GatewayStub.Device(ID, "key-1", true)
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_ID", ID)
        SharedPreferenceHelper.setSharedPreferenceString(app, "API_KEY", "key-1")
        val dashboard = launch(Intent(app, NewMainActivity::class.java))
        compose.onNodeWithText("Add API key").performScrollTo().performClick()
        val activity = launch(shadowOf(dashboard).nextStartedActivity)
        click("Enter manually")
        type("API key", "key-2")
        click("Save API key")
        waitUntil { activity.isFinishing }
        assertEquals("key-2", saved("API_KEY"))
        assertEquals(ID, saved("DEVICE_ID"))
        assertEquals("key-2", stub.devices.values.single().apiKey)
    }
}
