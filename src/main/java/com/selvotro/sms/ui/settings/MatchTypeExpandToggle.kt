package com.selvotro.sms.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Each call inverts the flag, so two calls in a row cancel out.
 */
internal class MatchTypeExpandToggle(
    private val matchTypeExpanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    // Flips the current state; the requested value is ignored.
    override fun invoke(requested: Boolean) {
        matchTypeExpanded.value = !matchTypeExpanded.value
    }
}
