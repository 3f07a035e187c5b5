package com.pelmelio.sleep

/**
 * One tracked night of sleep.
 *
 * [fromSummary] marks a [Night] built from a sleep summary rather than
 * derived from individual stage spans.
 */
data class Night(
    val start: Long,                       // seconds
    val end: Long,                         // seconds
    val stages: List<StageSpan>,
    val totals: Map<Stage, Long>,          // seconds per stage
    val wakeUps: Int,
    val latencyS: Long?,                   // null if not known
    val hrAvg: Double?,
    val hrMin: Double?,
    val hrvAvg: Double?,
    val spo2Avg: Double?,
    val spo2Min: Double?,
    val tempAvg: Double?,
    val ahi: Double?,
    val fromSummary: Boolean = false,
) {
    /**
     * Sum of LIGHT, DEEP, REM and MANUAL seconds; any other stage, such as awake time, is left
     * out. A stage missing from totals counts as zero, so an empty map gives 0.
     */
    val asleepS: Long get() =
        (totals[Stage.LIGHT] ?: 0L) + (totals[Stage.DEEP] ?: 0L) +
        (totals[Stage.REM] ?: 0L) + (totals[Stage.MANUAL] ?: 0L)

    /**
     * Both bounds are in seconds, so a night from 1000 to 4600 gives 3600. End before start yields
     * a negative value.
     */
    val inBedS: Long get() = end - start
}
