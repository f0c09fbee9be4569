package com.fenralio.app.engine

/** A single scan finding. */
data class Occurrence(
    val index: Int,
    val codePoint: Int,
    val category: Category,
    val note: String,
    val replaceWith: String?,
    val emojiSafe: Boolean
)
