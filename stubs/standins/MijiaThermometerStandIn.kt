/*
 * Stands in for a Xiaomi Mijia LYWSD thermometer reached over GATT: service ebe0ccb0 with its
 * comfort characteristic ebe0ccd7, whose length depends on the firmware (4 bytes, or 6 and 8 with
 * a comfort face level). When the app turns notifications on, the thermometer sends its current
 * comfort value. A write of the same length sets the comfort range: the temperature bounds (whole
 * degrees as signed bytes, on 8 bytes signed 16-bit little-endian hundredths of a degree), the
 * humidity bounds as bytes, then the level and a reserved byte.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class MijiaThermometerStandIn(val address: String, val comfortLength: Int, val name: String = "LYWSD03MMC") {
    /** The comfort range the thermometer shows: temperatures in °C, humidity in %. */
    var temperatureLower = 19.0
        private set
    var temperatureUpper = 27.0
        private set
    var humidityLower = 20
        private set
    var humidityUpper = 85
        private set
    var level = 1
        private set
    var writes = 0
        private set
    private val comfort = BluetoothGattCharacteristic(uuid("ebe0ccd7"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(uuid("ebe0ccb0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(comfort)
        })
        shadow.allowCharacteristicNotification(comfort)
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == comfort.uuid) received(characteristic.value.clone())
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                appCallback.onDescriptorWrite(gatt, descriptor, status)
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    val value = current()
                    comfort.value = value
                    appCallback.onCharacteristicChanged(gatt, comfort, value)
                }
            }
        }
        shadow.notifyConnection(address)
    }

    private fun current(): ByteArray {
        val b = ByteBuffer.allocate(comfortLength).order(ByteOrder.LITTLE_ENDIAN)
        if (comfortLength >= 8) b.putShort((temperatureLower * 100).toInt().toShort()).putShort((temperatureUpper * 100).toInt().toShort())
        else b.put(temperatureLower.toInt().toByte()).put(temperatureUpper.toInt().toByte())
        b.put(humidityLower.toByte()).put(humidityUpper.toByte())
        if (comfortLength >= 6) b.put(level.toByte())
        return b.array()
    }

    private fun received(frame: ByteArray) {
        if (frame.size != comfortLength) return
        val b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        writes++
        temperatureLower = if (comfortLength >= 8) b.short / 100.0 else b.get().toDouble()
        temperatureUpper = if (comfortLength >= 8) b.short / 100.0 else b.get().toDouble()
        humidityLower = b.get().toInt() and 0xFF
        humidityUpper = b.get().toInt() and 0xFF
        if (comfortLength >= 6) level = b.get().toInt()
    }

    private fun uuid(prefix: String) = UUID.fromString("$prefix-7a0a-4b0c-8a1a-6ff2997da3a6")
}
