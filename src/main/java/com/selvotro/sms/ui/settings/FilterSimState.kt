package com.selvotro.sms.ui.settings

/** The SIMs the filter screen offers; [detected] once a look-up has finished. */
data class FilterSimState(
    val detected: Boolean = false,
    val refreshing: Boolean = false,
    val hasPermission: Boolean = false,
    val modemCount: Int = 1,
    val sims: List<FilterSimOption> = emptyList(),
)

/** One SIM slot; [label] is the carrier or display name when known. */
data class FilterSimOption(val slot: Int, val label: CharSequence?)
