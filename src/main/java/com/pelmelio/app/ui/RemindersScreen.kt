/*
 * Renders a scrollable Compose settings screen for reminders and writes each change straight back
 * to preferences. Most toggles go through the local save helper, which replaces the in-memory
 * ReminderConfig, stores it as JSON in m.prefs.remindersJson and then calls Reminders.schedule.
 * The weigh-in toggle instead writes its own preference and calls ReminderWorker.schedule. Two
 * state flags, pickBedtime and editMed, open dialogs drawn after the main column; the medication
 * dialog keeps a draft label and time until Save commits them. TimeDialog is shared by the bedtime
 * and medication pickers and returns a zero-padded "HH:mm" string.
 */
package com.pelmelio.app.ui

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.remind.ReminderConfig
import com.pelmelio.app.remind.Reminders
import com.pelmelio.app.ui.kit.Banner
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.ToggleRow
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.app.work.ReminderWorker
import java.time.LocalTime
import java.util.UUID

@Composable
fun RemindersScreen(m: WatchManager) {
    val b = LocalBrand.current
    val ctx = LocalContext.current
    // Read from prefs only on first composition; remember has no key, so while this screen stays
    // composed it shows its own copy, not later outside edits to remindersJson.
    var config by remember { mutableStateOf(ReminderConfig.fromJson(m.prefs.remindersJson)) }
    var weigh by remember { mutableStateOf(m.prefs.weightReminder) }
    var pickBedtime by remember { mutableStateOf(false) }
    var editMed by remember { mutableStateOf<ReminderConfig.Med?>(null) }

    // Updates state first so the UI recomposes, then writes the JSON before Reminders.schedule is
    // called.
    fun save(n: ReminderConfig) {
        config = n
        m.prefs.remindersJson = n.toJson()
        Reminders.schedule(ctx)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DetailHeader("Reminders", BrandIcons.Alerts, b.warm)
        Text("Gentle nudges on your phone, and a short buzz on your watch if you like.",
            color = b.muted, fontSize = 14.sp)

        SettingsGroup {
            ToggleRow(BrandIcons.Watch, "Vibrate the watch too",
                "Two short buzzes with each reminder",
                config.vibrateWatch, b.soft) { v -> save(config.copy(vibrateWatch = v)) }
        }

        SectionHeading("Hourly buzz")
        SettingsGroup {
            ToggleRow(BrandIcons.Clock, "Buzz every hour",
                "One short vibration at every full hour, %d:00–%d:00".format(config.chimeFrom, config.chimeTo),
                config.chime, b.calm) { v -> save(config.copy(chime = v)) }
            if (config.chime) {
                Divider()
                val span = listOf("8–21", "7–22", "All day")
                // Maps the stored window back to a segment; any pair other than the two presets,
                // including 0 to 23, selects "All day". For example, 9 to 20 highlights "All day"
                // but stays stored until a segment is tapped.
                val idx = when (config.chimeFrom to config.chimeTo) {
                    8 to 21 -> 0; 7 to 22 -> 1; else -> 2
                }
                Segmented(span, idx, Modifier.fillMaxWidth().padding(14.dp)) {
                    // "All day" stores 0 to 23, so the subtitle reads "0:00–23:00".
                    val (f, t) = when (it) { 0 -> 8 to 21; 1 -> 7 to 22; else -> 0 to 23 }
                    save(config.copy(chimeFrom = f, chimeTo = t))
                }
            }
        }
        // Android 12+ gates exact alarms; ask for the permission while the hourly buzz is on.
        val am = ctx.getSystemService(AlarmManager::class.java)
        // canScheduleExactAlarms exists only from API 31, so the SDK check must come before the
        // call; the banner shows only while the hourly buzz is on.
        if (config.chime && Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            Banner(BrandIcons.Clock, "Allow exact timing",
                "Android needs \"Alarms & reminders\" permission to buzz exactly on the hour. " +
                    "Without it, the buzz can be up to a minute late.",
                b.warm, {
                    // The package: URI points the system settings page at this app's own entry.
                    ctx.startActivity(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                        Uri.parse("package:${ctx.packageName}")))
                }, "Allow")
        }

        SectionHeading("Daily habits")
        SettingsGroup {
            ToggleRow(BrandIcons.Steps, "Move",
                "Hourly %d:00–%d:00, only if you took under %d steps that hour"
                    .format(config.moveFrom, config.moveTo, config.moveSteps),
                config.move, b.move) { v -> save(config.copy(move = v)) }
            Divider()
            ToggleRow(BrandIcons.Spo2, "Drink water",
                "Every %d h, %d:00–%d:00".format(config.waterEveryMin / 60, config.waterFrom, config.waterTo),
                config.water, b.air) { v -> save(config.copy(water = v)) }
            Divider()
            ToggleRow(BrandIcons.Sleep, "Bedtime",
                "30 min before ${config.bedtimeAt}. Tap the row to change",
                config.bedtime, b.night) { v -> save(config.copy(bedtime = v)) }
            SettingRow(BrandIcons.Clock, "Bedtime target", config.bedtimeAt, b.night,
                onClick = { pickBedtime = true })
            Divider()
            ToggleRow(BrandIcons.Ruler, "Morning weigh-in",
                "%02d:%02d, skipped once logged".format(
                    m.prefs.weightReminderMin / 60, m.prefs.weightReminderMin % 60),
                weigh, b.calm) { v ->
                weigh = v; m.prefs.weightReminder = v; ReminderWorker.schedule(ctx)
            }
        }

        SectionHeading("Medication")
        SettingsGroup {
            config.meds.forEach { med ->
                ToggleRow(BrandIcons.Alerts, med.label, "Every day at ${med.at}", med.on, b.pulse) { on ->
                    save(config.copy(meds = config.meds.map {
                        if (it.id == med.id) it.copy(on = on) else it
                    }))
                }
                // Setting editMed to an existing med opens the dialog below in edit mode.
                SettingRow(BrandIcons.Settings, "Edit ${med.label}", null, onClick = { editMed = med })
                Divider()
            }
            SettingRow(BrandIcons.Plus, "Add a medication reminder",
                "Name and time; repeats daily", b.pulse, onClick = {
                    editMed = ReminderConfig.Med(UUID.randomUUID().toString(), "", "08:00")
                })
        }

        Text("Reminders can arrive up to a few minutes late (Android batches alarms to save battery). " +
            "Not a substitute for medical advice.",
            color = b.muted, fontSize = 12.sp)
        Spacer(Modifier.size(8.dp))
    }

    // Picking a time saves and closes; dismissing only closes and leaves bedtimeAt unchanged.
    if (pickBedtime) TimeDialog("Bedtime target", config.bedtimeAt, { pickBedtime = false }) { t ->
        save(config.copy(bedtimeAt = t)); pickBedtime = false
    }

    editMed?.let { med ->
        var label by remember(med.id) { mutableStateOf(med.label) }
        var time by remember(med.id) { mutableStateOf(med.at) }
        var bumpTime by remember(med.id) { mutableStateOf(false) }
        // Chooses the title and whether Delete is offered; an unsaved new med has no Delete
        // button.
        val existing = config.meds.any { it.id == med.id }
        // Save drops any med with the same id and appends the cleaned copy, so an edited med moves
        // to the end of the list. Delete filters it out and Cancel discards the drafts.
        AlertDialog(
            onDismissRequest = { editMed = null },
            title = { Text(if (existing) "Edit reminder" else "Medication reminder") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Caps the name at 40 characters as it is typed; surrounding spaces are
                    // trimmed only on Save.
                    OutlinedTextField(label, { label = it.take(40) },
                        Modifier.fillMaxWidth(), singleLine = true, label = { Text("Name") })
                    TextButton({ bumpTime = true }) { Text("Time: $time") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val cleaned = med.copy(label = label.trim(), at = time)
                    val kept = config.meds.filterNot { it.id == med.id }
                    save(config.copy(meds = kept + cleaned))
                    editMed = null
                }, enabled = label.isNotBlank()) { Text("Save") }
            },
            dismissButton = {
                Row {
                    if (existing) TextButton({
                        save(config.copy(meds = config.meds.filterNot { it.id == med.id }))
                        editMed = null
                    }) { Text("Delete", color = b.alarm) }
                    TextButton({ editMed = null }) { Text("Cancel") }
                }
            },
        )
        // Nested picker: choosing a time changes only the draft, which is stored when Save is
        // pressed.
        if (bumpTime) TimeDialog("Time", time, { bumpTime = false }) { t -> time = t; bumpTime = false }
    }
}

@Composable
private fun TimeDialog(title: String, value: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Text that LocalTime.parse rejects falls back to 08:00; "7:30" fails because the hour needs
    // two digits.
    val t = runCatching { LocalTime.parse(value) }.getOrDefault(LocalTime.of(8, 0))
    // The 12- or 24-hour display follows the phone's setting. The hour and minute only seed the
    // picker state, which then follows the user's edits.
    val state = rememberTimePickerState(t.hour, t.minute, DateFormat.is24HourFormat(LocalContext.current))
    // Set hands back a zero-padded value, e.g. hour 7, minute 5 gives "07:05", which
    // LocalTime.parse reads back. The caller must clear its own flag to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ onPick("%02d:%02d".format(state.hour, state.minute)) }) { Text("Set") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { TimePicker(state) },
    )
}
