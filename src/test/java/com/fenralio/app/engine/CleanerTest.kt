package com.fenralio.app.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class CleanerTest {
    @Test
    fun eachActionAndTheDefaultForAMissingCategory() {
        // zw kept, shy replaced without a replacement, sp missing: its default REPLACE.
        val scan = DetectionEngine.scan("a\u200Bb\u00A0c\u3164d\u00ADe")
        val kept = Cleaner.clean(scan, mapOf("zw" to CleanAction.KEEP, "shy" to CleanAction.REPLACE), true)
        assertEquals("a\u200Bb cde", kept.cleaned)
        assertEquals(listOf(0x3164, 0xAD), kept.removed.map { it.codePoint })
        assertEquals(listOf(0xA0), kept.replaced.map { it.codePoint })
        assertEquals(1, kept.kept)
        val deleted = Cleaner.clean(scan, mapOf("zw" to CleanAction.DELETE, "sp" to CleanAction.DELETE), true)
        assertEquals("abcde", deleted.cleaned)
        assertEquals(4 to 0, deleted.removed.size to deleted.kept)
    }

    @Test
    fun emojiProtectionKeepsOnlyTheSafeSequences() {
        val scan = DetectionEngine.scan("\uD83D\uDE00\uFE0F\uFE0F")
        val on = Cleaner.clean(scan, emptyMap(), true)
        assertEquals("\uD83D\uDE00\uFE0F", on.cleaned)
        assertEquals(listOf(1, 1, 1), listOf(on.kept, on.emojiProtected, on.removed.size))
        val off = Cleaner.clean(scan, emptyMap(), false)
        assertEquals("\uD83D\uDE00", off.cleaned)
        assertEquals(0 to 2, off.emojiProtected to off.removed.size)
    }
}
