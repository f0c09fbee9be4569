/*
 * Ordered risk grades for a scan, from CLEAN up to HIGH.
 */
package com.fenralio.app.engine

enum class RiskLevel { CLEAN, LOW, MEDIUM, HIGH }
