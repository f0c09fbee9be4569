/*
 * Defines the fixed set of detectable character classes. Each has an id, a Chinese label and
 * explanation, an ARGB display colour, and a default cleaning action with its description. ALL
 * fixes their order, and byId looks one up by id.
 */
package com.fenralio.app.engine

/** Catalog of detected character classes. */
object Categories {
    /**
     * 0xFF... literals are Long beyond Int range, so toInt() keeps the bit pattern with full
     * alpha.
     */
    val ZERO_WIDTH = Category("zw", "零宽字符",
        "宽度为零的隐形字符（零宽空格/连接符等），文本隐写与AI水印最常用的载体", 0xFFE53935.toInt(), CleanAction.DELETE, "删除")
    val TAG = Category("tag", "Unicode标签字符",
        "U+E0000 区段隐藏字符，近期被多家AI产品用作输出溯源水印，可被还原成明文", 0xFFF57C00.toInt(), CleanAction.DELETE, "删除")
    val VARIATION = Category("vs", "变体选择符",
        "U+FE00–FE0F，既参与Emoji渲染，也可按4比特编码隐藏数据", 0xFFFBC02D.toInt(), CleanAction.DELETE, "删除")
    val BIDI = Category("bidi", "双向控制符",
        "改变文字显示方向，可构造“特洛伊源码”式视觉欺骗", 0xFF8E24AA.toInt(), CleanAction.DELETE, "删除")
    val SPACE = Category("sp", "异常空格",
        "不换行空格、窄空格、全角空格等非标准空白，宽度异常，可编码信息", 0xFF1E88E5.toInt(), CleanAction.REPLACE, "替换为普通空格")
    val CONTROL = Category("ctl", "控制字符",
        "ASCII控制码（制表符/换行符除外），正常文本中不应出现", 0xFF546E7A.toInt(), CleanAction.DELETE, "删除")
    val SOFT_HYPHEN = Category("shy", "软连字符",
        "U+00AD，仅在换行处才显示的隐形连字符", 0xFF7CB342.toInt(), CleanAction.DELETE, "删除")
    val HOMOGLYPH = Category("homo", "同形异义字",
        "西里尔/希腊/全角字符伪装成外形相同的英文字母，肉眼极难分辨", 0xFF00897B.toInt(), CleanAction.REPLACE, "还原为拉丁字母")
    val PRIVATE = Category("pu", "私有区字符",
        "Unicode私用区编码，通常渲染为方块或空白", 0xFF6D4C41.toInt(), CleanAction.DELETE, "删除")
    /**
     * This is the only KEEP default, yet replaceDesc still names a replacement. Its text calls
     * these marks visible, advisory hints.
     */
    val AI_PUNCT = Category("aip", "AI惯用符号",
        "英文语境中的长破折号—、弯引号等AI文风高频标点（可见、正常，仅提示）", 0xFF90A4AE.toInt(), CleanAction.KEEP, "替换为普通标点")

    val ALL = listOf(ZERO_WIDTH, TAG, VARIATION, BIDI, SPACE, CONTROL, SOFT_HYPHEN, HOMOGLYPH, PRIVATE, AI_PUNCT)

    /**
     * Throws NoSuchElementException for an unknown id. The ids are distinct, so the first match is
     * the only one.
     */
    fun byId(id: String) = ALL.first { it.id == id }
}
