/*
 * Turns battery readings into a battery summary by sorting them by time and splitting them into
 * runs of the same charger state. Long unplugged runs become cycles with a drain rate fitted by
 * slopePerDay, and charger runs become charges. analyse then condenses these lists into recent
 * drain, wear, the effect of settings changes and charging habits, with readable findings. The
 * object keeps no state between calls.
 */
package com.pelmelio.alerts

import kotlin.math.abs

/**
 * Reads discharge and charge cycles from the battery readings: segments
 * consecutive samples by whether the band was on the charger, fits a drain
 * rate per unplugged cycle, and measures charges.
 */
object BatteryAnalysis {

    /**
     * drainPerDay is null when the fit is impossible or the percent did not fall.
     */
    data class Cycle(val start: Long, val end: Long, val fromPct: Int, val toPct: Int, val drainPerDay: Double?)
    data class Charge(val start: Long, val end: Long, val fromPct: Int, val toPct: Int) {
        /**
         * Computed from the seconds-based timestamps that the 6*3600 and 86400 arithmetic below
         * also assumes.
         */
        val minutes: Long get() = (end - start) / 60
    }
    data class Summary(
        val cycles: List<Cycle>,
        val charges: List<Charge>,
        val drainPerDay: Double?,      // typical recent drain, %/day
        val daysPerCharge: Double?,
        val wearPct: Double?,          // early vs recent drain change, %
        val findings: List<String>,
        val fullCharges: Int = 0,
        val partialCharges: Int = 0,
        val equivalentCycles: Double = 0.0,
        val avgStartPct: Int? = null,
        val chargerMinutes: Long = 0,
        val since: Long? = null,
    )

    fun analyse(
        readings: List<BatteryReading>,
        settings: List<Triple<Long, String, String>> = emptyList(),
    ): Summary {
        /**
         * Segmentation compares neighbouring readings, so they must be in time order.
         */
        val r = readings.sortedBy { it.utc }
        val cycles = mutableListOf<Cycle>()
        val charges = mutableListOf<Charge>()

        var i = 0
        while (i < r.size) {
            val onCharger = r[i].state in BatteryStates.ON_CHARGER
            var j = i
            // A charger run ends only when the state changes. An unplugged run also ends when the
            // percent rises by more than 2 over the previous sample: 50 then 53 splits it, so an
            // unlogged top-up starts a new cycle.
            while (j + 1 < r.size && (r[j + 1].state in BatteryStates.ON_CHARGER) == onCharger &&
                (if (onCharger) true else r[j + 1].percent <= r[j].percent + 2)) j++
            if (onCharger) {
                // A charger run with one sample, or no elapsed time, records no charge.
                if (r[j].utc > r[i].utc) {
                    charges += Charge(r[i].utc, r[j].utc, r[i].percent, r[j].percent)
                }
            } else {
                // Only unplugged stretches of at least six hours count as a cycle.
                if (r[j].utc - r[i].utc >= 6 * 3600) {
                    cycles += Cycle(r[i].utc, r[j].utc, r[i].percent, r[j].percent,
                        slopePerDay(r.subList(i, j + 1)))
                }
            }
            // j is never below i, so the loop always advances and each reading falls in exactly
            // one run.
            i = j + 1
        }

        /**
         * Rates of 0.2 %/day or less are dropped before any averaging.
         */
        val rates = cycles.mapNotNull { it.drainPerDay }.filter { it > 0.2 }
        val recent = rates.takeLast(5).sorted()
        /**
         * This is the median of the last five rates, taking the upper middle for even counts:
         * [3,4,5,6] gives index 2, so 5.
         */
        val drain = if (recent.isEmpty()) null else recent[recent.size / 2]
        /**
         * It needs six rates so the first three and last three do not overlap. An early mean of 4
         * and a late mean of 5 give 25 %.
         */
        val wear = if (rates.size >= 6) {
            val early = rates.take(3).average()
            val late = rates.takeLast(3).average()
            (late / early - 1) * 100
        } else null

        val findings = mutableListOf<String>()
        /**
         * Days per charge is 100 / drain, so 5 %/day reads as about 20 days.
         */
        drain?.let { findings += "A full charge lasts about %.0f days at your recent use (%.1f %% a day).".format(100 / it, it) }
        if (charges.isNotEmpty()) {
            val last = charges.last()
            findings += "Last charged from ${last.fromPct} % to ${last.toPct} % in ${last.minutes / 60} h ${last.minutes % 60} min."
            // Gaps of half a day or less between charges are left out of the average.
            val gaps = charges.zipWithNext { a, b -> (b.start - a.end) / 86400.0 }.filter { it > 0.5 }
            if (gaps.isNotEmpty()) findings += "You charge about every %.0f days.".format(gaps.average())
        }
        wear?.let {
            // A wear of -15 or below matches neither branch and adds no finding.
            when {
                it >= 15 -> findings += "It drains about %.0f %% faster than in your first weeks: normal wear, or more features in use.".format(it)
                abs(it) < 15 -> findings += "Battery health looks steady compared with your first weeks."
            }
        }
        // Which of the last settings changes made it drain faster or slower,
        // comparing up to three cycles before and after each change.
        for ((t, key, value) in settings.sortedBy { it.first }.takeLast(5)) {
            // Cycles spanning the change time fall in neither list, and changes with no cycle on
            // either side are skipped.
            val before = cycles.filter { it.end <= t }.mapNotNull { it.drainPerDay }.takeLast(3)
            val after = cycles.filter { it.start >= t }.mapNotNull { it.drainPerDay }.take(3)
            if (before.isEmpty() || after.isEmpty()) continue
            val d = (after.average() / before.average() - 1) * 100
            if (abs(d) < 10) continue
            findings += ("Since you changed ${settingLabel(key)} to ${settingValue(value)}, " +
                "it drains %.0f %% %s.").format(abs(d), if (d > 0) "faster" else "slower")
        }

        // Charging habit: how many full vs partial charges, typical start
        // level, equivalent full cycles, time on the charger.
        val gained = charges.sumOf { (it.toPct - it.fromPct).coerceAtLeast(0) }
        /**
         * A charge counts as full when it reaches at least 95 %, and since is the earliest
         * reading's time.
         */
        return Summary(cycles, charges, drain, drain?.let { 100 / it }, wear, findings,
            fullCharges = charges.count { it.toPct >= 95 },
            partialCharges = charges.count { it.toPct < 95 },
            equivalentCycles = gained / 100.0,
            avgStartPct = charges.takeIf { it.isNotEmpty() }?.map { it.fromPct }?.average()?.toInt(),
            chargerMinutes = charges.sumOf { it.minutes },
            since = r.firstOrNull()?.utc)
    }

    private fun settingLabel(key: String) = when (key) {
        "units_us" -> "units"; "fahrenheit" -> "temperature units"
        "glance" -> "wake on wrist raise"; "time12h" -> "the clock format"
        else -> key.replace('_', ' ')
    }

    private fun settingValue(v: String) = when (v) {
        "1.0", "true" -> "on"; "0.0", "false" -> "off"; else -> v
    }

    /**
     * Fits a least-squares line of percent against elapsed days and returns the drain as a
     * positive %/day.
     */
    private fun slopePerDay(seg: List<BatteryReading>): Double? {
        if (seg.size < 2) return null
        val t0 = seg.first().utc
        val xs = seg.map { (it.utc - t0) / 86400.0 }
        val ys = seg.map { it.percent.toDouble() }
        val mx = xs.average(); val my = ys.average()
        val den = xs.sumOf { (it - mx) * (it - mx) }
        // The denominator is zero when every sample shares one timestamp.
        if (den == 0.0) return null
        val slope = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) } / den
        // A flat or rising fit yields null rather than a negative drain.
        return if (slope < 0) -slope else null   // %/day drained
    }
}
