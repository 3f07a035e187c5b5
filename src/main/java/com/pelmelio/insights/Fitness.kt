package com.pelmelio.insights

object Fitness {
    /**
     * VO₂max estimate from walking speed and heart rate, with HRmax
     * estimated as 208 − 0.7 × age. Null when the inputs are out of range
     * or the result falls outside 15–75.
     */
    fun vo2max(speedMs: Double, hrWalk: Double, hrRest: Double, age: Int): Double? {
        // Roughly 3 to 9 km/h; outside this the walking equation is not used.
        if (speedMs < 0.9 || speedMs > 2.5) return null
        if (age !in 12..100) return null
        // Too small a rise over resting rate makes the division below unstable.
        if (hrWalk - hrRest < 15) return null

        // Metabolic demand at walking pace (ACSM walking equation).
        val vo2AtSpeed = 3.5 + 0.1 * speedMs * 60.0

        val hrMax = 208.0 - 0.7 * age
        // Example: 1.4 m/s, age 40, rest 60, walk 100 gives 11.9 × 120 / 40 ≈ 35.7.
        val vo2max = (vo2AtSpeed * (hrMax - hrRest)) / (hrWalk - hrRest)

        return vo2max.takeIf { it in 15.0..75.0 }
    }

    fun label(vo2: Double, age: Int): String {
        // Adds 0.25 per year over 40, so older users reach a label with a lower estimate.
        val adj = vo2 + 0.25 * (age - 40)
        return when {
            adj >= 45 -> "excellent"
            adj >= 38 -> "good"
            adj >= 32 -> "average"
            adj >= 26 -> "below average"
            else -> "low"
        }
    }
}
