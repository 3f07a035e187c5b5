package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice
import com.pelmelio.app.SecretStore
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.ble.WatchException
import com.pelmelio.app.data.Prefs
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Setup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WatchManager(
    private val prefs: Prefs,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
    /** Serializes every "talk to the watch" sequence. */
    internal val opLock: Mutex,
    private val log: MutableStateFlow<List<String>>,
    private val probe: MutableStateFlow<WatchSession.ProbeResult?>,
    private val lastHandshake: MutableStateFlow<String>,
    private val dataVersion: MutableStateFlow<Int>,
) {
    var conn: WatchConnection? = null
        private set
    var session: WatchSession? = null
        private set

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
        val next = p.copy(tempUs = us, units = if (us) 25 else 24)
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
}
