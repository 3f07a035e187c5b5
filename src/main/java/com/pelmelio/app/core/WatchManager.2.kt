package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.data.Prefs
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WatchManager private constructor(app: Context) {

    private val context = app.applicationContext
    private val prefs = Prefs(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val opLock = Mutex()

    val state = MutableStateFlow(LinkState.IDLE)
    val status = MutableStateFlow("")
    val log = MutableStateFlow<List<String>>(emptyList())
    val opError = MutableStateFlow<OpError?>(null)
    private val clock = DateTimeFormatter.ofPattern("HH:mm:ss")

    // Lines starting with "!!" are warnings; the in-app log keeps the newest 400 lines first.
    fun log(line: String) {
        // Redaction runs before both the system log and the in-app log, so neither sees the raw
        // value.
        val safe = redact(line)
        if (safe.startsWith("!!")) Log.w("PelmeLio", safe)
        else Log.i("PelmeLio", safe)
        // Newest line goes first and the list is cut to 400, so the oldest entries drop off.
        log.value = (listOf("${LocalTime.now().format(clock)} $safe") + log.value).take(400)
    }

    private fun redact(line: String): String =
        SECRET_FIELDS.replace(line) { "${it.groupValues[1]}=<redacted>" }

    private val connected get() = conn != null && !conn!!.isClosed && session != null
    private var conn: WatchConnection? = null
    private var session: WatchSession? = null
    // Message of the most recent failed operation.
    @Volatile private var lastOpError: String? = null

    // Runs one operation at a time on the watch session, opening a connection if needed.
    // Returns null when the operation fails.
    suspend fun <T> op(label: String, quiet: Boolean = false, block: suspend WatchSession.() -> T?): T? {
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
        val last = prefs.getLastAddress()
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
}
