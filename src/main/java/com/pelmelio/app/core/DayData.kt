package com.pelmelio.app.core

import com.pelmelio.sleep.Night
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.wpp.Sync

/** One read of the local store for the window from start until end. */
class DayData(
    val hr: List<Sync.Sample>, val restingHr: Int?, val hrRange: String?,
    val steps: Long, val distanceM: Double, val kcal: Double,
    val stepsByHour: List<Pair<Long, Double>>,
    val spo2: Sync.Sample?, val temps: List<Sync.Sample>,
    val hrv: List<Sync.Sample>, val rr: List<Sync.Sample>, val night: Night?,
) {
    /**
     * True only when nothing at all was recorded; distance and calories are not checked.
     */
    val empty get() = hr.isEmpty() && steps == 0L && spo2 == null && temps.isEmpty() &&
        hrv.isEmpty() && rr.isEmpty() && night == null

    companion object {
        fun load(m: WatchManager, start: Long, end: Long): DayData {
            // Merges continuous and spot HR readings into one time-ordered series; neither source
            // alone covers the whole day.
            val hr = (m.window("heart_rate", start, end) + m.window("heart_rate_spot", start, end))
                .sortedBy { it.utc }
            val vals = hr.map { it.value }.sorted()
            // Resting HR: average of the lowest 30% of readings, or the single lowest with fewer than 3
            val rest = if (vals.size >= 3) vals.take(maxOf((vals.size * .3).toInt(), 1)).average().toInt()
                       else vals.firstOrNull()?.toInt()
            val st = m.window("steps", start, end)
            var acc = 0.0
            // Cumulative steps at the end of each hour
            val cum = st.groupBy { it.utc - it.utc % 3600 }.toSortedMap().map { (h, g) ->
                acc += g.sumOf { it.value }; h to acc
            }
            // SpO2 night readings are searched from 6 hours before start so the last overnight
            // value still shows on the morning's day; the latest reading wins.
            val spo = (m.window("spo2", start, end) + m.window("spo2_night", start - 6 * 3600, end))
                .maxByOrNull { it.utc }
            // The overnight SpO2 goes in with the levels, so the night carries its lowest value.
            val nights = SleepAnalysis.nights(listOf("sleep_level", "spo2", "spo2_night")
                .flatMap { m.store.samples(it, start - 18 * 3600, 50_000) }.filter { it.utc < end })
            // Only a night ending inside the window counts, so each night belongs to the day it
            // ends on.
            val night = nights.lastOrNull { it.end in start..end }
            return DayData(
                hr, rest, vals.takeIf { it.isNotEmpty() }?.let { "${it.first().toInt()}–${it.last().toInt()}" },
                st.sumOf { it.value }.toLong(),
                m.window("distance_m", start, end).sumOf { it.value },
                m.window("calories", start, end).sumOf { it.value },
                cum, spo, m.window("body_temperature", start, end),
                m.window("hrv_rmssd", start, end), m.window("respiratory_rate", start, end), night,
            )
        }
    }
}
