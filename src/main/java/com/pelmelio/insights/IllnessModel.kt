package com.pelmelio.insights

import kotlin.math.roundToInt

/** Early illness alert from deviations against your own baseline. */
object IllnessModel {
    /** One day's deviation signals from your own baseline. */
    data class Day(val tempDev: Double?, val rhrDev: Double?, val hrvRatio: Double?)

    /**
     * Counts how many of the three mild thresholds are met; a missing value never counts.
     */
    private fun checkSignals(d: Day): Int = listOf(
        (d.tempDev ?: 0.0) >= 0.3,
        (d.rhrDev ?: 0.0) >= 3.0,
        (d.hrvRatio ?: 1.0) <= 0.85,
    ).count { it }

    /** Non-null = an alert worth showing, over these days (newest last). */
    fun check(days: List<Day>): String? {
        val today = days.lastOrNull() ?: return null
        val yesterday = days.getOrNull(days.size - 2)
        // A strong alert needs both temperature and resting heart rate, so a single high signal
        // alone cannot trigger it.
        val strongToday = (today.tempDev ?: 0.0) >= 0.5 && (today.rhrDev ?: 0.0) >= 5.0
        // Requires two or more signals on both of the last two days, so a one-day blip is ignored.
        val twoDays = yesterday != null && checkSignals(today) >= 2 && checkSignals(yesterday) >= 2
        if (!strongToday && !twoDays) return null
        val parts = mutableListOf<String>()
        // Uses the mild thresholds so every contributing signal is listed, even when strongToday
        // triggered.
        today.tempDev?.takeIf { it >= 0.3 }?.let { parts += "temperature +%.1f °C".format(it) }
        today.rhrDev?.takeIf { it >= 3 }?.let { parts += "resting heart rate +${it.roundToInt()} bpm" }
        today.hrvRatio?.takeIf { it <= 0.85 }?.let { parts += "HRV ${((1 - it) * 100).roundToInt()} % lower" }
        return "Possible early signs of illness: ${parts.joinToString(", ")} compared " +
            "with your usual. Rest, drink fluids, and take it easy today."
    }
}
