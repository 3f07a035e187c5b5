package com.pelmelio.app.data

/** A recorded walk. */
data class Walk(
    val id: Long,
    val start: Long,
    val end: Long,
    val distanceM: Double,
    val movingS: Long,
    val steps: Int,
    val ascentM: Double,
    val vehicleM: Double,
    val endedBy: String? = null,
)
