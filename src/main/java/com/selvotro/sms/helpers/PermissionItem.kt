/*
 * Bundles one AppPermission with its title, grant state, HealthStatus, detail text and HomeCard.
 */
package com.selvotro.sms.helpers

data class PermissionItem(
    val permission: AppPermission,
    val title: String,
    val granted: Boolean,
    val status: HealthStatus,
    val detail: String,
    val homeCard: HomeCard,
)
