/*
 * Keeps the SMS filter config and the detected SIM list as state flows for a settings screen.
 * Every config edit goes through mutate, which builds a new FilterConfig with copied lists,
 * applies the change, publishes it and saves it through SMSFilterHelper. SIM detection runs on the
 * IO dispatcher, and a generation counter lets only the newest refresh overwrite simState.
 * toggleSimSlot checks slot changes against that detected SIM list.
 */
package com.selvotro.sms.ui.settings

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvotro.sms.TextbeeUtils
import com.selvotro.sms.helpers.SMSFilterHelper
import com.selvotro.sms.helpers.SMSFilterHelper.FilterConfig
import com.selvotro.sms.helpers.SMSFilterHelper.FilterMode
import com.selvotro.sms.models.SMSFilterRule
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the SMS filter settings screen. Persists config changes immediately via
 * [SMSFilterHelper.saveFilterConfig] and reloads SIM info on demand.
 */
class SMSFilterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Loaded synchronously when the view model is constructed, so the first collector already sees
     * the saved config.
     */
    private val _config = MutableStateFlow(SMSFilterHelper.loadFilterConfig(app))
    val config: StateFlow<FilterConfig> = _config.asStateFlow()

    private val _simState = MutableStateFlow(FilterSimState())
    val simState: StateFlow<FilterSimState> = _simState.asStateFlow()

    // Incremented per refresh so that only the latest refresh publishes its result.
    private val refreshGeneration = AtomicInteger()

    /** Re-detect SIMs. */
    fun refreshSims() {
        // Suppose refresh A takes generation 1 and B takes 2; if A finishes after B started, 1 !=
        // 2 and A's result is dropped, so refreshing stays true until B publishes.
        val generation = refreshGeneration.incrementAndGet()
        _simState.update { it.copy(refreshing = true) }
        viewModelScope.launch(Dispatchers.IO) {
            val next = loadSims()
            if (generation == refreshGeneration.get()) {
                _simState.value = next
            }
        }
    }

    private fun loadSims(): FilterSimState {
        val ctx = getApplication<Application>()
        val hasPerm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        val sims = if (hasPerm) {
            // Any failure while collecting SIM info yields an empty list. Entries with no slot or
            // a negative slot are dropped. The label prefers a non-blank carrier name, falls back
            // to the display name, and is trimmed and becomes null if empty. distinctBy keeps the
            // first entry per slot.
            runCatching { TextbeeUtils.collectSimInfo(ctx) }
                .getOrDefault(emptyList())
                .mapNotNull { sim ->
                    val slot = sim.simSlotIndex ?: return@mapNotNull null
                    if (slot < 0) return@mapNotNull null
                    FilterSimOption(
                        slot = slot,
                        label = (sim.carrierName?.takeIf { it.isNotBlank() } ?: sim.displayName)?.trim()?.takeIf { it.isNotEmpty() },
                    )
                }
                .distinctBy { it.slot }
                .sortedBy { it.slot }
        } else {
            emptyList()
        }
        // detected is true even without permission; sims is then empty, but modemCount is still
        // reported.
        return FilterSimState(detected = true, refreshing = false, hasPermission = hasPerm, modemCount = modemCount(ctx), sims = sims)
    }

    fun setEnabled(enabled: Boolean) = mutate {
        it.isEnabled = enabled
    }

    fun setMode(mode: FilterMode) = mutate { it.mode = mode }

    fun addRule(rule: SMSFilterRule) = mutate { it.rules.add(rule) }

    fun updateRule(index: Int, rule: SMSFilterRule) = mutate {
        // index must lie within rules, otherwise the exception is thrown inside mutate before
        // anything is published or saved.
        it.rules[index] = rule
    }

    fun deleteRule(index: Int) = mutate { it.rules.removeAt(index) }

    /**
     * Toggle one SIM slot. Returns false when the helper rejects the change; returns true otherwise,
     * including while SIMs are being refreshed (the toggle is then ignored).
     */
    fun toggleSimSlot(slot: Int): Boolean {
        // While a refresh is in progress the detected slots may be stale, so the toggle is skipped
        // but reported as accepted.
        if (_simState.value.refreshing) return true
        // A null slot list is treated like an empty one, which means all SIMs are allowed.
        val current = _config.value.allowedSimSlots ?: emptyList()
        val detectedSlots = _simState.value.sims.map { it.slot }
        val toggled = SMSFilterHelper.toggleSimSlot(current, detectedSlots, slot)
            ?: return false
        mutate { it.allowedSimSlots = toggled.toMutableList() }
        return true
    }

    /** Restore the default: allow SMS from all SIMs (stored as an empty list). */
    fun allowAllSims() = mutate { it.allowedSimSlots = ArrayList() }

    /**
     * Working on a fresh object with copied lists leaves the previously published config untouched
     * by block. The save runs on the caller's thread right after publishing.
     */
    private fun mutate(block: (FilterConfig) -> Unit) {
        val current = _config.value
        val updated = FilterConfig().apply {
            isEnabled = current.isEnabled
            mode = current.mode
            rules = ArrayList(current.rules)
            // Normalises a null allowedSimSlots to an empty list, so blocks can add to it
            // directly.
            allowedSimSlots = ArrayList(current.allowedSimSlots ?: emptyList())
            block(this)
        }
        _config.value = updated
        SMSFilterHelper.saveFilterConfig(getApplication<Application>(), updated)
    }

    /** Number of SIM modems the device exposes; falls back to 1 if undeterminable. */
    private fun modemCount(ctx: Context): Int = runCatching {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return@runCatching 1
        // From API 30 the count comes from activeModemCount, and from phoneCount on older
        // releases; any exception or missing service gives 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.activeModemCount else tm.phoneCount
    }.getOrDefault(1)
}
