package com.selvotro.sms.helpers

import com.google.android.gms.common.ConnectionResult
import com.selvotro.sms.helpers.RegistrationChecks.DeviceRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class RegistrationChecksTest {
    @Test
    fun deviceIdsAndRequests() {
        val id = "0123456789abcdefABCDEF01"
        assertEquals(listOf(true, true, false, false), listOf(id, " $id\n", id.drop(1), id.drop(1) + "g").map(RegistrationChecks::isValidDeviceId))
        // (adding a key, saved id, returning user, use an existing id, typed id)
        val requests = listOf(
            RegistrationChecks.deviceRequest(true, "saved", true, true, "typed"),
            RegistrationChecks.deviceRequest(true, "", false, false, ""),
            RegistrationChecks.deviceRequest(false, "saved", false, true, ""),
            RegistrationChecks.deviceRequest(false, "saved", false, true, "typed"),
            RegistrationChecks.deviceRequest(false, "saved", true, false, "typed"),
        )
        assertEquals(listOf(DeviceRequest(true, "saved"), null, DeviceRequest(false), DeviceRequest(true, "typed"), DeviceRequest(true, "typed")), requests)
    }

    @Test
    fun deviceMatchingAndPlayServicesMessages() {
        assertEquals(listOf(false, false, false, true), listOf(null, "", "a", "b").map { RegistrationChecks.isForOtherDevice(it, "a") })
        assertEquals(listOf(true, true, false, false), listOf(null to "", "a" to "a", "a" to "", "b" to "a").map { RegistrationChecks.isCurrentDevice(it.first, it.second) })
        val messages = listOf(ConnectionResult.SUCCESS, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_UPDATING,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID, 99)
            .map(RegistrationChecks::playServicesMessage)
        assertEquals(listOf(null, messages[2]), listOf(messages[0], messages[3]))
        assertEquals(6, messages.toSet().size)
    }
}
