package com.selvotro.sms.helpers

import android.content.Context
import com.google.gson.Gson
import com.selvotro.sms.models.SMSFilterRule

/** Which received SMS are forwarded: the filter settings, their storage and the check. */
object SMSFilterHelper {
    private const val KEY_FILTER_CONFIG = "SMS_FILTER_CONFIG"
    private val gson = Gson()

    /** Allow list: only SMS matching a rule pass. Block list: SMS matching a rule are dropped. */
    enum class FilterMode { ALLOW_LIST, BLOCK_LIST }

    /** The saved filter settings; an empty or null [allowedSimSlots] allows every SIM. */
    class FilterConfig {
        var isEnabled: Boolean = false
        var mode: FilterMode = FilterMode.BLOCK_LIST
        var rules: MutableList<SMSFilterRule> = ArrayList()
        var allowedSimSlots: MutableList<Int>? = ArrayList()
    }

    fun loadFilterConfig(context: Context): FilterConfig {
        val json = SharedPreferenceHelper.getSharedPreferenceString(context, KEY_FILTER_CONFIG, null)
        return json?.let { gson.fromJson(it, FilterConfig::class.java) } ?: FilterConfig()
    }

    fun saveFilterConfig(context: Context, config: FilterConfig) {
        SharedPreferenceHelper.setSharedPreferenceString(context, KEY_FILTER_CONFIG, gson.toJson(config))
    }

    /**
     * The allowed slots after switching [slot] on or off; an empty [current] stands for all
     * [detected] slots. Null when the change would leave no SIM allowed.
     */
    fun toggleSimSlot(current: List<Int>, detected: List<Int>, slot: Int): List<Int>? {
        val allowed = current.ifEmpty { detected }
        val next = if (slot in allowed) allowed - slot else allowed + slot
        return next.takeIf { it.isNotEmpty() }?.distinct()?.sorted()
    }

    /** Whether an SMS from [sender] on SIM [simSlot] is forwarded under [config]. */
    fun shouldForward(config: FilterConfig, sender: String, message: String, simSlot: Int?): Boolean {
        if (!config.isEnabled) return true
        val matched = config.rules.any { rule ->
            when (rule.filterTarget) {
                SMSFilterRule.FilterTarget.SENDER -> matches(rule, sender)
                SMSFilterRule.FilterTarget.MESSAGE -> matches(rule, message)
                SMSFilterRule.FilterTarget.BOTH -> matches(rule, sender) || matches(rule, message)
            }
        }
        val passesRules = if (config.mode == FilterMode.ALLOW_LIST) matched else !matched
        if (!passesRules) return false
        val slots = config.allowedSimSlots
        return slots.isNullOrEmpty() || simSlot in slots
    }

    private fun matches(rule: SMSFilterRule, text: String): Boolean {
        val ignoreCase = !rule.caseSensitive
        return when (rule.matchType) {
            SMSFilterRule.MatchType.CONTAINS -> text.contains(rule.pattern, ignoreCase)
            SMSFilterRule.MatchType.EXACT -> text.equals(rule.pattern, ignoreCase)
            SMSFilterRule.MatchType.STARTS_WITH -> text.startsWith(rule.pattern, ignoreCase)
            SMSFilterRule.MatchType.ENDS_WITH -> text.endsWith(rule.pattern, ignoreCase)
        }
    }
}
