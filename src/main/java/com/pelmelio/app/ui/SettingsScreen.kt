/*
 * The Settings screen and its helpers. Each section keeps its form state in remembered
 * MutableStates created at the top. Long work runs in the composition's coroutine scope through
 * helpers such as backupRun, runCsvExport, doctorReportRowShare, healthConnectAskRun,
 * serverSectionLink and sendTestWebhook, which receive those states for their results. File
 * pickers come from activity-result launchers. Restore takes two steps: picking a file runs
 * backupRun with confirm, and once confirm holds the backup info and passphrase, the dialog at the
 * end calls backupRestore on the remembered uri. The webhook form edits only the first saved hook.
 */
package com.pelmelio.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import com.pelmelio.app.core.Backup
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.data.ServerMode
import com.pelmelio.app.net.Webhooks
import com.pelmelio.app.ui.kit.Divider
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.SectionHeading
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.kit.ToggleRow
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/** The webhook as the form currently describes it, keeping [start]'s id. */
fun webhookCurrent(start: Webhooks.Hook, name: MutableState<String>, kind: MutableState<Webhooks.Kind>, url: MutableState<String>,
                   secret: MutableState<String>, events: MutableState<Set<String>>): Webhooks.Hook =
    Webhooks.Hook(start.id, name.value.trim(), kind.value, url.value.trim(), secret.value, events.value)

/**
 * Writes the webhook test message into its state.
 */
fun setWebhookTest(test: MutableState<String>, text: String) { test.value = text }

/**
 * A single-line field bound to state; with secret set, the text is masked.
 */
@Composable
private fun Field(state: MutableState<String>, label: String, secret: Boolean = false) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)

/** Settings: backup and restore, exports, the doctor report, Health Connect, the server account, webhooks and the map. */
@Composable
fun SettingsScreen(m: WatchManager) {
    val b = LocalBrand.current; val nav = LocalNav.current; val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // --- backup ---
    val pass = remember { mutableStateOf("") }
    // One message line shared by backup, restore and CSV export.
    val status = remember { mutableStateOf<String?>(null) }
    // When set, this holds the backup's info and passphrase, and the restore dialog shows.
    val confirm = remember { mutableStateOf<Pair<Backup.Info, CharArray>?>(null) }
    // Kept so the dialog's Restore button knows which file was picked.
    var restoreUri by remember { mutableStateOf<Uri?>(null) }
    // The uri is null when the picker is cancelled; the passphrase is read at that moment as a
    // CharArray.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { scope.launch { backupRun(true, status, ctx, m, it, pass.value.toCharArray(), confirm) } }
    }
    // restoreUri is set before backupRun starts, so the dialog can use it later.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { restoreUri = it; scope.launch { backupRun(false, status, ctx, m, it, pass.value.toCharArray(), confirm) } }
    }
    val csv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { runCsvExport(status, ctx, m, it) } }
    }
    // --- doctor report ---
    var days by remember { mutableIntStateOf(1) }
    // Set before the report starts, so repeated taps don't start a second build.
    val busy = remember { mutableStateOf(false) }
    // --- Health Connect ---
    var hcOn by remember { mutableStateOf(m.prefs.healthConnect) }
    val hcStatus = remember { mutableStateOf("") }
    // Whatever the permission result, the export attempt runs and reports through hcStatus.
    val hcAsk = rememberLauncherForActivityResult(HealthConnectClient.PermissionController.createRequestPermissionResultContract()) {
        scope.launch { healthConnectAskRun(m, hcStatus) }
    }
    // --- server ---
    val server = m.prefs.server
    // PHONE_ONLY is shown as CUSTOM so the two-option selector always has a selection.
    val mode = remember { mutableStateOf(if (server.mode == ServerMode.PHONE_ONLY) ServerMode.CUSTOM else server.mode) }
    val url = remember { mutableStateOf(server.customUrl) }
    val deviceId = remember { mutableStateOf(m.account.deviceId ?: "") }
    // The token and recovery key always start empty and are never filled from stored values.
    val token = remember { mutableStateOf("") }
    val userId = remember { mutableStateOf(m.account.userId ?: "") }
    val recovery = remember { mutableStateOf("") }
    val serverMsg = remember { mutableStateOf("") }
    // A local copy, updated after linking or unlinking, since the account isn't observed.
    var linked by remember { mutableStateOf(m.account.serverConfigured) }
    // --- webhooks ---
    var hooks by remember { mutableStateOf(Webhooks.load(m.prefs)) }
    // This is the first saved hook, or a new one with a random id and only the alert event.
    val start = hooks.firstOrNull() ?: Webhooks.Hook(UUID.randomUUID().toString(), "", Webhooks.Kind.GENERIC, "", "", setOf(Webhooks.Event.ALERT.key))
    // Each field is seeded once from start; later changes to hooks don't reset the form.
    val hookName = remember { mutableStateOf(start.name) }
    val hookKind = remember { mutableStateOf(start.kind) }
    val hookUrl = remember { mutableStateOf(start.url) }
    val hookSecret = remember { mutableStateOf(start.secret) }
    val hookEvents = remember { mutableStateOf(start.events) }
    val hookTest = remember { mutableStateOf("") }
    var mapStyle by remember { mutableStateOf(m.prefs.mapStyle) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DetailHeader("Settings", BrandIcons.settings, b.soft)

        SectionHeading("Backup")
        Field(pass, "Backup passphrase", secret = true)
        SettingsGroup {
            // The eight-character minimum is checked before the picker opens; the suggested file
            // name carries today's date.
            SettingRow(BrandIcons.lock, "Back up to a file", "Readings, settings and keys, encrypted with the passphrase", b.calm,
                onClick = { if (pass.value.length >= 8) create.launch("pelmelio-${LocalDate.now()}.backup") else status.value = "Use a passphrase of 8 characters or more." })
            Divider()
            SettingRow(BrandIcons.shield, "Restore from a file", "Replaces what is on this phone", b.warm,
                onClick = { open.launch(arrayOf("*/*")) })
            Divider()
            SettingRow(BrandIcons.book, "Export as CSV", "All readings, walks and ECGs, in a zip", b.soft,
                onClick = { csv.launch("pelmelio-${LocalDate.now()}.zip") })
        }
        status.value?.let { Text(it, color = b.soft, fontSize = 13.sp) }

        SectionHeading("Doctor report")
        // The index 0 to 2 maps to 7, 30 or 90 days below; the default of 1 means 30.
        Segmented(listOf("7 days", "30 days", "90 days"), days, Modifier.fillMaxWidth()) { days = it }
        SettingsGroup {
            SettingRow(BrandIcons.heart, if (busy.value) "Building the report…" else "Share the report (PDF)",
                "Heart rate, sleep, SpO2, weight, walks, ECG strips and alerts", b.pulse,
                onClick = { if (!busy.value) { busy.value = true; scope.launch { doctorReportRowShare(ctx, m, listOf(7, 30, 90)[days], busy) } } })
        }

        SectionHeading("Health Connect")
        SettingsGroup {
            // The preference is saved at once; turning it on shows an error if Health Connect is
            // unavailable, asks for missing permissions, or else exports now.
            ToggleRow(BrandIcons.heart, "Export to Health Connect", "Writes your readings after each sync; reads nothing", hcOn, b.move) { on ->
                hcOn = on; m.prefs.healthConnect = on
                if (on) scope.launch {
                    val missing = m.healthConnect.missingPermissions()
                    if (!m.healthConnect.available()) hcStatus.value = "Health Connect is not available on this phone."
                    else if (missing.isNotEmpty()) hcAsk.launch(missing) else healthConnectAskRun(m, hcStatus)
                }
            }
            if (hcOn) {
                Divider()
                SettingRow(BrandIcons.trend, "Export now", null, b.move, onClick = { scope.launch { healthConnectAskRun(m, hcStatus) } })
            }
        }
        if (hcStatus.value.isNotEmpty()) Text(hcStatus.value, color = b.soft, fontSize = 13.sp)

        SectionHeading("Server account")
        if (linked) SettingsGroup {
            SettingRow(BrandIcons.lock, "Linked", "User ${m.account.userId} · device ${m.account.deviceId} · ${m.prefs.server.baseUrl}", b.move)
            Divider()
            // Unlinking acts at once, with no confirmation.
            SettingRow(BrandIcons.lock, "Unlink", "Stops uploads; the data on the server stays", b.alarm, true,
                onClick = { m.account.unlink(); linked = false; serverMsg.value = "Unlinked." })
        } else {
            Text("Phone only: nothing leaves this phone. Link a server to share with family; data is end-to-end encrypted.",
                color = b.muted, fontSize = 13.sp)
            // Index 0 is hosted; anything else is the user's own server.
            Segmented(listOf("Hosted", "My server"), if (mode.value == ServerMode.HOSTED) 0 else 1, Modifier.fillMaxWidth()) {
                mode.value = if (it == 0) ServerMode.HOSTED else ServerMode.CUSTOM
            }
            if (mode.value == ServerMode.CUSTOM) Field(url, "Server URL")
            Field(deviceId, "Device id")
            Field(token, "Device token", secret = true)
            Field(userId, "User id")
            Field(recovery, "Recovery key", secret = true)
            PrimaryButton("Link", BrandIcons.lock, Modifier.fillMaxWidth()) {
                // linked is read after serverSectionLink returns, in the same coroutine.
                scope.launch { serverSectionLink(m, mode, url, deviceId, token, userId, recovery, serverMsg); linked = m.account.serverConfigured }
            }
        }
        if (serverMsg.value.isNotEmpty()) Text(serverMsg.value, color = b.soft, fontSize = 13.sp)

        SectionHeading("Webhook")
        Field(hookName, "Name")
        // Labels are cut at " (", so "Name (detail)" shows as "Name"; the index is the ordinal,
        // matching entries order.
        Segmented(Webhooks.Kind.entries.map { it.label.substringBefore(" (") }, hookKind.value.ordinal, Modifier.fillMaxWidth()) {
            hookKind.value = Webhooks.Kind.entries[it]
        }
        Field(hookUrl, "Webhook URL")
        Field(hookSecret, "Signing secret (optional)", secret = true)
        SettingsGroup {
            Webhooks.Event.entries.forEach { e ->
                ToggleRow(BrandIcons.bolt, e.label, null, e.key in hookEvents.value, b.air) { on ->
                    hookEvents.value = if (on) hookEvents.value + e.key else hookEvents.value - e.key
                }
            }
        }
        Row {
            TextButton({
                val h = webhookCurrent(start, hookName, hookKind, hookUrl, hookSecret, hookEvents)
                // A blank URL clears all hooks; otherwise the first is replaced and the rest kept,
                // so [A, B] becomes [h, B].
                hooks = if (h.url.isBlank()) emptyList() else listOf(h) + hooks.drop(1)
                Webhooks.save(m.prefs, hooks)
                hookTest.value = "Saved."
            }) { Text("Save") }
            // The test uses the form's current values, not what is saved.
            TextButton({ scope.launch { sendTestWebhook(start, hookName, hookKind, hookUrl, hookSecret, hookEvents, hookTest) } },
                enabled = hookUrl.value.isNotBlank()) { Text("Send a test") }
        }
        if (hookTest.value.isNotEmpty()) Text(hookTest.value, color = b.soft, fontSize = 13.sp)

        SectionHeading("Walk map")
        // Stored as "osm" or "private"; any other stored value shows as Route only.
        Segmented(listOf("Route only", "OpenStreetMap"), if (mapStyle == "osm") 1 else 0, Modifier.fillMaxWidth()) {
            mapStyle = if (it == 1) "osm" else "private"; m.prefs.mapStyle = mapStyle
        }
        Text("Route only downloads nothing. OpenStreetMap loads map tiles for the walk's area.", color = b.muted, fontSize = 12.sp)

        SettingsGroup {
            SettingRow(BrandIcons.bolt, "What's new", null, b.move, onClick = { nav.open(Route.Changelog) })
            Divider()
            SettingRow(BrandIcons.book, "Help & Learn", null, b.calm, onClick = { nav.open(Route.Help) })
            Divider()
            SettingRow(BrandIcons.Wrench, "Diagnostics", null, b.soft, onClick = { nav.open(Route.Diagnostics) })
        }
        Spacer(Modifier.size(8.dp))
    }

    // The dialog shows while confirm is set, and both buttons clear it.
    confirm.value?.let { (info, chars) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton({
                    confirm.value = null
                    // Without a picked uri, Restore only closes the dialog.
                    val uri = restoreUri ?: return@TextButton
                    status.value = "Restoring…"
                    // The passphrase chars from confirm go to backupRestore, which reports through
                    // status.
                    scope.launch { backupRestore(ctx, m, uri, chars, status) }
                }) { Text("Restore", color = b.alarm) }
            },
            dismissButton = { TextButton({ confirm.value = null }) { Text("Cancel") } },
            title = { Text("Restore this backup?") },
            text = { Text("Made ${info.created} on ${info.watch ?: "a phone"}. It replaces the readings, settings and keys on this phone.") },
        )
    }
}
