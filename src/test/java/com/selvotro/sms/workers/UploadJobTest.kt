package com.selvotro.sms.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.DeviceConfig
import com.selvotro.sms.helpers.DirectUpload
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 7 against the stand-in: the direct try, and the queued job as fallback. */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val stub = GatewayStub.shared
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val device = "0123456789abcdef01234567"

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[device] = GatewayStub.Device(device, "key", true)
        stub.config = JsonObject().apply { addProperty("directUploadEnabled", true) }
        DeviceConfig.save(context, DeviceConfig.parse(stub.config))
        SharedPreferenceHelper.setSharedPreferenceString(context, "DEVICE_ID", device)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun status(id: String, status: String, validated: Boolean): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val sms = SMSDTO().apply { smsId = id; this.status = status }
        DirectUpload.status(context, device, "key", sms)
        return SMSStatusUpdateWorker.workName(sms, false)
    }

    private fun job(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    private fun runJob(name: String): State {
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(job(name).id)
        return job(name).state
    }

    @Test
    fun statusGoesDirectOnceCancellingItsJob_andWithoutValidatedNetworkTheJobDeliversIt() {
        val sent = status("m1", "SENT", validated = true)
        val deadline = System.currentTimeMillis() + 5_000
        while (job(sent).state != State.CANCELLED && System.currentTimeMillis() < deadline) Thread.sleep(20)
        status("m1", "SENT", validated = true)
        Thread.sleep(200)
        assertEquals(State.CANCELLED, job(sent).state)
        // Only the constraints are met, so the job runs only if it has no delay.
        assertEquals(State.SUCCEEDED, runJob(status("m2", "DELIVERED", validated = false)))
        assertEquals(listOf("m1" to 1, "m2" to 1), stub.statuses.map { it["smsId"].asString to it["reportAttempt"].asInt })
    }

    @Test
    fun receivedJobForAnotherDeviceIsDropped() {
        val received = SMSDTO().apply { sender = "+15550100"; message = "hi"; receivedAtInMillis = 1L }
        SMSReceivedWorker.enqueueWork(context, "fedcba9876543210fedcba98", "key", received, "r", 0L, false)
        assertEquals(State.FAILED, runJob("r"))
        assertEquals(0, stub.requests.size)
    }
}
