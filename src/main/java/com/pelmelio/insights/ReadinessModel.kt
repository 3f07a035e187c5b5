/*
 * Turns one day's DayVitals into a 0–100 readiness score with a label and a one-sentence reason,
 * and into a list of Insight messages. readiness gives each available vital a 0..1 component
 * score, mostly through the private lerp clamp, and averages them weighted over only the
 * components present. Comparisons against the personal baseline count only once baselineDays
 * reaches MIN_BASELINE_DAYS. Sleep, SpO2 and steps are judged against fixed limits or goals.
 */
package com.pelmelio.insights

import kotlin.math.abs

/**
 * On-device "how ready is my body today?" score.
 *
 * It's deliberately boring: a weighted average of today's vitals against
 * the user's own baseline.
 *
 * The inputs are optional, so the score re-normalises over whatever is
 * present instead of punishing missing data.
 */
object ReadinessModel {

    private const val MIN_BASELINE_DAYS = 5

    fun readiness(v: DayVitals): Readiness {
        // Below the baseline threshold, sleep is the only possible component, so without it no
        // score can be built.
        if (v.baselineDays < MIN_BASELINE_DAYS && v.asleepH == null)
            return Readiness(null, "Learning", "Building your baseline: ${v.baselineDays} of $MIN_BASELINE_DAYS days. Keep wearing the watch, including at night.")

        // (component, weight, component score 0..1)
        val parts = mutableListOf<Triple<String, Double, Double>>()

        v.asleepH?.let {
            // Hours against the goal, capped at 1: 6 h with an 8 h goal scores 0.75.
            parts += Triple("sleep", 35.0, (it / v.sleepGoalH).coerceIn(0.0, 1.0))
        }
        if (v.baselineDays >= MIN_BASELINE_DAYS) {
            if (v.hrv != null && v.hrvBaseline != null && v.hrvBaseline > 0)
                // HRV ratio 0.7 or less scores 0, 1.15 or more scores 1; 50 against a baseline of
                // 55 gives (0.909 − 0.7) / 0.45 ≈ 0.46.
                parts += Triple("hrv", 30.0, lerp(v.hrv / v.hrvBaseline, 0.7, 1.15))
            // A reading 5 bpm above baseline gives lerp 8/11 ≈ 0.73, so this component scores
            // about 0.27.
            if (v.restingHr != null && v.restingHrBaseline != null)
                // -3 bpm vs baseline scores full; +8 bottoms out
                parts += Triple("rhr", 25.0, 1.0 - lerp(v.restingHr - v.restingHrBaseline, -3.0, 8.0))
            // Deviation in either direction counts: within 0.1 scores 1, 0.8 or more scores 0.
            v.tempDev?.let { parts += Triple("temp", 10.0, 1.0 - lerp(abs(it), 0.1, 0.8)) }
        }
        if (parts.isEmpty())
            return Readiness(null, "Learning", "Not enough data yet. Wear the watch overnight.")

        val wsum = parts.sumOf { it.second }
        // Dividing by the weight actually present re-normalises: sleep 0.75 (35) plus HRV 0.46
        // (30) gives 40.2 / 65 ≈ 0.618, truncated to 61, labelled Steady.
        val score = ((parts.sumOf { it.second * it.third } / wsum) * 100).toInt().coerceIn(0, 100)

        // explanation: name the weakest component
        val worst = parts.minBy { it.third }
        val reason = when {
            score >= 80 -> "Good sleep and steady vitals. A good day for something demanding."
            worst.first == "sleep" -> "Short sleep is holding you back today."
            worst.first == "hrv" -> "HRV is below your usual: your body may still be recovering."
            worst.first == "rhr" -> "Resting heart rate is above your usual."
            else -> "Temperature is off your usual."
        }
        val label = when {
            score >= 80 -> "Ready"
            score >= 60 -> "Steady"
            score >= 40 -> "Take it easier"
            else -> "Rest day"
        }
        return Readiness(score, label, reason)
    }

    fun insights(v: DayVitals): List<Insight> {
        val i = mutableListOf<Insight>()
        // Comparisons against the baseline, once it is established
        if (v.baselineDays >= MIN_BASELINE_DAYS) {
            // The bpm gap in the message is truncated, so 5.9 reads as 5.
            if (v.restingHr != null && v.restingHrBaseline != null &&
                v.restingHr - v.restingHrBaseline >= 5
            ) i += Insight(2,
                "Resting heart rate is ${(v.restingHr - v.restingHrBaseline).toInt()} bpm above your usual. That often follows short sleep, alcohol, stress, or the start of a cold.")

            if (v.hrv != null && v.hrvBaseline != null && v.hrv < v.hrvBaseline * 0.75)
                i += Insight(1,
                    "HRV is lower than usual. A lighter day and an early night help it bounce back.")

            if (v.tempDev != null && v.tempDev >= 0.5)
                i += Insight(2,
                    "Temperature is %.1f °C above your usual. If you also feel unwell, it may be the start of a fever.".format(v.tempDev))

            // Good recovery: resting HR below baseline + HRV at or above baseline
            if (v.restingHr != null && v.restingHrBaseline != null &&
                v.restingHrBaseline - v.restingHr >= 3 && (v.hrv ?: 0.0) >= (v.hrvBaseline ?: Double.MAX_VALUE)
            ) i += Insight(0,
                "Resting heart rate is below your usual and HRV is up: signs of good recovery.")
        }
        // These checks need no baseline, so they run even while learning.
        v.asleepH?.let { a ->
            if (a < 6.0) i += Insight(1,
                "You slept under 6 hours. Even one short night can raise resting heart rate and appetite.")
        }
        v.spo2NightMin?.let { s ->
            if (s < 90) i += Insight(1,
                "Overnight SpO2 dipped to %.0f %%. Single dips can be measurement noise; if it happens often, or you snore heavily, mention it to a doctor.".format(s))
        }
        // Reaching exactly the goal counts.
        v.steps?.let { st -> if (st >= v.stepGoal) i += Insight(0, "Step goal reached. Nice!") }
        return i
    }

    /**
     * Maps lo to 0 and hi to 1 linearly, clamping outside that range.
     */
    private fun lerp(x: Double, lo: Double, hi: Double) =
        ((x - lo) / (hi - lo)).coerceIn(0.0, 1.0)
}
