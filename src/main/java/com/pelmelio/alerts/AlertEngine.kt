/*
 * Turns a person's rules, synced samples and device context into the alerts that should fire at a
 * given instant, without keeping any state between calls. evaluate sorts the samples by time and
 * walks the enabled rules in list order. Each rule adds at most one Alert; Above and Below rules
 * use sustained to find a long enough matching run. A final pass applies quiet hours: alerts whose
 * own timestamp falls inside them are lowered to INFO unless URGENT. defaults builds a starter
 * rule set with quiet hours from 22:00 to 07:00.
 */
package com.pelmelio.alerts

import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalTime

/**
 * Pure rule evaluation. Given a person's rules, their recent samples, and a bit of device
 * context, returns the alerts that should fire now.
 */
object AlertEngine {

    /**
     * Value of the ecg_classification metric that counts as normal; any other value fires
     * EcgNotNormal.
     */
    const val ECG_NORMAL = 9.0

    /**
     * @param samples recent samples for this person, any order (we sort by utc)
     * @param now evaluation time
     * @param battery last known battery %, or null
     * @param lastSampleUtc last time any sample was synced (for "watch gone quiet")
     * @param illness a described-illness note to surface, or null
     * @param lastActiveUtc estimated last moment of movement (for inactivity), or null
     */
    fun evaluate(
        rules: PersonRules,
        samples: List<Sync.Sample>,
        now: Instant = Instant.now(),
        battery: Int? = null,
        lastSampleUtc: Long? = null,
        illness: String? = null,
        lastActiveUtc: Long? = null,
    ): List<Alert> {
        val out = mutableListOf<Alert>()
        // Chronological order matters: sustained detects runs sample by sample, and lastOrNull
        // must find the newest match.
        val sorted = samples.sortedBy { it.utc }

        // Output follows rule order, and disabled rules contribute nothing.
        for (rule in rules.rules.filter { it.enabled }) {
            when (rule) {
                is Rule.Above -> sustained(sorted, rule.metric, rule.forMinutes) { it >= rule.threshold }
                    ?.let { hit ->
                        out += Alert(
                            rules.personId, rule.id, hit.utc,
                            severityFor(rule.metric),
                            "${label(rule.metric)} ${fmt(hit.value)} (≥ ${fmt(rule.threshold)})", hit.value
                        )
                    }

                is Rule.Below -> sustained(sorted, rule.metric, rule.forMinutes) { it <= rule.threshold }
                    ?.let { hit ->
                        out += Alert(
                            rules.personId, rule.id, hit.utc, severityFor(rule.metric),
                            "${label(rule.metric)} ${fmt(hit.value)} (≤ ${fmt(rule.threshold)})", hit.value
                        )
                    }

                is Rule.EcgNotNormal ->
                    sorted.lastOrNull { it.metric == "ecg_classification" && it.value != ECG_NORMAL }
                        ?.let { s ->
                            out += Alert(
                                rules.personId, rule.id, s.utc, Severity.WARNING,
                                "ECG result was not normal (code ${s.value.toInt()})", s.value
                            )
                        }

                is Rule.NoData -> {
                    // Takes the later of the reported sync time and the newest sample; 0 stands
                    // for unknown.
                    val last = maxOf(lastSampleUtc ?: 0L, sorted.lastOrNull()?.utc ?: 0L)
                    // With no known time, no alert fires. Example: hours 12, last 1000, now 44200
                    // gives 43200 ≥ 43200, so it fires.
                    if (last > 0 && now.epochSecond - last >= rule.hours * 3600L) {
                        out += Alert(
                            rules.personId, rule.id, now.epochSecond, Severity.WARNING,
                            "No data from the watch for ${rule.hours} h"
                        )
                    }
                }

                is Rule.BatteryLow ->
                    if (battery != null && battery <= rule.percent) {
                        // Inclusive: with percent 15, a battery reading of exactly 15 fires.
                        out += Alert(
                            rules.personId, rule.id, now.epochSecond, Severity.INFO,
                            "Watch battery at $battery %", battery.toDouble()
                        )
                    }

                is Rule.IllnessSigns ->
                    illness?.let {
                        // Timestamped at local midnight of today in the person's zone, so every
                        // evaluation on the same day yields the same time.
                        out += Alert(
                            rules.personId, rule.id, now.atZone(rules.zone).toLocalDate()
                                .atStartOfDay(rules.zone).toEpochSecond(), Severity.WARNING, it
                        )
                    }

                is Rule.Inactive -> {
                    val local = now.atZone(rules.zone)
                    val lastActive = lastActiveUtc ?: 0L
                    // The hour range excludes toHour, and it is empty when fromHour ≥ toHour, so
                    // the rule then never fires.
                    if (lastActive > 0 &&
                        local.hour in rule.fromHour until rule.toHour &&
                        now.epochSecond - lastActive >= rule.hours * 3600L
                    ) {
                        // The time is when the threshold was crossed, not now. Example: lastActive
                        // 36000 and hours 3 give 46800. The message shows the local time cut to
                        // minutes.
                        out += Alert(
                            rules.personId, rule.id,
                            lastActive + rule.hours * 3600L,
                            Severity.WARNING,
                            "No movement for ${rule.hours} h (since " +
                                    "${Instant.ofEpochSecond(lastActive).atZone(rules.zone)
                                        .toLocalTime().withSecond(0).withNano(0)})"
                        )
                    }
                }
            }
        }

        val quiet = rules.quietHours
        return if (quiet != null) {
            // Quiet hours are checked against each alert's own time, not against now. A WARNING
            // stamped 23:00 inside quiet hours becomes INFO, while URGENT keeps its level.
            out.map { a ->
                val t = Instant.ofEpochSecond(a.utc).atZone(rules.zone).toLocalTime()
                if (quiet.contains(t) && a.severity != Severity.URGENT) a.copy(severity = Severity.INFO) else a
            }
        } else out
    }

    /** Returns the latest sample at which a metric has been continuously matching for >= [minutes]. */
    private fun sustained(
        samples: List<Sync.Sample>, metric: String, minutes: Int, match: (Double) -> Boolean,
    ): Sync.Sample? {
        // runStart is the first sample of the current matching run; a non-matching sample resets
        // it.
        var runStart: Sync.Sample? = null
        var hit: Sync.Sample? = null
        for (s in samples.filter { it.metric == metric }) {
            if (match(s.value)) {
                if (runStart == null) runStart = s
                // The span runs from the start of the run to the end of this sample. Example:
                // minutes 10, run start at utc 0, sample at 540 with durationS 60 gives 600 ≥ 600,
                // so it is a hit.
                if (s.utc + s.durationS - runStart.utc >= minutes * 60L) hit = s
            } else runStart = null
        }
        // hit is not cleared when a run breaks, so an earlier sustained run is still reported.
        return hit
    }

    /**
     * These URGENT metrics keep their severity through quiet hours.
     */
    private fun severityFor(metric: String) = when (metric) {
        "spo2", "body_temperature" -> Severity.URGENT
        else -> Severity.WARNING
    }

    /**
     * Unknown metrics fall back to spaces for underscores, e.g. "step_count" becomes "step count".
     */
    fun label(metric: String): String = when (metric) {
        "heart_rate" -> "Heart rate"
        "spo2" -> "SpO2"
        "body_temperature" -> "Temperature"
        "hrv_rmssd" -> "HRV"
        else -> metric.replace('_', ' ')
    }

    /**
     * Whole numbers print without decimals, so 38.0 becomes "38", and others print with one
     * decimal, so 37.46 becomes "37.5".
     */
    private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else "%.1f".format(v)

    /** Default rule set for a person. */
    fun defaults(personId: String) = PersonRules(
        personId = personId,
        rules = listOf(
            Rule.Above(id = "fever", metric = "body_temperature", threshold = 38.0),
            Rule.Above(id = "hr_high", metric = "heart_rate", threshold = 130.0, forMinutes = 10),
            Rule.Below(id = "hr_low", metric = "heart_rate", threshold = 40.0, forMinutes = 10),
            Rule.Below(id = "spo2_low", metric = "spo2", threshold = 90.0),
            Rule.EcgNotNormal(),
            Rule.NoData(hours = 12),
            Rule.BatteryLow(percent = 15),
            Rule.IllnessSigns(),
            Rule.Inactive(enabled = false), // opt-in
        ),
        quietHours = QuietHours(LocalTime.of(22, 0), LocalTime.of(7, 0)),
    )
}
