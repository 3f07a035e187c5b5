/*
 * Draws three Compose views over a WatchManager: a full battery screen, a tag card for one journal
 * day, and a row of streak badges. Each view collects m.dataVersion and keys its remembered store
 * queries on it, so a new version reruns the queries and other recompositions reuse the cached
 * results. BatteryScreen feeds the battery history and setting-change samples into
 * BatteryAnalysis.analyse, then lays out the current reading, counters, chart, findings, wear and
 * charge list from that one result. JournalCard reads the tags for its day and calls m.setTag when
 * a chip is tapped.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelmelio.alerts.BatteryAnalysis
import com.pelmelio.alerts.BatteryEstimate
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.BigValue
import com.pelmelio.app.ui.kit.Bar
import com.pelmelio.app.ui.kit.BrandChart
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.InfoDot
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.Stat
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.insights.JournalInsights
import java.time.Instant
import java.time.LocalDate

@Composable
fun BatteryScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    // Collecting the version here is what makes the remember(version) blocks below recompute when
    // the manager publishes a new data version.
    val version by m.dataVersion.collectAsState()
    val battery by m.battery.collectAsState()
    // Saved across configuration changes; the same index picks the segment label and the
    // windowDays entry, so both lists must keep the same order.
    var range by rememberSaveable { mutableIntStateOf(0) }
    // The whole history is cached per version, so changing range only refilters and never rereads
    // the store.
    val all = remember(version) { m.store.battery(0) }
    // Each setting sample becomes a triple of its utc, the key without the "setting_" prefix (for
    // example "time12h") and its value as text; the three keys are concatenated in this order.
    val settings = remember(version) {
        listOf("setting_time12h", "setting_glance", "setting_fahrenheit")
            .flatMap { key -> m.store.samples(key, 0, 1000).map { Triple(it.utc, key.removePrefix("setting_"), it.value.toString()) } }
    }
    // Rerun only when either input list changes, which in practice follows a version bump.
    val a = remember(all, settings) { BatteryAnalysis.analyse(all, settings) }
    // Index follows the segment labels below; the last entry effectively means "all"
    val windowDays = listOf(7L, 30L, 100_000L)[range]
    // Not remembered, so the cutoff uses the current clock on every recomposition. For range 1 the
    // cutoff is 86,400 × 30 = 2,592,000 seconds before now; the 100,000-day entry puts the cutoff
    // before the epoch.
    val shown = all.filter { it.utc >= Instant.now().epochSecond - 86_400L * windowDays }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        DetailHeader("Watch battery", BrandIcons.battery, b.move) { InfoDot { nav.info = InfoTopic.BATTERY } }

        // Current state
        OCard(Modifier.fillMaxWidth(), 24.dp) {
            // Only state 0 counts as charging; any other state, or no reading, shows the plain
            // battery icon, and the "seen" subtitle appears only when a reading exists.
            MetricLabel(
                if (battery?.state == 0) BrandIcons.charging else BrandIcons.battery,
                if (battery?.state == 0) "Charging" else "Battery", b.move, null, battery?.let { "seen ${ago(it.utc)}" }, true,
            )
            BigValue(battery?.percent?.toString() ?: "–", "%", 48)
            // The fill is percent / 100, and the alarm colour applies at 20 % or below: 20 gives
            // 0.2 in alarm colour, while 21 uses the move colour.
            battery?.let { r -> Bar((r.percent / 100f), if (r.percent <= 20) b.alarm else b.move, 10.dp) }
            Row(Modifier.fillMaxWidth()) {
                // Only the last 500 readings go to the estimate; takeLast returns the whole list
                // when it is shorter.
                val hrs = BatteryEstimate.hoursRemaining(all.takeLast(500))
                // At 48 hours or more the value switches to days: 72 h shows "3 days", while 47 h
                // shows "47 h".
                Stat("Left", hrs?.let { if (it >= 48) "%.0f days".format(it / 24) else "%.0f h".format(it) } ?: "–", Modifier.weight(1f))
                // "%%" prints a literal percent sign, so 3.24 becomes "3.2 %".
                Stat("Per day", a.drainPerDay?.let { "%.1f %%".format(it) } ?: "–", Modifier.weight(1f))
                Stat("Full charge", a.daysPerCharge?.let { "%.0f days".format(it) } ?: "–", Modifier.weight(1f))
            }
        }

        OCard(Modifier.fillMaxWidth()) {
            // Keeps the formatted time up to its first comma, or the whole string if there is
            // none.
            MetricLabel(BrandIcons.charging, "Charge counters", b.move, null, a.since?.let { "since " + fmtTime(it).substringBefore(",") })
            Row(Modifier.fillMaxWidth()) {
                Stat("Full", a.fullCharges.toString(), Modifier.weight(1f))
                Stat("Partial", a.partialCharges.toString(), Modifier.weight(1f))
                Stat("Cycles", "%.1f".format(a.equivalentCycles), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth()) {
                Stat("Usual start", a.avgStartPct?.let { "$it %" } ?: "–", Modifier.weight(1f))
                // Splits the minutes into hours and remainder: 135 becomes "2 h 15 m".
                Stat("On charger", "${a.chargerMinutes / 60} h ${a.chargerMinutes % 60} m", Modifier.weight(1f))
                // The empty weighted slot keeps these two stats in line with the three columns of
                // the row above.
                Spacer(Modifier.weight(1f))
            }
            Text("Counted by PelmeLio (the watch keeps no counters). A cycle = 100 % charged in total, e.g. two charges from 50 %.", color = b.muted, fontSize = 12.sp)
        }

        // Writing range recomposes the screen, which refilters shown for the new window.
        Segmented(listOf("7 days", "30 days", "All"), range, Modifier.fillMaxWidth()) { range = it }
        OCard(Modifier.fillMaxWidth()) {
            // The vertical axis is fixed at 0 to 100, so the scale does not shift with the data;
            // labels are rounded to whole percent.
            BrandChart(shown.map { it.utc to it.percent.toDouble() }, b.move, null, 180.dp, 0.0, 100.0) { v -> "%.0f%%".format(v) }
            Text("Battery level over time. Steep drops usually follow SpO2 checks, workouts or long ECGs.", color = b.muted, fontSize = 12.sp)
        }
        // With no findings, a hint replaces the whole section rather than showing an empty card.
        if (a.findings.isNotEmpty()) {
            SectionHeading("Analysis")
            OCard(Modifier.fillMaxWidth()) {
                a.findings.forEach { f ->
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(BrandIcons.check, null, Modifier.size(16.dp).padding(top = 2.dp), b.move)
                        Spacer(Modifier.width(8.dp))
                        Text(f, color = b.soft, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
            }
        } else {
            Text("Analysis appears after a few days of readings, including at least one full charge.", color = b.muted, fontSize = 13.sp)
        }

        a.wearPct?.let { pct ->
            OCard(Modifier.fillMaxWidth()) {
                MetricLabel(BrandIcons.trend, "Battery health", b.air)
                // 15 % is the cut-off for the message: 22.4 shows "Drains 22 % faster…", while
                // 14.9 shows "Steady".
                Text(if (pct >= 15) "Drains %.0f %% faster than your first weeks".format(pct) else "Steady", color = b.text, fontWeight = FontWeight.Bold)
                Text("Compares the drain rate of your latest charges with your first ones. Batteries slowly lose capacity over years; extra features also use more.", color = b.muted, fontSize = 12.sp)
            }
        }

        if (a.charges.isNotEmpty()) {
            SectionHeading("Charging history")
            SettingsGroup {
                // Walks the charge list from its end and keeps at most 20 rows; a divider goes
                // only between rows, never above the first.
                a.charges.asReversed().take(20).forEachIndexed { i, ch ->
                    if (i > 0) Divider()
                    SettingRow(
                        BrandIcons.charging,
                        "${ch.fromPct} % → ${ch.toPct} %",
                        "${fmtTime(ch.start)} · ${ch.minutes / 60} h ${ch.minutes % 60} min",
                        b.move,
                    )
                }
            }
        }
        // The row takes the user to the Watch tab instead of opening a settings page here.
        SettingsGroup { SettingRow(BrandIcons.alerts, "Battery notifications", "Low battery, charging started, fully charged", b.warm, false, { nav.goTab(Tab.WATCH) }) }
        Spacer(Modifier.size(8.dp))
    }
}

@Composable
fun JournalCard(m: WatchManager, day: LocalDate) {
    val b = LocalBrand.current; val nav = LocalNav.current
    val version by m.dataVersion.collectAsState()
    // Tags are cached per version and day, so a different day argument reloads them even without a
    // data change.
    val today = remember(version, day) { m.tagsOn(day) }
    OCard(Modifier.fillMaxWidth()) {
        // Only the day before today (system default zone) is named; any other date, today
        // included, shows as day and month, for example 5 March as "5 mar".
        val name = if (day == LocalDate.now().minusDays(1)) "yesterday"
        else "${day.dayOfMonth} ${day.month.name.lowercase().take(3)}"
        MetricLabel(BrandIcons.book, "Journal · $name", b.calm, { nav.info = InfoTopic.JOURNAL })
        Text("Tap what applied. After a couple of weeks PelmeLio shows what affects your sleep and HRV.", color = b.muted, fontSize = 12.sp)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every known tag is drawn whether or not it is set; membership in today only decides
            // the styling and what a tap writes.
            JournalInsights.TAGS.forEach { tag ->
                val on = tag.id in today
                // The click handler captures on from this composition and passes !on, so a tap
                // sets an unset tag and clears a set one.
                Text(
                    "${tag.emoji} ${tag.label}",
                    color = if (on) b.onAccent else b.soft,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (on) b.calm else b.raised)
                        .border(1.dp, if (on) b.calm else b.line, RoundedCornerShape(999.dp))
                        .clickable { m.setTag(day, tag.id, !on) }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                )
            }
        }
    }
}

/** Compact streak/goal badges — only shows what's actually worth celebrating. */
@Composable
fun StreakRow(m: WatchManager) {
    val b = LocalBrand.current
    val version by m.dataVersion.collectAsState()
    // Streaks are cached per data version, like the other queries in these views.
    val s = remember(version) { m.streaks() }
    val chips = buildList {
        // The best count is added only when it beats the current streak: steps 5 with best 9 gives
        // "🔥 5-day step streak (best 9)".
        if (s.steps >= 2) add("🔥 ${s.steps}-day step streak" + if (s.stepsBest > s.steps) " (best ${s.stepsBest})" else "")
        if (s.sleep >= 2) add("😴 ${s.sleep} nights on sleep goal")
        if (s.weighIns >= 3) add("⚖ ${s.weighIns} days of weigh-ins")
        // Plural only when the count is not one: 1 gives "1 walk this week", 3 gives "3 walks this
        // week".
        if (s.walksThisWeek >= 1) add("🚶 ${s.walksThisWeek} walk" + (if (s.walksThisWeek != 1) "s" else "") + " this week")
    }
    // When no chip qualifies (for example steps 1, sleep 1, weigh-ins 2, walks 0), nothing is
    // drawn, not even an empty row.
    if (chips.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        chips.forEach { text ->
            Text(
                text,
                color = b.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(b.surface)
                    .border(1.dp, b.line, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}
