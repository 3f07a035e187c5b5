package com.pelmelio.app.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.pelmelio.alerts.Alert
import com.pelmelio.alerts.AlertEngine
import com.pelmelio.alerts.BatteryEvent
import com.pelmelio.alerts.BatteryMonitor
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.BatteryStates
import com.pelmelio.alerts.Severity
import com.pelmelio.app.BuildConfig
import com.pelmelio.app.SecretStore
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.FoundWatch
import com.pelmelio.app.ble.PinBridge
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.ble.WatchScanner
import com.pelmelio.app.data.EcgRecording
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.data.SqliteHealthStore
import com.pelmelio.app.health.HealthConnectExport
import com.pelmelio.app.net.Webhooks
import com.pelmelio.app.notify.CheckInReceiver
import com.pelmelio.app.notify.Notifier
import com.pelmelio.app.notify.PhoneNotificationListener
import com.pelmelio.app.notify.WatchNotifyServer
import com.pelmelio.app.widget.VitalsWidget
import com.pelmelio.control.Command
import com.pelmelio.control.CommandMessages
import com.pelmelio.control.CommandResult
import com.pelmelio.insights.Fitness
import com.pelmelio.insights.IllnessModel
import com.pelmelio.insights.JournalInsights
import com.pelmelio.insights.Streaks
import com.pelmelio.insights.WeighIn
import com.pelmelio.sleep.SleepAnalysis
import com.pelmelio.wpp.Measure
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Schema
import com.pelmelio.wpp.Setup
import com.pelmelio.wpp.Structure
import com.pelmelio.wpp.Sync
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/**
 * Owns the watch session, serializes every watch operation (one op at a time)
 * and exposes observable state to the UI.
 */
@SuppressLint("MissingPermission")
class WatchManager private constructor(private val context: Context) {
    val schema: Schema by lazy { Schema.load() }
    val store: HealthStore = SqliteHealthStore(context)
    val prefs = Prefs(context)
    val secrets = SecretStore(context)
    val notifier = Notifier(context)
    val account = Account(context, secrets, prefs, store)
    // Server side of notification forwarding (the watch subscribes to us).
    val notifyServer: WatchNotifyServer = WatchNotifyServer(context,
        { d -> d.address == conn?.device?.address ||
            d.address == prefs.lastAddress || bondedWatches().any { dev -> dev.address == d.address } },
        { line -> log(line) },
    )
    /** What the watch reported about its ANCS switch. */
    val watchNotifyStatus = MutableStateFlow("not checked")

    val healthConnect: HealthConnectExport = HealthConnectExport(
        context, store, { prefs.watchModel }, { line -> log(line) }
    )

    private val scanner = WatchScanner(context)
    // Driven on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null while no link exists; the notify server's address check reads it on every call, so it
     * reflects the current connection.
     */
    var conn: WatchConnection? = null
        private set
    var session: WatchSession? = null
        private set
    private var loop: Job? = null
    private var reconnectJob: Job? = null

    private var bondFailures = 0
    /**
     * Held for the whole of each watch operation so two commands never interleave on one session.
     */
    internal val opLock = Mutex()              // serializes watch operations
    @Volatile var pairingActive = false
    @Volatile var foreground = false
    @Volatile private var quietRunning = false

    @Volatile
    private var lastAutoSyncMs: Long = 0
    @Volatile private var lastWatchSyncMs: Long = 0
    @Volatile private var lastOpError: String? = null

    val state = MutableStateFlow(LinkState.IDLE)
    val status = MutableStateFlow("")
    val log = MutableStateFlow<List<String>>(emptyList())
    val live = MutableStateFlow<LiveState?>(null)
    val probe = MutableStateFlow<WatchSession.ProbeResult?>(null)
    /**
     * Seeded from the stored value so the UI shows the last known battery before any connection.
     */
    val battery = MutableStateFlow(store.lastBattery())
    val needsManualUnpair = MutableStateFlow(false)
    val needsRepair = MutableStateFlow(false)
    val syncUi = MutableStateFlow<SyncUi>(SyncUi.Idle)

    /**
     * The failure behind the last watch operation that didn't reach the watch, or null.
     */
    val opError = MutableStateFlow<OpError?>(null)

    /** What the last handshake proved about this watch. */
    val lastHandshake = MutableStateFlow("not tried yet")
    /**
     * Bumps whenever something gets saved.
     */
    val dataVersion = MutableStateFlow(0)
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss")
    /** What the last sync stopped at, translated for the user. */
    val lastSyncProblem = MutableStateFlow<String?>(null)

    // === Watch notifications ===
    //
    // Two pieces:
    //   - the watch's SWITCH is re-asserted to what the user asked;
    //   - the phone SERVICE runs only while the opt-in is on.
    fun applyWatchNotify() {
        // With no saved watch address the phone service is stopped and the watch is not contacted.
        if (prefs.watchMac == null) { notifyServer.stop(); return }
        // The phone service follows the opt-in immediately, before the watch switch is synced, so
        // it runs even if the watch is unreachable.
        if (prefs.watchNotify.enabled) notifyServer.start() else notifyServer.stop()
        scope.launch {
            // Runs through op so it is serialized with other watch operations by opLock; quiet
            // keeps it from surfacing as a user-facing operation.
            op("watch notifications", quiet = true) { syncWatchNotifications(it) }
        }
    }

    /** Bring the watch's switch to what the user asked; report what it ended up as. */
    private suspend fun syncWatchNotifications(s: WatchSession) {
        // The watch field is numeric: 1 for on, 0 for off, compared against the Long decoded from
        // the reply.
        val want = if (prefs.watchNotify.enabled) 1L else 0L
        suspend fun read(): Pair<Long?, Long?> {
            val r = s.send(Message(schema.cmd("REMOTE_NOTIFICATIONS_CONFIG_GET")))
            val ancs = r.find(schema.type("AncsStatus"))?.let { schema.decode(it).long("status") }
            val badge = r.find(schema.type("NotificationsDisplayState"))
                ?.let { schema.decode(it).long("status") }
            return ancs to badge
        }
        // Reads the switch once before writing, so a watch already at the wanted value gets no SET
        // command at all.
        var (ancs, badge) = read()
        if (ancs != want) {
            val got = s.send(Message(schema.cmd("REMOTE_NOTIFICATIONS_CONFIG_SET"),
                listOf(schema.encode("AncsStatus", "status" to want.toInt()))))
            if (got.command == schema.cmd("ERROR")) {
                log("!! watch refused notifications ${if (want == 1L) "on" else "off"}")
            }
            // The watch is read back after a short pause rather than trusting the SET reply, so
            // the reported state is what the watch holds even when it answered ERROR.
            delay(500)
            // Both values are replaced together so the log and status never mix a pre-write badge
            // with a post-write switch.
            read().let { ancs = it.first; badge = it.second }
        }
        // Any value other than 1 or 0, including a missing AncsStatus record, shows as "?".
        watchNotifyStatus.value =
            "watch switch " + when (ancs) { 1L -> "on"; 0L -> "off"; else -> "?" }
        log("== watch notifications: watch switch ${ancs ?: "?"} (want $want), " +
            "display $badge, phone service subscribed=${notifyServer.watchSubscribed}")
    }

    // Lines starting with "!!" are warnings; the in-app log keeps the newest 400 lines first.
    fun log(line: String) {
        // Redaction runs before both the system log and the in-app log, so neither sees the raw
        // value.
        val safe = redact(line)
        if (safe.startsWith("!!")) Log.w(TAG, safe)
        else Log.i(TAG, safe)
        // Newest line goes first and the list is cut to 400, so the oldest entries drop off.
        log.value = (listOf("${LocalTime.now().format(clock)} $safe") + log.value).take(400)
    }

    private fun redact(line: String): String =
        SECRET_FIELDS.replace(line) { "${it.groupValues[1]}=<redacted>" }

    internal val connected get() = conn != null && !conn!!.isClosed && session != null

    // Runs one operation at a time on the watch session, opening a connection if needed.
    // Returns null when the operation fails.
    suspend fun <T> op(label: String, quiet: Boolean = false, block: suspend (WatchSession) -> T?): T? {
        return opLock.withLock {
            val prevState = state.value; status.value = label
            try {
                // Reuses the current session only while the connection is open; otherwise opening
                // a new one happens inside the lock, so concurrent ops never race to connect.
                val ws = if (session != null && connected) session!! else openBest()
                state.value = LinkState.BUSY
                block(ws)
            } catch (e: Exception) {
                log("!! $label: ${e.message ?: e.javaClass.simpleName}")
                lastOpError = e.message ?: e.javaClass.simpleName
                // Quiet ops still log and record lastOpError but do not raise a user-facing error.
                if (!quiet) opError.value = explain(label, e)
                null
            } finally {
                // After any outcome, success or failure, the state reflects the live link; a scan
                // in progress survives the op, anything else falls back to IDLE.
                state.value = if (connected) LinkState.CONNECTED
                else if (prevState == LinkState.SCANNING) prevState else LinkState.IDLE
                status.value = ""
            }
        }
    }

    fun launch(label: String, block: suspend WatchSession.() -> Unit): Job =
        scope.launch { op(label, block = block) }

    // ---------- Bond ----------

    private fun bondedWatch(): BluetoothDevice? {
        val bm = context.getSystemService(BluetoothManager::class.java)
        // With no Bluetooth adapter, lookups return null or empty instead of failing.
        val adapter = bm?.adapter ?: return null
        val last = prefs.lastAddress
        // Prefers the last used address if it is still bonded; otherwise the first bonded device
        // whose name matches.
        adapter.bondedDevices.firstOrNull { it.address == last && it.bondState == BluetoothDevice.BOND_BONDED }?.let { return it }
        return adapter.bondedDevices.firstOrNull { isWithingsName(it.name) }
    }

    private fun removeStaleBonds(keep: BluetoothDevice) {
        val bm = context.getSystemService(BluetoothManager::class.java)
        val adapter = bm?.adapter ?: return
        // Every matching bond except the kept device is removed, leaving at most one matching
        // bond.
        adapter.bondedDevices
            .filter { it.address != keep.address && isWithingsName(it.name) }
            .forEach { if (WatchConnection.removeBond(it)) log("== removed stale bond ${it.address}") }
    }

    fun bondedWatches(): List<BluetoothDevice> {
        val bm = context.getSystemService(BluetoothManager::class.java)
        val adapter = bm?.adapter ?: return emptyList()
        return adapter.bondedDevices.filter { isWithingsName(it.name) }
    }

    // Tries the bonded watch first (one reconnect on a 133 error); otherwise scans for it.
    internal suspend fun openBest(allowScan: Boolean = true): WatchSession {
        // Only a bonded watch (the last address, else one by name) is tried. Otherwise this goes
        // straight to scanning.
        val bonded = bondedWatch()
        if (bonded != null) {
            var result = runCatching { open(bonded) }
            // Matched by message text: the retry runs only when the exception message contains
            // "133". The failed connection is closed and there is a 1.5 s pause first, so the
            // second open does not reuse it.
            if ((result.exceptionOrNull()?.message ?: "").contains("133")) {
                log("first connection hit 133; reconnecting once")
                conn?.close()
                delay(1500)
                result = runCatching { open(bonded) }
            }
            val opened = result.getOrNull()
            if (opened != null) {
                bondFailures = 0
                return opened
            }
            val e = result.exceptionOrNull()
            if (e != null) {
                val msg = e.message ?: ""
                // These errors mean the watch rejected our bond rather than being out of range.
                if (msg.contains("133") || msg.contains("status 5") ||
                    msg.lowercase(Locale.ROOT).contains("insufficient")
                ) {
                    // Only failures that look like a bond rejection count toward re-pair. Any
                    // successful open resets the count to 0. Other errors leave the count as it
                    // is.
                    bondFailures++
                    if (bondFailures >= 3) {
                        log("!! the watch rejected our bond $bondFailures times in a row ($msg): re-pair needed")
                        needsRepair.value = true
                        throw WatchException("bond lost: re-pair the watch (no reset needed)")
                    }
                    log("bonded connection failed ($msg), attempt $bondFailures of 3; will retry")
                    // This throws instead of falling through to a scan. While the bond looks
                    // rejected, scanning is never tried.
                    throw WatchException("connection hiccup, retrying soon")
                }
                if (!allowScan) throw WatchException("watch not reachable ($msg)")
                log("bonded device unavailable ($msg); scanning")
            }
        }
        state.value = LinkState.SCANNING
        // The first scan result is taken. If nothing arrives within 30 s, this throws rather than
        // waiting forever.
        val w = withTimeoutOrNull(30000L) { scanner.scan().first() }
            ?: throw WatchException("watch not found (is it nearby and not connected to another phone?)")
        return open(w.device)
    }

    /**
     * Connects to [device] and runs the handshake. A failed probe is recorded in
     * lastHandshake and rethrown.
     */
    suspend fun open(device: BluetoothDevice, pin: PinBridge? = null): WatchSession {
        conn?.let { old -> this.conn = null; old.close() }
        state.value = LinkState.CONNECTING

        val connection = WatchConnection(context, device, schema, ::log, pin)
        connection.setOnDisconnected { onConnectionClosed(connection) }
        withContext(Dispatchers.Main) { connection.setup() }
        conn = connection
        if (device.bondState == BluetoothDevice.BOND_BONDED) prefs.lastAddress = device.address

        val s = WatchSession(connection, schema, secrets, ::log)
        installHandlers(connection)
        session = s

        state.value = LinkState.CONNECTED
        val result = try {
            s.probe()
        } catch (e: Exception) {
            lastHandshake.value = "failed: ${e.message ?: e.javaClass.simpleName}"
            throw e
        }
        probe.value = result
        // The link counts as sealed when the watch authenticated, or when an
        // unchallenged watch (factory state 0) on a bonded link matches the stored
        // watch MAC and a secret is stored for it.
        val factoryState = result.factoryState
        val alreadySealed = result.authenticated ||
                (factoryState == 0L && device.bondState == BluetoothDevice.BOND_BONDED
                        && prefs.watchMac == result.wppMac
                        && secrets.get(result.wppMac) != null)
        lastHandshake.value = when {
            result.authenticated -> "OK: the watch proved it knows this phone's secret"
            alreadySealed -> "OK: the watch accepted this phone's bond (no challenge needed)"
            factoryState == 1L -> "factory-reset watch, not enrolled yet"
            else -> "failed: the watch did not prove our secret " +
                "(paired to another phone, or keys lost)"
        }
        if (result.authenticated || alreadySealed) prefs.watchModel = result.name
        if (result.authenticated) {
            prefs.watchMac = result.wppMac
            removeStaleBonds(device)
        }
        log("== ${result.name} ${result.wppMac} fw ${result.firmware} factory=$factoryState " +
                "authenticated=${result.authenticated}")
        // Send CONNECT_REASON; the reason in the reply is only logged.
        if (result.authenticated || alreadySealed) {
            runCatching {
                val ack = s.send(Message(schema.cmd("CONNECT_REASON")))
                ack.find(schema.type("ConnectReason"))?.let {
                    log("== connect reason ${schema.decode(it).long("reason")}")
                }
            }
        }
        // Push the clock, re-send the association keys and sync watch notifications;
        // failures are only logged.
        if (result.authenticated || alreadySealed) {
            runCatching {
                s.setTime()
                val pushed = s.reassociate(result.wppMac)
                if (pushed) log("== association keys re-sent on this bond")
                runCatching { syncWatchNotifications(s) }
                    .onFailure { log("!! watch notifications: ${it.message}") }
            }.onFailure { log("!! association keys: ${it.message}") }
        }
        // Everything below needs an authenticated session.
        if (!result.authenticated) {
            startLoop()
            return s
        }

        runCatching { readBattery(s) }
            .onFailure { log("!! battery: ${it.message}") }
        startLoop()
        return s
    }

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
        val c = conn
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
                if (tick % 10 == 0) op("battery", quiet = true) { readBattery(it) }  // 10 min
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
        c.link.requestHandler = { req ->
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
        c.link.onWatchMessage = setOnWatchMessage@{ m ->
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

        val hr = stop.results.firstOrNull { it.type == Measure.TYPE_HEART_RATE }?.value
        val derived = buildList {
            if (hr != null) add(Sync.Sample(utc, 0, "heart_rate_spot", hr))
            stop.results.firstOrNull { it.type == Measure.TYPE_ECG_CLASSIFICATION }
                ?.let { add(Sync.Sample(utc, 0, "ecg_classification", it.value)) }
            stop.results.firstOrNull { it.type == Measure.TYPE_SPO2 }
                ?.let { add(Sync.Sample(utc, 0, "spo2", it.value)) }
        }
        store.addSamples(derived)
        // The ECG waveform is stored only for category 1 with a live session that collected
        // samples; results alone are still saved above.
        if (stop.category == Measure.CATEGORY_ECG && cur != null && cur.samples.isNotEmpty()) {
            store.addEcg(
                EcgRecording(
                    id = 0,
                    utc = utc, sampleRate = cur.start.sampleRate, samples = cur.samples,
                    classification = stop.classification, heartRate = hr, completed = stop.completed
                )
            )
        }
        // The stop is kept on the live state, not cleared, so the UI can still show the finished
        // wave and results.
        live.value = cur?.copy(stop = stop)

        val summary = stop.results.joinToString {
            when (it.type) {
                Measure.TYPE_HEART_RATE -> "${it.value.toInt()} bpm"
                Measure.TYPE_ECG_CLASSIFICATION -> "ECG ${stop.classification}"
                else -> "${it.label} ${it.value}"
            }
        }.ifBlank { if (stop.completed) "done" else "stopped" }
        log("== measurement result: $summary")
        if (summary.isNotBlank()) notifier.measurement("Measurement finished", summary)
        // Bumping the counter tells observers stored data changed and they should reload.
        dataVersion.value++
        scope.launch { evaluateAlerts(derived) }
    }

    /** After a dropped link: reconnect while the app is in the foreground or kept alive, never while pairing. */
    private fun reconnectAfterDrop() {
        if (pairingActive || prefs.watchMac == null) return
        if (keepAlive || foreground) ensureConnected(5_000)
    }

    /** Reconnects with a growing pause (5 s up to 5 min) for as long as the link is wanted. */
    private suspend fun runReconnect(firstDelayMs: Long) {
        var wait = firstDelayMs
        while ((keepAlive || foreground) && !pairingActive && !needsRepair.value && prefs.watchMac != null) {
            delay(wait)
            if (!connected) connectDevice(null)
            if (connected) return
            wait = (wait * 2).coerceIn(5_000, 300_000)
        }
    }

    private suspend fun connectDevice(device: BluetoothDevice?) {
        // A null device means "reconnect to whatever is best", which is skipped while already
        // connected; an explicit device always proceeds.
        if (device == null && connected) return
        // Serialized under opLock; any failure is logged and the link state reset to IDLE instead of
        // propagating.
        opLock.withLock {
            try {
                if (device != null) open(device) else openBest()
            } catch (e: Exception) {
                log("!! connect: ${e.message}")
                state.value = LinkState.IDLE
            }
        }
    }

    private suspend fun closeSession(p: WatchSession?, c: WatchConnection) {
        // Best-effort goodbye: a send failure or a watch that stalls past 500 ms is ignored so the
        // connection is always closed afterwards.
        p?.let { withTimeoutOrNull(500) { runCatching { it.post(Message(schema.cmd("DISCONNECT"))) } } }
        c.close()
    }

    private suspend fun enableFeatureBlock(p: WatchSession, name: String) {
        // spo2 only enables ecg tags when the ecg tutorial was completed; no wear position is
        // sent.
        if (name == "spo2") { sendFeatureTags(p, prefs.tutorialsDone.contains("ecg")); return }
        if (name != "ecg") throw WatchException("$name is not verified yet")
        sendFeatureTags(p, true)
        // Falls back to wear position 2 when no profile exists.
        p.send(Setup.wearPosition(schema, prefs.profile?.wearPosition ?: Setup.WEAR_LEFT))
    }

    /**
     * Applies notification settings by syncing them to the watch session.
     */
    internal suspend fun applyWatchNotify(p: WatchSession) { syncWatchNotifications(p) }

    /** First-time onboarding: enrol as the watch's owner, then verify + set up. */
    suspend fun enrolAndSetup(profile: Setup.Profile): Boolean {
        prefs.profile = profile
        // A null from op means enrolment failed; the profile saved above is kept.
        op("enrolling") { s ->
            // reuse the known probe result, else probe now
            val identity = probe.value ?: s.probe()
            s.enrol(identity)
            prefs.watchMac = identity.wppMac
        } ?: return false

        // Reconnect on a fresh link and check that the challenge now authenticates.
        val dev = conn?.device
        // Closing the first link before reopening matters: the authenticated flag is read from the
        // probe run by open() on a fresh connection, not from the enrolment link.
        disconnect()
        delay(2000)

        var ready = false
        dev?.let { d ->
            ready = opLock.withLock {
                try {
                    open(d)
                    probe.value?.authenticated == true
                } catch (e: Throwable) {
                    log("reconnect on the setup bond failed: ${e.message}")
                    false
                }
            }
        }

        if (!ready) {
            disconnect()
            // Remove the bond so the next connect pairs fresh and the watch shows a
            // new code; if that fails, the user has to forget the watch by hand.
            if (dev != null && !WatchConnection.removeBond(dev)) {
                needsManualUnpair.value = true
                log("!! forget the watch in Bluetooth settings, then tap Connect: a new code will appear on the watch")
                return false
            }
            // Clearing the saved address keeps the next op from reusing the old link, so it has to
            // bond again.
            prefs.lastAddress = null // force a fresh link to bond from zero
            delay(3000)
            log("bonding again: a new code will appear on the watch")
            // op returns null when it fails, so the result is compared with true and a failure
            // counts as not ready.
            ready = op("verifying") { probe.value?.authenticated == true } == true
        }
        if (!ready) {
            log("!! enrolled, but the challenge did not pass")
            return false
        }
        log("== enrolment verified")
        // SETUP_OK is sent only after runSetup, once the challenge has passed.
        runSetup()
        // send SETUP_OK to finish setup on the watch
        op("finishing setup") { it.send(Message(schema.cmd("SETUP_OK"))) }
        return true
    }

    // Used where the caller MUST know whether the watch accepted the command.
    private suspend fun <T> opThrowing(label: String, block: suspend (WatchSession) -> T): T = opLock.withLock {
        status.value = label
        try {
            // Checked inside the lock, so a disconnect that lands while another operation holds
            // the lock is seen before this block starts.
            val s = session?.takeIf { connected } ?: throw WatchException("not connected")
            state.value = LinkState.BUSY
            block(s)
        } catch (e: Exception) {
            log("!! $label: ${e.message ?: e.javaClass.simpleName}")
            // Rethrown after logging, so the caller learns the watch did not accept the command.
            throw e
        } finally {
            // Runs on success and failure alike, so BUSY never outlives the operation; the state
            // falls back to IDLE if the link dropped during the block.
            state.value = if (connected) LinkState.CONNECTED else LinkState.IDLE
            status.value = ""
        }
    }

    // ---------------- Setup ----------------

    /**
     * Pushes the user profile and then the screen list, feature tags and wear
     * position to the watch.
     */
    suspend fun runSetup() {
        // The profile goes first; with no stored profile it throws and no features are sent.
        op("configuring watch") { s ->
            sendProfile(s)
            sendFeatures(s)
            log("== watch configured")
        }
    }

    private suspend fun sendProfile(s: WatchSession) {
        val p = prefs.profile ?: throw WatchException("no profile yet")
        for (step in Setup.steps(schema, userId(), p)) {
            // An ERROR reply is only logged and the next step is still sent, so one rejected
            // profile step does not stop the rest.
            val resp = s.send(step)
            if (resp.command == schema.cmd("ERROR")) {
                log("!! ${schema.commandNames[step.command]} rejected")
            }
        }
    }

    private suspend fun sendFeatures(s: WatchSession) {
        s.sendList("SCREEN_LIST_SET", Setup.screenList(schema, userId()))
        // The ECG tag set is used once the user has finished the ECG tutorial.
        val hasEcg = prefs.tutorialsDone.contains("ecg")
        sendFeatureTags(s, hasEcg)
        // Falls back to wear position 2 when no profile is stored.
        s.send(Setup.wearPosition(schema, prefs.profile?.wearPosition ?: Setup.WEAR_LEFT))
    }

    /** Sends the feature tags for the device and the user; throws if the watch rejects them. */
    internal suspend fun sendFeatureTags(s: WatchSession, ecg: Boolean) {
        val tags = if (ecg) Setup.ECG_FEATURE_TAGS else Setup.DEVICE_FEATURE_TAGS
        // Group 0 is the device context, the other group is the user's.
        for (group in listOf(0L, userId())) {
            val resp = s.sendList("FEATURE_TAGS_SET_DEPRECATED_V2", Setup.featureTags(schema, group, tags))
            // Unlike profile steps, a rejected tag set stops here; if the device group fails, the
            // user group is never sent.
            if (resp.command == schema.cmd("ERROR")) throw WatchException("the watch rejected the feature tags (group $group)")
        }
        log("== feature tags ${tags.joinToString(",")} sent for device and user")
    }

    // ---------------- Scan ----------------

    fun scan(): Flow<FoundWatch> = scanner.scan()


    /**
     * Opens the session under the op lock and returns the probe result.
     */
    @Throws(WatchException::class)
    suspend fun pairOpen(device: BluetoothDevice, pin: PinBridge): WatchSession.ProbeResult {
        opLock.withLock {
            open(device, pin)
            // open() can finish without a probe result; that case surfaces as an error instead of
            // a null.
            return probe.value ?: throw WatchException("the watch did not answer")
        }
    }

    /**
     * Saves the profile, enrols with the watch (probing first if no probe is
     * known yet) and stores the watch's WPP MAC.
     */
    @Throws(WatchException::class)
    suspend fun pairEnrol(profile: Setup.Profile) {
        prefs.profile = profile
        opThrowing("enrolling") { s ->
            val p = probe.value ?: s.probe()
            s.enrol(p)
            prefs.watchMac = p.wppMac
        }
    }

    /**
     * Drops the current link, waits two seconds and reopens on the setup bond.
     * True when the watch reports the reopened link as authenticated; a failed
     * reopen is logged and reads as false.
     */
    suspend fun pairVerify(device: BluetoothDevice): Boolean {
        // The drop and the pause happen outside opLock, so a queued operation can run during the
        // two-second wait.
        disconnect()
        delay(2000L)
        return opLock.withLock {
            runCatching {
                open(device)
                probe.value?.authenticated == true
            }.getOrElse { e ->
                log("reconnect on the setup bond failed: " + e.message)
                false
            }
        }
    }

    /** Removes the bond; the last address is forgotten only when removal succeeded. */
    fun pairDropBond(device: BluetoothDevice): Boolean {
        disconnect()
        val ok = WatchConnection.removeBond(device)
        // When removal fails, the stored address is kept so the same watch can still be found.
        if (ok) {
            prefs.lastAddress = null
        }
        return ok
    }

    /** Reopens with the given PIN bridge; true when the handshake reported "OK". */
    suspend fun pairRebond(device: BluetoothDevice, pin: PinBridge): Boolean {
        return opLock.withLock {
            open(device, pin)
            lastHandshake.value.startsWith("OK")
        }
    }

    @Throws(WatchException::class)
    suspend fun pairProfile() {
        opThrowing("sending profile") { sendProfile(it) }
    }

    @Throws(WatchException::class)
    suspend fun pairFeatures() {
        opThrowing("unlocking features") { sendFeatures(it) }
    }

    @Throws(WatchException::class)
    suspend fun pairTime() {
        opThrowing("time") { it.setTime() }
    }


    /**
     * Sends SETUP_OK, the last step of setup, over a watch session. Throws [WatchException]
     * when the watch answers with ERROR.
     */
    suspend fun pairFinish() {
        opThrowing("finishing setup") { s ->
            val resp = s.send(Message(schema.cmd("SETUP_OK")))
            if (resp.command == schema.cmd("ERROR"))
                throw WatchException("the watch rejected SETUP_OK")
            log("== SETUP_OK sent (last step)")
        }
    }

    /**
     * Reconnect after setup: tear down everything, give the watch time to settle, then open a
     * fresh session under [opLock]. Unlike [pairFinish] it does not send SETUP_OK.
     *
     * Returns whether [lastHandshake] reports "OK"; any failure while opening is logged and
     * yields false.
     */
    suspend fun pairCheckLink(device: BluetoothDevice): Boolean {
        // Runs before the lock is taken, so the old connection is gone even if another operation
        // currently holds opLock.
        disconnect()
        // Fixed two-second wait before reopening, taken outside opLock so other queued watch
        // operations are not held up by the pause.
        delay(2_000) // settle before approaching again
        return opLock.withLock {
            try {
                open(device)
                // Only a handshake status starting with "OK" counts as a working link.
                lastHandshake.value.startsWith("OK")
            } catch (e: Throwable) {
                log("reconnect after setup failed: ${e.message}")
                false
            }
        }
    }

    /**
     * Forgets the watch on this phone: drops the connection, the system bond and the stored
     * secrets and addresses.
     */
    fun forgetWatch() {
        // The address is read before the stored value is cleared, since it is the key for removing
        // the secrets afterwards.
        val mac = prefs.watchMac
        // Falls back to the bonded device when there is no live connection, so the bond can still
        // be removed while disconnected.
        val dev = conn?.device ?: bondedWatch()
        disconnect()
        // Remove the system bond too.
        if (dev != null) WatchConnection.removeBond(dev)
        if (mac != null) secrets.remove(mac)
        prefs.watchMac = null
        prefs.lastAddress = null
        probe.value = null
        // Incrementing the version lets observers of dataVersion notice that watch-bound data
        // changed.
        dataVersion.value = dataVersion.value + 1
        log("== watch forgotten on this phone")
    }

    /**
     * Throws when no watch address is stored or no secret exists for it.
     */
    fun userId(): Long =
        prefs.watchMac?.let { secrets.get(it) }?.accountId
            ?: throw WatchException("watch not enrolled on this phone")

    /** Turns a local watch-reminder notification on or off. */
    fun setLocalNotification(id: Int, on: Boolean) {
        scope.launch {
            op("local notification $id ${if (on) "on" else "off"}") {
                it.sendIgnoreError(Setup.localNotify(schema, id, on))
            }
        }
    }

    /** Reads the watch's measurement-session state in the background. */
    fun readWatchState() {
        scope.launch { op("reading watch state") { it.readMeasureState() } }
    }

    /** Runs the final setup steps in the background. */
    fun finishSetup() {
        scope.launch {
            op("finishing setup") {
                it.sendSetupSync()
                it.sendSetupDone()
            }
        }
    }

    /**
     * Switches the watch between metric and imperial units (temperature and distance). On
     * success persists the updated profile and bumps [dataVersion].
     */
    suspend fun setUnitsUs(us: Boolean): Boolean {
        // With no stored profile there is nothing to update, so no message is sent and false is
        // returned.
        val p = prefs.profile ?: return false
        // Built before sending but saved only after both unit messages are accepted.
        val next = p.copy(fahrenheit = us, distanceUnit = if (us) Setup.UNIT_MILES else Setup.UNIT_KM)
        val ok = op("units") {
            // Both unit messages are built first, then sent in order; any ERROR reply aborts.
            for (m in listOf(Setup.fahrenheit(schema, us), Setup.distance(schema, us))) {
                val resp = it.send(m)
                if (resp.command == schema.cmd("ERROR")) throw WatchException("watch rejected the unit change")
            }
        } != null
        if (ok) {
            prefs.profile = next
            dataVersion.value = dataVersion.value + 1
        }
        return ok
    }

    // -------------------------------------------------------------- Settings

    suspend fun applySetting(key: String, value: Any?): Boolean {
        // Settings cannot be applied until a profile exists; unknown keys also return false
        // without contacting the watch.
        val old = prefs.profile ?: return false
        val updated = when (key) {
            "step_goal" -> old.copy(stepGoal = value as Int)
            "sleep_goal_s" -> old.copy(sleepGoalS = value as Int)
            "hr_low" -> old.copy(hrLow = value as Int)
            "hr_high" -> old.copy(hrHigh = value as Int)
            "time12h" -> old.copy(time12h = value as Boolean)
            "fahrenheit" -> old.copy(fahrenheit = value as Boolean)
            "glance" -> old.copy(glance = value as Boolean)
            "wear_pos" -> old.copy(wearPosition = value as Int)
            else -> return false
        }
        // Every accepted key maps to either a Boolean or an Int, so any other value type fails the
        // cast here, just as it does in the profile copy above.
        val jv: JsonPrimitive = if (value is Boolean) JsonPrimitive(value)
        else JsonPrimitive(value as Int)
        val ok = op("setting $key") {
            val msg = CommandMessages.forSetting(schema, userId(), Command.Setting(key, jv), updated)
            val reply = it.send(msg)
            if (reply.command == schema.cmd("ERROR")) throw WatchException("watch rejected $key")
        } != null
        if (ok) {
            prefs.profile = updated
            val now = Instant.now().epochSecond
            store.addSamples(listOf(Sync.Sample(now, 0L, "setting_$key",
                if (value is Boolean) (if (value) 1.0 else 0.0) else (value as Int).toDouble())))
        }
        return ok
    }

    // ----------------------------------------------------------- Feature API

    /** Turns a feature on at the watch; true when the operation completed. */
    suspend fun enableFeature(name: String): Boolean = op("enabling $name") { enableFeatureBlock(it, name) } != null

    suspend fun setTime() { op("time") { it.setTime() } }

    suspend fun findWatch(): Message? = op("find watch") { session ->
        session.send(CommandMessages.findWatch(schema, 10))
    }

    // ---------------------------------------------------------------- Battery

    suspend fun readBattery(s: WatchSession) {
        val reply = s.send(Message(schema.cmd("BATTERY_STATUS")))
        // A reply without a BatteryStatus structure, or one that fails to decode, is dropped, so
        // nothing is stored and dataVersion does not change.
        val struct: Structure = reply.find(schema.type("BatteryStatus")) ?: return
        val d = schema.decode(struct)
        val reading = BatteryReading(d.long("batteryPercent").toInt(), d.long("batteryState").toInt(),
                                     d.long("batteryMv").toInt(), Instant.now().epochSecond)
        store.addBattery(reading)
        battery.value = reading

        val (newState, events) = BatteryMonitor.update(prefs.battery, prefs.batteryState, reading)
        // The new battery state is saved before any events are handled, so a failing notifier or
        // account queue cannot cause the same events to fire again on the next reading.
        prefs.batteryState = newState
        for (ev in events) {
            notifier.battery(ev)
            // Only Low and LowState events may carry a forward flag; all other events are only
            // shown locally.
            val fwd = when (ev) { is BatteryEvent.Low -> ev.forward; is BatteryEvent.LowState -> ev.forward; else -> false }
            if (fwd) account.queueAlert(Alert("me", "battery_low", reading.utc, Severity.INFO,
                "Watch battery at ${reading.percent} %", reading.percent.toDouble()))
        }
        log("== battery ${reading.percent} % (${BatteryStates.label(reading.state)}, ${reading.millivolts} mV)")
        // Incremented only after the reading is stored, so anything observing it reads the new
        // data.
        dataVersion.value += 1
    }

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
            // sync; it is not counted as silent. A dropped link ends the sync, so the watermark
            // below does not move past records that were never fetched.
            val replies = runCatching { s.sendAll(Sync.message(schema, req, since)) }
                .onFailure { log("!! ${req.cmd}: ${it.message}") }
                .getOrNull() ?: if (connected) continue else throw WatchException("disconnected during sync")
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

    /** Asks the user "Are you OK?" on the phone and, if paired, on the watch; escalates on timeout. */
    fun startCheckIn(cause: Alert) {
        // A check-in already pending is left as it is, so repeated causes neither re-notify nor
        // restart the timeout.
        if (prefs.checkInPendingUtc > 0L) return
        // Stored in epoch seconds; zero means none pending, which answerCheckIn and
        // escalateCheckIn both rely on.
        prefs.checkInPendingUtc = Instant.now().epochSecond
        notifier.checkIn(cause.message)
        if (prefs.watchMac != null) {
            scope.launch {
                op("check-in", true) { session -> session.checkIn() }
            }
        }
        CheckInReceiver.scheduleTimeout(context, 10)
        log("== check-in: asked \"Are you OK?\" (${cause.message})")
    }

    /** Marks the pending check-in as answered: stop waiting; no escalation, no alert. */
    fun answerCheckIn() {
        if (prefs.checkInPendingUtc == 0L) return
        prefs.checkInPendingUtc = 0L
        notifier.cancelCheckIn()
        log("== check-in: answered \"I'm OK\"")
    }

    /** Escalates a still-pending check-in to an urgent alert. */
    fun escalateCheckIn() {
        // Returns quietly when the check-in was answered first, so a late timeout never raises an
        // alert.
        val since = prefs.checkInPendingUtc.takeIf { it > 0L } ?: return
        // Cleared before alerting so that a second timeout cannot escalate the same check-in
        // twice.
        prefs.checkInPendingUtc = 0L
        val a = Alert(
            "me", "checkin", Instant.now().epochSecond, Severity.URGENT,
            "No answer to \"Are you OK?\" for ${(Instant.now().epochSecond - since) / 60L}" +
                " min after a long time without movement",
        )
        store.addAlert(a)
        notifier.alert(a)
        account.queueAlert(a)
        fireWebhook(
            Webhooks.Event.ALERT, "PelmeLio check-in", a.message,
            JSONObject().put("rule", "checkin").put("severity", "urgent"), true,
        )
        log("!! check-in: no answer, caregivers alerted")
    }

    /** Yesterday and today compared with the baseline; null until there are 5 baseline days. */
    fun illnessWarning(): String? {
        val days = listOf(-1, 0).map { offset ->
            val (from, to) = dayBounds(offset)
            val vitals = vitalsFor(this, from, to, DayData.load(this, from, to))
            // One day short of 5 baseline days makes the whole warning null, since the return
            // leaves illnessWarning, not just the map.
            if (vitals.baselineDays < 5) return null
            val restingHr = vitals.restingHr
            val restingHrBaseline = vitals.restingHrBaseline
            val hrv = vitals.hrv
            val hrvBaseline = vitals.hrvBaseline
            IllnessModel.Day(
                vitals.tempDev,
                if (restingHr != null && restingHrBaseline != null) restingHr - restingHrBaseline else null,
                if (hrv != null && hrvBaseline != null && hrvBaseline > 0.0) hrv / hrvBaseline else null,
            )
        }
        return IllnessModel.check(days)
    }

    /** Time of the last step sample with at least 20 steps in the past day. */
    fun lastActiveUtc(): Long? =
        store.samples("steps", Instant.now().epochSecond - 86400L, 5000)
            .lastOrNull { it.value >= 20.0 }?.utc

    /** Journal tags are stored as one sample at local noon of their day. */
    private fun tagUtc(day: LocalDate): Long =
        day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    fun tagsOn(day: LocalDate): Set<String> {
        val s = tagUtc(day)
        return JournalInsights.TAGS.filter { tag ->
            store.samples("tag_${tag.id}", s, 1).firstOrNull()?.utc == s
        }.map { it.id }.toSet()
    }

    fun setTag(day: LocalDate, id: String, on: Boolean) {
        val utc = tagUtc(day)
        // Deleting first keeps at most one sample per tag and day, and lets on=false simply clear
        // it.
        store.deleteSample("tag_$id", utc)
        if (on) {
            store.addSamples(listOf(Sync.Sample(utc, 0L, "tag_$id", 1.0)))
        }
        // Bumped on every call, even when nothing changed, so observers reload.
        dataVersion.value = dataVersion.value + 1
    }

    /** Effects of journal tags on the following night, over the last 90 days. */
    fun journalEffects(): List<String> {
        val zone = ZoneId.systemDefault()
        val since = Instant.now().epochSecond - 90 * 86400L
        val tagged = JournalInsights.TAGS.associate { tag ->
            tag.id to store.samples("tag_${tag.id}", since, 1000)
                .map { Instant.ofEpochSecond(it.utc).atZone(zone).toLocalDate() }.toSet()
        }.filterValues { it.isNotEmpty() }
        if (tagged.isEmpty()) return emptyList()
        val nights = SleepAnalysis.nights(
            listOf("sleep_level", "heart_rate", "hrv_rmssd").flatMap { store.samples(it, since, 100_000) }
        )
        // Nights are keyed by the local date they end on; two nights ending the same day keep only
        // the last.
        val nightByDay = nights.associateBy { Instant.ofEpochSecond(it.end).atZone(zone).toLocalDate() }
        // A tagged day is paired with the night that ends on the next morning.
        val outcomes = (0..90).map { LocalDate.now(zone).minusDays(it + 1L) }.mapNotNull { date ->
            nightByDay[date.plusDays(1L)]?.let { night ->
                JournalInsights.Outcome(date, night.asleepS / 3600.0, night.hrvAvg, night.hrMin)
            }
        }
        return JournalInsights.effects(tagged, outcomes)
    }

    fun streaks(): StreakInfo {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val from = today.minusDays(120).atStartOfDay(zone).toEpochSecond()
        fun day(utc: Long) =
            Instant.ofEpochSecond(utc).atZone(zone).toLocalDate()
        val goal = prefs.profile?.stepGoal ?: 10000
        val stepDays = store.samples("steps", from, 200_000).groupBy { day(it.utc) }
            .mapValues { it.value.sumOf { s -> s.value } >= goal }
        val sleepGoalH = (prefs.profile?.sleepGoalS ?: 28800) / 3600.0
        val sleepDays = SleepAnalysis.nights(store.samples("sleep_level", from, 200_000))
            .associate { day(it.end) to (it.asleepS / 3600.0 >= sleepGoalH * 0.9) }
        val weightDays = store.samples("weight_kg", from, 5000)
            .associate { day(it.utc) to true }
        val weekAgo = Instant.now().epochSecond - 7 * 86400
        return StreakInfo(
            Streaks.current(stepDays, today), Streaks.best(stepDays),
            Streaks.current(sleepDays, today), Streaks.current(weightDays, today),
            store.walks(50).count { it.start >= weekAgo },
        )
    }

    fun fitnessEstimate(): Pair<Double, String>? {
        val profile = prefs.profile ?: return null
        val age = profile.ageOn(LocalDate.now())
        // Resting HR: mean of the lowest tenth of the last two weeks' readings.
        val hrs = store.samples("heart_rate", Instant.now().epochSecond - 14 * 86400, 20_000)
            .map { it.value }.sorted()
        // Fewer than 20 readings is too little for a stable lowest tenth; with 20 readings the
        // mean covers the 2 lowest.
        if (hrs.size < 20) return null
        // Integer division floors, e.g. 57 readings average the lowest 5.
        val resting = hrs.take(hrs.size / 10).average()
        // First qualifying walk that yields an estimate.
        val vo2 = store.walks(30).filter { it.movingS >= 600 && it.distanceM >= 800 }
            .firstNotNullOfOrNull { w ->
                val walkHr = store.samples("heart_rate", w.start, 2000)
                    .filter { it.utc <= w.end }.map { it.value }
                if (walkHr.size < 2) return@firstNotNullOfOrNull null
                // Speed passed in metres per second, e.g. 1200 m over 900 s gives about 1.33.
                Fitness.vo2max(w.distanceM / w.movingS, walkHr.average(), resting, age)
            } ?: return null
        return vo2 to Fitness.label(vo2, age)
    }

    fun weighIns(): List<WeighIn> =
        store.samples("weight_kg", 0L, 100_000).map { WeighIn(it.utc, it.value) }


    /**
     * Log a weight reading at [utc], replacing any reading stored at that same time. When it
     * is the newest reading, the profile weight is updated and, with a watch enrolled, sent
     * to the watch. The reading also goes to Health Connect when enabled, and to the webhooks.
     */
    fun logWeight(kg: Double, utc: Long) {
        // Delete first so a second reading at the same time replaces the first instead of sitting
        // beside it.
        store.deleteSample(WEIGHT, utc)
        store.addSamples(listOf(Sync.Sample(utc, 0L, WEIGHT, kg)))
        dataVersion.value = dataVersion.value + 1
        log("== weight logged: %.1f kg".format(kg))
        val latest = store.latest(WEIGHT)
        // The profile follows only the newest reading; logging an older one leaves the profile and
        // watch alone.
        if (latest != null && latest.utc == utc) {
            prefs.profile?.let { p ->
                val updated = p.copy(weightG = (kg * 1000).toInt())
                prefs.profile = updated
                if (prefs.watchMac != null) {
                    scope.launch { op("weight on watch", quiet = true) { weightOnWatch(updated) } }
                }
            }
        }
        if (prefs.healthConnect) scope.launch { exportHealthConnect() }
        fireWebhook(Webhooks.Event.WEIGHT, "Weight logged", "%.1f kg".format(kg),
            JSONObject().put("kg", kg).put("at", Instant.ofEpochSecond(utc).toString()))
    }

    /** Fire a personal webhook automation off the back of an event that just happened locally. */
    fun fireWebhook(
        event: Webhooks.Event, title: String, text: String, data: JSONObject, urgent: Boolean = false,
    ) {
        scope.launch { Webhooks.fire(prefs, event, title, text, data, urgent, ::log) }
    }

    /** Remove the weight reading logged at [utc]. */
    fun deleteWeight(utc: Long) {
        store.deleteSample(WEIGHT, utc)
        dataVersion.value = dataVersion.value + 1
    }

    /**
     * Your stride, measured from walks rather than estimated from a formula: total walked
     * distance divided by total steps over decent walks (300+ steps and 300+ m) among the
     * last 100; null until those walks add up to 1000 steps.
     */
    fun strideM(): Double? {
        val walks = store.walks(limit = 100).filter { it.steps >= 300 && it.distanceM >= 300 }
        val steps = walks.sumOf { it.steps }
        // Averages over the summed totals rather than per walk, so longer walks weigh more: 1200
        // steps over 900 m plus 800 steps over 560 m gives 1460 / 2000 = 0.73 m per step.
        return if (steps < 1000) null else walks.sumOf { it.distanceM } / steps
    }

    /** Push everything since the last export into Health Connect; returns the export's count, or -1 on failure. */
    suspend fun exportHealthConnect(): Int = try {
        // With no previous export (mark 0), the window starts 30 days back: 30 * 86400 = 2,592,000
        // seconds before now.
        val since = prefs.healthConnectUtc.takeIf { it > 0 } ?: (Instant.now().epochSecond - 30 * 86400L)
        // Taken before the export so readings written while it runs fall after the new mark and go
        // out next time; the mark only moves when export returns without throwing.
        val to = Instant.now().epochSecond
        healthConnect.export(since).also {
            prefs.healthConnectUtc = to
        }
    } catch (e: Throwable) {
        log("!! Health Connect: ${e.message}")
        -1
    }

    // ---- the pull: on request, or automatic ----

    /** Start a pull in the background; [userInitiated] picks the banner-reporting one. */
    fun requestSync(userInitiated: Boolean = true) {
        scope.launch {
            if (userInitiated) syncNow() else syncQuietly()
        }
    }

    /** A background sync: same pull, but the outcome goes to [lastSyncProblem] rather than a banner. */
    private suspend fun syncQuietly() {
        // Skips when either kind of pull is running, so quiet and requested pulls never overlap
        // from this side.
        if (prefs.watchMac == null || syncUi.value == SyncUi.Running || quietRunning) return
        quietRunning = true
        try {
            // Cleared so only errors raised during this sync decide the outcome below.
            lastOpError = null
            sync()
            lastAutoSyncMs = System.currentTimeMillis()
            lastSyncProblem.value = lastOpError?.let { humanSyncError(it) }
            // A sync failure is reported through lastSyncProblem, so any opError it set is dropped
            // to avoid showing it twice.
            if (lastOpError != null) opError.value = null
        } finally {
            quietRunning = false
        }
    }

    /** The pull with UI-initiated feedback: runs the shared sync and reports the outcome as a
     * banner. Returns what [sync] returned, or 0 when nothing ran. */
    suspend fun syncNow(): Int {
        if (syncUi.value == SyncUi.Running) return 0
        syncUi.value = SyncUi.Running
        lastOpError = null
        val n = if (prefs.watchMac == null) {
            // With no watch this still goes through the error path, so the banner shows the
            // not-enrolled text.
            lastOpError = "watch not enrolled on this phone"
            0
        } else sync()
        // A requested pull also resets the debounce, so an automatic pull does not follow straight
        // after it.
        lastAutoSyncMs = System.currentTimeMillis()
        val err = lastOpError
        lastSyncProblem.value = err?.let { humanSyncError(it) }
        syncUi.value = if (err != null) SyncUi.Result(humanSyncError(err), true) else SyncUi.Idle
        if (err != null) opError.value = null
        return n
    }

    /**
     * The automatic pull, debounced to once per two minutes so scans and reconnect chatter
     * can't hammer BLE. Never during repair mode, while a sync is running, or when there's
     * no watch.
     */
    fun autoSync() {
        if (prefs.watchMac == null || syncUi.value == SyncUi.Running || needsRepair.value) return
        // Two-minute debounce: 120,000 ms must pass since the last attempt, completed or started.
        if (System.currentTimeMillis() - lastAutoSyncMs < 120_000) return
        // Stamped before launching so a second call right after is debounced even though the pull
        // has not started.
        lastAutoSyncMs = System.currentTimeMillis()
        scope.launch { syncQuietly() }
    }

    /**
     * Matching is case-insensitive and in this order; text with both "timeout" and "disconnected"
     * reads as out of range.
     */
    private fun humanSyncError(e: String): String = when {
        e.contains("not found", true) || e.contains("timed out", true) ||
            e.contains("timeout", true) -> "Watch not in range. Bring it close and pull down again."
        e.contains("not enrolled", true) -> "No watch paired on this phone yet."
        // Needs both words, so a message with "bluetooth" alone falls through to the later cases.
        e.contains("bluetooth", true) && e.contains("off", true) -> "Bluetooth is off."
        e.contains("disconnected", true) -> "The connection dropped. Pull down to try again."
        else -> "Couldn't sync: $e"
    }

    /** Sends the updated user record (with the new weight) to the watch. */
    private suspend fun weightOnWatch(p: Setup.Profile) {
        session?.send(Setup.trackerUser(schema, userId(), p))
    }

    private fun explain(label: String, e: Exception): OpError {
        val msg = e.message ?: e.javaClass.simpleName
        return when {
            // The branch order matters: the first match wins. A key mismatch must be caught before
            // the generic handshake and bond checks, and "timed out" before "disconnected", or a
            // message containing both would get the wrong advice.
            msg.contains("no secret stored", true) || msg.contains("not with this phone", true) ->
                OpError("The watch is paired, but not with this phone's key.",
                    "Reset the watch and pair it again.")
            // The watch rejecting the handshake, not a Bluetooth problem.
            msg.contains("did not prove", true) ||
            (lastHandshake.value.startsWith("failed") && label != "syncing") ->
                OpError("Handshake failed: the watch rejected this phone's key.",
                    "Open Watch → Diagnostics, then re-pair if it keeps failing.")
            // Bond loss (insufficient authentication), as opposed to the
            // handshake rejection above.
            msg.contains("status 5)") || msg.contains("status 137") ||
            msg.contains("Authentication", true) || msg.contains("insufficient", true) ->
                OpError("The Bluetooth bond was lost.",
                    "Re-pair the watch (Watch → Diagnostics shows details).")
            // Checked after the handshake and bond branches so that a "not found" inside those
            // messages keeps their more specific advice.
            msg.contains("not found", true) ->
                OpError("Can't find the watch.", "Bring it close, keep its screen on, then pull down to sync.")
            msg.contains("timed out", true) || msg.contains("timeout", true) ||
            e is TimeoutCancellationException ->
                OpError("The watch didn't answer ($label).", "Bring it close and try again.")
            msg.contains("disconnected", true) ->
                OpError("The connection dropped during $label.", "Try again; keep the watch near the phone.")
            msg.contains("not enrolled", true) ->
                OpError("No watch is paired on this phone.", "Pair a watch first.")
            msg.contains("bluetooth", true) && msg.contains("off", true) ->
                OpError("Bluetooth is off.", "Turn on Bluetooth.")
            else -> OpError("$label failed: $msg", "Try again. Details are in Watch → Diagnostics.")
        }
    }

    /** A copy-pasteable report for support: versions, link state, and the log. */
    fun diagnostics(): String = buildString {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        appendLine("PelmeLio diagnostics · ${Instant.now()} · app ${BuildConfig.VERSION_NAME}")
        appendLine("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("Bluetooth on: ${adapter?.isEnabled == true}")
        appendLine("Link: ${state.value}${if (connected) " (session open)" else ""}")
        appendLine("Enrolled watch (internal MAC): ${prefs.watchMac ?: "none"}")
        appendLine("Stored secret for it: ${if (prefs.watchMac?.let { secrets.get(it) } != null) "yes" else "no"}")
        appendLine("Last handshake: ${lastHandshake.value}")
        appendLine("Last seen address: ${conn?.device?.address ?: "-"} · remembered address: ${prefs.lastAddress ?: "-"}")
        // bondedDevices can throw when Bluetooth access is denied. Any failure becomes an empty
        // list, so the report still builds.
        val bonded = runCatching {
            adapter?.bondedDevices?.filter { isWithingsName(it.name) || it.address == prefs.lastAddress }
        }.getOrNull().orEmpty()
        appendLine("Bonded watches: " + (if (bonded.isEmpty()) "none" else bonded.joinToString { "${it.name} ${it.address}" }))
        probe.value?.let { p ->
            appendLine("Watch: ${p.name} · firmware ${p.firmware} · factory state ${p.factoryState}")
        }
        battery.value?.let { b ->
            appendLine("Battery: ${b.percent} % state ${b.state} at ${Instant.ofEpochSecond(b.utc)}")
        }
        // A zero or negative lastSyncUtc means no sync has happened, so it prints "never" rather
        // than the epoch.
        appendLine("Last sync: ${prefs.lastSyncUtc.takeIf { it > 0 }?.let { Instant.ofEpochSecond(it).toString() } ?: "never"}")
        appendLine("Readings stored, newest: ${store.newestUtc()?.let { Instant.ofEpochSecond(it).toString() } ?: "none"}")
        opError.value?.let { appendLine("Last error: ${it.title}") }
        // Phone-notification forwarding.
        val enabled = Settings.Secure.getString(
            context.contentResolver, "enabled_notification_listeners")
        // The setting is a colon-separated list of flattened component names. A missing setting
        // (null) counts as not granted.
        val granted = enabled?.contains(
            ComponentName(context, PhoneNotificationListener::class.java).flattenToString()) == true
        appendLine("Watch notifications: setting ${if (prefs.watchNotify.enabled) "on" else "off"}" +
            " · access ${if (granted) "granted" else "NOT granted"}" +
            " · phone service ${if (notifyServer.running) "running" else "stopped"}" +
            " · watch subscribed ${notifyServer.watchSubscribed}" +
            " · ${watchNotifyStatus.value}")
        appendLine()
        appendLine("Log (newest first):")
        // Capped at 200 entries to keep the copy-pasteable report bounded. The log is kept newest
        // first, so the oldest entries are dropped.
        log.value.take(200).forEach { appendLine(it) }
    }

    /**
     * Enable a feature on the paired watch. Returns null on success or a
     * plain-language error for the UI.
     */
    suspend fun enableFeatureChecked(name: String): String? {
        // Cleared first so a message left over from an earlier operation is never returned for
        // this one.
        lastOpError = null
        val ok = op("enabling $name") { s -> enableFeatureBlock(s, name) }
        if (ok == null) {
            // A null result from op means the operation failed. The structured error title is
            // preferred, then the raw message, then a fixed fallback, so the caller always gets a
            // non-null string on failure.
            return opError.value?.title ?: lastOpError ?: "could not reach the watch"
        }
        return null
    }

    private suspend fun evaluateAlerts(newSamples: List<Sync.Sample>) {
        // illnessWarning failures are swallowed to null so an error there never blocks evaluation
        // of the other rules.
        val alerts = AlertEngine.evaluate(
            prefs.rules, newSamples, Instant.now(),
            battery.value?.percent, store.newestUtc(),
            runCatching { illnessWarning() }.getOrNull(),
            lastActiveUtc = lastActiveUtc(),
        )
        // Dedup against recently stored alerts so repeated syncs don't re-alert.
        val seen = store.alerts(200).map { it.ruleId to it.utc }.toSet()
        // An alert already stored with the same rule id and timestamp is skipped, so re-syncing
        // the same samples never duplicates it. Only the newest 200 stored alerts are checked, so
        // an older duplicate can slip through.
        alerts.filter { (it.ruleId to it.utc) !in seen }.forEach { a ->
            // `inactive` starts a check-in instead of a passive warning; every
            // other alert notifies, is queued to the account and fires webhooks here.
            if (a.ruleId == "inactive") {
                // Stored at INFO; the check-in handles notifying.
                store.addAlert(a.copy(severity = Severity.INFO))
                // The check-in is started only after the INFO record is stored, so the stored
                // alert exists before any check-in follow-up.
                startCheckIn(a)
            } else {
                store.addAlert(a)
                notifier.alert(a)
                account.queueAlert(a)
                fireWebhook(Webhooks.Event.ALERT, "PelmeLio alert", a.message, JSONObject()
                    .put("rule", a.ruleId).put("severity", a.severity.name.lowercase())
                    .put("value", a.value ?: JSONObject.NULL).put("person", a.personId)
                    .put("at", Instant.ofEpochSecond(a.utc).toString()),
                    urgent = a.severity == Severity.URGENT)
            }
        }
        // Bumped whenever the engine produced alerts, even if all were duplicates, so observers
        // may refresh without new rows.
        if (alerts.isNotEmpty()) dataVersion.value = dataVersion.value + 1
    }

    /** Fetches pending commands from the server, runs each and posts its sealed result. */
    suspend fun processCommands() {
        // Without a client there is nothing to fetch, so the call does nothing.
        val client = account.client() ?: return
        for ((jobId, ciphertext) in client.fetch()) {
            // A command that cannot be opened is logged and skipped, and no result is posted for
            // its job.
            val (env, sender) = runCatching { account.openCommand(jobId, ciphertext) }.getOrElse {
                log("!! command $jobId: ${it.message}"); continue
            }
            // Expiry is compared in whole epoch seconds. Expired commands are never run, but their
            // EXPIRED result is still sealed and posted.
            val result = if (env.expires < Instant.now().epochSecond) {
                CommandResult.EXPIRED
            } else {
                runCommand(env.command)
            }
            log("== command ${env.command::class.java.simpleName}: ${result.status} ${result.detail}")
            // A failure to seal or post only logs, so the remaining commands are still processed.
            runCatching {
                val sealed = account.sealResult(jobId, result, sender)
                client.postResult(jobId, sealed)
            }.onFailure { log("!! result $jobId: ${it.message}") }
        }
    }

    private suspend fun runCommand(c: Command): CommandResult = when (c) {
        is Command.SyncNow -> { sync(); CommandResult.ok() }

        is Command.FindWatch -> op("find watch") { w ->
            w.send(CommandMessages.findWatch(schema, c.seconds))
        }?.let { CommandResult.ok() } ?: CommandResult.error("watch not reachable")

        is Command.Setting -> {
            // Only the exact text "true" or "false" becomes a Boolean. Anything else is parsed as
            // an Int, and non-numeric text throws NumberFormatException.
            val value: Any = c.value.content.toBooleanStrictOrNull()
                ?: c.value.content.toInt()
            if (applySetting(c.key, value)) CommandResult.ok()
            else CommandResult.error("could not apply ${c.key}")
        }

        // Only enabling is supported; disabling is reported as unsupported.
        is Command.Feature -> when {
            // Disabling is checked first, so enableFeature is only called for enable requests.
            !c.enabled -> CommandResult.unsupported("disabling features is not supported yet")
            enableFeature(c.name) -> CommandResult.ok()
            else -> CommandResult.unsupported("${c.name} not verified yet")
        }

        is Command.WatchMessage ->
            CommandResult.unsupported("messages to the watch are not implemented yet")

        // Commands this version doesn't know are reported as unsupported.
        is Command.Unknown -> CommandResult.unsupported("unknown command ${c.type}")
    }

    /**
     * Plain value holder; data class gives equality and copy by field values.
     */
    data class StreakInfo(
        val steps: Int,
        val stepsBest: Int,
        val sleep: Int,
        val weighIns: Int,
        val walksThisWeek: Int
    )

    companion object {
        const val TAG = "PelmeLio"
        const val WEIGHT = "weight_kg"

        /**
         * Volatile so a published instance is visible to every thread without locking on reads.
         */
        @Volatile
        private var instance: WatchManager? = null
        fun get(context: Context): WatchManager =
            instance ?: synchronized(this) {
                // Second check under the lock keeps one instance when threads race. Holding
                // applicationContext avoids retaining a caller's Activity.
                instance ?: WatchManager(context.applicationContext).also { instance = it }
            }

        val SDK = Build.VERSION.SDK_INT
        /**
         * Lowercase fragments; advertised names are expected to be lowercased before matching.
         */
        private val WITHINGS_NAMES = listOf("scanwatch", "steel", "move", "pulse", "withings", "hwa")

        /**
         * The name is lower-cased before matching, and a null name never matches.
         */
        fun isWithingsName(name: String?): Boolean =
            name != null && WITHINGS_NAMES.any { name.lowercase().startsWith(it) }

        // Reference value for each state command.
        val OFFICIAL_STATE = listOf(
            "CONNECT_REASON" to "reason 1",
            "FEATURE_MASK_GET" to "not in capture",
            "WORKOUT_STATUS" to "Status 0",
            "REMOTE_NOTIFICATIONS_CONFIG_GET" to "AncsStatus 0, NotificationsDisplayState 1",
            "TRACKER_USER_GET" to "TrackerUser with the user's id",
            "GET_TRACKER_WEAR_POS" to "2",
            "GET_ALARM_SETTINGS" to "NbAlarm 10, FeatureMask 15",
            "GET_ALARM_ENABLED" to "1",
            "LOCALE_GET" to "en",
            "WORKOUT_SETTINGS_GET" to "WorkoutMaxNumber 8",
            "WORKOUT_SCREEN_LIST_GET" to "[2, 7, 6, 1, 307, 36, 0, 0]",
            "SCREEN_SETTINGS_GET" to "Uint32 24, Version 1",
            "GLANCE_GET" to "0 or 1",
            "WORKOUT_ALWAYS_ON_GET" to "0",
            "TRACKER_MOVE_HANDS_GET" to "MoveHands 1",
            "DISPLAYED_INFO_GET" to "today's steps/calories/distance",
            "GET_LUMINOSITY_LEVEL" to "mode 0, level 100",
            "LOCAL_NOTIFICATIONS_CONFIG_GET" to "ids 1-5, only 4 on",
            "THRESHOLDS_GET" to "not in capture",
        )

        // Matches secret-bearing key=value fields.
        private val SECRET_FIELDS = Regex("(secret|answer|challenge|kl|adv)=[^,}\\s]*", RegexOption.IGNORE_CASE)
    }
}
