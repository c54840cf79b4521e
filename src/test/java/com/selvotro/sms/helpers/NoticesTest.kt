package com.selvotro.sms.helpers

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private fun parse(json: String) = Notices.parse(JsonParser.parseString(json))

    private fun notice(id: String, maxAgeHours: Int? = null, dismissible: Boolean = true) =
        AppNotice(id, NoticeLevel.INFO, "t", null, null, null, dismissible, maxAgeHours, false)

    @Test
    fun listReadsTenElementsAndKeepsTheFirstOfAnId() {
        val items = listOf("""{"id":"a","text":"first"}""", """{"id":"a","text":"second"}""", "{}") +
            (3..11).map { """{"id":"n$it","text":"x"}""" }
        val notices = Notices.parseList(JsonParser.parseString(items.joinToString(",", "[", "]")))
        assertEquals(listOf("a") + (3..9).map { "n$it" }, notices.map { it.id })
        assertEquals("first", notices[0].text)
    }

    @Test
    fun idTextLabelAndAgeRules() {
        assertEquals("a", parse("""{"id":" a ","text":" x "}""")?.id)
        assertNull(parse("""{"id":"${"i".repeat(65)}","text":"x"}"""))
        assertNull(parse("""{"id":"a","text":" "}"""))
        assertEquals(500, parse("""{"id":"a","text":"${"x".repeat(600)}"}""")?.text?.length)
        assertNull(parse("""{"id":"a","text":"x","actionLabel":"Open"}""")?.actionLabel)
        assertNull(parse("""{"id":"a","text":"x","actionLabel":"Open","actionUrl":"ftp://h/x"}""")?.actionLabel)
        assertEquals("https://h/x", parse("""{"id":"a","text":"x","actionLabel":"Open","actionUrl":"https://h/x"}""")?.action?.url)
        val ages = listOf("2", "2.0", "1E+3", "2.5", "0", "99999", "\"2\"")
            .map { parse("""{"id":"a","text":"x","maxAgeHours":$it}""")?.maxAgeHours }
        assertEquals(listOf(2, 2, 1000, null, null, 8760, null), ages)
        assertEquals("ab", Notices.cut("ab\uD83D\uDE00", 3))
    }

    @Test
    fun expiryVisibilityClosingAndStorage() {
        val twoHours = notice("a", maxAgeHours = 2)
        assertFalse(Notices.isExpired(twoHours, 0, 7_200_000))
        assertTrue(Notices.isExpired(twoHours, 0, 7_200_001))
        assertFalse(Notices.isExpired(twoHours, 7_200_002, 0))
        val stored = listOf(twoHours, notice("b"), notice("c", dismissible = false), notice("d"), notice("e"))
        assertEquals(listOf("c", "d", "e"), Notices.visibleOf(stored, listOf("b", "c"), 0, 7_200_001).map { it.id })
        assertEquals(listOf("b", "a"), Notices.closedAfter(listOf("a", "b"), "a"))
        assertEquals((1..50).map { "$it" }, Notices.closedAfter((0..49).map { "$it" }, "50"))
        val full = AppNotice("a", NoticeLevel.WARNING, "t", "T", "Go", NoticeAction.of("https://h"), false, 5, true)
        val json = Notices.listToJson(listOf(full))
        assertEquals(listOf(full.copy(action = null)), Notices.storedOf(json, 22, 22).map { it.copy(action = null) })
        assertEquals("https://h", Notices.fromJson(json)[0].action?.url)
        assertEquals(emptyList<AppNotice>(), Notices.storedOf(json, 21, 22))
    }
}
