package com.selvotro.sms.helpers

import com.google.android.gms.common.ConnectionResult
import com.selvotro.sms.helpers.RegistrationChecks.DeviceRequest
import org.junit.Assert.assertEquals
import org.junit.Test

class RegistrationChecksTest {
    private val id = "0123456789abcdefABCDEF01"

    @Test
    fun deviceIdsAndRequests() {
        assertEquals(listOf(true, true, false, false), listOf(id, " $id\n", id.drop(1), id.drop(1) + "g").map { RegistrationChecks.isValidDeviceId(it) })
        val requests = listOf(
            RegistrationChecks.deviceRequest(true, "saved", returningUser = true, useExistingDeviceId = true, enteredDeviceId = "typed"),
            RegistrationChecks.deviceRequest(true, "", returningUser = false, useExistingDeviceId = false, enteredDeviceId = ""),
            RegistrationChecks.deviceRequest(false, "saved", returningUser = false, useExistingDeviceId = true, enteredDeviceId = ""),
            RegistrationChecks.deviceRequest(false, "saved", returningUser = false, useExistingDeviceId = true, enteredDeviceId = "typed"),
            RegistrationChecks.deviceRequest(false, "saved", returningUser = true, useExistingDeviceId = false, enteredDeviceId = "typed"),
        )
        assertEquals(listOf(DeviceRequest(true, "saved"), null, DeviceRequest(false), DeviceRequest(true, "typed"), DeviceRequest(true, "typed")), requests)
    }

    @Test
    fun deviceMatchingAndPlayServicesMessages() {
        assertEquals(listOf(false, false, false, true), listOf(null, "", "a", "b").map { RegistrationChecks.isForOtherDevice(it, "a") })
        assertEquals(listOf(true, true, false, false), listOf(null to "", "a" to "a", "a" to "", "b" to "a").map { RegistrationChecks.isCurrentDevice(it.first, it.second) })
        assertEquals(null, RegistrationChecks.playServicesMessage(ConnectionResult.SUCCESS))
        val codes = listOf(ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_UPDATING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
            ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID, ConnectionResult.NETWORK_ERROR)
        val messages = codes.map { RegistrationChecks.playServicesMessage(it) }
        assertEquals(messages[1], messages[2])
        assertEquals(5, messages.filterNotNull().toSet().size)
    }
}
