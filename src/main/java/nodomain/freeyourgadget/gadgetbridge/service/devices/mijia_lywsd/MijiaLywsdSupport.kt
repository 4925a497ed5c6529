package nodomain.freeyourgadget.gadgetbridge.service.devices.mijia_lywsd

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import org.slf4j.LoggerFactory

/**
 * The connection to a Mijia LYWSD thermometer. Once notifications are on, the thermometer sends
 * its comfort characteristic; its length (4 bytes on old firmware, 6 or 8 with a comfort level)
 * is kept in the device preference "pref_mijia_lywsd_comfort_characteristic_length". A changed
 * comfort setting writes the whole characteristic back in that length: the temperature bounds (whole
 * degrees as signed bytes, or on 8 bytes signed 16-bit little-endian hundredths of a degree), the
 * humidity bounds as bytes, then the comfort level and a reserved byte where there is room for them.
 */
class MijiaLywsdSupport : AbstractBTLESingleDeviceSupport(LOG) {
    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        builder.notify(UUID_COMFORT, true)
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (characteristic.uuid != UUID_COMFORT) return false
        GBApplication.getDeviceSpecificSharedPrefs(device.address).edit()
            .putInt("pref_mijia_lywsd_comfort_characteristic_length", value.size).apply()
        return true
    }

    override fun onSendConfiguration(config: String) {
        if (!config.startsWith("pref_mijia_lywsd_comfort_")) return
        val prefs = devicePrefs
        val length = prefs.getInt("pref_mijia_lywsd_comfort_characteristic_length", 0)
        if (length < 4) return
        val lower = prefs.getInt("pref_mijia_lywsd_comfort_temperature_lower", 19)
        val upper = prefs.getInt("pref_mijia_lywsd_comfort_temperature_upper", 27)
        val frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        if (length >= 8) frame.putShort((lower * 100).toShort()).putShort((upper * 100).toShort())
        else frame.put(lower.toByte()).put(upper.toByte())
        frame.put(prefs.getInt("pref_mijia_lywsd_comfort_humidity_lower", 20).toByte())
            .put(prefs.getInt("pref_mijia_lywsd_comfort_humidity_upper", 85).toByte())
        if (length >= 6) frame.put(prefs.getInt("pref_mijia_lywsd_comfort_level", 1).toByte())
        createTransactionBuilder("set comfort").write(UUID_COMFORT, frame.array()).queue()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(MijiaLywsdSupport::class.java)
        @JvmField
        val UUID_SERVICE: UUID = UUID.fromString("ebe0ccb0-7a0a-4b0c-8a1a-6ff2997da3a6")
        val UUID_COMFORT: UUID = UUID.fromString("ebe0ccd7-7a0a-4b0c-8a1a-6ff2997da3a6")
    }
}
