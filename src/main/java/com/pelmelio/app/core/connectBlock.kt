package com.pelmelio.app.core

import android.bluetooth.BluetoothDevice

import kotlinx.coroutines.sync.withLock

internal suspend fun WatchManager.connectBlock(device: BluetoothDevice?) {
    // A null device means "reconnect to whatever is best", which is skipped while already
    // connected; an explicit device always proceeds.
    if (device == null && connected) return
    // Serialized under opLock; any failure is logged and the link state reset to IDLE instead of
    // propagating.
    opLock.withLock {
        try {
            if (device != null) open(device) else openBest()
        } catch (e: Exception) {
            log("!! connect: ${e.message}")
            state.value = LinkState.IDLE
        }
    }
}
