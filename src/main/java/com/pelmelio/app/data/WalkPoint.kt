/*
 * Immutable seven-field record whose equality compares every field; only alt is nullable.
 */
package com.pelmelio.app.data

data class WalkPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double?,
    val acc: Float,
    val speed: Float,
    val mode: Int,
)
