/*
 * Builds an SMSFilterRule from the dialog's four shared state holders when invoked, and passes it
 * to onConfirm.
 */
package com.selvotro.sms.ui.settings

import androidx.compose.runtime.MutableState
import com.selvotro.sms.models.SMSFilterRule

internal class FilterRuleConfirmAction(
    private val onConfirm: (SMSFilterRule) -> Unit,
    private val pattern: MutableState<String>,
    private val matchType: MutableState<SMSFilterRule.MatchType>,
    private val filterTarget: MutableState<SMSFilterRule.FilterTarget>,
    private val caseSensitive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The pattern is trimmed first, so "  spam " is saved as "spam"; the other fields pass
        // through as they are.
        onConfirm(
            SMSFilterRule(
                pattern.value.trim(),
                matchType.value,
                filterTarget.value,
                caseSensitive.value,
            ),
        )
    }
}
