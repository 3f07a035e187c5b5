/*
 * Builds every icon once, when the object is first used, as a 24 by 24 vector holding one filled
 * black path that Icon's tint recolours. Six private helpers each trace one shape: a circle, a
 * square, a triangle, a diamond, a horizontal bar and a vertical pillar. The public values reuse
 * these helpers, so several names share the same shape. The capitalised getters return the same
 * instances under their own JVM names.
 */
package com.pelmelio.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * The app's icons. The art is missing, so each is a plain placeholder: one solid shape, tinted
 * by the caller; different icons get different shapes.
 */
object BrandIcons {
    /**
     * The helper appends close() after the caller's path, so every shape is a closed outline. The
     * 24 by 24 viewport matches the 24 dp size one to one.
     */
    private fun icon(name: String, shape: PathBuilder.() -> Unit) = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(PathBuilder().apply(shape).apply { close() }.nodes, fill = SolidColor(Color.Black)).build()

    /**
     * An arc with radius 9 runs from (12, 3) to a point just left of it and takes the large sweep,
     * which draws almost a full circle. An arc whose end equalled its start would draw nothing.
     */
    private fun circle(name: String) = icon(name) { moveTo(12f, 3f); arcTo(9f, 9f, 0f, true, true, 11.99f, 3f) }
    private fun square(name: String) = icon(name) { moveTo(4f, 4f); lineTo(20f, 4f); lineTo(20f, 20f); lineTo(4f, 20f) }
    private fun triangle(name: String) = icon(name) { moveTo(12f, 3f); lineTo(21f, 20f); lineTo(3f, 20f) }
    private fun diamond(name: String) = icon(name) { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f) }
    private fun bar(name: String) = icon(name) { moveTo(3f, 9f); lineTo(21f, 9f); lineTo(21f, 15f); lineTo(3f, 15f) }
    private fun pillar(name: String) = icon(name) { moveTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 21f); lineTo(9f, 21f) }

    /**
     * Each value is built when the object initialises, so all the vectors exist after the first
     * access to BrandIcons.
     */
    val heart = diamond("heart")
    val sleep = circle("sleep")
    val ecg = triangle("ecg")
    val family = square("family")
    val watch = pillar("watch")
    val bluetooth = bar("bluetooth")
    val info = circle("info")
    val spo2 = diamond("spo2")
    val hrv = triangle("hrv")
    val temperature = pillar("temperature")
    val lungs = square("lungs")
    val steps = bar("steps")
    val flame = triangle("flame")
    val battery = pillar("battery")
    val charging = diamond("charging")
    val check = circle("check")
    val trend = bar("trend")
    val alerts = triangle("alerts")
    val lock = square("lock")
    val phone = pillar("phone")
    val book = square("book")
    val external = diamond("external")
    val target = circle("target")
    val ruler = bar("ruler")
    val distance = bar("distance")
    val bolt = triangle("bolt")
    val shield = square("shield")
    val clock = circle("clock")
    val settings = diamond("settings")
    val plus = square("plus")
    val wrench = pillar("wrench")

    // The same icons under the capitalised names that some screens use.
    @get:JvmName("getAlertsIcon") val Alerts get() = alerts
    @get:JvmName("getWatchIcon") val Watch get() = watch
    @get:JvmName("getClockIcon") val Clock get() = clock
    @get:JvmName("getStepsIcon") val Steps get() = steps
    @get:JvmName("getSpo2Icon") val Spo2 get() = spo2
    @get:JvmName("getSleepIcon") val Sleep get() = sleep
    @get:JvmName("getRulerIcon") val Ruler get() = ruler
    @get:JvmName("getSettingsIcon") val Settings get() = settings
    @get:JvmName("getPlusIcon") val Plus get() = plus
    @get:JvmName("getWrenchIcon") val Wrench get() = wrench
}
