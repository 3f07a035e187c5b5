/*
 * Builds the sleep screen from stored watch samples and draws one night's stages as a hypnogram.
 * SleepScreen reloads about 62 days of samples of eight types whenever the manager's data version
 * changes, and SleepAnalysis groups them into nights. A saved offset from the newest night picks
 * the one shown in the summary, stage breakdown, overnight tiles and optional breathing card. A
 * trend chart covers the last 7 or 30 days. Both color and label helpers map stages the same way,
 * so bars, lanes and legend dots agree.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.BigValue
import com.pelmelio.app.ui.kit.DayPager
import com.pelmelio.app.ui.kit.EmptyState
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.MetricTile
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.RoundIcon
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.TileRow
import com.pelmelio.app.ui.kit.BrandChart
import com.pelmelio.app.ui.theme.BrandColors
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.sleep.Night
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.sleep.Stage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats the night heading with the default locale's short weekday and month names around the day
 * number.
 */
private val nightFmt = DateTimeFormatter.ofPattern("EEE d MMM")

/**
 * Only the four charted stages get their own brand color, and anything else falls back to muted.
 * The hypnogram, the stacked bar and the legend dots all use it, so their colors match.
 */
private fun stageColor(b: BrandColors, s: Stage): Color = when (s) {
    Stage.AWAKE ->  b.warm
    Stage.REM ->    b.calm
    Stage.LIGHT ->  b.air
    Stage.DEEP ->   b.night
    else ->         b.muted
}

/**
 * Stages other than the four charted ones are labelled "Other".
 */
private fun stageName(s: Stage) = when (s) {
    Stage.AWAKE -> "Awake"; Stage.REM -> "REM"; Stage.LIGHT -> "Light"; Stage.DEEP -> "Deep"; else -> "Other"
}

/** Hypnogram: one lane per sleep stage across the night, with a start/middle/end time axis. */
@Composable
fun Hypnogram(n: Night, modifier: Modifier = Modifier) {
    val b = LocalBrand.current
    // Index in this list is the lane, from Awake at the top to Deep at the bottom. A segment whose
    // stage is missing here gets no lane.
    val lanes = listOf(Stage.AWAKE, Stage.REM, Stage.LIGHT, Stage.DEEP)
    Column(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            // Lanes share the height equally, and each band sits 18% down its lane at 64% of the
            // lane height, which leaves a gap between lanes.
            val laneH = size.height / lanes.size
            // Night length in seconds, at least 1 so a zero-length night cannot divide by zero
            // below.
            val span = (n.end - n.start).coerceAtLeast(1L).toFloat()
            // lane background bands
            lanes.indices.forEach { i ->
                drawRoundRect(b.raised, topLeft = Offset(0f, i * laneH + laneH * 0.18f),
                    size = Size(size.width, laneH * 0.64f), cornerRadius = CornerRadius(8f))
            }
            // indexOf gives -1 for stages without a lane, and those segments are skipped.
            n.stages.forEach { sp ->
                val lane = lanes.indexOf(sp.stage)
                if (lane >= 0) {
                    // For example, with a 28,800 s night, a segment starting 7,200 s in begins a
                    // quarter of the way across the canvas.
                    val x = ((sp.start - n.start) / span) * size.width
                    // A minimum width of 2.5 px keeps very short segments visible.
                    val w = ((sp.end - sp.start) / span * size.width).coerceAtLeast(2.5f)
                    drawRoundRect(stageColor(b, sp.stage), topLeft = Offset(x, lane * laneH + laneH * 0.18f),
                        size = Size(w, laneH * 0.64f), cornerRadius = CornerRadius(6f))
                }
            }
        }
        // The start label and the spacer take equal weight, which keeps the midpoint label
        // centered between the start and end labels.
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text(hm(n.start), color = b.muted, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // The midpoint uses integer division of the start and end epoch seconds.
            Text(hm((n.start + n.end) / 2), color = b.muted, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(hm(n.end), color = b.muted, fontSize = 11.sp)
        }
    }
}

@Composable
fun SleepScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    val version by m.dataVersion.collectAsState()
    // Keyed on the data version, so the nights are recomputed only after new data arrives, not on
    // every recomposition.
    val nights = remember(version) {
        // Samples of all eight types from the last 62 days are joined into one list before they
        // are split into nights.
        val t0 = Instant.now().epochSecond - 62 * 86_400L
        val samples = listOf("sleep_level", "sleep_session", "heart_rate", "hrv_rmssd", "spo2", "spo2_night", "body_temperature", "ahi")
            .flatMap { m.store.samples(it, t0, 80_000) }
        SleepAnalysis.nights(samples)
    }
    // Offset back from the newest night and saved across recreation. Increasing it moves to older
    // nights.
    var night by rememberSaveable { mutableIntStateOf(0) }   // 0 = latest
    var range by rememberSaveable { mutableIntStateOf(0) }   // 0=7, 1=30
    // Respect the °F setting from the profile.
    val us = m.prefs.profile?.fahrenheit == true
    // The newest night is at lastIndex. For example, with 5 nights and offset 1, index 3 is shown.
    // getOrNull gives null when there are no nights or a reload left fewer nights than the saved
    // offset.
    val n = nights.getOrNull(nights.lastIndex - night)

    Refreshable(m) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ScreenTitle("Sleep", trailing = { RoundIcon(BrandIcons.info, "About sleep", onClick = { nav.info = InfoTopic.SLEEP }) })
            if (n == null) {
                EmptyState(BrandIcons.sleep, "No sleep recorded yet", "Wear the watch overnight. It detects sleep by itself; pull down here in the morning to sync.",
                    tint = b.night)
            } else {
                // date nav
                DayPager(
                    label = if (night == 0) "Last night" else "Night of ${nightFmt.format(Instant.ofEpochSecond(n.start).atZone(ZoneId.systemDefault()))}",
                    sub = "${hm(n.start)} → ${hm(n.end)}",
                    canBack = night < nights.lastIndex,
                    onBack = { if (night < nights.lastIndex) night += 1 }, onForward = { if (night > 0) night -= 1 },
                )
                // hero
                OCard(Modifier.fillMaxWidth(), padding = 24.dp) {
                    // Efficiency is an integer percent. For example, 25,200 s asleep out of 28,800
                    // s in bed gives 87%. In-bed time is floored at 1 to avoid dividing by zero.
                    MetricLabel(BrandIcons.sleep, "Asleep", b.night, trailing = "${n.asleepS * 100 / n.inBedS.coerceAtLeast(1)}% efficiency", accent = true)
                    // Shown as hours and zero-padded minutes. For example, 26,100 s becomes
                    // "7:15".
                    BigValue("${n.asleepS / 3600}:${"%02d".format((n.asleepS % 3600) / 60)}", "h", 48)
                    Text("${dur(n.inBedS)} in bed · ${n.wakeUps} wake-up${if (n.wakeUps == 1) "" else "s"}" +
                        (n.latencyS?.let { " · asleep in ${it / 60} min" } ?: ""), color = b.muted, fontSize = 13.sp)
                    // The hypnogram needs minute-level stage segments. Without them only the
                    // summary totals exist.
                    if (n.stages.isNotEmpty()) Hypnogram(n, Modifier.padding(top = 4.dp))
                    else Text("From the watch's night summary (no minute detail).", color = b.muted, fontSize = 12.sp)
                }
                // stage breakdown
                val order = listOf(Stage.DEEP, Stage.LIGHT, Stage.REM, Stage.AWAKE)
                // Sum of the four stage totals, floored at 1 so an empty totals map cannot divide
                // by zero.
                val total = order.sumOf { n.totals[it] ?: 0L }.coerceAtLeast(1)
                OCard(Modifier.fillMaxWidth()) {
                    // Stacked bar with widths in proportion to each stage's share. Zero shares are
                    // skipped because Compose rejects a weight that is not positive.
                    Row(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp))) {
                        order.forEach { st ->
                            val f = (n.totals[st] ?: 0L).toFloat() / total
                            if (f > 0f) Box(Modifier.weight(f).fillMaxHeight().background(stageColor(b, st)))
                        }
                    }
                    // The legend is laid out two per row, Deep with Light, then REM with Awake.
                    order.chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth()) {
                            row.forEach { st ->
                                Row(Modifier.weight(1f).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(10.dp).clip(CircleShape).background(stageColor(b, st)))
                                    Spacer(Modifier.width(8.dp))
                                    Column {
                                        Text(stageName(st), color = b.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        // Percentages are truncated integers, so the four shares
                                        // may add up to less than 100.
                                        Text("${dur(n.totals[st] ?: 0L)} · ${((n.totals[st] ?: 0L) * 100 / total)}%",
                                            color = b.muted, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                // overnight physiology
                SectionHeading("Overnight")
                TileRow {
                    // Missing readings show a dash, and the subtitle falls back to "no reading".
                    MetricTile(BrandIcons.heart, "Lowest HR", b.pulse, n.hrMin?.toInt()?.toString() ?: "–", "bpm",
                        sub = n.hrAvg?.let { "avg ${it.toInt()} bpm" } ?: "no reading", modifier = Modifier.weight(1f),
                        onClick = { nav.info = InfoTopic.HEART_RATE })
                    MetricTile(BrandIcons.hrv, "Avg HRV", b.calm, n.hrvAvg?.toInt()?.toString() ?: "–", "ms",
                        sub = "RMSSD", modifier = Modifier.weight(1f),
                        onClick = { nav.info = InfoTopic.HRV })
                }
                TileRow {
                    MetricTile(BrandIcons.spo2, "Lowest SpO2", b.air, n.spo2Min?.let { "%.0f".format(it) } ?: "–", "%",
                        sub = n.spo2Avg?.let { "avg %.0f %%".format(it) } ?: "no reading", modifier = Modifier.weight(1f),
                        onClick = { nav.info = InfoTopic.SPO2 })
                    // Only the text before the first space of tempText's result is kept, because
                    // the unit is shown separately from the same Fahrenheit flag.
                    MetricTile(BrandIcons.temperature, "Temperature", b.warm,
                        n.tempAvg?.let { tempText(it, us).substringBefore(" ") } ?: "–",
                        if (us) "°F" else "°C",
                        sub = "average", modifier = Modifier.weight(1f),
                        onClick = { nav.info = InfoTopic.TEMPERATURE })
                }
                // The breathing card appears only when the night has an AHI value.
                n.ahi?.let {
                    OCard(Modifier.fillMaxWidth()) {
                        MetricLabel(BrandIcons.lungs, "Breathing disturbances", b.air,
                            onInfo = { nav.info = InfoTopic.BREATHING })
                        BigValue("${it.toInt()}", unit = "per hour")
                    }
                }
            }
            // trend
            if (nights.isNotEmpty()) {
                // The trend is drawn whenever any night exists, whatever night is selected above.
                SectionHeading("Trend")
                Segmented(listOf("7 nights", "30 nights"), range, Modifier.fillMaxWidth(), onChange = { range = it })
                // Range index 0 means 7 days, and anything else means 30.
                val keep = if (range == 0) 7 else 30
                val zone = ZoneId.systemDefault()
                // Each pair is a local date and hours asleep. The cutoff is inclusive, so with 7
                // the dates from today back to 7 days ago qualify, which is eight calendar days.
                val trend = SleepAnalysis.trend(nights, zone)
                    .filter { it.first >= LocalDate.now().minusDays(keep.toLong()) }
                OCard(Modifier.fillMaxWidth()) {
                    if (trend.isNotEmpty()) {
                        // The average is taken only when there are points, since averaging an
                        // empty list gives NaN.
                        val avg = trend.map { it.second }.average()
                        Text(String.format("Average %.1f h asleep over %d nights", avg, trend.size),
                            color = b.soft, fontSize = 14.sp)
                    }
                    // Each point sits at local midnight of its date, in epoch seconds, with hours
                    // on the y axis starting at zero.
                    BrandChart(
                        points = trend.map { it.first.atStartOfDay(zone).toEpochSecond() to it.second },
                        color = b.night, height = 150.dp, yMin = 0.0, zeroBased = true,
                        format = { "%.0fh".format(it) },
                    )
                }
            }
            // The disclaimer shows in every state, including the empty one.
            Text("Not a medical diagnosis.", color = b.muted, fontSize = 12.sp)
            Spacer(Modifier.size(8.dp))
        }
    }
}
