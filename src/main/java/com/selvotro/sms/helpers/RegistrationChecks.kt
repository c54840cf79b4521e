package com.selvotro.sms.helpers

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Decisions for the registration flow.
 *
 * Apart from the Google Play services check, everything in this file is a
 * plain function that just takes values and gives back a value. It never
 * touches storage, the clock, the network or an activity, so the logic
 * can run on the JVM without Android.
 *
 * The activities and services only *call* these functions to choose a
 * request, a redirect or a message. They hold no decision of their own.
 */
object RegistrationChecks {

    /**
     * Matching runs on the trimmed input, so an id pasted with surrounding spaces or a trailing
     * newline still passes. Uppercase A-F is accepted too.
     */
    private val DEVICE_ID_PATTERN = Regex("^[0-9a-fA-F]{24}$")

    /**
     * One shown string per cause, so wording cannot drift between screens.
     * The first is shown whenever the phone's Google Play services (the
     * thing that gives us a push address) is unusable.
     */
    const val PUSH_TOKEN_FAILED =
        "Could not connect to Google Play services. Check your internet " +
        "connection and try again."
    const val INVALID_DEVICE_ID =
        "This Device ID is not valid. A Device ID has 24 characters, only " +
        "0-9 and a-f. Copy it from your textbee dashboard."

    /** A valid textbee device id: exactly 24 characters, only 0-9 and a-f. */
    @JvmStatic
    fun isValidDeviceId(id: String): Boolean = DEVICE_ID_PATTERN.matches(id.trim())

    /**
     * A push to a *different* device than the stored id must be refused,
     * otherwise a push meant for device A would be sent by device B. A
     * push with no device id is not treated as for another device.
     */
    fun isForOtherDevice(pushDeviceId: String?, storedDeviceId: String?): Boolean =
        !pushDeviceId.isNullOrEmpty() && pushDeviceId != storedDeviceId

    /**
     * Does an old job's device id still match the stored id? null means
     * the job did not record an id at all and counts as current.
     * Everything here compares the same way: exact string equality, a
     * missing stored id never matches.
     */
    @JvmStatic
    fun isCurrentDevice(workDeviceId: String?, storedDeviceId: String?): Boolean =
        workDeviceId == null || (!storedDeviceId.isNullOrEmpty() && workDeviceId == storedDeviceId)

    /** True when a phone still holds both saved values. */
    @JvmStatic
    fun hasRegistration(deviceId: String?, apiKey: String?): Boolean =
        !deviceId.isNullOrEmpty() && !apiKey.isNullOrEmpty()

    /**
     * What to send as deviceId in the API-key request, or null when a key
     * is being added but no device id is saved. Adding a key always stays
     * on the saved phone.
     */
    fun deviceRequest(
        addingApiKey: Boolean,
        storedDeviceId: String,
        returningUser: Boolean,
        useExistingDeviceId: Boolean,
        enteredDeviceId: String
    ): DeviceRequest? = when {
        // When adding a key, the entered id and the returning-user choice are ignored. An empty
        // saved id gives null rather than a request with an empty deviceId, so the caller must
        // handle null.
        addingApiKey -> storedDeviceId.ifEmpty { null }?.let { DeviceRequest(false, it) }

        // A new user gets a fresh device unless they chose an existing one and typed an id.
        // Choosing existing with a blank entry also creates a new device.
        !returningUser && (!useExistingDeviceId || enteredDeviceId.isEmpty()) -> DeviceRequest(true)

        else -> DeviceRequest(false, enteredDeviceId)
    }

    /** The device choice sent with the API-key request. */
    data class DeviceRequest(val createNewDevice: Boolean, val deviceId: String? = null)

    /**
     * What the phone's Google Play services is telling us, if that stops
     * us getting a push, so the activities can say so instead of waiting
     * silently. Null means it is fine, or we could not check.
     */
    @JvmStatic
    fun playServicesProblem(context: Context): String? = try {
        playServicesMessage(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context))
    } catch (_: Exception) {
        // Any failure while checking, not only a missing library, is reported as "no known
        // problem". pushTokenFailureMessage then falls back to the generic PUSH_TOKEN_FAILED text.
        null
    }

    /** The message for a push that just did not arrive, plus why if we can tell. */
    @JvmStatic
    fun pushTokenFailureMessage(context: Context): String =
        playServicesProblem(context) ?: PUSH_TOKEN_FAILED

    /**
     * Maps the phone's Google Play Services status (a ConnectionResult
     * result code) to the important thing to tell the user. Every status
     * other than success produces a message.
     */
    @JvmStatic
    fun playServicesMessage(status: Int): String? = when (status) {
        // Null here is what lets pushTokenFailureMessage use its generic text when the services
        // report success.
        ConnectionResult.SUCCESS ->
            null

        ConnectionResult.SERVICE_MISSING ->
            "This phone does not have Google Play services. textbee needs it " +
            "to get messages to send, so it cannot work on this phone."

        // Both statuses lead to the same advice, updating from the Play Store. Splitting them
        // would need a second message.
        ConnectionResult.SERVICE_UPDATING,
        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ->
            "Google Play services is out of date on this phone. Update it in " +
            "the Play Store, then try again."

        ConnectionResult.SERVICE_DISABLED ->
            "Google Play services is turned off on this phone. Turn it on in " +
            "Settings > Apps, then try again."

        ConnectionResult.SERVICE_INVALID ->
            "Google Play services on this phone is not genuine or is damaged. " +
            "Reinstall or update it from the Play Store, then try again."

        else ->
            "Google Play services is not ready on this phone. Restart the " +
            "phone and try again."
    }
}
