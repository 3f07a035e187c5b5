/*
 * Drives one watch session from pairing to an open message link, turning Bluetooth stack callbacks
 * into values that suspending code can wait for. The GATT callback only pushes into three
 * unbounded channels: steps for setup results, writes for write completions and inbound for
 * notification chunks. open waits on steps through expect, write waits on writes, and one
 * coroutine drains inbound into the link. setup must finish before exchange, because write refuses
 * to send until gatt and channel are set. close is shared by failed setup, a dropped connection
 * and callers, and its teardown runs once.
 */
package com.pelmelio.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pelmelio.wpp.Message
import com.pelmelio.wpp.Schema
import com.pelmelio.wpp.WITHINGS_UUID_MARKER
import com.pelmelio.wpp.WPP_CHANNEL
import com.pelmelio.wpp.WppLink
import com.pelmelio.wpp.channelOf
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Value of EXTRA_PAIRING_VARIANT for which bond supplies the code itself; any other variant goes
 * to the system prompt.
 */
private const val PAIRING_VARIANT_PASSKEY = 1

/**
 * States other than the three named ones print as their number, so 9 gives "9".
 */
private fun bondName(state: Int): String =
    when (state) {
        BluetoothDevice.BOND_BONDED -> "bonded"
        BluetoothDevice.BOND_BONDING -> "bonding"
        BluetoothDevice.BOND_NONE -> "none"
        else -> state.toString()
    }

/**
 * The GATT client to the watch: bonds with the passkey that the [PinBridge] supplies, connects,
 * finds the characteristic of the WPP channel, enables its notifications and carries one
 * [WppLink] over it: each chunk is written after the previous write's callback, and each
 * notification is fed into the link.
 */
@SuppressLint("MissingPermission")
class WatchConnection(
    private val context: Context,
    val device: BluetoothDevice,
    schema: Schema,
    private val log: (String) -> Unit,
    private val pin: PinBridge?,
) {
    /**
     * The link sends through write, so each chunk it emits waits for the previous write's
     * callback; chunkSize is later set from the negotiated MTU.
     */
    val link = WppLink(schema, ::write, log = log)

    /**
     * Set only by close and never reset, so a closed connection cannot be reopened; Volatile
     * because it may be read from a thread other than the one that set it.
     */
    @Volatile var isClosed = false
        private set

    private var gatt: BluetoothGatt? = null
    private var channel: BluetoothGattCharacteristic? = null
    /**
     * Tells a lost connection apart from a failed attempt in onConnectionStateChange; it is never
     * cleared.
     */
    private var connected = false
    /**
     * Runs only after an unexpected drop, not when setup or a caller calls close.
     */
    private var onDisconnected: () -> Unit = {}
    /**
     * Main.immediate runs the inbound reader and the pin wait on the main thread; scope.cancel in
     * close stops both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Setup steps and their status, write completions, and incoming notification chunks, in the
    // order the stack reported them.
    private val steps = Channel<Pair<String, Int>>(Channel.UNLIMITED)
    /**
     * One status per characteristic write; close closes it so a waiting write ends with
     * "disconnected".
     */
    private val writes = Channel<Int>(Channel.UNLIMITED)
    private val inbound = Channel<ByteArray>(Channel.UNLIMITED)

    fun setOnDisconnected(cb: () -> Unit) { onDisconnected = cb }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when {
                newState == BluetoothProfile.STATE_CONNECTED -> { connected = true; steps.trySend("connect" to status) }
                // Once connected, any other state is a drop rather than a setup failure.
                connected -> dropped("disconnected (status $status)")
                // A connection attempt that ends without connecting: report the stack's status,
                // or the usual 133 when it gives none.
                else -> steps.trySend("connect" to if (status == BluetoothGatt.GATT_SUCCESS) 133 else status)
            }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { steps.trySend("service discovery" to status) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The 3 bytes are the ATT write header, so an MTU of 247 gives chunks of 244; on
            // failure the link keeps its prior chunk size.
            if (status == BluetoothGatt.GATT_SUCCESS) link.chunkSize = mtu - 3
            steps.trySend("mtu" to status)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            steps.trySend("notifications" to status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writes.trySend(status)
        }
        // Android 13 and later pass the value directly; the deprecated overload below reads it
        // from the characteristic.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            inbound.trySend(value)
        }
        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION") inbound.trySend(c.value)
        }
    }

    /** Bonds if needed, connects and opens the WPP channel. Throws [WatchException] on failure. */
    suspend fun setup() = try {
        // Any failure, cancellation included, closes the partly opened GATT before the same
        // exception is rethrown.
        open()
    } catch (e: Throwable) {
        close()
        throw e
    }

    private suspend fun open() {
        // An already bonded device skips bond and its passkey prompt.
        if (device.bondState != BluetoothDevice.BOND_BONDED) bond()
        // With autoConnect false the attempt is direct, and its outcome arrives as the "connect"
        // step.
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw WatchException("connection failed: no GATT")
        gatt = g
        expect("connect", 20_000)
        // A refused or failed MTU request is tolerated: runCatching swallows the timeout or bad
        // status, and the link keeps its chunk size.
        if (g.requestMtu(MTU)) runCatching { expect("mtu", 5_000) }
        if (!g.discoverServices()) throw WatchException("service discovery failed")
        expect("service discovery")
        // Takes the first characteristic whose UUID maps to WPP_CHANNEL, among services whose UUID
        // contains the marker.
        val ch = g.services.filter { WITHINGS_UUID_MARKER in it.uuid.toString() }
            .flatMap { it.characteristics }
            .firstOrNull { channelOf(it.uuid.toString()) == WPP_CHANNEL }
            ?: throw WatchException("WPP channel not found on the watch")
        channel = ch
        // The local switch only routes notifications to this client; the CCCD write below asks the
        // watch to send them.
        if (!g.setCharacteristicNotification(ch, true)) throw WatchException("notifications not allowed")
        val cccd = ch.getDescriptor(CCCD) ?: throw WatchException("no notification descriptor")
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION") cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION") g.writeDescriptor(cccd)
        }
        expect("notifications")
        log("== link open: ${device.address}, chunks of ${link.chunkSize}")
        // One reader feeds the link, so chunks are reassembled in arrival order.
        scope.launch { for (chunk in inbound) link.feed(chunk) }
    }

    /**
     * Discards queued events for other steps until the named one arrives, then fails unless its
     * status is GATT_SUCCESS; for example, waiting for "mtu" drops a queued "connect". The timeout
     * covers the whole wait, not each event.
     */
    private suspend fun expect(step: String, timeoutMs: Long = 15_000) {
        val status = try {
            withTimeout(timeoutMs) {
                var e = steps.receive()
                while (e.first != step) e = steps.receive()
                e.second
            }
        } catch (e: TimeoutCancellationException) {
            throw WatchException("$step timed out")
        }
        if (status != BluetoothGatt.GATT_SUCCESS) throw WatchException("$step failed (status $status)")
    }

    /** Bonds with the passkey that the watch shows and the user types in. */
    private suspend fun bond() {
        // Holds the final bond state, or BOND_NONE when no code comes or setPin refuses it; the
        // first completion wins.
        val result = CompletableDeferred<Int>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // The receiver sees broadcasts for every device, so others are ignored.
                if (d?.address != device.address) return
                if (intent.action == BluetoothDevice.ACTION_PAIRING_REQUEST) {
                    val variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1)
                    // For other pairing variants, or without a bridge, the broadcast is left to
                    // the system prompt.
                    if (variant != PAIRING_VARIANT_PASSKEY || pin == null) { pin?.needsSystemPrompt(); return }
                    // The code comes from the app, so the system's own prompt is not needed.
                    if (isOrderedBroadcast) abortBroadcast()
                    pin.requested(false)
                    scope.launch {
                        val code = pin.awaitCode()
                        // An accepted code leaves result open; the bond state broadcast then
                        // completes it.
                        if (code == null || !device.setPin(code.toByteArray())) result.complete(BluetoothDevice.BOND_NONE)
                    }
                } else {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    log("== bond ${bondName(state)}")
                    // BONDING is intermediate; BONDED or NONE ends the wait.
                    if (state != BluetoothDevice.BOND_BONDING) result.complete(state)
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED).apply {
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            // High priority places this receiver early in the ordered delivery of the pairing
            // request, where abortBroadcast stops lower-priority receivers.
            priority = IntentFilter.SYSTEM_HIGH_PRIORITY - 1
        }
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
        try {
            if (!device.createBond()) throw BondFailed()
            // A timeout yields null, which like BOND_NONE raises BondFailed.
            val state = withTimeoutOrNull(BOND_TIMEOUT_MS) { result.await() }
            if (state != BluetoothDevice.BOND_BONDED) throw BondFailed()
        } finally {
            // Runs on success, failure, timeout and cancellation alike, so the receiver never
            // outlives the bond attempt.
            context.unregisterReceiver(receiver)
        }
    }

    /** The link's transport: one characteristic write, done when the stack reports it written. */
    private suspend fun write(chunk: ByteArray) {
        val g = gatt
        val ch = channel
        // Refuses before setup has set gatt and channel, and after close.
        if (isClosed || g == null || ch == null) throw WatchException("disconnected")
        val started = if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(ch, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") ch.value = chunk
            @Suppress("DEPRECATION") g.writeCharacteristic(ch)
        }
        if (!started) throw WatchException("write refused")
        val status = try {
            // Each write takes the next status in order, which holds only while one write is in
            // flight at a time.
            withTimeout(5_000) { writes.receive() }
        } catch (e: TimeoutCancellationException) {
            throw WatchException("write timed out")
        } catch (e: ClosedReceiveChannelException) {
            throw WatchException("disconnected")
        }
        if (status != BluetoothGatt.GATT_SUCCESS) throw WatchException("write failed (status $status)")
    }

    /**
     * Delegates to the link, whose chunks go out through write.
     */
    suspend fun exchange(m: Message): Message = link.exchange(m)

    /**
     * Skips when close already ran, so a drop after a deliberate close does not call
     * onDisconnected.
     */
    private fun dropped(why: String) {
        if (isClosed) return
        log("!! link dropped: $why")
        close()
        onDisconnected()
    }

    /**
     * The first call cancels the reader and pin coroutines, ends pending writes and releases the
     * GATT; later calls do nothing, and onDisconnected is not called here.
     */
    fun close() {
        if (isClosed) return
        isClosed = true
        scope.cancel()
        writes.close()
        gatt?.let { it.disconnect(); it.close() }
    }

    companion object {
        /**
         * Requested size; the watch may grant less, which onMtuChanged applies to chunkSize.
         */
        private const val MTU = 247
        private const val BOND_TIMEOUT_MS = 60_000L
        /**
         * Standard Client Characteristic Configuration descriptor UUID.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Removes the system bond; the call is hidden, so it goes through reflection. */
        fun removeBond(device: BluetoothDevice): Boolean =
            runCatching { device.javaClass.getMethod("removeBond").invoke(device) as Boolean }.getOrDefault(false)
    }
}
