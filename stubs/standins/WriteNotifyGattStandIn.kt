/*
 * Stand-in plumbing shared by the GATT devices that take the app's frames on one write
 * characteristic and answer on one notify characteristic of one service: it takes the device's
 * connection on the stand-in radio, offers the service, tracks whether the app turned
 * notifications on, hands each written frame to received and sends answers while notifying.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

abstract class WriteNotifyGattStandIn(val address: String, val name: String, private val service: UUID, write: UUID, notify: UUID) {
    private var notifying = false
    private var app: BluetoothGattCallback? = null
    private val notifyChar = BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeChar = BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(writeChar)
            addCharacteristic(notifyChar)
        })
        shadow.allowCharacteristicNotification(notifyChar)
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == writeChar.uuid) received(gatt, characteristic.value.clone())
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            }
        }
        app = appCallback
        shadow.notifyConnection(address)
    }

    /** A frame the app wrote to the write characteristic. */
    protected abstract fun received(g: BluetoothGatt, frame: ByteArray)

    /** Sends value on the notify characteristic, if the app turned notifications on. */
    protected fun answer(g: BluetoothGatt, value: ByteArray) {
        if (!notifying) return
        notifyChar.value = value
        app?.onCharacteristicChanged(g, notifyChar, value)
    }
}
