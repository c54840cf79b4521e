package com.selvotro.sms

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

/** Small device look-ups shared by the screens. */
object TextbeeUtils {
    /** The active SIMs; the caller checks READ_PHONE_STATE first. */
    @SuppressLint("MissingPermission")
    fun collectSimInfo(context: Context): List<SubscriptionInfo> {
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        return manager?.activeSubscriptionInfoList.orEmpty()
    }
}
