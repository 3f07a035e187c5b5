package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.ble.WatchScanner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

data class Prefs(
    val restDetect: Boolean = false,
    val restStart: String = "22:00",
    val restEnd: String = "07:00",
)

enum class LinkState { IDLE, SCANNING, CONNECTING, READY, ERROR }

class WatchManager(
    private val app: Context,
    private val scope: CoroutineScope,
    private val health: HealthStore,
    private val settings: SettingsStore,
) {
    private var session: WatchSession? = null
    val state = MutableStateFlow(LinkState.IDLE)
    val log = MutableStateFlow(listOf<String>())
    val prefs = MutableStateFlow(Prefs())
    val alarms = MutableStateFlow(listOf<Sch>())
    val needsRepair = MutableStateFlow(false)

    private val scanner = WatchScanner(app)
    private var conn: WatchConnection? = null
    private var bondFailures = 0
    private var lastAutoSyncAt = 0L

    fun log(line: String) {
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Newest entry first; only the latest 60 lines are kept.
        log.value = (listOf("[$stamp] $line") + log.value).take(60)
    }

    private fun bondedWatch(): BluetoothDevice? {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return adapter.bondedDevices.firstOrNull { it.address in KNOWN_ADDRESSES }
    }

    // Tries the bonded watch first (one reconnect on a 133 error); otherwise scans for it.
    internal suspend fun openBest(allowScan: Boolean = true): WatchSession {
        // Only a bonded device whose address is in KNOWN_ADDRESSES is tried. Otherwise this goes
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

}
