package com.pelmelio.app.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.pelmelio.alerts.AlertEngine
import com.pelmelio.alerts.BatteryReading
import com.pelmelio.alerts.Severity
import com.pelmelio.app.SecretStore
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.data.HealthStore
import com.pelmelio.app.data.Prefs
import com.pelmelio.app.net.Webhooks
import com.pelmelio.app.notify.Notifier
import com.pelmelio.app.notify.PhoneNotificationListener
import com.pelmelio.app.notify.WatchNotifyServer
import com.pelmelio.wpp.Sync
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.time.Instant

@SuppressLint("MissingPermission")
class WatchManager(private val context: Context) {
    private var conn: WatchConnection? = null

    @Volatile
    private var lastOpError: String? = null

    private val store = HealthStore(context)
    private val prefs = Prefs(context)
    private val secrets = SecretStore(context)
    private val notifier = Notifier(context)
    private val account = Account(context)
    private val notifyServer = WatchNotifyServer(context)

    private val watchNotifyStatus = MutableStateFlow<String>("")

    val state = MutableStateFlow<LinkState>(LinkState.Idle)

    private val log = MutableStateFlow<List<String>>(emptyList())

    private val probe = MutableStateFlow<WatchSession.ProbeResult?>(null)

    private val battery = MutableStateFlow<BatteryReading?>(null)

    private val opError = MutableStateFlow<OpError?>(null)

    private val lastHandshake = MutableStateFlow("not attempted")

    private val dataVersion = MutableStateFlow(0)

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
        appendLine("PelmeLio diagnostics · ${Instant.now()} · app 0.1.416758")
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
        val ok = op("enabling $name") { s -> s.enableFeatureChecked(name) }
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

    companion object {
    }
}
