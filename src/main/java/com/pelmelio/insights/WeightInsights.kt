/*
 * Turns raw weigh-ins into a smoothed daily trend, a weekly rate, 7- and 30-day changes, BMI and a
 * projected goal date, then turns that result into tip strings. analyse keeps the first reading of
 * each local day, then fills every day from the first reading through today with an exponentially
 * smoothed value. It fits a least-squares slope over the last three weeks of that line. tips reads
 * the WeightAnalysis that analyse returns, and the two share no state.
 */
package com.pelmelio.insights

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/** Weight trend analysis and tips. */
object WeightInsights {

    /** Exponential smoothing factor for the daily trend. */
    private const val SMOOTHING = 0.10

    /**
     * Least-squares slope of y on x; returns 0 when every x is equal or the list is empty, because
     * the denominator stays 0.
     */
    private fun slope(xy: List<Pair<Double, Double>>): Double {
        val mx = xy.map { it.first }.average()
        val my = xy.map { it.second }.average()
        var num = 0.0
        var den = 0.0
        for ((x, y) in xy) {
            num += (x - mx) * (y - my)
            den += (x - mx) * (x - mx)
        }
        return if (den == 0.0) 0.0 else num / den
    }

    /** BMI band label. */
    fun bmiLabel(bmi: Double): String = when {
        // Comparisons are strict, so exactly 18.5 counts as healthy and exactly 25.0 as above.
        bmi < 18.5 -> "below the healthy range"
        bmi < 25.0 -> "in the healthy range"
        bmi < 30.0 -> "above the healthy range"
        else -> "well above the healthy range"
    }

    /** Exponentially-smoothed daily trend over the full history. */
    fun analyse(
        entries: List<WeighIn>,
        heightCm: Int?,
        goalKg: Double?,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): WeightAnalysis {
        // One reading per day, keeping the first.
        val firstPerDay = entries.sortedBy { it.utc }.groupBy {
            // groupBy keeps insertion order, so after the sort the keys ascend and each group's
            // first value is that day's earliest reading.
            Instant.ofEpochSecond(it.utc).atZone(zone).toLocalDate()
        }.mapValues { it.value.first().kg }
        if (firstPerDay.isEmpty()) {
            return WeightAnalysis(null, null, emptyList(), null, null, null, null, null, null)
        }
        // Seeding with the first reading makes the first trend point equal it exactly.
        var trend = firstPerDay.values.first()
        val line = mutableListOf<Pair<LocalDate, Double>>()
        var day = firstPerDay.keys.first()
        // Extending to today means days without readings at the end still get points, which carry
        // the last trend value forward.
        val end = maxOf(firstPerDay.keys.last(), today)
        while (!day.isAfter(end)) {
            // Days without a reading leave the trend unchanged; with trend 80 and a reading of 82,
            // the trend becomes 80.2.
            firstPerDay[day]?.let { trend += SMOOTHING * (it - trend) }
            line += day to trend
            day = day.plusDays(1)
        }
        val latest = line.last().second
        // Rate from the last 3 weeks of the trend line.
        val window = line.filter { !it.first.isBefore(line.last().first.minusDays(21)) }
        val rate = if (window.size >= 7) {
            // The slope is in kg per day, and multiplying by 7 gives kg per week.
            slope(window.map { it.first.toEpochDay().toDouble() to it.second }) * 7.0
        } else null
        // Heights outside 100–250 cm are ignored, which leaves BMI and its label null.
        val h = heightCm?.takeIf { it in 100..250 }?.let { it / 100.0 }
        val bmi = h?.let { latest / (it * it) }
        // This requires the rate to point toward the goal; with latest 80, goal 75 and rate -0.5,
        // 5 / (0.5/7) gives 70 days, capped at 3650.
        val goalDate = if (goalKg != null && rate != null && abs(rate) >= 0.05 &&
            (goalKg - latest) * rate > 0
        ) {
            today.plusDays(((goalKg - latest) / (rate / 7.0)).toLong().coerceAtMost(3650))
        } else null
        // This is the newest raw entry, not the first reading of its day.
        val latestEntry = entries.maxByOrNull { it.utc }
        // Each trend point is stamped at 08:00 local time of its day.
        return WeightAnalysis(
            latestEntry,
            latest,
            line.map { (date, kg) -> (date.atStartOfDay(zone).toEpochSecond() + 28_800L) to kg },
            rate,
            trendOn(line, line.last().first.minusDays(7))?.let { latest - it },
            trendOn(line, line.last().first.minusDays(30))?.let { latest - it },
            bmi,
            bmi?.let(::bmiLabel),
            goalDate,
        )
    }

    /**
     * Returns null when the line starts after the requested day, so the 7- and 30-day changes stay
     * null for short histories.
     */
    private fun trendOn(line: List<Pair<LocalDate, Double>>, day: LocalDate): Double? =
        line.lastOrNull { !it.first.isAfter(day) }?.second

    /** Tips based on the analysis and an optional goal. */
    fun tips(a: WeightAnalysis, goalKg: Double?, loggedToday: Boolean): List<String> {
        val tips = mutableListOf<String>()
        val t = a.trend
        // With no readings, the only tip is the prompt to log a first weigh-in.
        if (t == null) {
            tips += "Log your first weigh-in. Mornings work best: after the bathroom, before breakfast, in similar clothes."
            return tips
        }
        val rate = a.ratePerWeek
        if (rate != null) {
            // Rate as a share of current weight; -1.0 kg a week at 80 kg is 1.25%, which triggers
            // the fast-loss tip.
            val pctPerWeek = abs(rate) / t * 100.0
            when {
                abs(rate) < 0.05 -> tips += "Your trend has been stable for the last few weeks."
                rate < 0 && pctPerWeek > 1.0 ->
                    tips += "You're losing about %.1f kg a week, faster than 1%% of your weight. Keep protein up, and talk to a doctor if the loss isn't intended.".format(-rate)
                rate < 0 -> tips += "You're losing about %.2f kg a week, a steady and sustainable pace.".format(-rate)
                else -> tips += "Your trend is rising about %.2f kg a week.".format(rate)
            }
        }
        if (goalKg != null) {
            val toGo = goalKg - t
            when {
                // Being within 0.3 kg counts as reaching the goal, and this is checked before any
                // projected date.
                abs(toGo) < 0.3 -> tips += "You're at your goal. Nice work: now the aim is keeping the trend steady."
                a.goalDate != null -> {
                    // Title-cases the enum name, so MARCH becomes March.
                    val month = a.goalDate.month.name.lowercase().replaceFirstChar { it.uppercase() }
                    tips += "At this pace you reach %.1f kg around %s.".format(
                        goalKg, "$month ${a.goalDate.dayOfMonth}",
                    )
                }
                else -> tips += "To reach %.1f kg the trend needs to %s."
                    .format(goalKg, if (toGo < 0) "go down" else "go up")
            }
        }
        // Added whenever a trend exists.
        tips += "Day-to-day jumps of 1–2 kg are mostly water, salt and food in transit. The smooth trend line shows the real change."
        if (!loggedToday) tips += "Weigh in at the same time each day for the most useful trend."
        return tips
    }
}
