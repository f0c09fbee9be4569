/*
 * Scans text one code point at a time and reports suspicious characters. A first pass counts
 * Latin, CJK and Cyrillic/Greek characters to set two switches. A second pass sorts each code
 * point into a Category through an ordered when, and records an Occurrence with a note from
 * CpNames and a replacement that may come from Homoglyphs. The occurrences are then grouped by
 * category id, and PayloadDecoder runs on the raw text. Counts of the occurrences that are not
 * emoji-safe, together with payload confidence, decide the risk level. The object keeps no mutable
 * state, only constant tables.
 */
package com.fenralio.app.engine

/**
 * 隐形字符检测引擎。
 *
 * 检测内容：
 *   1. 控制字符 / 软连字符 / 零宽字符 / 双向控制符 / Unicode 标签字符 / 变体选择符
 *   2. 特殊空白与私用区字符
 *   3. 同形字：全角 ASCII、西里尔 / 希腊字母冒充拉丁字母
 *   4. AI 风格标点：弯引号、省略号、两侧带空格的 em-dash
 *   5. Emoji-aware：emoji 后的 VS15/VS16、成字脚本间的 ZWJ 标记为安全
 *
 * 风险等级说明：
 *   - CLEAN：无可疑字符
 *   - LOW：仅有其他可疑字符（标点 / 同形字 / 少量空白等）
 *   - MEDIUM：发现零宽 / 双向 / 私用区 / 控制字符，或 ≥8 个变体选择符 / 特殊空白
 *   - HIGH：发现 Unicode 标签字符、置信度 ≥2 的 payload，或 ≥5 个隐藏字符
 */
object DetectionEngine {

    /**
     * 特殊空白字符 → 标准 U+0020；谚文填充符 → 删除。
     */
    private val SPACE_REPL: Map<Int, String> = mapOf(
        // 通用 spacing
        0x00A0 to " ", 0x2000 to " ", 0x2001 to " ", 0x2002 to " ", 0x2003 to " ",
        0x2004 to " ", 0x2005 to " ", 0x2006 to " ", 0x2007 to " ", 0x2008 to " ",
        0x2009 to " ", 0x200A to " ", 0x202F to " ", 0x205F to " ", 0x1680 to " ",
        0x3000 to " ",
        // 谚文填充符
        0x3164 to "", 0xFFA0 to ""
    )

    /**
     * Not thread-bound, since every counter is local to each call. Text with no flagged code
     * points returns CLEAN with empty occurrences.
     */
    fun scan(text: String): ScanResult {
        // 第一遍：统计拉丁、CJK、西里尔/希腊字符数量，用于
        // (1) 判断弯引号/省略号是否按 AI 标点处理;(2) 避免把真正的西里尔/希腊文本整段当成同形字。
        var latinLetters = 0
        // ASCII digits count toward latinLetters as well as letters.
        var cjkChars = 0
        var cyrillicChars = 0
        // Counts code points, not UTF-16 chars, so a surrogate pair adds 1.
        var total = 0
        run {
            var i = 0
            while (i < text.length) {
                val cp = Character.codePointAt(text, i)
                when {
                    (cp in 0x41..0x5A) || (cp in 0x61..0x7A) || (cp in 0x30..0x39) -> latinLetters++
                    (cp in 0x0400..0x04FF) || (cp in 0x0370..0x03FF) -> cyrillicChars++
                    (cp in 0x4E00..0x9FFF) || (cp in 0x3400..0x4DBF) -> cjkChars++
                }
                total++
                i += Character.charCount(cp)
            }
        }
        // Ties go to non-Latin. Empty text gives 0 > 0, which is false, so curly quotes in that
        // case are never flagged.
        val textIsLatinDominant = latinLetters > cjkChars
        // 同形字检测仅在西里尔/希腊字符少于 16 个，且少于拉丁字符或拉丁字符 >=4 时启用。
        val allowCyrillicHomoglyph = cyrillicChars < 16 && (cyrillicChars < latinLetters || latinLetters >= 4)

        val occurrences = ArrayList<Occurrence>()
        var emojiProtected = 0
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val cpLen = Character.charCount(cp)
            // codePointBefore reads a whole surrogate pair. The value -1 at the edges matches no
            // range in scriptBound or isEmoji.
            val prev = if (i == 0) -1 else Character.codePointBefore(text, i)
            val cpNext = i + cpLen
            val next = if (cpNext < text.length) Character.codePointAt(text, cpNext) else -1

            var cat: Category? = null
            var suggestion: String? = null

            // Only the first matching branch runs. An em-dash without spaces, or a disabled
            // homoglyph, therefore matches its branch, stays unflagged and never falls through.
            // The curly-quote branch is different: when its guard fails, later branches are still
            // tried.
            when {
                // ── Highest priority: control chars (excluding TAB / LF / CR) ───
                cp == 0x09 || cp == 0x0A || cp == 0x0D -> { /* allowed whitespace */ }
                cp < 0x20 || cp == 0x7F -> {
                    cat = Categories.CONTROL
                }
                // ── Soft hyphen（独立类别，比 zero-width 更弱）────────
                cp == 0x00AD -> cat = Categories.SOFT_HYPHEN
                cp == 0x200B || cp == 0x200C || cp == 0x200D || cp == 0x2060 || cp == 0xFEFF ||
                    cp == 0x180E || cp in 0x2061..0x2064 || cp == 0x115F || cp == 0x1160 -> {
                    cat = Categories.ZERO_WIDTH
                }
                // Unicode 标签字符（U+E0000–E007F）
                cp in 0xE0000..0xE007F -> cat = Categories.TAG
                // Variation selectors（U+FE00–FE0F）
                cp in 0xFE00..0xFE0F -> cat = Categories.VARIATION
                // 双向控制符
                cp == 0x200E || cp == 0x200F || cp in 0x202A..0x202E || cp in 0x2066..0x2069 -> {
                    cat = Categories.BIDI
                }
                // An empty suggestion, used for the Hangul fillers, means the character should be
                // deleted rather than replaced.
                cp in SPACE_REPL -> {
                    cat = Categories.SPACE
                    suggestion = SPACE_REPL[cp]
                }
                // 私用区与补充私用区
                cp in 0xE000..0xF8FF || cp in 0xF0000..0xFFFFD || cp in 0x100000..0x10FFFD -> {
                    cat = Categories.PRIVATE
                }
                // em-dash 两侧均有空格
                cp == 0x2014 -> {
                    // Only an ASCII space on both sides counts. "a — b" is flagged, while "a—b"
                    // and "a —b" are not.
                    if (prev == 0x20 && next == 0x20) {
                        cat = Categories.AI_PUNCT
                    }
                }
                // 弯引号与省略号：仅在拉丁字符为主的文本中视为 AI 标点
                (cp == 0x2018 || cp == 0x2019 || cp == 0x201C || cp == 0x201D || cp == 0x2026) &&
                    textIsLatinDominant -> {
                    cat = Categories.AI_PUNCT
                }
                // 全角 ASCII (U+FF01–FF5E)
                cp in 0xFF01..0xFF5E -> {
                    cat = Categories.HOMOGLYPH
                    // Full-width forms sit 0xFEE0 above ASCII. For example, 0xFF21 minus 0xFEE0
                    // gives 0x41, which is 'A'.
                    suggestion = (cp - 0xFEE0).toChar().toString()
                }
                // 西里尔 + 希腊 同形字 homoglyph
                cp in Homoglyphs.cyrillic.keys -> {
                    if (allowCyrillicHomoglyph) {
                        cat = Categories.HOMOGLYPH
                        suggestion = Homoglyphs.cyrillic[cp]
                    }
                }
                cp in Homoglyphs.greek.keys -> {
                    // 希腊同形字：与西里尔使用同一启用条件
                    if (allowCyrillicHomoglyph) {
                        cat = Categories.HOMOGLYPH
                        suggestion = Homoglyphs.greek[cp]
                    }
                }
            }

            if (cat != null) {
                val emojiSafe = when {
                    // VS16/VS15 跟在 emoji 之后 → emoji 修饰符
                    cat == Categories.VARIATION && (cp == 0xFE0F || cp == 0xFE0E) && isEmoji(prev) -> true
                    // ZWJ 两侧均为 emoji 或阿拉伯 / 天城文等成字脚本 → 安全
                    cat == Categories.ZERO_WIDTH && cp == 0x200D && scriptBound(prev) && scriptBound(next) -> true
                    else -> false
                }
                if (emojiSafe) {
                    emojiProtected += 1
                }
                if (suggestion == null && cat == Categories.AI_PUNCT) {
                    suggestion = when (cp) {
                        0x2018 -> "'"
                        0x2019 -> "'"
                        0x201C -> "\""
                        0x201D -> "\""
                        0x2026 -> "..."
                        0x2014 -> "-"
                        else -> null
                    }
                }
                val note = if (cat == Categories.HOMOGLYPH) {
                    "伪装字符 ${String(Character.toChars(cp))} → ${suggestion ?: ""}"
                } else if (cat == Categories.TAG) {
                    // Printable tag characters map to ASCII by subtracting 0xE0000, so 0xE0041
                    // gives 'A'. The tag code points outside this range, namely 0xE0000..0xE001F
                    // and 0xE007F, get the fixed label.
                    if (cp in 0xE0020..0xE007E) {
                        "可还原为 '${(cp - 0xE0000).toChar()}'"
                    } else "标签起始符"
                } else {
                    CpNames.name(cp)
                }
                // index is the UTF-16 char offset of the code point, not its code-point position.
                occurrences += Occurrence(
                    index = i,
                    codePoint = cp,
                    category = cat,
                    note = note,
                    replaceWith = suggestion,
                    emojiSafe = emojiSafe
                )
            }
            i += cpLen
        }

        // LinkedHashMap keeps categories in the order they first appear in the text.
        val byCategory = LinkedHashMap<String, MutableList<Occurrence>>()
        for (o in occurrences) {
            byCategory.getOrPut(o.category.id) { ArrayList() }.add(o)
        }

        // Payload decoding works on the full text on its own and does not use the occurrences
        // found above.
        val payloads = PayloadDecoder.decode(text)

        // ── 风险等级 ────────────────────────────────────────────────────────
        val nonEmojiSafe = occurrences.filter { !it.emojiSafe }
        // Soft hyphen, homoglyph and AI punctuation fall in none of these sets, so on their own
        // they can only produce LOW.
        val stealthCategories = setOf(
            Categories.ZERO_WIDTH.id,
            Categories.TAG.id,
            Categories.BIDI.id,
            Categories.PRIVATE.id,
            Categories.CONTROL.id
        )
        val spacingCategories = setOf(
            Categories.VARIATION.id,
            Categories.SPACE.id
        )
        // TAG is also a stealth category, but tagCount is tested first.
        val hardHidden = nonEmojiSafe.count { it.category.id in stealthCategories }
        // TAG occurrences are counted here and also in hardHidden.
        val tagCount = nonEmojiSafe.count { it.category.id == Categories.TAG.id }
        val spacingCount = nonEmojiSafe.count { it.category.id in spacingCategories }

        // The first matching rule wins. Example: 3 zero-width characters plus 10 special spaces
        // give hardHidden 3, so MEDIUM. The LOW test uses all occurrences, so text whose only
        // occurrence is an emoji-safe VS16 is LOW rather than CLEAN.
        val riskLevel = when {
            tagCount > 0 -> RiskLevel.HIGH
            payloads.any { it.confidence >= 2 } -> RiskLevel.HIGH
            hardHidden >= 5 -> RiskLevel.HIGH
            hardHidden >= 1 -> RiskLevel.MEDIUM
            // Variation selectors and special spaces are counted together here.
            spacingCount >= 8 -> RiskLevel.MEDIUM
            occurrences.isNotEmpty() -> RiskLevel.LOW
            else -> RiskLevel.CLEAN
        }

        // emojiSafeCount counts the safe occurrences, which are still included in occurrences.
        return ScanResult(
            text = text,
            totalCps = total,
            occurrences = occurrences,
            byCategory = byCategory,
            payloads = payloads,
            risk = riskLevel,
            emojiSafeCount = emojiProtected
        )
    }

    /**
     * 码点属于 ZWJ 可合法连接的范围：emoji、阿拉伯文、天城文及 emoji/符号区块。
     */
    private fun scriptBound(cp: Int): Boolean {
        // Both neighbours of a ZWJ must pass this test. For example, two Arabic letters
        // (0x0600..0x06FF) or two Devanagari letters qualify.
        return isEmoji(cp) ||
            cp in 0x0600..0x06FF ||        // Arabic
            cp in 0x0900..0x097F ||        // Devanagari
            cp in 0x1F000..0x1FAFF          // emoji + symbol blocks
    }

    /** 显示为空或近似空白的字符 */
    fun displaysNothing(cp: Int): Boolean {
        // scan does not call this. It counts BMP private use and 0xA0 as blank, but leaves out the
        // supplementary private use areas and 0x3000.
        return cp < 0x20 || cp == 0x7F || cp == 0xA0 ||
            // Soft hyphen
            cp == 0xAD ||
            // ZW-family
            cp == 0x200B || cp == 0x200C || cp == 0x200D || cp == 0x2060 ||
            cp in 0x2061..0x2064 ||
            cp == 0xFEFF || cp == 0x180E ||
            // Hangul fillers
            cp == 0x115F || cp == 0x1160 || cp == 0x3164 || cp == 0xFFA0 ||
            // Variation selectors / Unicode tag block
            cp in 0xFE00..0xFE0F || cp in 0xE0000..0xE007F ||
            // Bidi overrides & isolates
            cp in 0x202A..0x202E || cp in 0x2066..0x2069 ||
            cp == 0x200E || cp == 0x200F ||
            // Special spaces that look "空"
            cp in 0x2000..0x200A || cp == 0x202F || cp == 0x205F ||
            cp == 0x1680 ||
            cp in 0xE000..0xF8FF
    }

    /** Emoji 范围内的码点 */
    fun isEmoji(cp: Int): Boolean =
        (cp in 0x1F000..0x1FAFF) || (cp in 0x2600..0x27BF) ||
        (cp in 0x2B00..0x2BFF) || cp == 0x2122 || cp == 0x2139 ||
        cp in 0x2194..0x2199 || cp == 0x00A9 || cp == 0x00AE ||
        cp == 0x203C || cp == 0x2049 || cp == 0x3030 || cp == 0x303D ||
        cp == 0x3297 || cp == 0x3299
}
