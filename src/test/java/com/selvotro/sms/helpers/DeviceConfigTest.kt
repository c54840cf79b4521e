package com.selvotro.sms.helpers

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceConfigTest {
    private fun parse(json: String) = DeviceConfig.parse(JsonParser.parseString(json).asJsonObject)

    @Test
    fun fieldsNotGivenStayNullAndNumbersAreClamped() {
        assertEquals(ParsedConfig(), parse("{}"))
        val config = parse("""{"directUploadEnabled":false,"periodicJobMinutes":1,"deviceLogMaxEntries":99999,
            "directUploadRetryDelaySeconds":30.9,"claimMinGapSeconds":"9","latestVersionCode":-5,"notices":[{"id":"a","text":"x"}]}""")
        assertEquals(false, config.directUploadEnabled)
        assertEquals(listOf(15, 2000, 30, 5, 0), config.run { listOf(periodicJobMinutes, deviceLogMaxEntries, directUploadRetryDelaySeconds, claimMinGapSeconds, latestVersionCode) })
        assertEquals(listOf("a"), config.notices.map { it.id })
    }
}
