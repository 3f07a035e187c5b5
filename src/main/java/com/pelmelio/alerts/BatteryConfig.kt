package com.pelmelio.alerts

/** Battery alert settings. */
data class BatteryConfig(
    val thresholds: List<Int> = listOf(20, 10, 5), // % levels to warn at
    val notifyLow: Boolean = true,
    val notifyFull: Boolean = false,
    val notifyChargingStarted: Boolean = false,
    val fullPercent: Int = 100,
    val forwardToCaregivers: Boolean = false,
)
