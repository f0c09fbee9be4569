package com.fenralio.app.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class DetectionEngineTest {
    /** Code point → category id, for every occurrence. */
    private fun found(text: String) = DetectionEngine.scan(text).occurrences.map { it.codePoint to it.category.id }

    private fun risk(text: String) = DetectionEngine.scan(text).risk

    @Test
    fun invisibleAndControlCategories() {
        assertEquals(listOf(0x01 to "ctl", 0x7F to "ctl"), found("a\tb\nc\rd\u0001e\u007F"))
        assertEquals(listOf(0xAD to "shy"), found("co\u00ADop"))
        assertEquals(listOf(0x200B, 0x2060, 0xFEFF, 0x180E, 0x2062, 0x115F).map { it to "zw" },
            found("\u200B\u2060\uFEFF\u180E\u2062\u115F"))
        assertEquals(listOf(0xFE01 to "vs"), found("x\uFE01"))
        assertEquals(listOf(0x202E to "bidi", 0x2066 to "bidi", 0x200F to "bidi"), found("\u202E\u2066\u200F"))
        assertEquals(listOf(0xE000 to "pu", 0xF0000 to "pu", 0x10FFFD to "pu"), found("\uE000\uDB80\uDC00\uDBFF\uDFFD"))
        val tags = DetectionEngine.scan("\uDB40\uDC01\uDB40\uDC41").occurrences
        assertEquals(listOf("tag" to "标签起始符", "tag" to "可还原为 'A'"), tags.map { it.category.id to it.note })
        assertEquals(listOf(0, 2), tags.map { it.index })
    }

    @Test
    fun specialSpacesBecomeSpacesButTheHangulFillerIsDeleted() {
        val occ = DetectionEngine.scan("a\u00A0b\u3000c\u3164d").occurrences
        assertEquals(listOf("sp", "sp", "sp"), occ.map { it.category.id })
        assertEquals(listOf(" ", " ", ""), occ.map { it.replaceWith })
    }

    @Test
    fun aiPunctuationNeedsSpacesAroundTheDashAndLatinTextForQuotes() {
        assertEquals(listOf(0x2014 to "aip"), found("a \u2014 b"))
        assertEquals(emptyList<Pair<Int, String>>(), found("a\u2014b \u2014x \u2014"))
        assertEquals("-", DetectionEngine.scan("a \u2014 b").occurrences.single().replaceWith)
        val quoted = DetectionEngine.scan("he said \u201Chi\u201D \u2018x\u2019\u2026").occurrences
        assertEquals(listOf("\"", "\"", "'", "'", "..."), quoted.map { it.replaceWith })
        assertEquals(emptyList<Pair<Int, String>>(), found("他说\u201C你好\u201D\u2026ab"))
        assertEquals(emptyList<Pair<Int, String>>(), found("ab\u201C中文\u201D"))
    }

    @Test
    fun homoglyphsFollowTheScriptCounts() {
        val full = DetectionEngine.scan("\uFF21\uFF41\uFF01").occurrences
        assertEquals(listOf("A", "a", "!"), full.map { it.replaceWith })
        val spoof = DetectionEngine.scan("p\u0430yp\u03B1l").occurrences
        assertEquals(listOf("homo" to "a", "homo" to "a"), spoof.map { it.category.id to it.replaceWith })
        assertEquals("伪装字符 \u0430 → a", spoof[0].note)
        // Cyrillic not fewer than the Latin letters, and fewer than four of those: real Cyrillic.
        assertEquals(emptyList<Pair<Int, String>>(), found("\u0440\u0430x"))
        assertEquals(2, found("\u0440\u0430xyzw").size)
        // Sixteen Cyrillic/Greek letters are a real text whatever the Latin count.
        assertEquals(emptyList<Pair<Int, String>>(), found("\u0430".repeat(16) + "latin words here"))
    }

    @Test
    fun emojiSequencesAreSafe() {
        val vs16 = DetectionEngine.scan("\uD83D\uDE00\uFE0F")
        assertEquals(listOf(true), vs16.occurrences.map { it.emojiSafe })
        assertEquals(1 to 0, vs16.emojiSafeCount to vs16.suspiciousCount)
        assertEquals(listOf(true), DetectionEngine.scan("\uD83D\uDC68\u200D\uD83D\uDC69").occurrences.map { it.emojiSafe })
        assertEquals(listOf(false, false, false),
            DetectionEngine.scan("a\uFE0F b\u200Dc \uD83D\uDE00\u200D").occurrences.map { it.emojiSafe })
    }

    @Test
    fun riskLevels() {
        assertEquals(RiskLevel.CLEAN, risk("plain text"))
        assertEquals(2, DetectionEngine.scan("a\uD83D\uDE00").totalCps)
        // Emoji-safe findings alone, and the visible or weak categories, stay LOW.
        assertEquals(RiskLevel.LOW, risk("\uD83D\uDE00\uFE0F"))
        assertEquals(RiskLevel.LOW, risk("co\u00ADop p\u0430y a \u2014 b " + "\u00A0".repeat(7)))
        assertEquals(RiskLevel.MEDIUM, risk("x" + "\u00A0".repeat(8)))
        assertEquals(RiskLevel.MEDIUM, risk("a\u200Bb"))
        assertEquals(RiskLevel.MEDIUM, risk("\u202E".repeat(4)))
        assertEquals(RiskLevel.HIGH, risk("\u202E".repeat(5)))
        assertEquals(RiskLevel.HIGH, risk("a\uDB40\uDC41"))
        // "Hi" in four variation selectors: a payload of confidence 2, with too few selectors for MEDIUM.
        assertEquals(RiskLevel.HIGH, risk("x\uFE04\uFE08\uFE06\uFE09"))
    }
}
