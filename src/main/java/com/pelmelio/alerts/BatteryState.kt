package com.pelmelio.alerts

/** Internal dedupe state. Carried between updates so thresholds fire once. */
data class BatteryState(
    val last: BatteryReading? = null,
    val notified: Set<Int> = emptySet(),   // low thresholds already fired this discharge
    val fullNotified: Boolean = false,
    val lowStateNotified: Boolean = false
)
