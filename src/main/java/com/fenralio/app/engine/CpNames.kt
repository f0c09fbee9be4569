/*
 * Turns a code point into a display label. The range checks run first, in order, and cover C0
 * controls, the tag block, the variation selectors and the private use areas. Any other code point
 * is looked up in the table. If the table has no entry, the character itself is returned.
 * DetectionEngine uses this label as the note for every occurrence that is neither a homoglyph nor
 * a tag character.
 */
package com.fenralio.app.engine

/**
 * Human-readable names for the most common invisible / spoofed
 * codepoints. Anything not listed is returned as the character itself.
 */
object CpNames {
    /**
     * Keys are Unicode code points. Only code points that fail every range check in name() ever
     * reach this table.
     */
    val map: Map<Int, String> = mapOf(
        0x200B to "零宽空格",
        0x200C to "零宽非连接符",
        0x200D to "零宽连接符",
        0x2060 to "词连接符",
        0xFEFF to "零宽不换行空格(BOM)",
        0x180E to "蒙古语元音分隔符",
        0x2061 to "函数应用符",
        0x2062 to "隐形乘号",
        0x2063 to "隐形分隔符",
        0x2064 to "隐形加号",
        0x115F to "谚文初声填充",
        0x1160 to "谚文中声填充",
        0x200E to "从左到右标记",
        0x200F to "从右到左标记",
        0x202A to "从左到右嵌入",
        0x202B to "从右到左嵌入",
        0x202C to "弹出定向格式",
        0x202D to "从左到右覆盖",
        0x202E to "从右到左覆盖",
        0x2066 to "从左到右隔离",
        0x2067 to "从右到左隔离",
        0x2068 to "首强方向隔离",
        0x2069 to "弹出方向隔离",
        0x00A0 to "不换行空格",
        0x2000 to "en空格",
        0x2001 to "em空格",
        0x2002 to "en quad空格",
        0x2003 to "em quad空格",
        0x2004 to "1/3em空格",
        0x2005 to "1/4em空格",
        0x2006 to "1/6em空格",
        0x2007 to "数字空格",
        0x2008 to "标点空格",
        0x2009 to "窄空格",
        0x200A to "极窄空格",
        0x202F to "窄不换行空格",
        0x205F to "中等数学空格",
        0x1680 to "欧甘空格",
        0x3000 to "全角空格",
        0x3164 to "谚文填充符",
        0xFFA0 to "半角谚文填充符",
        0x00AD to "软连字符",
        0x007F to "删除符(DEL)",
        0x2014 to "长破折号",
        0x2018 to "左弯单引号",
        0x2019 to "右弯单引号",
        0x201C to "左弯双引号",
        0x201D to "右弯双引号",
        0x2026 to "省略号"
    )

    /**
     * Variation selectors are numbered from 1, so 0xFE00 gets suffix 1 and 0xFE0F gets suffix 16.
     * Negative input falls into the first branch. Values above 0x10FFFF reach Character.toChars,
     * which throws IllegalArgumentException.
     */
    fun name(cp: Int): String =
        when {
            cp < 0x20 -> "控制字符"
            cp in 0xE0000..0xE007F -> "Unicode标签字符"
            cp in 0xFE00..0xFE0F -> "变体选择符-${cp - 0xFE00 + 1}"
            cp in 0xE000..0xF8FF -> "私用区字符"
            cp in 0xF0000..0xFFFFD ||
                cp in 0x100000..0x10FFFD -> "补充私用区字符"
            else -> map[cp] ?: String(Character.toChars(cp))
        }
}
