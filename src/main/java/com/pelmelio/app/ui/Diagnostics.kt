/*
 * A Compose screen that collects three WatchManager flows (log, last handshake, connection state)
 * and rebuilds a text report from m.diagnostics() whenever any of them changes. That one report
 * string is shown at the bottom and is also what the copy and share buttons hand out, so both
 * export exactly the text on screen. The other buttons only forward taps to WatchManager calls and
 * read nothing back. Any effect of those calls reaches this screen only through the collected
 * flows.
 */
package com.pelmelio.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.theme.BrandIcons

/**
 * Diagnostics screen: copy or share the diagnostics report, run the read-only watch state check,
 * finish setup, and a few experiments (local notification 4, disconnect).
 */
@Composable
fun DiagnosticsScreen(m: WatchManager, onBack: () -> Unit) {
    val log by m.log.collectAsState()
    // The handshake value is read only as a remember key below, so a new handshake forces the
    // report to be regenerated.
    val handshake by m.lastHandshake.collectAsState()
    val state by m.state.collectAsState() // recompose to get an up-to-date report

    // Once set by a copy, nothing in this screen clears it, so the button keeps saying Copied
    // while this composition lives, even after the report text changes.
    var copied by remember { mutableStateOf(false) }
    // Recompute the report when the log, handshake, or connection state change.
    val report = remember(log, handshake, state) { m.diagnostics() }
    val ctx = LocalContext.current

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        DetailHeader("Diagnostics", BrandIcons.Wrench)
        Row(Modifier.padding(top = 12.dp)) {
            Button(onClick = {
                val cm = ctx.getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("PelmeLio diagnostics", report))
                copied = true
            }, modifier = Modifier.padding(end = 8.dp)) {
                Text(if (copied) "Copied" else "Copy diagnostics")
            }
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
                ctx.startActivity(Intent.createChooser(send, "Share diagnostics"))
            }) { Text("Share…") }
        }
        Text(
            "Contains no keys or secrets. Share it when asking for help.",
            Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )

        Text("Watch check", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
        Text(
            "1. Read watch state (read-only, changes nothing), then copy diagnostics.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "2. Finish setup: sends SETUP_OK again, last, like the official app. If the watch then asks to pair again, use Re-pair (no reset).",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.padding(vertical = 6.dp)) {
            // Only a request is made here. Any reply shows up later through the log or state
            // flows, which rebuilds the report.
            Button(onClick = { m.readWatchState() }, modifier = Modifier.padding(end = 8.dp)) {
                Text("Read watch state")
            }
            OutlinedButton(onClick = { m.finishSetup() }) { Text("Finish setup") }
        }

        Text("Experiments", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
        Text(
            "Blinking Bluetooth icon when the app is closed? Turn the watch's \"local notification 4\" off, then disconnect and look at the watch.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.padding(vertical = 6.dp)) {
            // Both buttons target notification number 4, the one named in the experiment text
            // above. False turns it off and true turns it on.
            OutlinedButton(onClick = { m.setLocalNotification(4, false) }, modifier = Modifier.padding(end = 8.dp)) {
                Text("Notif 4 off")
            }
            OutlinedButton(onClick = { m.setLocalNotification(4, true) }, modifier = Modifier.padding(end = 8.dp)) {
                Text("on")
            }
            OutlinedButton(onClick = { m.disconnect() }) { Text("Disconnect") }
        }
        // Monospace gives every character the same width, so any aligned text in the report stays
        // lined up. The surrounding Column scrolls, so a long report just makes the page longer.
        Text(
            text = report,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}
