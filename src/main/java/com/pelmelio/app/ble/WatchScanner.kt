package com.pelmelio.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.pelmelio.wpp.ADVERTISED_SERVICE_UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class WatchScanner(private val context: Context) {
    // Withings' advertised 16-bit service (0xFD77).
    internal val fd77: ParcelUuid =
        ParcelUuid.fromString(ADVERTISED_SERVICE_UUID)

    // Name prefixes used to recognise Withings devices
    private val names = listOf("scanwatch", "withings", "steel", "move ecg", "hwa")

    /**
     * True when the advertisement carries 0xFD77 service data or the 0xFD77 service
     * UUID, or when the device name starts with one of the known prefixes.
     */
    private fun isWithings(r: ScanResult): Boolean {
        val rec = r.scanRecord ?: return false
        if (rec.getServiceData(fd77) != null) return true
        if (rec.serviceUuids?.contains(fd77) == true) return true

        // Reading the device name can throw, for example without the connect permission; a failure
        // counts as no name.
        val name = (rec.deviceName ?: runCatching { r.device.name }.getOrNull())?.lowercase()
            ?: return false

        // Prefix match on the lowercased name, so "ScanWatch 2" matches "scanwatch".
        return names.any { n -> name.startsWith(n) }
    }

    /**
     * Cold flow: each collector starts its own scan, and cancelling collection stops it.
     */
    fun scan(): Flow<FoundWatch> = callbackFlow {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        val scanner = adapter?.bluetoothLeScanner
        // No adapter or no LE scanner (Bluetooth off) closes the flow with an error instead of
        // emitting nothing.
        if (scanner == null) {
            close(IllegalStateException("Bluetooth is off"))
            return@callbackFlow
        }
        // Set from the scan callback and read by the fallback coroutine; any match cancels the
        // switch to unfiltered scanning.
        var seen = false
        val cb = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The unfiltered fallback delivers every device, so the filtering has to happen
                // here too.
                if (!isWithings(result)) return
                seen = true
                val rec = result.scanRecord
                // trySend never suspends inside the callback; a result that cannot be delivered is
                // dropped.
                trySend(
                    FoundWatch(
                        device = result.device,
                        name = rec?.deviceName ?: runCatching { result.device.name }.getOrNull(),
                        rssi = result.rssi,
                        serviceData = rec?.getServiceData(fd77),
                    )
                )
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed: $errorCode")
                // Any scan failure ends the flow with an error.
                close(IllegalStateException("scan failed: $errorCode"))
            }
        }

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        // filter by service uuid (case 1)
        // or by service data (case 2)
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(fd77).build(),
            ScanFilter.Builder().setServiceData(fd77, ByteArray(0)).build(),
        )
        Log.i(TAG, "scan: filtered (0xFD77 uuid or service data)")
        scanner.startScan(filters, settings, cb)

        // If the filtered scan finds nothing in time, restart it unfiltered and
        // let isWithings pick matches by name
        launch {
            delay(FALLBACK_MS)
            if (!seen) {
                Log.i(TAG, "scan: nothing after ${FALLBACK_MS / 1000}s, switching to unfiltered scan")
                // The stop may throw if the scan has already ended; ignoring that lets the restart
                // go ahead.
                runCatching { scanner.stopScan(cb) }
                scanner.startScan(null, settings, cb)
            }
        }

        // Stop scanning when the flow is closed
        awaitClose {
            // Runs on cancellation or close and stops whichever scan, filtered or unfiltered, is
            // running.
            runCatching { scanner.stopScan(cb) }
        }
    }

    private companion object {
        // How long the filtered scan runs before falling back to an unfiltered one, in ms
        const val FALLBACK_MS = 6000L

        const val TAG = "PelmeLio"
    }
}
