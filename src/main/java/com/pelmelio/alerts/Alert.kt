/*
 * One fired alert for a person and rule, timestamped in epoch seconds.
 */
package com.pelmelio.alerts

data class Alert(
    val personId: String,
    val ruleId: String,
    val utc: Long,            // epoch seconds
    val severity: Severity,
    val message: String,      // human-readable
    val value: Double? = null,
)
