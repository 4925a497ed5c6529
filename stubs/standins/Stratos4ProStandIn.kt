/*
 * Stands in for a Zeblaze Stratos 4 Pro watch reached over GATT: its log service e49a3001 with the
 * write characteristic e49a3002 and the notify characteristic e49a3003. It reads the frames the app
 * writes there (0xAB, type, length, payload, sum of the payload's bytes): type 0 with 01 00 opens
 * the stream, type 1 carries an ASCII light command ("LED W ON", "LED R OFF" ...). The watch
 * switches its white and red lights by those commands, counts each switch (a strobe is many), and
 * acknowledges each command with its 12-byte ACK notification while notifications are on.
 * Robolectric's GATT shadows carry the connection.
 */
package standins

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class Stratos4ProStandIn(val address: String, val name: String = "Stratos 4 Pro") {
    /** The light commands the watch received, in order. */
    val commands = mutableListOf<String>()
    var streamOpen = false
        private set
    var whiteOn = false
        private set
    var redOn = false
        private set
    private var notifying = false
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val notifyChar = BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeChar = BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)

    init {
        val device = BluetoothRadioStandIn.adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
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
        gatt = g
        app = appCallback
        shadow.notifyConnection(address)
    }

    private fun received(g: BluetoothGatt, frame: ByteArray) {
        if (frame.size < 4 || frame[0] != 0xAB.toByte()) return
        val length = frame[2].toInt() and 0xFF
        if (frame.size != length + 4) return
        val payload = frame.copyOfRange(3, 3 + length)
        if (frame.last() != payload.sumOf { it.toInt() and 0xFF }.toByte()) return
        when (frame[1].toInt()) {
            0 -> streamOpen = payload.contentEquals(byteArrayOf(1, 0))
            1 -> if (streamOpen) {
                val text = String(payload, Charsets.US_ASCII)
                commands += text
                val parts = text.split(" ")
                if (parts.size == 3 && parts[0] == "LED") {
                    val on = parts[2] == "ON"
                    if (parts[1] == "W") whiteOn = on else if (parts[1] == "R") redOn = on
                }
                if (notifying) {
                    notifyChar.value = ACK
                    app?.onCharacteristicChanged(g, notifyChar, ACK)
                }
            }
        }
    }

    private fun uuid(n: Int) = UUID.fromString("e49a300$n-f69a-11e8-8eb2-f2801f1b9fd1")

    companion object {
        val ACK = byteArrayOf(29, 16, -127, 7, 0, 127, 4, 0, -96, -122, 1, 0)
    }
}
