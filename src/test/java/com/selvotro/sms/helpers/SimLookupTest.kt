/*
 * Checks how SimLookup reads SIM details from an SMS broadcast and from the active subscriptions,
 * and how SimReport splits an operator code. Robolectric's subscription shadow lists one
 * subscription, id 3 in slot 0. READ_PHONE_STATE is granted partway through, so the same lookups
 * are seen without the permission and then with it.
 */
package com.selvotro.sms.helpers

import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimLookupTest {
    private val context = RuntimeEnvironment.getApplication()

    /** (subscription, slot, carrier, country, MCC, MNC) read from a broadcast with [extras]. */
    private fun received(vararg extras: Pair<String, Int>) =
        SimLookup.fromReceivedIntent(context, Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
            ?.run { listOf(subscriptionId, slotIndex, carrierName, countryIso, mcc, mnc) }

    @Test
    fun broadcastExtrasAndTheActiveSubscription() {
        val info = SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName(" C ")
            .setCountryIso("US").setMcc("310").setMnc("26").buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(info)
        // A broadcast without extras yields null.
        assertEquals(null, received())
        // A SUBSCRIPTION_INDEX of -1 gives way to the "subscription" extra, and "slot" is taken as
        // given. Without READ_PHONE_STATE, no carrier details are filled in.
        assertEquals(listOf(3, 1, null, null, null, null), received("android.telephony.extra.SUBSCRIPTION_INDEX" to -1, "subscription" to 3, "slot" to 1))
        // A valid SUBSCRIPTION_INDEX wins over the "subscription" extra.
        assertEquals(7, received("android.telephony.extra.SUBSCRIPTION_INDEX" to 7, "subscription" to 3)?.get(0))
        // Before the grant, the slot lookup returns null even though a subscription sits in slot
        // 0.
        assertEquals(null, SimLookup.activeSubscriptionIdForSlot(context, 0))
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(3, SimLookup.activeSubscriptionIdForSlot(context, 0))
        // With the permission, the carrier name is trimmed and the country lower-cased from the
        // matching subscription. SLOT_INDEX sets the slot.
        assertEquals(listOf(3, 1, "C", "us", "310", "26"), received("subscription" to 3, "android.telephony.extra.SLOT_INDEX" to 1))
        // Without any slot extra, the slot comes from the matching subscription, here 0.
        assertEquals(0, received("subscription" to 3)?.get(1))
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(3)
        assertEquals(3, SimLookup.defaultSmsSubscriptionId())
        // Six digits split 3 + 3, five digits after trimming split 3 + 2, and four digits are
        // refused.
        assertEquals(listOf("310" to "260", "310" to "26", null to null), listOf("310260", " 31026 ", "3102").map(SimReport::splitOperator))
    }
}
