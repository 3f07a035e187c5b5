/*
 * Two screens for ECG recordings read from the WatchManager store. EcgScreen lists up to 100
 * recordings again whenever dataVersion changes, shows a guide banner until the "ecg" tutorial is
 * done, and opens Route.Ecg with a row's id when tapped. EcgViewerScreen loads one recording by
 * id, shows its result, heart rate and length, and pages through the trace five seconds at a time.
 * The page index survives configuration changes.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.Banner
import com.pelmelio.app.ui.kit.EmptyState
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.RoundIcon
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.Stat
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand

/** The stored ECG recordings, newest first; each opens its trace. */
@Composable
fun EcgScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current
    val version by m.dataVersion.collectAsState()
    // Keyed on version, the store query reruns only when the data changes, not on every
    // recomposition.
    val recordings = remember(version) { m.store.ecgs(100) }
    Refreshable(m) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ScreenTitle("ECG", trailing = { RoundIcon(BrandIcons.info, "About ECG", onClick = { nav.info = InfoTopic.ECG }) })
            // tutorialsDone holds keys of finished guides; the banner stays until the "ecg" key is
            // there.
            if ("ecg" !in m.prefs.tutorialsDone)
                Banner(BrandIcons.book, "Turn on ECG first", "The ECG guide turns it on on the watch.", b.pulse, { nav.open(Route.Tutorials) }, "Guide")
            if (recordings.isEmpty()) EmptyState(BrandIcons.ecg, "No ECG yet",
                "Start an ECG from the watch and touch the bezel with your other hand. The recording appears here.", b.pulse)
            else SettingsGroup {
                // The row title falls back from classification to "No result" or "Interrupted";
                // the heart rate is cut by toInt, so 72.8 shows as "72 bpm".
                recordings.forEach { r ->
                    SettingRow(BrandIcons.ecg, r.classification ?: if (r.completed) "No result" else "Interrupted",
                        fmtTime(r.utc) + (r.heartRate?.let { " · ${it.toInt()} bpm" } ?: ""), b.pulse,
                        onClick = { nav.open(Route.Ecg(r.id)) })
                }
            }
            Text("Not a medical diagnosis.", color = b.muted, fontSize = 12.sp)
        }
    }
}

/** One recording: its result and its trace, five seconds at a time. */
@Composable
fun EcgViewerScreen(m: WatchManager, id: Long) {
    val b = LocalBrand.current
    // The recording loads once per id and does not reload on dataVersion changes while the screen
    // is open.
    val r = remember(id) { m.store.ecg(id) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader("ECG", BrandIcons.ecg, b.pulse)
        // return@Column ends the column early when the id no longer exists in the store.
        if (r == null) { Text("This recording is no longer stored.", color = b.muted); return@Column }
        OCard(Modifier.fillMaxWidth()) {
            Text(fmtTime(r.utc), color = b.muted, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth()) {
                Stat("Result", r.classification ?: "–", Modifier.weight(1f))
                Stat("Heart rate", r.heartRate?.let { "${it.toInt()} bpm" } ?: "–", Modifier.weight(1f))
                // Whole seconds by integer division, with the rate forced to at least 1 to avoid
                // dividing by zero; 7680 samples at 256 Hz gives 30 s.
                Stat("Length", "${r.samples.size / r.sampleRate.coerceAtLeast(1)} s", Modifier.weight(1f))
            }
        }
        // Samples per page, e.g. 1280 at 256 Hz.
        val window = 5 * r.sampleRate
        // Ceiling division with at least one page; 7680 samples with a window of 1280 gives (7680
        // + 1279) / 1280 = 6 pages.
        val pages = ((r.samples.size + window - 1) / window.coerceAtLeast(1)).coerceAtLeast(1)
        OCard(Modifier.fillMaxWidth()) {
            // The page index times the window gives the first sample shown.
            EcgChart(r.samples, r.sampleRate, seconds = 5.0, startSample = page * window)
            Row(Modifier.fillMaxWidth()) {
                // The buttons are enabled only inside 0 until pages, which keeps page in range.
                TextButton({ page-- }, enabled = page > 0) { Text("‹ Earlier") }
                // The label counts whole five-second pages, so a 32 s recording's last page reads
                // "30–35 s".
                Text("${page * 5}–${page * 5 + 5} s", color = b.muted, modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton({ page++ }, enabled = page < pages - 1) { Text("Later ›") }
            }
        }
        if (!r.completed) Text("The recording was interrupted.", color = b.alarm)
        Text("Not a medical diagnosis.", color = b.muted, fontSize = 12.sp)
    }
}
