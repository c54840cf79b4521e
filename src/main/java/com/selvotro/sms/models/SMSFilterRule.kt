package com.selvotro.sms.models

/** One SMS filter rule: [pattern] matched by [matchType] against the [filterTarget] text. */
data class SMSFilterRule(
    val pattern: String,
    val matchType: MatchType,
    val filterTarget: FilterTarget,
    val caseSensitive: Boolean,
) {
    enum class MatchType { CONTAINS, EXACT, STARTS_WITH, ENDS_WITH }

    /** The text a rule checks; [BOTH] matches when the sender or the message matches. */
    enum class FilterTarget { SENDER, MESSAGE, BOTH }
}
