/*
 * Collects onboarding input, builds a registration request, sends it and saves the result on the
 * phone. The flags and the device id live in one StateFlow. The API key is Compose state, so text
 * fields can bind to it directly. startAddApiKey must run before submit for the add-key path,
 * since it sets the flag and supplies the stored device id. Each input setter clears the shown
 * error, and a successful submit stores the registration and then emits one event on saved.
 */
package com.selvotro.sms.ui.onboarding

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvotro.sms.ApiManagerKt
import com.selvotro.sms.helpers.RegistrationChecks
import com.selvotro.sms.helpers.SharedPreferenceHelper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the onboarding screens show. */
data class OnboardingState(
    val isAddingApiKey: Boolean = false,
    val isReturningUser: Boolean = false,
    val useExistingDeviceId: Boolean = false,
    val deviceId: String = "",
    val isBusy: Boolean = false,
    val error: String? = null,
)

/** Registers this phone with the user's API key and saves the registration. */
class OnboardingViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    /** The API key as typed or scanned. */
    var apiKey by mutableStateOf("")

    /** The saved device when a key is added to it. */
    private var storedDeviceId = ""

    /**
     * A buffered channel keeps events sent while no screen collects, and receiveAsFlow hands each
     * event to a single collector, so each save is delivered once.
     */
    private val savedEvents = Channel<Unit>(Channel.BUFFERED)

    /** Emits once each time a registration is saved. */
    val saved: Flow<Unit> = savedEvents.receiveAsFlow()

    fun startAddApiKey(deviceId: String) {
        storedDeviceId = deviceId
        _state.update { it.copy(isAddingApiKey = true) }
    }

    fun setReturningUser(returning: Boolean) = _state.update { it.copy(isReturningUser = returning, error = null) }

    fun setUseExistingDeviceId(use: Boolean) = _state.update { it.copy(useExistingDeviceId = use, error = null) }

    fun onDeviceIdChange(value: String) = _state.update { it.copy(deviceId = value, error = null) }

    /** The scanned text is the API key. */
    fun onQrScanned(code: String) {
        apiKey = code
        clearError()
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun submit() {
        val current = _state.value
        // A second tap while a request runs is ignored.
        if (current.isBusy) return
        val request = RegistrationChecks.deviceRequest(
            addingApiKey = current.isAddingApiKey,
            storedDeviceId = storedDeviceId,
            returningUser = current.isReturningUser,
            useExistingDeviceId = current.useExistingDeviceId,
            enteredDeviceId = current.deviceId.trim(),
        )
        // When a key is added, the id comes from the phone, so only an id the user entered is
        // checked for format.
        val enteredId = request?.deviceId?.takeUnless { current.isAddingApiKey }
        val error = when {
            // deviceRequest returning null leads to this message.
            request == null -> "No device is saved on this phone. Set up the device first."
            enteredId != null && !RegistrationChecks.isValidDeviceId(enteredId) -> RegistrationChecks.INVALID_DEVICE_ID
            else -> null
        }
        if (request == null || error != null) {
            _state.update { it.copy(error = error) }
            return
        }
        // Trimmed so that surrounding whitespace from pasting or scanning is neither sent nor
        // saved.
        val key = apiKey.trim()
        _state.update { it.copy(isBusy = true, error = null) }
        viewModelScope.launch {
            val failure = try {
                val response = ApiManagerKt.apiService.registerDevice(key, request)
                val device = response.body()
                if (response.isSuccessful && device != null) {
                    val context = getApplication<Application>()
                    // The id saved is the one the server returned, not the one typed.
                    SharedPreferenceHelper.setSharedPreferenceString(context, "DEVICE_ID", device.id)
                    SharedPreferenceHelper.setSharedPreferenceString(context, "API_KEY", key)
                    SharedPreferenceHelper.preferences(context).edit().putBoolean("GATEWAY_ENABLED", device.enabled).apply()
                    null
                } else {
                    "Registration failed (HTTP ${response.code()}). Check the API key and device ID."
                }
            } catch (e: Exception) {
                "Could not reach the server. Check your internet connection and try again."
            }
            // Busy is cleared before the event is sent, so the screen is idle when it reacts; the
            // exception's details are not shown to the user.
            _state.update { it.copy(isBusy = false, error = failure) }
            if (failure == null) savedEvents.send(Unit)
        }
    }
}
