package com.selvotro.sms.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.selvotro.sms.dtos.SMSDTO
import com.selvotro.sms.helpers.DirectUpload
import com.selvotro.sms.helpers.RegistrationChecks
import com.selvotro.sms.helpers.SMSFilterHelper
import com.selvotro.sms.helpers.SharedPreferenceHelper
import com.selvotro.sms.helpers.SimLookup

/**
 * Forwards received SMS to the gateway when receive SMS is on: the parts of each sender's message
 * are joined, and what the SMS filter lets through is uploaded.
 */
class SMSBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!SharedPreferenceHelper.preferences(context).getBoolean("RECEIVE_SMS_ENABLED", false)) return
        val deviceId = SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_ID", "")
        val apiKey = SharedPreferenceHelper.getSharedPreferenceString(context, "API_KEY", "")
        if (!RegistrationChecks.hasRegistration(deviceId, apiKey)) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val simUsed = SimLookup.fromReceivedIntent(context, intent)
        val filter = SMSFilterHelper.loadFilterConfig(context)
        val receivedAt = System.currentTimeMillis()
        messages.filterNotNull().groupBy { it.originatingAddress.orEmpty() }.forEach { (sender, parts) ->
            val sms = SMSDTO()
            sms.sender = sender
            sms.message = parts.joinToString("") { it.messageBody.orEmpty() }
            sms.receivedAtInMillis = receivedAt
            sms.simUsed = simUsed
            if (SMSFilterHelper.shouldForward(filter, sms.sender, sms.message, simUsed?.slotIndex)) {
                DirectUpload.received(context, deviceId, apiKey, sms)
            }
        }
    }
}
