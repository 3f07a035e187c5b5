package com.pelmelio.app.core

import android.app.Application
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.data.EcgRecording
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.notify.Notifier
import com.pelmelio.wpp.Measure
import com.pelmelio.wpp.Sync
import android.bluetooth.BluetoothDevice
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class WatchManager(private val app: Application) {
    val schema = Schema.load(app)
    val account = Account(app)
    private val store = HealthStore(app)
    private val notifier = Notifier(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val log = MutableStateFlow<List<String>>(emptyList())
    private val state = MutableStateFlow(LinkState.IDLE)
    val live = MutableStateFlow<LiveState?>(null)
    val syncUi = MutableStateFlow<SyncUi>(SyncUi.Idle)
    val dataVersion = MutableStateFlow(0)
    private var conn: WatchConnection? = null
    private var session: WatchSession? = null
    private var loop: Job? = null
    private var reconnectJob: Job? = null

    @Volatile
    private var lastWatchSyncMs = 0L

    private fun onConnectionClosed(c: WatchConnection) {
        log("disconnected")
        // Only the current connection resets state and schedules a reconnect; a close from a
        // connection already replaced by connect() would otherwise wipe the new session.
        if (conn === c) {            // ignore a stale conn torn down by a new connect
            session = null
            state.value = LinkState.IDLE
            scope.launch { reconnectAfterDrop() }
        }
    }

    fun connect(device: BluetoothDevice? = null): Job = scope.launch { connectDevice(device) }

    fun disconnect() {
        loop?.cancel()
        val c = conn;
        // The session is handed to closeSession only while still connected, so a dropped link is
        // not asked to close gracefully.
        val s = session?.takeIf { connected }
        // Fields are cleared before the async close so onConnectionClosed sees conn !== c and does
        // not start a reconnect after a deliberate disconnect.
        conn = null; session = null
        state.value = LinkState.IDLE

        if (c != null) scope.launch { closeSession(s, c) }
    }

    // Keep-alive: when on, starts a reconnect loop; turning it off cancels that loop.
    @Volatile
    var keepAlive = false
        set(v) {
            field = v
            if (v) scope.launch { ensureConnected(0) } else reconnectJob?.cancel()
        }

    internal fun ensureConnected(firstDelayMs: Long = 0) {
        // Prevents stacking reconnect loops when keepAlive toggles or drops arrive in quick
        // succession.
        if (reconnectJob?.isActive == true) return   // got a loop running already
        reconnectJob = scope.launch { runReconnect(firstDelayMs) }
    }

    // Every minute while connected: read battery every 10 minutes and
    // process pending server commands.
    private fun startLoop() {
        loop?.cancel()
        loop = scope.launch {
            var tick = 0
            // The loop exits on its own once the link drops, so a closed connection leaves no
            // ticking job behind.
            while (isActive && connected) {
                delay(60_000)
                tick++
                if (tick % 10 == 0) op("battery", quiet = true) { it.readBattery() }  // 10 min
                // Process pending commands when a server is configured.
                if (account.serverConfigured) {
                    // A failing command batch is logged and swallowed so the keep-alive loop keeps
                    // running.
                    runCatching { processCommands() }
                        .onFailure { log("!! commands: ${it.message}") }
                }
            }
        }
    }

    // -- Incoming (watch-initiated) requests and live measurements --

    private fun installHandlers(c: WatchConnection) {
        c.link.setRequestHandler { req ->
            when {
                Measure.isStart(schema, req) -> {
                    val start = Measure.parseStart(schema, req)
                    live.value = LiveState(start)
                    log("== live measurement started (${start.sampleRate} Hz)")
                    Measure.startReply(schema, req, true)
                }

                Measure.isStop(schema, req) -> {
                    onStop(Measure.parseStop(schema, req))
                    null
                }

                else -> null
            }
        }
        c.link.setOnWatchMessage { m ->
            when {
                Measure.isLiveData(schema, m) -> {
                    val cur = live.value ?: return@setOnWatchMessage
                    // Once a stop has arrived, late chunks are dropped so the stored waveform
                    // matches what was saved at stop time.
                    if (cur.stop != null) return@setOnWatchMessage   // chunk after stop: drop the wave, keep results
                    val chunk = Measure.parseLive(schema, m, cur.start.sampleBytes)
                    live.value = cur.copy(samples = cur.samples + chunk.samples)
                }

                // Watch-initiated syncs are throttled to at most one per 60 s and skipped while a
                // sync is already running; the timestamp is set before requestSync so a burst of
                // requests starts only one.
                m.command == schema.cmd("SYNC_REQUEST") -> if (System.currentTimeMillis() - lastWatchSyncMs > 60_000 && syncUi.value != SyncUi.Running) {
                    lastWatchSyncMs = System.currentTimeMillis()
                    log("== watch asked for a sync")
                    requestSync(false)
                }

                else -> log("<< watch %04x %s".format(m.cmd, schema.commandNames[m.command] ?: ""))
            }
        }
    }

    private fun onStop(stop: Measure.Stop) {
        val cur = live.value
        // Timestamp falls back from the watch's stop time to the live start time, then to now, so
        // samples always get a time.
        val utc = stop.time ?: cur?.startedUtc ?: Instant.now().epochSecond

        val hr = stop.results.firstOrNull { it.type == 11L }?.value
        val derived = buildList {
            if (hr != null) add(Sync.Sample(utc, 0, "heart_rate_spot", hr))
            stop.results.firstOrNull { it.type == 130L }
                ?.let { add(Sync.Sample(utc, 0, "ecg_classification", it.value)) }
            stop.results.firstOrNull { it.type == 54L }
                ?.let { add(Sync.Sample(utc, 0, "spo2", it.value)) }
        }
        store.addSamples(derived)
        // The ECG waveform is stored only for category 1 with a live session that collected
        // samples; results alone are still saved above.
        if (stop.category == 1L && cur != null && cur.samples.isNotEmpty()) {
            store.addEcg(
                EcgRecording(
                    id = 0,
                    timestamp = utc, sampleRate = cur.start.sampleRate, samples = cur.samples,
                    classification = stop.classification, heartRate = hr, completed = stop.completed
                )
            )
        }
        // The stop is kept on the live state, not cleared, so the UI can still show the finished
        // wave and results.
        live.value = cur?.copy(stop = stop)

        val summary = stop.results.joinToString {
            when (it.type) {
                11L -> "${it.value.toInt()} bpm"
                130L -> "ECG ${stop.classification}"
                else -> "${it.label} ${it.value}"
            }
        }.ifBlank { if (stop.completed) "done" else "stopped" }
        log("== measurement result: $summary")
        if (summary.isNotBlank()) notifier.measurement("Measurement finished", summary)
        // Bumping the counter tells observers stored data changed and they should reload.
        dataVersion.value++
        scope.launch { evaluateAlerts(derived) }
    }
}

sealed interface SyncUi {
    object Idle : SyncUi
    object Running : SyncUi
    data class Done(val message: String) : SyncUi
    data class Failed(val message: String) : SyncUi
}
