package com.pelmelio.app.ble

import android.bluetooth.BluetoothDevice

/** A Withings watch found during scanning. */
data class FoundWatch(
    val device: BluetoothDevice,
    val name: String?,
    val rssi: Int,
    val serviceData: ByteArray? = null,
) {
    /**
     * Reads byte 3 of the advertised service data:
     * true = the byte is 0x01, false = any other value,
     * null = no service data or the byte is missing.
     */
    val looksFactoryReset: Boolean?
        get() {
            // Byte 3 of the service data is the only one read; getOrNull yields null rather than
            // throwing when the array has three or fewer bytes.
            val flag = serviceData?.getOrNull(3) ?: return null
            return flag == 0x01.toByte()
        }
}
