package com.selvotro.sms.ui.settings

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvotro.sms.helpers.SMSFilterHelper
import com.selvotro.sms.helpers.SMSFilterHelper.FilterConfig
import com.selvotro.sms.helpers.SMSFilterHelper.FilterMode
import com.selvotro.sms.models.SMSFilterRule
import com.selvotro.sms.models.SMSFilterRule.FilterTarget
import com.selvotro.sms.models.SMSFilterRule.MatchType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SMSFilterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The test activity is not in the app's manifest: it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val lookups = AtomicInteger()

    private fun sim(slot: Int): SubscriptionInfo =
        SubscriptionInfoBuilder.newBuilder().setId(slot + 10).setSimSlotIndex(slot).setCarrierName("C$slot").buildSubscriptionInfo()

    /** Serves [lists] one per look-up; the first look-up waits for [release]. */
    private fun useSims(vararg lists: List<SubscriptionInfo>, release: CountDownLatch = CountDownLatch(0)) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val manager = object : SubscriptionManager(app) {
            override fun getActiveSubscriptionInfoList(): List<SubscriptionInfo> {
                val call = lookups.getAndIncrement()
                if (call == 0) release.await()
                return lists[minOf(call, lists.size - 1)]
            }
        }
        Shadow.extract<ShadowContextImpl>(app.baseContext)
            .setSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE, manager)
    }

    private fun awaitSims(vm: SMSFilterViewModel) = compose.waitUntil { vm.simState.value.let { it.detected && !it.refreshing } }

    @Test fun ruleAddedInTheDialogIsSavedForANewViewModel() {
        compose.setContent { SMSFilterScreen(onBack = {}) }
        compose.onNodeWithText("Add rule").performClick()
        compose.onNodeWithText("Pattern").performTextInput("  Promo ")
        compose.onNodeWithText("Contains").performClick()
        compose.onNodeWithText("Starts with").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Sender starts with \"Promo\"").assertExists()
        val saved = SMSFilterViewModel(app).config.value.rules
        assertEquals(listOf(SMSFilterRule("Promo", MatchType.STARTS_WITH, FilterTarget.SENDER, false)), saved)
    }

    @Test fun simSlotToggles() {
        useSims(listOf(sim(0), sim(1)))
        val vm = SMSFilterViewModel(app)
        vm.refreshSims()
        awaitSims(vm)
        assertTrue(vm.toggleSimSlot(0))
        // The only allowed SIM can't be switched off.
        assertFalse(vm.toggleSimSlot(1))
        assertEquals(listOf(1), SMSFilterViewModel(app).config.value.allowedSimSlots)
        assertTrue(vm.toggleSimSlot(0))
        assertEquals(listOf(0, 1), vm.config.value.allowedSimSlots)
    }

    @Test fun toggleDuringRefreshIsIgnoredAndAStaleRefreshDropped() {
        val release = CountDownLatch(1)
        useSims(listOf(sim(0), sim(1)), listOf(sim(1)), release = release)
        val vm = SMSFilterViewModel(app)
        vm.refreshSims()
        compose.waitUntil { lookups.get() == 1 }
        assertTrue(vm.toggleSimSlot(0))
        assertEquals(emptyList<Int>(), vm.config.value.allowedSimSlots)
        vm.refreshSims()
        awaitSims(vm)
        release.countDown()
        Thread.sleep(500)
        assertEquals(listOf(FilterSimOption(1, "C1")), vm.simState.value.sims)
    }

    @Test fun rulesUpdatedAndDeletedByIndex() {
        val vm = SMSFilterViewModel(app)
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { SMSFilterRule(it, MatchType.EXACT, FilterTarget.BOTH, true) }
        listOf(a, b, c).forEach(vm::addRule)
        vm.updateRule(1, d)
        vm.deleteRule(0)
        assertEquals(listOf(d, c), vm.config.value.rules)
        assertEquals(listOf(d, c), SMSFilterHelper.loadFilterConfig(app).rules)
    }

    private fun passes(rule: SMSFilterRule, sender: String, message: String = "", mode: FilterMode = FilterMode.ALLOW_LIST, slot: Int? = 0, enabled: Boolean = true, slots: List<Int> = emptyList()) =
        SMSFilterHelper.shouldForward(
            FilterConfig().apply { isEnabled = enabled; this.mode = mode; rules = mutableListOf(rule); allowedSimSlots = slots.toMutableList() },
            sender, message, slot,
        )

    @Test fun filterCheck() {
        val contains = SMSFilterRule("bank", MatchType.CONTAINS, FilterTarget.SENDER, false)
        assertTrue(passes(contains, "MyBANK1"))
        assertFalse(passes(contains, "shop", message = "bank"))
        assertTrue(passes(contains.copy(filterTarget = FilterTarget.MESSAGE), "shop", message = "a bank"))
        assertTrue(passes(contains.copy(filterTarget = FilterTarget.BOTH), "shop", message = "a bank"))
        assertTrue(passes(contains.copy(filterTarget = FilterTarget.BOTH), "bank"))
        assertFalse(passes(contains.copy(pattern = "Bank", caseSensitive = true), "bank"))
        val exact = contains.copy(matchType = MatchType.EXACT)
        assertTrue(passes(exact, "Bank"))
        assertFalse(passes(exact, "banks"))
        val starts = contains.copy(matchType = MatchType.STARTS_WITH)
        assertTrue(passes(starts, "bank1"))
        assertFalse(passes(starts, "1bank"))
        val ends = contains.copy(matchType = MatchType.ENDS_WITH)
        assertTrue(passes(ends, "1bank"))
        assertFalse(passes(ends, "bank1"))
        assertFalse(passes(contains, "bank", mode = FilterMode.BLOCK_LIST))
        assertTrue(passes(contains, "shop", mode = FilterMode.BLOCK_LIST))
        assertTrue(passes(contains, "shop", enabled = false, slots = listOf(1)))
        assertFalse(passes(contains, "bank", slots = listOf(1)))
        assertTrue(passes(contains, "bank", slot = 1, slots = listOf(1)))
    }
}
