package com.selvotro.sms.helpers

import android.content.Context

/** The last HTTP code the server gave for an API key. */
object ApiKeyStatus {
    /** Keeps [code] with the key it answered, replacing the code recorded before. */
    fun record(context: Context, code: Int, apiKey: String) {
        SharedPreferenceHelper.preferences(context).edit()
            .putString("API_KEY_STATUS_KEY", apiKey)
            .putInt("API_KEY_STATUS_CODE", code)
            .apply()
    }
}
