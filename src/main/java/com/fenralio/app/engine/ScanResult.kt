/*
 * Holds one scan's text, occurrences, occurrences grouped by category, decoded payloads and
 * overall risk grade.
 */
package com.fenralio.app.engine

data class ScanResult(
    val text: String,
    val totalCps: Int,
    val occurrences: List<Occurrence>,
    val byCategory: Map<String, List<Occurrence>>,
    val payloads: List<Payload>,
    val risk: RiskLevel,
    val emojiSafeCount: Int,
) {
    val suspiciousCount: Int get() = occurrences.count { !it.emojiSafe }
}
