/*
 * Groups one person's rules with optional quiet hours and a zone, defaulting to the system zone.
 */
package com.pelmelio.alerts

import java.time.ZoneId

data class PersonRules(
    val personId: String,
    val rules: List<Rule>,
    val quietHours: QuietHours? = null,
    val zone: ZoneId = ZoneId.systemDefault(),
)
