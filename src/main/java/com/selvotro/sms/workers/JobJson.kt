/*
 * Converts SMS objects to and from JSON text through one shared Gson instance.
 */
package com.selvotro.sms.workers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selvotro.sms.dtos.SMSDTO

internal object JobJson {
    /**
     * Characters such as < and & stay literal in the JSON rather than becoming unicode escapes.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(sms: SMSDTO): String {
        return gson.toJson(sms)
    }

    fun fromJson(json: String): SMSDTO {
        return gson.fromJson(json, SMSDTO::class.java)
    }
}
