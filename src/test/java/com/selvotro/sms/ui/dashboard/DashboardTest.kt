package com.selvotro.sms.ui.dashboard

import android.Manifest
import android.content.ClipboardManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.selvotro.sms.helpers.*
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.ui.main.NewMainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class DashboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = GatewayStub.shared
    private val deviceId = "0123456789abcdef01234567"
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[deviceId] = GatewayStub.Device(deviceId, "key", true)
        stub.config = JsonParser.parseString(
            """{"notices": [{"id": "n1", "level": "error", "text": "First notice"},
               {"id": "n2", "text": "Second notice", "actionLabel": "Read more", "actionUrl": "https://news.example/n2"}]}""",
        ).asJsonObject
        SharedPreferenceHelper.preferences(app).edit().putString("DEVICE_ID", deviceId).putString("API_KEY", "key")
            .putBoolean("RECEIVE_SMS_ENABLED", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo(),
        )
    }

    private fun launch() = ActivityScenario.launch(NewMainActivity::class.java).also { awaitServer() }

    private fun awaitServer() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun click(text: String) = node(text).performClick()
    private fun saved(key: String) = SharedPreferenceHelper.preferences(app).getBoolean(key, true)

    @Test
    fun showsNoticesPlanAndPermissionsAndSwitchesReachTheServerAndTheSavedFlags() {
        PermissionItems.markRequested(app, listOf(AppPermission.RECEIVE_SMS))
        launch()
        listOf("First notice", "Second notice", "Free", "Permission needed", "Receive SMS: needed to receive and forward SMS")
            .forEach { node(it).assertExists() }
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

        click("Gateway enabled")
        awaitServer()
        assertFalse(stub.devices.getValue(deviceId).enabled || saved("GATEWAY_ENABLED"))
        stub.apiKeys.clear()
        click("Gateway enabled")
        awaitServer()
        node("Gateway enabled").assertIsOff()
        node("Could not update the device (HTTP 401)").assertExists()

        click("Receive SMS")
        compose.waitForIdle()
        assertFalse(saved("RECEIVE_SMS_ENABLED"))
        node("Permission needed").assertDoesNotExist()
        node("Permission recommended").assertExists()
    }

    @Test
    fun simCopiesItsIdAndButtonsOpenTheirPages() {
        val scenario = launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        val sim = compose.onNodeWithText("Subscription ID: 7", substring = true)
        sim.performClick()
        assertEquals("7", "${clipboard.primaryClip?.getItemAt(0)?.text}")
        clipboard.clearPrimaryClip()
        sim.performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("7", "${clipboard.primaryClip?.getItemAt(0)?.text}")

        click("Grant")
        scenario.onActivity { assertTrue(Manifest.permission.RECEIVE_SMS in shadowOf(it).lastRequestedPermission.requestedPermissions) }

        shadowOf(app).clearNextStartedActivities()
        val pages = listOf("View plans", "Account", "Read more").map { click(it); shadowOf(app).nextStartedActivity.dataString }
        assertEquals(listOf("https://gateway.example/pricing?ref=android-dashboard", "https://portal.example/dashboard/account", "https://news.example/n2"), pages)
    }
}
