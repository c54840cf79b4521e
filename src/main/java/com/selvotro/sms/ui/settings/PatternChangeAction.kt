/*
 * Stores each edit of the pattern exactly as typed; trimming happens only when the rule is
 * confirmed.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.runtime.MutableState

internal class PatternChangeAction(
    private val pattern: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        pattern.value = text
    }
}
