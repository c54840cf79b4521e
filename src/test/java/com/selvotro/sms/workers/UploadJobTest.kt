/*
 * Tests SMS forwarding and the status and received uploads under Robolectric, using the shared
 * GatewayStub. setUp clears the stub, gives it one key and one device, and writes the same device
 * id and key to preferences. It also starts a test WorkManager with a synchronous executor, so
 * work runs inline once run() marks its constraints as met. Results are read from the stub's
 * recorded lists, and the first field starts the stub and sets its URL property before the app
 * makes any request.
 */
package com.selvotro.sms.workers

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.provider.Telephony
import androidx.work.*
import androidx.work.WorkInfo.State
import androidx.work.testing.*
import com.google.gson.JsonObject
import com.selvotro.sms.*
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.*
import com.selvotro.sms.models.SMSFilterRule
import com.selvotro.sms.models.SMSFilterRule.*
import com.selvotro.sms.stubs.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Forwarding received SMS and the status and received uploads, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val stub = GatewayStub.shared
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its 24 hex characters have the shape of the ids the stub's newId makes.
     */
    private val device = "0123456789abcdef01234567"

    @Before
    fun setUp() {
        // The stub is shared across tests, so records and config left by an earlier test are
        // cleared first.
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[device] = GatewayStub.Device(device, "key", true)
        // commit() writes synchronously, so receivers and workers read these values at once.
        SharedPreferenceHelper.preferences(app).edit().putString("DEVICE_ID", device).putString("API_KEY", "key").commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun jobs(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Meets the constraints of [jobs]: only a job without a start delay runs then. */
    private fun run(jobs: List<WorkInfo>) = jobs.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    /** An SMS_RECEIVED broadcast from SIM slot 1 (subscription 7): GSM SMS-DELIVER PDUs with UCS-2 bodies. */
    private fun receive(vararg parts: Pair<String, String>) {
        val pdus = parts.map { (sender, text) ->
            val digits = sender.removePrefix("+")
            // Packs digits two per byte with each pair swapped. "1555100" is padded to "1555100F",
            // split into 15, 55, 10 and 0F, and read as 0x51, 0x55, 0x01 and 0xF0.
            val address = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
            // The length byte below is this byte count: "Your code " has 10 characters and gives
            // 20 bytes.
            val body = text.toByteArray(Charsets.UTF_16BE)
            byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte(), *address.toByteArray(), 0, 8, 0x42, 0x10, 0x31, 0x21, 0x43, 0, 0, body.size.toByte()) + body
        }
        // The subscription and slot extras should come back as the simUsed JSON that the receiver
        // test expects.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
            .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 7).putExtra("android.telephony.extra.SLOT_INDEX", 1))
        // Runs the receiver on the main looper before receive returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun receiverForwardsWhatTheFilterLetsThroughOnlyWhenReceiveSmsIsOn() {
        // mode keeps its default. The outcome below requires that default to drop a matching
        // sender.
        SMSFilterHelper.saveFilterConfig(app, SMSFilterHelper.FilterConfig().apply {
            isEnabled = true
            rules = mutableListOf(SMSFilterRule("+1555999", MatchType.EXACT, FilterTarget.SENDER, false))
            allowedSimSlots = mutableListOf(1)
        })
        // RECEIVE_SMS_ENABLED is not set yet, so this SMS must not produce an upload.
        receive("+1555100" to "off")
        SharedPreferenceHelper.preferences(app).edit().putBoolean("RECEIVE_SMS_ENABLED", true).commit()
        // The parts from +1555100 are joined as "Your code 1234", and the +1555999 part is
        // filtered out.
        receive("+1555100" to "Your code ", "+1555999" to "spam", "+1555100" to "1234")
        run(WorkManager.getInstance(app).getWorkInfosByTag(SMSReceivedWorker::class.java.name).get())
        assertEquals("+1555100|Your code 1234|{\"subscriptionId\":7,\"slotIndex\":1}", stub.received.single().run { "${get("sender").asString}|${get("message").asString}|${get("simUsed")}" })
    }

    private fun network(vararg capabilities: Int) = app.getSystemService(ConnectivityManager::class.java)!!.let { manager ->
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also { capabilities.forEach(shadowOf(it)::addCapability) })
    }

    /**
     * Reports directly and returns the unique work name of the fallback job that this report
     * enqueues.
     */
    private fun status(id: String, status: String): String {
        val sms = SMSDTO().apply { smsId = id; this.status = status }
        DirectUpload.status(app, device, "key", sms)
        return SMSStatusUpdateWorker.workName(sms, false)
    }

    @Test
    fun statusGoesDirectOnceCancellingItsJob_andWithoutValidatedNetworkTheJobDeliversIt() {
        stub.config = JsonObject().apply { addProperty("directUploadEnabled", true) }
        // Direct upload is turned on by the locally saved device config, not by the served copy.
        DeviceConfig.save(app, DeviceConfig.parse(stub.config))
        network(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        val sent = status("m1", "SENT")
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s, because the job is cancelled only after the direct upload succeeds.
        while (jobs(sent).single().state != State.CANCELLED && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // A repeated identical report must not upload again: m1 appears once below, with
        // reportAttempt 1.
        status("m1", "SENT")
        Thread.sleep(200)
        assertEquals(State.CANCELLED, jobs(sent).single().state)
        // Without VALIDATED, the direct path is skipped and the job delivers m2 when run.
        network(NET_CAPABILITY_INTERNET)
        run(jobs(status("m2", "DELIVERED")))
        assertEquals(listOf("m1" to 1, "m2" to 1), stub.statuses.map { it["smsId"].asString to it["reportAttempt"].asInt })
    }

    @Test
    fun receivedJobForAnotherDeviceIsDropped() {
        // The stored DEVICE_ID differs from this id, so the job fails without sending any request.
        SMSReceivedWorker.enqueueWork(app, "fedcba9876543210fedcba98", "key", SMSDTO(), "r", 0L, false)
        run(jobs("r"))
        assertEquals(State.FAILED, jobs("r").single().state)
        assertEquals(0, stub.requests.size)
    }

    @Test
    fun servicesSendTheClientHeaderAndTheKey() = runBlocking {
        ApiManagerKt.apiService.getCurrentSubscription("key")
        ApiManager.getApiService().sendReceivedSMS(device, "key", SMSDTO()).execute()
        ApiManager.getDirectApiService().updateSMSStatus(device, "key", SMSDTO()).execute()
        val clients = stub.requests.map { it.getHeader("x-sdk-client")!! }
        // All three services must send one identical client header.
        assertEquals(1, clients.toSet().size)
        assertTrue(clients[0].endsWith("-android/${BuildConfig.VERSION_NAME}"))
        assertEquals(List(3) { "key" }, stub.requests.map { it.getHeader("x-api-key") })
    }
}
