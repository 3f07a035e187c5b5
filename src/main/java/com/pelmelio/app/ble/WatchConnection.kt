package com.pelmelio.app.ble

import android.bluetooth.BluetoothDevice

/**
 * Pairing-variant value that stands for a numeric passkey.
 */
private const val PAIRING_VARIANT_PASSKEY = 1

/**
 * Readable bond state for logs; unknown states fall back to their raw number.
 */
private fun bondName(state: Int): String =
    when (state) {
        BluetoothDevice.BOND_BONDED -> "bonded"
        BluetoothDevice.BOND_BONDING -> "bonding"
        BluetoothDevice.BOND_NONE -> "none"
        else -> state.toString()
    }
