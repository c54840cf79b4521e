/*
 * Reads which subscription and slot an incoming SMS broadcast names and builds a SimUsedDTO
 * holding that subscription's carrier name, display name, country and network codes.
 * fromReceivedIntent pulls the ids from the broadcast extras, asks the platform for the slot when
 * no slot extra is present, and hands both to describe. describe fills in carrier details only
 * when READ_PHONE_STATE is granted and the subscription is active, and passes the result through
 * SimReport.compact. Failures are caught and logged, so callers get null or a DTO with fewer
 * fields rather than an exception.
 */
package com.selvotro.sms.helpers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.selvotro.sms.dtos.SimUsedDTO

/**
 * Reports which SIM an incoming SMS arrived on, and the carrier details of a subscription.
 */
object SimLookup {
    private const val TAG = "SimLookup"

    // Extra names tried in order when reading the subscription and slot of a broadcast.
    private val SUBSCRIPTION_EXTRAS =
        listOf("android.telephony.extra.SUBSCRIPTION_INDEX", "subscription")
    /**
     * Tried in this order, so the standard extra wins over the "slot" and "phone" keys.
     */
    private val SLOT_EXTRAS = listOf("android.telephony.extra.SLOT_INDEX", "slot", "phone")

    /** SIM details for a received SMS, or null when they cannot be read. */
    fun fromReceivedIntent(context: Context, intent: Intent): SimUsedDTO? {
        return try {
            val subscriptionId = SimReport.usableSubscriptionId(firstIntExtra(intent, SUBSCRIPTION_EXTRAS))
            val slotIndex = SimReport.usableSlotIndex(firstIntExtra(intent, SLOT_EXTRAS))
            // A slot given in the broadcast takes precedence; otherwise the slot is looked up from
            // the subscription id, which only works on Android Q and later.
            describe(context, subscriptionId, slotIndex ?: slotForSubscription(subscriptionId))
        } catch (e: Exception) {
            // Any failure while reading the broadcast is logged as a warning and yields null.
            Log.w(TAG, "Could not read the SIM of a received SMS: ${e.message}")
            null
        }
    }

    /** Carrier details for a known subscription and slot, filled in where the SIM is active. */
    fun describe(context: Context, subscriptionId: Int?, slotIndex: Int? = null): SimUsedDTO? {
        val dto = SimUsedDTO()
        dto.subscriptionId = SimReport.usableSubscriptionId(subscriptionId)
        dto.slotIndex = SimReport.usableSlotIndex(slotIndex)
        // The filtered id is used, so lookups run only for ids that SimReport.usableSubscriptionId
        // passes.
        val usableId = dto.subscriptionId
        if (usableId != null) {
            try {
                // Null when the permission is missing or the subscription is not active; the DTO
                // then carries only the ids.
                activeSubscription(context, usableId)?.let { fill(context, dto, it) }
            } catch (e: Exception) {
                Log.d(TAG, "Could not describe subscription $usableId: ${e.message}")
            }
        }
        return SimReport.compact(dto)
    }

    fun defaultSmsSubscriptionId(): Int? =
        try {
            SimReport.usableSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        } catch (e: Exception) {
            null
        }

    fun activeSubscriptionIdForSlot(context: Context, slot: Int): Int? =
        try {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE,
            ) == PackageManager.PERMISSION_GRANTED
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as? SubscriptionManager
            // Without READ_PHONE_STATE the method returns null instead of making a call that would
            // throw a SecurityException.
            if (granted && manager != null) {
                SimReport.usableSubscriptionId(
                    manager.getActiveSubscriptionInfoForSimSlotIndex(slot)?.subscriptionId,
                )
            } else null
        } catch (e: Exception) {
            Log.d(TAG, "Could not read the SIM in slot $slot: ${e.message}")
            null
        }

    private fun slotForSubscription(subscriptionId: Int?): Int? {
        // SubscriptionManager.getSlotIndex exists only from API 29.
        if (subscriptionId == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            @Suppress("DEPRECATION")
            SimReport.usableSlotIndex(SubscriptionManager.getSlotIndex(subscriptionId))
        } catch (t: Throwable) {
            null
        }
    }

    private fun firstIntExtra(intent: Intent, keys: List<String>): Int? {
        for (key in keys) {
            if (intent.hasExtra(key)) {
                // -1 is the "absent" marker. A key holding -1 is skipped and the next key is
                // tried. For example, SUBSCRIPTION_INDEX = -1 and "subscription" = 2 gives 2.
                val value = intent.getIntExtra(key, -1)
                if (value != -1) return value
            }
        }
        return null
    }

    private fun networkCodes(context: Context, info: SubscriptionInfo): Pair<String?, String?> {
        // mccString and mncString exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mcc = runCatching { info.mccString }.getOrNull()
            val mnc = runCatching { info.mncString }.getOrNull()
            return SimReport.mccOrNull(mcc) to SimReport.mncOrNull(mnc)
        }
        // Before Q the codes come from the subscription's simOperator string, which joins MCC and
        // MNC. SimReport.splitOperator divides it.
        @Suppress("DEPRECATION")
        val operator = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.createForSubscriptionId(info.subscriptionId)?.simOperator
        }.getOrNull()
        return SimReport.splitOperator(operator)
    }

    private fun activeSubscription(context: Context, subscriptionId: Int): SubscriptionInfo? {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as? SubscriptionManager ?: return null
        return manager.getActiveSubscriptionInfo(subscriptionId)
    }

    private fun fill(context: Context, dto: SimUsedDTO, info: SubscriptionInfo) {
        // A slot that was already known is kept, so the subscription info only fills a missing
        // slot.
        if (dto.slotIndex == null) {
            dto.slotIndex = runCatching { SimReport.usableSlotIndex(info.simSlotIndex) }.getOrNull()
        }
        dto.carrierName = runCatching {
            // Blank names become null rather than empty strings.
            info.carrierName?.toString()?.trim()?.ifEmpty { null }
        }.getOrNull()
        dto.displayName = runCatching {
            info.displayName?.toString()?.trim()?.ifEmpty { null }
        }.getOrNull()
        dto.countryIso = runCatching {
            // The country code is trimmed and lowercased, and a blank value becomes null.
            info.countryIso?.trim()?.lowercase()?.ifEmpty { null }
        }.getOrNull()
        val (mcc, mnc) = networkCodes(context, info)
        dto.mcc = mcc
        dto.mnc = mnc
    }
}
