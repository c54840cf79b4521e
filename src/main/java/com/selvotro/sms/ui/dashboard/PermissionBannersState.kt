/*
 * Holds red and amber permission item lists, an optional card action for each, and a callback
 * taking a CardAction.
 */
package com.selvotro.sms.ui.dashboard

import com.selvotro.sms.helpers.CardAction
import com.selvotro.sms.helpers.PermissionItem

class PermissionBannersState(
    val redItems: List<PermissionItem>,
    val amberItems: List<PermissionItem>,
    val redAction: CardAction?,
    val amberAction: CardAction?,
    val act: (CardAction) -> Unit,
) {
    /**
     * Computed on each read rather than stored.
     */
    val hasRed: Boolean get() = redItems.isNotEmpty()
    val hasAmber: Boolean get() = amberItems.isNotEmpty()
}
