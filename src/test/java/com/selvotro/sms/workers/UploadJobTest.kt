package com.selvotro.sms.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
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

/** Job 7: status and received uploads, direct and through the queued job, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val stub = GatewayStub.shared
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val device = "0123456789abcdef01234567"
    private val workManager get() = WorkManager.getInstance(context)

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key"
        stub.devices[device] = GatewayStub.Device(device, "key", true)
        stub.config = JsonObject().apply { addProperty("directUploadEnabled", true) }
        DeviceConfig.save(context, DeviceConfig.parse(stub.config))
        SharedPreferenceHelper.setSharedPreferenceString(context, "DEVICE_ID", device)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The uploader is a process-wide singleton: drop the one an earlier test built on its context.
        DirectUpload::class.java.getDeclaredField("uploader").apply { isAccessible = true }.set(null, null)
    }

    private fun network(validated: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun sms(id: String, status: String) = SMSDTO().apply { smsId = id; this.status = status }

    private fun job(name: String) = workManager.getWorkInfosForUniqueWork(name).get().single()

    private fun reports() = stub.statuses.map { it["smsId"].asString to it["reportAttempt"].asInt }

    @Test
    fun statusGoesDirectOnceCancellingItsJob_andWithoutValidatedNetworkTheJobDeliversIt() {
        network(validated = true)
        val sent = SMSStatusUpdateWorker.workName(sms("m1", "SENT"), false)
        DirectUpload.status(context, device, "key", sms("m1", "SENT"))
        val deadline = System.currentTimeMillis() + 5_000
        while (job(sent).state != WorkInfo.State.CANCELLED && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(WorkInfo.State.CANCELLED, job(sent).state)
        DirectUpload.status(context, device, "key", sms("m1", "SENT"))
        Thread.sleep(200)
        assertEquals(WorkInfo.State.CANCELLED, job(sent).state)
        assertEquals(listOf("m1" to 1), reports())

        network(validated = false)
        DirectUpload.status(context, device, "key", sms("m2", "DELIVERED"))
        val delivered = job(SMSStatusUpdateWorker.workName(sms("m2", "DELIVERED"), false))
        // Only the constraints are met, not a delay: the job runs now because it has none.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(delivered.id)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(delivered.id).get()!!.state)
        assertEquals(listOf("m1" to 1, "m2" to 1), reports())
    }

    @Test
    fun receivedJobForAnotherDeviceIsDropped() {
        val received = SMSDTO().apply { sender = "+15550100"; message = "hi"; receivedAtInMillis = 1L }
        val id = SMSReceivedWorker.enqueueWork(context, "fedcba9876543210fedcba98", "key", received, "r", 0L, false)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(id).get()!!.state)
        assertEquals(0, stub.requests.size)
    }
}
