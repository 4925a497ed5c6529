/*
 * Stands in for a Yunmai body scale reached over GATT: service 0xFFE0 with the measurement
 * characteristic 0xFFE4 (notify) and service 0xFFE5 with the command characteristic 0xFFE9
 * (write). It keeps the frames the app writes (user profile 0D 12 10 .., clock 0D 0D 11 .., start
 * 0D 05 13 00 16); once started and with notifications on, a weigh-in notifies a weighing frame and
 * then the result frame: 0D, protocol version, length, type 02, clock (4 bytes BE), user id (4 BE),
 * weight in 0.01 kg (2 BE), resistance (2 BE), body fat in 0.01 % (2 BE), XOR of bytes 1..18.
 * Robolectric's GATT shadows carry the connection; it advertises its name for discovery through
 * BluetoothRadioStandIn.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class YunmaiScaleStandIn(val address: String, val name: String = "YUNMAI-ISM2-W") {
    /** The frames the app wrote to the command characteristic, in order. */
    val writes = mutableListOf<ByteArray>()
    var notifying = false
        private set
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val measurement = BluetoothGattCharacteristic(uuid(0xFFE4), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val command = BluetoothGattCharacteristic(uuid(0xFFE9), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    fun advertise() = BluetoothRadioStandIn.advertise(address, BluetoothRadioStandIn.name(name))

    val started get() = writes.any { it.contentEquals(byteArrayOf(0x0d, 0x05, 0x13, 0x00, 0x16)) }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(uuid(0xFFE0), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(measurement) })
        shadow.addDiscoverableService(BluetoothGattService(uuid(0xFFE5), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(command) })
        shadow.allowCharacteristicNotification(measurement)
        // The scale sees what the app writes; everything else passes through to the app
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == command.uuid) writes += characteristic.value.clone()
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            }
        }
        gatt = g
        app = appCallback
        shadow.notifyConnection(address)
    }

    /** The user steps on; nothing is sent unless the app started the scale and listens. */
    fun weigh(kg: Float, resistanceOhm: Int, bodyFatPercent: Float, clockSeconds: Long = System.currentTimeMillis() / 1000) {
        val g = gatt ?: return
        if (!started || !notifying) return
        notify(g, frame(0x01, clockSeconds, kg - 0.4f, 0, 0f))
        notify(g, frame(0x02, clockSeconds, kg, resistanceOhm, bodyFatPercent))
    }

    private fun notify(g: BluetoothGatt, value: ByteArray) {
        measurement.value = value
        app?.onCharacteristicChanged(g, measurement, value)
    }

    private fun frame(type: Int, clock: Long, kg: Float, ohm: Int, fat: Float): ByteArray {
        val f = ByteArray(20)
        f[0] = 0x0D; f[1] = 0x1E; f[2] = 0x14; f[3] = type.toByte()
        be(f, 5, clock, 4); be(f, 9, 1, 4); be(f, 13, Math.round(kg * 100).toLong(), 2)
        be(f, 15, ohm.toLong(), 2); be(f, 17, Math.round(fat * 100).toLong(), 2)
        f[19] = (1..18).fold(0) { x, i -> x xor (f[i].toInt() and 0xFF) }.toByte()
        return f
    }

    private fun be(f: ByteArray, at: Int, value: Long, bytes: Int) {
        for (i in 0 until bytes) f[at + i] = (value shr (8 * (bytes - 1 - i))).toByte()
    }

    private fun uuid(short: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))
}
