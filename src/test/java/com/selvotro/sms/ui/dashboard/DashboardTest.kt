package com.selvotro.sms.ui.dashboard

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.selvotro.sms.helpers.AppPermission
import com.selvotro.sms.helpers.PermissionItems
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.ui.main.NewMainActivity
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class DashboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = GatewayStub.shared
    private val deviceId = "0123456789abcdef01234567"
    private lateinit var app: Application

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[deviceId] = GatewayStub.Device(deviceId, "key", true)
        stub.config = JsonParser.parseString(
            """{"notices": [{"id": "n1", "level": "error", "text": "First notice"},
               {"id": "n2", "text": "Second notice", "actionLabel": "Read more", "actionUrl": "https://news.example/n2"}]}""",
        ).asJsonObject
        app = ApplicationProvider.getApplicationContext()
        SharedPreferenceHelper.preferences(app).edit().putString("DEVICE_ID", deviceId).putString("API_KEY", "key")
            .putBoolean("RECEIVE_SMS_ENABLED", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo(),
        )
    }

    private fun launch(): ActivityScenario<NewMainActivity> =
        ActivityScenario.launch(NewMainActivity::class.java).also { awaitServer() }

    private fun awaitServer() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun showsNoticesPlanAndPermissionsAndSwitchesReachTheServerAndTheSavedFlags() {
        PermissionItems.markRequested(app, listOf(AppPermission.RECEIVE_SMS))
        launch()
        compose.onNodeWithText("First notice").assertExists()
        compose.onNodeWithText("Second notice").assertExists()
        compose.onNodeWithText("Free").assertExists()
        compose.onNodeWithText("Permission needed").assertExists()
        compose.onNodeWithText("Receive SMS: needed to receive and forward SMS").assertExists()

        compose.onAllNodesWithContentDescription("Close notice")[0].performClick()
        compose.onNodeWithText("First notice").assertDoesNotExist()
        compose.onNodeWithContentDescription("Refresh Button").performClick()
        awaitServer()
        compose.onNodeWithText("First notice").assertDoesNotExist()
        compose.onNodeWithText("Second notice").assertExists()

        // Requested before, no rationale: Android won't ask again.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("Open settings").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)

        compose.onNodeWithText("Gateway enabled").performClick()
        awaitServer()
        assertFalse(stub.devices.getValue(deviceId).enabled)
        assertFalse(SharedPreferenceHelper.preferences(app).getBoolean("GATEWAY_ENABLED", true))
        stub.apiKeys.clear()
        compose.onNodeWithText("Gateway enabled").performClick()
        awaitServer()
        compose.onNodeWithText("Gateway enabled").assertIsOff()
        compose.onNodeWithText("Could not update the device (HTTP 401)").assertExists()

        compose.onNodeWithText("Receive SMS").performClick()
        compose.waitForIdle()
        assertFalse(SharedPreferenceHelper.preferences(app).getBoolean("RECEIVE_SMS_ENABLED", true))
        compose.onNodeWithText("Permission needed").assertDoesNotExist()
        compose.onNodeWithText("Permission recommended").assertExists()
    }

    @Test
    fun simCopiesItsIdAndButtonsOpenTheirPages() {
        val scenario = launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        compose.onNodeWithText("Subscription ID: 7", substring = true).performClick()
        assertEquals("7", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        clipboard.clearPrimaryClip()
        compose.onNodeWithText("Subscription ID: 7", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("7", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        compose.onNodeWithText("Grant").performClick()
        scenario.onActivity {
            assertTrue(Manifest.permission.RECEIVE_SMS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }

        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("Add API key").performClick()
        val addKey = nextStarted()
        assertEquals(OnboardingActivity::class.java.name, addKey.component?.className)
        assertTrue(addKey.getBooleanExtra("add_api_key", false))
        compose.onNodeWithText("View plans").performClick()
        assertTrue(nextStarted().dataString!!.contains("/pricing"))
        compose.onNodeWithText("Account").performClick()
        assertTrue(nextStarted().dataString!!.contains("/account"))
        compose.onNodeWithText("Read more").performClick()
        assertEquals("https://news.example/n2", nextStarted().dataString)
    }
}
