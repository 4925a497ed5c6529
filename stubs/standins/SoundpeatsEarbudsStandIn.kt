/*
 * Stands in for SoundPEATS earbuds reached over GATT: service 0xAE30 with the write
 * characteristic 0xAE01 and the notify characteristic 0xAE02. They read the EQ frames the app
 * writes (0xAA, 0x0E, length, master gain and one gain per band in whole dB as signed bytes, sum of
 * the bytes after 0xAA), apply a frame whose gains are all within -12..+12 dB (master -12..+6) and
 * answer 0xAA 0x8E 01 with status 0 (applied) or 1 (refused), plus the sum.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class SoundpeatsEarbudsStandIn(val address: String, val name: String = "SOUNDPEATS Air4 Pro") {
    /** The master gain and band gains the earbuds play with now; null before any EQ. */
    var master: Int? = null
        private set
    var bands: List<Int> = emptyList()
        private set
    var framesReceived = 0
        private set
    private var notifying = false
    private var app: BluetoothGattCallback? = null
    private val notifyChar = BluetoothGattCharacteristic(uuid(0xAE02), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeChar = BluetoothGattCharacteristic(uuid(0xAE01), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(uuid(0xAE30), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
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

    private fun received(g: BluetoothGatt, frame: ByteArray) {
        if (frame.size < 5 || frame[0] != 0xAA.toByte() || frame[1] != 0x0E.toByte()) return
        val length = frame[2].toInt() and 0xFF
        if (frame.size != length + 4 || frame.last() != sum(frame, 1, frame.size - 1)) return
        framesReceived++
        val gains = (4 until 3 + length).map { frame[it].toInt() }
        val masterGain = frame[3].toInt()
        val ok = masterGain in -12..6 && gains.all { it in -12..12 }
        if (ok) {
            master = masterGain
            bands = gains
        }
        if (notifying) {
            val answer = byteArrayOf(0xAA.toByte(), 0x8E.toByte(), 1, if (ok) 0 else 1)
            val value = answer + sum(answer, 1, answer.size)
            notifyChar.value = value
            app?.onCharacteristicChanged(g, notifyChar, value)
        }
    }

    private fun sum(bytes: ByteArray, from: Int, to: Int): Byte = (from until to).sumOf { bytes[it].toInt() and 0xFF }.toByte()

    private fun uuid(short: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))
}
