package com.pelmelio.app.core

import android.content.Context
import android.os.Build
import com.pelmelio.app.SecretStore
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchScanner
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.data.SqliteHealthStore
import com.pelmelio.app.health.HealthConnectExport
import com.pelmelio.app.notify.Notifier
import com.pelmelio.app.notify.WatchNotifyServer
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Schema
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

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
    private var conn: WatchConnection? = null
    private var session: WatchSession? = null
    private var loop: Job? = null
    private var reconnectJob: Job? = null

    private var bondFailures = 0
    /**
     * Held for the whole of each watch operation so two commands never interleave on one session.
     */
    private val opLock = Mutex()              // serializes watch operations
    @Volatile var pairingActive = false
    @Volatile var foreground = false
    @Volatile private var keepAlive = false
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
    private val lastSyncProblem = MutableStateFlow<String?>(null)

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

    companion object {
        const val TAG = "PelmeLio"
        const val WEIGHT = "weight_kg"

        /**
         * Volatile so a published instance is visible to every thread without locking on reads.
         */
        @Volatile
        private var instance: WatchManager? = null

        private val SDK = Build.VERSION.SDK_INT
        /**
         * Lowercase fragments; advertised names are expected to be lowercased before matching.
         */
        private val WITHINGS_NAMES = listOf("scanwatch", "steel", "move", "pulse", "withings", "hwa")

        // Reference value for each state command.
        private val OFFICIAL_STATE = listOf(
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
