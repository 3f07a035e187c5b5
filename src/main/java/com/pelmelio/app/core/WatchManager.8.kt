package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.PinBridge
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.data.Prefs
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner of the Bluetooth session to the watch.
 *
 * Opening, verifying and rebonding run under [opLock], so they are queued,
 * never run side by side.
 */
class WatchManager(val prefs: Prefs) {

    /** Serialises the operations that open and talk to the bond. */
    internal val opLock = Mutex()

    /** Process-wide log lines. */
    private val log = MutableStateFlow<List<String>>(emptyList())

    /** Result of the last probe of the watch, or null before one has run. */
    val probe = MutableStateFlow<WatchSession.ProbeResult?>(null)

    /**
     * Where the probe's handshake stands in words. Empty until it has run.
     * A rebond counts as successful when this starts with "OK".
     */
    internal val lastHandshake = MutableStateFlow("")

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
        prefs.setProfile(profile)
        opThrowing("enrolling") { s ->
            val p = probe.value ?: s.probe()
            s.enrol(p)
            prefs.setWatchMac(p.wppMac)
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
            prefs.setLastAddress(null)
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
        opThrowing("time") { it.syncTime() }
    }

    /** Closes the current session. */
    fun disconnect() {
        session?.close()
        session = null
        // Clearing the probe makes the next enrolment probe the watch again instead of reusing the
        // old session's result.
        probe.value = null
        log("disconnected")
    }

    fun log(line: String) {
        // Appending builds a new list, so the StateFlow sees a changed value and emits it.
        log.value = log.value + line
    }

    /**
     * Runs [block] on the open session. A failure is logged under [label], the
     * session is reconnected on a best-effort basis, and the error is rethrown.
     */
    @Throws(WatchException::class)
    private suspend fun <T> opThrowing(label: String, block: suspend (WatchSession) -> T): T {
        val s = open()
        return try {
            // A session handed back by open() is not assumed to be open, so it is reconnected
            // before the block runs.
            if (!s.isOpen) s.reconnect()
            block(s)
        } catch (e: Exception) {
            logEx(label, e)
            // A failed reconnect is swallowed here, so the caller always receives the block's
            // original error rather than the reconnect's.
            runCatching { s.reconnect() }
            throw e
        }
    }

    private var session: WatchSession? = null

    /** Reuses the open session, or opens a fresh one and records its probe. */
    suspend fun open(device: BluetoothDevice? = null, pin: PinBridge? = null): WatchSession {
        // An open session is reused as is; a closed one is closed and dropped so that a fresh one
        // takes its place.
        session?.let {
            if (it.isOpen) return it
            it.close()
            session = null
        }
        val fresh = WatchSession.open(device, pin)
        session = fresh
        // The probe always belongs to the session just opened, never to an earlier one.
        probe.value = fresh.probeResult
        return fresh
    }
}
