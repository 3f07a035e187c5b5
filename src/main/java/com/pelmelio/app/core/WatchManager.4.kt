package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelmelio.app.SecretStore
import com.pelmelio.app.WatchSession
import com.pelmelio.app.ble.PinBridge
import com.pelmelio.app.ble.WatchConnection
import com.pelmelio.app.data.Prefs
import com.pelmelio.wpp.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class WatchManager {
    private val context: Context
    private val prefs: Prefs
    private val secrets: SecretStore

    val state = MutableStateFlow(LinkState.DISCONNECTED)
    val log = MutableStateFlow<List<String>>(emptyList())
    private val probe = MutableStateFlow<WatchSession.ProbeResult?>(null)
    private val lastHandshake = MutableStateFlow<String?>(null)

    private var conn: WatchConnection? = null
    private var session: WatchSession? = null

    /**
     * Connects to [device] and runs the handshake. A failed probe is recorded in
     * lastHandshake and rethrown.
     */
    suspend fun open(device: BluetoothDevice, pin: PinBridge): WatchSession {
        conn?.let { old -> this.conn = null; old.close() }
        state.value = LinkState.CONNECTING

        val connection = WatchConnection(context, device, schema, ::log, pin)
        connection.setOnDisconnected { handleDisconnect(connection) }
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
}
