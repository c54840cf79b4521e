package com.selvotro.sms.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** A runtime permission that one of the app's jobs needs. */
enum class AppPermission(val manifestName: String, val title: String, val detail: String) {
    RECEIVE_SMS(Manifest.permission.RECEIVE_SMS, "Receive SMS", "needed to receive and forward SMS"),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, "Phone state", "needed to read the SIM details"),
}

/** OK: granted; ERROR: missing for a job that is on; WARNING: missing for a job that is off or optional. */
enum class HealthStatus { OK, WARNING, ERROR }

/** The dashboard card whose job a permission serves. */
enum class HomeCard { RECEIVE_SMS, SIM_CARDS }

/** What a permission banner's button does. */
sealed class CardAction {
    data class RequestPermissions(val permissions: List<AppPermission>) : CardAction()

    /** Android won't ask again, so only the app's settings page can grant them. */
    data object OpenAppSettings : CardAction()
}

object PermissionItems {
    private const val REQUESTED_KEY = "PERMISSIONS_REQUESTED"

    fun granted(context: Context, permission: AppPermission): Boolean =
        ContextCompat.checkSelfPermission(context, permission.manifestName) == PackageManager.PERMISSION_GRANTED

    /** One item per permission; a missing RECEIVE_SMS is an error while receive SMS is on. */
    fun of(context: Context, receiveSmsEnabled: Boolean): List<PermissionItem> = AppPermission.entries.map { permission ->
        val granted = granted(context, permission)
        val neededNow = permission == AppPermission.RECEIVE_SMS && receiveSmsEnabled
        PermissionItem(
            permission = permission,
            title = permission.title,
            granted = granted,
            status = when {
                granted -> HealthStatus.OK
                neededNow -> HealthStatus.ERROR
                else -> HealthStatus.WARNING
            },
            detail = permission.detail,
            homeCard = if (permission == AppPermission.RECEIVE_SMS) HomeCard.RECEIVE_SMS else HomeCard.SIM_CARDS,
        )
    }

    /**
     * Requests the items' permissions while Android still asks for one of them; once each was
     * requested before and Android shows no rationale, it won't ask again: open the settings.
     */
    fun actionFor(activity: Activity?, items: List<PermissionItem>): CardAction? {
        if (items.isEmpty()) return null
        val requested = activity?.let { requested(it) }.orEmpty()
        val askable = items.any { item ->
            item.permission.name !in requested ||
                activity?.shouldShowRequestPermissionRationale(item.permission.manifestName) == true
        }
        return if (askable) CardAction.RequestPermissions(items.map { it.permission }) else CardAction.OpenAppSettings
    }

    /** Remembers that these permissions were requested, for [actionFor]. */
    fun markRequested(context: Context, permissions: List<AppPermission>) {
        val all = requested(context) + permissions.map { it.name }
        SharedPreferenceHelper.preferences(context).edit().putStringSet(REQUESTED_KEY, all).apply()
    }

    private fun requested(context: Context): Set<String> =
        SharedPreferenceHelper.preferences(context).getStringSet(REQUESTED_KEY, null).orEmpty()
}
