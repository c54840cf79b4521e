/*
 * Drives the app's activities under Robolectric against GatewayStub, whose device, key, config and
 * request tables the tests fill and then inspect. Each test resets the stub, clicks Compose nodes
 * by their text, and lets the main looper run what HTTP threads posted. It then checks the screen,
 * the saved SharedPreferences and the stub's state. dashboard() sets up a registered device, two
 * notices and a SIM before it opens the main screen.
 */
package com.selvotro.sms.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import com.selvotro.sms.helpers.*
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.ui.main.NewMainActivity
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * 24 hex characters, so the id passes the device-id format check.
 */
private const val ID = "0123456789abcdef01234567"

/** The app's activities against the stand-in: start, onboarding, add API key, dashboard. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One stub is shared by every test, so setUp must reset it before each one.
     */
    private val stub = GatewayStub.shared
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stub.reset()
        // Only these keys are accepted. Clearing the list later makes every device call fail with
        // 401.
        stub.apiKeys += listOf("key-1", "key-2")
    }

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun click(text: String) = node(text).performClick()
    private fun type(field: String, text: String) = node(field).performTextInput(text)
    /**
     * Unlike node(), this tolerates zero or several matches, and it matches substrings.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun saved(key: String) = SharedPreferenceHelper.getSharedPreferenceString(app, key, null)
    /**
     * The default is true, so a false result means the flag really was written as false.
     */
    private fun flag(key: String) = SharedPreferenceHelper.preferences(app).getBoolean(key, true)

    /** Runs on the main looper what the HTTP threads posted, until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Waits until no indeterminate progress indicator is left, that is, until no server call is
     * shown as pending.
     */
    private fun awaitServer() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    private fun launch(intent: Intent): Activity {
        lateinit var activity: Activity
        // onActivity runs before launch returns here, so activity is set by the time it is
        // returned.
        ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
        return activity
    }

    /** The dashboard of a registered device with receive SMS on, a SIM, and a config that holds two notices. */
    private fun dashboard(): Activity {
        stub.devices[ID] = GatewayStub.Device(ID, "key-1", true)
        stub.config = JsonParser.parseString(
            """{"notices":[{"id":"n1","level":"error","text":"First notice"},
               {"id":"n2","text":"Second notice","actionLabel":"Read more","actionUrl":"https://news.example/n2"}]}""",
        ).asJsonObject
        // Written synchronously before launch, so the main activity starts as a registered device
        // with receive SMS on.
        SharedPreferenceHelper.preferences(app).edit().putString("DEVICE_ID", ID).putString("API_KEY", "key-1")
            .putBoolean("RECEIVE_SMS_ENABLED", true).commit()
        // The permission lets the app list the SIM with subscription 7 that the dashboard shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo(),
        )
        return launch(Intent(app, NewMainActivity::class.java)).also { awaitServer() }
    }

    @Test
    fun newUserScansKeyRegistersAndEntersTheApp() {
        // With nothing saved, the launcher activity hands over to onboarding, and onboarding's
        // intent is taken from the started-activity queue.
        val main = Robolectric.buildActivity(NewMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val onboarding = launch(shadowOf(main).nextStartedActivity)
        click("Get Started")
        click("Open scanner")
        // The scanner's start is captured and answered with a result that carries key-1.
        val scan = shadowOf(onboarding).nextStartedActivityForResult.intent
        shadowOf(onboarding).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "key-1"))
        click("Next →")
        waitUntil { shown("Setup complete") }
        // Registration created exactly one device on the stub, and that device's id is the one
        // saved.
        assertEquals(stub.devices.keys.single(), saved("DEVICE_ID"))
        assertEquals("key-1", saved("API_KEY"))
        click("Turn on receive SMS")
        assertTrue(SharedPreferenceHelper.preferences(app).getBoolean("RECEIVE_SMS_ENABLED", false))
        click("Go to dashboard")
        // generateSequence stops at the first null, so this drains the started-activity queue down
        // to its last intent.
        val next = generateSequence { shadowOf(app).nextStartedActivity }.last()
        // Now that credentials are saved, the main activity stays open instead of forwarding to
        // onboarding.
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
        // The malformed id is caught before any request reaches the stub.
        waitUntil { shown(RegistrationChecks.INVALID_DEVICE_ID) }
        assertTrue(stub.requests.isEmpty())
        // Editing clears the error; the server refuses an id it doesn't know.
        node("Device ID").performTextReplacement(ID)
        assertFalse(shown(RegistrationChecks.INVALID_DEVICE_ID))
        click("Next →")
        // The stub does not know this id and answers 404, and no device id is saved.
        waitUntil { shown("HTTP 404") }
        assertEquals(null, saved("DEVICE_ID"))
    }

    @Test
    fun addApiKeyKeepsTheDeviceAndFinishes() {
        dashboard()
        // Clears earlier starts, so that nextStartedActivity is the one opened by the Add API key
        // button.
        shadowOf(app).clearNextStartedActivities()
        click("Add API key")
        val activity = launch(shadowOf(app).nextStartedActivity)
        click("Enter manually")
        type("API key", "key-2")
        click("Save API key")
        waitUntil { activity.isFinishing }
        // The new key replaces the old one, the device id stays, and the stub's device now holds
        // key-2.
        assertEquals(listOf("key-2", ID), listOf(saved("API_KEY"), saved("DEVICE_ID")))
        assertEquals("key-2", stub.devices.values.single().apiKey)
    }

    @Test
    fun dashboardShowsNoticesPlanAndPermissionsAndSwitchesReachTheServerAndTheSavedFlags() {
        // Marking RECEIVE_SMS as already requested is what makes the missing grant below show
        // "Open settings".
        PermissionItems.markRequested(app, listOf(AppPermission.RECEIVE_SMS))
        dashboard()
        listOf("First notice", "Second notice", "Free", "Permission needed", "Receive SMS: needed to receive and forward SMS")
            .forEach { node(it).assertExists() }
        // The closed notice must stay hidden after a refresh that fetches the same config again.
        compose.onAllNodesWithContentDescription("Close notice")[0].performClick()
        node("First notice").assertDoesNotExist()
        compose.onNodeWithContentDescription("Refresh Button").performClick()
        awaitServer()
        node("First notice").assertDoesNotExist()
        node("Second notice").assertExists()

        // Requested before, no rationale: Android won't ask again.
        shadowOf(app).clearNextStartedActivities()
        click("Open settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Switching the gateway off updates both the stub's device and the saved GATEWAY_ENABLED
        // flag.
        click("Gateway enabled")
        awaitServer()
        assertFalse(stub.devices.getValue(ID).enabled || flag("GATEWAY_ENABLED"))
        // With no accepted keys, the stub answers 401. The switch stays off and the error text
        // carries the code.
        stub.apiKeys.clear()
        click("Gateway enabled")
        awaitServer()
        node("Gateway enabled").assertIsOff()
        node("Could not update the device (HTTP 401)").assertExists()

        // Turning receive SMS off turns the RECEIVE_SMS entry from needed into recommended.
        click("Receive SMS")
        compose.waitForIdle()
        assertFalse(flag("RECEIVE_SMS_ENABLED"))
        node("Permission needed").assertDoesNotExist()
        node("Permission recommended").assertExists()
    }

    @Test
    fun dashboardSimCopiesItsIdAndButtonsOpenTheirPages() {
        val activity = dashboard()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Both a click and the raw OnClick semantics action copy the subscription id to the
        // clipboard.
        val sim = compose.onNodeWithText("Subscription ID: 7", substring = true)
        sim.performClick()
        assertEquals("7", "${clipboard.primaryClip?.getItemAt(0)?.text}")
        clipboard.clearPrimaryClip()
        sim.performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("7", "${clipboard.primaryClip?.getItemAt(0)?.text}")

        shadowOf(app).clearNextStartedActivities()
        // Each button starts an activity, and the data URI of its intent is compared.
        val pages = listOf("View plans", "Account", "Read more").map { click(it); shadowOf(app).nextStartedActivity.dataString }
        assertEquals(listOf("https://gateway.example/pricing?ref=android-dashboard", "https://portal.example/dashboard/account", "https://news.example/n2"), pages)

        // With no SIM or linked notice listed, a refusal without rationale still turns Grant into Open settings.
        stub.config = JsonObject()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos()
        compose.onNodeWithContentDescription("Refresh Button").performClick()
        awaitServer()
        click("Grant")
        // Grant goes through the activity's permission request. Answering that request with a
        // denial, without a rationale, turns the button into Open settings.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECEIVE_SMS in request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        node("Open settings").assertExists()
    }
}
