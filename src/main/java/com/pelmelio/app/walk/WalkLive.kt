package com.pelmelio.app.walk

import com.pelmelio.app.data.WalkPoint

/** Live state of the walk being recorded. */
data class WalkLive(
    val walkId: Long,
    val start: Long,
    val distanceM: Double = 0.0,
    val movingS: Long = 0L,
    val elapsedS: Long = 0L,
    val steps: Int = 0,
    /** One of [Mode]. */
    val mode: Int = Mode.STILL,
    val speedMs: Float = 0f,
    /** Cumulative climb, meters. */
    val ascentM: Double = 0.0,
    /** Distance covered in vehicle mode, meters. */
    val vehicleM: Double = 0.0,
    /** Location accuracy, meters. */
    val accuracyM: Float? = null,
    val track: List<WalkPoint> = emptyList(),
)
