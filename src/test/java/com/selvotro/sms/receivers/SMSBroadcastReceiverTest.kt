package com.selvotro.sms.receivers

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.selvotro.sms.helpers.SMSFilterHelper
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.models.SMSFilterRule
import com.selvotro.sms.stubs.GatewayStub
import com.selvotro.sms.workers.SMSReceivedWorker
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: an SMS_RECEIVED broadcast through the manifest receiver, the filter and the queued upload. */
@RunWith(RobolectricTestRunner::class)
class SMSBroadcastReceiverTest {
    private val stub = GatewayStub.shared
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val device = "0123456789abcdef01234567"

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[device] = GatewayStub.Device(device, "key", true)
        SharedPreferenceHelper.setSharedPreferenceString(app, "DEVICE_ID", device)
        SharedPreferenceHelper.setSharedPreferenceString(app, "API_KEY", "key")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private fun pdu(sender: String, text: String): ByteArray {
        val digits = sender.removePrefix("+")
        val address = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte(), *address.toByteArray(), 0, 8, 0x42, 0x10, 0x31, 0x21, 0x43, 0, 0, body.size.toByte()) + body
    }

    private fun receive(vararg parts: Pair<String, String>) {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", parts.map { pdu(it.first, it.second) }.toTypedArray<Any>())
                .putExtra("format", "3gpp")
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 7)
                .putExtra("android.telephony.extra.SLOT_INDEX", 1),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun jobs() = WorkManager.getInstance(app).getWorkInfosByTag(SMSReceivedWorker::class.java.name).get()

    @Test
    fun forwardsWhatTheFilterLetsThroughOnlyWhenReceiveSmsIsOn() {
        SMSFilterHelper.saveFilterConfig(app, SMSFilterHelper.FilterConfig().apply {
            isEnabled = true
            rules = mutableListOf(SMSFilterRule("+1555999", SMSFilterRule.MatchType.EXACT, SMSFilterRule.FilterTarget.SENDER, false))
            allowedSimSlots = mutableListOf(1)
        })
        receive("+1555100" to "off")
        assertEquals(0, jobs().size)

        SharedPreferenceHelper.preferences(app).edit().putBoolean("RECEIVE_SMS_ENABLED", true).commit()
        receive("+1555100" to "Your code ", "+1555999" to "spam", "+1555100" to "1234")
        jobs().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        val sms = stub.received.single()
        assertEquals("+1555100|Your code 1234|{\"subscriptionId\":7,\"slotIndex\":1}", "${sms["sender"].asString}|${sms["message"].asString}|${sms["simUsed"]}")
    }
}
