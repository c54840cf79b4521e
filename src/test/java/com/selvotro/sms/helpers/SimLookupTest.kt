package com.selvotro.sms.helpers

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimLookupTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun received(vararg extras: Pair<String, Int>) =
        SimLookup.fromReceivedIntent(context, Intent().apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun broadcastExtrasAndTheActiveSubscription() {
        val info = SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName(" Carrier ")
            .setCountryIso("US").setMcc("310").setMnc("26").buildSubscriptionInfo()
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(manager).setActiveSubscriptionInfos(info)
        assertNull(received())
        val first = received("android.telephony.extra.SUBSCRIPTION_INDEX" to -1, "subscription" to 3, "slot" to 1)!!
        assertEquals(listOf(3, 1, null), listOf(first.subscriptionId, first.slotIndex, first.carrierName))
        assertEquals(7, received("android.telephony.extra.SUBSCRIPTION_INDEX" to 7, "subscription" to 3)?.subscriptionId)
        assertNull(SimLookup.activeSubscriptionIdForSlot(context, 0))

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(3, SimLookup.activeSubscriptionIdForSlot(context, 0))
        val granted = received("subscription" to 3, "android.telephony.extra.SLOT_INDEX" to 1)!!
        assertEquals(listOf<Any?>(1, "Carrier", "us", "310", "26"), granted.run { listOf(slotIndex, carrierName, countryIso, mcc, mnc) })
        assertEquals(0, received("subscription" to 3)?.slotIndex)
    }

    @Test
    fun operatorSplit() {
        assertEquals(listOf("310" to "260", "310" to "26", null to null, null to "26"),
            listOf("310260", " 31026 ", "3102", "31a26").map { SimReport.splitOperator(it) })
    }
}
