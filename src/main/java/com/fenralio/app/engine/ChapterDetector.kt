/*
 * Scans text line by line and records each short heading line as an entry with its title and start
 * offset, carrying the latest volume heading into the chapters that follow. detect collects draft
 * entries with end 0, then a second pass sets each end and drops chapters with blank bodies.
 * parseNum, parseChinese and parseRoman turn the captured numeral into an Int or null, and a null
 * still yields a chapter, just without a number.
 */
package com.fenralio.app.engine

/**
 * 章节切分器（本地离线）。
 * 识别"第12章""第十二章""第012章"等写法，切出 [起点, 终点) 文本区间。
 */
object ChapterDetector {

    /** 章节锚点。 */
    data class Chapter(
        val number: Int?,
        val title: String,
        val start: Int,   // 章节标题所在行起始
        val end: Int,     // 整章结束（不含）= 下一章起点或文末
        val volume: String?,     // 所属的卷/部（无卷则为 null）
        val isVolume: Boolean   // 本项是否为卷/部 标题行
    )

    /** 切分结果：章节列表 + 识别到的卷数（0 表示无卷概念）。 */
    data class Result(val chapters: List<Chapter>, val volumeCount: Int)

    // 章节规则：可选前缀（[［【(（ 与「第」之间可有空格）+ 第 + 数字/中文 + 单位
    private val chapterRe = Regex(
        "[\\[［【(（]?\\s*第\\s*([0-9０-９]+|[零〇一二三四五六七八九十百千万亿两]{1,20})\\s*([章节回话集卷部])\\s*.{0,30}"
    )
    // 特殊章节关键词：序章/序言/楔子/引子/后记/尾声/终章 等（行首起，允许多种括号前缀）
    private val keywordRe = Regex(
        "[\\[［【(（]?\\s*(序章|序言|楔子|前言|引子|后记|尾声|终章|完本感言|番外)[^\\n]{0,30}"
    )
    // 英文章节
    private val englishRe = Regex("(Chapter|CHAPTER|chapter)\\s+([0-9]+|[IVXLCDM]+)\\s*.{0,40}")
    // 英文特殊章
    private val englishKeywordRe = Regex("(Prologue|PROLOGUE|Epilogue|EPILOGUE|Preface|Foreword)\\s*.{0,40}")

    // 英文卷/部：Part One/Volume 2/Part I/Volume III …
    private val volumeEnRe = Regex(
        "(Part|PART|Volume|VOLUME)\\s+([0-9]+|[IVXLCDM]+|(One|Two|Three|Four|Five|Six|Seven|Eight|Nine|Ten|First|Second|Third|Fourth|Fifth|Sixth))\\b\\s*.{0,30}"
    )

    fun detect(text: String): Result {
        val draft = ArrayList<Chapter>()
        var lineStart = 0
        var curVolume: String? = null   // 当前所属卷（遇章节时赋给它）
        var volumeCount = 0

        while (lineStart < text.length) {
            val nl = text.indexOf('\n', lineStart)
            val lineEnd = if (nl == -1) text.length else nl
            val line = text.substring(lineStart, lineEnd)
            val t = line.trim()
            // Only non-blank trimmed lines of at most 40 chars are tried, so a long prose line
            // starting with 第 is never taken as a heading.
            if (t.isNotEmpty() && t.length <= 40) {
                val cm = chapterRe.matchEntire(t)
                if (cm != null) {
                    val unit = cm.groupValues[2]
                    // A line such as 第二卷 or 第一部 is a volume: it becomes curVolume for the chapters
                    // after it until the next volume line, while its own entry has volume null.
                    if (unit == "卷" || unit == "部") {
                        // 卷/部标题（无章节号）：作为新的所属卷
                        volumeCount += 1
                        curVolume = t
                        draft.add(Chapter(null, t, lineStart, 0, null, isVolume = true))
                    } else {
                        draft.add(Chapter(parseNum(cm.groupValues[1]), t, lineStart, 0, curVolume, false))
                    }
                } else {
                    val vm = volumeEnRe.matchEntire(t)
                    if (vm != null) {
                        volumeCount += 1
                        curVolume = t
                        draft.add(Chapter(null, t, lineStart, 0, null, isVolume = true))
                    } else {
                        val km = keywordRe.matchEntire(t)
                        val em = englishKeywordRe.matchEntire(t)
                        if (km != null || em != null) {
                            draft.add(Chapter(null, t, lineStart, 0, curVolume, false))
                        } else {
                            val m = englishRe.matchEntire(t)
                            if (m != null) {
                                val tok = m.groupValues[2]
                                // A Roman token such as XIV fails parseNum, and parseRoman then
                                // yields 14.
                                draft.add(Chapter(parseNum(tok) ?: parseRoman(tok), t, lineStart, 0, curVolume, false))
                            }
                        }
                    }
                }
            }
            lineStart = if (nl == -1) break else nl + 1
        }

        // 填充每章的结束位置，并过滤：保留"卷标题"与"正文非空章节"，丢弃正文为空的区间
        val withEnds = ArrayList<Chapter>(draft.size)
        for (i in draft.indices) {
            val ch = draft[i]
            // Volume entries also count as boundaries, so a chapter ends where a following volume
            // heading starts; the last entry runs to text.length.
            val end = if (i + 1 < draft.size) draft[i + 1].start else text.length
            val filled = ch.copy(end = end)
            if (filled.isVolume) { withEnds.add(filled); continue }
            // The heading line is skipped and the chapter is kept only if something non-blank
            // follows it; a heading on the final line with no newline yields "" and is dropped,
            // while volumes stay even when empty.
            if (text.substring(filled.start, filled.end).substringAfter('\n', "").isNotBlank()) {
                withEnds.add(filled)
            }
        }
        return Result(withEnds, volumeCount)
    }

    /** 解析章节数字：支持阿拉伯数字（多位，含全角）与中文数字（含万/亿）。 */
    fun parseNum(s: String): Int? {
        if (s.isEmpty()) return null
        var allDigit = true
        for (ch in s) {
            if (ch !in '0'..'9') { allDigit = false; break }
        }
        // ASCII digits use toIntOrNull, which gives null on Int overflow; otherwise full-width
        // digits are mapped first, so "０１２" becomes "012" and then 12.
        val v: Int? = if (allDigit) s.toIntOrNull()
        else {
            val sb = StringBuilder()
            var fullWidth = true
            for (ch in s) {
                val c = if (ch in '０'..'９') '0' + (ch - '０') else ch
                if (c !in '0'..'9') fullWidth = false
                sb.append(c)
            }
            // Text that is still not all digits goes to parseChinese, and its value is returned
            // directly under that function's 1..9_999_999 range.
            if (fullWidth) sb.toString().toIntOrNull() else return parseChinese(sb.toString())
        }
        // 合理范围保护：拒绝超大数
        return if (v != null && v in 0..9_999_999) v else null
    }

    /**
     * Reads left to right: a digit sets number, 十/百/千 add number times the unit to section, 万
     * multiplies section plus number by 10000, and 亿 folds everything into result times 10^8.
     * Example 一万二千三: section becomes 10000, then 12000, number is 3, total 12003. Any other
     * character returns null.
     */
    private fun parseChinese(s: String): Int? {
        val digit = mapOf('零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3,
            '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        val unit = mapOf('十' to 10, '百' to 100, '千' to 1000)
        var section = 0L
        var number = 0L
        var result = 0L
        for (ch in s) {
            when {
                digit.containsKey(ch) -> number = digit[ch]!!.toLong()
                ch == '万' -> { section = (section + number) * 10000; number = 0 }
                ch == '亿' -> { result = (result + section + number) * 100000000; section = 0; number = 0 }
                unit.containsKey(ch) -> {
                    // A bare unit counts as one of it, so 十二 gives 10, then 12.
                    if (number == 0L) number = 1
                    section += number * unit[ch]!!; number = 0
                }
                else -> return null
            }
        }
        val v = result + section + number
        // A total of zero or out of range gives null, so 零 on its own is rejected.
        return if (v in 1..9_999_999L) v.toInt() else null
    }

    private fun parseRoman(s: String): Int? {
        val map = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50, 'C' to 100, 'D' to 500, 'M' to 1000)
        if (s.isEmpty()) return null
        var total = 0; var prev = 0
        for (ch in s.uppercase()) {
            val v = map[ch] ?: return null
            // A larger value after a smaller one means the smaller was already added, so 2*prev is
            // subtracted; IV gives 1, then 1+5-2 = 4.
            if (v > prev) total += v - 2 * prev else total += v
            prev = v
        }
        return if (total in 1..9999) total else null
    }
}
