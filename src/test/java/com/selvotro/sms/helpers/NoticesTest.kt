/*
 * Checks how notices and device config from the server are parsed and kept. It covers field
 * validation and clamping, list limits, link rules, expiry by age, which notices stay visible once
 * some are closed, the bounded list of closed ids, and the JSON round trip through storedOf.
 */
package com.selvotro.sms.helpers

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private fun json(text: String) = JsonParser.parseString(text)

    /**
     * Parses a notice from id and text plus the raw JSON fragment more, which must start with a
     * comma when it is not empty.
     */
    private fun parse(more: String, id: String = "a", text: String = "x") = Notices.parse(json("""{"id":"$id","text":"$text"$more}"""))

    private fun notice(id: String, maxAgeHours: Int? = null, dismissible: Boolean = true) =
        AppNotice(id, NoticeLevel.INFO, "t", null, null, null, dismissible, maxAgeHours, false)

    @Test
    fun configParseLeavesFieldsNotGivenNullAndClampsNumbers() {
        assertEquals(ParsedConfig(), DeviceConfig.parse(json("{}").asJsonObject))
        // Out-of-range numbers are clamped: 1 minute becomes 15, 99999 entries become 2000 and -5
        // becomes 0. 30.9 is cut to 30, and the string "9" ends up as 5.
        val config = DeviceConfig.parse(json("""{"directUploadEnabled":false,"periodicJobMinutes":1,"deviceLogMaxEntries":99999,
            "directUploadRetryDelaySeconds":30.9,"claimMinGapSeconds":"9","latestVersionCode":-5,"notices":[{"id":"a","text":"x"}]}""").asJsonObject)
        assertEquals(listOf<Any?>(false, 15, 2000, 30, 5, 0, "a"), config.run {
            listOf(directUploadEnabled, periodicJobMinutes, deviceLogMaxEntries, directUploadRetryDelaySeconds, claimMinGapSeconds, latestVersionCode, notices[0].id)
        })
    }

    @Test
    fun parseRules() {
        // Of twelve entries, the second "a" is dropped in favour of the first, the empty object is
        // dropped, and the result ends after n9, eight notices in all.
        val items = listOf("""{"id":"a","text":"1"}""", """{"id":"a","text":"2"}""", "{}") + (3..11).map { """{"id":"n$it","text":"x"}""" }
        val notices = Notices.parseList(json(items.joinToString(",", "[", "]")))
        assertEquals(listOf("a1") + (3..9).map { "n${it}x" }, notices.map { it.id + it.text })
        // The id is trimmed. A 65-character id or a blank text makes the notice null.
        assertEquals(listOf("a", null, null), listOf(parse("", id = " a "), parse("", id = "i".repeat(65)), parse("", text = " ")).map { it?.id })
        assertEquals(500, parse("", text = "x".repeat(600))?.text?.length)
        // An action needs both a label and an https URL. A missing URL and an ftp URL both leave
        // no action.
        val links = listOf("", ""","actionUrl":"ftp://h/x"""", ""","actionUrl":"https://h/x"""").map { parse(""","actionLabel":"Go"$it""") }
        assertEquals(listOf(null, null, "Go https://h/x"), links.map { n -> n?.action?.let { "${n.actionLabel} ${it.url}" } })
        // Any whole number in JSON number form is accepted, including 2.0 and 1E+3. 2.5, 0 and a
        // quoted string are refused, and 99999 is capped at 8760.
        val ages = listOf("2", "2.0", "1E+3", "2.5", "0", "99999", "\"2\"").map { parse(""","maxAgeHours":$it""")?.maxAgeHours }
        assertEquals(listOf(2, 2, 1000, null, null, 8760, null), ages)
        // cut never splits a surrogate pair. With room for 3 chars, the emoji's two halves would
        // not fit, so only "ab" remains.
        assertEquals("ab", Notices.cut("ab\uD83D\uDE00", 3))
    }

    @Test
    fun expiryVisibilityClosingAndStorage() {
        val twoHours = notice("a", maxAgeHours = 2)
        // A two-hour notice is still live at exactly 7 200 000 ms and expired one ms later. A pair
        // running backwards, 9 000 000 then 0, does not expire it.
        assertEquals(listOf(false, true, false), listOf(0L to 7_200_000L, 0L to 7_200_001L, 9_000_000L to 0L).map { Notices.isExpired(twoHours, it.first, it.second) })
        val stored = listOf(twoHours, notice("b"), notice("c", dismissible = false), notice("d"), notice("e"))
        // At 7 200 001, a has expired and b was closed. c was closed as well but is not
        // dismissible, so it stays.
        assertEquals(listOf("c", "d", "e"), Notices.visibleOf(stored, listOf("b", "c"), 0, 7_200_001).map { it.id })
        // Closing moves the id to the end without duplicating it. The list keeps the last 50 ids,
        // so adding "50" drops "0".
        assertEquals(listOf("b", "a"), Notices.closedAfter(listOf("a", "b"), "a"))
        assertEquals((1..50).map { "$it" }, Notices.closedAfter((0..49).map { "$it" }, "50"))
        val full = AppNotice("a", NoticeLevel.WARNING, "t", "T", "Go", NoticeAction.of("https://h"), false, 5, true)
        val saved = Notices.listToJson(listOf(full, notice("b")))
        // Stored JSON comes back unchanged when the two numbers passed to storedOf are equal, and
        // yields nothing when they differ.
        assertEquals(saved, Notices.listToJson(Notices.storedOf(saved, 22, 22)))
        assertEquals(emptyList<AppNotice>(), Notices.storedOf(saved, 21, 22))
    }
}
