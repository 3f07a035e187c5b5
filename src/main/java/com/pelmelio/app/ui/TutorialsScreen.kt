/*
 * Lists the feature guides and opens one at a time in a card with its numbered steps. Two pieces
 * of state are handed to `tutorialEnableRun` as `MutableState`s so it can update the screen:
 * `done`, which holds the ids of finished guides, and `msg`, the status text. Only the ECG guide
 * adds a wrist choice, and that choice is sent to the watch as soon as it is picked. Work runs in
 * a scope tied to this composition.
 */
package com.pelmelio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.launch

/** The feature guides; a guide with a watch feature turns it on at its last step. */
val TUTORIALS = listOf(
    Tutorial("ecg", "ECG", "Record your heart's rhythm from the watch.", listOf(
        "Set which wrist you wear the watch on (below).",
        "Turn ECG on with the button below; the watch confirms it.",
        "On the watch, open ECG, then touch the bezel with a finger of your other hand and keep still for 30 seconds.",
        "The recording appears in the ECG tab.",
    ), enablesFeature = "ecg"),
    Tutorial("spo2", "SpO2 spot check", "Measure your blood oxygen on demand.", listOf(
        "Turn SpO2 on with the button below.",
        "On the watch, open SpO2, rest your arm on a table and keep still.",
        "The result appears on Today after the next sync.",
    ), enablesFeature = "spo2"),
    Tutorial("sleep", "Sleep tracking", "Get a night's stages and overnight readings.", listOf(
        "Wear the watch snugly overnight; it detects sleep by itself.",
        "In the morning, pull down on the Sleep tab to sync.",
    )),
)

@Composable
fun TutorialsScreen(m: WatchManager) {
    val b = LocalBrand.current
    val scope = rememberCoroutineScope()
    // Seeded from prefs only once; after that it changes only through the state handed to
    // `tutorialEnableRun`, which makes rows switch to a check icon and "Done".
    val done = remember { mutableStateOf(m.prefs.tutorialsDone) }
    // An empty message hides the status line under the steps.
    val msg = remember { mutableStateOf("") }
    var open by remember { mutableStateOf<Tutorial?>(null) }
    // 0 selects the left wrist and 1 the right; with no profile, or any other stored position, the
    // right wrist is preselected.
    var wrist by remember { mutableStateOf(if (m.prefs.profile?.wearPosition == Setup.WEAR_LEFT) 0 else 1) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailHeader("Guides", BrandIcons.book, b.calm)
        SettingsGroup {
            // Tapping a row opens its card and clears the previous message, so a status line from
            // another guide does not carry over.
            TUTORIALS.forEach { t ->
                SettingRow(if (t.id in done.value) BrandIcons.check else BrandIcons.book, t.title,
                    if (t.id in done.value) "Done" else t.summary, b.calm, onClick = { open = t; msg.value = "" })
            }
        }
        open?.let { t ->
            OCard(Modifier.fillMaxWidth()) {
                Text(t.title, color = b.text, fontSize = 18.sp)
                t.steps.forEachIndexed { i, s -> Text("${i + 1}. $s", color = b.soft, fontSize = 14.sp) }
                // The local selection changes at once, and the setting is sent to the watch
                // afterwards in a coroutine; index 0 maps to `WEAR_LEFT`, anything else to
                // `WEAR_RIGHT_UNVERIFIED`.
                if (t.id == "ecg") Segmented(listOf("Left wrist", "Right wrist"), wrist, Modifier.fillMaxWidth()) { i ->
                    wrist = i
                    scope.launch { m.applySetting("wear_pos", if (i == 0) Setup.WEAR_LEFT else Setup.WEAR_RIGHT_UNVERIFIED) }
                }
                // Only guides with `enablesFeature` get a button; the sleep guide has none. A
                // finished guide can still be run again.
                t.enablesFeature?.let { f ->
                    PrimaryButton(if (t.id in done.value) "Turn on again" else "Turn on ${t.title}", BrandIcons.watch, Modifier.fillMaxWidth()) {
                        // Runs in `rememberCoroutineScope`, so leaving the screen cancels a run
                        // that has not finished.
                        scope.launch { tutorialEnableRun(t, m, f, msg, done) }
                    }
                }
                // Shows whatever `tutorialEnableRun` wrote into `msg`.
                if (msg.value.isNotEmpty()) Text(msg.value, color = b.soft, fontSize = 13.sp)
            }
        }
    }
}
