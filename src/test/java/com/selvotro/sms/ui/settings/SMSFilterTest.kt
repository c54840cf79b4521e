/*
 * Tests the SMS filter settings under Robolectric in four ways. A Compose test drives the add-rule
 * dialog and reads the result back through a fresh view model. A second test swaps in a fake
 * SubscriptionManager to force two SIM refreshes to overlap. A third checks rule edits by index,
 * both in memory and in saved config. The last calls SMSFilterHelper's forward check and slot
 * toggle directly. Each view model made later in a test reads the config that earlier calls in
 * that test saved.
 */
package com.selvotro.sms.ui.settings

import android.Manifest
import android.content.Context
import android.telephony.*
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.selvotro.sms.helpers.SMSFilterHelper
import com.selvotro.sms.helpers.SMSFilterHelper.FilterConfig
import com.selvotro.sms.helpers.SMSFilterHelper.FilterMode
import com.selvotro.sms.models.SMSFilterRule
import com.selvotro.sms.models.SMSFilterRule.*
import com.selvotro.sms.ui.onboarding.OnboardingActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The SMS filter screen and view model; the filter check the receiver uses. */
@RunWith(RobolectricTestRunner::class)
class SMSFilterTest {
    /**
     * Besides hosting the screen, the rule supplies the waitUntil that the SIM test polls with
     * conditions outside the UI.
     */
    @get:Rule val compose = createAndroidComposeRule<OnboardingActivity>()
    private val app = RuntimeEnvironment.getApplication()

    @Test fun ruleAddedInTheDialogIsSavedForANewViewModel() {
        // An activity of the app's manifest hosts the screen in place of its own content.
        with(compose) {
            activity.setContent { SMSFilterScreen(onBack = {}) }
            onNodeWithText("Add rule").performClick()
            // The surrounding spaces are typed on purpose: the saved pattern is expected to be
            // trimmed to "Promo".
            onNodeWithText("Pattern").performTextInput("  Promo ")
            // Order matters. "Contains" is clicked before "Starts with", and the saved rule ends
            // up STARTS_WITH with target SENDER and case sensitivity off.
            listOf("Contains", "Starts with", "Save").forEach { onNodeWithText(it).performClick() }
            onNodeWithText("Sender starts with \"Promo\"").assertExists()
        }
        // A new view model on the same application proves the rule was saved, not just held in
        // screen state.
        assertEquals(listOf(SMSFilterRule("Promo", MatchType.STARTS_WITH, FilterTarget.SENDER, false)), SMSFilterViewModel(app).config.value.rules)
    }

    @Test fun toggleDuringRefreshIgnored_staleRefreshDropped_onlyAllowedSimKept() {
        // The first SIM look-up waits for the latch and sees two SIMs; later ones see slot 1 alone. Carrier names are blank.
        val release = CountDownLatch(1)
        // Counts lookups; the lookup numbered 0 blocks inside the override until release is
        // counted down.
        val lookups = AtomicInteger()
        // Builds subscriptions 10 and 11 in slots 0 and 1. The carrier name is blank, so the
        // expected label "C1" must come from the display name.
        val sims = listOf(0, 1).map { SubscriptionInfoBuilder.newBuilder().setId(it + 10).setSimSlotIndex(it).setCarrierName("").setDisplayName("C$it").buildSubscriptionInfo() }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Registers the override in the app's base context so the view model's lookup reaches it.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            object : SubscriptionManager(app) {
                override fun getActiveSubscriptionInfoList(): List<SubscriptionInfo> =
                    if (lookups.getAndIncrement() == 0) sims.also { release.await() } else sims.drop(1)
            },
        )
        val vm = SMSFilterViewModel(app)
        vm.refreshSims()
        // Waits until the first lookup has started and is blocked on the latch.
        compose.waitUntil { lookups.get() == 1 }
        // While that refresh is pending, the toggle reports true but leaves the slot list empty.
        // With SIMs 0 and 1 already known, the helper alone would give [1].
        assertTrue(vm.toggleSimSlot(0))
        assertEquals(emptyList<Int>(), vm.config.value.allowedSimSlots)
        vm.refreshSims()
        // The second refresh, which sees only slot 1, finishes while the first is still blocked.
        compose.waitUntil { !vm.simState.value.refreshing }
        release.countDown()
        // Gives the released, older lookup time to finish, so the next line shows its two-SIM
        // result was discarded.
        Thread.sleep(500)
        assertEquals(listOf(FilterSimOption(1, "C1")), vm.simState.value.sims)
        // With slot 1 the only detected SIM, the toggle is refused. A fresh view model still reads
        // the empty list.
        assertFalse(vm.toggleSimSlot(1))
        assertEquals(emptyList<Int>(), SMSFilterViewModel(app).config.value.allowedSimSlots)
    }

    @Test fun rulesUpdatedAndDeletedByIndex() {
        val vm = SMSFilterViewModel(app)
        val (a, b, c, d) = listOf("a", "b", "c", "d").map { SMSFilterRule(it, MatchType.EXACT, FilterTarget.BOTH, true) }
        // The steps give [a, b, c], then [a, d, c] after updating index 1, then [d, c] after
        // deleting index 0.
        listOf(a, b, c).forEach(vm::addRule)
        vm.updateRule(1, d)
        vm.deleteRule(0)
        assertEquals(listOf(listOf(d, c), listOf(d, c)), listOf(vm.config.value.rules, SMSFilterHelper.loadFilterConfig(app).rules))
    }

    @Test fun filterCheckAndSimToggle() {
        val rule = SMSFilterRule("bank", MatchType.CONTAINS, FilterTarget.SENDER, false)
        // Text after the first '|' is the message, and it is empty when there is no '|'. setup
        // runs last, so it can override mode, isEnabled or slots.
        fun passes(r: SMSFilterRule, sms: String, slot: Int = 0, setup: FilterConfig.() -> Unit = {}) =
            SMSFilterHelper.shouldForward(
                FilterConfig().apply { isEnabled = true; mode = FilterMode.ALLOW_LIST; rules = mutableListOf(r); setup() },
                sms.substringBefore('|'), sms.substringAfter('|', ""), slot,
            )
        // In an allow list an SMS ("sender|message") passes exactly when the rule matches.
        assertTrue(passes(rule, "MyBANK1"))
        // With target SENDER, a match in the message alone does not count.
        assertFalse(passes(rule, "shop|bank"))
        assertTrue(passes(rule.copy(filterTarget = FilterTarget.MESSAGE), "shop|a bank"))
        assertTrue(passes(rule.copy(filterTarget = FilterTarget.BOTH), "shop|a bank"))
        assertTrue(passes(rule.copy(filterTarget = FilterTarget.BOTH), "bank"))
        assertFalse(passes(rule.copy(pattern = "Bank", caseSensitive = true), "bank"))
        // In each pair the first text passes and the second fails. EXACT accepts "Bank" because
        // the rule ignores case.
        mapOf(MatchType.EXACT to listOf("Bank", "banks"), MatchType.STARTS_WITH to listOf("bank1", "1bank"), MatchType.ENDS_WITH to listOf("1bank", "bank1"))
            .forEach { (type, texts) -> assertEquals("$type", listOf(true, false), texts.map { passes(rule.copy(matchType = type), it) }) }
        // A block list reverses the outcome: a matching sender is stopped.
        assertFalse(passes(rule, "bank") { mode = FilterMode.BLOCK_LIST })
        assertTrue(passes(rule, "shop") { mode = FilterMode.BLOCK_LIST })
        // A disabled filter forwards even a non-matching sender from slot 0, which is outside the
        // allowed slots.
        assertTrue(passes(rule, "shop") { isEnabled = false; allowedSimSlots = mutableListOf(1) })
        // A matching rule does not bypass the slot check.
        assertFalse(passes(rule, "bank") { allowedSimSlots = mutableListOf(1) })
        assertTrue(passes(rule, "bank", slot = 1) { allowedSimSlots = mutableListOf(1) })
        // An empty slot list stands for every detected SIM.
        assertEquals(listOf(1), SMSFilterHelper.toggleSimSlot(emptyList(), listOf(0, 1), 0))
        // Adding slot 0 back to [1] gives [0, 1].
        assertEquals(listOf(0, 1), SMSFilterHelper.toggleSimSlot(listOf(1), listOf(0, 1), 0))
    }
}
