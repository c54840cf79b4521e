/*
 * Keeps the dashboard's whole state in one StateFlow, filled from two sources: values saved on the
 * phone, read by reloadLocal, and the server's device config and subscription, fetched by refresh.
 * Creating the view model starts refresh at once. refresh always calls reloadLocal first, so saved
 * values show while the requests run. toggleGateway shows the new switch value before the server
 * answers and restores the old one if the call fails. The busy and error fields are set when a
 * request starts and settled when it ends.
 */
package com.selvotro.sms.ui.dashboard

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvotro.sms.ApiManagerKt
import com.selvotro.sms.TextbeeUtils
import com.selvotro.sms.dtos.SimUsedDTO
import com.selvotro.sms.dtos.UpdateDeviceInputDTO
import com.selvotro.sms.helpers.AppNotice
import com.selvotro.sms.helpers.AppPermission
import com.selvotro.sms.helpers.DeviceConfig
import com.selvotro.sms.helpers.Notices
import com.selvotro.sms.helpers.PermissionItem
import com.selvotro.sms.helpers.PermissionItems
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.helpers.SimLookup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class DashboardState(
    val deviceId: String = "",
    val gatewayEnabled: Boolean = true,
    val receiveSmsEnabled: Boolean = false,
    val notices: List<AppNotice> = emptyList(),
    val permissions: List<PermissionItem> = emptyList(),
    val planName: String? = null,
    val planFree: Boolean = false,
    val sims: List<SimUsedDTO> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)

/** State of the dashboard: the saved switches and device, the server's config and plan, the SIMs. */
class DashboardViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The only writable copy of the state; each change goes through update with copy, so fields
     * not named keep their values.
     */
    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    private val context: Context get() = getApplication()
    /**
     * Read from preferences on every access rather than cached, so a registration saved after
     * creation is used by the next request; a null result becomes an empty string.
     */
    private val deviceId: String get() = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "") ?: ""
    private val apiKey: String get() = SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "") ?: ""

    init {
        refresh()
    }

    /** Rereads what is saved on the phone: device, switches, notices, permissions and SIMs. */
    fun reloadLocal() {
        val preferences = SharedPreferenceHelper.preferences(context)
        // Read once so that the switch shown and the permission list built from it agree.
        val receiveSms = preferences.getBoolean("RECEIVE_SMS_ENABLED", false)
        _state.update {
            it.copy(
                deviceId = deviceId,
                gatewayEnabled = preferences.getBoolean("GATEWAY_ENABLED", true),
                receiveSmsEnabled = receiveSms,
                notices = Notices.visible(context),
                permissions = PermissionItems.of(context, receiveSms),
                sims = activeSims(),
            )
        }
    }

    /** Loads the device config (and its notices) and the subscription from the server. */
    fun refresh() {
        reloadLocal()
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // Holds the first failure; a failed config load does not stop the subscription
            // request.
            var error: String? = null
            try {
                val config = ApiManagerKt.apiService.getDeviceConfig(deviceId, apiKey)
                val body = config.body()
                if (config.isSuccessful && body != null) {
                    DeviceConfig.save(context, DeviceConfig.parse(body))
                } else {
                    error = "Could not load the device config (HTTP ${config.code()})"
                }
                val subscription = ApiManagerKt.apiService.getCurrentSubscription(apiKey)
                val plan = subscription.body()
                if (subscription.isSuccessful && plan != null) {
                    _state.update { it.copy(planName = plan.planName, planFree = plan.free) }
                } else {
                    // The first error wins: with config HTTP 500 and subscription HTTP 401 the
                    // message names the config and 500. On failure the plan fields keep their
                    // previous values.
                    error = error ?: "Could not load the subscription (HTTP ${subscription.code()})"
                }
            } catch (e: Exception) {
                // An exception in either call replaces any earlier message, and the steps after
                // the throwing call are skipped.
                error = "Could not reach the server: ${e.message}"
            }
            // Notices are read again after the config save instead of keeping those from
            // reloadLocal.
            _state.update { it.copy(notices = Notices.visible(context), busy = false, error = error) }
        }
    }

    /** Turns the device on or off at the server; on an error the switch keeps its old value. */
    fun toggleGateway(enabled: Boolean) {
        // Captured before the state changes so a failed call can restore it.
        val old = _state.value.gatewayEnabled
        _state.update { it.copy(gatewayEnabled = enabled, busy = true, error = null) }
        viewModelScope.launch {
            val error = try {
                val response = ApiManagerKt.apiService.updateDevice(deviceId, apiKey, UpdateDeviceInputDTO(enabled))
                if (response.isSuccessful) null else "Could not update the device (HTTP ${response.code()})"
            } catch (e: Exception) {
                "Could not reach the server: ${e.message}"
            }
            if (error == null) {
                // The preference changes only after the server accepted the change, so the saved
                // value follows the server.
                SharedPreferenceHelper.preferences(context).edit().putBoolean("GATEWAY_ENABLED", enabled).apply()
            }
            _state.update { it.copy(gatewayEnabled = if (error == null) enabled else old, busy = false, error = error) }
        }
    }

    /** Saves the switch that the SMS receiver reads. */
    fun setReceiveSms(enabled: Boolean) {
        SharedPreferenceHelper.preferences(context).edit().putBoolean("RECEIVE_SMS_ENABLED", enabled).apply()
        // Rebuilds the whole local state, so the permission list is recomputed for the new switch
        // value.
        reloadLocal()
    }

    fun closeNotice(id: String) {
        Notices.close(context, id)
        _state.update { it.copy(notices = Notices.visible(context)) }
    }

    /** The active SIMs, as [SimLookup] describes them; none without READ_PHONE_STATE. */
    private fun activeSims(): List<SimUsedDTO> {
        if (!PermissionItems.granted(context, AppPermission.READ_PHONE_STATE)) return emptyList()
        return try {
            // SIMs for which describe returns null are dropped.
            TextbeeUtils.collectSimInfo(context).mapNotNull {
                SimLookup.describe(context, it.subscriptionId, it.simSlotIndex)
            }
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
