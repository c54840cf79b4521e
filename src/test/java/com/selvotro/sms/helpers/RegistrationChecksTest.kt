/*
 * Checks the pure rules in RegistrationChecks: the device-id format, which device a registration
 * request names, how a job or message is matched against the stored device, and the Play services
 * texts, including the one used when no push token can be had.
 */
package com.selvotro.sms.helpers

import com.google.android.gms.common.ConnectionResult
import com.selvotro.sms.helpers.RegistrationChecks.DeviceRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationChecksTest {
    @Test
    fun deviceIdsAndRequests() = with(RegistrationChecks) {
        val id = "0123456789abcdefABCDEF01"
        // A valid id is 24 hex characters in either case, with surrounding whitespace allowed. 23
        // characters, or a non-hex "g", fail.
        assertEquals(listOf(true, true, false, false), listOf(id, " $id\n", id.drop(1), id.drop(1) + "g").map { isValidDeviceId(it) })
        // (adding a key, saved id, returning user, use an existing id, typed id)
        val requests = listOf(
            deviceRequest(true, "saved", true, true, "typed"),
            deviceRequest(true, "", false, false, ""),
            deviceRequest(false, "saved", false, true, ""),
            deviceRequest(false, "saved", false, true, "typed"),
            deviceRequest(false, "saved", true, false, "typed"),
        )
        // Adding a key with a saved id reuses that id. Adding a key with nothing saved and nothing
        // typed gives null. Without adding a key, an empty typed id asks for a new device, and a
        // typed id is used as it stands.
        assertEquals(listOf(DeviceRequest(false, "saved"), null, DeviceRequest(true), DeviceRequest(false, "typed"), DeviceRequest(false, "typed")), requests)
    }

    @Test
    fun deviceMatchingAndPlayServicesMessages() = with(RegistrationChecks) {
        // isForOtherDevice is true only for a non-empty id that differs from the stored one. For
        // isCurrentDevice, a missing job id counts as current when nothing is stored, but an id
        // does not.
        assertEquals(listOf(false, false, false, true), listOf(null, "", "a", "b").map { isForOtherDevice(it, "a") })
        assertEquals(listOf(true, true, false, false), listOf(null to "", "a" to "a", "a" to "", "b" to "a").map { isCurrentDevice(it.first, it.second) })
        val messages = listOf(ConnectionResult.SUCCESS, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_UPDATING,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID, 99)
            .map { playServicesMessage(it) }
        // One text per status, but success has none and both update statuses share one.
        assertEquals(listOf(null, messages[2], 6), listOf(messages[0], messages[3], messages.toSet().size))
    }

    @Test
    fun pushTokenFailureNamesThePlayServicesProblem() {
        // Play services here answer SERVICE_INVALID.
        val message = RegistrationChecks.pushTokenFailureMessage(RuntimeEnvironment.getApplication())
        assertEquals(RegistrationChecks.playServicesMessage(ConnectionResult.SERVICE_INVALID), message)
    }
}
