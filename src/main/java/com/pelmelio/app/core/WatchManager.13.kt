package com.pelmelio.app.core

import android.app.Application
import android.os.Build
import com.pelmelio.app.data.GadgetbridgeStore
import com.pelmelio.app.data.HealthDatabase
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.health.HealthConnectExport
import com.pelmelio.app.net.Webhooks
import com.pelmelio.wpp.Sync
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The one owner of the watch connection.
 *
 * Watch operations run through [op]. A requested pull ([syncNow]) reports its result as a
 * banner; background pulls ([syncQuietly]) record a problem in [lastSyncProblem] instead.
 */
class WatchManager(app: Application, private val scope: CoroutineScope) {
    val prefs = Prefs(app)
    private val store: HealthStore =
        if (Build.VERSION.SDK_INT >= 23) HealthDatabase.get(app).store() else GadgetbridgeStore(app)
    val healthConnect = HealthConnectExport(app, store)

    /** Bumped on every mutation of locally-held data; screens restart their loaders on change. */
    val dataVersion = MutableStateFlow(0)

    private val log = MutableStateFlow(listOf<String>())
    private val needsRepair = MutableStateFlow(false)
    val syncUi = MutableStateFlow<SyncUi>(SyncUi.Idle)

    /** The latest UI-initiated failure; the Setup actions show it and clear it. */
    val opError = MutableStateFlow<OpError?>(null)

    /** What the last sync stopped at, translated for the user. */
    val lastSyncProblem = MutableStateFlow<String?>(null)

    /** Raw error text of the last failed operation; cleared before each sync. */
    @Volatile private var lastOpError: String? = null

    @Volatile private var lastAutoSyncMs = 0L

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
                val updated = p.copy(weight = (kg * 1000).toInt())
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

    @Volatile private var quietRunning = false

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

    companion object {
        const val WEIGHT = "weight_kg"
    }
}
