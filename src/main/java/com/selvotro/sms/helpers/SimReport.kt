package com.selvotro.sms.helpers

import com.selvotro.sms.dtos.SimUsedDTO

/** Plain rules for the SIM details sent with a message. */
object SimReport {
    /** Subscription ids are never negative; -1 is Android's "invalid". */
    fun usableSubscriptionId(id: Int?): Int? = id?.takeIf { it >= 0 }

    fun usableSlotIndex(slot: Int?): Int? = slot?.takeIf { it >= 0 }

    /** The DTO, or null when nothing about the SIM is known. */
    fun compact(dto: SimUsedDTO): SimUsedDTO? = dto.takeIf {
        listOf(it.subscriptionId, it.slotIndex, it.carrierName, it.displayName, it.countryIso, it.mcc, it.mnc)
            .any { value -> value != null }
    }

    /** A mobile country code has three digits. */
    fun mccOrNull(mcc: String?): String? = mcc?.trim()?.takeIf { it.matches(Regex("\\d{3}")) }

    /** A mobile network code has two or three digits. */
    fun mncOrNull(mnc: String?): String? = mnc?.trim()?.takeIf { it.matches(Regex("\\d{2,3}")) }

    /** Splits a SIM operator ("310260") into MCC (first 3 digits) and MNC (the rest). */
    fun splitOperator(operator: String?): Pair<String?, String?> {
        val digits = operator?.trim()?.takeIf { it.length >= 5 } ?: return null to null
        return mccOrNull(digits.substring(0, 3)) to mncOrNull(digits.substring(3))
    }
}
