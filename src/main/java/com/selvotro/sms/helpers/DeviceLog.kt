package com.selvotro.sms.helpers

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** A short log of upload events, kept in the app preferences as a JSON list, oldest first. */
object DeviceLog {
    private const val KEY = "DEVICE_LOG"

    /** Appends an entry and keeps only the newest, as many as the stored device-log maximum. */
    fun log(context: Context, event: String, detail: String, smsId: String?) = synchronized(this) {
        val preferences = SharedPreferenceHelper.preferences(context)
        val entries = try {
            JsonParser.parseString(preferences.getString(KEY, null) ?: "[]").asJsonArray
        } catch (_: Exception) {
            JsonArray()
        }
        entries.add(JsonObject().apply {
            addProperty("time", System.currentTimeMillis())
            addProperty("event", event)
            addProperty("detail", detail)
            addProperty("smsId", smsId)
        })
        val kept = JsonArray()
        entries.toList().takeLast(DeviceConfig.DEVICE_LOG_MAX_ENTRIES.stored(context)).forEach { kept.add(it) }
        preferences.edit().putString(KEY, kept.toString()).apply()
    }
}
