/*
 * Lists the user's weigh-ins from WatchManager, lets the user log new ones and set a goal, and
 * shows the smoothed trend, recent changes, BMI and tips that WeightInsights derives from them.
 * Every value is stored and computed in kilograms. The profile's distance unit only decides
 * whether a value is divided by LB for display and multiplied by LB on input. The dataVersion flow
 * drives the refresh: a change in it re-reads the weigh-ins, which re-runs the analysis and then
 * the tips.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.BigValue
import com.pelmelio.app.ui.kit.BrandChart
import com.pelmelio.app.ui.kit.InfoDot
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.Stat
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.insights.WeightInsights
import com.pelmelio.wpp.Setup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Kilograms in a pound, as the doctor report converts them. */
internal const val LB = 0.4536

/** Weight: log and delete weigh-ins, the smoothed trend, BMI, the goal and tips. */
@Composable
fun WeightScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    // Collected only as the key of the remember below. The weigh-in list is re-read when
    // dataVersion changes, so a log or delete appears here only through that value.
    val version by m.dataVersion.collectAsState()
    // Weight in pounds when the profile uses US units.
    val us = m.prefs.profile?.distanceUnit == Setup.UNIT_MILES
    // Formats a kilogram value with one decimal in the display unit. For example, 70.0 kg shows as
    // 154.3 when us is true (70 / 0.4536 ≈ 154.32).
    fun show(kg: Double) = "%.1f".format(if (us) kg / LB else kg)
    val unit = if (us) "lb" else "kg"
    // Keyed on version, so the list is fetched once per data change rather than on every
    // recomposition.
    val entries = remember(version) { m.weighIns() }
    // Seeded from prefs once. The Set goal button writes both this state and prefs, so the
    // analysis re-runs right away without waiting for a data change.
    var goal by remember { mutableStateOf(m.prefs.weightGoalKg) }
    // Re-runs when entries or goal change. Height is read from the profile at that moment but is
    // not a key, so a height change alone does not re-analyse.
    val a = remember(entries, goal) { WeightInsights.analyse(entries, m.prefs.profile?.heightCm, goal) }
    val zone = ZoneId.systemDefault()
    // Dates are compared in the device's zone, so a weigh-in at 23:30 local time counts for that
    // day even when its UTC date is the next one. This value is not remembered and is recomputed
    // on each recomposition.
    val loggedToday = entries.any { Instant.ofEpochSecond(it.utc).atZone(zone).toLocalDate() == LocalDate.now(zone) }
    val tips = remember(a, goal, loggedToday) { WeightInsights.tips(a, goal, loggedToday) }
    var input by remember { mutableStateOf("") }
    // Prefilled once from the stored goal in display units; later changes to the goal don't
    // rewrite the field.
    var goalInput by remember { mutableStateOf(goal?.let(::show) ?: "") }
    // Parses text in the display unit, accepting a comma as the decimal separator, and converts it
    // to kilograms. It returns null outside 20–350 kg. The range is checked after conversion, so
    // the limits are in kilograms either way: in pounds, "200" gives 90.72 kg and is accepted,
    // while "800" gives 362.9 kg and is null.
    fun kg(text: String) = text.replace(',', '.').toDoubleOrNull()?.let { if (us) it * LB else it }?.takeIf { it in 20.0..350.0 }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader("Weight", BrandIcons.ruler, b.calm) { InfoDot { nav.info = InfoTopic.WEIGHT } }
        OCard(Modifier.fillMaxWidth(), padding = 20.dp) {
            MetricLabel(BrandIcons.ruler, "Trend", b.calm, trailing = a.latest?.let { "last ${ago(it.utc)}" }, accent = true)
            BigValue(a.trend?.let(::show) ?: "–", unit, 44)
            Row(Modifier.fillMaxWidth()) {
                // The %+ format keeps the sign, so a gain of 0.3 prints as +0.3. The value is
                // converted with the same division as show.
                Stat("7 days", a.change7d?.let { "%+.1f".format(if (us) it / LB else it) } ?: "–", Modifier.weight(1f))
                Stat("30 days", a.change30d?.let { "%+.1f".format(if (us) it / LB else it) } ?: "–", Modifier.weight(1f))
                Stat("BMI", a.bmi?.let { "%.1f".format(it) } ?: "–", Modifier.weight(1f))
            }
            a.bmiLabel?.let { Text("BMI $it", color = b.muted, fontSize = 12.sp) }
            // The trend points and the goal reference are both converted, so the axis range and
            // the dashed goal line share the display unit.
            BrandChart(a.trendLine.map { (t, kg) -> t to (if (us) kg / LB else kg) }, b.calm, goal?.let { if (us) it / LB else it },
                160.dp, format = { "%.1f".format(it) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Weight ($unit)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            // Enabled only while kg accepts the text, so an unparseable or out-of-range value
            // can't be logged. The handler parses again and stamps the entry with the current
            // epoch second.
            PrimaryButton("Log", null, Modifier.padding(start = 8.dp), enabled = kg(input) != null) {
                kg(input)?.let { m.logWeight(it, System.currentTimeMillis() / 1000) }
                input = ""
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(goalInput, { goalInput = it }, Modifier.weight(1f), label = { Text("Goal ($unit)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            // Empty or invalid goal text makes kg return null, which clears the goal both here and
            // in prefs.
            TextButton({ goal = kg(goalInput); m.prefs.weightGoalKg = goal }) { Text("Set goal") }
        }
        SectionHeading("Tips")
        OCard(Modifier.fillMaxWidth()) { tips.forEach { Text("• $it", color = b.soft, fontSize = 14.sp) } }
        if (entries.isNotEmpty()) {
            SectionHeading("Weigh-ins")
            OCard(Modifier.fillMaxWidth()) {
                // Shows at most the 30 most recent weigh-ins, newest first. Older ones still feed
                // the analysis above.
                entries.sortedByDescending { it.utc }.take(30).forEach { w ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${fmtTime(w.utc)}  ${show(w.kg)} $unit", color = b.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // Deletion passes only the entry's epoch second to the manager.
                        TextButton({ m.deleteWeight(w.utc) }) { Text("Delete", color = b.muted) }
                    }
                }
            }
        }
    }
}
