package com.pelmelio.insights

/** One day's vitals flattened into plain numbers. A field is null when
 * it was not recorded. */
data class DayVitals(
    val asleepH: Double?,
    val sleepGoalH: Double = 8.0,
    val hrv: Double?,
    val hrvBaseline: Double?,
    val restingHr: Double?,
    val restingHrBaseline: Double?,
    val tempDev: Double?,
    val spo2NightMin: Double? = null,
    val steps: Long? = null,
    val stepGoal: Int = 10000,
    val baselineDays: Int,
)
