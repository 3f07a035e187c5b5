package com.pelmelio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.pelmelio.app.core.SyncUi
import com.pelmelio.app.core.WatchManager
import com.pelmelio.app.ui.theme.LocalBrand

import kotlinx.coroutines.delay

/** "Last synced Xm ago" line. Ticks every 30 s so the label stays fresh, and re-reads
 *  [WatchManager.dataVersion] so it updates the moment a sync writes lastSyncUtc. */
@Composable
fun syncedAgo(m: WatchManager): String {
    var tick by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so a single ticker runs for as long as the composable stays on screen and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { while (true) { delay(30_000); tick++ } }
    // Reading tick and v here makes this composable recompose on every timer tick and on every
    // dataVersion change, so the label is recomputed from prefs each time.
    val v by m.dataVersion.collectAsState(); tick; v
    val last = m.prefs.lastSyncUtc
    // A lastSyncUtc of 0 or below is treated as never synced.
    return if (last > 0) "Synced ${ago(last)}" else "Not synced yet"
}

/**
 * The single user-visible status for a watch sync. BLE is asynchronous, so getting a result is NOT
 * "Fetch tapped" -- the banner shows the outcome once a sync has finished: success or failure.
 * Success auto-clears after a few seconds; a failure stays until retried or dismissed so it can't be missed.
 */
@Composable
fun SyncBanner(m: WatchManager) {
    val ui by m.syncUi.collectAsState()
    val b = LocalBrand.current
    val scope = rememberCoroutineScope()
    // Keyed on ui, so a new status cancels any pending 4 s wait for the previous one before it can
    // clear.
    LaunchedEffect(ui) {
        // Only results need timing; Idle and Running end the effect at once.
        val r = ui as? SyncUi.Result ?: return@LaunchedEffect
        // Errors get no timer and stay until Retry or OK-equivalent action replaces them.
        if (!r.error) {
            delay(4000)
            // Only clear if no newer status replaced this one meanwhile.
            if (m.syncUi.value == r) m.syncUi.value = SyncUi.Idle
        }
    }
    // Idle and Running draw nothing here; Running is shown by the pull-to-refresh indicator
    // instead.
    when (val u = ui) {
        SyncUi.Idle -> {}
        SyncUi.Running -> {}
        is SyncUi.Result -> Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp)).background(if (u.error) b.alarmBg else b.surface)
                .padding(horizontal = 12.dp).heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the message take the remaining width so the button stays visible on
            // long text.
            Text(u.text, color = if (u.error) b.text else b.soft, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f))
            // Retry starts a new sync rather than clearing, so the error is only replaced by the
            // next status.
            if (u.error) TextButton(onClick = { m.requestSync() }) { Text("Retry", color = b.pulse) }
            else TextButton(onClick = { m.syncUi.value = SyncUi.Idle }) { Text("OK", color = b.muted) }
        }
    }
}

/** Pull-to-refresh wrapper for the data tabs: pulling requests a sync, and the indicator spins while the
 *  sync is running. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Refreshable(m: WatchManager, content: @Composable BoxScope.() -> Unit) {
    val ui by m.syncUi.collectAsState()
    val scope = rememberCoroutineScope()
    PullToRefreshBox(
        isRefreshing = ui == SyncUi.Running,
        onRefresh = { m.requestSync() },
        modifier = Modifier.fillMaxSize(),
        content = content
    )
}

/** A small "nothing here yet" block for the data tabs when there's nothing to show. Centralised so every
 *  tab gives the same guidance instead of a blank screen. */
@Composable
fun EmptyReadings(text: String = "No readings yet. Wear the watch and pull down to sync.") {
    val b = LocalBrand.current
    Box(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(b.surface).padding(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Nothing here yet", color = b.text, style = MaterialTheme.typography.titleMedium)
            Text(text, color = b.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A recoverable-failure overlay: title + what to do + dismiss. Driven by [WatchManager.opError].
 *  Dismissible so it never traps the user. */
@Composable
fun OpErrorBanner(m: WatchManager) {
    val err by m.opError.collectAsState()
    val b = LocalBrand.current
    // A null error renders nothing at all, so the banner takes no space when there is no failure.
    val e = err ?: return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp)).background(b.alarmBg).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(e.title, color = b.text, style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(e.action, color = b.soft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // Setting null hides the banner through the same state that shows it.
            TextButton(onClick = { m.opError.value = null }) { Text("Dismiss", color = b.pulse) }
        }
    }
}
