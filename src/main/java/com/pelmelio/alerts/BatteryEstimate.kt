package com.pelmelio.alerts

/**
 * Estimates time remaining from the recent charge trend: the least-squares drain slope
 * (percent per hour) over the current discharge segment, then divide that into the
 * current level.
 *
 * It uses the LATEST contiguous discharge segment only (since the last charge), so a
 * charge never pollutes the slope.
 */
object BatteryEstimate {

    /**
     * Fitted drain rate in percent/hour over the current discharge segment, or null if
     * we have too little span to fit (and therefore shouldn't extrapolate yet).
     */
    fun drainPerHour(readings: List<BatteryReading>, minHours: Double = 2.0): Double? {
        // Sorting lets the input come in any order; the backward walk below relies on newest-last.
        val sorted = readings.sortedBy { it.utc }
        // Walk back from the newest sample while we're still discharging and percent does not
        // drop going back in time; stop at a charge boundary or a percent rise.
        val segment = mutableListOf<BatteryReading>()
        for (r in sorted.asReversed()) {
            if (r.state !in BatteryStates.DISCHARGE) break
            // Going back in time, a lower percent means the level rose afterwards, which marks a
            // charge boundary.
            if (segment.isNotEmpty() && r.percent < segment.last().percent) break
            segment.add(r)
        }
        // A slope needs at least two points.
        if (segment.size < 2) return null
        val t0 = segment.minOf { it.utc }
        val hours = (segment.maxOf { it.utc } - t0) / 3600.0
        // With a span of at least minHours, the x values differ, so sxx below is nonzero.
        if (hours < minHours) return null   // too little span to extrapolate from

        val xs = segment.map { (it.utc - t0) / 3600.0 }
        val ys = segment.map { it.percent.toDouble() }
        val mx = xs.average()
        val my = ys.average()
        val sxy = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) }
        val sxx = xs.indices.sumOf { (xs[it] - mx) * (xs[it] - mx) }
        // Ordinary least-squares slope. For example, 80% at 0h and 70% at 2h gives -5 percent per
        // hour.
        val slope = sxy / sxx                   // percent per hour, negative while draining
        // A flat or rising trend yields null, so callers never divide by zero or a negative rate.
        return if (slope < 0) -slope else null  // only return a real, nonzero drain rate
    }

    /** Estimated hours until empty, or null if we can't reliably estimate. */
    fun hoursRemaining(readings: List<BatteryReading>): Double? {
        val latest = readings.maxByOrNull { it.utc } ?: return null
        val rate = drainPerHour(readings) ?: return null
        // For example, 40% at 5 percent/hour gives 8 hours.
        return latest.percent / rate
    }
}
