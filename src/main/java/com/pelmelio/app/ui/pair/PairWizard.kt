/*
 * Drives the pairing flow on screen. A PairController, remembered by the wizard, holds the state.
 * Each step's composable renders PairState and sends user actions back to the controller, and
 * PairMachine decides step numbering, whether the main button is enabled and when to show tips.
 * The controller receives the permission and Bluetooth status at creation and then once a second,
 * and it is closed when the wizard leaves composition. PairLauncher is app-wide Compose state that
 * opens the wizard; its repair flag asks the wizard to start in re-pair mode. A problem in the
 * state adds a banner whose action retries or opens Bluetooth settings.
 */
package com.pelmelio.app.ui.pair

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.pair.CandidateStatus
import com.pelmelio.app.pair.ItemState
import com.pelmelio.app.pair.PairController
import com.pelmelio.app.pair.PairCopy
import com.pelmelio.app.pair.PairMachine
import com.pelmelio.app.pair.PairState
import com.pelmelio.app.pair.PairStep
import com.pelmelio.app.pair.Problem
import com.pelmelio.app.pair.SetupItem
import com.pelmelio.app.ui.kit.Banner
import com.pelmelio.app.ui.kit.OCard
import com.pelmelio.app.ui.kit.PrimaryButton
import com.pelmelio.app.ui.kit.ScreenTitle
import com.pelmelio.app.ui.kit.Segmented
import com.pelmelio.app.ui.kit.SettingRow
import com.pelmelio.app.ui.kit.SettingsGroup
import com.pelmelio.app.ui.theme.BrandIcons
import com.pelmelio.app.ui.theme.LocalBrand
import com.pelmelio.wpp.Setup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/** Opens the pairing wizard from anywhere; Compose state, so the app recomposes. */
object PairLauncher {
    /**
     * Observable state, so any composable that reads it recomposes when another part of the app
     * sets it.
     */
    var open by mutableStateOf(false)
    /** Open straight at re-pairing a watch that lost its bond (no reset). */
    var repair by mutableStateOf(false)
}

/**
 * True only when both runtime Bluetooth permissions are granted.
 */
private fun permissionsGranted(ctx: Context) = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    .all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

/**
 * False when there is no BluetoothManager or adapter, as well as when Bluetooth is off.
 */
private fun bluetoothOn(ctx: Context) = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

/** The pairing wizard over [PairController]: one screen per step, problems with their way out. */
@Composable
fun PairWizard(m: WatchManager, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val b = LocalBrand.current
    // Created once and kept across recompositions; its starting environment is read at that
    // moment.
    val c = remember { PairController(m, permissionsGranted(ctx), bluetoothOn(ctx)) }
    // Keyed on the controller, so the repair flag is consumed once on entering composition. The
    // flag is reset so that a later plain open doesn't start re-pairing, and the controller is
    // closed when the wizard leaves.
    DisposableEffect(c) {
        if (PairLauncher.repair) { PairLauncher.repair = false; c.startRepair() }
        onDispose { c.close() }
    }
    // Permissions and Bluetooth can change while the wizard is open.
    LaunchedEffect(c) { while (true) { c.environment(permissionsGranted(ctx), bluetoothOn(ctx)); delay(1000) } }
    val s by c.state.collectAsState()

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The total comes from PairMachine.steps, which takes the state, so the step count can
        // differ from one flow to another.
        Text("Step ${PairMachine.index(s) + 1} of ${PairMachine.steps(s).size}", color = b.muted, fontSize = 12.sp)
        when (s.step) {
            PairStep.INTRO -> Intro()
            PairStep.MODE -> Mode(c)
            PairStep.PROFILE -> ProfileForm(c)
            PairStep.CHOOSE -> Choose(c, s)
            PairStep.CODE -> Code(c, s)
            PairStep.SETUP -> Checklist(s)
            PairStep.DONE -> {
                ScreenTitle("Your watch is ready")
                Text("PelmeLio syncs it in the background and when you pull down on a tab.", color = b.soft)
            }
        }
        // A problem banner can appear under any step, DONE included.
        s.problem?.let { p -> ProblemCard(c, p, s.detail) }
        // CHOOSE has its own Connect button and CODE advances through code entry, so the shared
        // button is hidden on those steps. On DONE, the same button becomes the exit that calls
        // onDone.
        if (s.step != PairStep.CHOOSE && s.step != PairStep.CODE)
            PrimaryButton(if (s.step == PairStep.DONE) "Open PelmeLio" else "Continue", null, Modifier.fillMaxWidth(),
                enabled = PairMachine.canAdvance(s)) { if (s.step == PairStep.DONE) onDone() else c.next() }
        Row {
            // Back is hidden on the first and last steps. "Not now" leaves the wizard from every
            // step except DONE, where the primary button does that.
            if (s.step != PairStep.INTRO && s.step != PairStep.DONE) TextButton({ c.back() }) { Text("Back", color = b.muted) }
            Spacer(Modifier.weight(1f))
            if (s.step != PairStep.DONE) TextButton(onDone) { Text("Not now", color = b.muted) }
        }
    }
}

@Composable
private fun Intro() {
    val b = LocalBrand.current
    ScreenTitle("Pair your watch")
    Text("Before you start:", color = b.text, fontWeight = FontWeight.Bold)
    listOf(
        "Charge the watch and keep it next to the phone.",
        "A new watch, or one just reset, shows the pairing screen.",
        "Bluetooth on, and Nearby devices allowed for PelmeLio.",
    ).forEach { Text("• $it", color = b.soft) }
}

@Composable
private fun Mode(c: PairController) {
    val b = LocalBrand.current
    ScreenTitle("Which watch?")
    SettingsGroup {
        // The first row advances to the next step; the second switches the controller to
        // re-pairing.
        SettingRow(BrandIcons.watch, "A new or reset watch", "It shows the pairing screen", b.pulse, onClick = { c.next() })
        SettingRow(BrandIcons.bluetooth, "My watch, paired before", "Re-pair it with this phone, no reset", b.calm, onClick = { c.startRepair() })
    }
}

/** What Setup.Profile holds: name, year of birth, sex, height and weight. */
@Composable
private fun ProfileForm(c: PairController) {
    val b = LocalBrand.current
    // Fields are seeded once from the controller's profile. The remember calls have no key, so a
    // later change to the profile doesn't refill the fields.
    val start = c.profile
    var name by remember { mutableStateOf(start?.firstName ?: "") }
    // Only the year is kept. The stored birth second is read as a UTC date, and update() writes
    // back 1 January of that year at 00:00 UTC.
    var year by remember { mutableStateOf(start?.let { Instant.ofEpochSecond(it.birthUtc).atZone(ZoneOffset.UTC).year.toString() } ?: "") }
    var gender by remember { mutableStateOf(start?.gender ?: 0) }
    var height by remember { mutableStateOf(start?.heightCm?.toString() ?: "") }
    // Weight is stored in grams and edited in kilograms with one decimal, so 72500 g shows as
    // 72.5.
    var weight by remember { mutableStateOf(start?.let { "%.1f".format(it.weightG / 1000.0) } ?: "") }
    // Called after every edit. It passes a full profile only when every field is valid, and null
    // otherwise. For example, "1985", "180" and "72,5" give a birth of 1 January 1985 UTC, 180 cm
    // and 72500 g, while a year of 1899 or a height of 99 gives null.
    fun update() {
        val y = year.toIntOrNull()?.takeIf { it in 1900..LocalDate.now().year }
        val h = height.toIntOrNull()?.takeIf { it in 100..250 }
        // A comma is accepted as the decimal separator, and the range is the same 20–350 kg as on
        // the weight screen. The later conversion to grams truncates, so 72.5 becomes 72500.
        val w = weight.replace(',', '.').toDoubleOrNull()?.takeIf { it in 20.0..350.0 }
        c.setProfile(if (name.isNotBlank() && y != null && h != null && w != null)
            Setup.Profile(name.trim(), LocalDate.of(y, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC), gender, h, (w * 1000).toInt())
        else null)
    }
    ScreenTitle("About you")
    Text("The watch uses this for calories, distance and its goals. It stays on the phone and the watch.", color = b.soft)
    OutlinedTextField(name, { name = it; update() }, Modifier.fillMaxWidth(), label = { Text("First name") })
    OutlinedTextField(year, { year = it; update() }, Modifier.fillMaxWidth(), label = { Text("Year of birth") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    // The selected segment's index is stored as the gender code: 0 for the first option, 1 for the
    // second.
    Segmented(listOf("Man", "Woman"), gender, Modifier.fillMaxWidth()) { gender = it; update() }
    OutlinedTextField(height, { height = it; update() }, Modifier.fillMaxWidth(), label = { Text("Height (cm)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    OutlinedTextField(weight, { weight = it; update() }, Modifier.fillMaxWidth(), label = { Text("Weight (kg)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}

@Composable
private fun Choose(c: PairController, s: PairState) {
    val b = LocalBrand.current
    ScreenTitle("Choose your watch")
    // While the list is empty, this text shows and the group below still renders, only with no
    // rows.
    if (s.candidates.isEmpty()) Text("Looking for watches nearby…", color = b.soft)
    SettingsGroup {
        s.candidates.forEach { w ->
            val status = when (w.status) {
                CandidateStatus.READY -> "ready to pair"
                CandidateStatus.MAYBE_PAIRED -> "may still be paired to a phone"
                CandidateStatus.UNTESTED -> "not tested with PelmeLio"
                CandidateStatus.UNSUPPORTED -> "not supported"
            }
            // Signal strength is drawn as that many bar glyphs. The selected watch gets a check
            // mark and the accent colour.
            SettingRow(BrandIcons.watch, (if (w.id == s.selected) "✓ " else "") + w.title, "${"▮".repeat(w.bars)} ${w.distance} · $status",
                if (w.id == s.selected) b.pulse else b.soft, onClick = { c.select(w.id) })
        }
    }
    // Whether these tips show is PairMachine's decision and is not tied to the list being empty.
    if (PairMachine.showEmptyTips(s)) Text("No watch yet? Wake the watch and keep it within a metre; a watch paired to another phone needs a reset.", color = b.muted)
    // Uses the same enabled check as the shared Continue button, and shows "Connecting…" while the
    // state reports a connection attempt.
    PrimaryButton(if (s.connecting) "Connecting…" else "Connect", BrandIcons.bluetooth, Modifier.fillMaxWidth(),
        enabled = PairMachine.canAdvance(s)) { c.next() }
}

@Composable
private fun Code(c: PairController, s: PairState) {
    val b = LocalBrand.current
    ScreenTitle("Type the code")
    // Which instruction shows depends on whether the system pairing prompt is expected; the field
    // below is shown in both cases.
    Text(if (s.systemPrompt) "Android shows its own pairing prompt: type the code from the watch there."
        else "The watch shows a 6-digit code. Type it here.", color = b.soft)
    // The field shows the controller's code rather than local state, so each keystroke goes
    // through typeCode, and what the controller stores is what appears.
    OutlinedTextField(s.code, { c.typeCode(it) }, Modifier.fillMaxWidth(), label = { Text("Code on the watch") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
    // The seconds left are recomputed only when this step recomposes, for example when the state
    // flow emits a new value.
    Text("${PairMachine.codeSecondsLeft(s)} s left", color = b.muted, fontSize = 12.sp)
}

@Composable
private fun Checklist(s: PairState) {
    val b = LocalBrand.current
    ScreenTitle("Setting up")
    OCard(Modifier.fillMaxWidth()) {
        SetupItem.entries.forEach { item ->
            val st = s.items[item] ?: ItemState.PENDING
            Row {
                // Failed items use the alarm colour and all others the move colour; labels of
                // pending items are muted.
                Text(when (st) { ItemState.DONE -> "✓"; ItemState.RUNNING -> "…"; ItemState.FAILED -> "!"; ItemState.PENDING -> "·" },
                    color = if (st == ItemState.FAILED) b.alarm else b.move, modifier = Modifier.size(24.dp))
                Text(item.label, color = if (st == ItemState.PENDING) b.muted else b.text)
            }
        }
    }
}

@Composable
private fun ProblemCard(c: PairController, p: Problem, detail: String?) {
    val b = LocalBrand.current
    val ctx = LocalContext.current
    // Title, body and action text come from PairCopy; any detail is appended on its own line in
    // parentheses.
    val copy = PairCopy.of(p)
    Banner(BrandIcons.alerts, copy.title, copy.body + (detail?.let { "\n($it)" } ?: ""), b.alarm, {
        when (p) {
            // Bluetooth-off only opens the system settings, and the once-a-second environment
            // check passes the change on to the controller. Manual unpair opens settings and also
            // retries at once. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is
            // not an activity.
            Problem.BLUETOOTH_OFF -> ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Problem.MANUAL_UNPAIR -> { ctx.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); c.retry() }
            else -> c.retry()
        }
    }, copy.action)
}
