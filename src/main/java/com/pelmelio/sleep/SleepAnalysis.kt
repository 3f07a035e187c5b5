/*
 * Turns raw synced samples into per-night sleep records. `nights` sorts the "sleep_level" samples,
 * splits them into sessions wherever the gap is too long, and passes each session to `build`.
 * `build` trims the awake edges, merges stage spans and computes totals, wake-ups and latency.
 * Nights built from "sleep_session" summaries are added only where no level-based night overlaps
 * them. Every night then gets heart rate, HRV, SpO2, temperature and AHI values from `overnight`.
 */
package com.pelmelio.sleep

import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object SleepAnalysis {

    /** Groups the stored samples into nights and analyses each one. */
    fun nights(
        samples: List<Sync.Sample>,
        gapS: Long = 45 * 60,
        minSleepS: Long = 60 * 60,
    ): List<Night> {
        // The sort is required because grouping compares each sample only with the session built
        // so far.
        val levels = samples.filter { it.metric == "sleep_level" }.sortedBy { it.utc }
        // A sample joins the current session if it starts at most gapS after the end
        // covered by the session's last sample (at least 60 s per sample).
        val sessions = mutableListOf<MutableList<Sync.Sample>>()
        for (s in levels) {
            val current = sessions.lastOrNull()
            // For example, a last sample at 1000 with durationS 0 ends at 1060. With the default
            // gapS of 2700, a sample at 3760 joins that session and one at 3761 starts a new one.
            val end = current?.let { it.last().utc + it.last().durationS.coerceAtLeast(60) }
            if (current != null && s.utc - end!! <= gapS) current.add(s) else sessions.add(mutableListOf(s))
        }
        val summaries = samples.filter { it.metric == "sleep_session" }
        // `build` yields null for sessions that are awake throughout. Nights with less asleep time
        // than minSleepS are dropped.
        val fromLevels = sessions.mapNotNull { build(it, samples) }.filter { it.asleepS >= minSleepS }
        val fromSummaries = summaries.mapNotNull { s ->
            val start = s.extra["start"]?.toLong() ?: return@mapNotNull null
            val end = s.extra["end"]?.toLong() ?: return@mapNotNull null
            // The overlap test uses strict inequalities, so a summary that only touches a
            // level-based night at an endpoint is still kept. A summary that overlaps one is
            // skipped so the night is not counted twice.
            if (fromLevels.any { it.start < end && start < it.end }) return@mapNotNull null
            // A missing stage field counts as zero, and `toLong` truncates any fraction.
            val d = mapOf(
                Stage.AWAKE to (s.extra["awake"] ?: 0.0).toLong(),
                Stage.LIGHT to (s.extra["light"] ?: 0.0).toLong(),
                Stage.DEEP to (s.extra["deep"] ?: 0.0).toLong(),
                Stage.REM to (s.extra["rem"] ?: 0.0).toLong(),
            )
            Night(
                start = start, end = end,
                stages = emptyList(),
                totals = d,
                wakeUps = (s.extra["wakeups"] ?: 0.0).toInt(),
                latencyS = s.extra["latency"]?.toLong(),
                hrAvg = null,
                hrMin = null,
                hrvAvg = null,
                spo2Avg = null,
                spo2Min = null,
                tempAvg = null,
                ahi = null,
                fromSummary = true,
            ).overnight(samples)
        }
        return (fromLevels + fromSummaries).sortedBy { it.start }
    }

    private fun build(session: List<Sync.Sample>, all: List<Sync.Sample>): Night? {
        if (session.isEmpty()) return null
        // The night therefore starts at the first non-awake sample and ends at the last one.
        val trimmed = session
            .dropWhile { SleepLevels.stage(it.value.toInt()) == Stage.AWAKE }
            .dropLastWhile { SleepLevels.stage(it.value.toInt()) == Stage.AWAKE }
        if (trimmed.isEmpty()) return null
        val stages = mutableListOf<StageSpan>()
        for (s in trimmed) {
            val st = SleepLevels.stage(s.value.toInt())
            val end = s.utc + s.durationS.coerceAtLeast(60)
            val last = stages.lastOrNull()
            // Merge consecutive blocks of the same stage that are at most 2 minutes apart.
            if (last != null && last.stage == st && s.utc - last.end <= 120) {
                stages[stages.lastIndex] = last.copy(end = end)
            } else stages.add(StageSpan(s.utc, end, st))
        }
        val durations = Stage.entries.associateWith { st ->
            stages.filter { it.stage == st }.sumOf { it.end - it.start }
        }
        // Only awake spans of at least 3 minutes count as wake-ups. After trimming, these always
        // lie inside the night.
        val wakeups = stages.count { it.stage == Stage.AWAKE && (it.end - it.start) >= 180 }
        // Latency is measured on the untrimmed session. It is null when the session's first sample
        // is already asleep, because that gives 0.
        val latency = session.firstOrNull { SleepLevels.stage(it.value.toInt()) != Stage.AWAKE }
            ?.utc?.let { it - session.first().utc }?.takeIf { it > 0 }
        // The null arguments are the biometric fields, which `overnight` fills in.
        return Night(stages.first().start, stages.last().end, stages, durations,
            wakeups, latency, null, null, null, null, null, null, null).overnight(all)
    }

    /** Attach the overnight biometric summaries to a night. */
    private fun Night.overnight(all: List<Sync.Sample>): Night {
        fun vals(metric: String) = all
            .filter { it.metric == metric && it.utc in start..end }.map { it.value }
        val hr = vals("heart_rate"); val hrv = vals("hrv_rmssd")
        // The two SpO2 metrics are pooled, so the average and minimum cover both.
        val spo2 = vals("spo2") + vals("spo2_night"); val temp = vals("body_temperature")
        return copy(
            hrAvg = hr.takeIf { it.isNotEmpty() }?.average(),
            hrMin = hr.minOrNull(),
            hrvAvg = hrv.takeIf { it.isNotEmpty() }?.average(),
            spo2Avg = spo2.takeIf { it.isNotEmpty() }?.average(),
            spo2Min = spo2.minOrNull(),
            tempAvg = temp.takeIf { it.isNotEmpty() }?.average(),
            ahi = all.filter { it.metric == "ahi" && it.utc in start..end }
                .maxOfOrNull { it.value },
        )
    }

    /** Asleep hours per day, keyed by the date each night ends. */
    fun trend(nights: List<Night>, zone: ZoneId): List<Pair<LocalDate, Double>> =
        nights.groupBy { Instant.ofEpochSecond(it.end).atZone(zone).toLocalDate() }
            .map { (day, ns) -> day to ns.sumOf { it.asleepS } / 3600.0 }
            .sortedBy { it.first }
}
