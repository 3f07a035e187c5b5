/*
 * Builds the Watch screen from the manager's link state, battery, probe and last-handshake flows,
 * plus local state for a toast line, a copy of the profile for units, the enrol progress flag and
 * the forget dialog. When no watch MAC is stored, it offers pairing; otherwise it shows the link
 * card, actions that launch suspending helpers and then set the toast, and the units choice. The
 * watch-feature links, battery notification toggles, stay-connected toggle and help rows show
 * either way. Toggles write their values back to prefs at once. The forget confirmation sits
 * outside the scrolling content and is driven by a flag.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.alerts.BatteryStates
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.service.KeepAliveService
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.EmptyState
import com.pelmelio.app.ui.kit.MetricLabel
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.RoundIcon
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.ToggleRow
import com.pelmelio.app.ui.pair.PairLauncher
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.launch

/** Shows a short message on the Watch screen. */
fun setWatchToast(toast: MutableState<String?>, text: String) { toast.value = text }

/** The Watch screen's copy of the profile, after the watch took a change; null keeps it. */
fun setWatchProfile(units: MutableState<Setup.Profile>, p: Setup.Profile?) { if (p != null) units.value = p }

/** The watch: its link and battery, what can be done with it, and where its settings are. */
@Composable
fun WatchScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current; val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by m.state.collectAsState()
    val battery by m.battery.collectAsState()
    val probe by m.probe.collectAsState()
    val handshake by m.lastHandshake.collectAsState()
    val toast = remember { mutableStateOf<String?>(null) }
    // When prefs have no profile, a default profile built here stands in, so the units control
    // still has a value to read.
    val units = remember { mutableStateOf(m.prefs.profile ?: Setup.Profile("", 0, 0, 170, 70_000)) }
    // Set to true before the enrol coroutine starts, so the row reads "Enrolling…" at once;
    // `enrolWizardRun` receives the state.
    val running = remember { mutableStateOf(false) }
    var forget by remember { mutableStateOf(false) }
    // A local copy seeded once from prefs; each toggle replaces it with a modified copy and writes
    // the whole config back.
    var batteryCfg by remember { mutableStateOf(m.prefs.battery) }
    var stay by remember { mutableStateOf(m.prefs.stayConnected) }
    // Read from prefs on every composition: pairing or forgetting changes which branch is shown on
    // the next recomposition.
    val paired = m.prefs.watchMac != null

    Refreshable(m) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ScreenTitle("Watch", trailing = { RoundIcon(BrandIcons.settings, "Settings", onClick = { nav.open(Route.Settings) }) })
            if (!paired) {
                EmptyState(BrandIcons.watch, "No watch paired", "Pair your watch to sync its readings to this phone.", b.pulse)
                PrimaryButton("Pair a watch", BrandIcons.bluetooth, Modifier.fillMaxWidth()) { PairLauncher.open = true }
            } else {
                OCard(Modifier.fillMaxWidth()) {
                    // The name comes from the probe, then the stored model, then "Your watch"; the
                    // trailing text is the link state's enum name in lower case.
                    MetricLabel(BrandIcons.watch, probe?.name ?: m.prefs.watchModel ?: "Your watch", b.pulse,
                        trailing = state.name.lowercase(), accent = true)
                    Text(syncedAgo(m), color = b.soft, fontSize = 13.sp)
                    Text("Handshake: $handshake", color = b.muted, fontSize = 12.sp)
                }
                SettingsGroup {
                    // The subtitle reads "not read yet" until the battery flow has a value.
                    SettingRow(BrandIcons.battery, "Battery", battery?.let { "${it.percent} % · ${BatteryStates.label(it.state)}" } ?: "not read yet",
                        b.move, onClick = { nav.open(Route.Battery) })
                    Divider()
                    SettingRow(BrandIcons.clock, "Set the time", "Sends the phone's time and time zone", b.calm,
                        onClick = { scope.launch { watchScreenSetTime(m); setWatchToast(toast, "Time sent to the watch.") } })
                    Divider()
                    SettingRow(BrandIcons.watch, "Find my watch", "It vibrates for 10 seconds", b.pulse,
                        onClick = { scope.launch { checkWatchReachable(m, toast) } })
                    Divider()
                    SettingRow(BrandIcons.settings, "Run setup again", "Sends your profile, goals and features", b.soft,
                        onClick = { scope.launch { runWatchSetup(m); setWatchToast(toast, "Setup sent to the watch.") } })
                    // The enrol row appears only when the probe reports a `factoryState` of 1 and
                    // a profile is stored, since the profile is passed into the wizard.
                    if (probe?.factoryState == 1L) m.prefs.profile?.let { p ->
                        Divider()
                        SettingRow(BrandIcons.shield, if (running.value) "Enrolling…" else "Enrol this reset watch", "Makes this phone its owner", b.warm,
                            onClick = { running.value = true; scope.launch { enrolWizardRun(m, p, running) } })
                    }
                }
                toast.value?.let { Text(it, color = b.soft, fontSize = 13.sp) }
                SectionHeading("Units")
                // "US" is selected when the current profile copy has `fahrenheit` set;
                // `applyUnitsChoice` gets both `units` and `toast` so it can update them.
                Segmented(listOf("Metric", "US"), if (units.value.fahrenheit) 1 else 0, Modifier.fillMaxWidth()) { i ->
                    scope.launch { applyUnitsChoice(m, i, units, toast) }
                }
            }
            // This section and those below show whether or not a watch is paired.
            SectionHeading("On the watch")
            SettingsGroup {
                SettingRow(BrandIcons.alerts, "Notifications on the watch", "Calls, messages and apps", b.pulse, onClick = { nav.open(Route.WatchNotify) })
                Divider()
                SettingRow(BrandIcons.Alerts, "Reminders", "Move, water, bedtime, medication", b.warm, onClick = { nav.open(Route.Reminders) })
                Divider()
                SettingRow(BrandIcons.book, "Guides", "Turn on ECG and SpO2, step by step", b.calm, onClick = { nav.open(Route.Tutorials) })
            }
            SectionHeading("Battery notifications")
            SettingsGroup {
                // The thresholds are joined into the subtitle, so a list of 20 and 10 reads "At
                // 20, 10 %".
                ToggleRow(BrandIcons.battery, "Low battery", "At ${batteryCfg.thresholds.joinToString(", ")} %", batteryCfg.notifyLow, b.warm) {
                    batteryCfg = batteryCfg.copy(notifyLow = it); m.prefs.battery = batteryCfg
                }
                Divider()
                ToggleRow(BrandIcons.charging, "Charging started", null, batteryCfg.notifyChargingStarted, b.move) {
                    batteryCfg = batteryCfg.copy(notifyChargingStarted = it); m.prefs.battery = batteryCfg
                }
                Divider()
                ToggleRow(BrandIcons.check, "Fully charged", null, batteryCfg.notifyFull, b.move) {
                    batteryCfg = batteryCfg.copy(notifyFull = it); m.prefs.battery = batteryCfg
                }
            }
            SettingsGroup {
                ToggleRow(BrandIcons.bluetooth, "Stay connected", "Keeps the link in the background so the watch syncs on its own", stay, b.air) {
                    // The preference is stored before `KeepAliveService.apply` is called with the
                    // context.
                    stay = it; m.prefs.stayConnected = it; KeepAliveService.apply(ctx)
                }
            }
            SettingsGroup {
                SettingRow(BrandIcons.book, "Help & Learn", null, b.calm, onClick = { nav.open(Route.Help) })
                Divider()
                SettingRow(BrandIcons.Wrench, "Diagnostics", "Link details and the log, for support", b.soft, onClick = { nav.open(Route.Diagnostics) })
                // The forget option appears only when a watch is paired; tapping it only raises
                // the dialog flag.
                if (paired) {
                    Divider()
                    SettingRow(BrandIcons.bluetooth, "Forget this watch", "Removes the pairing and its keys from this phone", b.alarm, true) { forget = true }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
    // Drawn after `Refreshable`, outside the scroll. Confirm clears the flag, then calls
    // `forgetWatch`; Cancel or a dismiss only clears the flag.
    if (forget) AlertDialog(
        onDismissRequest = { forget = false },
        confirmButton = { TextButton({ forget = false; m.forgetWatch() }) { Text("Forget", color = b.alarm) } },
        dismissButton = { TextButton({ forget = false }) { Text("Cancel") } },
        title = { Text("Forget this watch?") },
        text = { Text("The watch then needs a reset before it pairs with a phone again.") },
    )
}
