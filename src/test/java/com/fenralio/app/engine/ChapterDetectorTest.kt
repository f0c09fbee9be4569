package com.fenralio.app.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChapterDetectorTest {
    private fun titles(text: String) = ChapterDetector.detect(text).chapters.map { it.title to it.number }

    @Test
    fun chineseChapterNumbers() {
        val text = listOf("第12章 甲", "【第１２０章】", "第 十二 回", "第一百零五章", "第两万零三十节", "第九千九百九十九万章")
            .joinToString("") { "$it\n正文\n" }
        assertEquals(listOf("第12章 甲" to 12, "【第１２０章】" to 120, "第 十二 回" to 12, "第一百零五章" to 105,
            "第两万零三十节" to 20030, "第九千九百九十九万章" to null), titles(text))
    }

    @Test
    fun volumesOpenAndLaterChaptersCarryThem() {
        val text = "第1章 前\n甲\n第一卷 风起\n第2章 中\n乙\n第二部\n第3章 后\n丙\nPart One\nChapter 4\n丁\nVolume II\n"
        val r = ChapterDetector.detect(text)
        assertEquals(4, r.volumeCount)
        val (volumes, chapters) = r.chapters.partition { it.isVolume }
        assertEquals(listOf("第一卷 风起", "第二部", "Part One", "Volume II"), volumes.map { it.title })
        assertEquals(listOf("第1章 前" to null, "第2章 中" to "第一卷 风起", "第3章 后" to "第二部", "Chapter 4" to "Part One"),
            chapters.map { it.title to it.volume })
        val second = r.chapters[2]
        assertEquals("第2章 中\n乙\n", text.substring(second.start, second.end))
    }

    @Test
    fun keywordAndEnglishChapters() {
        val text = "序章 起\n甲\n【楔子】\n乙\nPrologue\n丙\nChapter XIV The End\n丁\nCHAPTER 3\n戊\n"
        assertEquals(listOf("序章 起" to null, "【楔子】" to null, "Prologue" to null, "Chapter XIV The End" to 14,
            "CHAPTER 3" to 3), titles(text))
    }

    @Test
    fun headingsWithoutABodyAndLongLinesAreLeftOut() {
        val long = "第3章 " + "长".repeat(40)
        assertEquals(listOf("第2章" to 2), titles("第1章\n \n第2章\n正文\n$long\n更多\n第4章"))
    }

    @Test
    fun parseNumRange() {
        assertEquals(listOf(0, 12, 9_999_999, 10, 200, 10005),
            listOf("0", "１２", "9999999", "十", "两百", "一万零五").map { ChapterDetector.parseNum(it) })
        for (s in listOf("", "10000000", "零", "一千万", "abc")) assertNull(s, ChapterDetector.parseNum(s))
    }
}
