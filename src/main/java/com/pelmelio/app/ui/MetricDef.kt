/*
 * Shows one health metric's history on a detail screen, using a fixed table of metric definitions
 * keyed by sample id. MetricScreen looks up the definition for its key and reads samples from
 * every source id in that definition through the watch manager. For Day it charts each converted
 * reading; for Week and Month it charts one value per local day. It recomputes whenever the
 * manager's data version or the selected range changes. The same points feed the Latest, Average
 * and Range stats and the chart.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.core.dayBounds
import com.pelmelio.app.core.window
import com.pelmelio.app.ui.kit.InfoDot
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.Stat
import com.pelmelio.app.ui.theme.BrandColors
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.wpp.Setup
import java.time.Instant
import java.time.ZoneId

/**
 * Describes how one metric is read and shown; unit and convert take the same boolean, which
 * MetricScreen computes once per screen.
 */
private class MetricDef(
    val title: String,
    val icon: ImageVector,
    val color: (BrandColors) -> Color,
    val unit: (Boolean) -> String,
    val sources: List<String>,   // sample measure ids to read
    val sum: Boolean,            // daily sum vs average
    val topic: InfoTopic,
    // Raw sample value -> display value.
    val convert: (Double, Boolean) -> Double = { v, _ -> v },
    val decimals: Int = 0,       // fraction digits for the stat display
)

/** The metrics that Today's tiles open, by their sample id. */
private val METRICS = mapOf(
    "heart_rate" to MetricDef("Heart rate", BrandIcons.heart, PulseColorMetric, { "bpm" }, listOf("heart_rate", "heart_rate_spot"), false, InfoTopic.HEART_RATE),
    "steps" to MetricDef("Steps", BrandIcons.steps, MoveColorMetric, { "steps" }, listOf("steps"), true, InfoTopic.STEPS),
    "spo2" to MetricDef("SpO2", BrandIcons.spo2, AirColorMetric, { "%" }, listOf("spo2", "spo2_night"), false, InfoTopic.SPO2),
    "body_temperature" to MetricDef("Temperature", BrandIcons.temperature, WarmColorMetric, { if (it) "°F" else "°C" },
        listOf("body_temperature"), false, InfoTopic.TEMPERATURE, { v, us -> if (us) v * 9 / 5 + 32 else v }, 1),
    "hrv_rmssd" to MetricDef("HRV", BrandIcons.hrv, CalmColorMetric, { "ms" }, listOf("hrv_rmssd"), false, InfoTopic.HRV),
    "respiratory_rate" to MetricDef("Breathing", BrandIcons.lungs, AirColorMetric, { "/min" }, listOf("respiratory_rate"), false, InfoTopic.BREATHING),
    "calories" to MetricDef("Calories", BrandIcons.flame, WarmColorMetric, { "kcal" }, listOf("calories"), true, InfoTopic.CALORIES),
    "distance_m" to MetricDef("Distance", BrandIcons.distance, MoveColorMetric, { if (it) "mi" else "km" }, listOf("distance_m"), true,
        InfoTopic.STEPS, { v, us -> v / if (us) 1609.344 else 1000.0 }, 2),
)

/** One metric's history: today's readings, or one value a day over a week or a month. */
@Composable
fun MetricScreen(m: WatchManager, key: String) {
    val b = LocalBrand.current; val nav = LocalNav.current
    // An unknown key falls back to the heart rate definition instead of failing.
    val def = METRICS[key] ?: METRICS.getValue("heart_rate")
    val version by m.dataVersion.collectAsState()
    // Index into Day/Week/Month; rememberSaveable keeps the choice across configuration changes.
    var range by rememberSaveable { mutableIntStateOf(0) }
    // True for every metric when the profile's distance unit is miles, and for temperature also
    // when fahrenheit is set.
    val us = m.prefs.profile?.distanceUnit == Setup.UNIT_MILES || (key == "body_temperature" && m.prefs.profile?.fahrenheit == true)
    // Keying on version makes new data recompute the points even though the range is unchanged.
    val points = remember(version, range) {
        val days = listOf(1, 7, 30)[range]
        // Range 0, 1 or 2 gives offsets 0, -6 or -29 to dayBounds. The window runs from that day's
        // first bound to today's second bound.
        val (start, end) = dayBounds(1 - days).first to dayBounds(0).second
        // Readings from all source ids are merged and sorted by time, so the last point is the
        // newest.
        val samples = def.sources.flatMap { m.window(it, start, end) }.sortedBy { it.utc }
        // Daily values are summed or averaged in raw units and converted afterwards. For example,
        // steps of 3000 and 4500 on one day give 7500, and heart rates of 60 and 70 give 65.
        // Distance readings totalling 2500 m give 2.5 km, or about 1.55 mi.
        if (range == 0) samples.map { it.utc to def.convert(it.value, us) }
        else samples.groupBy { Instant.ofEpochSecond(it.utc).atZone(ZoneId.systemDefault()).toLocalDate() }.toSortedMap()
            .map { (day, xs) -> day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() to
                def.convert(if (def.sum) xs.sumOf { it.value } else xs.map { it.value }.average(), us) }
    }
    // A definition with decimals 1 formats 36.84 as "36.8"; with the default of 0 the value is
    // rounded to a whole number.
    fun fmt(v: Double) = "%.${def.decimals}f".format(v)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader(def.title, def.icon, def.color(b)) { InfoDot { nav.info = def.topic } }
        Segmented(listOf("Day", "Week", "Month"), range, Modifier.fillMaxWidth()) { range = it }
        OCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth()) {
                Stat("Latest", points.lastOrNull()?.let { fmt(it.second) + " " + def.unit(us) } ?: "–", Modifier.weight(1f))
                // For summed metrics over Week or Month, this averages the daily totals, so the
                // label changes to Daily average.
                Stat(if (def.sum && range > 0) "Daily average" else "Average", if (points.isEmpty()) "–" else fmt(points.map { it.second }.average()), Modifier.weight(1f))
                Stat("Range", if (points.isEmpty()) "–" else "${fmt(points.minOf { it.second })}–${fmt(points.maxOf { it.second })}", Modifier.weight(1f))
            }
            LineChart(points, height = 180.dp)
            Text(if (range == 0) "Each reading today" else if (def.sum) "Total per day" else "Average per day", color = b.muted, fontSize = 12.sp)
        }
    }
}
