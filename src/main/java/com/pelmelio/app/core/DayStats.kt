package com.pelmelio.app.core

import com.pelmelio.insights.DayVitals
import com.pelmelio.wpp.Setup
import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset

private val zone: ZoneId get() = ZoneId.systemDefault()

/** Epoch-second bounds of the local day [offset] days from today. */
fun dayBounds(offset: Int): Pair<Long, Long> {
    val d = LocalDate.now(zone).plusDays(offset.toLong())
    return d.atStartOfDay(zone).toEpochSecond() to d.plusDays(1).atStartOfDay(zone).toEpochSecond()
}

/** Age in whole years on [day], so it goes up on the birthday itself. */
fun Setup.Profile.ageOn(day: LocalDate): Int =
    Period.between(Instant.ofEpochSecond(birthUtc).atZone(ZoneOffset.UTC).toLocalDate(), day).years

fun WatchManager.window(metric: String, start: Long, end: Long): List<Sync.Sample> =
    store.samples(metric, start, 50_000).filter { it.utc < end }

/** DayVitals for a day: baselines from the 14 days before [start] plus today's values. */
fun vitalsFor(m: WatchManager, start: Long, end: Long, d: DayData): DayVitals {
    // Groups the 14 days before start by local date, so today never feeds its own baseline.
    fun byDay(metric: String) = m.window(metric, start - 14 * 86400, start).groupBy {
        Instant.ofEpochSecond(it.utc).atZone(zone).toLocalDate()
    }
    // Upper median: with an even count it takes the higher middle value, e.g. [1,2,3,4] gives 3.
    fun median(xs: List<Double>) = xs.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }
    // Resting baseline from days with at least 3 HR samples, same rule as today's value:
    // lowest 30% of HR that day, averaged, then the median across days.
    val hrDays = byDay("heart_rate").filterValues { it.size >= 3 }
    val rest = median(hrDays.map { (_, xs) ->
        val s = xs.map { it.value }.sorted()
        // For 10 readings this averages the lowest 3; for 3 or 4 readings only the lowest one.
        s.take(maxOf((s.size * .3).toInt(), 1)).average()
    })
    val hrvBase = median(byDay("hrv_rmssd").map { (_, xs) -> xs.map { it.value }.average() })
    val tempBase = median(byDay("body_temperature").map { (_, xs) -> xs.map { it.value }.average() })
    val tempToday = d.temps.takeIf { it.isNotEmpty() }?.map { it.value }?.average()
    return DayVitals(
        asleepH = d.night?.let { it.asleepS.toDouble() / 3600 },
        sleepGoalH = (m.prefs.profile?.sleepGoalS ?: 28800) / 3600.0,
        hrv = d.hrv.takeIf { it.isNotEmpty() }?.map { it.value }?.average(),
        hrvBaseline = hrvBase, restingHr = d.restingHr?.toDouble(), restingHrBaseline = rest,
        tempDev = if (tempToday != null && tempBase != null) tempToday - tempBase else null,
        spo2NightMin = d.night?.spo2Min, steps = d.steps, stepGoal = m.prefs.profile?.stepGoal ?: 10_000,
        baselineDays = hrDays.size,
    )
}
