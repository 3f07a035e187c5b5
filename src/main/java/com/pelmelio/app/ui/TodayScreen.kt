/*
 * Builds the Today screen from one day's data that is reloaded whenever `m.dataVersion` changes.
 * `dayBounds(0)` gives the bounds, `DayData.load` reads the readings inside them, and `vitalsFor`
 * derives the vitals that feed the readiness score, the insights and two tile subtitles. The
 * illness and fitness values are keyed on the same version. Release news and the latest weight are
 * read again on every recomposition. Each tile opens its own route, so the screen only shows
 * values and navigates.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.DayData
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.core.dayBounds
import com.pelmelio.app.core.vitalsFor
import com.pelmelio.app.ui.kit.Banner
import com.pelmelio.app.ui.kit.BigValue
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.MetricTile
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.RoundIcon
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.TileRow
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.insights.ReadinessModel
import com.pelmelio.wpp.Setup
import java.time.LocalDate

/** Today: readiness and insights, today's readings as tiles that open their charts, journal and streaks. */
@Composable
fun TodayScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    val version by m.dataVersion.collectAsState()
    // Every remembered value keyed on `version` is recomputed when the data version is bumped, for
    // example after a sync or a deletion elsewhere; otherwise they survive recomposition.
    val (start, end) = remember(version) { dayBounds(0) }
    val d = remember(version) { DayData.load(m, start, end) }
    val v = remember(version) { vitalsFor(m, start, end, d) }
    // Keyed on `v` rather than `version`: `v` gets a new object only when `version` changes, so
    // readiness and insights follow the same reload without a separate key.
    val readiness = remember(v) { ReadinessModel.readiness(v) }
    val insights = remember(v) { ReadinessModel.insights(v) }
    // `runCatching` turns any exception from `illnessWarning` into null, which hides the banner
    // instead of failing the screen; `fitnessEstimate` below has no such guard.
    val illness = remember(version) { runCatching { m.illnessWarning() }.getOrNull() }
    val fitness = remember(version) { m.fitnessEstimate() }
    // Not remembered, so the unseen releases are worked out again on each recomposition from the
    // last seen build.
    val news = unseenReleases(m.prefs.lastSeenBuild)
    // True only when a profile exists and asks for Fahrenheit; with no profile the temperature
    // tile falls back to °C.
    val us = m.prefs.profile?.fahrenheit == true
    // Distance and weight follow the distance unit, as the Weight screen and the charts do.
    val miles = m.prefs.profile?.distanceUnit == Setup.UNIT_MILES

    Refreshable(m) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ScreenTitle("Today", trailing = { RoundIcon(BrandIcons.settings, "Settings", onClick = { nav.open(Route.Settings) }) })
            Text(syncedAgo(m), color = b.muted, fontSize = 13.sp)
            // Only the first unseen release's title is shown; "See" opens the full changelog.
            if (news.isNotEmpty()) Banner(BrandIcons.bolt, "What's new", news.first().title, b.move, { nav.open(Route.Changelog) }, "See")
            illness?.let { Banner(BrandIcons.alerts, "Take it easy", it, b.alarm, { nav.info = InfoTopic.READINESS }, "Why") }
            // Only adds a notice; the readiness card and all tiles below still render, with their
            // "–" fallbacks.
            if (d.empty) EmptyReadings()

            OCard(Modifier.fillMaxWidth(), padding = 20.dp) {
                MetricLabel(BrandIcons.target, "Readiness", b.pulse, { nav.info = InfoTopic.READINESS }, readiness.label, true)
                // A null score shows "–" while the "/ 100" suffix stays.
                BigValue(readiness.score?.toString() ?: "–", "/ 100", 44)
                Text(readiness.reason, color = b.soft, fontSize = 14.sp)
                // Insights at level 2 or above use the alarm colour; lower levels use the soft
                // colour.
                insights.forEach { Text("• ${it.text}", color = if (it.level >= 2) b.alarm else b.soft, fontSize = 13.sp) }
            }

            SectionHeading("Today's readings")
            TileRow {
                // Shows the last heart-rate sample truncated by `toInt`, so 72.9 shows as 72; the
                // subtitle prefers the resting value and falls back to `hrRange`.
                MetricTile(BrandIcons.heart, "Heart rate", b.pulse, d.hr.lastOrNull()?.value?.toInt()?.toString() ?: "–", "bpm",
                    sub = d.restingHr?.let { "resting $it" } ?: d.hrRange, modifier = Modifier.weight(1f),
                    onClick = { nav.open(Route.Metric("heart_rate")) })
                // 1609.344 metres per mile: a `distanceM` of 3218.688 shows "2.0 mi", or "3.2 km"
                // with the metric unit.
                MetricTile(BrandIcons.steps, "Steps", b.move, d.steps.toString(), "steps",
                    sub = if (miles) "%.1f mi".format(d.distanceM / 1609.344) else "%.1f km".format(d.distanceM / 1000), modifier = Modifier.weight(1f),
                    onClick = { nav.open(Route.Metric("steps")) })
            }
            TileRow {
                MetricTile(BrandIcons.spo2, "SpO2", b.air, d.spo2?.value?.let { "%.0f".format(it) } ?: "–", "%",
                    sub = d.spo2?.let { hm(it.utc) }, modifier = Modifier.weight(1f),
                    onClick = { nav.open(Route.Metric("spo2")) })
                // Only the text before the first space of `tempText` is kept, because the unit is
                // shown separately from `us`; `%+.1f` always shows a sign, so 0.3 becomes "+0.3 vs
                // usual".
                MetricTile(BrandIcons.temperature, "Temperature", b.warm,
                    d.temps.lastOrNull()?.let { tempText(it.value, us).substringBefore(" ") } ?: "–", if (us) "°F" else "°C",
                    sub = v.tempDev?.let { "%+.1f vs usual".format(it) }, modifier = Modifier.weight(1f),
                    onClick = { nav.open(Route.Metric("body_temperature")) })
            }
            TileRow {
                MetricTile(BrandIcons.hrv, "HRV", b.calm, d.hrv.lastOrNull()?.value?.toInt()?.toString() ?: "–", "ms",
                    sub = v.hrvBaseline?.let { "usual ${it.toInt()}" }, modifier = Modifier.weight(1f),
                    onClick = { nav.open(Route.Metric("hrv_rmssd")) })
                MetricTile(BrandIcons.lungs, "Breathing", b.air, d.rr.lastOrNull()?.value?.toInt()?.toString() ?: "–", "/min",
                    modifier = Modifier.weight(1f), onClick = { nav.open(Route.Metric("respiratory_rate")) })
            }
            TileRow {
                MetricTile(BrandIcons.flame, "Calories", b.warm, d.kcal.toInt().toString(), "kcal",
                    modifier = Modifier.weight(1f), onClick = { nav.open(Route.Metric("calories")) })
                // Read straight from the store on each recomposition rather than keyed on
                // `version`.
                val weight = m.store.latest(WatchManager.WEIGHT)
                // With the miles unit the stored value is divided by `LB` and labelled lb;
                // otherwise it is shown as stored, in kg.
                MetricTile(BrandIcons.ruler, "Weight", b.calm, weight?.value?.let { "%.1f".format(if (miles) it / LB else it) } ?: "–",
                    if (miles) "lb" else "kg",
                    sub = weight?.let { ago(it.utc) } ?: "log one", modifier = Modifier.weight(1f), onClick = { nav.open(Route.Weight) })
            }
            // The card appears only when `fitnessEstimate` returned a pair, which is destructured
            // into the value and its label.
            fitness?.let { (vo2, label) ->
                OCard(Modifier.fillMaxWidth()) {
                    MetricLabel(BrandIcons.trend, "Fitness (VO2max)", b.move, { nav.info = InfoTopic.FITNESS }, label)
                    BigValue("%.0f".format(vo2), "ml/kg/min")
                }
            }
            // `LocalDate.now()` is evaluated on each composition, so the journal follows the
            // current date rather than the remembered bounds.
            JournalCard(m, LocalDate.now())
            StreakRow(m)
            SettingsGroup {
                SettingRow(BrandIcons.distance, "Walks", "Record a walk with the phone's GPS", b.move, onClick = { nav.open(Route.Walks) })
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}
