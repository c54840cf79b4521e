/*
 * Closes the match type menu when invoked, whatever its current state.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.runtime.MutableState

internal class MatchTypeDismiss(
    private val matchTypeExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        matchTypeExpanded.value = false
    }
}
