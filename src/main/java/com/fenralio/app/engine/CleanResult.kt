package com.fenralio.app.engine

/** 清理后的结果：清理文本 + 操作明细（供报告使用）。 */
data class CleanResult(
    val cleaned: String,
    val removed: List<Occurrence>,   // 被删除
    val replaced: List<Occurrence>,  // 被替换
    val kept: Int,                   // 保留数
    val emojiProtected: Int,         // 因含 emoji 被保护的数量
)
