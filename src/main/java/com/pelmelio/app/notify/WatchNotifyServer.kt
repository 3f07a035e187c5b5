/*
 * Runs a Bluetooth GATT server with one primary service and one notify-only characteristic,
 * through which phone notifications reach the watch. start opens the server and adds the service.
 * The callback adds a device to the subscriber set when it writes the enable value to the
 * descriptor, accepting only devices isOurWatch approves, and removes it on disconnect. post
 * encodes a Notif and notifies each subscriber; stop closes the server and forgets all
 * subscribers. The subscriber set is used both from Bluetooth callbacks and from callers, so every
 * access holds its lock.
 */
package com.pelmelio.app.notify

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.pelmelio.wpp.lpBytes
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The phone's side of notification forwarding: a GATT server whose notification source the watch
 * subscribes to; each posted notification goes to the subscribed watch.
 */
@SuppressLint("MissingPermission")
class WatchNotifyServer(
    private val context: Context,
    private val isOurWatch: (BluetoothDevice) -> Boolean,
    private val log: (String) -> Unit,
) {
    /** One notification for the watch; [category] as the watch groups them (1 call, 4 message …). */
    data class Notif(val id: Int, val packageName: String, val appName: String, val title: String, val text: String, val category: Int)

    /**
     * Null means stopped; running reads this.
     */
    private var server: BluetoothGattServer? = null
    private val subscribers = mutableSetOf<BluetoothDevice>()
    /**
     * The characteristic is built once and reused by every start, so subscriptions always target
     * this same object and its descriptor.
     */
    private val source = BluetoothGattCharacteristic(SOURCE, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    val running: Boolean get() = server != null
    val watchSubscribed: Boolean get() = synchronized(subscribers) { subscribers.isNotEmpty() }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Dropping the device on disconnect keeps post from notifying it; after reconnecting
            // it must subscribe again.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) synchronized(subscribers) { subscribers -= device }
        }

        // The callback handles every descriptor write; only an exact match with
        // ENABLE_NOTIFICATION_VALUE subscribes, and any other value unsubscribes.
        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            // Only our watch may subscribe; anyone else is refused.
            val ours = isOurWatch(device)
            if (ours) {
                val on = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                synchronized(subscribers) { if (on) subscribers += device else subscribers -= device }
                log("== watch ${if (on) "subscribed to" else "left"} phone notifications")
            } else log("!! notification subscription refused for ${device.address}")
            // The response echoes offset and value; a refused device gets an
            // insufficient-authorization status.
            if (responseNeeded) server?.sendResponse(device, requestId,
                if (ours) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION, offset, value)
        }
    }

    /**
     * A second start is a no-op; if there is no BluetoothManager or the server can't open, it only
     * logs and stays stopped.
     */
    fun start() {
        if (server != null) return
        val s = context.getSystemService(BluetoothManager::class.java)?.openGattServer(context, callback)
            ?: run { log("!! phone notifications: no Bluetooth"); return }
        s.addService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(source) })
        server = s
        log("== phone notification service started")
    }

    /**
     * The Elvis return makes stop on a stopped server do nothing; subscribers are cleared because
     * a newly opened server starts with none.
     */
    fun stop() {
        server?.close() ?: return
        server = null
        synchronized(subscribers) { subscribers.clear() }
        log("== phone notification service stopped")
    }

    /** Sends [n] to every subscribed watch. */
    fun post(n: Notif) {
        // Notifications posted while stopped are dropped.
        val s = server ?: return
        val bytes = encode(n)
        // The list is copied under the lock and sent from outside it, so callbacks can change the
        // set during sending.
        for (d in synchronized(subscribers) { subscribers.toList() }) {
            // From API 33 the bytes go with the call; older versions store them on the
            // characteristic first and then notify.
            if (Build.VERSION.SDK_INT >= 33) s.notifyCharacteristicChanged(d, source, false, bytes)
            else {
                @Suppress("DEPRECATION") source.value = bytes
                @Suppress("DEPRECATION") s.notifyCharacteristicChanged(d, source, false)
            }
        }
    }

    companion object {
        /**
         * The watch looks for these two UUIDs; CCCD is the standard Client Characteristic
         * Configuration descriptor.
         */
        val SERVICE: UUID = UUID.fromString("7065b1e0-6e6f-7469-6679-000000000001")
        val SOURCE: UUID = UUID.fromString("7065b1e0-6e6f-7469-6679-000000000002")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * The UTF-8 bytes are cut to 255 before lpBytes is called, so a 300-byte title sends only
         * its first 255 bytes.
         */
        private fun lp(s: String) = lpBytes(s.toByteArray().let { if (it.size > 255) it.copyOf(255) else it })

        /** [category u8][id u32] then the app name, title and text, each with a length byte. */
        fun encode(n: Notif): ByteArray = ByteArrayOutputStream().apply {
            write(n.category)
            write(ByteBuffer.allocate(4).putInt(n.id).array())
            write(lp(n.appName)); write(lp(n.title)); write(lp(n.text))
        }.toByteArray()
    }
}
