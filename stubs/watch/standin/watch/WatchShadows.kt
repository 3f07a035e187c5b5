// Part of the stand-in watch (see StandInWatch.kt): Robolectric shadows that let the stand-in
// play the Bluetooth stack's part for its own address: the passkey bond, removing it, and the
// phone's GATT server that the watch subscribes to for notifications. Any other device gets
// Robolectric's own behaviour.
package standin.watch

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothDevice::class)
class WatchDeviceShadow : ShadowBluetoothDevice() {
    @JvmField @RealObject var real: BluetoothDevice? = null

    private fun watch() = StandInWatch.at(real!!.address)

    @Implementation
    override fun createBond(): Boolean = watch()?.startBond() ?: super.createBond()

    @Implementation
    override fun setPin(pin: ByteArray?): Boolean {
        super.setPin(pin)
        watch()?.pinEntered(String(pin ?: ByteArray(0)))
        return true
    }

    @Implementation
    override fun removeBond(): Boolean = watch()?.phoneRemovedBond() ?: super.removeBond()
}

@Implements(BluetoothGattServer::class)
class PhoneGattServerShadow : ShadowBluetoothGattServer() {
    @JvmField @RealObject var real: BluetoothGattServer? = null

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        super.addService(service)
        StandInWatch.phoneServerOpened(real!!)
        return true
    }

    /**
     * Characteristic and confirm are ignored, and no onNotificationSent callback follows, unlike
     * Android, which reports each sent notification there.
     */
    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        val w = StandInWatch.at(device.address) ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        w.phoneNotification(value)
        return BluetoothStatusCodes.SUCCESS
    }
}
