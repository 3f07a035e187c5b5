package com.pelmelio.app.core

import android.content.Context
import com.pelmelio.app.WatchSession
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.widget.VitalsWidget
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Sync
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file is an excerpt of the WatchManager class. It holds the sync routine,
// which pulls records from the watch, stores them, reports the outcome and then
// starts the optional uploads. The members used here are declared in other parts:
//   val schema: Schema
//   val store: HealthStore
//   val probe: MutableStateFlow<WatchSession.ProbeResult?>
//   val battery: MutableStateFlow<BatteryReading>
//   val connected: Boolean
//   fun log(line: String)
//   suspend fun <T> op(status: String, flag: Boolean = false, block: suspend (WatchSession) -> T): T?
//   suspend fun readBattery(s: WatchSession)
//   suspend fun exportHealthConnect(): Int
//   private suspend fun evaluateAlerts(newSamples: List<Sync.Sample>)
class WatchManager(private val context: Context) {
    private var session: WatchSession? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val prefs = Prefs(context)
    val account = Account(context)

    private val log = MutableStateFlow<List<String>>(emptyList())
    val dataVersion = MutableStateFlow(0)

    // Pulls every planned record type since the last sync (a week back on the first
    // run, with an hour of overlap), stores the samples and reports the outcome.
    // Returns the number of new records, or 0 when the sync did not run.
    suspend fun sync(): Int = op("syncing") { s ->
        val since = (prefs.lastSyncUtc.takeIf { it > 0 } ?: (Instant.now().epochSecond - 7 * 24 * 3600)) - 3600
        // The watch clock is set before requesting records, presumably so the since window matches
        // its timestamps.
        s.setTime()
        readBattery(s)
        val all = mutableListOf<Sync.Sample>()
        val silent = mutableListOf<String>()
        for (req in Sync.PLAN) {
            // A failed request is logged and skipped so the other record types in the plan still
            // sync; it is not counted as silent.
            val replies = runCatching { s.sendAll(Sync.message(schema, req, since)) }
                .onFailure { log("!! ${req.cmd}: ${it.message}") }
                .getOrNull() ?: continue
            val parsed = Sync.parse(schema, replies)
            // Requests that returned nothing are named in the summary below.
            if (parsed.isEmpty()) silent += when (req) {
                is Sync.Request.Vasistas -> req.cmd + (req.type?.let { " type $it" } ?: if (req.version3) " v3" else "")
                is Sync.Request.Signal -> "signal ${req.signalType}"
                else -> req.cmd
            }
            all += parsed
        }

        // added counts new records; all.size includes overlap repeats, so the log can show more
        // records than new.
        val added = store.addSamples(all)
        // The watermark is written only after the samples are stored, so a failure in addSamples
        // leaves it unchanged and the next run repeats the same window; the hour of overlap relies
        // on addSamples counting only new records.
        prefs.lastSyncUtc = Instant.now().epochSecond
        runCatching { s.send(Sync.ok(schema)) }
            .onSuccess { log("== SYNC_OK sent") }
            .onFailure { log("!! SYNC_OK: ${it.message}") }

        // Pending watch events are logged, then cleared on the watch.
        runCatching {
            val ev = s.sendAll(Message(schema.cmd("EVENTS_GET_V2"))).flatMap { it.structures }
                .filter { it.type == schema.type("EventV2") }.map { schema.decode(it) }
            if (ev.isNotEmpty()) log("== watch events: " + ev.joinToString {
                "type ${it.long("type")} at ${Instant.ofEpochSecond(it.long("epoch"))}"
            })
            // The delete is sent even when no events decoded, and is skipped if the fetch throws,
            // so events are only cleared after a successful read.
            s.send(Message(schema.cmd("EVENTS_DEL")))
        }.onFailure { log("!! events: ${it.message}") }

        log("== sync: ${all.size} records, $added new (since ${Instant.ofEpochSecond(since)})")
        if (silent.isNotEmpty()) log("   no data from: " + silent.joinToString())
        if (all.isEmpty()) log("   nothing at all: is the watch worn, and has it been on the wrist since the last sync?")
        // Bumped on every completed sync, even with no new records, so observers reload.
        dataVersion.value += 1

        // Alerts are judged on this sync's samples only.
        evaluateAlerts(all)
        VitalsWidget.refresh(context)
        added
    }?.also {
        // Only after a sync that reached the watch.
        if (account.serverConfigured) scope.launch {
            // Uploads run in the manager's own scope, so they outlive this call and their failures
            // do not cancel each other or the sync.
            account.uploadAll(battery.value, probe.value?.firmware, connected)
        }
        if (prefs.healthConnect) scope.launch { exportHealthConnect() }
    } ?: 0
}
