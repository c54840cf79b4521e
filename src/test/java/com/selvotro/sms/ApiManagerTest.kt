package com.selvotro.sms

import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.RegistrationChecks
import com.selvotro.sms.stubs.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private val stub = GatewayStub.shared

    @Before
    fun setUp() {
        stub.reset()
        stub.apiKeys += "key-1"
    }

    @Test
    fun registersAndUploadsWithClientHeaderAndKey() = runBlocking {
        val device = ApiManagerKt.apiService.registerDevice("key-1", RegistrationChecks.DeviceRequest(false)).body()!!
        assertEquals(setOf(device.id), stub.devices.keys)

        val sms = SMSDTO().apply { sender = "+15550001"; message = "hello" }
        val code = ApiManager.getDirectApiService().sendReceivedSMS(device.id, "key-1", sms).execute().code()
        assertEquals(201, code)
        assertEquals("hello", stub.received.single().get("message").asString)
        stub.requests.forEach {
            assertEquals("textbee-android/" + BuildConfig.VERSION_NAME, it.getHeader("x-sdk-client"))
            assertEquals("key-1", it.getHeader("x-api-key"))
        }
    }

    @Test
    fun wrongKeyGets401() = runBlocking {
        assertEquals(401, ApiManagerKt.apiService.registerDevice("wrong", RegistrationChecks.DeviceRequest(false)).code())
        assertEquals(401, ApiManager.getApiService().sendReceivedSMS("a", "wrong", SMSDTO()).execute().code())
    }
}
