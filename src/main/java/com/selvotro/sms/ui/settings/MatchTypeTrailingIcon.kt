/*
 * Draws the match type dropdown arrow, which points according to matchTypeExpanded and redraws
 * when it changes.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MatchTypeTrailingIcon(matchTypeExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(matchTypeExpanded.value)
}
