/*
 * Rebuilds the scanned text one code point at a time against the occurrences sorted by index; an
 * occurrence applies only when its index is the start of the current code point, and it affects
 * only that code point. A per-category override or the category default decides whether the code
 * point is copied, dropped or replaced, and the lists and counters feed the CleanResult.
 */
package com.fenralio.app.engine

/** 文本清理器：根据扫描结果与各分类的动作配置对文本做替换/删除。纯本地。 */
object Cleaner {
    /**
     * @param result 扫描结果
     * @param actions categoryId -> CleanAction（未列出的使用分类默认动作）
     * @param protectEmoji true 时含 emoji 的命中统一保留
     */
    fun clean(
        result: ScanResult,
        actions: Map<String, CleanAction>,
        protectEmoji: Boolean,
    ): CleanResult {
        val text = result.text
        val occ = result.occurrences.sortedBy { it.index }
        val out = StringBuilder()
        val removed = mutableListOf<Occurrence>()
        val replaced = mutableListOf<Occurrence>()
        var kept = 0
        var emojiProtected = 0

        var i = 0
        var oIdx = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val cpLen = Character.charCount(cp)
            val o = if (oIdx < occ.size && occ[oIdx].index == i) occ[oIdx] else null
            if (o != null) {
                oIdx++
                if (protectEmoji && o.emojiSafe) {
                    out.appendCodePoint(cp)
                    kept++; emojiProtected++
                } else {
                    when (actions[o.category.id] ?: o.category.defaultAction) {
                        CleanAction.KEEP -> { out.appendCodePoint(cp); kept++ }
                        CleanAction.DELETE -> removed.add(o)
                        CleanAction.REPLACE -> {
                            val r = o.replaceWith
                            // A REPLACE with a null or empty replaceWith acts as a deletion and is
                            // reported under removed.
                            if (!r.isNullOrEmpty()) { out.append(r); replaced.add(o) } else removed.add(o)
                        }
                    }
                }
            } else {
                out.appendCodePoint(cp)
            }
            i += cpLen
        }
        return CleanResult(out.toString(), removed, replaced, kept, emojiProtected)
    }
}
