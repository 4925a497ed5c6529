/*
 * Stands in for an NX Wear B8 band reached over GATT: service 0xFEB8 with the write characteristic
 * 0xB801 and the notify characteristic 0xB802. On the measure command (0xB8 0x01) it measures and,
 * while notifications are on, answers 0xB8 0x81 with its heart rate, blood oxygen, systolic and
 * diastolic pressure, one byte each.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class NxWearB8StandIn(val address: String, val name: String = "NX Wear B8") {
    /** What the band measures now: heart rate (bpm), blood oxygen (%), systolic/diastolic (mmHg). */
    var heartRate = 72
    var spo2 = 98
    var systolic = 118
    var diastolic = 76
    var measurements = 0
        private set
    private var notifying = false
    private val notifyChar = BluetoothGattCharacteristic(uuid(0xB802), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeChar = BluetoothGattCharacteristic(uuid(0xB801), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(uuid(0xFEB8), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(writeChar)
            addCharacteristic(notifyChar)
        })
        shadow.allowCharacteristicNotification(notifyChar)
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
                val frame = characteristic.value
                if (characteristic.uuid == writeChar.uuid && frame.contentEquals(byteArrayOf(0xB8.toByte(), 0x01))) {
                    measurements++
                    if (notifying) {
                        val answer = byteArrayOf(0xB8.toByte(), 0x81.toByte(), heartRate.toByte(), spo2.toByte(), systolic.toByte(), diastolic.toByte())
                        notifyChar.value = answer
                        appCallback.onCharacteristicChanged(gatt, notifyChar, answer)
                    }
                }
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            }
        }
        shadow.notifyConnection(address)
    }

    private fun uuid(short: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))
}
